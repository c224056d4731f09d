/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper over Android's own SQLite (see
 * SQLiteDatabase here: the key is checked, the data is not encrypted). Like the real helper it
 * hands back the open database as long as it stays open, whatever password is passed, and opens it
 * again with the given password once it has been closed.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context mContext;
    private final String mName;
    private final android.database.sqlite.SQLiteDatabase.CursorFactory mFactory;
    private final int mNewVersion;
    private SQLiteDatabase mDatabase;
    private boolean mIsInitializing;

    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        mContext = context;
        mName = name;
        mFactory = factory;
        mNewVersion = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }
        File path = mContext.getDatabasePath(mName);
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.open(path, password, mFactory);
        mIsInitializing = true;
        try {
            int version = db.mDb.getVersion();
            if (version != mNewVersion) {
                if (version > mNewVersion) {
                    throw new SQLiteException("Can't downgrade database from version " + version
                            + " to " + mNewVersion);
                }
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    db.mDb.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
            mDatabase = db;
            return db;
        } catch (RuntimeException e) {
            db.close();
            throw e;
        } finally {
            mIsInitializing = false;
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
