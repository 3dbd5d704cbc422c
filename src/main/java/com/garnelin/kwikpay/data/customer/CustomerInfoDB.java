/*
 * Caches a customer's profile in a single SQLite table: BuildFromJSON writes or refreshes the row
 * for a server JSON object, and getCustomerInfo reads it back into a Person. The date of birth
 * arrives as "yyyy-MM-dd'T'HH:mm:ss" text read in UTC and is stored as epoch milliseconds, using
 * the instance-held txTimeFormat. Preferences are kept as raw JSON text and parsed on read.
 * GetCreateQuery defines the schema, whose UNIQUE customer_id and unique_reference columns decide
 * whether a write inserts or updates.
 */
package com.garnelin.kwikpay.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.kwikpay.data.base.BaseUserDB;
import com.garnelin.kwikpay.models.Person;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoDB extends BaseUserDB {

	public static final String TAG = "CustomerInfoDB";

    private static final String TABLE_NAME = "customer";

    private static final String COLUMN_UNIQUE_REFERENCE = "unique_reference";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_FIRST_NAME = "first_name";
    private static final String COLUMN_MIDDLE_NAME = "middle_name";
    private static final String COLUMN_LAST_NAME = "last_name";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_DOB = "date_of_birth";
    private static final String COLUMN_ORGANISATION = "organisation";
    private static final String COLUMN_NATIONALITY = "nationality";
    private static final String COLUMN_GENDER_ISO = "gender_iso";
    private static final String COLUMN_JOB_TITLE = "job_title";
    private static final String COLUMN_EMAIL_ADDRESS = "email_address";
    private static final String COLUMN_LANGUAGE = "language";
    private static final String COLUMN_PRIMARY_MOBILE = "primary_mobile";
    private static final String COLUMN_PREFERENCES = "preferences";
    private static final String COLUMN_AVATAR = "avatar";
    private static final String COLUMN_AVATAR_SYNCED = "avatar_synced";

    /**
     * The pattern carries no zone, so the zone set in the constructor alone decides which instant
     * parsed text maps to.
     */
    private final SimpleDateFormat txTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    public CustomerInfoDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
        // Set before any parse, so date-of-birth text is read as UTC rather than in the device's
        // zone.
        this.txTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public String GetCreateTable() {
        return CustomerInfoDB.GetCreateQuery();
    }

    @Override
    public String GetTableName() {
        return CustomerInfoDB.TABLE_NAME;
    }

    @Override
    public long GetCacheTime() {
        // Cache User info for 1 days.
        Calendar c = Calendar.getInstance();
        // Steps back one calendar day in the device's zone. Across a daylight-saving change this
        // keeps the wall-clock time, so the gap from now need not be exactly 86400000 ms.
        c.add(Calendar.DATE, -1);
        return c.getTimeInMillis();
    }

    /**
     * Every key read here except Avatar is required, since a missing or mistyped one throws
     * JSONException. Because the insert comes after all values are gathered, such a failure writes
     * nothing.
     */
    public void BuildFromJSON(JSONObject row) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues params = new ContentValues();
            params.put("customer_id", row.getLong("ID"));
            params.put(CustomerInfoDB.COLUMN_UNIQUE_REFERENCE, row.getString("UniqueReference"));
            params.put(CustomerInfoDB.COLUMN_TITLE, row.getString("Title"));
            params.put(CustomerInfoDB.COLUMN_FIRST_NAME, row.getString("FirstName"));
            params.put(CustomerInfoDB.COLUMN_MIDDLE_NAME, row.getString("MiddleName"));
            params.put(CustomerInfoDB.COLUMN_LAST_NAME, row.getString("LastName"));
            params.put(CustomerInfoDB.COLUMN_TYPE, row.getString("Type"));

            {
                // Empty text and the all-zero date text are skipped, as is text that fails to
                // parse. The column is then left out: NULL on a first insert, unchanged on an
                // update.
                String sDOB = row.getString("DateOfBirth");
                if (!sDOB.isEmpty() && !sDOB.contentEquals("0000-00-00T00:00:00")) {
                    try {
                        Date dob = this.txTimeFormat.parse(sDOB);
                        params.put(CustomerInfoDB.COLUMN_DOB, dob.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            params.put(CustomerInfoDB.COLUMN_ORGANISATION, row.getString("Organisation"));
            params.put(CustomerInfoDB.COLUMN_NATIONALITY, row.getString("Nationality"));
            // GenderISO must be an integer or numeric text, or getInt throws and the whole write
            // is abandoned.
            params.put(CustomerInfoDB.COLUMN_GENDER_ISO, row.getInt("GenderISO"));
            params.put(CustomerInfoDB.COLUMN_EMAIL_ADDRESS, row.getString("EmailAddress"));
            params.put(CustomerInfoDB.COLUMN_PRIMARY_MOBILE, row.getString("PrimaryMobile"));
            params.put(CustomerInfoDB.COLUMN_JOB_TITLE, row.getString("JobTitle"));
            params.put(CustomerInfoDB.COLUMN_LANGUAGE, row.getString("Language"));
            params.put(CustomerInfoDB.COLUMN_PREFERENCES, row.getString("Preferences"));

            // Avatar is optional. When present, avatar_synced is stored as true with it; when
            // absent, both are left out, so an update keeps the stored avatar values.
            if (row.has("Avatar")) {
                params.put(CustomerInfoDB.COLUMN_AVATAR, row.getString("Avatar"));
                params.put(CustomerInfoDB.COLUMN_AVATAR_SYNCED, true);
            }
            params.put("created", System.currentTimeMillis());
            params.put("modified", System.currentTimeMillis());

            // A clash on customer_id or unique_reference returns -1 instead of throwing and leads
            // to the update below.
            long id = db.insertWithOnConflict(this.GetTableName(), null, params, SQLiteDatabase.CONFLICT_IGNORE);
            if (id == -1) {
                // Both unique keys are dropped so the update never rewrites them, and created is
                // dropped so the first-insert time is kept.
                params.remove("customer_id");
                params.remove(CustomerInfoDB.COLUMN_UNIQUE_REFERENCE);
                params.remove("created");
                db.update(GetTableName(), params, "customer_id" + "=" + row.getLong("ID"), null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the catch, so the database closes even when the JSON read failed.
        db.close();

    }

    /**
     * Always returns a Person; when no row matches, or its _id is null, every field keeps its
     * default.
     */
    public Person getCustomerInfo(long customerID) {
        Person person = new Person();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM " + this.GetTableName() + " WHERE 1 AND " + "customer_id" + "= " + customerID + " LIMIT 1;", null);
        if (cur != null && cur.moveToFirst()) {
            if (cur.getString(cur.getColumnIndexOrThrow("_id")) != null) {
                person._recordID = cur.getLong(cur.getColumnIndexOrThrow("_id"));
                person.ID = cur.getLong(cur.getColumnIndexOrThrow("customer_id"));
                person.UniqueReference = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_UNIQUE_REFERENCE));
                person.Type = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_TYPE));
                person.Title = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_TITLE));
                person.Firstname = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_FIRST_NAME));
                person.Middlename = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_MIDDLE_NAME));
                person.Lastname = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_LAST_NAME));

                {
                    long longDOB = cur.getLong(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_DOB));
                    // Only positive millisecond values become a Date, so zero or negative stored
                    // values leave DateOfBirth unset.
                    if (longDOB > 0) {
                        person.DateOfBirth = new Date(longDOB);
                    }
                }

                person.Organisation = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_ORGANISATION));
                person.Nationality = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_NATIONALITY));
                person.GenderIso = cur.getInt(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_GENDER_ISO));
                person.EmailAddress = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_EMAIL_ADDRESS));
                person.PrimaryMobile = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_PRIMARY_MOBILE));
                person.JobTitle = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_JOB_TITLE));
                person.Language = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_LANGUAGE));
                person.Avatar = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_AVATAR));
                // True only when the stored value is exactly 1, which BuildFromJSON writes
                // alongside an avatar.
                person.AvatarSynced = cur.getInt(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_AVATAR_SYNCED)) == 1;

                String strPreference = cur.getString(cur.getColumnIndexOrThrow(CustomerInfoDB.COLUMN_PREFERENCES));
                // Only keys present in the stored object overwrite the Person's default
                // preferences. Malformed JSON is printed and leaves them unchanged.
                if (strPreference != null && !strPreference.isEmpty()) {
                    try {
                    	JSONObject prefsJSON = new JSONObject(strPreference);
                    	
                        if (prefsJSON.has("SendSMS"))
                        	person.Preferences.SendSMS = prefsJSON.getBoolean("SendSMS");
                        if (prefsJSON.has("SendPush"))
                        	person.Preferences.SendPush = prefsJSON.getBoolean("SendPush");
                        if (prefsJSON.has("SendPortal"))
                        	person.Preferences.SendPortal = prefsJSON.getBoolean("SendPortal");
                        if (prefsJSON.has("SendEmail"))
                        	person.Preferences.SendEmail = prefsJSON.getBoolean("SendEmail");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Cursor and database are closed before the Person is returned.
        if (cur != null) cur.close();
        db.close();

        return person;
    }

	public static String GetCreateQuery() {
		// date_of_birth is INTEGER because it holds epoch milliseconds, not text.
		return "CREATE TABLE " + CustomerInfoDB.TABLE_NAME + "("
			+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+ "customer_id" + " UNSIGNED BIG INT UNIQUE, "
            + CustomerInfoDB.COLUMN_UNIQUE_REFERENCE + " TEXT UNIQUE, "
            + CustomerInfoDB.COLUMN_TYPE + " TEXT, "
            + CustomerInfoDB.COLUMN_TITLE + " TEXT, "
            + CustomerInfoDB.COLUMN_FIRST_NAME + " TEXT, "
            + CustomerInfoDB.COLUMN_MIDDLE_NAME + " TEXT, "
            + CustomerInfoDB.COLUMN_LAST_NAME + " TEXT, "
            + CustomerInfoDB.COLUMN_DOB + " INTEGER, "
            + CustomerInfoDB.COLUMN_ORGANISATION + " TEXT, "
            + CustomerInfoDB.COLUMN_NATIONALITY + " TEXT, "
            + CustomerInfoDB.COLUMN_GENDER_ISO + " INTEGER, "
            + CustomerInfoDB.COLUMN_JOB_TITLE + " TEXT, "
            + CustomerInfoDB.COLUMN_EMAIL_ADDRESS + " TEXT, "
            + CustomerInfoDB.COLUMN_PRIMARY_MOBILE + " TEXT, "
            + CustomerInfoDB.COLUMN_LANGUAGE + " TEXT, "
            + CustomerInfoDB.COLUMN_PREFERENCES + " TEXT, "
            + CustomerInfoDB.COLUMN_AVATAR + " TEXT, "
            + CustomerInfoDB.COLUMN_AVATAR_SYNCED + " INTEGER, "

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
