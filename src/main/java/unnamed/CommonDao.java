/*
 * Static helpers around one SQLCipher database handle for queries, inserts, deletes and
 * transactions; callers pass the handle in and close it through closeDatabase. A transaction is
 * begun with beginTransaction, marked with setTransactionSuccess only when its work completed, and
 * finished with endTransaction.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import java.util.HashMap;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteException;
import net.zetetic.database.sqlcipher.SQLiteQueryBuilder;

public class CommonDao {

    /**
     * Goes through SQLiteQueryBuilder so requested column names are rewritten by tableProjection;
     * no grouping or having clause is applied.
     */
    public static Cursor queryTables(
            SQLiteDatabase database,
            String table,
            HashMap<String, String> tableProjection,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortBy
    ) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Set table to query
        queryBuilder.setTables(table);
        // Map table fields
        queryBuilder.setProjectionMap(tableProjection);

        // If no projection is given, return all fields
        return queryBuilder.query(
                database,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortBy);
    }

    public static Cursor rawQuery(
            SQLiteDatabase database,
            String sql,
            String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public static long insertRow(SQLiteDatabase database, String tableName, ContentValues values) {
        values = (values == null) ? new ContentValues() : values;

        long newId = database.insert(tableName, null, values);

        // insert reports failure as -1 instead of throwing, so a negative id is turned into an
        // SQLException for the caller.
        if (newId < 0) {
            throw new SQLException("Failed to store insert row");
        }

        return newId;
    }

    public static int deleteRows(SQLiteDatabase database, String table, String selection, String[] selectionArgs) {
        return database.delete(table, selection, selectionArgs);
    }

    /**
     * Returns false instead of throwing when the handle is null or closed, or when
     * beginTransaction fails. Callers should only pair it with endTransaction after a true result.
     */
    public static boolean beginTransaction(SQLiteDatabase database, boolean readOnly) {
        boolean isTransactionOpen = false;

        try {
            if ((database != null) && (database.isOpen())) {
                database.beginTransaction();
                isTransactionOpen = true;
            }
        }
        catch (SQLiteException ex) {
            DebugLog.logDebug("CommonDAO", ex.toString());
        }

        return isTransactionOpen;
    }

    public static void setTransactionSuccess(SQLiteDatabase database) {
        if (database != null) {
            database.setTransactionSuccessful();
        }
    }

    /**
     * Commits if setTransactionSuccess ran since the transaction began, otherwise rolls it back.
     */
    public static void endTransaction(SQLiteDatabase database) {
        if (database != null) {
            database.endTransaction();
        }
    }

    public static void closeDatabase(SQLiteDatabase database) {
        // Close the connection if it exists
        if (database != null) {
            database.close();
        }
    }
}
