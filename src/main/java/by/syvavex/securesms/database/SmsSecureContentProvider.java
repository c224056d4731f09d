/*
 * Exposes a SQLCipher-encrypted database of contacts, groups, conversations, messages, keys and
 * images through Android's ContentProvider interface. A static UriMatcher turns each URI into a
 * code, and that code picks a table name, a fixed raw SQL query or a query builder. The
 * data-access methods open the database through openDatabase with the class-wide password. query
 * first checks that password through isPinCorrect; when the check fails it returns an empty cursor
 * and records the URI, so updateTempUris can later tell observers to requery. Writes run inside a
 * transaction, and afterwards notify the written URI plus the conversation log or contact URIs
 * whose derived rows depend on it.
 */
package by.syvavex.securesms.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class SmsSecureContentProvider extends ContentProvider implements SmsProviderHelper {

    /**
     * URIs must carry this authority to match any pattern registered in the static block.
     */
    public static final String AUTHORITY = "by.syvavex.securesms.scontacts";
    /**
     * Match codes returned by sURIMatcher; insert, bulkInsert, query, update and delete branch on
     * these values.
     */
    private static final int ID_CONTACTS = 44;
    private static final int ID_CONTACT = 45;
    private static final int ID_KEYS = 46;
    private static final int ID_MESSAGE = 47;
    private static final int ID_MESSAGES = 48;
    private static final int ID_ADD_GROUP = 50;
    private static final int ID_GROUP = 51;
    private static final int ID_CONVERSATION = 52;
    private static final int ID_PARTICIPANTS = 53;
    private static final int ID_ALL_MESSAGES = 54;
    private static final int ID_ALL_CONVERSATIONS = 55;
    private static final int BACKUP_CONVERSATIONS = 56;
    private static final int BACKUP_MESSAGES = 57;
    private static final int BACKUP_GROUPS = 58;
    private static final int ID_MESSAGES_CLEANUP = 59;
    private static final int ID_IMAGES = 60;
    private static final String TAG = SmsSecureContentProvider.class.getName();
    /**
     * Returns the messages of the group id bound as the single parameter. from_contact is replaced
     * by the sender's lookupId, and is_self is taken from that contact's is_hidden column.
     */
    private static final String SELECT_MESSAGES = "SELECT " +
            "_id,message_status,time_arrival,message_text,is_read,is_consuming_read,message_type,(SELECT lookupId FROM contacts WHERE _id = from_contact) as from_contact,(SELECT is_hidden FROM contacts WHERE _id = from_contact) as is_self FROM message " +
            "WHERE group_id=?";
    /**
     * Yields a phone number only for a conversation with exactly one participant; a group of three
     * contacts gets NULL in tel_number.
     */
    private static final String CASE_NUMBER = "CASE WHEN COUNT(contact_id) != 1 THEN NULL ELSE c.unique_phone END AS tel_number";
    /**
     * Builds one row for the bound group id, with the participants' "first last" names joined by
     * ", ".
     */
    private static final String SELECT_PARTICIPANTS =
            "SELECT g._id ,GROUP_CONCAT(c.first_name||' '||last_name, ', ') as participants " +
                    "FROM user_groups g " +
                    "INNER JOIN conversation conv ON g._id=conv.group_id " +
                    "INNER JOIN contacts c ON conv.contact_id=c._id " +
                    "GROUP BY g._id " +
                    "HAVING group_id=?";
    /**
     * Shared by the correlated subqueries below, which are tied to the outer group by g._id and
     * sorted newest first. Used as scalar subqueries, each yields its first row, so the values
     * come from the latest message.
     */
    private static final String CON_LOG_ORDER_BY = " ORDER BY time_arrival DESC";
    private static final String CON_LOG_WHERE = " WHERE group_id= g._id";
    private static final String CON_LOG_MESSAGE = "SELECT message_text FROM message" + CON_LOG_WHERE + CON_LOG_ORDER_BY;
    private static final String CON_LOG_MESSAGE_TYPE = "SELECT message_type FROM message" + CON_LOG_WHERE + CON_LOG_ORDER_BY;
    private static final String CON_LOG_SENT_TIME = "SELECT time_arrival FROM message" + CON_LOG_WHERE + CON_LOG_ORDER_BY;
    /**
     * Counts the group's messages whose is_read is 0.
     */
    private static final String CON_LOG_UNREAD_COUNT = "SELECT COUNT(is_read) FROM message" + CON_LOG_WHERE + " AND is_read =0 " + CON_LOG_ORDER_BY;
    /**
     * One row per group: participant names and lookup ids, latest message text, type and time,
     * participant count, a phone number for one-to-one chats, and the unread count. Groups are
     * sorted by their own latest message time, newest first.
     */
    private static final String CONVERSATION_LOG =
            "SELECT g._id ,GROUP_CONCAT(c.first_name||' '||last_name, ', ') as conversation_name, GROUP_CONCAT(c.lookupId, ',') as contacts_in_group, " +
                    "(" + CON_LOG_MESSAGE + ") as message_text, " +
                    "(" + CON_LOG_MESSAGE_TYPE + ") as message_type, " +
                    "(" + CON_LOG_SENT_TIME + ") as time_arrival, " +
                    "COUNT(contact_id) AS participants_count, " + CASE_NUMBER + ", " +
                    "(" + CON_LOG_UNREAD_COUNT + ") AS unread_count " +
                    "FROM user_groups g " +
                    "INNER JOIN conversation conv ON g._id=conv.group_id " +
                    "INNER JOIN contacts c ON conv.contact_id=c._id " +
                    "GROUP BY g._id" + CON_LOG_ORDER_BY;
    /**
     * Finds the group whose contact ids, concatenated in the subquery's contact_id order, equal
     * the bound string. A group with contacts 7 and 3 compares as "3,7", so the caller must pass
     * ids in that same order.
     */
    private static final String GROUP_ID_BY_CONTACT_ID = "SELECT group_id, GROUP_CONCAT(cid,',') as gc FROM (SELECT c.contact_id as cid,c.group_id as group_id FROM conversation c order by c.contact_id) group by group_id having gc = ?";
    private static final String UNKNOWN_URI = "Unknown Uri";
    /**
     * Returns a row for each group_id that has messages.
     */
    private static final String CLEANUP_MESSAGES = "SELECT _id,group_id FROM message GROUP BY group_id ORDER BY time_arrival DESC";
    /**
     * Lists each conversation membership by the group's and the contact's uid values instead of
     * local row ids.
     */
    private static final String BACKUP_CONVERSATION_QUERY = "SELECT ug.uid as group_id,c.uid as contact_id FROM conversation conv " +
            " INNER JOIN user_groups ug ON conv.group_id=ug._id INNER JOIN contacts c ON conv.contact_id=c._id";
    /**
     * Exports messages with the sender and group given as uids; rows with message_type 2 are left
     * out.
     */
    private static final String BACKUP_MESSAGE_QUERY = "SELECT message_status,time_arrival,message_text,is_read,message_type, msg.uid,(select uid from contacts where _id=from_contact) as from_contact, ug.uid as group_id " +
            "FROM message msg  INNER JOIN user_groups ug ON msg.group_id= ug._id where message_type <> 2";
    /**
     * The literal "backup" patterns are registered next to the "#" patterns, so
     * "user_groups/backup" resolves to BACKUP_GROUPS and not to a group id.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, "user_keys", ID_KEYS);
        sURIMatcher.addURI(AUTHORITY, "contacts", ID_CONTACTS);
        sURIMatcher.addURI(AUTHORITY, "message", ID_ALL_MESSAGES);
        sURIMatcher.addURI(AUTHORITY, "conversation", ID_ALL_CONVERSATIONS);
        sURIMatcher.addURI(AUTHORITY, "message/#", ID_MESSAGES);
        sURIMatcher.addURI(AUTHORITY, "user_groups", ID_ADD_GROUP);
        sURIMatcher.addURI(AUTHORITY, "user_groups/backup", BACKUP_GROUPS);
        sURIMatcher.addURI(AUTHORITY, "user_groups/#", ID_GROUP);
        sURIMatcher.addURI(AUTHORITY, "message/participants/#", ID_PARTICIPANTS);
        sURIMatcher.addURI(AUTHORITY, "conversation/conversation_log", ID_CONVERSATION);
        sURIMatcher.addURI(AUTHORITY, "conversation/backup", BACKUP_CONVERSATIONS);
        sURIMatcher.addURI(AUTHORITY, "message/backup", BACKUP_MESSAGES);
        sURIMatcher.addURI(AUTHORITY, "message/cleanup", ID_MESSAGES_CLEANUP);
        sURIMatcher.addURI(AUTHORITY, "images", ID_IMAGES);
    }

    /**
     * Static, so every provider instance and the static setPassword share it. openDatabase,
     * isPinCorrect, initDatabasePassword and closeDatabase all open the database with it.
     */
    private static String password = "some password";
    private SQLiteOpenHelper mContactsDatabaseHelper;
    /**
     * URIs that were queried while the password was wrong. The copy-on-write list lets
     * updateTempUris iterate while query is still adding entries.
     */
    private List<Uri> invalidUris = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCreate() {
        // Only the helper is created here; the database is opened later, once a password has been
        // supplied.
        mContactsDatabaseHelper = new ContactsDatabaseHelper(getContext());
        return true;
    }

    /**
     * Looks the name up in sqlite_master; any matching row means the table exists.
     */
    public boolean isTableExists(String tableName) {
        SQLiteDatabase sqlDB = openDatabase();
        Cursor cursor = sqlDB.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});

        if (cursor!=null) {
            if (cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    @Override
    public void createImagesTableIfNeed(){
        // Reached from isPinCorrect, so the images table is created on the first successful
        // password check.
        if (!isTableExists(DatabaseScheme.Images.TABLE_NAME)){
            SQLiteDatabase sqlDB = openDatabase();
            sqlDB.execSQL(DatabaseScheme.Images.CREATE_TABLE);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any path containing "user_groups" is treated as group creation, even paths such as
        // "user_groups/3/8" that the matcher does not recognise.
        int uriType = sURIMatcher.match(uri);
        if (uri.getPath().contains("user_groups")) {
            uriType = ID_ADD_GROUP;
        } else if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException(UNKNOWN_URI);
        }
        // Every other row gets a fresh random uid; the backup queries export rows by this value.
        if (uriType != ID_KEYS && uriType != ID_IMAGES) { // keys and images get no uid
            values.put("uid", UUID.randomUUID().toString());
        }

        SQLiteDatabase sqlDB = openDatabase();
        List<String> segments = uri.getPathSegments();
        // The first path segment names the target table for plain inserts.
        String table = segments.get(0);
        long id;
        sqlDB.beginTransaction();
        try {
            if (uriType == ID_ADD_GROUP) {
                // the remaining path segments are the ids of the group's contacts
                if (segments.size() == 1) {
                    throw new IllegalArgumentException("Contacts Ids are requered");
                }
                ContentValues cv = new ContentValues();
                // The group row and all of its conversation rows share one transaction, so a
                // failure leaves no half-built group. For example, "user_groups/3/8" creates the
                // group and then links contacts 3 and 8.
                id = sqlDB.insert("user_groups", "group_name", values);
                for (int i = 1; i < segments.size(); i++) {
                    cv.clear();
                    cv.put("uid", UUID.randomUUID().toString());
                    cv.put("contact_id", segments.get(i));
                    cv.put("group_id", id);
                    sqlDB.insert("conversation", null, cv);
                }
            } else {
                id = sqlDB.insert(table, null, values);
            }
            sqlDB.setTransactionSuccessful();
        } finally {
            sqlDB.endTransaction();
        }
        // Notifications go out only after the transaction has ended. The conversation log is
        // notified because its rows are derived from the tables written here.
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(DatabaseScheme.ConversationLog.CONTENT_URI, null);
        // SQLite's insert returns -1 on failure, and the method then returns null instead of a row
        // URI.
        if (id > 0) {
            // Inserting an image also notifies the contact URI, because contact data depends on
            // it.
            if (uriType == ID_IMAGES) {
                getContext().getContentResolver().notifyChange(DatabaseScheme.Contact.CONTENT_URI, null);
            }
            return ContentUris.withAppendedId(uri, id);
        } else {
            return null;
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Counts every value processed, whether it was updated, inserted or replaced.
        int actualInserted = 0;
        int uriType = sURIMatcher.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException(UNKNOWN_URI);
        } else if (uriType == ID_MESSAGE || uriType == ID_MESSAGES) {
            throw new UnsupportedOperationException();
        }
        // Each value gets a new uid. When a contact is matched by phone below, its stored uid is
        // overwritten with the new one.
        if (uriType != ID_KEYS && uriType != ID_IMAGES) { // keys and images get no uid
            for (ContentValues v : values) {
                v.put("uid", UUID.randomUUID().toString());
            }
        }

        String table = uri.getPathSegments().get(0);
        SQLiteDatabase sqlDB = openDatabase();
        sqlDB.beginTransaction();
        try {
            for (ContentValues cv : values) {
                long newID = 0;
                // Contacts are first updated by unique_phone. A new row is inserted only when no
                // existing row matched, so the same phone number is never stored twice.
                if (uriType == ID_CONTACTS) {
                    String where = "unique_phone = ?";
                    // String.valueOf turns a missing phone into the text "null", which is then
                    // matched literally.
                    String[] whereArgs = new String[]{String.valueOf(cv.getAsString("unique_phone"))};
                    newID = sqlDB.updateWithOnConflict(table, cv, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
                }

                if (newID == 0) {
                    sqlDB.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                actualInserted++;
            }
            sqlDB.setTransactionSuccessful();
        } finally {
            sqlDB.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return actualInserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        // While the password fails, callers receive an empty cursor with only an "_id" column
        // instead of an exception.
        if (!isPinCorrect()){
            c = new MatrixCursor(new String[]{"_id"});
            c.setNotificationUri(getContext().getContentResolver(), uri);
            // Recorded so updateTempUris can notify this URI once the password is correct.
            invalidUris.add(uri);
        } else {
            int uriType = sURIMatcher.match(uri);
            if (uriType == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException(UNKNOWN_URI);
            }

            SQLiteDatabase sqlDB = openDatabase();
            if (uriType == ID_ADD_GROUP) {
                // Joins the contact ids with commas, so {"3","7"} becomes "3,7", and looks up the
                // group with exactly those members.
                if (selectionArgs == null || selectionArgs.length == 0) {
                    throw new IllegalArgumentException();
                } else {
                    StringBuilder sb = new StringBuilder();
                    int size = selectionArgs.length;
                    for (int i = 0; i < size; i++) {
                        sb.append(selectionArgs[i]);
                        if (i + 1 < size) {
                            sb.append(",");
                        }
                    }

                    c = sqlDB.rawQuery(GROUP_ID_BY_CONTACT_ID, new String[]{sb.toString()});
                }

            } else if (uriType == ID_CONVERSATION) {
                c = sqlDB.rawQuery(CONVERSATION_LOG, null);
            } else if (uriType == ID_MESSAGES) {
                c = sqlDB.rawQuery(SELECT_MESSAGES, new String[]{uri.getLastPathSegment()});
            } else if (uriType == ID_PARTICIPANTS) {
                c = sqlDB.rawQuery(SELECT_PARTICIPANTS, new String[]{uri.getLastPathSegment()});
            } else if (uriType == BACKUP_CONVERSATIONS) {
                c = sqlDB.rawQuery(BACKUP_CONVERSATION_QUERY, null);
            } else if (uriType == BACKUP_MESSAGES) {
                c = sqlDB.rawQuery(BACKUP_MESSAGE_QUERY, null);
            } else if (uriType == ID_MESSAGES_CLEANUP) {
                c = sqlDB.rawQuery(CLEANUP_MESSAGES, null);
            } else {
                // Remaining matched URIs query the table named by the first path segment, using
                // the caller's projection, selection and sort order.
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                String table = uri.getPathSegments().get(0);

                switch (uriType) {
                    case ID_CONTACT:
                        queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                        break;
                }
                queryBuilder.setTables(table);
                c = queryBuilder.query(sqlDB, projection, selection, selectionArgs, null, null, sortOrder);
            }
            // Attaching the URI lets the notifyChange calls in the write methods refresh this
            // cursor.
            if (c != null) {
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException(UNKNOWN_URI);
        } else if (uriType == ID_MESSAGE || uriType == ID_MESSAGES) {
            throw new UnsupportedOperationException();
        }
        String table = uri.getPathSegments().get(0);

        switch (uriType) {
            case ID_MESSAGE:
                selection = appendIdToSelection(selection, uri.getLastPathSegment());
                break;
        }

        // All matched URIs update the table named by the first path segment, and selection and
        // selectionArgs restrict the rows.
        SQLiteDatabase sqlDB = openDatabase();

        sqlDB.beginTransaction();
        int rowsUpdated;
        try {
            // CONFLICT_REPLACE means an update that breaks a uniqueness constraint replaces the
            // conflicting row instead of failing.
            rowsUpdated = sqlDB.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
            sqlDB.setTransactionSuccessful();
            // Notifications are sent inside the try, after the transaction is marked successful
            // and before it ends.
            getContext().getContentResolver().notifyChange(DatabaseScheme.ConversationLog.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(uri, null);
            if (uriType == ID_IMAGES) {
                getContext().getContentResolver().notifyChange(DatabaseScheme.Contact.CONTENT_URI, null);
            }
        } finally {
            sqlDB.endTransaction();
        }

        return rowsUpdated;
    }

    /**
     * Adds an "_id" condition to the caller's selection. With "is_read=0" and id "5" it returns
     * "is_read=0 AND _id=5"; with an empty selection it returns "_id=5".
     */
    private String appendIdToSelection(String selection, String id) {
        String stToAppend = "_id=" + id;
        if (TextUtils.isEmpty(selection)) {
            return stToAppend;
        } else {
            return selection + " AND " + stToAppend;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException(UNKNOWN_URI);
        }
        String table = uri.getPathSegments().get(0);

        // URIs that carry a row id delete only that row; "user_groups/4", for example, removes
        // group 4 alone.
        switch (uriType) {
            case ID_CONTACT:
            case ID_MESSAGE:
            case ID_MESSAGES:
            case ID_GROUP:
                selection = appendIdToSelection(selection, uri.getLastPathSegment());
                break;
        }

        SQLiteDatabase sqlDB = openDatabase();
        sqlDB.beginTransaction();
        int rowsDeleted;
        try {
            rowsDeleted = sqlDB.delete(table, selection,
                    selectionArgs);
            sqlDB.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            // Deleting a group changes the conversation log, so its observers are notified too.
            if (uriType == ID_GROUP) {
                getContext().getContentResolver().notifyChange(DatabaseScheme.ConversationLog.CONTENT_URI, null);
            }
        } finally {
            sqlDB.endTransaction();
        }
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The value is not checked here; the next isPinCorrect or openDatabase call is what shows
     * whether it opens the database.
     */
    public static void setPassword(String password) {
        SmsSecureContentProvider.password = password;
    }

    @Override
    public void resetPassword(String oldPassword, String newPassword) {
        SQLiteDatabase db;
        try {
            // If the old password cannot open the database, the method returns without rekeying
            // and keeps the stored password.
            db = mContactsDatabaseHelper.getWritableDatabase(oldPassword);
        } catch (Exception e) {
            return;
        }

        // single quotes are doubled to keep the key inside the SQL literal
        db.execSQL("PRAGMA rekey = '" + String.valueOf(newPassword).replace("'", "''") +"'");
        // Stored after the rekey, so later opens use the new key.
        SmsSecureContentProvider.password = newPassword;
    }

    @Override
    public boolean initDatabasePassword(){
        try {
            mContactsDatabaseHelper.getWritableDatabase(password);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isPinCorrect() {
        try {
            mContactsDatabaseHelper.getWritableDatabase(password);
        } catch (Exception e) {
            return false;
        }
        createImagesTableIfNeed();
        return true;
    }

    @Override
    public boolean closeDatabase() {
        try {
            // A null password reports false and nothing is opened. Otherwise the method returns
            // true unless an exception occurs, whether or not a close happened.
            if (password != null) {
                SQLiteDatabase database = mContactsDatabaseHelper.getWritableDatabase(password);
                if (database.isOpen() && isPinCorrect()) {
                    database.close();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void updateTempUris() {
        if (getContext() != null) {
            ContentResolver contentResolver = getContext().getContentResolver();
            for (Uri uri: invalidUris) {
                contentResolver.notifyChange(uri, null);
            }

            invalidUris.clear();
        }
    }

    @Override
    public SQLiteDatabase openDatabase() {
        try{
            return mContactsDatabaseHelper.getWritableDatabase(password);
        }
        catch (Exception e){
            throw new RuntimeException("Can't open DB, possible wrong password");
        }
    }
}
