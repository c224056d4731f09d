/*
 * Shows one conversation group and sends its messages, choosing for each participant between
 * sending now and a key dialog. A tap on the send button sorts the group's visible contacts by key
 * state: fully keyed contacts go to a background HandlerThread, and the others raise confirmation
 * dialogs whose OK or cancel callbacks send keys, send the message or clear the input. Sending
 * writes a message row on a worker thread, then hands each encrypted send to the application
 * object on the UI thread, with callbacks that set sent and delivered flags. Leaving asks for
 * confirmation while consumable messages are shown, and deletes the group when it has no messages.
 */
package by.syvavex.securesms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import by.syvavex.securesms.database.DatabaseScheme;
import by.syvavex.securesms.dialogs.ChangeMessageTypeDialog;
import by.syvavex.securesms.dialogs.ChangeTextSizeDialog;
import by.syvavex.securesms.entity.ContactItem;
import by.syvavex.securesms.fragments.ConversationFragment;
import by.syvavex.securesms.misc.MessageSendingBroadcast;
import by.syvavex.securesms.transport.KeySendBroadcast;
import by.syvavex.securesms.utils.BitmapCache;
import by.syvavex.securesms.utils.ContactsUtils;
import by.syvavex.securesms.utils.ConversationUtils;
import by.syvavex.securesms.utils.DatabaseUtils;
import by.syvavex.securesms.utils.JavaCrypt;
import by.syvavex.securesms.utils.LogUtil;
import by.syvavex.securesms.utils.MessageUtils;
import by.syvavex.securesms.utils.SettingsUtils;
import by.syvavex.securesms.utils.UiUtils;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

public class ConversationActivity extends BaseSecureActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnMenuItemClickListener,
        UiUtils.OnOkButtonClickListener, UiUtils.OnCancelClickListener, ChangeMessageTypeDialog.OnChangeMessageTypeListener, ChangeTextSizeDialog.OnChangeTextSizeListener {

    /**
     * Dialog request codes passed to UiUtils and read back in onOkButtonClicked and
     * onCancelButtonClicked to tell which confirmation was answered.
     */
    public static final int DIALOG_EXIT_FROM_CONVERSATION = 10;
    public static final int DIALOG_EXIT_FROM_CONVERSATION_TO_MENU = 11;
    public static final int DIALOG_MUST_UPDATE_KEY_CODE = 38;
    public static final int DIALOG_EMPTY_KEYS = 76;

    /**
     * Intent extra key for the group id; onStorageOpened and onChaneTextSize throw if the extras
     * are missing or empty.
     */
    public static final String ARGUMENT_GROUP_ID = "group_id";

    /**
     * Loader id for the cursor whose "participants" column becomes the action bar title.
     */
    private static final int HEADER_LOADER_ID = 1002;
    private EditText mMessageEditText;
    /**
     * Id of the conversation group, read from the intent extras in onStorageOpened before any
     * query runs; every database filter in this class uses it.
     */
    private long mGroupId;
    public static final String KEY_IS_POPUP_SHOWN = "KEY_IS_POPUP_SHOWN";

    /**
     * Set only once the settings popup has been shown, so onSaveInstanceState must check it for
     * null.
     */
    private PopupMenu popupMenu;

    /**
     * Handler on a private HandlerThread started in onCreate; it runs doMessageSend off the main
     * thread, and its looper is quit in onDestroy.
     */
    private ThreadHandler threadHandler;

    /**
     * Builds the launch intent; onChaneTextSize also uses it to restart this screen for the same
     * group.
     */
    public static Intent createActivityIntent(Context context, long groupId) {
        Intent result = new Intent(context, ConversationActivity.class);
        result.putExtra(ARGUMENT_GROUP_ID, groupId);
        return result;
    }

    /**
     * Icon for the current message type; clicking it opens the message type dialog.
     */
    private ImageView messageTypeImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread must be started before getLooper is called, since the ThreadHandler is built
        // on that looper.
        final HandlerThread thread = new HandlerThread("MyHandlerThread");
        thread.start();
        threadHandler = new ThreadHandler(thread.getLooper());

        // Applies the saved text size style to the theme; a later size change takes effect only
        // through the restart in onChaneTextSize.
        updateTextStyle();

        messageTypeImg = (ImageView) findViewById(R.id.message_type_img);
        messageTypeImg.setOnClickListener(this);
        updateMessageType();
    }

    /**
     * Shows a green lock for encrypted and a gray lock for consuming mode; any other stored value
     * leaves the current image as it is.
     */
    private void updateMessageType() {
        int messageType = SettingsUtils.getMessageType(this);
        switch (messageType) {
            case SettingsUtils.MESSAGE_TYPE_ENCRYPTED:
                messageTypeImg.setImageResource(R.drawable.lock_green_big);
                break;
            case SettingsUtils.MESSAGE_TYPE_CONSUMING:
                messageTypeImg.setImageResource(R.drawable.lock_gray_big);
                break;
        }
    }

    /**
     * Maps the stored size setting to a message text style, falling back to the normal style for
     * an unrecognised value. The style is applied with force true, so its attributes override
     * those already in the theme.
     */
    private void updateTextStyle() {
        int styleId = R.style.TextMessageStyleNormal;
        int textSizeStyle = SettingsUtils.getTextSizeStyle(getApplicationContext());
        switch (textSizeStyle) {
            case SettingsUtils.TEXT_SIZE_SMALL:
                styleId = R.style.TextMessageStyleSmall;
                break;
            case SettingsUtils.TEXT_SIZE_NORMAL:
                styleId = R.style.TextMessageStyleNormal;
                break;
            case SettingsUtils.TEXT_SIZE_LARGE:
                styleId = R.style.TextMessageStyleLarge;
                break;
            case SettingsUtils.TEXT_SIZE_HUGE:
                styleId = R.style.TextMessageStyleHuge;
                break;
        }
        getTheme().applyStyle(styleId, true);
    }

    @Override
    protected void callSetContentView() {
        setContentView(R.layout.activity_conversation);
    }

    @Override
    protected void onStorageOpened(Bundle savedInstanceState) {
        // A bundle that is present and non-empty but lacks the group key still passes, and getLong
        // then returns 0.
        Bundle params = getIntent().getExtras();
        if (params != null && !params.isEmpty()) {
            mGroupId = params.getLong(ARGUMENT_GROUP_ID);
        } else {
            throw new IllegalArgumentException("Group id is required in params");
        }

        // Marks the group's messages read before the screen is set up; updateMessages below sets
        // is_read again on a separate thread.
        MessageUtils.setMessageReadInGroup(this, mGroupId);

        init();

        // Adds the fragment only on a first start; after recreation the fragment manager restores
        // the existing one, so adding it again would create a duplicate.
        if (savedInstanceState == null) {

            Fragment conversationFragment = new ConversationFragment();
            conversationFragment.setArguments(ConversationFragment.createArguments(mGroupId));

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content, conversationFragment, ConversationFragment.TAG)
                    .commit();

            UiUtils.showSoftKeyboard(mMessageEditText);

        } else {
            hasVisisbleItems = savedInstanceState.getBoolean(KEY_IS_POPUP_SHOWN);
        }
        // Restarts rather than inits the header loader, so each storage opening queries the
        // participants again.
        getSupportLoaderManager().restartLoader(HEADER_LOADER_ID, null, this);
        updateMessages(mGroupId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaching here lets queued send requests run; handleMessage drops any request that
        // arrives while no activity is attached.
        threadHandler.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches before quitting so a message already being handled cannot reach this activity,
        // then stops the background looper for good.
        threadHandler.setActivity(null);
        threadHandler.getLooper().quit();
    }

    /**
     * Requires that the content view has already been set, because it looks up the send button and
     * message field.
     */
    private void init() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(false);

        findViewById(R.id.action_done).setOnClickListener(this);
        mMessageEditText = (EditText) findViewById(R.id.message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
                // Only asks for confirmation while the group has a message with is_consuming_read
                // set and message_type 2; the dialog's OK path also replaces consumed messages.
                if (fragment instanceof ConversationFragment && isConsumedMessageShowed()) {
                    UiUtils.showOkCancelDialog(this, getSupportFragmentManager(),
                            -1,
                            getString(R.string.exit_from_conversation_question),
                            R.string.Yes,
                            R.string.no,
                            DIALOG_EXIT_FROM_CONVERSATION_TO_MENU
                    );
                } else {
                    navToMenu();
                }
                res = true;
                break;

            case R.id.action_settings:
                showPopupMenu();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward instead of stacking a
     * new one. The empty group check runs after navigating away, and uses mGroupId, which the
     * navigation leaves unchanged.
     */
    private void navToMenu() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NavUtils.navigateUpTo(this, upIntent);
        removeGroupIfNoMessages();
    }

    private void showPopupMenu() {
        // The popup is anchored to the settings action view and stored so its state can be saved.
        popupMenu = new PopupMenu(this, findViewById(R.id.action_settings));
        popupMenu.getMenuInflater().inflate(R.menu.popup_conversation, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (popupMenu != null) {
            // Records Menu.hasVisibleItems for the popup's menu; onStorageOpened restores it into
            // hasVisisbleItems.
            outState.putBoolean(KEY_IS_POPUP_SHOWN, popupMenu.getMenu().hasVisibleItems());
        }
        super.onSaveInstanceState(outState);
    }

    private boolean hasVisisbleItems;

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean res = true;
        switch (menuItem.getItemId()) {
            case R.id.action_remove_conversation:
                removeConversation();
                break;
            case R.id.manage_participant:
                // Collects the current participants' ids so AddContactActivity can start a
                // conversation with that set preselected. This screen then removes the group if it
                // is still empty and finishes.
                ArrayList<String> contactIds = ConversationUtils.getConversationGroupContactsIdsString(this, mGroupId);
                Intent intent = AddContactActivity.newInstance(this, AddContactActivity.AddContactPurpose.START_CONVERSATION, contactIds);
                startActivity(intent);
                removeGroupIfNoMessages();
                finish();
                break;
            case R.id.font_size:
                UiUtils.showChangeTextSizeDialog(this);
                break;

            default:
                // Returning false lets unknown popup items go on to other handlers.
                res = false;
                break;
        }

        return res;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_type_img:
                UiUtils.showChangeMessageTypeDialog(this);
                break;
            case R.id.action_done:
                String message = mMessageEditText.getText().toString();

                LogUtil.i("test_tag", "message : " + message);

                // An empty message is ignored: no contact lookup, dialog or send happens.
                if (!TextUtils.isEmpty(message)) {

                    // Every helper below reloads the group's visible contacts from the database,
                    // so each list reflects the stored keys at the moment it is built.
                    final List<ContactItem> contacts = getGroupContacts();

                    LogUtil.i("test_tag", "contacts size: " + contacts.size());

                    List<ContactItem> updatedContacts = getUpdatedContacts();

                    LogUtil.i("test_tag", "updatedContacts size: " + updatedContacts.size());

                    // Sending starts only when at least one contact has both keys and has been
                    // sent our public key. Only those contacts are passed on; the others get the
                    // message from the key dialogs.
                    if (updatedContacts.size() > 0) {
                        // The text and the ready contacts are wrapped together because a Handler
                        // message carries a single object.
                        MesssageToSend messsageToSend = new MesssageToSend(message, updatedContacts);
                        threadHandler.sendMessage(threadHandler.obtainMessage(ThreadHandler.MSG_SEND_SMS, messsageToSend));
                    }

                    // Contacts with neither key get a key exchange dialog. Both dialogs can open
                    // from one tap, and a contact with only one of the two keys falls into none of
                    // the three lists.
                    final List<ContactItem> emptyKeysContacts = getContactsWithEmptyKeys();
                    if (emptyKeysContacts.size() > 0) {
                        UiUtils.showOkCancelDialog(this, getSupportFragmentManager(),
                                -1, getString(R.string.no_exchanging_key_dialog_text),
                                R.string.Yes, R.string.no, DIALOG_EMPTY_KEYS);
                    }

                    final List<ContactItem> mustUpdateKeyContacts = getContactsWithKeyMustUpdate();
                    if (mustUpdateKeyContacts.size() > 0) {
                        UiUtils.showOkCancelDialog(this, getSupportFragmentManager(),
                                -1, getString(R.string.not_all_participants_have_key),
                                R.string.Yes, R.string.no, DIALOG_MUST_UPDATE_KEY_CODE);
                    }

                    // The field is cleared here only when every visible contact was ready.
                    // Example: ready A, keyless B and C whose keys are unsent give one send to A
                    // and two dialogs, and the text stays for the dialog callbacks.
                    if (emptyKeysContacts.size() == 0 && mustUpdateKeyContacts.size() == 0
                            && updatedContacts.size() > 0) {
                        mMessageEditText.setText("");
                    }
                }
                break;
        }
    }

    /**
     * Runs off the main thread, either on the ThreadHandler looper or on a worker thread from
     * onOkButtonClicked. It inserts one message row, then posts the actual sends to the UI thread.
     */
    private void doMessageSend(String message, List<ContactItem> contacts) {

        long selfId = ContactsUtils.getSelfId(this);

        LogUtil.i("test_tag", "doMessageSend selfId: " + selfId
                + " contacts.size(): " + contacts.size() + " message: " + message);

        // A self id of -1 means no own contact exists, and nothing is stored or sent.
        if (selfId != -1) {
            ContentValues values = makeMessageContentValues(message, selfId);

            Uri messageUri = getContentResolver().insert(DatabaseScheme.Message.CONTENT_URI, values);
            // The new row's id is the last path segment of the URI returned by the insert, and it
            // keys every later status update.
            long messageId = Long.parseLong(messageUri.getLastPathSegment());

            LogUtil.i("test_tag", "doMessageSend messageUri: " + messageUri.toString()
                    + " messageId: " + messageId);

            MessageCommand messageCommand = null;

            // The command sent with the message follows the current message type setting:
            // encrypted or consuming.
            int messageType = SettingsUtils.getMessageType(this);
            switch (messageType) {
                case SettingsUtils.MESSAGE_TYPE_ENCRYPTED:
                    messageCommand = MessageCommand.ENCRYPTED_MESSAGE;
                    break;
                case SettingsUtils.MESSAGE_TYPE_CONSUMING:
                    messageCommand = MessageCommand.ENCRYPTED_MESSAGE_CONSUMING;
                    break;
            }

            LogUtil.i("test_tag", "doMessageSend MessageCommand: " + messageCommand.toString());

            sendMessage(message, messageId, contacts, messageCommand);
        }

    }

    /**
     * Uses MessageUtils.MESSAGE_TYPE_SIMPLE as the stored message type.
     */
    private ContentValues makeMessageContentValues(String message, long selfId) {
        return makeMessageContentValues(message, selfId, MessageUtils.MESSAGE_TYPE_SIMPLE);
    }

    /**
     * Builds the row for a message written by the user: it is already read and consuming-read,
     * stamped with the current time and attributed to the user's own contact id.
     */
    private ContentValues makeMessageContentValues(String message, long selfId, int messageType) {
        ContentValues values = new ContentValues();
        values.put("message_text", message);
        values.put("group_id", mGroupId);
        values.put("is_read", 1);
        values.put("is_consuming_read", 1);
        values.put("time_arrival", new Date().getTime());
        values.put("from_contact", selfId);
        values.put("message_type", messageType);
        return values;
    }

    /**
     * Looks up the group's contact ids and loads each contact, leaving out those marked hidden.
     */
    private List<ContactItem> getGroupContacts() {

        List<ContactItem> contacts = new ArrayList<>();

        List<Long> ids = ConversationUtils.getConversationGroupContactsIds(this, mGroupId);
        for (Long id : ids) {
            ContactItem contactItem = DatabaseUtils.getContactFromDataBase(this, id);
            if (!contactItem.isHidden()) {
                contacts.add(contactItem);
            }
        }

        return contacts;
    }

    /**
     * Ready contacts have both a shared key and a public key, and have been sent the user's public
     * key.
     */
    private List<ContactItem> getUpdatedContacts() {
        List<ContactItem> updatedContacts = new ArrayList<>();
        List<ContactItem> contacts = getGroupContacts();
        for (ContactItem contactItem : contacts) {
            if ((contactItem.getsKey() != null)
                    && (contactItem.getPublicKey() != null)
                    && contactItem.isPublicSent()
                    ) {
                updatedContacts.add(contactItem);
            }
        }
        return updatedContacts;
    }

    /**
     * Selects contacts that have neither a shared key nor a public key.
     */
    private List<ContactItem> getContactsWithEmptyKeys() {
        List<ContactItem> contactsWithEmptyKeys = new ArrayList<>();
        List<ContactItem> contacts = getGroupContacts();
        for (ContactItem contactItem : contacts) {
            if (contactItem.getsKey() == null && contactItem.getPublicKey() == null) {
                contactsWithEmptyKeys.add(contactItem);
            }
        }
        return contactsWithEmptyKeys;
    }

    /**
     * Selects contacts whose keys are both present but who have not yet been sent the user's
     * public key; onOkButtonClicked sends it and renews their shared key.
     */
    private List<ContactItem> getContactsWithKeyMustUpdate() {
        List<ContactItem> contactsWithKeyMustUpdate = new ArrayList<>();
        List<ContactItem> contacts = getGroupContacts();
        for (ContactItem contactItem : contacts) {
            if (!contactItem.isPublicSent()
                    && (contactItem.getsKey() != null)
                    && (contactItem.getPublicKey() != null)
                    ) {
                contactsWithKeyMustUpdate.add(contactItem);
            }
        }
        return contactsWithKeyMustUpdate;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Appends the group id to the participants URI, so the cursor describes this conversation
        // only.
        Uri uri = ContentUris.withAppendedId(DatabaseScheme.Participants.CONTENT_URI, mGroupId);
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is read; an empty or null cursor leaves the title unchanged.
        if (data != null && data.moveToFirst()) {
            String headerText = data.getString(data.getColumnIndex("participants"));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(headerText);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onBackPressed() {
        // The empty group check runs even when a confirmation dialog follows.
        removeGroupIfNoMessages();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof ConversationFragment && isConsumedMessageShowed()) {
            UiUtils.showOkCancelDialog(this, getSupportFragmentManager(),
                    -1,
                    getString(R.string.exit_from_conversation_question),
                    R.string.Yes,
                    R.string.no,
                    DIALOG_EXIT_FROM_CONVERSATION
            );
        } else {
            super.onBackPressed();
            // The cache is cleared in a later main thread pass, after the back navigation has been
            // handled.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    BitmapCache.getInstance().clear();
                }
            });
        }
    }

    /**
     * Reports whether the group has a message with is_consuming_read set to 1 and message_type 2;
     * a null resolver gives false.
     */
    private boolean isConsumedMessageShowed() {

        ContentResolver resolver = getContentResolver();
        boolean res = false;

        if (resolver != null) {
            Cursor cursor = null;
            try {
                // The group id is concatenated into the selection string rather than passed as a
                // selection argument.
                cursor = resolver.query(DatabaseScheme.Message.CONTENT_URI,
                        null,
                        "group_id=" + mGroupId + " and is_consuming_read=1 and message_type = 2",
                        null,
                        null);

                res = cursor.getCount() > 0;

            } finally {
                // The finally block closes the cursor even when counting fails.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return res;
    }

    /**
     * Marks all of the group's messages read on a new thread so the update does not block the UI.
     */
    private void updateMessages(long groupId) {

        final long group = groupId;

        new Thread(new Runnable() {
            @Override
            public void run() {

                ContentResolver resolver = getContentResolver();

                if (resolver != null) {
                    ContentValues values = new ContentValues();
                    values.put("is_read", 1);
                    resolver.update(DatabaseScheme.Message.CONTENT_URI,
                            values,
                            "group_id=" + group,
                            null);
                }

            }
        }).start();
    }

    /**
     * The sends go through the application object on the UI thread. Contacts without a shared key
     * are skipped, and the message bytes use the platform default charset.
     */
    private void sendMessage(final String message, final long messageId, final List<ContactItem> contacts, final MessageCommand messageCommand) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommunicationApi application = (CommunicationApi) getApplication();
                for (ContactItem contact : contacts) {
                    if (contact.getsKey() != null) {
                        application.sendMessage(contact.getPhoneNumber(),
                                message.getBytes(),
                                JavaCrypt.fromHex(contact.getsKey()),
                                messageId,
                                new MessageSendingBroadcast(){

                                    @Override
                                    public void onMessageSent(long id) {
                                        // The sent callback records the send time and the sent
                                        // flag for the row whose id the transport reports.
                                        MessageUtils.setMessageTime(ConversationActivity.this, id);
                                        MessageUtils.setMessageSent(ConversationActivity.this, id);
                                        LogUtil.i("test_tag", "onMessageSent id: " + id);
                                    }

                                    @Override
                                    public void onMessageSentFailed(int errorCode) {
                                    }

                                    @Override
                                    public void onMessageDelivered(long id) {
                                        MessageUtils.setMessageDelivered(ConversationActivity.this, id);
                                    }

                                    @Override
                                    public void onMessageDeliveryFailed(int errorCode) {
                                    }
                                },
                                messageCommand);
                    }
                }
                // Runs after every send call has been issued, once per message rather than once
                // per contact.
                MessageUtils.setMessageSending(ConversationActivity.this, messageId);
            }
        });
    }

    private void removeConversation() {
        // Deletes the group row by id, then closes the screen.
        getContentResolver().delete(ContentUris.withAppendedId(DatabaseScheme.UserGroups.CONTENT_URI, mGroupId), null, null);
        finish();
    }

    /**
     * The query uses the message URI with the group id appended. A null cursor or a zero count
     * deletes the group row, so leaving a conversation that never had a message leaves no empty
     * group behind.
     */
    private void removeGroupIfNoMessages() {

        Uri uri = ContentUris.withAppendedId(DatabaseScheme.Message.CONTENT_URI, mGroupId);
        Cursor cur = getContentResolver().query(uri, null, null, null, null);

        // remove empty group without messages
        if (cur == null || cur.getCount() == 0) {
            uri = DatabaseScheme.UserGroups.CONTENT_URI;
            getContentResolver().delete(uri, "_id = " + mGroupId, null);
        }
        if (cur != null) {
            cur.close();
        }
    }

    @Override
    public void onCancelButtonClicked(int code) {
        // Declining the key update still leaves the message sent to the ready contacts, so the
        // text is cleared only if at least one such contact exists.
        if (code == DIALOG_MUST_UPDATE_KEY_CODE) {
            List<ContactItem> updatedContacts = getUpdatedContacts();
            if (updatedContacts.size() > 0) {
                mMessageEditText.setText("");
            }
        } else if (code == DIALOG_EMPTY_KEYS) {
            // Declining the key exchange clears the text; the keyless contacts do not get this
            // message.
            mMessageEditText.setText("");
        }
    }

    @Override
    public void onOkButtonClicked(int code, Bundle results) {
        if (code == DIALOG_MUST_UPDATE_KEY_CODE) {
            // The text is read on the main thread before the field is cleared below, and the
            // worker thread uses this copy.
            final String message = mMessageEditText.getText().toString();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // From this worker thread, runOnUiThread posts in order, so every key update
                    // below runs before the message sends that doMessageSend posts. The sends then
                    // use the new shared key stored on these same ContactItem objects.
                    final List<ContactItem> contacts = getContactsWithKeyMustUpdate();

                    sendUpdateKeysToContacts(contacts);

                    // Stores a new message row for these contacts, separate from the row already
                    // sent to the ready contacts.
                    doMessageSend(message, contacts);
                }
            });
            thread.start();
            mMessageEditText.setText("");
        } else if (code == DIALOG_EMPTY_KEYS) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Only a key exchange request goes to keyless contacts; the typed text is
                    // dropped when the field is cleared.
                    final List<ContactItem> contacts = getContactsWithEmptyKeys();

                    sendKeyExchangeRequestToContacts(contacts);

                }
            });
            thread.start();
            mMessageEditText.setText("");

        } else if (code == DIALOG_EXIT_FROM_CONVERSATION) {
            // After confirmation, consumed messages are replaced before the activity goes back.
            MessageUtils.replaceAllConsumedMessages(getApplicationContext());
            super.onBackPressed();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    BitmapCache.getInstance().clear();
                }
            });
        } else if (code == DIALOG_EXIT_FROM_CONVERSATION_TO_MENU) {
            MessageUtils.replaceAllConsumedMessages(getApplicationContext());
            navToMenu();

        }
    }

    /**
     * Loads the user's own public key once and sends it to each contact in the list.
     */
    private void sendUpdateKeysToContacts(final List<ContactItem> contacts) {
        final PublicKey myPablicKey = DatabaseUtils.loadPublicKey(this);
        for (ContactItem contactItem : contacts) {
            updateContactKey(myPablicKey, contactItem);
        }
    }

    private void sendKeyExchangeRequestToContacts(List<ContactItem> contacts) {
        PublicKey myPablicKey = DatabaseUtils.loadPublicKey(this);
        for (ContactItem contactItem : contacts) {
            sendKeyExchangeRequest(myPablicKey, contactItem);
        }
    }

    /**
     * Sends the user's encoded public key in an all-keys request to the contact's unique phone
     * number; KeySendBroadcast receives the result.
     */
    private void sendKeyExchangeRequest(final PublicKey myPablicKey, final ContactItem contactItem) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommunicationApi application = (CommunicationApi) getApplication();
                application.sendAllKeysRequest(contactItem.getUniquePhoneNumber(), myPablicKey.getEncoded(), new KeySendBroadcast(ConversationActivity.this, contactItem));

            }
        });
    }

    /**
     * Sends the user's public key, then marks it sent so the contact counts as ready next time. If
     * the contact's public key is known, it also creates a fresh AES key, sends it with that
     * public key, and stores the key as hex in place of the old one. The contact row is then saved
     * with these changes.
     */
    private void updateContactKey(final PublicKey myPablicKey, final ContactItem contactItem) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommunicationApi application = (CommunicationApi) getApplication();
                application.sendPKeyRespond(contactItem.getUniquePhoneNumber(), myPablicKey.getEncoded(), null);
                contactItem.setPublicSent(true);
                if (contactItem.getPublicKey() != null) {
                    SecretKey skey = JavaCrypt.generateAESKey();
                    application.sendSKey(contactItem.getUniquePhoneNumber(), skey.getEncoded(), DatabaseUtils.getPubicKeyFromBytes(JavaCrypt.fromHex(contactItem.getPublicKey())), null);
                    contactItem.setsKey(JavaCrypt.toHex(skey.getEncoded()));
                }
                DatabaseUtils.updateContact(ConversationActivity.this, contactItem);
            }
        });
    }

    @Override
    public void onChangeMessageType(int messageType) {
        // Saves the chosen type and refreshes the lock icon; the next send reads the setting
        // again.
        SettingsUtils.setMessageType(this, messageType);
        updateMessageType();
    }

    @Override
    public void onChaneTextSize(int textSize) {
        // The new size is saved, then the screen is restarted for the same group id, because the
        // text style is applied to the theme only in onCreate.
        SettingsUtils.setTextSizeStyle(this, textSize);
        Bundle params = getIntent().getExtras();
        if (params != null && !params.isEmpty()) {
            mGroupId = params.getLong(ARGUMENT_GROUP_ID);
        } else {
            throw new IllegalArgumentException("Group id is required in params");
        }

        startActivity(ConversationActivity.createActivityIntent(getApplicationContext(), mGroupId));
        finish();
    }

    /**
     * Carries the text and its recipients as the single obj of a MSG_SEND_SMS message.
     */
    private class MesssageToSend {
        private final String message;
        private final List<ContactItem> contacts;

        private MesssageToSend(String message, List<ContactItem> contacts) {
            this.message = message;
            this.contacts = contacts;
        }
    }

    // Sends messages on a background looper while an activity is attached
    private static final class ThreadHandler extends Handler {
        /**
         * Only message code handled; other codes are ignored.
         */
        private static final int MSG_SEND_SMS = 1;

        /**
         * Set in onResume and cleared in onDestroy. The field is read once per message, so one
         * message works with a single reference throughout.
         */
        private ConversationActivity activity;

        public ThreadHandler(final Looper looper) {
            super(looper);
        }

        final void setActivity(final ConversationActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void handleMessage(Message msg) {

            ConversationActivity activity = this.activity;

            LogUtil.i("test_tag", "ThreadHandler handleMessage");

            LogUtil.i("send data sms message");


            if (activity == null) {
                LogUtil.i("test_tag", "ThreadHandler activity is null");
                return;
            }

            switch (msg.what) {
                case MSG_SEND_SMS:
                    LogUtil.i("test_tag", "ThreadHandler MSG_SEND_SMS");

                    final MesssageToSend messsageToSend = (MesssageToSend) msg.obj;
                    activity.doMessageSend(messsageToSend.message, messsageToSend.contacts);

                    break;
            }
        }
    }
}
