package by.syvavex.securesms;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import by.syvavex.securesms.database.SmsSecureContentProvider;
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
        provider().closeDatabase();
        SmsSecureContentProvider.setPassword("some password");
        SmsApplication.isAppRunning = false;
    }

    private static String pinScreen(SplashActivity splash) {
        Fragment step = find(splash.getSupportFragmentManager(), GetCodeFragment.class);
        return step == null || step.getView() == null ? "" : shown(step.getView());
    }

    @Test
    public void laterStartRefusesAWrongPinWithTheTriesLeftAndOpensTheMainScreenWithTheRightOne() throws Exception {
        unlock();
        restart();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        typePin(splash, "000000");
        await(() -> pinScreen(splash).contains(context.getString(R.string.pin_code_failed, "2 tries left")));
        typePin(splash, PIN);
        final Intent[] main = new Intent[1];
        await(() -> (main[0] = nextStarted(splash)) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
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
        await(splash::isFinishing);
        assertTrue(SmsApplication.isAppRunningCanceled);
        assertNull(nextStarted(splash));
    }

    @Test
    public void firstStartSetsThePinAfterAMismatchedConfirmationThenShowsHelpAndTheMainScreen() {
        assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
        assertEquals(R.string.crash_toast_text, ACRA.getConfig().resToastText());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        typePin(splash, PIN);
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
        SmsSecureContentProvider.setPassword("000000");
        assertFalse(provider().isPinCorrect());
        SmsSecureContentProvider.setPassword(PIN);
        assertTrue(provider().isPinCorrect());

        ActivityController<SplashHelpActivity> helpController = Robolectric.buildActivity(SplashHelpActivity.class, help[0]).setup();
        SplashHelpActivity helpActivity = helpController.get();
        ViewPager pager = (ViewPager) helpActivity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        helpActivity.findViewById(R.id.skipButton).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(helpActivity).getComponent().getClassName());
        assertTrue(helpActivity.isFinishing());
    }
}
