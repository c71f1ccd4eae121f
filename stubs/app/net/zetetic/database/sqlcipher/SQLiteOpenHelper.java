// Stand-in for SQLCipher's SQLiteOpenHelper: opens a plain android.database.sqlite database under the given
// name. It keeps the key (password) but does not encrypt.
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {
    private final String password;
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    /**
     * databaseHook is ignored in this stub, whereas SQLCipher calls its preKey and postKey
     * callbacks around keying the database.
     */
    public SQLiteOpenHelper(Context context, String name, String password,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version,
                            int minimumSupportedVersion, DatabaseErrorHandler errorHandler,
                            Object databaseHook, boolean enableWriteAheadLogging) {
        this.password = password;
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version,
                minimumSupportedVersion, errorHandler) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int from, int to) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), from, to);
            }
        };
        helper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.db != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (password == null) {
            throw new SQLiteException("no key for the database");
        }
        return wrap(helper.getWritableDatabase());
    }

    public synchronized void close() {
        helper.close();
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
