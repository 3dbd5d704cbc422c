/*
 * Mirrors a JSON list of gender types into a local SQLite table and reads back their server IDs.
 * SyncFromJSON stores each item's ID, raw name and default flag, while getDefault and getList
 * return the stored IDs as longs rather than the names. Static builders supply the create and drop
 * SQL, and each method opens and closes its own database handle.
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

public class GenderDB extends ConfigurationDB {
	public static final String TAG = "GenderDB";
	private static final String TABLE_NAME = "gender_types";    
	private static final String COLUMN_ID = "name";  
	private static final String COLUMN_NAME = "raw_name"; 
	private static final String COLUMN_IS_DEFAULT = "is_default";  

	
	public GenderDB(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}
	@Override
	public String GetTableName() {
		return TABLE_NAME;
	}
    @Override
    public String GetCreateTable(){ 
    	return GetCreateQuery(); 
    }
    /**
     * Empties a non-empty table, then loads the array. A JSONException stops the loop and, in one
     * transaction, leaves the table as it was.
     */
    public void SyncFromJSON (JSONArray iArray){
    	SQLiteDatabase transact = this.getWritableDatabase();
		transact.beginTransaction();
		try{
			if(getRowCount(transact)>0){
				emptyDatabase(transact, false);
			}
			for (int i = 0; i < iArray.length(); i++) {
				JSONObject obj = iArray.getJSONObject(i);
				ContentValues data = new ContentValues();
	    		data.put("created", System.currentTimeMillis()); 
	    		data.put("modified", System.currentTimeMillis());
	    		data.put(COLUMN_ID, obj.getLong("ID"));
	    		data.put(COLUMN_NAME, obj.getString("RawName"));
	    		data.put(COLUMN_IS_DEFAULT, obj.getBoolean("IsDefault"));
	    		// Returns -1 when the server ID already exists, either in a stored row or in an
	    		// earlier element of the array. raw_name has no UNIQUE constraint here, so only
	    		// the ID can conflict.
	    		long outValue = transact.insertWithOnConflict(GetTableName(), null, data,SQLiteDatabase.CONFLICT_IGNORE);  
	    		if( outValue == -1){
	    			// The ID goes into the WHERE clause and created is dropped. The existing row
	    			// keeps its first created time and gets the new name, flag and modified.
	    			data.remove(COLUMN_ID);
	    			data.remove("created");
	    			transact.update(GetTableName(), data, COLUMN_ID+"="+obj.getLong("ID"), null);
	    		} 

			}
			transact.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	transact.endTransaction();
    	transact.close();
    	
    }
    public long getDefault(){
    	SQLiteDatabase transact = this.getReadableDatabase();
		// Stays 0 when no row is flagged default, so callers cannot tell that case apart from a
		// stored ID of 0.
		long returnedLong = 0;
		Cursor cursor;
		// ContentValues stores a true IsDefault as 1, which this filter matches. LIMIT 1 keeps
		// only the first flagged row SQLite returns.
		String query = "SELECT * FROM "+GetTableName()+" WHERE 1 AND is_default=1 LIMIT 1 ;"; 
		cursor = transact.rawQuery(query, null);
		if (cursor != null ) {
			if  (cursor.moveToFirst()) {
				if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null){
					returnedLong = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
				}
			}
			cursor.close();
		}
    	transact.close();
    	return returnedLong;  
    }
    
    public ArrayList<Long> getList(){
    	ArrayList<Long> outList = new ArrayList<Long>();
    	SQLiteDatabase transact = this.getReadableDatabase();
		Cursor cursor;
		// There is no ORDER BY, so IDs come back in table scan order. An empty table gives an
		// empty list.
		String query = "SELECT * FROM "+GetTableName()+" WHERE 1 "; 
		cursor = transact.rawQuery(query, null);
		if (cursor != null ) {
			if  (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null){
						outList.add(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
    	transact.close();
    	return outList;
    }
    
	public static String GetCreateQuery(){ 
    	return "CREATE TABLE "+TABLE_NAME+"("+"_id"+" INTEGER PRIMARY KEY AUTOINCREMENT ,"+COLUMN_ID+" INTEGER UNIQUE, "+COLUMN_NAME+" TEXT, "+COLUMN_IS_DEFAULT+" TINYINT, created INTEGER, modified INTEGER );";
    }
	public static String GetDropQuery(){ 
    	return "DROP TABLE IF EXISTS "+TABLE_NAME; 
    }
}
