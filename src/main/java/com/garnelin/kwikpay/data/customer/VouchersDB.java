/*
 * Keeps a local SQLite cache of a customer's vouchers: a JSON array is merged into the vouchers
 * table, and reads join each row with the accounts table to add that account's account_ref and
 * iwan. BuildFromJSON inserts each entry or, when its header ID is already stored, updates that
 * row in place. The three query methods only build SQL strings and pass them to two private
 * readers that turn cursor rows into ExternalVoucher objects. Times arrive as UTC text, are parsed
 * with one shared formatter, and are stored as epoch milliseconds. Each method that reads or
 * writes opens the database itself and closes it before returning.
 */
package com.garnelin.kwikpay.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.BaseUserDB;
import com.garnelin.kwikpay.models.ExternalVoucher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VouchersDB extends BaseUserDB {
    public static final String TAG = "VouchersDB";

    private static final String TABLE_NAME = "vouchers";

    /**
     * Column names shared by the create statement, the JSON import and both cursor readers; _id,
     * account_id, customer_id, created and modified are written as inline literals instead.
     */
    private static final String COLUMN_HEADER_ID = "ext_header_id";
    private static final String COLUMN_TX_REF = "tx_reference";
    private static final String COLUMN_EXT_REF = "ext_reference";
    private static final String COLUMN_PRODUCT_CODE = "product_code";
    private static final String COLUMN_TRANSACTION_TIME = "tx_time";
    private static final String COLUMN_CURRENCY = "currency";
    private static final String COLUMN_AMOUNT = "amount";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_LAST_STATUS_DATE = "last_status_date";
    private static final String COLUMN_VOUCHER_CODE = "voucher_code";

    /**
     * Owned by this instance and used by BuildFromJSON; SimpleDateFormat keeps mutable parse
     * state, so one instance must not be used by several threads at once.
     */
    private final SimpleDateFormat crTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    @Override
    public String GetTableName() {
        return TABLE_NAME;
    }

    @Override
    public String GetCreateTable() {
        return GetCreateQuery();
    }

    public VouchersDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
        // The incoming strings carry no zone, so they are read as UTC: "...T12:00:00" becomes
        // 12:00 UTC, not local noon, whatever the device zone is.
        crTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public long GetCacheTime() {
        // Gives the instant five calendar days before now in epoch milliseconds, using the device
        // calendar; a call at noon yields noon five days earlier.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -5);
        return cal.getTimeInMillis();
    }

    /**
     * No transaction wraps the loop, so each row is written as soon as it is built, and rows
     * stored before a JSONException stay stored. Any missing key or wrong type throws
     * JSONException, which is caught outside the loop, so that entry and every one after it are
     * skipped.
     */
    public void BuildFromJSON(JSONArray entriesArray) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            for (int i = 0; i < entriesArray.length(); i++) {
                JSONObject obj = entriesArray.getJSONObject(i);
                ContentValues contents = new ContentValues();
                contents.put(COLUMN_HEADER_ID, obj.getLong("HeaderID"));
                contents.put("account_id", obj.getLong("AccountID"));
                contents.put("customer_id", obj.getLong("CustomerID"));
                contents.put(COLUMN_TX_REF, obj.getString("TransactionRef"));
                contents.put(COLUMN_EXT_REF, obj.getString("ExternalRef"));
                contents.put(COLUMN_PRODUCT_CODE, obj.getString("ProductCode"));
                String dateValue = obj.getString("TransactionTime");
                // For the all-zero sentinel, or when parsing fails, the time column is left out:
                // it stays NULL on a new row, and an update keeps the value already stored.
                if (!dateValue.contentEquals("0000-00-00T00:00:00")) {
                    try {
                        contents.put(COLUMN_TRANSACTION_TIME, crTimeFormat.parse(dateValue).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                contents.put(COLUMN_CURRENCY, obj.getString("Currency"));
                contents.put(COLUMN_AMOUNT, obj.getLong("Amount"));
                contents.put(COLUMN_STATUS, obj.getString("Status"));
                dateValue = obj.getString("LastStatusDate");
                if (!dateValue.contentEquals("0000-00-00 00:00:00")) {
                    try {
                        contents.put(COLUMN_LAST_STATUS_DATE, crTimeFormat.parse(dateValue).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                contents.put(COLUMN_VOUCHER_CODE, obj.getString("VoucherCode"));

                // Both stamps are set for a fresh insert; only modified survives into the update
                // path below.
                contents.put("created", System.currentTimeMillis());
                contents.put("modified", System.currentTimeMillis());
                // Existing rows are not replaced; they are updated in place, keeping their creation time
                if (db.insertWithOnConflict(GetTableName(), null, contents, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    contents.remove("created");
                    // A result of -1 means the UNIQUE ext_header_id already exists, or that the
                    // insert failed for some other reason; in either case the row with that header
                    // ID is updated with the same values.
                    db.update(GetTableName(), contents, COLUMN_HEADER_ID + "=" + obj.getLong("HeaderID"), null);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        db.close();
    }

    /**
     * The inner join drops any voucher whose account_id has no row in accounts. If nothing
     * matches, the caller gets an empty ExternalVoucher, not null.
     */
    public ExternalVoucher getVoucher(long recordId) {
        return getSingleFromQuery(
                "SELECT T.*, A.account_ref, A.iwan FROM " + GetTableName() +
                        " T  JOIN accounts A ON T." + "account_id" + " = A." + "account_id" +
                        " WHERE 1 AND T." + "_id" + "=" + recordId + " LIMIT 1 ;"
        );
    }

    /**
     * Rows are sorted by transaction time, oldest first; in SQLite, NULL times sort before all
     * others in ascending order.
     */
    public ArrayList<ExternalVoucher> getVoucherList(long customerId) {
        return getListFromQuery(String.format("SELECT T.*, A.account_ref, A.iwan FROM %1$s T JOIN accounts A ON " +
                        "T.%2$s = A.%2$s WHERE 1 AND T.%3$s = %4$s ORDER BY T.%5$s ASC;",
                GetTableName(), "account_id", "customer_id", customerId, COLUMN_TRANSACTION_TIME));
    }

    public ArrayList<ExternalVoucher> searchVoucherList(long customerId, String searchTerm) {
        // Escape single quotes so the term stays inside the SQL string literal
        String safeTerm = searchTerm == null ? null : searchTerm.replace("'", "''");
        String queryFilter = "";
        // Each clause is a substring match, '%term%', so the term "AB" matches "XABY". SQLite LIKE
        // ignores case for ASCII letters.
        queryFilter += String.format("%1$s LIKE '%%%2$s%%'", COLUMN_TX_REF, safeTerm);
        queryFilter += String.format(" OR %1$s LIKE '%%%2$s%%'", COLUMN_EXT_REF, safeTerm);
        queryFilter += String.format(" OR %1$s LIKE '%%%2$s%%'", COLUMN_PRODUCT_CODE, safeTerm);
        queryFilter += String.format(" OR %1$s LIKE '%%%2$s%%'", COLUMN_VOUCHER_CODE, safeTerm);
        queryFilter += String.format(" OR %1$s LIKE '%%%2$s%%'", "A.account_ref", safeTerm);
        queryFilter += String.format(" OR %1$s LIKE '%%%2$s%%'", "A.iwan", safeTerm);

        // The OR chain is wrapped in parentheses, so the customer filter still applies to every
        // alternative; without them, a match in any later column would return other customers'
        // vouchers.
        return getListFromQuery(String.format("SELECT T.*, A.account_ref, A.iwan FROM %1$s T JOIN accounts A ON " +
                        "T.%2$s = A.%2$s WHERE 1 AND T.%3$s = %4$s AND ( %5$s ) ORDER BY T.%6$s ASC;",
                GetTableName(), "account_id", "customer_id", customerId, queryFilter, COLUMN_TRANSACTION_TIME));
    }

    /**
     * A null or empty query gives null. Any other query gives a non-null object, filled from the
     * first row only and left blank if there is no row.
     */
    private ExternalVoucher getSingleFromQuery(String query) {
        if (query == null || query.length() < 1) {
            return null;
        }

        ExternalVoucher item = new ExternalVoucher();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Fields are copied only when _id is present; otherwise the blank object from above is
            // returned.
            if (cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {

                item.setRecordID(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                item.setHeaderID(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HEADER_ID)));
                item.setAccountID(cursor.getLong(cursor.getColumnIndexOrThrow("account_id")));
                item.setCustomerID(cursor.getLong(cursor.getColumnIndexOrThrow("customer_id")));
                item.setTransactionReference(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TX_REF)));
                item.setExternalTransactionReference(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXT_REF)));
                item.setTransactionDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TRANSACTION_TIME))));
                item.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CURRENCY)));
                item.setAmount(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_AMOUNT)));
                item.setStatus(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS)));
                item.setLastStatusTime(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_LAST_STATUS_DATE))));
                item.setProductCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_CODE)));
                item.setVoucherCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VOUCHER_CODE)));
                item.setLocalIWAN(cursor.getString(cursor.getColumnIndexOrThrow("iwan")));
                item.setLocalShortReference(cursor.getString(cursor.getColumnIndexOrThrow("account_ref")));
            }
        }
        // The cursor is closed before the database that produced it.
        if (cursor != null) cursor.close();

        db.close();

        return item;
    }

    /**
     * A null or empty query gives null. Otherwise a list is always returned, and it is empty when
     * no rows match. Rows whose _id is NULL are skipped, and order follows the query's ORDER BY.
     */
    private ArrayList<ExternalVoucher> getListFromQuery(String query) {

        if (query == null || query.length() < 1) {
            return null;
        }

        ArrayList<ExternalVoucher> list = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
                    ExternalVoucher item = new ExternalVoucher();

                    item.setRecordID(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                    item.setHeaderID(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HEADER_ID)));
                    item.setAccountID(cursor.getLong(cursor.getColumnIndexOrThrow("account_id")));
                    item.setCustomerID(cursor.getLong(cursor.getColumnIndexOrThrow("customer_id")));
                    item.setTransactionReference(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TX_REF)));
                    item.setExternalTransactionReference(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXT_REF)));
                    item.setTransactionDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TRANSACTION_TIME))));
                    item.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CURRENCY)));
                    item.setAmount(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_AMOUNT)));
                    item.setStatus(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS)));
                    item.setLastStatusTime(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_LAST_STATUS_DATE))));
                    item.setProductCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_CODE)));
                    item.setVoucherCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VOUCHER_CODE)));
                    item.setLocalIWAN(cursor.getString(cursor.getColumnIndexOrThrow("iwan")));
                    item.setLocalShortReference(cursor.getString(cursor.getColumnIndexOrThrow("account_ref")));

                    list.add(item);
                }
                // Advancing here, outside the _id check, means skipped rows still move the cursor
                // forward; without it the loop would never end.
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        db.close();

        return list;
    }

    /**
     * Static so the schema can be built without an instance. The UNIQUE constraint on
     * ext_header_id is what makes the insert in BuildFromJSON fail for an entry already stored,
     * sending it to the update path.
     */
    public static String GetCreateQuery() {
        String query = "CREATE TABLE " + TABLE_NAME + "(";
        query += "" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT ";
        query += "," + COLUMN_HEADER_ID + " UNSIGNED BIG INT UNIQUE";
        query += ", " + "account_id" + " UNSIGNED BIG INT";
        query += ", " + "customer_id" + " UNSIGNED BIG INT";
        query += ", " + COLUMN_PRODUCT_CODE + " TEXT";
        query += ", " + COLUMN_TX_REF + " TEXT";
        query += ", " + COLUMN_EXT_REF + " TEXT";
        // Both time columns hold epoch milliseconds as written by BuildFromJSON.
        query += ", " + COLUMN_TRANSACTION_TIME + " INTEGER";
        query += ", " + COLUMN_CURRENCY + " TEXT";
        query += ", " + COLUMN_AMOUNT + " UNSIGNED BIG INT";
        query += ", " + COLUMN_STATUS + " TEXT";
        query += ", " + COLUMN_LAST_STATUS_DATE + " INTEGER";
        query += ", " + COLUMN_VOUCHER_CODE + " TEXT";
        query += ", " + "created" + " INTEGER";
        query += ", " + "modified" + " INTEGER";
        query += " );";

        return query;
    }

    /**
     * IF EXISTS lets this run even when the table was never created.
     */
    public static String GetDropQuery() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

}
