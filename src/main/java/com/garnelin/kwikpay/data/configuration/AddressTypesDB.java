/*
 * Mirrors a JSON list of address types into a local SQLite table and reads back their raw names.
 * SyncFromJSON stores each item's server ID, raw name and default flag, while getDefault and
 * getList return raw names only. Static builders supply the create and drop SQL, and each method
 * opens and closes its own database handle.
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

public class AddressTypesDB extends ConfigurationDB {
	public static final String TAG = "AddressTypesDB";
	private static final String TABLE_NAME = "address_types";    
	private static final String COLUMN_ID = "name";  
	private static final String COLUMN_NAME = "raw_name";  
	private static final String COLUMN_IS_DEFAULT = "is_default";  

	
	public AddressTypesDB(Context context, SQLiteDatabase.CursorFactory factory) {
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
     * Replaces the table contents with the given array. A non-empty table is emptied first, so
     * stale entries do not survive a sync. One transaction wraps this, so a JSONException stops the
     * loop and leaves the table as it was.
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
	    		// Returns -1 when the row is skipped because its server ID or raw name already
	    		// exists, either in a stored row or in an earlier element of the same array.
	    		long outValue = transact.insertWithOnConflict(GetTableName(), null, data,SQLiteDatabase.CONFLICT_IGNORE);  
	    		if( outValue == -1){
	    			// The ID goes only into the WHERE clause, and created is dropped so the
	    			// existing row keeps its first timestamp. The update then rewrites the raw
	    			// name, the default flag and modified.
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
    public String getDefault(){
    	SQLiteDatabase transact = this.getReadableDatabase();
		String returnedString = "";
		Cursor cursor;
		// ContentValues stores a true IsDefault as 1, which this filter matches. If several rows
		// are flagged, LIMIT 1 takes whichever one SQLite returns first, and an empty string comes
		// back when none is flagged.
		String query = "SELECT * FROM "+GetTableName()+" WHERE 1 AND is_default=1 LIMIT 1 ;"; 
		cursor = transact.rawQuery(query, null);
		if (cursor != null ) {
			if  (cursor.moveToFirst()) {
				if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null){
					returnedString = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
				}
			}
			cursor.close();
		}
    	transact.close();
    	return returnedString;  
    }
    
    public ArrayList<String> getList(){
    	ArrayList<String> outList = new ArrayList<String>();
    	SQLiteDatabase transact = this.getReadableDatabase();
		Cursor cursor;
		// There is no ORDER BY, so names come back in table scan order. An empty table yields an
		// empty list, not null.
		String query = "SELECT * FROM "+GetTableName()+" WHERE 1 "; 
		cursor = transact.rawQuery(query, null);
		if (cursor != null ) {
			if  (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null){
						outList.add(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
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
    	// The server ID and the raw name are each UNIQUE, which is what makes the insert in
    	// SyncFromJSON skip duplicates. _id is a separate local key.
    	return "CREATE TABLE "+TABLE_NAME+"("+"_id"+" INTEGER PRIMARY KEY AUTOINCREMENT ,"+COLUMN_ID+" INTEGER UNIQUE, "+COLUMN_NAME+" TEXT UNIQUE, "+COLUMN_IS_DEFAULT+" TINYINT, created INTEGER, modified INTEGER );";
    }
	public static String GetDropQuery(){ 
    	return "DROP TABLE IF EXISTS "+TABLE_NAME; 
    }
}
