package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Static access to the one task database opened through TaskDatabaseHelper; each call hands on to
 * CommonDao. After close the next call opens it again.
 */
public class TaskDatabase
{
    private static TaskDatabaseHelper helper;
    private static SQLiteDatabase database;

    public TaskDatabase(Context context)
    {
        helper = new TaskDatabaseHelper(context.getApplicationContext());
        database = helper.getWritableDatabase();
    }

    private static synchronized SQLiteDatabase getDatabase()
    {
        if ((database == null || !database.isOpen()) && helper != null)
        {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public static boolean beginTransaction(boolean readOnly)
    {
        return CommonDao.beginTransaction(getDatabase(), readOnly);
    }

    public static void commitTransaction()
    {
        CommonDao.setTransactionSuccess(database);
    }

    public static void endTransaction()
    {
        CommonDao.endTransaction(database);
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

    public static synchronized void close()
    {
        CommonDao.closeDatabase(database);
        database = null;
    }
}
