/*
 * Base for the per-customer tables stored in user.db, opened at version 7. On first open it
 * creates six customer tables. On any version change, up or down, it drops all six and recreates
 * them, so every stored row is discarded. Subclasses supply their table through GetTableName. The
 * helpers count and delete rows by customer_id, and NeedsResync combines that count with the
 * modified-time and seven-day cache checks inherited from RootDB.
 */
package com.garnelin.kwikpay.data.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.kwikpay.data.customer.AccountsDB;
import com.garnelin.kwikpay.data.customer.CustomerInfoDB;
import com.garnelin.kwikpay.data.customer.PushMessageDB;
import com.garnelin.kwikpay.data.customer.SavedInfoDB;
import com.garnelin.kwikpay.data.customer.TransactionsDB;
import com.garnelin.kwikpay.data.customer.VouchersDB;

/**
 * Classe base para um Banco de Dados do usuário logado.
 *
 */
public abstract class BaseUserDB extends RootDB
{
    public static final String COLUMN_ACCOUNT_ID = "account_id";
    public static final String COLUMN_CUSTOMER_ID = "customer_id";

    public static final String DATABASE_NAME = "user.db";
    private static final int DATABASE_VERSION = 7;
    private static final String TAG = BaseUserDB.class.getSimpleName();

    //database path for ATTACH settings db query
    final protected String SettingsPath;

    public BaseUserDB(Context context, SQLiteDatabase.CursorFactory factory)
    {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        // Stores the full path of settings.db so attachSettingsDatabase can attach it under the
        // alias settings for cross-database queries.
        SettingsPath = context.getDatabasePath(ConfigurationDB.DATABASE_NAME).toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d(TAG, "CREATE CALLED for: " + DATABASE_NAME);

        db.execSQL(AccountsDB.GetCreateQuery());
        db.execSQL(CustomerInfoDB.GetCreateQuery());
        db.execSQL(PushMessageDB.GetCreateQuery());
        db.execSQL(TransactionsDB.GetCreateQuery());
        db.execSQL(VouchersDB.GetCreateQuery());
        db.execSQL(SavedInfoDB.GetCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.d(TAG, "UPGRADE DATABASE: " + DATABASE_NAME + ": v" + oldVersion + " >> " + newVersion);

        db.execSQL(AccountsDB.GetDropQuery());
        db.execSQL(CustomerInfoDB.GetDropQuery());
        db.execSQL(PushMessageDB.GetDropQuery());
        db.execSQL(TransactionsDB.GetDropQuery());
        db.execSQL(VouchersDB.GetDropQuery());
        db.execSQL(SavedInfoDB.GetDropQuery());
        // Recreating after the drops leaves empty tables at the new version, so each customer
        // reports NeedsResync true until data is fetched again.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Without this override SQLiteOpenHelper throws when the stored version is newer; here the
        // tables are rebuilt instead.
        Log.d(TAG, "DOWNGRADE DATABASE: " + DATABASE_NAME + " v:" + oldVersion + " >> " + newVersion);

        db.execSQL(AccountsDB.GetDropQuery());
        db.execSQL(CustomerInfoDB.GetDropQuery());
        db.execSQL(PushMessageDB.GetDropQuery());
        db.execSQL(TransactionsDB.GetDropQuery());
        db.execSQL(VouchersDB.GetDropQuery());
        db.execSQL(SavedInfoDB.GetDropQuery());
        onCreate(db);
    }

    //***************************************************************************

    public long getRowCount(long CustomerID)
    {
        long rows = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        // CustomerID is a long, so the concatenation yields only digits. The alias Count is the
        // column name that getColumnIndexOrThrow looks up below.
        String query = "SELECT COUNT(*) as Count FROM " + GetTableName() + " WHERE 1 AND " + COLUMN_CUSTOMER_ID + "=" + CustomerID;
        cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst())
        {
            rows = cursor.getLong(cursor.getColumnIndexOrThrow("Count"));
            cursor.close();
        }

        // The database is closed at the end of each call, so callers must not rely on a connection
        // left open by this helper.
        db.close();
        return rows;
    }

    public boolean NeedsResync(long CustomerID)
    {
        // A count of zero forces a resync. Otherwise the result is true only when the newest
        // modified value in the whole table, not just this customer's rows, is older than now
        // minus seven days. Example: a newest row modified ten days ago gives true.
        long dbCount = getRowCount(CustomerID);

        // first time the table is used so no data has been synced
        if (dbCount == 0)
        {
            return true;
        }

        // check the last modified date in the database against the cache time
        return GetLastModifiedDate() < GetCacheTime();
    }

    public int deleteFromCustomerID(long CustomerID)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Uses a bound argument and returns the number of rows removed, which is zero when the
        // customer has none.
        int rows = db.delete(GetTableName(), COLUMN_CUSTOMER_ID + "= ?", new String[]{String.valueOf(CustomerID)});
        db.close();
        return rows;
    }

    protected void attachSettingsDatabase(SQLiteDatabase db)
    {
        // The path is quoted inside the SQL text. The attachment belongs to this connection only,
        // so the settings query must run on the same db object.
        db.execSQL("ATTACH DATABASE " + "'" + SettingsPath + "'" + " AS settings");
    }
}
