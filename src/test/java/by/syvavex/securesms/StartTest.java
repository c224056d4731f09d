/*
 * Drives SplashActivity through Robolectric to check the PIN flows of the app's first and later
 * starts: setting and confirming a PIN, counting down wrong tries, keeping typed digits across a
 * screen turn, and the clean-up done on unlock. Each test first calls unlock() from AppTest and,
 * to act as a later start, then calls restart(). After that it types digits with typePin and polls
 * with await until the screen or the content provider reaches the expected state. Intents are read
 * back with nextStarted to see which activity the splash or help screen opened.
 */
package by.syvavex.securesms;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;

import by.syvavex.securesms.database.DatabaseScheme;
import by.syvavex.securesms.database.OpenDatabaseSheme.SmsDataMessage;
import by.syvavex.securesms.database.SmsSecureContentProvider;
import by.syvavex.securesms.fragments.ActivationIndicatorFragment;
import by.syvavex.securesms.fragments.GetCodeFragment;
import by.syvavex.securesms.splashHelp.SplashHelpActivity;
import by.syvavex.securesms.utils.DatabaseUtils;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    /** What a new process finds after the first start: the database shut, the PIN unknown. */
    private void restart() {
        // The helper stub hands back an open database whatever password is passed, so the database
        // must be closed for the next open to check the password again.
        provider().closeDatabase();
        SmsSecureContentProvider.setPassword("some password");
        SmsApplication.isAppRunning = false;
    }

    private static String pinScreen(SplashActivity splash) {
        Fragment step = find(splash.getSupportFragmentManager(), GetCodeFragment.class);
        // Gives "" while the fragment or its view is missing, so contains() checks inside await
        // keep polling instead of throwing.
        return step == null || step.getView() == null ? "" : shown(step.getView());
    }

    @Test
    public void laterStartRefusesAWrongPinWithTheTriesLeftAndOpensTheMainScreenWithTheRightOne() throws Exception {
        unlock();
        restart();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        typePin(splash, "000000");
        // One wrong PIN out of three allowed tries leaves "2 tries left" in the failure message.
        await(() -> pinScreen(splash).contains(context.getString(R.string.pin_code_failed, "2 tries left")));
        typePin(splash, PIN);
        // A one-element array lets the lambda store the intent, since captured locals must be
        // effectively final.
        final Intent[] main = new Intent[1];
        await(() -> (main[0] = nextStarted(splash)) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
    }

    @Test
    public void digitsTypedStayOneDotEachAfterTurningTheScreenAndComingBack() throws Exception {
        unlock();
        restart();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        typePin(controller.get(), "12");
        // recreate() stands for turning the screen; the pause, stop, restart, start and resume
        // calls then stand for leaving the app and coming back.
        controller.recreate().pause().stop().restart().start().resume();
        idle();
        View dots = find(controller.get().getSupportFragmentManager(), ActivationIndicatorFragment.class).getView();
        // The dots are tagged "0" to PIN.length() - 1, and only the first two, for the digits
        // "12", must be checked.
        for (int i = 0; i < PIN.length(); i++) {
            assertEquals(i < 2, ((CheckBox) dots.findViewWithTag(Integer.toString(i))).isChecked());
        }
    }

    @Test
    public void threeWrongPinsCloseTheApp() throws Exception {
        unlock();
        restart();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        typePin(splash, "000000");
        await(() -> pinScreen(splash).contains("2 tries left"));
        typePin(splash, "000000");
        await(() -> pinScreen(splash).contains("1 try left"));
        typePin(splash, "000000");
        // The third wrong PIN leaves no tries, so the splash finishes and starts no other
        // activity.
        await(splash::isFinishing);
        assertTrue(SmsApplication.isAppRunningCanceled);
        assertNull(nextStarted(splash));
    }

    private int count(android.net.Uri uri, String selection) {
        // Results are ordered by "_id"; the cursor is closed here, so callers only get the count.
        Cursor c = context.getContentResolver().query(uri, null, selection, null, "_id");
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void unlockKeepsFourHundredOfFiveHundredConversationsEightyOfAHundredPartsAndReplacesReadSelfDestructingMessages() throws Exception {
        unlock();
        // Arrival times start a million milliseconds in the past and rise by one per row, so the
        // oldest rows are the ones with the lowest i.
        long time = System.currentTimeMillis() - 1000000;
        ContentValues[] groups = new ContentValues[500];
        ContentValues[] messages = new ContentValues[501];
        ContentValues[] parts = new ContentValues[100];
        for (int i = 0; i < 500; i++) {
            groups[i] = new ContentValues();
            groups[i].put("_id", i + 1);
            messages[i] = new ContentValues();
            messages[i].put("group_id", i + 1);
            messages[i].put("message_text", "text " + i);
            messages[i].put("time_arrival", time + i);
            messages[i].put("message_type", 1);
        }
        // The 501st message copies message 499's values, so it sits in group 500. It then becomes
        // a read self-destructing message.
        messages[500] = new ContentValues(messages[499]);
        messages[500].put("message_text", "secret");
        messages[500].put("message_type", 2);
        messages[500].put("is_consuming_read", 1);
        for (int i = 0; i < 100; i++) {
            parts[i] = new ContentValues();
            parts[i].put("from_contact", "+375291112233");
            parts[i].put("command", "04");
            parts[i].put("body", "00");
            parts[i].put("status", SmsDataMessage.DataSmsStatus.MESSAGE_PART.toString());
            parts[i].put("time_arrival", time + i);
        }
        context.getContentResolver().bulkInsert(DatabaseScheme.UserGroups.CONTENT_URI, groups);
        context.getContentResolver().bulkInsert(DatabaseScheme.Message.CONTENT_URI, messages);
        context.getContentResolver().bulkInsert(SmsDataMessage.CONTENT_URI, parts);
        restart();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        typePin(splash, PIN);
        // 500 groups down to 400 drops groups 1 to 100 with their 100 messages. That keeps 400
        // ordinary messages plus the replaced secret in group 500, which makes 401.
        await(() -> count(DatabaseScheme.Message.CONTENT_URI, null) == 401);
        await(() -> count(SmsDataMessage.CONTENT_URI, null) == 80);
        await(() -> count(DatabaseScheme.Message.CONTENT_URI, "message_text = 'secret'") == 0);
        assertEquals(0, count(DatabaseScheme.Message.CONTENT_URI, "group_id <= 100"));
        // 100 parts down to 80 must drop the 20 oldest, the ones with time_arrival from time to
        // time + 19.
        assertEquals(0, count(SmsDataMessage.CONTENT_URI, "time_arrival < " + (time + 20)));
        // Single quotes in the replacement text are doubled so the SQL string literal stays valid.
        assertEquals(1, count(DatabaseScheme.Message.CONTENT_URI, "message_text = '"
                + context.getString(R.string.consumed_message).replace("'", "''") + "'"));
    }

    @Test
    public void firstStartSetsThePinAfterAMismatchedConfirmationThenShowsHelpAndTheMainScreen() {
        assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
        assertEquals(R.string.crash_toast_text, ACRA.getConfig().resToastText());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        typePin(splash, PIN);
        // A confirmation that differs from the first PIN must be refused and the confirmation
        // asked for again.
        typePin(splash, "654321");
        String confirmAgain = context.getString(R.string.confirm_pin_invalid);
        await(() -> {
            Fragment step = find(splash.getSupportFragmentManager(), GetCodeFragment.class);
            return step != null && step.getView() != null && withText(step.getView(), confirmAgain) != null;
        });
        typePin(splash, PIN);

        final Intent[] help = new Intent[1];
        await(() -> (help[0] = nextStarted(splash)) != null);
        assertEquals(SplashHelpActivity.class.getName(), help[0].getComponent().getClassName());
        assertNotNull(DatabaseUtils.loadPrivateKey(context));
        assertNotNull(DatabaseUtils.loadImageKey(context));

        // the database opens with the PIN alone
        provider().closeDatabase();
        // Because the database is closed, the check has to open it again with only this password,
        // so a wrong one is refused.
        SmsSecureContentProvider.setPassword("000000");
        assertFalse(provider().isPinCorrect());
        SmsSecureContentProvider.setPassword(PIN);
        assertTrue(provider().isPinCorrect());

        ActivityController<SplashHelpActivity> helpController = Robolectric.buildActivity(SplashHelpActivity.class, help[0]).setup();
        SplashHelpActivity helpActivity = helpController.get();
        ViewPager pager = (ViewPager) helpActivity.findViewById(R.id.pager);
        // The help screen pages through four pages. Skip opens the main screen at once and
        // finishes the help activity.
        assertEquals(4, pager.getAdapter().getCount());
        helpActivity.findViewById(R.id.skipButton).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(helpActivity).getComponent().getClassName());
        assertTrue(helpActivity.isFinishing());
    }
}
