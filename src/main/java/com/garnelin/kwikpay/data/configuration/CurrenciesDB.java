/*
 * Stores the currency list from a JSON sync in SQLite and serves it back as Currency objects.
 * SyncFromJSON writes one row per currency, keyed by its ISO code, with symbol, separator, minor
 * units and four flags. The public getters differ only in the SQL they build: each hands a query
 * to getSingleFromQuery or getListFromQuery, which share one column-to-field mapping. GetCacheTime
 * gives the base class a cutoff two days back. Each read opens and closes its own database handle.
 */
package com.garnelin.kwikpay.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.ConfigurationDB;
import com.garnelin.kwikpay.models.Currency;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrenciesDB extends ConfigurationDB {
	public static final String TAG = "CurrenciesDB";
	protected static String TABLE_NAME = "currencies";    
	private static final String COLUMN_ISO = "isoCode"; 
    private static final String COLUMN_ENABLED = "is_enabled";   
	private static final String COLUMN_SYMBOL = "symbol";  
	private static final String COLUMN_SEPARATOR = "separator";  
	private static final String COLUMN_MINOR_UNITS = "minor_units";  
	private static final String COLUMN_IS_DEFAULT = "is_default";  
	private static final String COLUMN_ALLOWS_TRANSACT = "allows_transact";  
	private static final String COLUMN_ALLOWS_HOLDING = "allows_holding";  

	
	public CurrenciesDB(Context context, SQLiteDatabase.CursorFactory factory) {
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
	public static String GetCreateQuery(){ 
    	return "CREATE TABLE "+TABLE_NAME+"("+"_id"+" INTEGER PRIMARY KEY AUTOINCREMENT ,"+COLUMN_ISO+" TEXT UNIQUE, "+COLUMN_SYMBOL+" TEXT, "+COLUMN_SEPARATOR+" TEXT, "+COLUMN_MINOR_UNITS+" INTEGER, "+COLUMN_IS_DEFAULT+" TINYINT, "+COLUMN_ALLOWS_TRANSACT+" TINYINT, "+COLUMN_ALLOWS_HOLDING+" TINYINT, "+COLUMN_ENABLED+" TINYINT, created INTEGER, modified INTEGER );";
    }
	public static String GetDropQuery(){ 
    	return "DROP TABLE IF EXISTS "+TABLE_NAME; 
    }
	@Override
	public long GetCacheTime() {
		// Subtracts two calendar days from now. Called at 09:00, it returns 09:00 two days
		// earlier, which is 48 hours back except across a daylight-saving change.
		Calendar cur = Calendar.getInstance();
		cur.add(Calendar.DATE, -2);  
		return cur.getTimeInMillis();
	}
    /**
     * Clears the table and reloads it from the array. A JSONException ends the loop, and the
     * transaction leaves the table as it was.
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
	    		data.put(COLUMN_ISO, obj.getString("ISOcode"));
	    		data.put(COLUMN_SYMBOL, obj.getString("Symbol"));
	    		data.put(COLUMN_SEPARATOR, obj.getString("Seperator"));
	    		// getString also accepts a JSON number, so both "2" and 2 become the int 2. A
	    		// non-numeric string throws NumberFormatException, which the JSONException catch
	    		// below does not handle.
	    		data.put(COLUMN_MINOR_UNITS,  Integer.parseInt(obj.getString("MinorUnits")));
	    		data.put(COLUMN_IS_DEFAULT, obj.getBoolean("IsDefault"));
	    		data.put(COLUMN_ALLOWS_TRANSACT, obj.getBoolean("AllowsTransact"));
	    		data.put(COLUMN_ALLOWS_HOLDING, obj.getBoolean("AllowsHolding"));
	    		data.put(COLUMN_ENABLED, obj.getBoolean("Enabled"));
	    		data.put("created", System.currentTimeMillis()); 
	    		data.put("modified", System.currentTimeMillis());
	    		// Returns -1 when the ISO code already exists, either in the table or earlier in
	    		// the same array. The ISO code is the only UNIQUE column besides _id.
	    		long outValue = transact.insertWithOnConflict(GetTableName(), null, data,SQLiteDatabase.CONFLICT_IGNORE);  
	    		if( outValue == -1){
	    			// The ISO code moves into the WHERE argument and created is dropped. The
	    			// matching row keeps its original created time, while every other field and
	    			// modified are overwritten.
	    			data.remove(COLUMN_ISO);
	    			data.remove("created");
	    			transact.update(GetTableName(), data, COLUMN_ISO+"=?", new String[]{obj.getString("ISOcode")});
	    		} 
			}
			transact.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	transact.endTransaction();
    	transact.close();
    }
    public Currency getDefault(){
    	// Booleans from the sync are stored as 1 or 0, so is_default=1 matches a true IsDefault.
    	// If several rows are flagged, LIMIT 1 picks whichever one SQLite returns first.
    	String query = "SELECT * FROM "+GetTableName()+" WHERE 1 AND is_default=1 LIMIT 1 ;"; 
    	return getSingleFromQuery(query); 
    }
    public Currency get(String iso){
    	// sqlEscapeString wraps the code in single quotes and doubles any quote inside it.
    	// String.valueOf turns a null iso into the text null, so a null argument searches for that
    	// literal code.
    	String query = "SELECT * FROM "+GetTableName()+" WHERE 1 AND "+COLUMN_ISO+"="+DatabaseUtils.sqlEscapeString(String.valueOf(iso))+" LIMIT 1 ;"; 
    	return getSingleFromQuery(query); 
    }
    public ArrayList<Currency> getAll(){
    	String query = "SELECT * FROM "+GetTableName()+" WHERE 1 ORDER BY "+COLUMN_ISO+" ASC;";
    	return getListFromQuery(query); 
    }
    public ArrayList<Currency> getAllActive(){
    	// Selects only enabled rows, sorted by ISO code. The two methods below add one more flag
    	// to this same filter.
    	String query = "SELECT * FROM "+GetTableName()+" WHERE 1 AND "+COLUMN_ENABLED+"=1 ORDER BY "+COLUMN_ISO+" ASC;";
    	return getListFromQuery(query); 
    }
    public ArrayList<Currency> getTransactionalOnly(){
    	String query = "SELECT * FROM "+GetTableName()+" WHERE 1 AND "+COLUMN_ENABLED+"=1 AND "+COLUMN_ALLOWS_TRANSACT+"=1 ORDER BY "+COLUMN_ISO+" ASC;";
    	return getListFromQuery(query); 
    }
    public ArrayList<Currency> getHoldingOnly(){
    	String query = "SELECT * FROM "+GetTableName()+" WHERE 1 AND "+COLUMN_ENABLED+"=1 AND "+COLUMN_ALLOWS_HOLDING+"=1 ORDER BY "+COLUMN_ISO+" ASC;";
    	return getListFromQuery(query); 
    }
 
    private Currency getSingleFromQuery(String query) {
    	// Only a null or empty query returns null. When no row matches, the caller still gets a
    	// Currency whose fields were never set from the table.
    	if(query == null || query.length()<1){return null;}
		Currency curr = new Currency();
		SQLiteDatabase transact = this.getReadableDatabase(); 
		Cursor cursor;  
		cursor = transact.rawQuery(query, null);
		if (cursor != null ) {
			if  (cursor.moveToFirst()) {
				if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null){  
					curr._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					curr.IsoCode = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ISO));
					curr.Symbol = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SYMBOL));
					curr.Separator = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SEPARATOR));
					curr.MinorUnits = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MINOR_UNITS));
					// Flags are stored as 1 or 0, and any other stored value reads as false.
					curr.IsDefault = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_DEFAULT)) == 1)?true:false;
					curr.CanTransact = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ALLOWS_TRANSACT)) == 1)?true:false;
					curr.CanHold = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ALLOWS_HOLDING)) == 1)?true:false;
					curr.Enabled = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ENABLED)) == 1)?true:false;
				}
			}
			cursor.close();
		}
    	transact.close();
    	return curr;
    }
    /**
     * Applies the same column-to-field mapping as getSingleFromQuery to every row, so a column
     * change must be made in both methods.
     */
    private ArrayList<Currency> getListFromQuery(String query) {
    	if(query == null || query.length()<1){return null;}
    	// A query that matches nothing returns this list empty.
    	ArrayList<Currency> outList = new ArrayList<Currency>();
    	SQLiteDatabase transact = this.getReadableDatabase();
		Cursor cursor;
		cursor = transact.rawQuery(query, null);
		if (cursor != null ) {
			if  (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null){
						Currency curr = new Currency();
						curr._recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						curr.IsoCode = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ISO));
						curr.Symbol = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SYMBOL));
						curr.Separator = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SEPARATOR));
						curr.MinorUnits = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MINOR_UNITS));
						curr.IsDefault = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_DEFAULT)) == 1)?true:false;
						curr.CanTransact = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ALLOWS_TRANSACT)) == 1)?true:false;
						curr.CanHold = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ALLOWS_HOLDING)) == 1)?true:false;
						curr.Enabled = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ENABLED)) == 1)?true:false;
						outList.add(curr);
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
    	transact.close();
    	return outList;
    }
}
