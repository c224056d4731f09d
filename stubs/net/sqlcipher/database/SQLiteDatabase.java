/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, whose native libraries can't run
 * here. It wraps Android's own SQLite and does NOT encrypt the data on disk. What it keeps is the
 * key check: the first open stores a salted SHA-256 of the key in the table KEY_TABLE of the
 * database itself, every later open must give the same key or fails with SQLiteException "file is
 * not a database", and "PRAGMA rekey = '...'" replaces the stored hash.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private static final String KEY_TABLE = "stand_in_cipher_key";
    private static final Pattern REKEY = Pattern.compile(
            "\\s*PRAGMA\\s+rekey\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final android.database.sqlite.SQLiteDatabase mDb;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** Android's SQLite is part of the platform, so there is nothing to load. */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens or creates the database at path with the given key. A new database takes the key;
     * an existing one opens only with the key it holds.
     */
    static SQLiteDatabase open(File path, String key,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        android.database.sqlite.SQLiteDatabase db =
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (salt TEXT, hash TEXT)");
            Cursor c = db.rawQuery("SELECT salt, hash FROM " + KEY_TABLE, null);
            try {
                if (!c.moveToFirst()) {
                    storeKey(db, key);
                } else if (!hash(c.getString(0), key).equals(c.getString(1))) {
                    throw new SQLiteException("file is not a database");
                }
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return new SQLiteDatabase(db);
    }

    private static void storeKey(android.database.sqlite.SQLiteDatabase db, String key) {
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = toHex(saltBytes);
        ContentValues values = new ContentValues();
        values.put("salt", salt);
        values.put("hash", hash(salt, key));
        db.beginTransaction();
        try {
            db.delete(KEY_TABLE, null, null);
            db.insert(KEY_TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String hash(String salt, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            digest.update((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public void execSQL(String sql) {
        Matcher rekey = REKEY.matcher(sql);
        if (rekey.matches()) {
            storeKey(mDb, rekey.group(1).replace("''", "'"));
        } else {
            mDb.execSQL(sql);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm) {
        return mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause,
            String[] whereArgs, int conflictAlgorithm) {
        return mDb.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public boolean isReadOnly() {
        return mDb.isReadOnly();
    }

    public void close() {
        mDb.close();
    }
}
