package by.syvavex.securesms;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import by.syvavex.securesms.entity.ContactItem;
import by.syvavex.securesms.fragments.AddContactListFragment;
import by.syvavex.securesms.stubs.PhoneBookProvider;
import by.syvavex.securesms.utils.DatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void listsContactsUnderLettersFiltersAndOpensATappedOne() throws Exception {
        unlock();
        ContactItem ann = addContact("Ann", "+375291112233", null);
        addContact("Amy", "+375291112234", null);
        ContactItem bob = addContact("Bob", "+375291112235", null);
        ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class).setup().get();
        ListView list = list(search, by.syvavex.securesms.fragments.ContactsListFragment.class);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        shadowOf(list).populateItems();
        System.out.println(shown(list));
        tap(list, "+375291112235");
        System.out.println(nextStarted(search).getStringExtra(ContactActivity.EXTRA_CONTACT_ITEM) + " bob " + bob.getId());
        ((EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.suggestion)).setText("a");
        idle();
        await(() -> list.getAdapter().getCount() == 3);
        addContact("Alex", "+375291112236", null);
        await(() -> list.getAdapter().getCount() == 4);
        shadowOf(list).populateItems();
        System.out.println(shown(list));
        list.getChildAt(2).performLongClick();
        idle();
        System.out.println("dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
