/*
 * Stores a country's phone number rules: country code, international dialing prefix, trunk prefix,
 * length, allowed prefixes and a default marker. SyncFromJSON writes the single JSON object it is
 * given, inside one transaction, after emptying a non-empty table. getDefault and getList read
 * rows back into ValidNumberSettings objects and parse the prefixes column from JSON array text.
 * getPhoneLikeQuery takes getDefault's result and builds an SQL fragment that matches, or
 * excludes, numbers that start with the country code in its written forms.
 */
package com.garnelin.kwikpay.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.ConfigurationDB;
import com.garnelin.kwikpay.models.ValidNumberSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidNumberSettingsDB extends ConfigurationDB {

    public static final String TAG = "ValidNumberSettingsDB";

    private static final String TABLE_NAME             = "valid_number_settings";
    private static final String COLUMN_IDENTIFIER = "identifier";
    private static final String COLUMN_COUNTRY_CODE = "country_code";
    private static final String COLUMN_DIALING_PREFIX = "idd";
    private static final String COLUMN_TRUNK_PREFIX = "trunk_prefix";
    private static final String COLUMN_VALID_LENGTH = "valid_length";
    private static final String COLUMN_FIXED_LENGTH = "is_fixed";
    private static final String COLUMN_VALID_PREFIXES = "valid_prefixes";
    private static final String COLUMN_IS_DEFAULT = "is_default";
    private static final String COLUMN_ACTIVE = "active";

    public ValidNumberSettingsDB(Context context, SQLiteDatabase.CursorFactory factory) {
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
        return  "CREATE TABLE "+TABLE_NAME+"(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," + //_id
                COLUMN_IDENTIFIER+" TEXT UNIQUE, " + //identifier
                COLUMN_COUNTRY_CODE+" TEXT, " + //country_code
                COLUMN_DIALING_PREFIX+" TEXT, " + //idd
                COLUMN_TRUNK_PREFIX+" TEXT, " + //trunk_prefix
                COLUMN_VALID_LENGTH+" UNSIGNED INT, " + //valid_length
                COLUMN_FIXED_LENGTH+" TINYINT, " + //is_fixed
                COLUMN_VALID_PREFIXES+" TEXT, " + //valid_prefixes
                COLUMN_IS_DEFAULT+" TINYINT, " + //is_default
                COLUMN_ACTIVE+" TINYINT, " + //active
                "created INTEGER, " + //created
                "modified INTEGER " + //modified
                ");";
    }

    public static String GetDropQuery() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public void SyncFromJSON(JSONObject json) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // emptyDatabase runs only when getRowCount reports rows. It uses the same handle as
            // the insert, so both commit or roll back together.
            if(getRowCount(db) > 0) emptyDatabase(db, false);
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_IDENTIFIER,  json.getString("Identifier"));
            cv.put(COLUMN_COUNTRY_CODE,   json.getString("CountryCode"));
            cv.put(COLUMN_DIALING_PREFIX,   json.getString("DialingPrefix"));
            cv.put(COLUMN_TRUNK_PREFIX,  json.getString("TrunkPrefix"));
            // getString, getLong and getBoolean need every key to be present. A missing key throws
            // JSONException, which skips setTransactionSuccessful, so endTransaction rolls back to
            // the previous contents.
            cv.put(COLUMN_VALID_LENGTH,  json.getLong("ValidLength"));
            cv.put(COLUMN_FIXED_LENGTH,  json.getBoolean("FixedLength"));
            // Stored as text. getDefault and getList later parse it with new JSONArray, so it must
            // hold JSON array text such as ["5","6"] for the prefixes to come back.
            cv.put(COLUMN_VALID_PREFIXES,  json.getString("ValidPrefixes"));
            cv.put(COLUMN_IS_DEFAULT,  json.getBoolean("IsDefault"));
            cv.put(COLUMN_ACTIVE,  json.getBoolean("Active"));
            cv.put("created",    System.currentTimeMillis());
            cv.put("modified",    System.currentTimeMillis());
            long result = db.insertWithOnConflict(GetTableName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            // Reached when the identifier already exists. The update keeps _id and created and
            // rewrites every other column.
            if(result == -1) {
                cv.remove(COLUMN_IDENTIFIER);
                cv.remove("created");
                db.update(GetTableName(), cv, COLUMN_IDENTIFIER+"=?", new String[]{json.getString("Identifier")});
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.endTransaction();
        db.close();
    }

    public ValidNumberSettings getDefault() {
        // A new object is returned even when no row has is_default=1, so callers get its
        // constructed field values rather than null.
        ValidNumberSettings settings = new ValidNumberSettings();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM "+GetTableName()+" WHERE 1 AND "+COLUMN_IS_DEFAULT+"=1 LIMIT 1 ;", null );
        if (cursor != null && cursor.moveToFirst()){
            if(cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
                settings.Identifier = cursor.getString(
                        cursor.getColumnIndexOrThrow(COLUMN_IDENTIFIER));
                settings.CountryCode = cursor.getString(
                        cursor.getColumnIndexOrThrow(COLUMN_COUNTRY_CODE));
                settings.DialingPrefix = cursor.getString(
                        cursor.getColumnIndexOrThrow(COLUMN_DIALING_PREFIX));
                settings.TrunkPrefix = cursor.getString(
                        cursor.getColumnIndexOrThrow(COLUMN_TRUNK_PREFIX));
                settings.ValidLength = cursor.getInt(
                        cursor.getColumnIndexOrThrow(COLUMN_VALID_LENGTH));
                // FixedLength and IsDefault become true only for a stored 1, which is how a true
                // Boolean was written by SyncFromJSON.
                settings.FixedLength = (cursor.getInt(
                        cursor.getColumnIndexOrThrow(COLUMN_FIXED_LENGTH)) == 1);
                settings.IsDefault = (cursor.getInt(
                        cursor.getColumnIndexOrThrow(COLUMN_IS_DEFAULT)) == 1);
                String valid_prefixes = cursor.getString(
                        cursor.getColumnIndexOrThrow(COLUMN_VALID_PREFIXES));
                // A null or empty column leaves ValidPrefixes as constructed. Text that does not
                // parse also leaves it untouched, because the JSONArray constructor throws before
                // clear runs. Example: ["5","6"] yields the prefixes "5" then "6".
                if(valid_prefixes != null && !valid_prefixes.isEmpty()) {
                    try {
                        JSONArray json = new JSONArray(valid_prefixes);
                        settings.ValidPrefixes.clear();
                        for(int i=0; i < json.length(); i++) {
                            settings.ValidPrefixes.add(json.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return settings;
    }

    public ArrayList<ValidNumberSettings> getList() {
        // Builds one object per row in cursor order, with the same field mapping and prefix
        // parsing as getDefault. An empty table gives an empty list.
        ArrayList<ValidNumberSettings> settingsList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM "+GetTableName()+" WHERE 1 ", null );
        if (cursor != null && cursor.moveToFirst()){
            while(!cursor.isAfterLast()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("_id")) != null) {
                    ValidNumberSettings settings = new ValidNumberSettings();
                    settings.Identifier = cursor.getString(
                            cursor.getColumnIndexOrThrow(COLUMN_IDENTIFIER));
                    settings.CountryCode = cursor.getString(
                            cursor.getColumnIndexOrThrow(COLUMN_COUNTRY_CODE));
                    settings.DialingPrefix = cursor.getString(
                            cursor.getColumnIndexOrThrow(COLUMN_DIALING_PREFIX));
                    settings.TrunkPrefix = cursor.getString(
                            cursor.getColumnIndexOrThrow(COLUMN_TRUNK_PREFIX));
                    settings.ValidLength = cursor.getInt(
                            cursor.getColumnIndexOrThrow(COLUMN_VALID_LENGTH));
                    settings.FixedLength = (cursor.getInt(
                            cursor.getColumnIndexOrThrow(COLUMN_FIXED_LENGTH)) == 1);
                    settings.IsDefault = (cursor.getInt(
                            cursor.getColumnIndexOrThrow(COLUMN_IS_DEFAULT)) == 1);
                    String valid_prefixes = cursor.getString(
                            cursor.getColumnIndexOrThrow(COLUMN_VALID_PREFIXES));
                    if(valid_prefixes != null && !valid_prefixes.isEmpty()) {
                        try {
                            JSONArray json = new JSONArray(valid_prefixes);
                            settings.ValidPrefixes.clear();
                            for(int i=0; i < json.length(); i++) {
                                settings.ValidPrefixes.add(json.getString(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    settingsList.add(settings);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return settingsList;
    }

    /**
     * Returns a query fragment for country code filtering
     * filter_country_code can be set to False for negation
     * @param filter_country_code boolean for including or excluding the country code
     * @param phone_column_name the name of the field in SQL containing the phone number to filter
     * @return String SQL fragment
     */
    public String getPhoneLikeQuery(boolean filter_country_code, String phone_column_name) {
        // Example: with CountryCode "12", DialingPrefix "00", TrunkPrefix "0", ValidPrefixes
        // ["5"], column "phone" and filter true, the result is AND ( phone LIKE '12%' OR  phone
        // LIKE '+12%' OR  phone LIKE '0012%' OR  phone LIKE '05%'). With filter false each term
        // becomes NOT LIKE, joined by AND. The fragment starts with AND, so it must follow an
        // existing condition such as WHERE 1, and phone_column_name is inserted as is.
        StringBuilder query = new StringBuilder();
        query.append("AND (");
        // In the format string %% becomes a literal %, the LIKE wildcard that turns each term into
        // a starts-with test.
        String likeTerm = " AND %1$s NOT LIKE '%2$s%%'";
        if(filter_country_code) {
            likeTerm = " OR  %1$s LIKE '%2$s%%'";
        }
        ValidNumberSettings settings = this.getDefault();
        // substring(4) cuts the first four characters, " OR" or " AND", so the first term follows
        // the opening parenthesis with no connective.
        query.append(String.format(likeTerm.substring(4), phone_column_name, escapeLiteral(settings.CountryCode) ));
        query.append(String.format(likeTerm, phone_column_name, escapeLiteral("+"+settings.CountryCode) ));
        query.append(String.format(likeTerm, phone_column_name, escapeLiteral(settings.DialingPrefix+settings.CountryCode)));
        // With no valid prefixes, the bare trunk prefix is matched, and only if it is non-empty.
        // Otherwise each prefix is matched behind the trunk prefix, for example "0" + "5" gives
        // '05%'.
        if(settings.ValidPrefixes.isEmpty()) {
            if(settings.TrunkPrefix.length() > 0 ) {
                query.append(String.format(likeTerm, phone_column_name, escapeLiteral(settings.TrunkPrefix)));
            }
        } else {
            for(String prefix : settings.ValidPrefixes) {
                query.append(String.format(likeTerm, phone_column_name, escapeLiteral(settings.TrunkPrefix+prefix)));
            }
        }
        query.append(")");
        return query.toString();
    }

    /**
     * Doubles single quotes so the value stays inside its quoted SQL literal, for example O'K
     * becomes O''K. String.valueOf turns null into the text "null".
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
