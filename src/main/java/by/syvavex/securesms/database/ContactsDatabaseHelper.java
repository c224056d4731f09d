/*
 * Creates and migrates the SQLCipher file that holds contacts, messages, keys, user groups,
 * conversations and contact images. onCreate builds the tables, stores a contact named "Me" and
 * applies the version-2 column change. onUpgrade runs, in ascending order, each later step the old
 * file has not reached. onOpen turns on foreign key enforcement, which the cascading
 * images-to-contacts reference relies on.
 */
package by.syvavex.securesms.database;

import android.content.Context;

import by.syvavex.securesms.entity.ContactItem;
import by.syvavex.securesms.utils.DatabaseUtils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ContactsDatabaseHelper extends SQLiteOpenHelper
{
	public static final String CONTACTS_DB_NAME = "sms_secure_storage.db";
	/**
	 * Raising this runs onUpgrade on existing files, so each new step needs its own oldVersion
	 * check there.
	 */
	public static final int CONTACTS_DATABASE_VERSION = 3;
	public static final String SHARED_PREF_SQL_VERSION = "sqlite_version";
	
	/**
	 * Kept for the DatabaseUtils call in onCreate.
	 */
	private final Context mContext;

	public ContactsDatabaseHelper(Context context)
	{
		super(context, CONTACTS_DB_NAME, null, CONTACTS_DATABASE_VERSION);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(DatabaseScheme.Contact.CREATE_TABLE);

		db.execSQL(DatabaseScheme.Message.CREATE_TABLE);

		db.execSQL(DatabaseScheme.Key.CREATE_TABLE);

		db.execSQL(DatabaseScheme.UserGroups.CREATE_TABLE);

		db.execSQL(DatabaseScheme.Conversation.CREATE_TABLE);

		db.execSQL("CREATE TABLE images(_id " +
				"INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER unique, thumbnail " +
				"TEXT, full_image TEXT, FOREIGN KEY(contact_id) REFERENCES contacts (_id" +
				") ON DELETE CASCADE ON UPDATE CASCADE)");
		// The seed contact is stored through DatabaseUtils with the context, not through the db
		// handle passed in.
		ContactItem ci = new ContactItem(0L, "", "Me", "", null, null, null, true, false,
				false);
		DatabaseUtils.storeContactsToDatabase(mContext, new ContactItem[]{ci}, null);
		updateDatabaseToVersion2(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks are cumulative rather than else-if, so a version-1 file gets both steps in
		// order.
		if(oldVersion < 2) {
			updateDatabaseToVersion2(db);
		}
		if(oldVersion < 3) {
			updateDatabaseToVersion3(db);
		}

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);

		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	private void updateDatabaseToVersion2(SQLiteDatabase db) {
		// Existing rows take the default message_type of 1.
		db.execSQL("alter table message add column message_type integer default 1");
	}

	private void updateDatabaseToVersion3(SQLiteDatabase db) {
		// Existing rows start with is_consuming_read set to 0.
		db.execSQL("alter table message add column is_consuming_read integer default 0");
	}

}
