/*
 * Stores configuration name/value pairs in the "settings" table and reads them back one name at a
 * time. SyncFromJSON takes the "Configuration" object of a payload and works inside one
 * transaction. It empties a non-empty table, then passes each of five known keys that is present
 * to addItem, which inserts the pair or else updates the row by name. getSetting looks up a single
 * name. SyncFromJSON and getSetting each open their own database handle and close it before
 * returning.
 */
package com.garnelin.kwikpay.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.ConfigurationDB;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDB extends ConfigurationDB {

    public static final String TAG = "SettingsDB";

    /**
     * The constant names match two of the row names SyncFromJSON writes, so
     * SettingName.RemittanceAllowed.name() is a key that getSetting can find.
     */
    public enum SettingName{
        CustomerServiceNumber,
        RemittanceAllowed
    }

    private static final String TABLE_NAME             = "settings";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_VALUE = "value";

    public SettingsDB(Context context, SQLiteDatabase.CursorFactory factory) {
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
                COLUMN_NAME+" TEXT UNIQUE, " + //name
                COLUMN_VALUE+" TEXT, " + //value
                "created INTEGER, " + //created
                "modified INTEGER " + //modified
                ");";
    }

    public static String GetDropQuery() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public void SyncFromJSON(JSONObject json) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // Without a "Configuration" key nothing is emptied or written, yet the transaction is
            // still marked successful, so the stored settings stay as they were.
            if(json.has("Configuration")) {
                if(getRowCount(db) > 0) emptyDatabase(db, false);
                JSONObject item = json.getJSONObject("Configuration");
                if(item.has("SystemID")) this.addItem(db, "SystemID", item.getString("SystemID"));
                if(item.has("SortCode")) this.addItem(db, "SortCode", item.getString("SortCode"));
                if(item.has("RemittanceAllowed")) this.addItem(db, "RemittanceAllowed", item.getString("RemittanceAllowed"));
                if(item.has("SkinSMSNumber")) this.addItem(db, "SkinSMSNumber", item.getString("SkinSMSNumber"));
                if(item.has("CustomerServiceNumber")) this.addItem(db, "CustomerServiceNumber", item.getString("CustomerServiceNumber"));
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            // A JSON error stops the remaining keys from being added. The transaction leaves the
            // stored settings as they were, and db is still closed below.
            e.printStackTrace();
        }
        db.endTransaction();
        db.close();
    }

    /**
     * Get a settings value from the database
     * @param name the name of the settings item
     * @return String the found settings value
     */
    public String getSetting(String name) {
        // Returned unchanged when no row has this name, so a missing setting and a stored empty
        // string both come back as "".
        String setting = "";
        SQLiteDatabase db = this.getReadableDatabase();
        // The name is passed as a bound argument rather than written into the SQL text, and
        // String.valueOf turns a null name into the text "null", which is then matched like any
        // other name.
        Cursor cursor = db.rawQuery("SELECT * FROM "+GetTableName()+" WHERE 1 AND "+COLUMN_NAME+"=? LIMIT 1 ;", new String[]{String.valueOf(name)} );
        if (cursor != null && cursor.moveToFirst()){
            if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
                setting = cursor.getString(
                        cursor.getColumnIndexOrThrow(COLUMN_VALUE));
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return setting;
    }

    /**
     * Writes one row through the caller's handle. If that handle is closed or read-only, it opens
     * a writable one and closes only that one at the end. Inside SyncFromJSON the transaction's
     * handle is open and writable, so it is used as is.
     */
    private void addItem(SQLiteDatabase db, String name, String value) {
        boolean closeDB = false;
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME,  name);
        cv.put(COLUMN_VALUE,   value);
        cv.put("created",   System.currentTimeMillis());
        cv.put("modified",   System.currentTimeMillis());
        if(!db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
            closeDB = true; //only close the DB if we opened it ourselves
        }
        // The UNIQUE name column plus CONFLICT_IGNORE make a duplicate name return -1 instead of
        // throwing. Example: if "SortCode" is already stored, the insert gives -1, and the update
        // below replaces value and modified while the row keeps its _id and its first created
        // time.
        long result = db.insertWithOnConflict(GetTableName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if(result == -1) {
            cv.remove(COLUMN_NAME);
            cv.remove("created");
            db.update(GetTableName(), cv, COLUMN_NAME+"=?", new String[]{name});
        }
        if(closeDB) db.close();
    }

}
