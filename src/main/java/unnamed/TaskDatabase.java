/*
 * Keeps the helper and the open SQLCipher database in static fields set by the constructor, so a
 * TaskDatabase must be constructed before the static calls; until then getDatabase returns null. A
 * read-write lock lets any number of transactions run together while close waits for all of them.
 * Begin and end must pair up on the same thread, since the read lock belongs to the thread that
 * took it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Static access to the one task database opened through TaskDatabaseHelper; each call hands on to
 * CommonDao. After close the next call opens it again.
 */
public class TaskDatabase
{
    private static TaskDatabaseHelper helper;
    private static SQLiteDatabase database;
    // Held from begin to end of each transaction; close waits for them, since closing under an open
    // transaction leaves its connection, and the lock on the file, behind.
    private static final ReentrantReadWriteLock transactions = new ReentrantReadWriteLock();

    public TaskDatabase(Context context)
    {
        helper = new TaskDatabaseHelper(context.getApplicationContext());
        database = helper.getWritableDatabase();
    }

    private static synchronized SQLiteDatabase getDatabase()
    {
        // Reopens the database after close, or when it was closed elsewhere, as long as a helper
        // exists.
        if ((database == null || !database.isOpen()) && helper != null)
        {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public static boolean beginTransaction(boolean readOnly)
    {
        transactions.readLock().lock();
        boolean open = false;
        try
        {
            open = CommonDao.beginTransaction(getDatabase(), readOnly);
        }
        finally
        {
            // The read lock is held past return only when a transaction really began. So
            // endTransaction must be called once for each true result and never otherwise, or its
            // unlock has nothing to release and throws.
            if (!open)
            {
                transactions.readLock().unlock();
            }
        }
        return open;
    }

    public static void commitTransaction()
    {
        // Uses the field directly, so it only makes sense inside a transaction opened by
        // beginTransaction, whose getDatabase call set the field.
        CommonDao.setTransactionSuccess(database);
    }

    public static void endTransaction()
    {
        try
        {
            CommonDao.endTransaction(database);
        }
        finally
        {
            transactions.readLock().unlock();
        }
    }

    public static Cursor rawQuery(String sql, String[] selectionArgs)
    {
        return CommonDao.rawQuery(getDatabase(), sql, selectionArgs);
    }

    public static Cursor query(String table, HashMap<String, String> tableProjection, String[] projection,
            String selection, String[] selectionArgs, String sortBy)
    {
        return CommonDao.queryTables(getDatabase(), table, tableProjection, projection, selection, selectionArgs, sortBy);
    }

    public static long insert(String table, ContentValues values)
    {
        return CommonDao.insertRow(getDatabase(), table, values);
    }

    public static int delete(String table, String selection, String[] selectionArgs)
    {
        return CommonDao.deleteRows(getDatabase(), table, selection, selectionArgs);
    }

    public static void close()
    {
        // Blocks until every open transaction has ended. Calling close from inside a transaction
        // on the same thread never returns, since the read lock it holds cannot be upgraded to the
        // write lock.
        transactions.writeLock().lock();
        try
        {
            synchronized (TaskDatabase.class)
            {
                CommonDao.closeDatabase(database);
                database = null;
            }
        }
        finally
        {
            transactions.writeLock().unlock();
        }
    }
}
