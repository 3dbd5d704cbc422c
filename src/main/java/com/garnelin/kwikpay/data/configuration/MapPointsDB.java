/*
 * Keeps a local SQLite table of account locations, holding address fields and coordinates, and
 * reads the rows back as MapPoint objects. SyncFromJSON fills the table from a caller-supplied
 * JSON array, inserting each element or updating the row with the same unique account_id.
 * getPointsByID, getAllItems and getBoundedItems build SQL text and hand it to two cursor-mapping
 * helpers. Each helper opens the readable database, copies every column into MapPoint fields and
 * closes the database again. The column constants tie GetCreateQuery's schema, the sync writes and
 * the readers together.
 */
package com.garnelin.kwikpay.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.kwikpay.data.base.ConfigurationDB;
import com.garnelin.kwikpay.models.MapPoint;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapPointsDB extends ConfigurationDB
{
  public static final String TAG = MapPointsDB.class.getSimpleName( );
  /**
   * Caps how many rows getBoundedItems returns, so a wide bounding box yields at most 300 points.
   */
  private static final long MAX_LIMIT = 300;
  private static final String TABLE_NAME = "map_points";

  /**
   * Column names shared by GetCreateQuery, SyncFromJSON and both cursor readers; a table already
   * created with the old names is not altered when one changes here.
   */
  private static final String COLUMN_ACCOUNT_ID = "account_id";
  private static final String COLUMN_IWAN = "iwan";
  private static final String COLUMN_ACCOUNT_REF = "account_reference";
  private static final String COLUMN_ACCOUNT_TYPE = "account_type";
  private static final String COLUMN_ADDRESS_TYPE = "address_type";
  private static final String COLUMN_HOUSE_NUMBER = "house_number";
  private static final String COLUMN_COMPANY = "company";
  private static final String COLUMN_ADDRESS1 = "address_1";
  private static final String COLUMN_ADDRESS2 = "address_2";
  private static final String COLUMN_ADDRESS3 = "address_3";
  private static final String COLUMN_ADDRESS4 = "address_4";
  private static final String COLUMN_STATE = "state";
  private static final String COLUMN_REGION = "region";
  private static final String COLUMN_COUNTRY = "country";
  private static final String COLUMN_POSTCODE = "postcode";
  private static final String COLUMN_WHAT3 = "what_three_words";
  private static final String COLUMN_LAT = "latitude";
  private static final String COLUMN_LNG = "longitude";

  public MapPointsDB(Context context, SQLiteDatabase.CursorFactory factory)
  {
    super(context, factory);
  }

  @Override
  public String GetCreateTable()
  {
    return MapPointsDB.GetCreateQuery( );
  }

  @Override
  public long GetCacheTime()
  {
    // Returns the instant exactly one day before now, in epoch milliseconds; called at 12:00 on
    // the 5th it yields 12:00 on the 4th.
    Calendar cal = Calendar.getInstance( );
    cal.add(Calendar.DAY_OF_MONTH, -1);
    return cal.getTimeInMillis( );
  }

  @Override
  public String GetTableName()
  {
    return TABLE_NAME;
  }

  /**
   * Every listed key must be present with a usable type; otherwise a JSONException ends the loop,
   * and elements already written stay while later ones are skipped. No transaction wraps the loop,
   * so each insert or update commits on its own. Rows for accounts absent from the array are left
   * as they are.
   */
  public void SyncFromJSON(JSONArray value)
  {
    SQLiteDatabase database = getWritableDatabase( );
    try
    {
      for ( int count = 0; count < value.length( ); count ++ )
      {
        JSONObject itemObject = value.getJSONObject(count);
        ContentValues record = new ContentValues( );
        record.put(MapPointsDB.COLUMN_ACCOUNT_ID, itemObject.getLong("AccountID"));
        record.put(MapPointsDB.COLUMN_IWAN, itemObject.getString("IWAN"));
        record.put(MapPointsDB.COLUMN_ACCOUNT_REF, itemObject.getString("AccountRef"));
        record.put(MapPointsDB.COLUMN_ACCOUNT_TYPE, itemObject.getString("AccountType"));
        record.put(MapPointsDB.COLUMN_ADDRESS_TYPE, itemObject.getString("AddressType"));
        record.put(MapPointsDB.COLUMN_HOUSE_NUMBER, itemObject.getString("HouseNumber"));
        record.put(MapPointsDB.COLUMN_COMPANY, itemObject.getString("Company"));
        record.put(MapPointsDB.COLUMN_ADDRESS1, itemObject.getString("Address1"));
        record.put(MapPointsDB.COLUMN_ADDRESS2, itemObject.getString("Address2"));
        record.put(MapPointsDB.COLUMN_ADDRESS3, itemObject.getString("Address3"));
        record.put(MapPointsDB.COLUMN_ADDRESS4, itemObject.getString("Address4"));
        record.put(MapPointsDB.COLUMN_STATE, itemObject.getString("State"));
        record.put(MapPointsDB.COLUMN_REGION, itemObject.getString("Region"));
        record.put(MapPointsDB.COLUMN_COUNTRY, itemObject.getString("Country"));
        record.put(MapPointsDB.COLUMN_POSTCODE, itemObject.getString("Postcode"));
        record.put(MapPointsDB.COLUMN_WHAT3, itemObject.getString("What3Words"));
        record.put(MapPointsDB.COLUMN_LAT, itemObject.getDouble("Lat"));
        record.put(MapPointsDB.COLUMN_LNG, itemObject.getDouble("Lng"));
        // Both timestamps are set here; the update path below strips created, so an existing row
        // keeps its first-insert time while modified moves forward.
        record.put("created", System.currentTimeMillis( ));
        record.put("modified", System.currentTimeMillis( ));

        // With CONFLICT_IGNORE, an insert blocked by the UNIQUE account_id returns -1 instead of
        // throwing, and that -1 triggers the update fallback.
        long recordID = database.insertWithOnConflict(GetTableName( ), null, record, SQLiteDatabase.CONFLICT_IGNORE);
        if ( recordID == -1 )
        {
          // account_id is removed because it becomes the WHERE match, and created is removed to
          // keep the original value. If AccountID 42 is already stored, the insert returns -1 and
          // the UPDATE rewrites every other column of the row where account_id=42.
          record.remove(MapPointsDB.COLUMN_ACCOUNT_ID);
          record.remove("created");
          // After this line recordID holds the number of rows updated, normally 1, not a row id,
          // so the log shows either a new _id or that count.
          recordID = database.update(GetTableName( ), record, MapPointsDB.COLUMN_ACCOUNT_ID + "=" + itemObject.getLong("AccountID"), null);
        }
        Log.d(MapPointsDB.TAG, "INSERT ID: " + recordID);
      }
    } catch ( JSONException e )
    {
      e.printStackTrace( );
    }
    database.close( );
  }

  public MapPoint getPointsByID(long accountID)
  {
    // WHERE 1 is always true and only lets each further clause start with AND. When no row
    // matches, the caller gets an empty MapPoint, not null.
    String query = "SELECT * FROM " + GetTableName( ) + " WHERE 1" + " AND " + MapPointsDB.COLUMN_ACCOUNT_ID + "=" + accountID;
    return getSingleFromQuery(query);
  }

  public ArrayList<MapPoint> getAllItems()
  {
    String query = "SELECT * FROM " + GetTableName( ) + " WHERE 1 ";
    return getListFromQuery(query);
  }

  public ArrayList<MapPoint> getBoundedItems(LatLngBounds bounds)
  {
    // Keeps points strictly inside the box, so points exactly on an edge are excluded. For a box
    // from (51.0,-1.0) to (52.0,0.5), a point at 51.5,0.2 matches and one at latitude 52.0 does
    // not. If the southwest longitude exceeds the northeast longitude, no row passes both
    // longitude tests. There is no ORDER BY, so when more than 300 rows match, SQLite picks which
    // ones come back.
    String query = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s > %3$s AND %4$s < %5$s AND %6$s > %7$s AND %8$s < %9$s  LIMIT %10$s",
                                 GetTableName( ), MapPointsDB.COLUMN_LAT, bounds.southwest.latitude, MapPointsDB.COLUMN_LAT, bounds.northeast.latitude, MapPointsDB.COLUMN_LNG, bounds.southwest.longitude,
                                 MapPointsDB.COLUMN_LNG, bounds.northeast.longitude, MapPointsDB.MAX_LIMIT);
    return getListFromQuery(query);
  }

  /**
   * Maps only the first result row. Null is returned only for a null or empty query string. When
   * no row matches, a MapPoint with default field values is returned, so a null check cannot
   * detect "not found".
   */
  private MapPoint getSingleFromQuery(String query)
  {
    if ( query != null && query.length( ) >= 1 )
    {
      MapPoint returnMapPoint = new MapPoint( );
      SQLiteDatabase database = getReadableDatabase( );
      Cursor cursor = database.rawQuery(query, null);
      if ( cursor != null && cursor.moveToFirst( ) )
      {
        // _id is the INTEGER PRIMARY KEY, so every stored row passes this check; getString returns
        // the id's text form.
        if ( cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null )
        {
          returnMapPoint._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
          returnMapPoint.AccountID = cursor.getLong(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ACCOUNT_ID));
          returnMapPoint.IWAN = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_IWAN));
          returnMapPoint.AccountRef = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ACCOUNT_REF));
          returnMapPoint.AccountType = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ACCOUNT_TYPE));
          returnMapPoint.AddressType = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ADDRESS_TYPE));
          returnMapPoint.HouseNumber = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_HOUSE_NUMBER));
          returnMapPoint.Company = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_COMPANY));
          returnMapPoint.Address1 = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ADDRESS1));
          returnMapPoint.Address2 = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ADDRESS2));
          returnMapPoint.Address3 = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ADDRESS3));
          returnMapPoint.Address4 = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ADDRESS4));
          returnMapPoint.State = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_STATE));
          returnMapPoint.Region = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_REGION));
          returnMapPoint.Country = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_COUNTRY));
          returnMapPoint.Postcode = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_POSTCODE));
          returnMapPoint.What3Words = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_WHAT3));
          // DECIMAL(10,8) in the schema only gives numeric affinity, so the stored coordinates are
          // not rounded to 8 places.
          returnMapPoint.Lat = cursor.getDouble(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_LAT));
          returnMapPoint.Lng = cursor.getDouble(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_LNG));
        }
      }
      if ( cursor != null ) cursor.close( );
      database.close( );
      return returnMapPoint;
    }
    return null;
  }

  /**
   * Uses the same column mapping as getSingleFromQuery for every row. An empty result gives an
   * empty list, and null is returned only for a null or empty query. A column change must be made
   * in both helpers and in SyncFromJSON.
   */
  private ArrayList<MapPoint> getListFromQuery(String query)
  {
    if ( query != null && query.length( ) >= 1 )
    {
      ArrayList<MapPoint> returnMapPoints = new ArrayList<>( );
      SQLiteDatabase database = getReadableDatabase( );
      Cursor cursor = database.rawQuery(query, null);
      if ( cursor != null && cursor.moveToFirst( ) )
      {
        while ( ! cursor.isAfterLast( ) )
        {
          if ( cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null )
          {
            MapPoint mapPoint = new MapPoint( );
            mapPoint._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            mapPoint.AccountID = cursor.getLong(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ACCOUNT_ID));
            mapPoint.IWAN = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_IWAN));
            mapPoint.AccountRef = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ACCOUNT_REF));
            mapPoint.AccountType = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ACCOUNT_TYPE));
            mapPoint.AddressType = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ADDRESS_TYPE));
            mapPoint.HouseNumber = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_HOUSE_NUMBER));
            mapPoint.Company = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_COMPANY));
            mapPoint.Address1 = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ADDRESS1));
            mapPoint.Address2 = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ADDRESS2));
            mapPoint.Address3 = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ADDRESS3));
            mapPoint.Address4 = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_ADDRESS4));
            mapPoint.State = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_STATE));
            mapPoint.Region = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_REGION));
            mapPoint.Country = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_COUNTRY));
            mapPoint.Postcode = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_POSTCODE));
            mapPoint.What3Words = cursor.getString(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_WHAT3));
            mapPoint.Lat = cursor.getDouble(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_LAT));
            mapPoint.Lng = cursor.getDouble(cursor.getColumnIndexOrThrow(MapPointsDB.COLUMN_LNG));
            returnMapPoints.add(mapPoint);
          }
          // Advancing outside the _id check keeps the loop moving past a skipped row.
          cursor.moveToNext( );
        }
      }
      if ( cursor != null ) cursor.close( );
      database.close( );
      return returnMapPoints;
    }
    return null;
  }

  public static String GetCreateQuery()
  {
    // The UNIQUE constraint on account_id is what sends SyncFromJSON's insert to its update
    // fallback. In SQLite, UNSIGNED BIG INT gets integer affinity and neither sign nor DECIMAL
    // precision is enforced. created and modified hold epoch milliseconds.
    String sqlCreate = "CREATE TABLE " + MapPointsDB.TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT ,";
    sqlCreate += MapPointsDB.COLUMN_ACCOUNT_ID + " UNSIGNED BIG INT UNIQUE, ";
    sqlCreate += MapPointsDB.COLUMN_IWAN + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_ACCOUNT_REF + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_ACCOUNT_TYPE + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_ADDRESS_TYPE + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_HOUSE_NUMBER + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_COMPANY + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_ADDRESS1 + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_ADDRESS2 + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_ADDRESS3 + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_ADDRESS4 + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_STATE + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_REGION + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_COUNTRY + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_POSTCODE + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_WHAT3 + " TEXT, ";
    sqlCreate += MapPointsDB.COLUMN_LAT + " DECIMAL(10,8), ";
    sqlCreate += MapPointsDB.COLUMN_LNG + " DECIMAL(10,8), ";
    sqlCreate += "created INTEGER, ";
    sqlCreate += "modified INTEGER );";
    return sqlCreate;
  }

  public static String GetDropQuery()
  {
    // IF EXISTS lets this run even when the table was never created.
    return "DROP TABLE IF EXISTS " + MapPointsDB.TABLE_NAME;
  }
}
