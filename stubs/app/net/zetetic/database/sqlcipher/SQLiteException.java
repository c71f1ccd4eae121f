// Stand-in for SQLCipher's SQLiteException: the platform's SQLiteException under SQLCipher's package.
package net.zetetic.database.sqlcipher;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }
}
