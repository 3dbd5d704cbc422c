/*
 * Keeps a customer's saved inputs in a SQLite table named saved, with the name column unique
 * across the table. addItem inserts a row, or updates the row that already has that name. The read
 * methods run a query and map each row to a SavedInput, opening and closing the database on each
 * call. Lists come back sorted by name, and getAllItemsByType binds the type as a query parameter.
 */
package com.garnelin.kwikpay.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.kwikpay.data.base.BaseUserDB;
import com.garnelin.kwikpay.models.SavedInput;

import java.util.ArrayList;
import java.util.Calendar;

public class SavedInfoDB extends BaseUserDB {
	public final static String TAG = SavedInfoDB.class.getSimpleName();

	private final static String TABLE_NAME = "saved";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_IDENTITY = "name";
	private static final String COLUMN_DESCRIPTION = "acc_description";
	private static final String COLUMN_VALUE = "primary_cli";

	public SavedInfoDB(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	@Override
	public String GetCreateTable() {
		return GetCreateQuery();
	}

	@Override
	public String GetTableName() {
		return TABLE_NAME;
	}

	/**
	 * Returns the current time minus 20 seconds in milliseconds; at a current time of T ms it
	 * gives T - 20000.
	 */
	@Override
	public long GetCacheTime() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, -1 * 20);
		return c.getTimeInMillis();
	}

	public static String GetCreateQuery() {
		// name is UNIQUE, so a name can appear in only one row, and an insert that clashes on it is
		// refused. A customer can have many rows.
		return "CREATE TABLE " + TABLE_NAME + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "customer_id UNSIGNED BIG INT, "
				+ COLUMN_IDENTITY + " TEXT UNIQUE,  "
				+ COLUMN_TYPE + " TEXT, "
				+ COLUMN_DESCRIPTION + " TEXT, "
				+ COLUMN_VALUE + " TEXT, "
				+ "created INTEGER, "
				+ "modified INTEGER "
				+ ");";
	}

	public static String GetDropQuery() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/**
	 * Saves the item, or updates the row that already has its name, so one name never gets a
	 * second row.
	 */
	private void addItem(SavedInput item) {
		SQLiteDatabase db;
		ContentValues cv = new ContentValues();

		cv.put("customer_id", item.CustomerID);
		cv.put(COLUMN_IDENTITY, item.Identity);
		cv.put(COLUMN_TYPE, item.Type);
		cv.put(COLUMN_DESCRIPTION, item.Description);
		cv.put(COLUMN_VALUE, item.Value);
		cv.put("created", System.currentTimeMillis());
		cv.put("modified", System.currentTimeMillis());

		db = this.getWritableDatabase();
		// With CONFLICT_IGNORE, a clash on the unique name skips the insert and returns -1 instead
		// of throwing.
		long id = db.insertWithOnConflict(this.GetTableName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {
			//record exists, just update
			cv.remove(COLUMN_IDENTITY);
			cv.remove("created");
			// After this line id holds the number of rows updated (0 or 1), not a row id, so the
			// log shows a count in that case.
			id = db.update(GetTableName(), cv, COLUMN_IDENTITY + "=?", new String[] { String.valueOf(item.Identity) });
		}
		Log.d(TAG, "INSERT ID: " + id);
		db.close();
	}

	public ArrayList<SavedInput> getAllItems(long customerID) {
		// For customer 42 this gives SELECT * FROM saved WHERE 1 AND customer_id = 42 ORDER BY
		// name ASC;.
		String query = "SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s ORDER BY %4$s ASC;";
		query = String.format(query, this.GetTableName(), "customer_id", customerID, COLUMN_IDENTITY);
		return getListFromQuery(query);
	}

	public ArrayList<SavedInput> getAllItemsByType(long customerID, String type) {
		// String.format leaves the ? placeholder alone, so the type is bound through selectionArgs
		// rather than pasted into the SQL.
		String query = "SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s = ? ORDER BY %5$s ASC;";
		query = String.format(query, this.GetTableName(), "customer_id", customerID, COLUMN_TYPE, COLUMN_IDENTITY);
		return getListFromQuery(query, new String[] { type });
	}

	/**
	 * Reads only the first row. With no rows it still returns a new empty SavedInput, not null;
	 * null comes back only for a null or empty query.
	 */
	private SavedInput getSingleFromQuery(String sql) {
		if (sql == null || sql.length() < 1) return null;
		SavedInput item = new SavedInput();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
				item.setRecordID(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				item.CustomerID = cursor.getLong(cursor.getColumnIndexOrThrow("customer_id"));
				item.Identity = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IDENTITY));
				item.Type = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE));
				item.Description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));
				item.Value = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VALUE));
			}
		}
		if (cursor != null) cursor.close();
		db.close();
		return item;
	}

	private ArrayList<SavedInput> getListFromQuery(String sql) {
		// Passes null selection args, for queries that contain no ? placeholders.
		return getListFromQuery(sql, null);
	}

	/**
	 * Returns null for a null or empty query and an empty list when nothing matches. Each row with
	 * a non-null _id becomes one SavedInput in query order.
	 */
	private ArrayList<SavedInput> getListFromQuery(String sql, String[] selectionArgs) {
		if (sql == null || sql.length() < 1) return null;
		ArrayList<SavedInput> list = new ArrayList<SavedInput>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				if (cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
					SavedInput item = new SavedInput();
					item.setRecordID(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
					item.CustomerID = cursor.getLong(cursor.getColumnIndexOrThrow("customer_id"));
					item.Identity = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IDENTITY));
					item.Type = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE));
					item.Description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));
					item.Value = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VALUE));
					list.add(item);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) cursor.close();
		db.close();
		return list;
	}

}
