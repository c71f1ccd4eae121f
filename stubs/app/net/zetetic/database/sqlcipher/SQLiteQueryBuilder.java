// Stand-in for SQLCipher's SQLiteQueryBuilder: hands on to android.database.sqlite.SQLiteQueryBuilder.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;

import java.util.Map;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder builder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public void setProjectionMap(Map<String, String> projectionMap) {
        builder.setProjectionMap(projectionMap);
    }

    public Cursor query(SQLiteDatabase database, String[] projection, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        // Runs on the wrapped platform database, which stores the data unencrypted, unlike
        // SQLCipher.
        return builder.query(database.db, projection, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
