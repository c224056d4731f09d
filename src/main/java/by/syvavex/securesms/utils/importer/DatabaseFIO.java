/*
 * Writes and reads an encrypted backup of contacts, groups, messages and conversations. exportFile
 * writes through an AES CipherOutputStream: first a version line, then sections that each start
 * with a title line and hold one Gson JSON line per row. importFile decrypts the same format and
 * writes rows straight into the provider's SQLCipher database, in one transaction with foreign
 * keys off. Rows are matched on their uid column, and getIdByGuid turns backup guids into local
 * _id values. Contacts and groups must therefore come before the messages and conversations that
 * refer to them, which is the order exportFile writes.
 */
package by.syvavex.securesms.utils.importer;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import by.syvavex.securesms.database.DatabaseScheme;
import by.syvavex.securesms.database.SmsProviderHelper;
import by.syvavex.securesms.database.SmsSecureContentProvider;
import by.syvavex.securesms.entity.backup.Contact;
import by.syvavex.securesms.entity.backup.Conversation;
import by.syvavex.securesms.entity.backup.Group;
import by.syvavex.securesms.entity.backup.Message;
import by.syvavex.securesms.utils.CryptException;
import by.syvavex.securesms.utils.DateFormatHelper;
import by.syvavex.securesms.utils.JavaCrypt;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseFIO implements FileInputOutput {

	public static final String TAG = DatabaseFIO.class.getName();

	/**
	 * mPath may be null, which makes exportFile use a folder named after the app on external
	 * storage.
	 */
	private final ContentResolver contentResolver;
	private final String mAppName;
	private final String mPassword;
	private final String mPath;

	/**
	 * Section title lines; on import, a line equal to one of these switches the parser to that
	 * section.
	 */
	private static final String CONTACT = "contact";
	private static final String CONVERSATION = "conversation";
	private static final String MESSAGE = "message";
	private static final String GROUP = "group";


	/**
	 * The other fields are assigned before the password check; an empty or null password throws
	 * IllegalArgumentException.
	 */
	public DatabaseFIO(ContentResolver contentResolver, String appName,
					   String password, String path) {
		this.contentResolver = contentResolver;
		mAppName = appName;
		mPath = path;
		
		if(TextUtils.isEmpty(password)){
			throw new IllegalArgumentException("Password can't be null or empty string");
		}
		
		mPassword = password;
	}

	@SuppressWarnings("resource")
	@Override
	public void importFile(String fileName) throws IOException, CryptException {
		// fileName is parsed as a content URI, not a file path; a null stream makes the import a
		// no-op.
		InputStream in = contentResolver.openInputStream(Uri.parse(fileName));
		if (in != null) {
			// The provider object is used directly to get the database, so its inserts bypass the
			// provider's URIs; change notifications are therefore sent by hand once the import
			// succeeds.
			SmsProviderHelper provider = getContactsContentProvider();
			SQLiteDatabase db = provider.openDatabase();
			BufferedReader reader = null;
			try {
				Gson gson = new Gson();
				
				db.execSQL("PRAGMA foreign_keys=OFF;");
				db.beginTransaction();
				// false selects the cipher mode for reading, the counterpart of the true used by
				// exportFile.
				Cipher cipher = JavaCrypt.initAESCipher(mPassword, false);
				CipherInputStream inputStream = new CipherInputStream(in, cipher);
				reader = new BufferedReader(new InputStreamReader(inputStream));
				// The first line holds the backup version; nothing is imported when it is empty
				String line = reader.readLine();
				if (!TextUtils.isEmpty(line)) {
					// importMod stays -1 until the first title line; a data line before any title
					// throws IOException, which rolls back the transaction.
					int importMod = -1;
					String oldSelfGuid = null;
					long newSelfId = -1;

					while ((line = reader.readLine()) != null) {
						if (line.equals(CONTACT)) {
							importMod = 0;
						} else if (line.equals(GROUP)) {
							importMod = 1;
						} else if (line.equals(MESSAGE)) {
							importMod = 2;
						} else if (line.equals(CONVERSATION)) {
							importMod = 3;
						} else if (importMod == -1) {
							throw new IOException();
						} else {
							ContentValues values;
							switch (importMod) {
							case 0:// contact
								Contact readedObject = gson.fromJson(line,
										Contact.class);
								Log.d(TAG, "imported contact name: "
										+ readedObject.getFirstName()
										+ readedObject.getLastName()
										+ " guid: " + readedObject.getGuid());
								// A contact whose uid already exists locally is skipped, not
								// updated.
								long id = getIdByGuid(db, readedObject.getGuid(),
										"contacts");
								if (id == -1) {
									// isHidden() false is the self row (is_hidden = 1, flags are
									// inverted in the backup). It is not inserted but overwrites
									// the local self row, and its guid is kept so its messages map
									// to that row.
									if (!readedObject.isHidden()) {
										oldSelfGuid = readedObject.getGuid();
										values = DatabaseScheme.Contact
												.fromEntityToValues(readedObject);
										db.update("contacts", values, DatabaseScheme.Contact.IS_HIDDEN + " = 1", null);
									} else {
										values = DatabaseScheme.Contact
												.fromEntityToValues(readedObject);
										db.insert("contacts", null, values);
									}
								}
								break;
							case 1:// group
								Group readedGroup = gson.fromJson(line,
										Group.class);
								// Groups, like contacts, are inserted only when their uid is not
								// yet present.
								id = getIdByGuid(db, readedGroup.getUid(),
										"user_groups");
								if (id == -1) {
									values = DatabaseScheme.UserGroups
											.fromEntityToValues(readedGroup);
									db.insert("user_groups", null, values);
								}
								break;
							case 2:// message
								Message readedMessage = gson.fromJson(line,
										Message.class);
								Log.d(TAG, "imported message from: "
										+ readedMessage.getFromContactGuid());
								// Messages are de-duplicated by their own guid.
								id = getIdByGuid(db, readedMessage.getGuid(),
										"message");
								if (id == -1) {
									long fromContactId = -1;
									long groupId = -1;
									String fromContactGuid = readedMessage.getFromContactGuid();
									// Messages from the backup's self contact go to the local
									// is_hidden row, which is looked up once and cached in
									// newSelfId. Example: with oldSelfGuid "a" and a local self
									// _id of 5, fromContactGuid becomes "5".
									if(!TextUtils.isEmpty(fromContactGuid) && fromContactGuid.equals(oldSelfGuid)){
										if(newSelfId == -1){
											Cursor cursor = db.rawQuery("Select " + "_id"
													+ " from " + "contacts"
													+ " where " + DatabaseScheme.Contact.IS_HIDDEN + " = 1", null);
											if(cursor != null && cursor.moveToFirst()){
												fromContactId = cursor.getInt(cursor.getColumnIndex("_id"));
												newSelfId = fromContactId;
												readedMessage.setFromContactGuid(String.valueOf(fromContactId));
											}
											if (cursor != null) {
												cursor.close();
											}
										} else{
											fromContactId = newSelfId;
											readedMessage.setFromContactGuid(String.valueOf(fromContactId));
										}
									} else {
										// The guid fields are overwritten with the local ids as
										// strings before conversion to ContentValues; -1 marks a
										// reference with no local row.
										fromContactId = getIdByGuid(db,
												readedMessage.getFromContactGuid(),
												"contacts");
										readedMessage.setFromContactGuid(String.valueOf(fromContactId));
									}
									groupId = getIdByGuid(db,
											readedMessage.getGroupGuid(),
											"user_groups");
									readedMessage.setGroupGuid(String
											.valueOf(groupId));
									// A message whose sender or group has no local row is dropped.
									if (fromContactId != -1 && groupId != -1) {
										values = DatabaseScheme.Message
												.fromEntityToValues(readedMessage);
										db.insert("message", null, values);
									}
								}
								break;
							case 3:// conversation
								Conversation readedConversation = gson
										.fromJson(line, Conversation.class);

								// Both ids may be -1. The conversation is inserted only when no
								// row already has this group_id and contact_id pair.
								long groupId = getIdByGuid(db,
										readedConversation.getGroupGuid(),
										"user_groups");
								readedConversation.setGroupGuid(String
										.valueOf(groupId));
								long contactId = getIdByGuid(db,
										readedConversation.getContactGuid(),
										"contacts");
								readedConversation.setContactGuid(String
										.valueOf(contactId));

								String whereConversationSelect = "Select * from "
										+ "conversation"
										+ " where "
										+ "group_id"
										+ "="
										+ groupId
										+ " AND "
										+ "contact_id"
										+ "=" + contactId;
								Cursor cursor = db.rawQuery(
										whereConversationSelect, null);
								if (cursor != null && cursor.getCount() <= 0) {
									values = DatabaseScheme.Conversation
											.fromEntityToValues(readedConversation);
									db.insert(
											"conversation",
											null, values);
								}
								if (cursor != null) {
									cursor.close();
								}
								break;								
							}
						}
					}
				} else {
					// Returning here skips setTransactionSuccessful, so the finally block ends an
					// empty transaction and turns foreign keys back on.
					return;
				}
				// Reached only after the whole file has been parsed; any exception skips it, and
				// endTransaction then rolls back every insert.
				db.setTransactionSuccessful();
				contentResolver.notifyChange(DatabaseScheme.Contact.CONTENT_URI, null);
				contentResolver.notifyChange(DatabaseScheme.ConversationLog.CONTENT_URI, null);
			} finally {
				db.endTransaction();
				db.execSQL("PRAGMA foreign_keys=ON;");
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	@Override
	public void exportFile() throws IOException, CryptException {
		// mkdir creates only the last folder level, so the parent of a custom mPath must already
		// exist.
		String folderName = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + mAppName;
		if(mPath != null){
			folderName = mPath;
		}
		File dir = new File(folderName);
		if (!dir.exists()) {
			dir.mkdir();
		}
		DateFormatHelper dateFormatHelper = new DateFormatHelper(DateFormatHelper.FULL_TIME_EXPORT);
		// The file name is the app name plus a timestamp; an older file with the same name is
		// deleted first.
		File outFile = new File(dir, mAppName  + dateFormatHelper.format(new Date(System.currentTimeMillis())));
		if (outFile.exists()) {
			outFile.delete();
		}
		Cursor cursor;
		Cipher cipher = JavaCrypt.initAESCipher(mPassword, true);
		CipherOutputStream os = new CipherOutputStream(new FileOutputStream(outFile), cipher);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(os));
			
			// backup format version
			writer.write(String.valueOf(3));
			writer.newLine();
			
			Gson gson = new Gson();

			// Sections go out in dependency order: contacts and groups before the messages and
			// conversations that refer to them.
			cursor = contentResolver.query(DatabaseScheme.Contact.CONTENT_URI, null, null, null, null);
			writeValuesToFile(writer, gson, CONTACT, Contact.class, cursor);

			cursor = contentResolver.query(DatabaseScheme.UserGroups.BACKUP_URI, null, null, null, null);
			writeValuesToFile(writer, gson, GROUP, Group.class, cursor);

			cursor = contentResolver.query(DatabaseScheme.Message.BACK_UP_CONTENT_URI, null, null,
					null, null);
			writeValuesToFile(writer, gson, MESSAGE, Message.class, cursor);

			cursor = contentResolver.query(DatabaseScheme.Conversation.BACK_UP_CONTENT_URI,
					null, null, null, null);
			writeValuesToFile(writer, gson, CONVERSATION, Conversation.class, cursor);
			
			writer.flush();
		} finally {
			if(writer!=null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Selects uid and _id and reads column 1, the _id, of the first match; returns -1 when there
	 * is none. A null guid is bound as the string "null".
	 */
	private long getIdByGuid(SQLiteDatabase db, String guid, String tableName) {
		int columnId = 1;
		String idSelect = "select uid,_id from " + tableName + " where uid=?";
		Cursor cursor = db.rawQuery(idSelect, new String[] { String.valueOf(guid) });
		if (cursor != null && cursor.moveToFirst()) {
			long id = cursor.getLong(columnId);
			cursor.close();
			return id;
		}
		if (cursor != null) {
			cursor.close();
		}
		return -1;
	}

	/**
	 * Casting the local provider requires it to run in this process; the client is released at
	 * once while the provider object stays in use.
	 */
	private SmsProviderHelper getContactsContentProvider() {
		ContentProviderClient client = contentResolver
				.acquireContentProviderClient(SmsSecureContentProvider.AUTHORITY);
		SmsProviderHelper provider = (SmsProviderHelper) client
				.getLocalContentProvider();
		client.release();
		return provider;
	}

	/**
	 * Each row becomes one JSON line after the title; the cursor is closed when writing finishes.
	 */
	private <T> void writeValuesToFile(BufferedWriter writer, Gson gson,
			String title, Class<T> classToCast, Cursor cursor) 
										throws IOException {
		
		if(writer == null){
			throw new IllegalArgumentException();
		}
		
		// An empty or null cursor writes no section title at all.
		if (cursor != null && cursor.moveToFirst()) {
			writer.write(title);
			writer.newLine();
			while (!cursor.isAfterLast()) {
				T object = getValue(classToCast, cursor);
				writer.write(gson.toJson(object));
				writer.newLine();
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T getValue(Class<T> current, Cursor cursor) {
		// Picks the DatabaseScheme converter for the requested class; any other class yields null.
		if (current == Message.class) {
			return (T) DatabaseScheme.Message.fromValuesToEntity(cursor);
		} else if (current == Group.class) {
			return (T) DatabaseScheme.UserGroups.fromValuesToEntity(cursor);
		} else if (current == Conversation.class) {
			return (T) DatabaseScheme.Conversation.fromValuesToEntity(cursor);
		} else if (current == Contact.class) {
			return (T) DatabaseScheme.Contact.fromValuesToEntity(cursor);		
		} else {
			return null;
		}
	}

}
