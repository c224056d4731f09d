/*
 * Stand-in for the device's contacts provider (authority "com.android.contacts"), the phone book,
 * which a machine without a phone lacks. It serves from its own small in-memory SQLite table what
 * the app asks of it: the phone rows of Phone.CONTENT_URI, over the table view_data with the alias
 * data and mimetype_id 5 for phones, as AddContactListFragment's selection names them, and the rows
 * of Data.CONTENT_URI (structured names). Anything else, such as a contact's photo, gets no cursor.
 * Register it (Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY))
 * and add entries with add(...) or by inserting data rows into Data.CONTENT_URI.
 */
package by.syvavex.securesms.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

public class PhoneBookProvider extends ContentProvider {

    private static final int PHONE_MIMETYPE_ID = 5;

    private SQLiteDatabase mDatabase;

    /** A phone-book contact: its name row and a phone row for each number. */
    public static void add(Context context, long contactId, String givenName, String familyName, String... numbers) {
        String displayName = familyName == null ? givenName : givenName + " " + familyName;
        insertRow(context, contactId, StructuredName.CONTENT_ITEM_TYPE, displayName, displayName, givenName, familyName);
        for (String number : numbers) {
            insertRow(context, contactId, Phone.CONTENT_ITEM_TYPE, displayName, number, null, null);
        }
    }

    private static void insertRow(Context context, long contactId, String mimetype, String displayName,
                                  String data1, String data2, String data3) {
        ContentValues values = new ContentValues();
        values.put(Data.CONTACT_ID, contactId);
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DISPLAY_NAME, displayName);
        values.put(Data.DATA1, data1);
        values.put(Data.DATA2, data2);
        values.put(Data.DATA3, data3);
        context.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE view_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                + "mimetype TEXT, mimetype_id INTEGER, display_name TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("view_data data");
        if (uri.equals(Phone.CONTENT_URI)) {
            builder.appendWhere("mimetype_id = " + PHONE_MIMETYPE_ID);
        } else if (!uri.equals(Data.CONTENT_URI)) {
            return null;
        }
        return builder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("mimetype_id", Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE)) ? PHONE_MIMETYPE_ID : 0);
        return ContentUris.withAppendedId(uri, mDatabase.insert("view_data", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
