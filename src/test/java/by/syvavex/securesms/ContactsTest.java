package by.syvavex.securesms;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import by.syvavex.securesms.entity.ContactItem;
import by.syvavex.securesms.fragments.AddContactListFragment;
import by.syvavex.securesms.stubs.PhoneBookProvider;
import by.syvavex.securesms.utils.DatabaseUtils;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import by.syvavex.securesms.dialogs.OkCancelDialogFragment;
import by.syvavex.securesms.fragments.ContactsListFragment;
import by.syvavex.securesms.utils.MessageUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {

    @Before
    public void phoneBook() {
        Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
        PhoneBookProvider.add(context, 1, "Anna", "Smith", "+375291110001");
        PhoneBookProvider.add(context, 2, "John", "Andrews", "+375291110002", "+375291110003");
        PhoneBookProvider.add(context, 3, "Bob", "Brown", "+375291110004");
    }

    private static ListView list(android.support.v4.app.FragmentActivity activity, Class<?> fragment) {
        return (ListView) find(activity.getSupportFragmentManager(), fragment).getView().findViewById(R.id.list);
    }

    /** Taps the list row that shows the text. */
    private static void tap(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + " in\n" + shown(list));
    }

    @Test
    public void addsTheChosenPhoneBookNumbersAsContacts() throws Exception {
        unlock();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_add_contacts);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, pick.intent).setup().get();
        ListView list = list(add, AddContactListFragment.class);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        View bar = add.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.doneButton).performClick();
        assertEquals(add.getString(R.string.add_contact_no_contact_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        ((EditText) bar.findViewById(R.id.suggestion)).setText("an");
        idle();
        await(() -> list.getAdapter().getCount() == 5);
        System.out.println(shown(list));
        tap(list, "+375291110003");
        tap(list, "+375291110001");
        System.out.println(shown(add.findViewById(R.id.participants)));
        bar.findViewById(R.id.doneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        await(() -> DatabaseUtils.getContactFromDataBase(context, "+375291110003") != null);
        ContactItem john = DatabaseUtils.getContactFromDataBase(context, "+375291110003");
        System.out.println(john.getFirstName() + "|" + john.getLastName() + "|" + john.getLookupId()+ "|" + john.getUniquePhoneNumber());
    }

    private static void type(android.support.v7.app.AppCompatActivity activity, String text) {
        ((EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.suggestion)).setText(text);
        idle();
    }

    /** Long-presses the row that shows the text and picks the item of the menu that opens. */
    private static void longPress(ListView list, String row, String item) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), row) != null) {
                list.getChildAt(i).performLongClick();
                idle();
                tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), item);
                return;
            }
        }
        throw new AssertionError("no row shows " + row);
    }

    /** Answers Yes in the shown OkCancelDialogFragment. */
    private static void yes(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) find(activity.getSupportFragmentManager(), OkCancelDialogFragment.class);
        click(dialog.getDialog().getWindow().getDecorView(), activity.getString(R.string.Yes));
    }

    private ContactSearchActivity search(int rows) {
        ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class).setup().get();
        ListView list = list(search, ContactsListFragment.class);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return search;
    }

    @Test
    public void listsContactsUnderLettersOpensATappedOneAndFiltersByPrefix() throws Exception {
        unlock();
        addContact("Ann", "+375291112233", null);
        addContact("Amy", "+375291112234", null);
        ContactItem bob = addContact("Bob", "+375291112235", null);
        ContactSearchActivity search = search(5);
        ListView list = list(search, ContactsListFragment.class);
        shadowOf(list).populateItems();
        assertEquals("A\nAmy \n+375291112234\nAnn \n+375291112233\nB\nBob \n+375291112235\n", shown(list));
        tap(list, "Bob ");
        assertEquals(String.valueOf(bob.getId()), nextStarted(search).getStringExtra(ContactActivity.EXTRA_CONTACT_ITEM));

        type(search, "a");
        await(() -> list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        assertEquals("A\nAmy \n+375291112234\nAnn \n+375291112233\n", shown(list));
    }

    @Test
    public void theFilterStaysWhenTheContactsChange() throws Exception {
        unlock();
        addContact("Ann", "+375291112233", null);
        addContact("Bob", "+375291112235", null);
        ContactSearchActivity search = search(4);
        ListView list = list(search, ContactsListFragment.class);
        type(search, "a");
        await(() -> list.getAdapter().getCount() == 2);
        addContact("Alex", "+375291112236", null);
        await(() -> list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        assertEquals("A\nAlex \n+375291112236\nAnn \n+375291112233\n", shown(list));
    }

    @Test
    public void longPressRemovesAContactOrItWithItsConversationsTellingItContactDeleted() throws Exception {
        unlock();
        ContactItem ann = addContact("Ann", "+375291112233", null);
        ContactItem bob = addContact("Bob", "+375291112235", null);
        MessageUtils.addMessageToDatabase(context, bob, "hello");
        ContactSearchActivity search = search(4);
        ListView list = list(search, ContactsListFragment.class);
        longPress(list, "Ann ", "Remove contact");
        await(() -> list.getAdapter().getCount() == 2);
        ContactItem removed = DatabaseUtils.getContactFromDataBase(context, ann.getId());
        assertTrue(removed.isDeleted());
        assertEquals("+375291112233", removed.getFirstName());

        longPress(list, "Bob ", "Remove with conversations");
        yes(search);
        ShadowSmsManager.DataMessageParams part = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
        assertEquals("+375291112235", part.getDestinationAddress());
        assertEquals(MessageCommand.CONTACT_DELETED.getCode(), part.getData()[1]);
        assertNull(DatabaseUtils.getContactFromDataBase(context, bob.getId()));
        assertEquals(-1, MessageUtils.findContactGroupId(context, bob.getId()));
        await(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void longPressSyncCopiesNameAndLookupIdFromThePhoneBookEntryWithTheNumber() throws Exception {
        unlock();
        ContactItem jo = addContact("Jo", "+375291110003", null);
        ContactSearchActivity search = search(2);
        ListView list = list(search, ContactsListFragment.class);
        longPress(list, "Jo ", "Sync");
        yes(search);
        await(() -> search.getString(R.string.contacts_updated, 1).equals(ShadowToast.getTextOfLatestToast()));
        ContactItem synced = DatabaseUtils.getContactFromDataBase(context, jo.getId());
        assertEquals("John Andrews 2", synced.getDisplayName() + " " + synced.getLookupId());
        longPress(list, "John Andrews", "Sync");
        assertEquals(search.getString(R.string.contact_is_in_sync), ShadowToast.getTextOfLatestToast());
    }
}
