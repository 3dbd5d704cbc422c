/*
 * Caches the customer's transaction lines in SQLite and serves them as TransactionHistory lists.
 * BuildFromJSON upserts the server's lines keyed on tx_id and stamps each one with the current
 * time in created and modified. NeedsResync compares an account's newest modified stamp against
 * GetCacheTime to decide whether the server should be asked again. The list, search and
 * single-line reads all build on SELECT_JOINED and go through getListFromQuery, which attaches
 * settings before running the query and maps each row. Each method that touches the database opens
 * its own connection and closes it before returning.
 */
package com.garnelin.kwikpay.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.BaseUserDB;
import com.garnelin.kwikpay.data.configuration.TxTypesDB;
import com.garnelin.kwikpay.models.TransactionHistory;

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

/**
 * Local cache of the customer's transaction lines, one row per line ID. Every read attaches
 * settings.db and LEFT JOINs its tx_types table on the line's type to fill the fee, commission,
 * tax, interest, exchange and reversal flags; a type the table does not know reads as all false.
 */
public class TransactionsDB extends BaseUserDB {
    public static final String TAG = "TransactionsDB";

    /**
     * Also returned by GetTableName, which NeedsResync and BuildFromJSON use as the table name in
     * their statements.
     */
    private static final String TABLE_NAME = "transactions";

    /**
     * Column names shared by GetCreateQuery, the ContentValues in BuildFromJSON and the cursor
     * reads in getListFromQuery; account_id, customer_id, created and modified are written as
     * plain strings in those same places instead.
     */
    private static final String COLUMN_TX_ID = "tx_id";
    private static final String COLUMN_HEADER_ID = "header_id";
    private static final String COLUMN_IDENTIFIER = "identifier";
    private static final String COLUMN_TYPE = "tx_type";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_HEADER_STATUS = "header_status";
    private static final String COLUMN_DIRECTION = "direction";
    private static final String COLUMN_CHANNEL = "channel";
    private static final String COLUMN_TX_REF = "tx_reference";
    private static final String COLUMN_PARENT_REF = "parent_reference";
    private static final String COLUMN_EXT_REF = "ext_reference";
    private static final String COLUMN_OUTSIDE_REF = "outside_reference";
    private static final String COLUMN_NOTES = "notes";
    private static final String COLUMN_TO_CURRENCY = "to_currency";
    private static final String COLUMN_FROM_CURRENCY = "from_currency";
    private static final String COLUMN_PAY_MOBILE = "pay_mobile";
    private static final String COLUMN_PAY_TYPE = "pay_type";
    private static final String COLUMN_PAY_IWAN = "pay_iwan";
    private static final String COLUMN_PAY_SHORT_REF = "pay_short_ref";
    private static final String COLUMN_EXCHANGE_RATE = "exchange_rate";
    private static final String COLUMN_BALANCE = "balance";
    private static final String COLUMN_FROM_AMOUNT = "from_amount";
    private static final String COLUMN_TO_AMOUNT = "to_amount";
    private static final String COLUMN_TRANSACTION_TIME = "tx_time";

    /**
     * The line columns plus the type flags from settings.tx_types (0 when the type is unknown).
     */
    private static final String SELECT_JOINED = "SELECT T.*"
            + ", COALESCE(X." + TxTypesDB.COLUMN_FEE + ", 0) AS is_fee"
            + ", COALESCE(X." + TxTypesDB.COLUMN_COMMISSION + ", 0) AS is_commission"
            + ", COALESCE(X." + TxTypesDB.COLUMN_TAX + ", 0) AS is_tax"
            + ", COALESCE(X." + TxTypesDB.COLUMN_INTEREST + ", 0) AS is_interest"
            + ", COALESCE(X." + TxTypesDB.COLUMN_EXCHANGE + ", 0) AS is_exchange"
            + ", COALESCE(X." + TxTypesDB.COLUMN_REVERSAL + ", 0) AS is_reversal"
            + " FROM " + TABLE_NAME + " T LEFT JOIN settings." + TxTypesDB.TABLE_NAME + " X"
            + " ON T." + COLUMN_TYPE + " = X." + TxTypesDB.COLUMN_TYPE;

    /**
     * Server times are UTC, "yyyy-MM-dd'T'HH:mm:ss"; a fraction after the seconds is ignored.
     */
    private final SimpleDateFormat crTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    @Override
    public String GetTableName() {
        return TABLE_NAME;
    }

    @Override
    public String GetCreateTable() {
        // Delegates to the static GetCreateQuery, which gives the same statement without needing
        // an instance.
        return GetCreateQuery();
    }

    public TransactionsDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
        // The format's zone starts as the device default, so this is what makes parse read server
        // times as UTC; in a zone at UTC+2, a time of 12:00:00 would otherwise be stored two hours
        // early.
        crTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * One minute: a new transaction changes the history, and nothing but the list screen asks for
     * it again.
     */
    @Override
    public long GetCacheTime() {
        // The cutoff is now minus one minute in epoch milliseconds, compared with the modified
        // stamps that BuildFromJSON writes from System.currentTimeMillis.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -1);
        return cal.getTimeInMillis();
    }

    /**
     * Resync when this account has no lines, or when its newest line was stored before the cache
     * time.
     */
    public boolean NeedsResync(long customerID, long accountID) {
        // Both stay 0 when no row is read, which the final test treats as an empty account.
        long count = 0;
        long lastModified = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        // COUNT(*) always yields one row; MAX(modified) is NULL for an account with no lines, a
        // case the count of 0 already settles.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) AS Count, MAX(modified) AS MaxTime FROM " + GetTableName() +
                        " WHERE customer_id = ? AND account_id = ?",
                new String[]{String.valueOf(customerID), String.valueOf(accountID)});
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getLong(cursor.getColumnIndexOrThrow("Count"));
            lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("MaxTime"));
            cursor.close();
        }
        // Closes the connection whether or not the query returned a row.
        db.close();

        // Example: if the newest line was stored 90 seconds ago, its stamp is older than the
        // cutoff one minute back, so this returns true; at 30 seconds it returns false unless the
        // count is 0.
        return count == 0 || lastModified < GetCacheTime();
    }

    /**
     * Upserts each line keyed on its ID. The reply is an array of objects with these keys (the
     * TransactionHistory field names): ID, AccountID, CustomerID (required numbers), HeaderID,
     * Identifier, Type, Status, HeaderStatus, Direction ("CREDIT"/"DEBIT"), Channel, TransactionRef,
     * ParentRef, ExternalRef, OutsideRef, Notes, FromCurrency, ToCurrency (ISO codes), PayMobile,
     * PayType, PayIWAN, PayShortRef, ExchangeRate (decimal), FromAmount, ToAmount, Balance (minor
     * units) and TxTime (UTC "yyyy-MM-dd'T'HH:mm:ss"). A missing required key stops the loop;
     * earlier lines stay written.
     */
    public void BuildFromJSON(JSONArray entriesArray) {
        // There is no surrounding transaction, so each insert or update commits on its own, which
        // is why lines before a failure stay written.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            for (int i = 0; i < entriesArray.length(); i++) {
                JSONObject obj = entriesArray.getJSONObject(i);
                ContentValues contents = new ContentValues();
                // getLong throws JSONException when a required key is missing or cannot be read as
                // a number, which ends the loop here; account_id and customer_id are the columns
                // NeedsResync and the reads filter on.
                contents.put(COLUMN_TX_ID, obj.getLong("ID"));
                contents.put("account_id", obj.getLong("AccountID"));
                contents.put("customer_id", obj.getLong("CustomerID"));
                // The opt calls turn missing optional keys into 0 for numbers and an empty string
                // for text, so these columns get values rather than NULL.
                contents.put(COLUMN_HEADER_ID, obj.optLong("HeaderID"));
                contents.put(COLUMN_IDENTIFIER, obj.optString("Identifier"));
                contents.put(COLUMN_TYPE, obj.optString("Type"));
                contents.put(COLUMN_STATUS, obj.optString("Status"));
                contents.put(COLUMN_HEADER_STATUS, obj.optString("HeaderStatus"));
                contents.put(COLUMN_DIRECTION, obj.optString("Direction", "CREDIT"));
                contents.put(COLUMN_CHANNEL, obj.optString("Channel"));
                contents.put(COLUMN_TX_REF, obj.optString("TransactionRef"));
                contents.put(COLUMN_PARENT_REF, obj.optString("ParentRef"));
                contents.put(COLUMN_EXT_REF, obj.optString("ExternalRef"));
                contents.put(COLUMN_OUTSIDE_REF, obj.optString("OutsideRef"));
                contents.put(COLUMN_NOTES, obj.optString("Notes"));
                contents.put(COLUMN_TO_CURRENCY, obj.optString("ToCurrency"));
                contents.put(COLUMN_FROM_CURRENCY, obj.optString("FromCurrency"));
                contents.put(COLUMN_PAY_MOBILE, obj.optString("PayMobile"));
                contents.put(COLUMN_PAY_TYPE, obj.optString("PayType"));
                contents.put(COLUMN_PAY_IWAN, obj.optString("PayIWAN"));
                contents.put(COLUMN_PAY_SHORT_REF, obj.optString("PayShortRef"));
                contents.put(COLUMN_EXCHANGE_RATE, obj.optDouble("ExchangeRate", 1d));
                contents.put(COLUMN_BALANCE, obj.optLong("Balance"));
                contents.put(COLUMN_FROM_AMOUNT, obj.optLong("FromAmount"));
                contents.put(COLUMN_TO_AMOUNT, obj.optLong("ToAmount"));
                // The all-zero sentinel and unparseable text leave the time out, as in VouchersDB.
                String dateValue = obj.optString("TxTime");
                // An absent TxTime comes back from optString as an empty string, which is caught
                // here before parse.
                if (!dateValue.isEmpty() && !dateValue.startsWith("0000-00-00")) {
                    try {
                        // When the time is left out, a new row gets NULL and an updated row keeps
                        // the time it already had, because the update only touches the columns
                        // present in contents.
                        contents.put(COLUMN_TRANSACTION_TIME, crTimeFormat.parse(dateValue).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                contents.put("created", System.currentTimeMillis());
                // Both stamps take the current time; only created is dropped again for an existing
                // line, so modified marks the line's last sync and feeds NeedsResync.
                contents.put("modified", System.currentTimeMillis());
                // Existing lines are updated in place, keeping their creation time
                if (db.insertWithOnConflict(GetTableName(), null, contents, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    contents.remove("created");
                    // Reading ID again cannot throw here, since the same getLong succeeded at the
                    // top of this pass; the update changes only the row with that tx_id.
                    db.update(GetTableName(), contents, COLUMN_TX_ID + " = ?", new String[]{String.valueOf(obj.getLong("ID"))});
                }
            }

        } catch (JSONException e) {
            // Reached when an element is not an object or a required key fails; the remaining
            // elements are skipped, and the connection is still closed below.
            e.printStackTrace();
        }

        db.close();
    }

    /**
     * Every line of the customer, newest first.
     */
    public ArrayList<TransactionHistory> getTransactionsList(long customerID) {
        // SQLite sorts NULL below every value, so lines with no stored time come last in this
        // descending order.
        return getListFromQuery(SELECT_JOINED + " WHERE T.customer_id = ? ORDER BY T." + COLUMN_TRANSACTION_TIME + " DESC",
                new String[]{String.valueOf(customerID)});
    }

    /**
     * The account's lines of the last dayCount days, newest first. Lines without a time are left
     * out.
     */
    public ArrayList<TransactionHistory> getTransactionsListByAccount(long customerID, long accountID, int dayCount) {
        Calendar cal = Calendar.getInstance();
        // The cutoff is the same clock time dayCount calendar days ago; with dayCount 7, a line
        // from six days and 23 hours back is kept and one from seven days and one hour back is
        // not.
        cal.add(Calendar.DAY_OF_MONTH, -dayCount);
        // The cutoff is bound as text; the INTEGER affinity of tx_time makes SQLite compare it as
        // a number, and a NULL time never passes the test.
        return getListFromQuery(SELECT_JOINED + " WHERE T.customer_id = ? AND T.account_id = ? AND T." + COLUMN_TRANSACTION_TIME + " >= ?" +
                        " ORDER BY T." + COLUMN_TRANSACTION_TIME + " DESC",
                new String[]{String.valueOf(customerID), String.valueOf(accountID), String.valueOf(cal.getTimeInMillis())});
    }

    /**
     * Matches the text anywhere in the line's references, paid account or mobile, or flow code,
     * over all days. LIKE ignores case for ASCII letters.
     */
    public ArrayList<TransactionHistory> searchTransactionsListByAccount(long customerID, long accountID, String searchText) {
        String[] columns = {COLUMN_TX_REF, COLUMN_PARENT_REF, COLUMN_EXT_REF, COLUMN_OUTSIDE_REF,
                COLUMN_PAY_IWAN, COLUMN_PAY_SHORT_REF, COLUMN_PAY_MOBILE, COLUMN_IDENTIFIER};
        // Two ID slots come first, then one pattern per column, in the same order as the
        // placeholders in the query below.
        String[] args = new String[columns.length + 2];
        args[0] = String.valueOf(customerID);
        args[1] = String.valueOf(accountID);
        StringBuilder queryFilter = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            // For the first two columns this builds T.tx_reference LIKE ? OR T.parent_reference
            // LIKE ?, and so on for all eight.
            queryFilter.append(i == 0 ? "" : " OR ").append("T.").append(columns[i]).append(" LIKE ?");
            // The text is not escaped, so a % or _ in it keeps its LIKE meaning; an empty text
            // gives %% and matches every line with at least one searched column that is not NULL.
            args[i + 2] = "%" + searchText + "%";
        }
        // The parentheses keep the OR chain under both ID tests; without them, AND would bind only
        // the first LIKE and the other columns would match across all customers.
        return getListFromQuery(SELECT_JOINED + " WHERE T.customer_id = ? AND T.account_id = ? AND ( " + queryFilter + " )" +
                " ORDER BY T." + COLUMN_TRANSACTION_TIME + " DESC", args);
    }

    /**
     * Looks a line up by its local _id. Returns an empty line, not null, when there is none.
     */
    public TransactionHistory getTransaction(long recordId) {
        // This is the local AUTOINCREMENT key, not the server's tx_id.
        ArrayList<TransactionHistory> list = getListFromQuery(SELECT_JOINED + " WHERE T._id = ? LIMIT 1",
                new String[]{String.valueOf(recordId)});
        if (!list.isEmpty()) {
            return list.get(0);
        }

        TransactionHistory empty = new TransactionHistory();
        // A missing line still comes back with an empty name and status, which callers can test
        // instead of checking for null.
        empty.setName("");
        empty.setStatus("");
        return empty;
    }

    private ArrayList<TransactionHistory> getListFromQuery(String query, String[] args) {
        ArrayList<TransactionHistory> list = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // Must run before rawQuery, since SELECT_JOINED names settings.tx_types and the query
        // fails if that schema is not attached.
        attachSettingsDatabase(db);
        Cursor cursor = db.rawQuery(query, args);
        // moveToFirst is false when nothing matched, so the loop is skipped and the list comes
        // back empty.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TransactionHistory item = new TransactionHistory();

                // T.* brings _id and the line columns, while the settings table adds only the
                // aliased flag columns, so each name here resolves to a single column.
                item.setRecordID(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                item.setID(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TX_ID)));
                item.setHeaderID(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HEADER_ID)));
                item.setAccountID(cursor.getLong(cursor.getColumnIndexOrThrow("account_id")));
                item.setCustomerID(cursor.getLong(cursor.getColumnIndexOrThrow("customer_id")));
                item.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IDENTIFIER)));
                item.setType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE)));
                item.setStatus(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS)));
                item.setHeaderStatus(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_HEADER_STATUS)));
                item.setDirection(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DIRECTION)));
                item.setChannel(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHANNEL)));
                item.setTxReference(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TX_REF)));
                item.setParentTxReference(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PARENT_REF)));
                item.setExternalTxReference(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXT_REF)));
                item.setOutsideReference(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_OUTSIDE_REF)));
                item.setNotes(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NOTES)));
                item.setToCurrency(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TO_CURRENCY)));
                item.setFromCurrency(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FROM_CURRENCY)));
                item.setPayMobile(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PAY_MOBILE)));
                item.setPayType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PAY_TYPE)));
                item.setPayIWAN(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PAY_IWAN)));
                item.setPayWAN(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PAY_SHORT_REF)));
                item.setExchangeRate(cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_EXCHANGE_RATE)));
                item.setBalance(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_BALANCE)));
                item.setFromAmount(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_FROM_AMOUNT)));
                item.setToAmount(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TO_AMOUNT)));
                // A NULL time column reads as 0, giving a Date at the epoch rather than null.
                item.setTransactionDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TRANSACTION_TIME))));
                // COALESCE turns an unknown type into 0, and only a stored value of exactly 1
                // reads as true.
                item.setIsFee(cursor.getInt(cursor.getColumnIndexOrThrow("is_fee")) == 1);
                item.setIsCommission(cursor.getInt(cursor.getColumnIndexOrThrow("is_commission")) == 1);
                item.setIsTax(cursor.getInt(cursor.getColumnIndexOrThrow("is_tax")) == 1);
                item.setIsInterest(cursor.getInt(cursor.getColumnIndexOrThrow("is_interest")) == 1);
                item.setIsExchange(cursor.getInt(cursor.getColumnIndexOrThrow("is_exchange")) == 1);
                item.setIsReversal(cursor.getInt(cursor.getColumnIndexOrThrow("is_reversal")) == 1);

                list.add(item);
                cursor.moveToNext();
            }
        }
        // Closed also when nothing matched.
        if (cursor != null)
            cursor.close();

        // Closing the connection also detaches settings, so the next read attaches it afresh.
        db.close();

        return list;
    }

    /**
     * The UNIQUE constraint on tx_id is what lets BuildFromJSON detect an existing line through
     * the insert conflict.
     */
    public static String GetCreateQuery() {
        // SQLite gives INTEGER affinity to every declared type containing INT, so UNSIGNED BIG INT
        // and BIG INT both store plain 64-bit integers.
        String query = "CREATE TABLE " + TABLE_NAME + "(";
        // The local key read by getTransaction; AUTOINCREMENT keeps a deleted _id from being
        // handed out again.
        query += "" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT ";
        query += "," + COLUMN_TX_ID + " UNSIGNED BIG INT UNIQUE";
        query += ", " + COLUMN_HEADER_ID + " UNSIGNED BIG INT";
        query += ", " + "account_id" + " UNSIGNED BIG INT";
        query += ", " + "customer_id" + " UNSIGNED BIG INT";
        query += ", " + COLUMN_IDENTIFIER + " TEXT";
        query += ", " + COLUMN_TYPE + " TEXT";
        query += ", " + COLUMN_STATUS + " TEXT";
        query += ", " + COLUMN_HEADER_STATUS + " TEXT";
        query += ", " + COLUMN_DIRECTION + " TEXT";
        query += ", " + COLUMN_CHANNEL + " TEXT";
        query += ", " + COLUMN_TX_REF + " TEXT";
        query += ", " + COLUMN_PARENT_REF + " TEXT";
        query += ", " + COLUMN_EXT_REF + " TEXT";
        query += ", " + COLUMN_OUTSIDE_REF + " TEXT";
        query += ", " + COLUMN_NOTES + " TEXT";
        query += ", " + COLUMN_TO_CURRENCY + " TEXT";
        query += ", " + COLUMN_FROM_CURRENCY + " TEXT";
        query += ", " + COLUMN_PAY_MOBILE + " TEXT";
        query += ", " + COLUMN_PAY_TYPE + " TEXT";
        query += ", " + COLUMN_PAY_IWAN + " TEXT";
        query += ", " + COLUMN_PAY_SHORT_REF + " TEXT";
        query += ", " + COLUMN_EXCHANGE_RATE + " REAL";
        query += ", " + COLUMN_BALANCE + " BIG INT";
        query += ", " + COLUMN_FROM_AMOUNT + " BIG INT";
        query += ", " + COLUMN_TO_AMOUNT + " BIG INT";
        // Milliseconds since the epoch in UTC, or NULL when the server time was missing, the
        // all-zero sentinel or unparseable.
        query += ", " + COLUMN_TRANSACTION_TIME + " INTEGER";
        query += ", " + "created" + " INTEGER";
        query += ", " + "modified" + " INTEGER";
        query += " );";

        return query;
    }

    public static String GetDropQuery() {
        // IF EXISTS lets this run without error when the table was never created.
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

}
