/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder: builds the query with
 * Android's own SQLiteQueryBuilder and runs it on the stand-in SQLiteDatabase's connection.
 */
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder mBuilder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        mBuilder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return mBuilder.query(db.mDb, projectionIn, selection, selectionArgs, groupBy, having,
                sortOrder);
    }
}
