/*
 * Runs a full-screen PIN check in a child code-entry fragment and gives the user three tries. Each
 * code the child delivers lowers the tries counter and starts a background task that hands the
 * code to the content provider and asks it whether the PIN is correct. On success the dialog
 * closes and reports the PIN. On a wrong PIN with tries left it swaps in a fresh entry fragment
 * whose header shows the count left. With none left, or on cancel, it closes and reports failure.
 * The counter survives recreation through the saved instance state.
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
import by.syvavex.securesms.utils.UiUtils;

public class EnterPinDialog extends DialogFragment implements GetCodeFragment.OnGetCode {
    /**
     * Bundle key under which the remaining tries are kept across recreation.
     */
    public static final String KEY_TRIES = "KEY_TRIES";

    public interface OnGetPinListener {
        void OnGetPinSuccessfully(String pin);

        void onFailed();
    }

    private OnGetPinListener mResultListener;

    /**
     * Holds the latest check so that onDismiss can cancel it.
     */
    private AsyncTask<Void, Void, Boolean> mCheckPinTask;

    private static final int RC_TRIES_COUNT = 3;

    /**
     * Request code handed to the child fragment; onGetCode does not look at it.
     */
    private static final int RC_ENTER_PIN = 1;

    private UiUtils.OnDismissListener mDismissListener;

    /**
     * Lowered before each check, so with 3: a first wrong PIN leaves 2 and shows "2 left", and a
     * third wrong PIN reaches 0 and fails.
     */
    private int mTriesCounter = RC_TRIES_COUNT;

    public static EnterPinDialog newInstance() {
        EnterPinDialog fragment = new EnterPinDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unchecked cast: the host activity must implement OnGetPinListener or attaching throws
        // ClassCastException.
        mResultListener = (OnGetPinListener) activity;
        if (activity instanceof UiUtils.OnDismissListener)
            mDismissListener = (UiUtils.OnDismissListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_validate_session, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses a full-screen, no-title theme in place of the default floating dialog.
        return new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment is added only on first creation; after recreation the child fragment
        // manager restores it itself, so only the counter is read back.
        if (savedInstanceState == null) {
            Fragment activationFragment = createStandartPinCodeFragment(getString(R.string.standard_pin_text));
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, activationFragment)
                    .commit();
        } else {
            mTriesCounter = savedInstanceState.getInt(KEY_TRIES, RC_TRIES_COUNT);
        }
    }

    private Fragment createStandartPinCodeFragment(String header) {
        // Calls getView(), so it works only once the view exists; the PIN length comes from
        // settings.
        return GetCodeFragment.newInstance(header, -1, RC_ENTER_PIN, SettingsUtils.getPinLength(getView().getContext()));
    }

    @Override
    public void onGetCode(String code, int requestCode) {
        mTriesCounter--;
        mCheckPinTask = new CheckPinTask(code);
        mCheckPinTask.execute();
    }

    private SmsSecureContentProvider getScontactsContentProvider() {
        // getLocalContentProvider yields the provider object only when it runs in this process;
        // the client is released right after, but the provider reference is kept.
        ContentProviderClient contentProviderClient = getActivity().getContentResolver().acquireContentProviderClient(SmsSecureContentProvider.AUTHORITY);
        SmsSecureContentProvider provider = (SmsSecureContentProvider) contentProviderClient.getLocalContentProvider();
        contentProviderClient.release();
        return provider;
    }

    private void doNextTry(int triesLeft) {
        Fragment oldFragment = getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Builds the "n tries left" text, with the word form picked from the left_try_counts array
        // for the given count.
        String leftCount = getString(R.string.pin_code_n_try_left, triesLeft, StringUtils.pluralForNumber(getResources().getStringArray(R.array.left_try_counts), triesLeft));
        final String header = getString(R.string.pin_code_failed, leftCount);
        Fragment activationFragment = createStandartPinCodeFragment(header);
        // Old and new fragments are swapped in one transaction so the container holds a single
        // entry screen.
        getChildFragmentManager().beginTransaction()
                .remove(oldFragment)
                .add(R.id.fragmentContainer, activationFragment).commit();

    }

    private void notifyFailed() {
        dismiss();
        if (mResultListener != null)
            mResultListener.onFailed();
    }

    private void notifyValid(String pin) {
        dismiss();
        if (mResultListener != null)
            mResultListener.OnGetPinSuccessfully(pin);
    }

    private final class CheckPinTask extends AsyncTask<Void, Void, Boolean> {
        private final String code;

        private CheckPinTask(String code) {
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Sets the entered code as the provider's password through a static call, then asks
            // the provider for its verdict on the PIN.
            SmsSecureContentProvider.setPassword(code);
            return getScontactsContentProvider().isPinCorrect();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                notifyValid(code);
            } else if (mTriesCounter > 0) {
                doNextTry(mTriesCounter);
            } else {
                notifyFailed();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Cancellation reports the same onFailed callback as running out of tries.
     */
    private void notifyCanceled() {
        dismiss();
        if (mResultListener != null)
            mResultListener.onFailed();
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

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A cancelled AsyncTask skips onPostExecute, so a check still running when the dialog
        // closes reports nothing.
        if (mCheckPinTask != null) {
            mCheckPinTask.cancel(true);
        }
        super.onDismiss(dialog);
        if (mDismissListener != null)
            mDismissListener.onDismissed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCanceled();
    }
}
