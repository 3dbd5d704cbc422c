/*
 * Caches product input definitions in a SQLite table and turns its rows back into ProductInput
 * objects. SyncFromJSON replaces the table's contents from a JSON array inside one transaction. It
 * inserts each element and falls back to an update when a unique key clashes. The getters build a
 * SELECT and hand it to getSingleFromQuery or getListFromQuery, which map each row and parse the
 * list_data JSON text into ProductInputMenuItem entries. Each sync and each read opens its own
 * database handle and closes it before returning, so no handle is kept between calls.
 */
package com.garnelin.kwikpay.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.kwikpay.data.base.ConfigurationDB;
import com.garnelin.kwikpay.models.ProductInput;
import com.garnelin.kwikpay.models.ProductInputMenuItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getRowCount and emptyDatabase, used by SyncFromJSON, are inherited from ConfigurationDB; this
 * class supplies the table name, the schema and the row mapping.
 */
public class InputDefinitionsDB extends ConfigurationDB {
    public static final String TAG = InputDefinitionsDB.class.getSimpleName();

    private static final String TABLE_NAME = "product_input_list";

    /**
     * resource_key holds the definition's ID from the JSON and is the key SyncFromJSON updates by;
     * it is UNIQUE, as is name, so either one can trigger the insert conflict.
     */
    private static final String COLUMN_ID = "resource_key";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TYPE = "input_type";
    private static final String COLUMN_REG_EX = "reg_ex";
    /**
     * allow_empty is a TINYINT flag: the Boolean put in SyncFromJSON is stored as 1 or 0, and the
     * getters treat only 1 as true.
     */
    private static final String COLUMN_ALLOW_EMPTY = "allow_empty";
    /**
     * list_data holds the JSON text of an object whose keys are menu item names; extra_data is
     * stored, but the getters only log it and never copy it into the result.
     */
    private static final String COLUMN_LIST_DATA = "list_data";
    private static final String COLUMN_EXTRA_DATA = "extra_data";

    public InputDefinitionsDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    @Override
    public String GetCreateTable(){
        return GetCreateQuery();
    }

    /**
     * Static, so the schema can be built without an instance, and GetCreateTable returns the same
     * string. _id is a local autoincrementing row number, separate from the resource_key ID;
     * created and modified are epoch milliseconds.
     */
    public static String GetCreateQuery(){
        return  "CREATE TABLE " +
                TABLE_NAME +  "(" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT ," +

                COLUMN_ID + " INTEGER UNIQUE,  "+
                COLUMN_NAME + " TEXT UNIQUE, " +
                COLUMN_TYPE + " TEXT, " +
                COLUMN_REG_EX + " TEXT, "+
                COLUMN_ALLOW_EMPTY + " TINYINT, " +
                COLUMN_LIST_DATA + " TEXT, "+
                COLUMN_EXTRA_DATA + " TEXT, " +

                "created" + " INTEGER, " +
                "modified" + " INTEGER " +
                ");";
    }

    public static String GetDropQuery(){
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    @Override
    public String GetTableName(){
        return TABLE_NAME;
    }

    /**
     * Writes each array element as a row. Every element needs ID, RawName, InputType, RegEx and
     * AllowEmpty. A missing key throws JSONException, which ends the loop, and the
     * transaction that wraps the inserts leaves the table as it was.
     */
    public void SyncFromJSON(JSONArray JSONItems){
        // The emptying, the inserts and the updates all go through this one handle, so they all
        // belong to the same transaction.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            long rows =  getRowCount(db);
            // A table that already has rows is emptied first, so the array becomes the full set of
            // definitions instead of being merged in.
            if(rows > 0 ){
                emptyDatabase(db,false);
            }

            for (int i= 0; i < JSONItems.length(); i++){
                JSONObject item = JSONItems.getJSONObject(i);
                ContentValues values = new ContentValues();

                values.put(COLUMN_ID,item.getLong("ID"));
                values.put(COLUMN_NAME,item.getString("RawName"));
                values.put(COLUMN_TYPE,item.getString("InputType"));
                values.put(COLUMN_REG_EX,item.getString("RegEx"));
                values.put(COLUMN_ALLOW_EMPTY,item.getBoolean("AllowEmpty"));
                // ListData and ExtraData are optional and become empty strings, which the getters
                // treat as absent. When ListData is a nested object, getString stores its JSON
                // text, and the getters parse it back.
                values.put(COLUMN_LIST_DATA,(item.has("ListData")) ? item.getString("ListData") : "");
                values.put(COLUMN_EXTRA_DATA,(item.has("ExtraData")) ? item.getString("ExtraData") : "");

                // Both timestamps are set here; on the update path created is removed, so only
                // modified changes.
                values.put("created",System.currentTimeMillis());
                values.put("modified",System.currentTimeMillis());

                // With CONFLICT_IGNORE, a clash on resource_key or name returns -1 instead of
                // throwing, which sends the element to the update branch.
                long _id = db.insertWithOnConflict(GetTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);

                // The update matches on resource_key alone and keeps the row's name and created
                // time. For example, two array elements with ID 7 leave one row whose type,
                // pattern, flags and modified time come from the second. A clash on name under a
                // different ID matches no row, so nothing changes.
                if(_id == -1){
                    // id is unique so remove it from the list of values to update
                    values.remove("resource_key");
                    values.remove("name");
                    values.remove("created");

                    // The ID is formatted straight into the WHERE clause, for example
                    // resource_key=7; it is a long, so it needs no quoting.
                    String selectstr = String.format("%1$s=%2$s",
                            COLUMN_ID,
                            item.getLong("ID"));

                    db.update(GetTableName(),values,selectstr,null);
                }
            }


            // Success is marked only after the whole loop, so the commit covers the entire array
            // or none of it.
            db.setTransactionSuccessful();
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        db.endTransaction();
        db.close();
    }

    //-------------------------------------------------------------------------------------------------------------
    // GETTERS
    //-------------------------------------------------------------------------------------------------------------

    public ProductInput getItemByName(String name){
        // escape single quotes so the name stays inside the SQL string literal
        String safeName = name == null ? null : name.replace("'", "''");
        // A null name is formatted as the text null, so it matches only a row literally named
        // null. When nothing matches, the caller still gets an empty ProductInput, not null.
        String query = String.format("SELECT    *   FROM %1$s WHERE 1   " +
                        " AND %2$s = '%3$s' LIMIT 1;",
                GetTableName(),
                COLUMN_NAME,
                safeName);

        return getSingleFromQuery(query);
    }

    /**
     * The ID goes in unquoted. A null ID produces "= null", which matches no row in SQL, so the
     * result is an empty ProductInput.
     */
    public ProductInput getItemByID(Long ID){
        String query = String.format("SELECT    *   FROM %1$s WHERE 1   " +
                        " AND %2$s = %3$s LIMIT 1;",
                GetTableName(),
                COLUMN_ID,
                ID);

        return getSingleFromQuery(query);
    }

    public ArrayList<ProductInput> getAllItems(){
        // WHERE 1 is always true, so this returns every row, or an empty list when the table is
        // empty.
        String query = "SELECT * FROM " + GetTableName() + " WHERE 1 ";

        return getListFromQuery(query);
    }

    /**
     * Returns null only for a null or empty query. Otherwise it returns a new ProductInput that
     * keeps its default fields when no row matches, so callers cannot test for null to detect a
     * miss. Only the first row is read.
     */
    private ProductInput getSingleFromQuery(String query){
        if(query == null || query.length() < 1){return null;}
        ProductInput out = new ProductInput();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()){
            if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
                out._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                out.ID = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
                out.RawName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
                out.InputType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE));
                out.RegEx = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REG_EX));
                out.AllowEmpty = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ALLOW_EMPTY)) == 1);

                // list_data is parsed as an object keyed by item name. For example,
                // {"S":{"Text":"Small","Price":500}} gives one menu item named S with Text Small
                // and Price 500, and Fixed and Currency stay at their defaults.
                String listData = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LIST_DATA));
                if(listData != null && !listData.isEmpty()){
                    try{
                        JSONObject parent = new JSONObject(listData);
                        Iterator<String> subIterator = parent.keys();
                        while(subIterator.hasNext()){
                            String subName = subIterator.next();
                            JSONObject subItem = parent.getJSONObject(subName);
                            ProductInputMenuItem sub = new ProductInputMenuItem(subName);
                            if(subItem.has("Text")){
                                sub.Text = subItem.getString("Text");
                            }
                            if(subItem.has("Fixed")){
                                sub.Fixed = subItem.getBoolean("Fixed");
                            }
                            if(subItem.has("Price")){
                                sub.Price = subItem.getLong("Price");
                            }
                            if(subItem.has("Currency")){
                                sub.Currency = subItem.getString("Currency");
                            }
                            out.SubMenuItems.add(sub);
                        }
                    }catch (JSONException ex){
                        // Malformed list data is logged and dropped, while menu items parsed
                        // before the error stay in SubMenuItems.
                        ex.printStackTrace();
                    }
                }

                // extra_data is only logged; it is not copied into the result.
                String extraData = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXTRA_DATA));
                if(extraData != null && !extraData.isEmpty()){
                    Log.i(TAG,"Extra data: " + extraData);
                }
            }

        }
        if (cursor != null) cursor.close();

        // The handle is closed before returning, so every getter call reopens the database.
        db.close();

        return out;
    }

    /**
     * Applies the same row mapping as getSingleFromQuery to every row. It returns null only for an
     * empty query; otherwise it returns a list that is empty when nothing matches.
     */
    private ArrayList<ProductInput> getListFromQuery(String query){
        if(query == null || query.length() < 1){return null;}
        ArrayList<ProductInput> outList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // The Cursor is now set to the right position

                if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null){
                    ProductInput current = new ProductInput();
                    current._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    current.ID = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
                    current.RawName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
                    current.InputType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE));
                    current.RegEx = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REG_EX));
                    current.AllowEmpty = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ALLOW_EMPTY)) == 1);

                    String listData = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LIST_DATA));
                    if(listData != null && !listData.isEmpty()){
                        try{
                            JSONObject parent = new JSONObject(listData);
                            Iterator<String> subIterator = parent.keys();
                            while(subIterator.hasNext()){
                                String subName = subIterator.next();
                                JSONObject subItem = parent.getJSONObject(subName);
                                ProductInputMenuItem sub = new ProductInputMenuItem(subName);
                                if(subItem.has("Text")){
                                    sub.Text = subItem.getString("Text");
                                }
                                if(subItem.has("Fixed")){
                                    sub.Fixed = subItem.getBoolean("Fixed");
                                }
                                if(subItem.has("Price")){
                                    sub.Price = subItem.getLong("Price");
                                }
                                if(subItem.has("Currency")){
                                    sub.Currency = subItem.getString("Currency");
                                }
                                current.SubMenuItems.add(sub);
                            }
                        }catch (JSONException ex){
                            // A bad list_data only truncates or empties that row's menu items; the
                            // row itself is still added.
                            ex.printStackTrace();
                        }
                    }

                    String extraData = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXTRA_DATA));
                    if(extraData != null && !extraData.isEmpty()){
                        Log.i(TAG,"Extra data: " + extraData);
                    }

                    outList.add(current);
                }

                // Advancing at the end of every pass, skipped rows included, is what ends the
                // isAfterLast loop.
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        db.close();

        return outList;
    }

}
