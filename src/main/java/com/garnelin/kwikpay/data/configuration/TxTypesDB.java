/*
 * Holds one row per transaction type in the "tx_types" table, each with a direction and six yes/no
 * flags. SyncFromJSON rebuilds the table from a JSON array inside a single transaction. Existing
 * rows are emptied, each item is inserted, and an insert that collides on the type is turned into
 * an update. The table and column names are public constants, while writing and the schema strings
 * are the only operations defined here.
 */
package com.garnelin.kwikpay.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.ConfigurationDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TxTypesDB extends ConfigurationDB {

    public static final String TAG = "TxTypesDB";

    public static final String TABLE_NAME             = "tx_types";
    public static final String COLUMN_TYPE = "tx_type";
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_FEE = "fee";
    public static final String COLUMN_COMMISSION = "commission";
    public static final String COLUMN_TAX = "tax";
    public static final String COLUMN_INTEREST = "interest";
    public static final String COLUMN_EXCHANGE = "exchange";
    public static final String COLUMN_REVERSAL = "reversal";

    public TxTypesDB(Context context, SQLiteDatabase.CursorFactory factory) {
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
        // tx_type is UNIQUE, which is what makes a repeated type fail to insert. The six TINYINT
        // columns receive 1 or 0 from the Boolean values put below.
        return  "CREATE TABLE "+TABLE_NAME+"(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," + //_id
                COLUMN_TYPE+" TEXT UNIQUE, " + //tx_type
                COLUMN_DIRECTION+" TEXT, " + //direction
                COLUMN_FEE+" TINYINT, " + //fee
                COLUMN_COMMISSION+" TINYINT, " + //commission
                COLUMN_TAX+" TINYINT, " + //tax
                COLUMN_INTEREST+" TINYINT, " + //interest
                COLUMN_EXCHANGE+" TINYINT, " + //exchange
                COLUMN_REVERSAL+" TINYINT, " + //reversal
                "created INTEGER, " + //created
                "modified INTEGER " +  //modified
                ");";
    }

    public static String GetDropQuery() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public void SyncFromJSON(JSONArray json) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // emptyDatabase runs only when getRowCount reports rows. Both run on the transaction's
            // handle, so clearing and refilling commit or roll back together.
            if(getRowCount(db) > 0) emptyDatabase(db, false);
            for (int i = 0; i < json.length(); i++){
                JSONObject item = json.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_TYPE,  item.getString("Type"));
                cv.put(COLUMN_DIRECTION,   item.getString("Direction"));
                cv.put(COLUMN_FEE,  item.getBoolean("IsFee"));
                cv.put(COLUMN_COMMISSION,  item.getBoolean("IsCommission"));
                cv.put(COLUMN_TAX,  item.getBoolean("IsTax"));
                cv.put(COLUMN_INTEREST,  item.getBoolean("IsInterest"));
                cv.put(COLUMN_EXCHANGE,  item.getBoolean("IsExchange"));
                cv.put(COLUMN_REVERSAL,  item.getBoolean("IsReversalStatus"));
                cv.put("created",    System.currentTimeMillis());
                cv.put("modified",    System.currentTimeMillis());
                long result = db.insertWithOnConflict(GetTableName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                // Example: an array listing type "T" twice inserts the first item and gets -1 for
                // the second. The update then lets the later item's direction, flags and modified
                // time win, while created keeps the first value.
                if(result == -1) {
                    cv.remove(COLUMN_TYPE);
                    cv.remove("created");
                    db.update(GetTableName(), cv, COLUMN_TYPE+"=?", new String[]{item.getString("Type")});
                }
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            // A malformed item ends the sync part-way, and the transaction leaves the table as it was.
            e.printStackTrace();
        }
        db.endTransaction();
        // The handle opened at the top is closed here, so each sync call starts with its own
        // handle.
        db.close();
    }
}
