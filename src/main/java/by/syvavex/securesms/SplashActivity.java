/*
 * Launch screen that keeps the app behind a PIN. After a 1.5 s delay in onStart it shows a set-PIN
 * dialog if no password exists, or an enter-PIN dialog otherwise. Setting a new PIN keys the
 * database and saves an image AES key on a worker thread, while an AsyncTask generates and saves
 * an RSA key pair. Entering an existing PIN either schedules the main screen or, when no public
 * key is stored, runs that same generation. StartMainActivity then opens the main screen, or the
 * help screen on first launch. mIsCanceled records a backed-out or failed PIN dialog, and
 * onDismissed then finishes the activity.
 */
package by.syvavex.securesms;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import by.syvavex.securesms.database.SmsProviderHelper;
import by.syvavex.securesms.database.SmsSecureContentProvider;
import by.syvavex.securesms.dialogs.EnterPinDialog;
import by.syvavex.securesms.dialogs.SetPinCodeDialog;
import by.syvavex.securesms.splashHelp.SplashHelpActivity;
import by.syvavex.securesms.utils.CleanUtils;
import by.syvavex.securesms.utils.CryptException;
import by.syvavex.securesms.utils.DatabaseUtils;
import by.syvavex.securesms.utils.JavaCrypt;
import by.syvavex.securesms.utils.MessageUtils;
import by.syvavex.securesms.utils.SettingsUtils;
import by.syvavex.securesms.utils.UiUtils;

import com.nostra13.universalimageloader.utils.L;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Date;

import javax.crypto.SecretKey;

public class SplashActivity extends FragmentActivity implements SetPinCodeDialog.OnSetPinCodeListener,
        EnterPinDialog.OnGetPinListener, UiUtils.OnDismissListener {

    private static final String TAG = SplashActivity.class.getName();

    /**
     * Bundle key that carries mIsCanceled across recreation.
     */
    public static final String KEY_IS_CANCELED = "KEY_IS_CANCELED";

    //Keeps Pin dialog state
    public static final String KEY_IS_PIN_DILALOG_SHOWN = "KEY_IS_PIN_DIALOG_SHOWN";


    /**
     * Set by back, a failed PIN set or a failed PIN entry; cleared by a successful PIN;
     * onDismissed reads it to decide whether to finish.
     */
    private boolean mIsCanceled = false;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Stops onStart from posting the dialog again once it has been shown.
     */
    public boolean mIsPinDialogShown;

    /**
     * Chooses between the dialogs by whether a password is already stored; the enter path first
     * closes the provider's database.
     */
    private Runnable mShowPinDialog = new Runnable() {
        @Override
        public final void run() {
            if (!SettingsUtils.isPasswordSet(SplashActivity.this)) {
                UiUtils.showSetPinCodeDialog(SplashActivity.this);

            } else {
                getScontactsContentProvider().closeDatabase();
                UiUtils.showEnterPinCodeDialog(SplashActivity.this);

            }
            mIsPinDialogShown = true;
        }
    };

    /**
     * One instance per activity, so it can run once; onPostExecute saves a non-null pair on the
     * main thread and then posts StartMainActivity, even when generation failed.
     */
    private AsyncTask<Void, Void, KeyPair> mKeyGenerationTask = new AsyncTask<Void, Void, KeyPair>() {
        @Override
        protected KeyPair doInBackground(Void... params) {
            return doKeyGeneration();
        }

        @Override
        protected void onPostExecute(KeyPair pair) {
            super.onPostExecute(pair);
            if (pair != null) {
                DatabaseUtils.saveKeyPair(SplashActivity.this,
                        pair, new Date(System.currentTimeMillis()));
            }

            mHandler.post(new StartMainActivity());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // On recreation the dialog counts as shown only if the fragment tagged "set_pin_dialog"
        // still exists and is attached.
        if (savedInstanceState != null) {
            mIsCanceled = savedInstanceState.getBoolean(KEY_IS_CANCELED);
            Fragment frag = getSupportFragmentManager().findFragmentByTag("set_pin_dialog");
            if (frag != null && !frag.isDetached()) {
                mIsPinDialogShown = true;
            } else {
                mIsPinDialogShown = false;
            }
        }

        setContentView(R.layout.splash);
        // Static flags like this one are read through SmsApplication by other components.
        SmsApplication.isAppRunning = true;
        L.disableLogging();
        // Clears the notification referenced by the launch intent.
        UiUtils.cancelNotification(this, getIntent());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Each orientation change shows a short toast naming the new orientation.
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!mIsPinDialogShown) {
            // The 1500 ms delay is dropped by onStop, so leaving the screen before it ends shows
            // no dialog.
            mHandler.postDelayed(mShowPinDialog, 1500);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Marks the PIN flow as cancelled so a later dismissal finishes the activity.
        mIsCanceled = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        mHandler.removeCallbacks(mShowPinDialog);
    }

    @Override
    public void onPinCodeSet(final String newPin) {
        mIsCanceled = false;
        // Order matters: the static password is set before the database is keyed, the images table
        // exists before the key is saved, and the password is reset to empty afterwards.
        // Password-entered is recorded only after the image key is saved.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SmsSecureContentProvider.setPassword(newPin);
                getScontactsContentProvider().initDatabasePassword();
                getScontactsContentProvider().createImagesTableIfNeed();
                //generate and save images key, once the database is keyed with the PIN
                SecretKey generatedKey = JavaCrypt.generateAESKey();
                DatabaseUtils.saveImageKey(SplashActivity.this, generatedKey.getEncoded());
                SmsSecureContentProvider.setPassword("");
                
                SettingsUtils.setPasswordEntered(SplashActivity.this);
            }
        });
        thread.start();
        // Key pair generation runs in parallel with the database thread; its onPostExecute opens
        // the next screen.
        mKeyGenerationTask.execute();
    }


    /**
     * Gets the provider object in this process through getLocalContentProvider and releases the
     * client right away, keeping only the object reference.
     */
    private SmsProviderHelper getScontactsContentProvider() {
        ContentProviderClient providerClient = getContentResolver().acquireContentProviderClient(SmsSecureContentProvider.AUTHORITY);
        SmsProviderHelper provider = (SmsProviderHelper) providerClient.getLocalContentProvider();
        providerClient.release();
        return provider;
    }

    @Override
    protected void onDestroy() {
        // Cancels generation and drops every pending runnable, so no delayed dialog or
        // StartMainActivity runs after destruction.
        mKeyGenerationTask.cancel(true);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPinCodeSetFailed() {
        // Also sets the app-wide cancel flag at once, not only on dismissal.
        mIsCanceled = true;
        SmsApplication.isAppRunningCanceled = true;
    }

    @Override
    public void OnGetPinSuccessfully(String pin) {
        // create the images table if it doesn't exist yet
        getScontactsContentProvider().createImagesTableIfNeed();
        // With a stored public key the main screen opens after the resource delay and the cleaner
        // runs; without one, generation runs and opens it when done.
        mIsCanceled = false;
        PublicKey currentPublicKey = DatabaseUtils.loadPublicKey(this);
        if (currentPublicKey != null) {
            int delay = getResources().getInteger(R.integer.delay);
            mHandler.postDelayed(new StartMainActivity(), delay);
            CleanUtils.runCleaner(this);
        } else {
            mKeyGenerationTask.execute();
        }

        //check if we havent images key then we generate key for this
        byte[] imageKey = DatabaseUtils.loadImageKey(SplashActivity.this);
        // A missing image key, e.g. on data made before images existed, is generated and saved
        // here.
        if (imageKey == null) {
            //generate and save images key
            SecretKey generatedKey = JavaCrypt.generateAESKey();
            DatabaseUtils.saveImageKey(SplashActivity.this, generatedKey.getEncoded());
        }

    }

    @Override
    public void onFailed() {
        // Finishing is left to onDismissed, which reads this flag.
        mIsCanceled = true;

    }

    @Override
    public void onDismissed() {
        // Runs when the PIN dialog closes: a cancelled flow finishes the splash and sets the
        // app-wide flag, otherwise the flag is cleared.
        if (mIsCanceled) {
            SmsApplication.isAppRunningCanceled = true;
            finish();
        } else {
            SmsApplication.isAppRunningCanceled = false;
        }
    }


    private class StartMainActivity implements Runnable {

        @Override
        public void run() {
            // Consumed messages are replaced before the next screen opens, on both paths.
            MessageUtils.replaceAllConsumedMessages(getApplicationContext());
            if (!SettingsUtils.isAppLaunchedFirstTime(SplashActivity.this)) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                // The first-launch flag is cleared before the help screen starts, so later
                // launches go straight to MainActivity.
                SettingsUtils.setAppFirstTimeLaunched(SplashActivity.this, false);
                Intent intent = SplashHelpActivity.newInstance(SplashActivity.this, true);
                startActivity(intent);
                finish();

            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves both flags; onCreate reads only KEY_IS_CANCELED back and takes the dialog state
        // from the fragment manager.
        outState.putBoolean(KEY_IS_CANCELED, mIsCanceled);
        outState.putBoolean(KEY_IS_PIN_DILALOG_SHOWN, mIsPinDialogShown);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns an RSA pair of SettingsUtils.RSA_KEY_LEN bits, or null after printing a
     * CryptException.
     */
    private KeyPair doKeyGeneration() {
        KeyPair pair = null;
        try {
            pair = JavaCrypt.generateKeyPair(SettingsUtils.RSA_KEY_LEN);
        } catch (CryptException e) {
            e.printStackTrace();
        }

        return pair;
    }

}
