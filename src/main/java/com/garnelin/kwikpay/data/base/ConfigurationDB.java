/*
 * Base for the configuration tables in settings.db, the file BaseUserDB attaches by path. Creating
 * the database builds twelve tables and runs the statement from TranslationsDB.GetCreateIndexes.
 * Any version change, up or down, drops those twelve tables and rebuilds them, so cached
 * configuration is discarded. NeedsResync then reports true for a table until it is refilled.
 */
package com.garnelin.kwikpay.data.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.kwikpay.data.configuration.AddressTypesDB;
import com.garnelin.kwikpay.data.configuration.CurrenciesDB;
import com.garnelin.kwikpay.data.configuration.GenderDB;
import com.garnelin.kwikpay.data.configuration.InputDefinitionsDB;
import com.garnelin.kwikpay.data.configuration.KYCDefinitionsDB;
import com.garnelin.kwikpay.data.configuration.MapPointsDB;
import com.garnelin.kwikpay.data.configuration.ProductsDB;
import com.garnelin.kwikpay.data.configuration.SettingsDB;
import com.garnelin.kwikpay.data.configuration.SystemLanguageDB;
import com.garnelin.kwikpay.data.configuration.TranslationsDB;
import com.garnelin.kwikpay.data.configuration.TxTypesDB;
import com.garnelin.kwikpay.data.configuration.ValidNumberSettingsDB;

public abstract class ConfigurationDB extends RootDB
{
    /**
     * BaseUserDB also uses this name to find the file for ATTACH, so renaming it affects both
     * databases.
     */
    public static final String DATABASE_NAME = "settings.db";

    /**
     * Changing this number makes onUpgrade or onDowngrade wipe all configuration tables rather
     * than migrate them.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String TAG = ConfigurationDB.class.getSimpleName();

    public ConfigurationDB(Context context, SQLiteDatabase.CursorFactory factory)
    {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    public boolean NeedsResync()
    {
        // Counts every row in the subclass's table with no customer filter, unlike the
        // per-customer check in BaseUserDB.
        long dbCount = getRowCount();

        // first time the table is used no data has been synced
        if (dbCount == 0)
        {
            return true;
        }

        // otherwise check the last modified date to determine if the cache is stale
        return GetLastModifiedDate() < GetCacheTime();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d(TAG, "CREATE CALLED for: " + DATABASE_NAME);

        db.execSQL(SettingsDB.GetCreateQuery());
        db.execSQL(CurrenciesDB.GetCreateQuery());
        db.execSQL(SystemLanguageDB.GetCreateQuery());
        db.execSQL(GenderDB.GetCreateQuery());
        db.execSQL(AddressTypesDB.GetCreateQuery());
        db.execSQL(ValidNumberSettingsDB.GetCreateQuery());
        db.execSQL(KYCDefinitionsDB.GetCreateQuery());
        db.execSQL(InputDefinitionsDB.GetCreateQuery());
        db.execSQL(ProductsDB.GetCreateQuery());
        db.execSQL(TranslationsDB.GetCreateQuery());
        // Runs right after the translations table is created, so the index statement finds its
        // table in place.
        db.execSQL(TranslationsDB.GetCreateIndexes());
        db.execSQL(MapPointsDB.GetCreateQuery());
        db.execSQL(TxTypesDB.GetCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.d(TAG, "UPGRADE DATABASE: " + DATABASE_NAME + ": v" + oldVersion + " >> " + newVersion);

        // The drop order differs from the create order only for MapPoints and Translations. All
        // twelve tables are dropped before onCreate recreates them.
        db.execSQL(SettingsDB.GetDropQuery());
        db.execSQL(CurrenciesDB.GetDropQuery());
        db.execSQL(SystemLanguageDB.GetDropQuery());
        db.execSQL(GenderDB.GetDropQuery());
        db.execSQL(AddressTypesDB.GetDropQuery());
        db.execSQL(ValidNumberSettingsDB.GetDropQuery());
        db.execSQL(KYCDefinitionsDB.GetDropQuery());
        db.execSQL(InputDefinitionsDB.GetDropQuery());
        db.execSQL(ProductsDB.GetDropQuery());
        db.execSQL(MapPointsDB.GetDropQuery());
        db.execSQL(TranslationsDB.GetDropQuery());
        db.execSQL(TxTypesDB.GetDropQuery());
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.d(TAG, "DOWNGRADE DATABASE: " + DATABASE_NAME + " v:" + oldVersion + " >> " + newVersion);

        // Mirrors onUpgrade. Without this override SQLiteOpenHelper throws when the stored version
        // is newer than 7.
        db.execSQL(SettingsDB.GetDropQuery());
        db.execSQL(CurrenciesDB.GetDropQuery());
        db.execSQL(SystemLanguageDB.GetDropQuery());
        db.execSQL(GenderDB.GetDropQuery());
        db.execSQL(AddressTypesDB.GetDropQuery());
        db.execSQL(ValidNumberSettingsDB.GetDropQuery());
        db.execSQL(KYCDefinitionsDB.GetDropQuery());
        db.execSQL(InputDefinitionsDB.GetDropQuery());
        db.execSQL(ProductsDB.GetDropQuery());
        db.execSQL(MapPointsDB.GetDropQuery());
        db.execSQL(TranslationsDB.GetDropQuery());
        db.execSQL(TxTypesDB.GetDropQuery());
        onCreate(db);
    }
}
