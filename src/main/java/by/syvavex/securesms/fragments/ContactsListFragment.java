/*
 * Shows the app's visible, non-deleted contacts in a list fed by a CursorLoader, optionally
 * narrowed by a name prefix, and opens a contact's screen when a row is tapped. A long press
 * records the row position, and the context menu then reads that row to sync, edit, soft-delete,
 * or delete a contact with its conversations. Deletion and sync wait for an OK/Cancel dialog whose
 * request code routes the answer into onOkButtonClicked. Sync compares each stored contact with a
 * match found through ContactsUtils by lookup id or by phone number, and a background task copies
 * names over and counts the changed rows.
 */
package by.syvavex.securesms.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import by.syvavex.securesms.CommunicationApi;
import by.syvavex.securesms.ContactActivity;
import by.syvavex.securesms.EditContactActivity;
import by.syvavex.securesms.R;
import by.syvavex.securesms.adapters.ContactListAdapter;
import by.syvavex.securesms.database.DatabaseScheme;
import by.syvavex.securesms.dialogs.OkCancelDialogFragment;
import by.syvavex.securesms.entity.ContactItem;
import by.syvavex.securesms.utils.ContactsUtils;
import by.syvavex.securesms.utils.DatabaseUtils;
import by.syvavex.securesms.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, UiUtils.OnCancelClickListener, UiUtils.OnOkButtonClickListener {

    /**
     * Bundle key that keeps the current filter prefix across recreation.
     */
    private static final String KEY_SUGGESTION = "key_suggestion";

    /**
     * Bundle key for deletedContact, so a pending delete still has its contact if the fragment is
     * recreated while the dialog is open.
     */
    public static final String KEY_CONTACT_DELETED = "KEY_CONTACT_DELETED";

    /**
     * Key under which startSync stores the chosen contact in the dialog args; onOkButtonClicked
     * reads it back from the caller args.
     */
    public static final String SENT_CHOOSED_CONTACT = "SENT_CHOOSED_CONTACT";

    public static final String TAG = ContactsListFragment.class.getSimpleName();

    /**
     * Init and restart use the same id, so a restart replaces the running query instead of adding
     * a second one.
     */
    private static final int CONTACT_LIST_LOADER_ID = 14;

    /**
     * Request codes that onOkButtonClicked compares to tell the delete dialog from the sync
     * dialog.
     */
    private static final int DELETE_CONTACT_DIALOG = 23;

    public static final int DIALOG_CODE_SYNC_CONTACT = 33;

    /**
     * Name prefix to filter by; null means every visible contact is listed.
     */
    private String mSuggestion;

    private ContactListAdapter mAdapter;

    /**
     * Contact picked for deletion with its conversations, held from the menu choice until the OK
     * click arrives.
     */
    private ContactItem deletedContact;

    /**
     * Position from the last long press, -1 until one happens; onContextItemSelected reads this
     * row.
     */
    private int mSelectedItem = -1;

    private ListView mListView;

    /**
     * Kept so the progress dialog's cancel listener can stop the running sync.
     */
    private AsyncTask<Void, Void, Integer> syncContactTask;

    /**
     * Progress dialog of the current sync, dismissed in onDestroyView so it does not outlive the
     * view.
     */
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.default_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            mSuggestion = savedInstanceState.getString(KEY_SUGGESTION);
            deletedContact = (ContactItem) savedInstanceState.getSerializable(KEY_CONTACT_DELETED);
        }

        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        TextView emptyTextView = (TextView) view.findViewById(android.R.id.empty);
        emptyTextView.setText(getString(R.string.empty_contacts_list));
        mListView.setEmptyView(emptyTextView);

        registerForContextMenu(mListView);

        // An adapter already exists when only the view was rebuilt, so it is reattached here; on
        // first creation it is still null and onLoadFinished sets it.
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.contact_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Depends on onItemLongClick having stored the position first; getItem positions the
        // cursor on that row before it is converted.
        Cursor cursor = (Cursor) mAdapter.getItem(mSelectedItem);
        ContactItem contactItem = ContactsUtils.cursorToContactItem(cursor);

        switch (item.getItemId()) {
            case R.id.sync: {
                startSync(contactItem);
                return super.onOptionsItemSelected(item);
            }
            case R.id.menu_edit: {
                Intent intent = EditContactActivity.newInstance(getActivity(),
                        Long.toString(contactItem.getId()));
                startActivity(intent);
                return true;
            }

            case R.id.menu_remove_contact: {
                // Soft delete: the row stays, its name becomes the phone number and the deleted
                // flag is set, so the is_deleted = 0 filter drops it from the list.
                contactItem.setFirstName(contactItem.getUniquePhoneNumber());
                contactItem.setLastName("");
                contactItem.setDeleted(true);
                DatabaseUtils.updateContact(getActivity(), contactItem);
                return true;
            }

            case R.id.menu_remove_contact_with_conversations: {
                // Stored in a field because the confirmation arrives later, in onOkButtonClicked.
                deletedContact = contactItem;
                UiUtils.showOkCancelDialog(this, getChildFragmentManager(), -1,
                        getActivity().getString(R.string.text_dialog_delete_contact),
                        R.string.Yes, R.string.cancel, DELETE_CONTACT_DIALOG);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mListView = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With an adapter already present the list has data, so the loader is only started when
        // none exists yet.
        if (mAdapter == null) {
            getLoaderManager().initLoader(CONTACT_LIST_LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // COLLATE LOCALIZED is Android's SQLite collation that orders names by the current locale.
        String sortOrder = "first_name COLLATE LOCALIZED ASC";
        String selection = "is_hidden = 0" +
                " AND " + "is_deleted = 0";
        String[] selectionArgs = null;
        if (mSuggestion != null) {
            // Prefix match that ignores case: a suggestion of "An" becomes "an%", which matches
            // first or last names such as "anna" or "Andrew" after LOWER().
            String pattern = mSuggestion.toLowerCase() + "%";
            selection += " AND (" +
                    "LOWER(first_name) " +
                    "LIKE ?";
            selection += " OR LOWER(last_name) " +
                    "LIKE ?)";
            // The same pattern is bound to both placeholders, one for first_name and one for
            // last_name.
            selectionArgs = new String[] {pattern, pattern};
        }
        return new CursorLoader(getActivity(),
                DatabaseScheme.Contact.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first result creates the adapter; later results, such as after a filter change, only
        // swap the cursor into it.
        if (mAdapter == null) {
            mAdapter = new ContactListAdapter(getActivity(), data);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor, since the loader is about to release it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);

        // getItem can return null, so nothing is opened for such a row.
        if (cursor != null) {

            ContactItem contactItem = ContactsUtils.cursorToContactItem(cursor);
            if (contactItem != null && getActivity() != null) {
                startActivity(ContactActivity.newInstance(getActivity(), Long.toString(contactItem.getId())));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_SUGGESTION, mSuggestion);
        outState.putSerializable(KEY_CONTACT_DELETED, deletedContact);
        super.onSaveInstanceState(outState);
    }

    /**
     * restartLoader throws away the old query and builds a new one from mSuggestion; forceLoad
     * starts loading at once.
     */
    public void updateListSuggestion(String suggestion) {
        mSuggestion = suggestion;
        getLoaderManager()
                .restartLoader(CONTACT_LIST_LOADER_ID, null, this)
                .forceLoad();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        mSelectedItem = pos;
        // Returning false leaves the event unhandled, so the registered context menu still opens
        // after the position is recorded.
        return false;
    }

    @Override
    public void onCancelButtonClicked(int code) {

    }

    /**
     * Only checks and asks; the contact itself is changed later by SyncContactsTask after OK. The
     * checks mirror continueSync, so the prompt appears only when a sync would change something.
     */
    private void startSync(ContactItem contactToSync) {
        ContactItem nameHolder = null;
        Bundle args = new Bundle();
        args.putSerializable(SENT_CHOOSED_CONTACT, contactToSync);
        // The lookup id is parsed as a long; a non-numeric value throws NumberFormatException.
        if (contactToSync.getLookupId() != null) {
            nameHolder = ContactsUtils.findContactByContactId(getActivity(), Long.parseLong(contactToSync.getLookupId()));
        }
        if (nameHolder != null) {
            // In sync means same display name, same lookup id and no stored image item; any
            // difference leads to the confirmation dialog.
            if (contactToSync.getDisplayName().equals(nameHolder.getDisplayName())
                    && contactToSync.getLookupId().equals(nameHolder.getLookupId())
                    && DatabaseUtils.getImageItem(getActivity(), contactToSync.getId()) == null) {
                Toast.makeText(getActivity(), getString(R.string.contact_is_in_sync), Toast.LENGTH_LONG).show();
            } else {
                UiUtils.showOkCancelDialog(this, getChildFragmentManager(), -1,
                        getString(R.string.sure_to_update_selected_contact),
                        R.string.Yes, R.string.no,
                        R.string.update_all_contacts_checkbox, DIALOG_CODE_SYNC_CONTACT, args);
            }
        } else {
            // Without a lookup-id match, a contact found by phone number is offered for sync
            // instead.
            if ((nameHolder = ContactsUtils.findContactByPhoneNumber(getActivity(), contactToSync)) != null) {
                UiUtils.showOkCancelDialog(this, getChildFragmentManager(), -1,
                        getString(R.string.sure_to_update_selected_contact),
                        R.string.Yes, R.string.no,
                        R.string.update_all_contacts_checkbox, DIALOG_CODE_SYNC_CONTACT, args);
            } else {
                Toast.makeText(getActivity(), getString(R.string.not_found_any_contact_to_sync), Toast.LENGTH_LONG).show();
            }

        }

    }

    @Override
    public void onOkButtonClicked(int code, Bundle results) {
        // The local contact and its conversations are removed first, then the phone number is
        // reported through the application, which must implement CommunicationApi or the cast
        // fails.
        if (code == DELETE_CONTACT_DIALOG) {
            CommunicationApi api = (CommunicationApi) getActivity().getApplication();
            DatabaseUtils.removeContactAndConversations(getActivity(), deletedContact.getId());
            api.sendDeletedContact(deletedContact.getUniquePhoneNumber());
        } else if (code == DIALOG_CODE_SYNC_CONTACT && results != null) {
            // ARG_CALLER_ARGS returns the args passed when the dialog was shown.
            final boolean updateAllContacts = results.getBoolean(OkCancelDialogFragment.REZ_CHECKBOX_STATE);
            // Holds the args given to showOkCancelDialog in startSync, including the chosen
            // contact.
            Bundle callerArgs = results.getParcelable(OkCancelDialogFragment.ARG_CALLER_ARGS);
            ContactItem choosedContact = (ContactItem) callerArgs.getSerializable(SENT_CHOOSED_CONTACT);
            List<ContactItem> contacts = new ArrayList<ContactItem>();
            // When the dialog checkbox is ticked, every shown contact is synced instead of only
            // the chosen one.
            if (updateAllContacts) {
                contacts.addAll(ContactsUtils.getAllShownContacts(getView().getContext()));
            } else {
                contacts.add(choosedContact);
            }
            doSyncContactList(contacts);
        }
    }

    private void doSyncContactList(final List<ContactItem> contactItemList) {
        // Indeterminate progress dialog; its cancel listener below stops the task.
        dialog = ProgressDialog.show(getView().getContext(), "",
                getString(R.string.contact_list_sync), true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) may interrupt the background work; contacts already updated stay
                // updated, and AsyncTask then skips onPostExecute, so only this toast appears.
                syncContactTask.cancel(true);
                Toast.makeText(getView().getContext(),
                        getString(R.string.new_keys_generation_canceled),
                        Toast.LENGTH_LONG).show();
            }
        });

        // Given the view's Context and the dialog directly, so the task holds no reference to the
        // fragment.
        SyncContactsTask syncTask = new SyncContactsTask(getView().getContext(), contactItemList, dialog);
        syncContactTask = syncTask;
        syncTask.execute();
    }

    /**
     * Static, so it keeps no link to the fragment; it works only with the context, list and dialog
     * it is given.
     */
    private static final class SyncContactsTask extends AsyncTask<Void, Void, Integer> {

        private final ProgressDialog dialog;

        private final List<ContactItem> contacts;

        private final Context context;

        private SyncContactsTask(Context context, List<ContactItem> contacts, ProgressDialog dialog) {
            this.dialog = dialog;
            this.contacts = contacts;
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Counts only the contacts whose rows were actually rewritten.
            int counter = 0;
            for (ContactItem item : contacts) {
                if (continueSync(item)) {
                    counter++;
                }
            }
            return counter;
        }

        @Override
        protected void onPostExecute(Integer counter) {
            super.onPostExecute(counter);
            dialog.dismiss();
            // Zero updates means every contact checked already matched, e.g. three in-sync
            // contacts give 0 and the all-in-sync message.
            if (counter == 0) {
                Toast.makeText(context, context.getString(R.string.all_contacts_in_sync), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.contacts_updated, counter), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Returns true when the contact was rewritten. Example: a lookup-id match with a different
         * display name copies the first and last name and lookup id, saves the row and removes its
         * image item.
         */
        private boolean continueSync(ContactItem contactToSync) {
            ContactItem nameHolder = null;
            boolean isContactUpdated = true;
            if (contactToSync.getLookupId() != null) {
                nameHolder = ContactsUtils.findContactByContactId(context, Long.parseLong(contactToSync.getLookupId()));
            }
            if (nameHolder != null) {
                if (contactToSync.getDisplayName().equals(nameHolder.getDisplayName())
                        && contactToSync.getLookupId().equals(nameHolder.getLookupId())
                        && DatabaseUtils.getImageItem(context, contactToSync.getId()) == null) {
                    isContactUpdated = false;
                } else {
                    // Missing names become empty strings rather than null before the row is saved.
                    contactToSync.setFirstName(nameHolder.getFirstName() != null ? nameHolder.getFirstName() : "");
                    contactToSync.setLastName(nameHolder.getLastName() != null ? nameHolder.getLastName() : "");
                    contactToSync.setLookupId(nameHolder.getLookupId());
                    DatabaseUtils.updateContact(context, contactToSync);
                    // The image item is removed after the update, so the next check sees no image
                    // and can count the contact as in sync.
                    DatabaseUtils.removeImageItem(context, contactToSync.getId());
                }
            } else {
                nameHolder = ContactsUtils.findContactByPhoneNumber(context, contactToSync);
                if (nameHolder != null) {
                    contactToSync.setFirstName(nameHolder.getFirstName() != null ? nameHolder.getFirstName() : "");
                    contactToSync.setLastName(nameHolder.getLastName() != null ? nameHolder.getLastName() : "");
                    contactToSync.setLookupId(nameHolder.getLookupId());
                    DatabaseUtils.updateContact(context, contactToSync);
                    DatabaseUtils.removeImageItem(context, contactToSync.getId());
                } else {
                    // No match by lookup id or by phone number, so nothing changes and the contact
                    // is not counted.
                    isContactUpdated = false;
                }
            }
            return isContactUpdated;
        }
    }
}
