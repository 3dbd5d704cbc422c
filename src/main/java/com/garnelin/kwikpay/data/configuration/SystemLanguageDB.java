/*
 * Keeps the list of available languages in the "languages" table, each with an identifier, a flag
 * and a default marker. SyncFromJSON replaces the table from a JSON array in one transaction. It
 * empties existing rows first, then inserts each item, and an insert that collides on the
 * identifier becomes an update. getDefault returns the identifier of a row marked default, and
 * getList returns every identifier. Each of these three methods opens and closes its own handle.
 */
package com.garnelin.kwikpay.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.ConfigurationDB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemLanguageDB extends ConfigurationDB {

    public static final String TAG = "SystemLanguageDB";

    private static final String TABLE_NAME             = "languages";
    private static final String COLUMN_IDENTIFIER = "identifier";
    private static final String COLUMN_FLAG = "flag";
    private static final String COLUMN_IS_DEFAULT = "is_default";

    public SystemLanguageDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    @Override
    public String GetTableName() {
        return TABLE_NAME;
    }

    @Override
    public String GetCreateTable() {
        return GetCreateQuery();
    }

    public static String GetCreateQuery() {
        return  "CREATE TABLE "+TABLE_NAME+"(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," + //_id
                COLUMN_IDENTIFIER+" TEXT UNIQUE, " + //identifier
                COLUMN_FLAG+" TEXT, " + //flag
                COLUMN_IS_DEFAULT+" TINYINT, " + //is_default
                "created INTEGER, " + //created
                "modified INTEGER " + //modified
                ");";
    }

    public static String GetDropQuery() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public void SyncFromJSON(JSONArray json) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            if(getRowCount(db) > 0) emptyDatabase(db, false);
            for (int i = 0; i < json.length(); i++){
                JSONObject item = json.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_IDENTIFIER,  item.getString("Identifier"));
                cv.put(COLUMN_FLAG,   item.getString("Flag"));
                // ContentValues stores a Boolean in SQLite as 1 or 0, and getDefault's
                // is_default=1 test matches exactly that 1.
                cv.put(COLUMN_IS_DEFAULT,  item.getBoolean("IsDefault"));
                cv.put("created",    System.currentTimeMillis());
                cv.put("modified",    System.currentTimeMillis());
                long result = db.insertWithOnConflict(GetTableName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                // Example: an array that lists identifier "en" twice inserts the first item and
                // gets -1 for the second. The update then gives the row the later flag, default
                // marker and modified time, while created keeps the first value.
                if(result == -1) {
                    cv.remove(COLUMN_IDENTIFIER);
                    cv.remove("created");
                    db.update(GetTableName(), cv, COLUMN_IDENTIFIER+"=?", new String[]{item.getString("Identifier")});
                }
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            // A malformed item ends the loop, and the transaction leaves the list as it was.
            e.printStackTrace();
        }
        db.endTransaction();
        db.close();
    }

    /**
     * Get default language
     * @return String The default language
     */
    public String getDefault() {
        // Returned as is when no row has is_default=1, for instance after a sync in which every
        // item had IsDefault false.
        String language = "";
        SQLiteDatabase db = this.getReadableDatabase();
        // LIMIT 1 with no ORDER BY means that, if several rows are marked default, the query does
        // not fix which one is returned.
        Cursor cursor = db.rawQuery("SELECT * FROM "+GetTableName()+" WHERE 1 AND "+COLUMN_IS_DEFAULT+"=1 LIMIT 1 ;", null );
        if (cursor != null && cursor.moveToFirst()){
            if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
                language = cursor.getString(
                        cursor.getColumnIndexOrThrow(COLUMN_IDENTIFIER));
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return language;
    }

    /**
     * Get a list of available languages from the database.
     * @return ArrayList<String> the list of available languages
     */
    public ArrayList<String> getList() {
        // Identifiers are added in cursor order. An empty table gives an empty list, not null.
        ArrayList<String> languages = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM "+GetTableName()+" WHERE 1 ", null );
        if (cursor != null && cursor.moveToFirst()){
            while(!cursor.isAfterLast()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
                    languages.add(cursor.getString(
                            cursor.getColumnIndexOrThrow(COLUMN_IDENTIFIER)));
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return languages;
    }

}
