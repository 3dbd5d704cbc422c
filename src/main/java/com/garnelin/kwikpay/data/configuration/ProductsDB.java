/*
 * Caches a product catalogue in a local SQLite table and answers product lookups and counts from
 * it. SyncFromJSON replaces the whole table with a JSON array's contents inside one transaction.
 * Each query method builds SQL text, quotes every string value through escapeValue, and passes the
 * text to getSingleFromQuery, getListFromQuery or the inherited getQueryCount. The list queries
 * and both type counts keep only rows whose active flag is 1, and getProduct and getProductExists
 * do not check it. The type-based list and category count can narrow further by description
 * through a ProductFilter's include and exclude lists.
 */
package com.garnelin.kwikpay.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.ConfigurationDB;
import com.garnelin.kwikpay.models.Product;
import com.garnelin.kwikpay.models.ProductFilter;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsDB extends ConfigurationDB
{
  public static final String TAG = ProductsDB.class.getSimpleName( );
  private static final String TABLE_NAME = "products";
  /**
   * Column names shared by GetCreateQuery, SyncFromJSON and both cursor readers.
   */
  private static final String COLUMN_PRODUCT_ID = "product_id";
  private static final String COLUMN_TYPE = "product_type";
  private static final String COLUMN_TARGET = "target_type";
  private static final String COLUMN_DESCRIPTION = "description";
  private static final String COLUMN_RATE_TYPE = "rate_type";
  private static final String COLUMN_IDENTIFIER = "identifier";
  private static final String COLUMN_CURRENCY = "currency_iso";
  private static final String COLUMN_COST = "cost";
  private static final String COLUMN_COST_PRICE = "cost_price";
  private static final String COLUMN_INPUT_PARAMS = "input_params";
  private static final String COLUMN_VALID_AMOUNTS = "valid_amounts";
  private static final String COLUMN_ACTIVE = "active";
  private static final String COLUMN_TMP = "tmp_unavailable";

  public ProductsDB(Context context, SQLiteDatabase.CursorFactory factory)
  {
    super(context, factory);
  }

  @Override
  public String GetCreateTable()
  {
    return ProductsDB.GetCreateQuery( );
  }

  @Override
  public String GetTableName()
  {
    return ProductsDB.TABLE_NAME;
  }

  @Override
  public long GetCacheTime()
  {
    // Returns the instant two hours before now, in epoch milliseconds; at 14:30 it yields 12:30.
    // Calendar.HOUR and HOUR_OF_DAY behave alike under add.
    Calendar cal = Calendar.getInstance( );
    cal.add(Calendar.HOUR, - 2);
    return cal.getTimeInMillis( );
  }

  // Escapes single quotes so the value can be embedded in a quoted SQL literal
  private static String escapeValue(String value)
  {
    // Doubling each quote keeps the literal intact, so O'Neil becomes O''Neil. String.valueOf
    // turns null into the text null, so a null argument matches rows holding that text rather than
    // throwing.
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * Every element needs all listed keys, with Cost usable as a number and Active and
   * TempUnavailable as booleans. If any element fails, the catch skips setTransactionSuccessful,
   * so endTransaction rolls back both the clearing and the inserts, and the previous catalogue
   * remains.
   */
  public void SyncFromJSON(JSONArray value)
  {
    SQLiteDatabase database = getWritableDatabase( );
    // One transaction, so a JSONException leaves the stored catalogue as it was. VACUUM cannot run
    // inside it.
    database.beginTransaction( );
    try
    {
      // The table is cleared first, so products missing from the new array disappear.
      if ( getRowCount(database) > 0 )
      {
        emptyDatabase(database, false);
      }
      // Because the table was just emptied, an insert can conflict only when the array itself
      // repeats a ProductID or a ProductIdentifier.
      for ( int count = 0; count < value.length( ); count ++ )
      {
        JSONObject itemObject = value.getJSONObject(count);
        ContentValues record = new ContentValues( );
        record.put(ProductsDB.COLUMN_PRODUCT_ID, itemObject.getLong("ProductID"));
        record.put(ProductsDB.COLUMN_IDENTIFIER, itemObject.getString("ProductIdentifier"));
        record.put(ProductsDB.COLUMN_TYPE, itemObject.getString("ProductType"));
        record.put(ProductsDB.COLUMN_TARGET, itemObject.getString("TargetType"));
        record.put(ProductsDB.COLUMN_RATE_TYPE, itemObject.getString("RateType"));
        record.put(ProductsDB.COLUMN_DESCRIPTION, itemObject.getString("Description"));
        record.put(ProductsDB.COLUMN_COST, itemObject.getLong("Cost"));
        record.put(ProductsDB.COLUMN_COST_PRICE, itemObject.getString("CostPrice"));
        record.put(ProductsDB.COLUMN_CURRENCY, itemObject.getString("Currency"));
        // getString turns a JSON array value into its JSON text, which the readers parse back with
        // new JSONArray.
        record.put(ProductsDB.COLUMN_INPUT_PARAMS, itemObject.getString("InputParameters"));
        record.put(ProductsDB.COLUMN_VALID_AMOUNTS, itemObject.getString("ValidAmounts"));
        // ContentValues stores these booleans as 1 or 0, and the readers compare them with 1.
        record.put(ProductsDB.COLUMN_ACTIVE, itemObject.getBoolean("Active"));
        record.put(ProductsDB.COLUMN_TMP, itemObject.getBoolean("TempUnavailable"));

        record.put("created", System.currentTimeMillis( ));
        record.put("modified", System.currentTimeMillis( ));

        // Returns -1 when the UNIQUE constraint on product_id or on identifier blocks the row.
        long recordID = database.insertWithOnConflict(GetTableName( ), null, record, SQLiteDatabase.CONFLICT_IGNORE);
        if ( recordID == - 1 )
        {
          // On a repeated ProductID, the later element overwrites the other fields of that row and
          // keeps its created time. If only the identifier repeats under a new ProductID, no row
          // has that product_id, so the update changes nothing and that element is not stored.
          record.remove(ProductsDB.COLUMN_PRODUCT_ID);
          record.remove(ProductsDB.COLUMN_IDENTIFIER);
          record.remove("created");
          database.update(GetTableName( ), record, ProductsDB.COLUMN_PRODUCT_ID + "=" + itemObject.getLong("ProductID"), null);
        }
      }
      // Reached only when every element has been written; without this call endTransaction rolls
      // back.
      database.setTransactionSuccessful( );
    } catch ( JSONException e )
    {
      e.printStackTrace( );
    }
    // endTransaction must come before close; it commits or rolls back depending on whether
    // setTransactionSuccessful ran.
    database.endTransaction( );
    database.close( );
  }

  public Product getProduct(String identifier)
  {
    // Matches the unique identifier column whatever the active flag is. When nothing matches, the
    // caller gets an empty Product, not null.
    String query = "SELECT * FROM " + GetTableName( ) + " WHERE 1" + " AND " + ProductsDB.COLUMN_IDENTIFIER + "='" + escapeValue(identifier) + "' LIMIT 1 ;";
    return getSingleFromQuery(query);
  }

  public boolean getProductExists(String identifier)
  {
    // Inactive rows are counted too, and because identifier is UNIQUE the result is 0 or 1.
    String query = "SELECT COUNT(*) as Count FROM " + GetTableName( ) + " WHERE 1" + " AND " + ProductsDB.COLUMN_IDENTIFIER + "='" + escapeValue(identifier) + "';";
    return getQueryCount(query) > 0;
  }

  public ArrayList<Product> getAllItems()
  {
    // Only the active flag is filtered; rows with tmp_unavailable set are still returned.
    String query = "SELECT * FROM " + GetTableName( ) + " WHERE 1" + " AND " + ProductsDB.COLUMN_ACTIVE + "=1;";
    return getListFromQuery(query);
  }

  /**
   * Returns active products for one product and target type, ordered by identifier. productFilter
   * and both of its collections must be non-null. Includes restrict description to the listed
   * values, excludes drop listed values, and both can apply together. For example, includes Gold
   * and Jo's give AND description IN ('Gold','Jo''s').
   */
  public ArrayList<Product> getAllItemsByType(String productType, String targetType, ProductFilter productFilter)
  {
    String queryIncludes = "";
    if ( ! productFilter.getIncludes( ).isEmpty( ) )
    {
      StringBuilder includes = new StringBuilder( );
      for ( String incValue : productFilter.getIncludes( ) )
      {
        includes.append(String.format("'%s',", escapeValue(incValue)));
      }

      if ( includes.length( ) > 0 )
      {
        // substring drops the trailing comma left by the loop, turning 'Gold','Jo''s', into
        // 'Gold','Jo''s'.
        queryIncludes = String.format(" AND %s IN (%s)", ProductsDB.COLUMN_DESCRIPTION, includes.substring(0, includes.length( ) - 1));
      }
    }

    String queryExcludes = "";
    if ( ! productFilter.getExcludes( ).isEmpty( ) )
    {
      StringBuilder excludes = new StringBuilder( );
      for ( String exValue : productFilter.getExcludes( ) )
      {
        excludes.append(String.format("'%s',", escapeValue(exValue)));
      }

      if ( excludes.length( ) > 0 )
      {
        queryExcludes = String.format(" AND %s NOT IN (%s)", ProductsDB.COLUMN_DESCRIPTION, excludes.substring(0, excludes.length( ) - 1));
      }
    }

    // Identifiers are sorted as text, so ID10 sorts before ID2.
    String query = "SELECT * FROM " + GetTableName( ) + " WHERE 1 AND "
                   + ProductsDB.COLUMN_TYPE + " = '" + escapeValue(productType) + "'"
                   + " AND "
                   + ProductsDB.COLUMN_TARGET + "='" + escapeValue(targetType) + "'"
                   + queryIncludes
                   + queryExcludes
                   + " AND "
                   + ProductsDB.COLUMN_ACTIVE + "=1 ORDER BY " + ProductsDB.COLUMN_IDENTIFIER + " ASC";
    return getListFromQuery(query);
  }

  public long getProductCountByType(String productType, String targetType)
  {
    // Counts active rows for the type pair with no description filter, so for the same types it
    // can exceed getProductCountByTypeAndCategory.
    String query = "SELECT COUNT(*) as Count FROM "
                   + GetTableName( )
                   + " WHERE 1 AND "
                   + ProductsDB.COLUMN_TYPE
                   + " = '"
                   + escapeValue(productType) + "'"
                   + " AND "
                   + ProductsDB.COLUMN_TARGET
                   + "='"
                   + escapeValue(targetType)
                   + "'"
                   + " AND "
                   + ProductsDB.COLUMN_ACTIVE + "=1";
    return getQueryCount(query);
  }

  /**
   * Builds the same WHERE clause as getAllItemsByType, so for the same arguments the count equals
   * that list's size; a change to either filter must be copied to the other.
   */
  public long getProductCountByTypeAndCategory(String productType, String targetType, ProductFilter productFilter)
  {
    String queryIncludes = "";
    if ( ! productFilter.getIncludes( ).isEmpty( ) )
    {
      StringBuilder includes = new StringBuilder( );
      for ( String incValue : productFilter.getIncludes( ) )
      {
        includes.append(String.format("'%s',", escapeValue(incValue)));
      }

      if ( includes.length( ) > 0 )
      {
        queryIncludes = String.format(" AND %s IN (%s)", ProductsDB.COLUMN_DESCRIPTION, includes.substring(0, includes.length( ) - 1));
      }
    }

    String queryExcludes = "";
    if ( ! productFilter.getExcludes( ).isEmpty( ) )
    {
      StringBuilder excludes = new StringBuilder( );
      for ( String exValue : productFilter.getExcludes( ) )
      {
        excludes.append(String.format("'%s',", escapeValue(exValue)));
      }

      if ( excludes.length( ) > 0 )
      {
        queryExcludes = String.format(" AND %s NOT IN (%s)", ProductsDB.COLUMN_DESCRIPTION, excludes.substring(0, excludes.length( ) - 1));
      }
    }
    String query = "SELECT COUNT(*) as Count FROM "
                   + GetTableName( )
                   + " WHERE 1 AND "
                   + ProductsDB.COLUMN_TYPE
                   + " = '"
                   + escapeValue(productType) + "'"
                   + " AND " + ProductsDB.COLUMN_TARGET + "='" + escapeValue(targetType) + "'"
                   + queryIncludes
                   + queryExcludes
                   + " AND " + ProductsDB.COLUMN_ACTIVE + "=1";

    return getQueryCount(query);
  }

  /**
   * Maps only the first result row. Null is returned only for a null or empty query, and no match
   * gives a Product with default fields.
   */
  private Product getSingleFromQuery(String query)
  {
    if ( query != null && query.length( ) >= 1 )
    {
      Product returnProduct = new Product( );
      SQLiteDatabase database = getReadableDatabase( );
      Cursor cursor = database.rawQuery(query, null);
      if ( cursor != null && cursor.moveToFirst( ) )
      {
        if ( cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null )
        {
          returnProduct._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
          returnProduct.ID = cursor.getLong(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_PRODUCT_ID));
          returnProduct.ProductType = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_TYPE));
          returnProduct.TargetType = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_TARGET));
          returnProduct.Description = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_DESCRIPTION));
          returnProduct.RateType = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_RATE_TYPE));
          returnProduct.ProductIdentifier = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_IDENTIFIER));
          returnProduct.Cost = cursor.getLong(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_COST));
          returnProduct.CostPrice = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_COST_PRICE));
          returnProduct.Currency = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_CURRENCY));
          returnProduct.Active = cursor.getInt(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_ACTIVE)) == 1;
          returnProduct.TmpUnavailable = cursor.getInt(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_TMP)) == 1;
          String inputParameters = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_INPUT_PARAMS));
          // The list is cleared only after the text parses, so malformed text leaves the Product's
          // starting list in place. Each element is read as text, so an amount of 5 comes back as
          // "5". An element that getString rejects stops the loop with the earlier elements
          // already added.
          if ( inputParameters != null && ! inputParameters.isEmpty( ) )
          {
            try
            {
              JSONArray paramsArray = new JSONArray(inputParameters);
              returnProduct.InputParameters.clear( );
              for ( int c = 0; c < paramsArray.length( ); c ++ )
              {
                returnProduct.InputParameters.add(paramsArray.getString(c));
              }
            } catch ( JSONException e )
            {
              e.printStackTrace( );
            }
          }
          String validAmounts = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_VALID_AMOUNTS));
          if ( validAmounts != null && ! validAmounts.isEmpty( ) )
          {
            try
            {
              JSONArray amountsArray = new JSONArray(validAmounts);
              returnProduct.ValidAmounts.clear( );
              for ( int c = 0; c < amountsArray.length( ); c ++ )
              {
                returnProduct.ValidAmounts.add(amountsArray.getString(c));
              }
            } catch ( JSONException e )
            {
              e.printStackTrace( );
            }
          }
        }
      }
      if ( cursor != null ) cursor.close( );
      database.close( );
      return returnProduct;
    }
    return null;
  }

  /**
   * Repeats getSingleFromQuery's mapping for every row. An empty result gives an empty list. A
   * column change must be mirrored in both readers and in SyncFromJSON.
   */
  private ArrayList<Product> getListFromQuery(String query)
  {
    if ( query != null && query.length( ) >= 1 )
    {
      ArrayList<Product> returnProducts = new ArrayList<>( );
      SQLiteDatabase database = getReadableDatabase( );
      Cursor cursor = database.rawQuery(query, null);
      if ( cursor != null && cursor.moveToFirst( ) )
      {
        while ( ! cursor.isAfterLast( ) )
        {
          if ( cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null )
          {
            Product product = new Product( );
            product._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            product.ID = cursor.getLong(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_PRODUCT_ID));
            product.ProductType = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_TYPE));
            product.TargetType = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_TARGET));
            product.Description = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_DESCRIPTION));
            product.RateType = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_RATE_TYPE));
            product.ProductIdentifier = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_IDENTIFIER));
            product.Cost = cursor.getLong(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_COST));
            product.CostPrice = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_COST_PRICE));
            product.Currency = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_CURRENCY));
            product.Active = cursor.getInt(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_ACTIVE)) == 1;
            product.TmpUnavailable = cursor.getInt(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_TMP)) == 1;
            String inputParameters = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_INPUT_PARAMS));
            if ( inputParameters != null && ! inputParameters.isEmpty( ) )
            {
              try
              {
                JSONArray paramsArray = new JSONArray(inputParameters);
                product.InputParameters.clear( );
                for ( int c = 0; c < paramsArray.length( ); c ++ )
                {
                  product.InputParameters.add(paramsArray.getString(c));
                }
              } catch ( JSONException e )
              {
                e.printStackTrace( );
              }
            }
            String validAmounts = cursor.getString(cursor.getColumnIndexOrThrow(ProductsDB.COLUMN_VALID_AMOUNTS));
            if ( validAmounts != null && ! validAmounts.isEmpty( ) )
            {
              try
              {
                JSONArray amountsArray = new JSONArray(validAmounts);
                product.ValidAmounts.clear( );
                for ( int c = 0; c < amountsArray.length( ); c ++ )
                {
                  product.ValidAmounts.add(amountsArray.getString(c));
                }
              } catch ( JSONException e )
              {
                e.printStackTrace( );
              }
            }
            returnProducts.add(product);
          }
          // Advancing outside the _id check keeps the loop from stalling on a skipped row.
          cursor.moveToNext( );
        }
      }
      if ( cursor != null ) cursor.close( );
      database.close( );
      return returnProducts;
    }
    return null;
  }

  public static String GetCreateQuery()
  {
    // product_id and identifier are both UNIQUE, which SyncFromJSON's conflict handling relies on.
    // In SQLite, UNSIGNED BIG INT and TINYINT get integer affinity.
    String sqlCreate = "CREATE TABLE " + ProductsDB.TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT ,";
    sqlCreate += ProductsDB.COLUMN_PRODUCT_ID + " INTEGER UNIQUE, ";
    sqlCreate += ProductsDB.COLUMN_TYPE + " TEXT, ";
    sqlCreate += ProductsDB.COLUMN_TARGET + " TEXT, ";
    sqlCreate += ProductsDB.COLUMN_DESCRIPTION + " TEXT, ";
    sqlCreate += ProductsDB.COLUMN_RATE_TYPE + " TEXT, ";
    sqlCreate += ProductsDB.COLUMN_IDENTIFIER + " TEXT UNIQUE, ";
    sqlCreate += ProductsDB.COLUMN_COST + " UNSIGNED BIG INT, ";
    sqlCreate += ProductsDB.COLUMN_COST_PRICE + " TEXT, ";
    sqlCreate += ProductsDB.COLUMN_CURRENCY + " TEXT, ";
    sqlCreate += ProductsDB.COLUMN_INPUT_PARAMS + " TEXT, ";
    sqlCreate += ProductsDB.COLUMN_VALID_AMOUNTS + " TEXT, ";
    sqlCreate += ProductsDB.COLUMN_ACTIVE + " TINYINT, ";
    sqlCreate += ProductsDB.COLUMN_TMP + " TINYINT, ";
    sqlCreate += "created INTEGER, ";
    sqlCreate += "modified INTEGER );";
    return sqlCreate;
  }

  public static String GetDropQuery()
  {
    // IF EXISTS lets this run even when the table was never created.
    return "DROP TABLE IF EXISTS " + ProductsDB.TABLE_NAME;
  }
}
