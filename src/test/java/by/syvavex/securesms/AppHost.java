package by.syvavex.securesms;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import by.syvavex.securesms.stubs.PhoneBookProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in Robolectric as a device would: the manifest's application, then its launcher
 * activity, with a phone book of three entries (stubs/), and prints what each screen shows. With -Dpin=DIGITS it types that PIN on the PIN
 * screen (twice on a first start) and follows the screens that the app opens. Not a test: run it
 * with the README's start command.
 */
public class AppHost extends AppTest {

    @Test
    public void start() {
        // the phone book that the device would have
        Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
        PhoneBookProvider.add(context, 1, "Ann", "Smith", "+375291112233");
        PhoneBookProvider.add(context, 2, "Boris", "Ivanov", "+375291112244");
        PhoneBookProvider.add(context, 3, "Clara", null, "+375291112255");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = show(launch);
        String pin = System.getProperty("pin");
        if (pin == null || !(screen instanceof FragmentActivity)) {
            return;
        }
        for (int i = 0; i < 2 && find(((FragmentActivity) screen).getSupportFragmentManager(), DialogFragment.class) != null; i++) {
            System.out.println("-- typing the PIN");
            typePin((FragmentActivity) screen, pin);
            pause();
            print(screen);
        }
        for (int i = 0; i < 3; i++) {
            final Activity from = screen;
            final Intent[] next = new Intent[1];
            long end = System.currentTimeMillis() + 20000;
            while ((next[0] = nextStarted(from)) == null && System.currentTimeMillis() < end) {
                pause();
            }
            if (next[0] == null) {
                return;
            }
            screen = show(next[0]);
        }
    }

    private static void pause() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    private Activity show(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            print(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        System.out.print(shown(activity.getWindow().getDecorView()));
        if (activity instanceof FragmentActivity) {
            DialogFragment dialog = (DialogFragment) find(((FragmentActivity) activity).getSupportFragmentManager(), DialogFragment.class);
            if (dialog != null && dialog.getView() != null) {
                System.out.println("-- " + dialog.getClass().getSimpleName());
                System.out.print(shown(dialog.getView()));
            }
        }
    }
}
