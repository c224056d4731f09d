package by.syvavex.securesms.fragments;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.ListView;

import by.syvavex.securesms.adapters.ConversationAdapter;
import by.syvavex.securesms.database.DatabaseScheme;

/**
 * Lists the messages of one group, oldest first, through ConversationAdapter. The loader restarts
 * whenever the messages change, so a sent status, a new message or a self-destructing message
 * opened by a tap in the adapter shows at once.
 */
public class ConversationFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = ConversationFragment.class.getName();

    private static final String ARGUMENT_GROUP_ID = "group_id";

    private static final int MESSAGES_LOADER_ID = 1003;

    private ConversationAdapter mAdapter;

    /**
     * The provider notifies a message change on the message URI itself. A device passes that on to
     * the cursor's message/<group id>, Robolectric (the host here) does not, so that URI is
     * watched too.
     */
    private final ContentObserver mMessagesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            getLoaderManager().restartLoader(MESSAGES_LOADER_ID, null, ConversationFragment.this);
        }
    };

    public static Bundle createArguments(long groupId) {
        Bundle args = new Bundle();
        args.putLong(ARGUMENT_GROUP_ID, groupId);
        return args;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The newest message is at the bottom and stays in sight while the list is at its end.
        getListView().setStackFromBottom(true);
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        mAdapter = new ConversationAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(MESSAGES_LOADER_ID, null, this);
        getActivity().getContentResolver().registerContentObserver(DatabaseScheme.Message.CONTENT_URI, true, mMessagesObserver);
    }

    @Override
    public void onDestroyView() {
        getActivity().getContentResolver().unregisterContentObserver(mMessagesObserver);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // message/<group id> lists the whole conversation.
        long groupId = getArguments().getLong(ARGUMENT_GROUP_ID);
        return new CursorLoader(getActivity(),
                ContentUris.withAppendedId(DatabaseScheme.Message.CONTENT_URI, groupId),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns its cursors and closes the old one itself.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
