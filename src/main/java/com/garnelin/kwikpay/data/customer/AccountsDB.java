/*
 * Keeps a local SQLite copy of a customer's accounts. BuildFromJSON inserts or updates one row per
 * JSON object, and the query methods read rows back into Account objects. Each public query builds
 * its SQL text with String.format and hands it to getSingleFromQuery or getListFromQuery. Those
 * two map every column onto an Account and parse the stored preferences object and permissions
 * array. GetCreateQuery defines the schema the column constants name, including the UNIQUE
 * constraints that decide whether BuildFromJSON inserts or updates.
 */
package com.garnelin.kwikpay.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.BaseUserDB;
import com.garnelin.kwikpay.models.Account;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsDB extends BaseUserDB {
	public static final String TAG = "AccountsDB";

	public static final String TABLE_NAME = "accounts";
	
	/**
	 * COLUMN_ACCOUNT_IWAN receives the JSON AccountRef value and COLUMN_ACCOUNT_REF receives
	 * AccountRefShort, as mapped in BuildFromJSON; both are UNIQUE in the schema and both are
	 * searched by findAccountByReference.
	 */
	public static final String COLUMN_ACCOUNT_IWAN = "iwan";
    public static final String COLUMN_ACCOUNT_REF = "account_ref";
    public static final String COLUMN_PARENT_ID = "parent_id";
	private static final String COLUMN_CURRENCY = "currency";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_DESCRIPTION = "acc_description";
	private static final String COLUMN_PRIMARY_CLI = "primary_cli";
	
	/**
	 * Flag columns are read back as true only when the stored integer equals exactly 1.
	 */
	private static final String COLUMN_ACTIVE = "is_active";
	private static final String COLUMN_PRIVATE = "is_private";
	private static final String COLUMN_SUB = "is_sub";
	private static final String COLUMN_ONLINE = "is_online";
	private static final String COLUMN_BUSINESS = "is_business";
	private static final String COLUMN_MOBILE = "is_mobile";
	private static final String COLUMN_DEFAULT = "is_default";
	
	/**
	 * Balances are copied as whole longs from MathBalance and PendingBalance with no scaling in
	 * either direction.
	 */
	private static final String COLUMN_MATH_BALANCE = "acc_balance";
	private static final String COLUMN_PENDING_BALANCE = "acc_pending";
	
	/**
	 * Preferences hold JSON object text and permissions hold JSON array text; both are stored
	 * exactly as received and parsed only when a row is read.
	 */
	private static final String COLUMN_PREFERENCES = "preferences";
	private static final String COLUMN_PERMISSIONS = "permissions";

	public AccountsDB(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	@Override
	public String GetCreateTable() {
		return AccountsDB.GetCreateQuery();
	}

	@Override
	public String GetTableName() {
		return TABLE_NAME;
	}

	/**
	 * Returns epoch milliseconds for 20 seconds before the call; called at T ms it returns T -
	 * 20000, with Calendar carrying any borrow into the minute, hour or day.
	 */
	@Override
	public long GetCacheTime() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, -20);
		return c.getTimeInMillis();
	}
	
	/**
	 * Removes every row whose customer_id matches and leaves other customers' rows untouched.
	 */
	public void FlushAccounts(long customerID)
	{
		SQLiteDatabase sqldb = this.getWritableDatabase();
		sqldb.delete(GetTableName(), "customer_id" + "=" + customerID, null);
		sqldb.close();
	}

	/**
	 * Each array element must carry every key read below, because getLong, getString and
	 * getBoolean throw JSONException on a missing or mistyped key. The single catch then ends the
	 * whole loop, so rows before the bad element stay written and rows after it are skipped.
	 */
	public void BuildFromJSON(JSONArray jsonData) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			for (int i=0; i < jsonData.length(); ++i) {
				JSONObject row = jsonData.getJSONObject(i);
				ContentValues params = new ContentValues();
				params.put("account_id", row.getLong("ID"));
				params.put("customer_id", row.getLong("CustomerID"));
				params.put(AccountsDB.COLUMN_PARENT_ID, row.getLong("ParentID"));
                params.put(AccountsDB.COLUMN_ACCOUNT_IWAN, row.getString("AccountRef"));
                params.put(AccountsDB.COLUMN_ACCOUNT_REF, row.getString("AccountRefShort"));
				params.put(AccountsDB.COLUMN_CURRENCY, row.getString("Currency"));
				params.put(AccountsDB.COLUMN_TYPE, row.getString("Type"));
				params.put(AccountsDB.COLUMN_DESCRIPTION, row.getString("Description"));
				params.put(AccountsDB.COLUMN_PRIMARY_CLI, row.getString("PrimaryCLI"));
				params.put(AccountsDB.COLUMN_ACTIVE, row.getBoolean("Active"));
				params.put(AccountsDB.COLUMN_DEFAULT, row.getBoolean("IsDefault"));
				params.put(AccountsDB.COLUMN_PRIVATE, row.getBoolean("Private"));
				params.put(AccountsDB.COLUMN_SUB, row.getBoolean("Sub"));
				
				params.put(AccountsDB.COLUMN_BUSINESS, row.getBoolean("BusinessPortal"));
				params.put(AccountsDB.COLUMN_ONLINE, row.getBoolean("OnlinePortal"));
				params.put(AccountsDB.COLUMN_MOBILE, row.getBoolean("MobileApp"));
				
				params.put(AccountsDB.COLUMN_MATH_BALANCE, row.getLong("MathBalance"));
				params.put(AccountsDB.COLUMN_PENDING_BALANCE, row.getLong("PendingBalance"));

				params.put(AccountsDB.COLUMN_PERMISSIONS, row.getString("Permissions"));
				params.put(AccountsDB.COLUMN_PREFERENCES, row.getString("Preferences"));
				// Both timestamps get the current time; created survives only on a first insert,
				// because the update path drops it.
				params.put("created", System.currentTimeMillis());
				params.put("modified", System.currentTimeMillis());

				// With CONFLICT_IGNORE, a clash on any UNIQUE column (account_id, iwan or
				// account_ref) returns -1 instead of throwing, which sends the row down the update
				// path.
				long id = db.insertWithOnConflict(this.GetTableName(), null, params, SQLiteDatabase.CONFLICT_IGNORE);
				if (id == -1) {
					// account_id is the match key in the WHERE clause and is dropped from the
					// values, and created is dropped so the first-insert time is kept. modified
					// and every other column are overwritten.
					params.remove("account_id");
					params.remove("created");
					db.update(GetTableName(), params, "account_id" + "=" + row.getLong("ID"), null);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Placed after the catch so the database closes whether or not the JSON walk stopped
		// early.
		db.close();
	}
	
	/**
	 * Needs both the customer and the account id to match. ORDER BY type with LIMIT 1 keeps the
	 * first row by type. When nothing matches, the result is an Account with default fields, not
	 * null.
	 */
	public Account getAccount(long customerID, long accountID) {
		String query = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s = %5$s ORDER BY %6$s ASC LIMIT 1;",
				AccountsDB.TABLE_NAME,
				"customer_id", customerID,
				"account_id", accountID,
				AccountsDB.COLUMN_TYPE
				);
		return getSingleFromQuery(query);
	}

	/**
	 * Returns only active accounts of the customer; is_default DESC puts rows storing 1 ahead of
	 * rows storing 0, so default accounts come first.
	 */
	public ArrayList<Account> getAll(long customerID) {
		String query = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s = 1 ORDER BY %5$s DESC;",
				AccountsDB.TABLE_NAME,
				"customer_id", customerID,
				AccountsDB.COLUMN_ACTIVE, AccountsDB.COLUMN_DEFAULT
				);
		return getListFromQuery(query);
	}

	/**
	 * SQL keeps active rows flagged for the mobile app, then the loop keeps only those whose
	 * HasPermission("Display.App") is true, preserving the default-first order.
	 */
	public ArrayList<Account> getAllForMobileApp(long customerID) {
		String query = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s = 1 AND %5$s = 1 ORDER BY %6$s DESC;",
				AccountsDB.TABLE_NAME,
				"customer_id", customerID,
				AccountsDB.COLUMN_ACTIVE, AccountsDB.COLUMN_MOBILE,
				AccountsDB.COLUMN_DEFAULT
		);
		ArrayList<Account> all = getListFromQuery(query);
		ArrayList<Account> mobile = new ArrayList<>();
		for (Account a: all) {
			if (a.HasPermission("Display.App"))
				mobile.add(a);
		}
		return mobile;
	}
	
	/**
	 * True when the reference equals either the iwan or the account_ref column of one of this
	 * customer's rows.
	 */
	public boolean findAccountByReference(long customerID, String accountRef) {
		// Escape single quotes so the reference stays inside its SQL string literal
		String safeRef = accountRef == null ? null : accountRef.replace("'", "''");
		String query = String.format("SELECT COUNT(*) as Count FROM %1$s WHERE 1 AND %2$s = %3$s AND (%4$s = '%5$s' OR %6$s = '%7$s');",
				AccountsDB.TABLE_NAME,
				"customer_id", customerID,
				AccountsDB.COLUMN_ACCOUNT_IWAN, safeRef,
				AccountsDB.COLUMN_ACCOUNT_REF, safeRef
				);
		return getQueryCount(query) > 0;
	}
	
	/**
	 * Active accounts of the customer other than accountID, sorted by account_ref ascending; the
	 * list is empty when the customer has no other active account.
	 */
	public ArrayList<Account> getAccountListExceptFor(long customerID, long accountID) {
		String query = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s != %5$s AND %6$s = 1 ORDER BY %7$s ASC;",
				AccountsDB.TABLE_NAME,
				"customer_id", customerID,
				"account_id", accountID,
				AccountsDB.COLUMN_ACTIVE,
				AccountsDB.COLUMN_ACCOUNT_REF
				);
		return getListFromQuery(query);
	}

	/**
	 * Returns null only for a null or empty query. Otherwise it returns an Account that keeps its
	 * default values when the cursor has no row or the first row's _id is null. Only the first row
	 * is read.
	 */
	private Account getSingleFromQuery (String q) {
		Account acc = null;
		if (q == null || q.length() < 1) return null;
		acc = new Account();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery(q, null);
		if (cur != null && cur.moveToFirst() ) {
			if (cur.getString(cur.getColumnIndexOrThrow("_id")) != null) {
				acc._recordID = cur.getLong(cur.getColumnIndexOrThrow("_id"));
				acc.AccountID = cur.getLong(cur.getColumnIndexOrThrow("account_id"));
				acc.CustomerID = cur.getLong(cur.getColumnIndexOrThrow("customer_id"));
				acc.ParentID = cur.getLong(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PARENT_ID));

                acc.IWAN = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_ACCOUNT_IWAN));
                acc.AccountReference = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_ACCOUNT_REF));

				acc.Currency = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_CURRENCY));
				acc.Type = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_TYPE));
				acc.Description = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_DESCRIPTION));
				acc.PrimaryCLI = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PRIMARY_CLI));

				// Booleans written through ContentValues are stored by SQLite as 1 or 0, so the ==
				// 1 test restores them.
				acc.Active = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_ACTIVE)) == 1;
				acc.IsDefault = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_DEFAULT)) == 1;
				acc.IsPrivate = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PRIVATE)) == 1;
				acc.IsSub = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_SUB)) == 1;

				acc.AllowBusiness = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_BUSINESS)) == 1;
				acc.AllowMobile = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_MOBILE)) == 1;
				acc.AllowOnline = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_ONLINE)) == 1;
				
				acc.Balance = cur.getLong(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_MATH_BALANCE));
				acc.PendingBalance = cur.getLong(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PENDING_BALANCE));
				
				// Only keys present in the stored object overwrite the Account's default
				// preferences. Malformed JSON is printed and leaves them unchanged, and a
				// non-boolean value stops the remaining keys from being read.
				String prefs = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PREFERENCES));
				if (prefs != null && !prefs.isEmpty()) {
					try {
						JSONObject prefsJSON = new JSONObject(prefs);
						if (prefsJSON.has("SendSMS"))
							acc.Preferences.SendSMS = prefsJSON.getBoolean("SendSMS");
						if (prefsJSON.has("SendPush"))
							acc.Preferences.SendPush = prefsJSON.getBoolean("SendPush");
						if (prefsJSON.has("SendPortal"))
							acc.Preferences.SendPortal = prefsJSON.getBoolean("SendPortal");
						if (prefsJSON.has("SendEmail"))
							acc.Preferences.SendEmail = prefsJSON.getBoolean("SendEmail");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The permission list is cleared only after the text parses as an array, so
				// malformed text leaves the list the new Account started with.
				String perms = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PERMISSIONS));
				if (perms != null && !perms.isEmpty()) {
					try {
						JSONArray permsJSON = new JSONArray(perms);
						acc.Permissions.clear();
						for (int i=0; i<permsJSON.length(); ++i)
							acc.Permissions.add(permsJSON.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		// Cursor and database are closed before returning on every path that does not throw.
		if (cur != null) cur.close();
		db.close();
		return acc;
	}

	/**
	 * Applies the same column mapping to each row, in the order the SQL returns them. Returns null
	 * only for a null or empty query and an empty list when no rows match. Rows whose _id is null
	 * are skipped.
	 */
	private ArrayList<Account> getListFromQuery (String q) {
		ArrayList<Account> accounts = null;
		if (q == null || q.length() < 1) return null;
		accounts = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery(q, null);
		if (cur != null && cur.moveToFirst() ) {
			while (!cur.isAfterLast()) {
				if (cur.getString(cur.getColumnIndexOrThrow("_id")) != null) {
				Account acc = new Account();
					acc._recordID = cur.getLong(cur.getColumnIndexOrThrow("_id"));
					acc.AccountID = cur.getLong(cur.getColumnIndexOrThrow("account_id"));
					acc.CustomerID = cur.getLong(cur.getColumnIndexOrThrow("customer_id"));
					acc.ParentID = cur.getLong(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PARENT_ID));

                    acc.IWAN = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_ACCOUNT_IWAN));
                    acc.AccountReference = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_ACCOUNT_REF));

					acc.Currency = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_CURRENCY));
					acc.Type = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_TYPE));
					acc.Description = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_DESCRIPTION));
					acc.PrimaryCLI = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PRIMARY_CLI));

					acc.Active = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_ACTIVE)) == 1;
					acc.IsDefault = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_DEFAULT)) == 1;
					acc.IsPrivate = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PRIVATE)) == 1;
					acc.IsSub = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_SUB)) == 1;

					acc.AllowBusiness = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_BUSINESS)) == 1;
					acc.AllowMobile = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_MOBILE)) == 1;
					acc.AllowOnline = cur.getInt(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_ONLINE)) == 1;
					
					acc.Balance = cur.getLong(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_MATH_BALANCE));
					acc.PendingBalance = cur.getLong(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PENDING_BALANCE));
					
					String prefs = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PREFERENCES));
					if (prefs != null && !prefs.isEmpty()) {
						try {
							JSONObject prefsJSON = new JSONObject(prefs);
							if (prefsJSON.has("SendSMS"))
								acc.Preferences.SendSMS = prefsJSON.getBoolean("SendSMS");
							if (prefsJSON.has("SendPush"))
								acc.Preferences.SendPush = prefsJSON.getBoolean("SendPush");
							if (prefsJSON.has("SendPortal"))
								acc.Preferences.SendPortal = prefsJSON.getBoolean("SendPortal");
							if (prefsJSON.has("SendEmail"))
								acc.Preferences.SendEmail = prefsJSON.getBoolean("SendEmail");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					String perms = cur.getString(cur.getColumnIndexOrThrow(AccountsDB.COLUMN_PERMISSIONS));
					if (perms != null && !perms.isEmpty()) {
						try {
							JSONArray permsJSON = new JSONArray(perms);
							acc.Permissions.clear();
							for (int i=0; i<permsJSON.length(); ++i)
								acc.Permissions.add(permsJSON.getString(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					accounts.add(acc);
				}
				// Advancing sits outside the _id check so skipped rows still move the cursor;
				// without it the loop would never reach isAfterLast.
				cur.moveToNext();
			}
		}
		if (cur != null) cur.close();
		db.close();
		return accounts;
	}

	/**
	 * The UNIQUE constraints on account_id, iwan and account_ref are what make BuildFromJSON's
	 * insert return -1 for an existing account. SQLite gives the UNSIGNED BIG INT and TINYINT
	 * declarations integer affinity.
	 */
	public static String GetCreateQuery() {
		return "CREATE TABLE " + TABLE_NAME + "("
			+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+ "account_id" + " UNSIGNED BIG INT UNIQUE, "
			+ "customer_id" + " UNSIGNED BIG INT, "
			+ AccountsDB.COLUMN_PARENT_ID + " UNSIGNED BIG INT, "
            + AccountsDB.COLUMN_ACCOUNT_IWAN + " TEXT UNIQUE,  "
            + AccountsDB.COLUMN_ACCOUNT_REF + " TEXT UNIQUE, "
			+ AccountsDB.COLUMN_CURRENCY + " TEXT, "
			+ AccountsDB.COLUMN_TYPE + " TEXT, "
			+ AccountsDB.COLUMN_DESCRIPTION + " TEXT, "
			+ AccountsDB.COLUMN_PRIMARY_CLI + " TEXT, "
			+ AccountsDB.COLUMN_ACTIVE + " TINYINT, "
			+ AccountsDB.COLUMN_PRIVATE + " TINYINT, "
			+ AccountsDB.COLUMN_SUB + " TINYINT, "
			+ AccountsDB.COLUMN_ONLINE + " TINYINT, "
			+ AccountsDB.COLUMN_BUSINESS + " TINYINT, "
			+ AccountsDB.COLUMN_MOBILE + " TINYINT, "
			+ AccountsDB.COLUMN_DEFAULT + " TINYINT, "
			+ AccountsDB.COLUMN_MATH_BALANCE + " UNSIGNED BIG INT, "
			+ AccountsDB.COLUMN_PENDING_BALANCE + " UNSIGNED BIG INT, "
			+ AccountsDB.COLUMN_PREFERENCES + " TEXT, "
			+ AccountsDB.COLUMN_PERMISSIONS + " TEXT, "

			+ "created" + " INTEGER, "
			+ "modified" + " INTEGER "
			+ ");";
	}

	/**
	 * IF EXISTS lets this run whether or not the table has been created yet.
	 */
	public static String GetDropQuery() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

}
