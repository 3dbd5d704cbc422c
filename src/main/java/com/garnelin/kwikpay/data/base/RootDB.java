package com.garnelin.kwikpay.data.base;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

/**
 * Classe base para os Bancos de dados.
 *
 */
public abstract class RootDB extends SQLiteOpenHelper
{
    protected static final String COLUMN_CREATED = "created";
    protected static final String COLUMN_MODIFIED = "modified";
    protected static final String COLUMN_PRIMARY_ID = "_id";
    private static final String TAG = RootDB.class.getSimpleName();

    public RootDB(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, databaseName, factory, version);
    }

    //***************************************************************************

    /**
     * Retorna o limite do cache: o momento atual menos 7 dias (em Milliseconds).
     */
    public long GetCacheTime()
    {
        // Seven days before now in milliseconds, e.g. now at day 10 gives the start of day 3.
        // Anything modified earlier counts as stale.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -7);
        return calendar.getTimeInMillis();
    }

    /**
     * Quantidade de registros na tabela.
     */
    public long getRowCount()
    {
        // Opens and closes the helper's database. A caller already holding a handle should use
        // getRowCount(db) instead.
        SQLiteDatabase database = this.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(database, GetTableName());
        database.close();

        return count;
    }

    /**
     * Quantidade de registros na tabela.
     */
    public long getRowCount(SQLiteDatabase db)
    {
        // Leaves db open; the caller owns it.
        return DatabaseUtils.queryNumEntries(db, GetTableName());
    }

    /**
     * Limpa todos os dados da tabela.
     */
    public void emptyDatabase(SQLiteDatabase db, boolean vacuum)
    {
        Log.d(TAG, "Deleting Data From Table: " + GetTableName());

        boolean shouldClose = false;
        // A closed handle is replaced by a fresh writable one, and only that fresh handle is
        // closed here.
        if (!db.isOpen())
        {
            db = this.getWritableDatabase();
            shouldClose = true;
        }

        db.execSQL("DELETE FROM " + GetTableName());
        // Resets the AUTOINCREMENT counter for this table, so new ids start again at 1.
        db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '" + GetTableName() + "'");

        // VACUUM rewrites the file to reclaim space. SQLite refuses it inside a transaction.
        if (vacuum)
            db.execSQL("VACUUM");

        if (shouldClose)
            db.close();
    }

    /**
     * Retorna o último tempo modificado.
     */
    public long GetLastModifiedDate()
    {
        long result = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        // The modified column must hold milliseconds, because the result is compared with
        // GetCacheTime.
        Cursor cursor = db.rawQuery("SELECT MAX(" + COLUMN_MODIFIED + ") as MaxTime FROM " + GetTableName(), null);

        if (cursor != null && cursor.moveToFirst())
        {
            result = cursor.getLong(cursor.getColumnIndexOrThrow("MaxTime"));
            cursor.close();
        }

        db.close();

        return result;
    }

    //***************************************************************************

    /**
     * Retorna o nome da tabela no BD.
     */
    public abstract String GetTableName();

    /**
     * Para DEBUG. Imprime todos os ID dos registros na tabela no Logcat.
     */
    public void PrintTableIDs()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        String query = "SELECT * FROM " + GetTableName();
        Log.d(TAG, "get: " + query);
        cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                // Rows with a null id are skipped.
                if (cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRIMARY_ID)) != null)
                    Log.d(TAG, GetTableName() + ": ID " + cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRIMARY_ID)));

                cursor.moveToNext();
            }

        }
        if (cursor != null) cursor.close();

        db.close();
    }

    /**
     * Retorna o Query para criar o banco de dados.
     */
    public abstract String GetCreateTable();

    /**
     * Executa a LINGUAGEM DE QUERY SQL no banco e retorn a quantidade do resultado.
     *
     * @return quantidade de resultados para esta query.
     */
    protected long getQueryCount(String query)
    {
        // A null or empty query returns 0 without opening the database.
        if (query == null || query.length() < 1)
            return 0;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        long rows = 0;

        cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst())
        {
            // The query must name its result column "Count", or getColumnIndexOrThrow throws.
            rows = cursor.getLong(cursor.getColumnIndexOrThrow("Count"));
            cursor.close();
        }

        db.close();
        return rows;
    }
}
