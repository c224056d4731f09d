package by.syvavex.securesms;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import by.syvavex.securesms.fragments.AddContactConversationFragment;
import by.syvavex.securesms.utils.ConversationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConversationTest extends AppTest {

    private static final byte[] KEY = new byte[16];

    /** Contacts 2 to 10 with keys but Ned (8) without; Nina is 9 and Nora 10. */
    private void addContacts() throws Exception {
        for (int id = 2; id <= 10; id++) {
            addContact(id == 8 ? "Ned" : id == 9 ? "Nina" : id == 10 ? "Nora" : "Bob" + id, "+3752900000" + id, id == 8 ? null : KEY);
        }
    }

    private static AddContactActivity openPicker(android.content.Context context) {
        return Robolectric.buildActivity(AddContactActivity.class, AddContactActivity.newInstance(context,
                AddContactActivity.AddContactPurpose.START_CONVERSATION, null)).setup().get();
    }

    /** Types the filter, waits for the list to show the first name alone, and taps each name. */
    private static void choose(AddContactActivity activity, String filter, String... names) {
        ((EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.suggestion)).setText(filter);
        ListView list = (ListView) find(activity.getSupportFragmentManager(), AddContactConversationFragment.class).getView().findViewById(R.id.list);
        await(() -> withText(list, names[0] + " ") != null && list.getChildCount() == names.length + 1);
        for (String name : names) {
            View row = (View) withText(list, name + " ").getParent().getParent();
            list.performItemClick(row, list.getPositionForView(row), 0);
        }
    }

    private static long done(AddContactActivity activity) {
        activity.getSupportActionBar().getCustomView().findViewById(R.id.doneButton).performClick();
        Intent conversation = nextStarted(activity);
        assertTrue(activity.isFinishing());
        return conversation.getLongExtra(ConversationActivity.ARGUMENT_GROUP_ID, -1);
    }

    @Test
    public void startingAConversationListsKeyedContactsShowsTheChosenAndFindsTheirGroupAgain() throws Exception {
        unlock();
        addContacts();
        AddContactActivity activity = openPicker(context);
        activity.getSupportActionBar().getCustomView().findViewById(R.id.doneButton).performClick();
        assertEquals(context.getString(R.string.select_contacts), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        View participants = activity.findViewById(R.id.participants);
        choose(activity, "bob2", "Bob2");
        choose(activity, "n", "Nina", "Nora");
        assertEquals("Bob2 \n+37529000002\nNina \n+37529000009\nNora \n+375290000010\n", shown(participants));
        ((View) withText(participants, "Bob2 ").getParent()).findViewById(R.id.remove).performClick();
        assertEquals("Nina \n+37529000009\nNora \n+375290000010\n", shown(participants));
        long group = done(activity);
        assertEquals(Arrays.asList(9L, 10L), ConversationUtils.getConversationGroupContactsIds(context, group));

        activity = openPicker(context);
        choose(activity, "n", "Nina", "Nora");
        assertEquals(group, done(activity));
    }
}
