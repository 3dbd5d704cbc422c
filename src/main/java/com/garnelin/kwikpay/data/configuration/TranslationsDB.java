/*
 * Caches translated strings in the "translations" table, keyed by resource key and language.
 * SyncFromJSON merges a JSON array into the table without emptying it: each item is inserted, and
 * a key and language pair already present is updated in place. getTranslation looks up one key for
 * one locale and falls back to the key itself. getKeyedTranslation first joins a group and a key
 * with a dot. GetCacheTime overrides the base class value with a moment two days back.
 */
package com.garnelin.kwikpay.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.ConfigurationDB;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationsDB extends ConfigurationDB {

    public static final String TAG = "TranslationsDB";

    private static final String TABLE_NAME             = "translations";
    private static final String COLUMN_KEY = "resource_key";
    private static final String COLUMN_LANG = "lang";
    private static final String COLUMN_VALUE = "value";

    public TranslationsDB(Context context, SQLiteDatabase.CursorFactory factory) {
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

    @Override
    public long GetCacheTime() {
        // Returns the epoch milliseconds of now minus two calendar days. Calendar.add carries the
        // change across month and year boundaries.
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        return twoDaysAgo.getTimeInMillis();
    }

    public static String GetCreateQuery() {
        return  "CREATE TABLE "+TABLE_NAME+"(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"+ //_id
                COLUMN_KEY+" TEXT, " + //resource_key
                COLUMN_LANG+" TEXT, " + //lang
                COLUMN_VALUE+" TEXT, " + //value
                "created INTEGER, " + //created
                "modified INTEGER " +  //modified
                ");";
    }

    public static String GetCreateIndexes() {
        // The conflict-then-update path in SyncFromJSON depends on this unique index. With only
        // the table from GetCreateQuery, a repeated key and language would be inserted as a second
        // row.
        return "CREATE UNIQUE INDEX _ui_resource_keys ON "+TABLE_NAME+"("+COLUMN_KEY+","+COLUMN_LANG+");";
    }

    public static String GetDropQuery() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public void SyncFromJSON(JSONArray json) {
        SQLiteDatabase db = this.getWritableDatabase();
        // No transaction wraps the loop. Items written before a JSONException stay stored, and the
        // later items are skipped.
        try {
            for (int i = 0; i < json.length(); i++){
                JSONObject item = json.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_KEY,  item.getString("ResourceKey"));
                cv.put(COLUMN_LANG,  item.getString("Language"));
                cv.put(COLUMN_VALUE,   item.getString("Value"));
                cv.put("created",    System.currentTimeMillis());
                cv.put("modified",    System.currentTimeMillis());
                long result = db.insertWithOnConflict(GetTableName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                // -1 here means the (resource_key, lang) pair already exists. The update rewrites
                // value and modified but keeps created.
                if(result == -1) {
                    cv.remove(COLUMN_KEY);
                    cv.remove(COLUMN_LANG);
                    cv.remove("created");
                    db.update(GetTableName(), cv, COLUMN_KEY+"=? AND "+COLUMN_LANG+"=?", new String[]{item.getString("ResourceKey"), item.getString("Language")});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.close();
    }

    public String getKeyedTranslation(String group, String resource_key, String locale) {
        // Example: group "menu" and key "title" look up the resource key "menu.title".
        String resource = group+"."+resource_key;
        return getTranslation(resource, locale);
    }

    public String getTranslation(String resource_key, String locale) {
        // Starting from the key means a missing translation returns the lookup key itself, for
        // example "menu.title" for a locale that has no row, instead of "" or null.
        String translation = resource_key;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT %1$s FROM %2$s WHERE 1 %3$s";
        // Builds "SELECT * FROM translations WHERE 1 AND resource_key = ? AND lang= ? LIMIT 1;".
        // Both values go in as bound arguments, and String.valueOf turns a null argument into
        // "null".
        String sql = String.format(
                query,
                //SELECT columns
                "*",
                GetTableName(),
                //WHERE statements
                String.format(
                        "AND %1$s = ? AND %2$s= ?",
                        COLUMN_KEY,
                        COLUMN_LANG
                )+" LIMIT 1;"
        );
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(resource_key), String.valueOf(locale)} );
        if (cursor != null && cursor.moveToFirst()){
            if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
                translation = cursor.getString(
                        cursor.getColumnIndexOrThrow(COLUMN_VALUE));
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return translation;
    }

}
