/*
 * Caches KYC document type definitions in a SQLite table and maps its rows back to KYCType
 * objects. SyncFromJSON replaces the table's contents from a JSON array in one transaction: it
 * inserts with conflict-ignore, then updates by resource_key. The getters build SELECT strings for
 * the default entry, a name, an ID, all rows or only active rows. They pass these to
 * getSingleFromQuery or getListFromQuery, which open a handle, map the columns and close it again.
 */
package com.garnelin.kwikpay.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.kwikpay.data.base.ConfigurationDB;
import com.garnelin.kwikpay.models.KYCType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row counting and table emptying are inherited from ConfigurationDB, shared with the other
 * definition tables.
 */
public class KYCDefinitionsDB extends ConfigurationDB {
    public static final String TAG = KYCDefinitionsDB.class.getSimpleName();

    private static final String TABLE_NAME = "kyc_definition_list";

    private static final String COLUMN_ID = "resource_key";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TYPE = "input_type";
    private static final String COLUMN_REG_EX = "reg_ex";

    /**
     * The flag columns from expires to active are TINYINT. SyncFromJSON stores each JSON Boolean
     * as 1 or 0, and the getters read only 1 as true, so any other stored value reads as false.
     */
    private static final String COLUMN_EXPIRES = "expires";

    private static final String COLUMN_HAS_ISSUER = "has_issuer";
    private static final String COLUMN_HAS_ISSUE_DATE = "has_issue_date";

    private static final String COLUMN_REQUIRES_ISSUER = "requires_issuer";
    private static final String COLUMN_REQUIRES_ISSUE_DATE = "requires_issue_date";

    private static final String COLUMN_REQUIRES_UPLOAD = "requires_upload";
    /**
     * upload_type is the only TEXT column among the upload settings, and it is copied back as the
     * stored string.
     */
    private static final String COLUMN_UPLOAD_TYPE = "upload_type";


    private static final String COLUMN_IS_DEFAULT = "is_default";
    private static final String COLUMN_ACTIVE = "active";

    public KYCDefinitionsDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    @Override
    public String GetCreateTable(){
        return GetCreateQuery();
    }

    /**
     * Same layout as the input definitions table: a local _id, UNIQUE resource_key and name, then
     * the KYC columns and epoch-millisecond created and modified times.
     */
    public static String GetCreateQuery(){
        return  "CREATE TABLE " +
                TABLE_NAME +  "(" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT ," +

                COLUMN_ID + " INTEGER UNIQUE,  "+
                COLUMN_NAME + " TEXT UNIQUE, " +
                COLUMN_TYPE + " TEXT, " +
                COLUMN_REG_EX + " TEXT, "+

                COLUMN_EXPIRES + " TINYINT, "+

                COLUMN_HAS_ISSUER + " TINYINT, "+
                COLUMN_HAS_ISSUE_DATE + " TINYINT, "+

                COLUMN_REQUIRES_ISSUER + " TINYINT, "+
                COLUMN_REQUIRES_ISSUE_DATE + " TINYINT, "+
                COLUMN_REQUIRES_UPLOAD + " TINYINT, "+
                COLUMN_UPLOAD_TYPE + " TEXT, "+

                COLUMN_IS_DEFAULT + " TINYINT, " +
                COLUMN_ACTIVE + " TINYINT, " +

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
     * Every element must carry all thirteen keys read below, UploadType included. A missing key
     * throws JSONException and stops the loop, and the transaction that wraps the inserts leaves
     * the table as it was.
     */
    public void SyncFromJSON(JSONArray JSONItems){
        // One writable handle carries the emptying, the inserts and the updates, so they commit or
        // roll back together.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            long rows =  getRowCount(db);
            // Clearing the table first makes the array the complete list, so a definition missing
            // from the array is gone after a successful sync.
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

                values.put(COLUMN_EXPIRES,item.getBoolean("Expires"));

                values.put(COLUMN_HAS_ISSUER,item.getBoolean("HasIssuer"));
                values.put(COLUMN_HAS_ISSUE_DATE,item.getBoolean("HasIssueDate"));

                values.put(COLUMN_REQUIRES_ISSUER,item.getBoolean("RequiresIssuer"));
                values.put(COLUMN_REQUIRES_ISSUE_DATE,item.getBoolean("RequiresIssueDate"));
                values.put(COLUMN_REQUIRES_UPLOAD,item.getBoolean("RequiresUpload"));
                values.put(COLUMN_UPLOAD_TYPE,item.getString("UploadType"));

                // IsDefault is stored for each row without checking the others, so several rows
                // can carry is_default=1; getDefault then returns one of them.
                values.put(COLUMN_IS_DEFAULT, item.getBoolean("IsDefault"));
                values.put(COLUMN_ACTIVE, item.getBoolean("Active"));

                values.put("created",System.currentTimeMillis());
                values.put("modified",System.currentTimeMillis());

                // A clash on resource_key or name returns -1 here instead of throwing, which
                // routes the element to the update below.
                long _id = db.insertWithOnConflict(GetTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);

                // The update is keyed on resource_key and keeps the row's name and created time.
                // For two elements with ID 3, the second one's flags, type and modified time win;
                // a name clash under a different ID updates nothing.
                if(_id == -1){
                    // id is unique so remove it from the list of values to update
                    values.remove("resource_key");
                    values.remove("name");
                    values.remove("created");

                    String selectstr = String.format("%1$s=%2$s",
                            COLUMN_ID,
                            item.getLong("ID"));

                    db.update(GetTableName(),values,selectstr,null);
                }
            }


            // Reached only after the last element; this call is what lets endTransaction commit
            // the emptying and all the writes.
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

    public KYCType getDefault(){
        // There is no ORDER BY, so when several rows have is_default=1 the one returned is
        // whichever SQLite yields first; when none does, the result is an empty KYCType.
        String query = "SELECT * FROM " + GetTableName() + " WHERE 1 " +
                "AND " + COLUMN_IS_DEFAULT + "=1 " +
                "LIMIT 1 ;";

        return getSingleFromQuery(query);
    }

    public KYCType getItemByName(String name){
        // escape single quotes so the name stays inside the SQL string literal
        String safeName = name == null ? null : name.replace("'", "''");
        // A null name is formatted as the text null, and a miss yields an empty KYCType rather
        // than null.
        String query = String.format("SELECT    *   FROM %1$s WHERE 1   " +
                        " AND %2$s = '%3$s' LIMIT 1;",
                GetTableName(),
                COLUMN_NAME,
                safeName);

        return getSingleFromQuery(query);
    }

    public KYCType getItemByID(Long ID){
        // The ID goes in unquoted, so a null ID gives "= null", which matches no row.
        String query = String.format("SELECT    *   FROM %1$s WHERE 1   " +
                        " AND %2$s = %3$s LIMIT 1;",
                GetTableName(),
                COLUMN_ID,
                ID);

        return getSingleFromQuery(query);
    }

    public ArrayList<KYCType> getAllItems(){
        String query = "SELECT * FROM " + GetTableName() + " WHERE 1 ";

        return getListFromQuery(query);
    }

    public ArrayList<KYCType> getAllActiveItems(){
        // Filters on the stored value 1, which is what SyncFromJSON writes for a true Active flag.
        String query = "SELECT * FROM " + GetTableName() + " WHERE 1 " +
                "AND active=1;";

        return getListFromQuery(query);
    }

    /**
     * Returns null only for a null or empty query. Otherwise it returns a new KYCType that keeps
     * its default fields when no row matches, so callers cannot detect a miss by checking for
     * null. Only the first row is read.
     */
    private KYCType getSingleFromQuery(String query){
        if(query == null || query.length() < 1){return null;}
        KYCType out = new KYCType();
        SQLiteDatabase db = this.getReadableDatabase();
        // Logs the full SQL, including any name that getItemByName embedded in it.
        Log.d(TAG,query);
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()){
            if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
                out._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                out.ID = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
                out.RawName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
                out.InputType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE));
                out.RegEx = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REG_EX));

                // Several flags go through setters, while IsDefault and Active are assigned
                // directly; each one is true only when its column holds 1.
                out.setExpires((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EXPIRES)) == 1));
                out.setHasIssuer((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HAS_ISSUER)) == 1));
                out.setHasIssueDate((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HAS_ISSUE_DATE)) == 1));

                out.setRequiresIssuer((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUIRES_ISSUER)) == 1));
                out.setRequiresIssueDate((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUIRES_ISSUE_DATE)) == 1));

                out.setRequiresUpload((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUIRES_UPLOAD)) == 1));
                out.UploadType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UPLOAD_TYPE));

                out.IsDefault = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_DEFAULT)) == 1);
                out.Active = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACTIVE)) == 1);
            }

        }
        if (cursor != null) cursor.close();

        // Closing here means every getter call reopens the database.
        db.close();

        return out;
    }

    /**
     * Maps every row the same way as getSingleFromQuery. It returns null only for an empty query;
     * otherwise it returns a list that may be empty.
     */
    private ArrayList<KYCType> getListFromQuery(String query){
        if(query == null || query.length() < 1){return null;}
        ArrayList<KYCType> outList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // The Cursor is now set to the right position

                if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
                    KYCType current = new KYCType();
                    current._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    current.ID = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
                    current.RawName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
                    current.InputType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE));
                    current.RegEx = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REG_EX));

                    current.setExpires((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EXPIRES)) == 1));
                    current.setHasIssuer((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HAS_ISSUER)) == 1));
                    current.setHasIssueDate((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HAS_ISSUE_DATE)) == 1));

                    current.setRequiresIssuer((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUIRES_ISSUER)) == 1));
                    current.setRequiresIssueDate((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUIRES_ISSUE_DATE)) == 1));

                    current.setRequiresUpload((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUIRES_UPLOAD)) == 1));
                    current.UploadType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UPLOAD_TYPE));

                    current.IsDefault = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_DEFAULT)) == 1);
                    current.Active = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACTIVE)) == 1);

                    outList.add(current);
                }

                // Advancing after each row, skipped or not, is what ends the isAfterLast loop.
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        db.close();

        return outList;
    }

}
