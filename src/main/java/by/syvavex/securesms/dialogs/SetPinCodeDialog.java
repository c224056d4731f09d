/*
 * Sets a PIN in two steps shown in one child-fragment container. A GetCodeFragment collects a PIN
 * whose length comes from SettingsUtils, and a second one collects it again, and a background task
 * compares the two. A match dismisses the dialog and hands the PIN to the listener, while a
 * mismatch repeats the confirmation step. Cancelling either step reports failure, and the first
 * entry is kept in the arguments bundle so it survives recreation.
 */
package by.syvavex.securesms.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.syvavex.securesms.R;
import by.syvavex.securesms.fragments.GetCodeFragment;
import by.syvavex.securesms.utils.SettingsUtils;
import by.syvavex.securesms.utils.UiUtils;

public class SetPinCodeDialog extends DialogFragment implements GetCodeFragment.OnGetCode {
    /**
     * Arguments key that holds the first entry until the confirmation step compares against it.
     */
    private static final String KEY_NEW_PIN = "key_new_pin";
    private static final int RC_CONFIRM_CODE = 2;
    private static final int RC_NEW_CODE = 1;
    private OnSetPinCodeListener mResultListener;
    /**
     * Kept so onDismiss can cancel a comparison that is still running.
     */
    private AsyncTask<Void, Void, Boolean> mCheckPinTask;
    private UiUtils.OnDismissListener mDismissListener;

    /**
     * The empty arguments bundle is needed because onGetCode writes the first entry into
     * getArguments(), which would be null without setArguments.
     */
    public static SetPinCodeDialog newInstance() {
        SetPinCodeDialog dialog = new SetPinCodeDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    public interface OnSetPinCodeListener {
        void onPinCodeSet(String newPin);

        void onPinCodeSetFailed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment is checked first and the activity second, so the activity wins when
        // both implement the listener; if neither does, mResultListener stays null. Only the
        // activity can supply the dismiss listener.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof OnSetPinCodeListener) {
            mResultListener = (OnSetPinCodeListener) parentFragment;
        }
        if (activity instanceof OnSetPinCodeListener) {
            mResultListener = (OnSetPinCodeListener) activity;
        }
        if (activity instanceof UiUtils.OnDismissListener) {
            mDismissListener = (UiUtils.OnDismissListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_pincode_dialog, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a fresh start adds the first step; on recreation the child fragment manager
        // restores the step that was showing.
        if (savedInstanceState == null) {
            Fragment activationFragment = createActivationFragment(R.string.set_default_pin, RC_NEW_CODE);
            getChildFragmentManager().beginTransaction().add(R.id.fragmentContainer, activationFragment).commit();
        }
    }

    private Fragment createActivationFragment(int infoResId, int requestCode) {
        return GetCodeFragment.newInstance(getString(infoResId), -1, requestCode,
                SettingsUtils.getPinLength(getView().getContext()));
    }

    /**
     * RC_NEW_CODE stores the first entry and moves to confirmation, RC_CONFIRM_CODE starts the
     * comparison, and any other code throws.
     */
    public void onGetCode(String code, int requestCode) {
        if (requestCode == RC_NEW_CODE) {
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
     * Swaps the current child fragment for a confirmation step; textResId picks between the normal
     * prompt and the mismatch prompt.
     */
    private void doShowPinConfirm(int textResId) {
        Fragment confirmPinFragment = createActivationFragment(textResId, RC_CONFIRM_CODE);
        Fragment oldFragment = findContainerFragment();
        getChildFragmentManager().beginTransaction().remove(oldFragment).add(R.id.fragmentContainer, confirmPinFragment).commit();
    }

    private void notifyPicodeSet(String code) {
        dismiss();
        mResultListener.onPinCodeSet(code);
    }

    /**
     * Cancelling at either step ends the dialog and reports failure.
     */
    @Override
    public void onGetCodeCanceled(int requestCode) {
        dismiss();
        mResultListener.onPinCodeSetFailed();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancelling the comparison stops its onPostExecute from running after dismissal; the
        // dismiss listener is called only after the framework has handled the dismissal.
        if (mCheckPinTask != null) {
            mCheckPinTask.cancel(true);
        }
        super.onDismiss(dialog);
        if (mDismissListener != null)
            mDismissListener.onDismissed();
    }

    private Fragment findContainerFragment() {
        return getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private String getNewPin() {
        return getArguments().getString(KEY_NEW_PIN);
    }

    private final class CheckPinTask extends AsyncTask<Void, Void, Boolean> {

        private final String code;

        private CheckPinTask(String code) {
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Void... pParams) {
            // Compares the two entries with equals. For example, "1234" then "1243" gives false,
            // so the confirmation step reappears with confirm_pin_invalid and the first entry
            // stays unchanged.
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

}
