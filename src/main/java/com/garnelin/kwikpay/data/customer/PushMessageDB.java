/*
 * Keeps push messages in a SQLite table named messages, one row per message, tagged with a
 * customer and an account. The database handle comes from the BaseUserDB base class, and each
 * method opens it, does one insert, update, delete or query, then closes it. The read flag is
 * stored as an integer: addMessage writes it as false (0), markRead sets it, getUnreadCount counts
 * rows where it is 0, and getListFromQuery turns 1 back into true.
 */
package com.garnelin.kwikpay.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.kwikpay.data.base.BaseUserDB;
import com.garnelin.kwikpay.models.Message;

import java.util.ArrayList;

public class PushMessageDB extends BaseUserDB {
	public static final String TAG = PushMessageDB.class.getSimpleName();
	private static final String TABLE_NAME = "messages";
	private static final String COLUMN_MSG_ID = "msg_id";
	private static final String COLUMN_MSG_TITLE = "title";
	private static final String COLUMN_MSG_BODY = "body";
	private static final String COLUMN_MSG_TIME = "msg_time";
	/**
	 * Holds the read flag as 0 or 1; the unread count and the list mapping both rely on these two
	 * values.
	 */
	private static final String COLUMN_MSG_READ = "msg_read";

	public PushMessageDB(Context context, SQLiteDatabase.CursorFactory factory) {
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
	 * Returns true whatever customerID is passed.
	 */
	@Override
	public boolean NeedsResync(long customerID) {
		return true;
	}

	/**
	 * The _id column is the record id that markRead and deleteMessage take; customer_id and
	 * account_id are the columns the queries filter on.
	 */
	public static String GetCreateQuery() {
		return "CREATE TABLE " + TABLE_NAME + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "customer_id UNSIGNED BIG INT, "
				+ "account_id UNSIGNED BIG INT, "
				+ COLUMN_MSG_TITLE + " TEXT, "
				+ COLUMN_MSG_ID + " TEXT, "
				+ COLUMN_MSG_BODY + " TEXT, "
				+ COLUMN_MSG_TIME + " INTEGER, "
				+ COLUMN_MSG_READ + " UNSIGNED INTEGER, "
				+ "created INTEGER, "
				+ "modified INTEGER "
				+ ");";
	}

	public static String GetDropQuery() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/**
	 * Every new message starts unread, and created and modified both get the current time in
	 * milliseconds.
	 */
	public void addMessage(Message msg) {
		Log.i(TAG, "INSERT MESSAGE");
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_MSG_ID, msg.MsgID);
		cv.put("customer_id", msg.CustomerID);
		cv.put("account_id", msg.AccountID);
		cv.put(COLUMN_MSG_TITLE, msg.Title);
		cv.put(COLUMN_MSG_BODY, msg.Body);
		cv.put(COLUMN_MSG_TIME, msg.MsgTime);
		// A boolean false is stored as 0, which is the value getUnreadCount matches.
		cv.put(COLUMN_MSG_READ, false);
		cv.put("created", System.currentTimeMillis());
		cv.put("modified", System.currentTimeMillis());
		// Any failure while inserting is only printed, so the caller gets no sign the message was
		// not stored.
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.insert(this.GetTableName(), null, cv);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Targets one row by its _id; unlike addMessage, a failure here is not caught and reaches the
	 * caller.
	 */
	public void markRead(long recordID, boolean isRead) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_MSG_READ, isRead);
		db.update(this.GetTableName(), cv, "_id=" + recordID, null);
		db.close();
	}

	public void deleteMessage(long recordID) {
			SQLiteDatabase writableDatabase = getWritableDatabase();
			writableDatabase.delete(this.GetTableName(), "_id= ?", new
					String[] { String.valueOf(recordID) });
			writableDatabase.close();

	}

	public long getUnreadCount(long customerID) {
		// The WHERE 1 start lets each filter be added with AND. The count covers all of the
		// customer's accounts, not just one.
		String query = "SELECT COUNT(*) as Count"
				+ " FROM " + this.GetTableName()
				+ " WHERE 1"
				+ " AND customer_id=" + customerID
				+ " AND " + COLUMN_MSG_READ + "= 0";
		return getQueryCount(query);
	}

	public ArrayList<Message> getMessageList(long customerID, long accountID) {
		// For customer 42 and account 7 this formats to SELECT * FROM messages WHERE 1 AND
		// customer_id = 42 AND account_id = 7 ORDER BY msg_time ASC;, so the oldest message comes
		// first.
		String query = "SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s = %5$s ORDER BY %6$s ASC;";
		query = String
				.format(query, this.GetTableName(), "customer_id", customerID, "account_id", accountID, COLUMN_MSG_TIME);
		return getListFromQuery(query);
	}

	/**
	 * Returns null only for a null or empty query; a query with no matching rows gives an empty
	 * list. The cursor and database are closed before returning.
	 */
	private ArrayList<Message> getListFromQuery(String sql) {
		if (sql == null || sql.length() < 1) return null;
		ArrayList<Message> list = new ArrayList<Message>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				if (cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
					Message item = new Message();
					item._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					item.CustomerID = cursor.getLong(cursor.getColumnIndexOrThrow("customer_id"));
					item.AccountID = cursor.getLong(cursor.getColumnIndexOrThrow("account_id"));
					item.Title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MSG_TITLE));
					item.Body = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MSG_BODY));
					item.MsgID = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MSG_ID));
					item.MsgTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_MSG_TIME));
					// Only a stored 1 counts as read; 0 or any other number gives false.
					item.MsgRead = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MSG_READ))) == 1;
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
