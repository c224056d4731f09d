/*
 * Replaces the PIN in three steps, each shown in turn in one child-fragment container. First the
 * current PIN is entered and checked against the database provider on a background task. Then a
 * new PIN of the length passed to newInstance is entered, and finally it is entered again to
 * confirm it. Each step is a GetCodeFragment whose request code sends its result back through
 * onGetCode. The pending new PIN is kept in the arguments bundle and the remaining tries in a
 * field saved across recreation, and the host activity is told of success or failure.
 */
package by.syvavex.securesms.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.syvavex.securesms.R;
import by.syvavex.securesms.database.SmsSecureContentProvider;
import by.syvavex.securesms.fragments.GetCodeFragment;
import by.syvavex.securesms.utils.SettingsUtils;
import by.syvavex.securesms.utils.StringUtils;

public class ResetPinCodeDialog extends DialogFragment implements GetCodeFragment.OnGetCode {
    /**
     * Arguments key that holds the first new-PIN entry until the confirmation step compares
     * against it.
     */
    private static final String KEY_NEW_PIN = "key_new_pin";
    public static final String KEY_TRIES = "KEY_TRIES";
    /**
     * Request codes that tag which step a GetCodeFragment result belongs to; onGetCode dispatches
     * on them.
     */
    private static final int RC_CONFIRM_CODE = 3;
    private static final int RC_NEW_CODE = 2;
    private static final int RC_ENTER_PIN = 1;
    public static final String KEY_NEW_PIN_LENGTH = "KEY_NEW_PIN_LENGTH";
    private OnResetPinListener mResultListener;
    private CheckEnteredPinTask mCheckEnteredPinTask;
    private CheckPinTask mCheckPinTask;
    private static final int RC_TRIES_COUNT = 3;
    /**
     * Attempts allowed at the current PIN. Each entry lowers it before the check, so starting from
     * 3 the third wrong entry leaves 0 and ends the dialog through notifyFailed.
     */
    private int mTriesCounter = RC_TRIES_COUNT;

    /**
     * newPinCodeLength sets the digit count for the new-PIN and confirmation steps only; the first
     * step uses the stored current length.
     */
    public static ResetPinCodeDialog newInstance(int newPinCodeLength) {
        ResetPinCodeDialog dialog = new ResetPinCodeDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_NEW_PIN_LENGTH, newPinCodeLength);
        dialog.setArguments(args);
        return dialog;
    }

    public interface OnResetPinListener {
        void OnGetPinSuccessfully(String newPin);

        void onFailed();

    }

    public interface OnPinLengthChangeListener {
        public void OnPinLengthChanged(int newLength);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnResetPinListener, or this cast throws
        // ClassCastException on attach.
        mResultListener = (OnResetPinListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_validate_session, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a fresh start adds the first step; after recreation the child fragment manager
        // restores whichever step was showing, so only the try count is read back.
        if (savedInstanceState == null) {
            Fragment activationFragment = createStandartPinCodeFragment(getString(R.string.enter_activation_code_old));
            getChildFragmentManager().beginTransaction().add(R.id.fragmentContainer, activationFragment).commit();
        } else {
            mTriesCounter = savedInstanceState.getInt(KEY_TRIES, RC_TRIES_COUNT);
        }
    }

    private int getNewPinCodeLength() {
        return getArguments().getInt(KEY_NEW_PIN_LENGTH);
    }

    /**
     * Builds a current-PIN entry step tagged RC_ENTER_PIN, using the PIN length held in
     * SettingsUtils rather than the new length.
     */
    private Fragment createStandartPinCodeFragment(String header) {
        return GetCodeFragment.newInstance(header, -1, RC_ENTER_PIN,
                SettingsUtils.getPinLength(getView().getContext()));
    }

    private Fragment createActivationFragment(int infoResId, int requestCode) {
        return GetCodeFragment.newInstance(getString(infoResId), -1, requestCode, getNewPinCodeLength());
    }

    public void onGetCode(String code, int requestCode) {
        if (requestCode == RC_ENTER_PIN) {
            // The counter drops before the result is known, so it holds the tries left after this
            // one.
            mTriesCounter--;
            mCheckEnteredPinTask = new CheckEnteredPinTask(code);
            mCheckEnteredPinTask.execute();
        } else if (requestCode == RC_NEW_CODE) {
            // Kept in the arguments rather than a field so the first entry survives dialog
            // recreation between the new-PIN and confirmation steps.
            getArguments().putString(KEY_NEW_PIN, code);
            doShowPinConfirm(R.string.confirm_pin);
        } else if (requestCode == RC_CONFIRM_CODE) {
            handleConfirmationStep(code);
        } else {
            throw new IllegalStateException("unknown activation step: " + requestCode);
        }
    }

    private void handleConfirmationStep(String confirmedPin) {
        mCheckPinTask = new CheckPinTask(confirmedPin);
        mCheckPinTask.execute();
    }

    /**
     * Dismisses the dialog and writes the new password through the provider. It then closes the
     * database and calls isPinCorrect, whose result is discarded, before passing the new PIN to
     * the listener.
     */
    private void notifyPicodeSet(String code) {
        dismiss();
        getScontactsContentProvider().resetPassword(null, code);
        getScontactsContentProvider().closeDatabase();
        getScontactsContentProvider().isPinCorrect();
        mResultListener.OnGetPinSuccessfully(code);
    }

    private String getNewPin() {
        return getArguments().getString(KEY_NEW_PIN);
    }

    /**
     * Only works when the provider runs in this process, because getLocalContentProvider returns
     * null otherwise; the client is released at once and the provider instance itself is returned.
     */
    private SmsSecureContentProvider getScontactsContentProvider() {
        ContentProviderClient client = getActivity().getContentResolver().acquireContentProviderClient(SmsSecureContentProvider.AUTHORITY);
        SmsSecureContentProvider provider = (SmsSecureContentProvider) client.getLocalContentProvider();
        client.release();
        return provider;
    }

    private void doShowPinConfirm(int textResId) {
        Fragment confirmPinFragment = createActivationFragment(textResId, RC_CONFIRM_CODE);
        Fragment oldFragment = findContainerFragment();
        getChildFragmentManager().beginTransaction().remove(oldFragment).add(R.id.fragmentContainer, confirmPinFragment).commit();
    }

    private Fragment findContainerFragment() {
        return getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Replaces the current step with a fresh current-PIN entry whose header gives the tries left,
     * with the plural word chosen by StringUtils.pluralForNumber for triesLeft.
     */
    private void doNextTry(int triesLeft) {
        Fragment oldFragment = getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
        String leftCount = getString(R.string.pin_code_n_try_left, triesLeft,
                StringUtils.pluralForNumber(getResources().getStringArray(R.array.left_try_counts), triesLeft));
        String header = getString(R.string.pin_code_failed, leftCount);
        Fragment activationFragment = createStandartPinCodeFragment(header);
        getChildFragmentManager().beginTransaction().remove(oldFragment).add(R.id.fragmentContainer, activationFragment).commit();
    }

    /**
     * notifyFailed and notifyCanceled both report through onFailed, so the listener cannot tell
     * used-up tries from a user cancel.
     */
    private void notifyFailed() {
        dismiss();
        if (mResultListener != null) {
            mResultListener.onFailed();
        }
    }

    /**
     * Cancelling pending tasks stops a late onPostExecute from swapping fragments after dismissal,
     * because a cancelled AsyncTask calls onCancelled instead.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mCheckEnteredPinTask != null) {
            mCheckEnteredPinTask.cancel(true);
        }
        if (mCheckPinTask != null) {
            mCheckPinTask.cancel(true);
        }
        super.onDismiss(dialog);
    }

    private void notifyValid(String pin) {
        dismiss();
        if (mResultListener != null) {
            mResultListener.OnGetPinSuccessfully(pin);
        }
    }

    private void notifyCanceled() {
        dismiss();
        if (mResultListener != null) {
            mResultListener.onFailed();
        }
    }

    @Override
    public void onGetCodeCanceled(int requestCode) {
        notifyCanceled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_TRIES, mTriesCounter);
        super.onSaveInstanceState(outState);
    }

    /**
     * A dialog cancel, such as the Back key, is reported to the listener as a failure.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCanceled();
    }

    private final class CheckPinTask extends AsyncTask<Void, Void, Boolean> {

        private final String code;

        private CheckPinTask(String code) {
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Void... pParams) {
            // Compares the stored first entry with the confirmation. On a mismatch the
            // confirmation step is shown again with an error header, and the first entry is kept,
            // with no limit on repeats.
            String newPin = getNewPin();
            return newPin.equals(code);
        }

        @Override
        protected void onPostExecute(Boolean isValid) {
            if (isValid) {
                notifyPicodeSet(code);
            } else {
                doShowPinConfirm(R.string.confirm_pin_invalid);
            }
            super.onPostExecute(isValid);
        }

    }

    private final class CheckEnteredPinTask extends AsyncTask<Void, Void, Boolean> {

        private final String code;

        private CheckEnteredPinTask(String code) {
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Void... pParams) {
            // Closes the open database and sets the entered code as the provider's static
            // password, so isPinCorrect is evaluated with that code.
            getScontactsContentProvider().closeDatabase();
            SmsSecureContentProvider.setPassword(code);
            return getScontactsContentProvider().isPinCorrect();
        }

        @Override
        protected void onPostExecute(Boolean isValid) {
            // A correct PIN moves on to the new-PIN step with the new length; a wrong one retries
            // while mTriesCounter is above 0 and fails otherwise.
            if (isValid) {
                Fragment activationFragment = createActivationFragment(R.string.set_new_pin, RC_NEW_CODE);
                getChildFragmentManager().beginTransaction().remove(findContainerFragment()).add(R.id.fragmentContainer, activationFragment).commit();
            } else if (mTriesCounter > 0) {
                doNextTry(mTriesCounter);
            } else {
                notifyFailed();
            }
            super.onPostExecute(isValid);

        }

    }

}
