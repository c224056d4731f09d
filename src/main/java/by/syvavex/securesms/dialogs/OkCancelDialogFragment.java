/*
 * Shows a confirmation dialog that is set up entirely from its arguments bundle: header, body
 * text, button labels, an optional checkbox label, an integer dialog code and a caller bundle to
 * hand back. A resource value of -1 means the layout's default is kept or the element stays
 * hidden. Listeners come from the parent fragment if it implements them, otherwise from the
 * activity. OK reports the dialog code with a result bundle. The isCanceled flag makes sure the
 * cancel callback fires exactly once, whether through the cancel button or any other dismissal
 * such as a back press.
 */
package by.syvavex.securesms.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import by.syvavex.securesms.R;
import by.syvavex.securesms.utils.UiUtils;

public class OkCancelDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key for the caller's code, which is passed back in both the OK and the cancel
     * callbacks.
     */
    public static final String DIALOG_CODE = "DIALOG_CODE";
    /**
     * Result key for the checkbox state; it is present only when a checkbox label was given.
     */
    public static final String REZ_CHECKBOX_STATE = "checkbox_state";
    /**
     * Used both as an argument key and as the key of the same bundle inside the OK result.
     */
    public static final String ARG_CALLER_ARGS = "ARG_CALLER_ARGS";
    private static final String ARG_HEADER_RES = "ARG_HEADER_RES";
    private static final String ARG_TEXT_RES = "ARG_TEXT_RES";
    private static final String ARG_TEXT = "ARG_TEXT";
    public static final String ARG_CHECKBOX_RES = "ARG_CHECKBOX_RES";
    private static final String ARG_OK_RES = "ARG_OK_RES";
    private static final String ARG_CANCEL_RES = "ARG_CANCEL_RES";
    private UiUtils.OnOkButtonClickListener mOnOkButtonListener;
    private UiUtils.OnCancelClickListener mOnCancelButtonListener;
    private ViewHolder viewHolder;
    /**
     * Stays true until a button is handled, so any other way of closing counts as cancel.
     */
    boolean isCanceled=true;

    /**
     * Pass -1 for headerRes, okBtnRes, cancelBtnRes or checkboxRes to keep the layout default or
     * hide that element; callerArgs is returned unchanged on OK.
     */
    public static OkCancelDialogFragment newInstance(int headerRes, String text, int okBtnRes, int cancelBtnRes, int checkboxRes, int dialogCode, Bundle callerArgs) {
        OkCancelDialogFragment dialog = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_CALLER_ARGS, callerArgs);
        bundle.putInt(ARG_HEADER_RES, headerRes);
        bundle.putInt(ARG_CHECKBOX_RES, checkboxRes);
        bundle.putString(ARG_TEXT, text);
        // Fixes the text resource at -1 so the body always comes from the text string given here.
        bundle.putInt(ARG_TEXT_RES, -1);
        bundle.putInt(ARG_OK_RES, okBtnRes);
        bundle.putInt(DIALOG_CODE, dialogCode);
        bundle.putInt(ARG_CANCEL_RES, cancelBtnRes);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment parentFragment = getParentFragment();
        // The parent fragment takes precedence, so a dialog shown from a nested fragment reports
        // to that fragment rather than the activity.
        if (parentFragment != null && parentFragment instanceof UiUtils.OnOkButtonClickListener) {
            mOnOkButtonListener = (UiUtils.OnOkButtonClickListener) parentFragment;
        } else if (activity instanceof UiUtils.OnOkButtonClickListener) {
            mOnOkButtonListener = (UiUtils.OnOkButtonClickListener) activity;
        }
        if (parentFragment != null && parentFragment instanceof UiUtils.OnCancelClickListener) {
            mOnCancelButtonListener = (UiUtils.OnCancelClickListener) parentFragment;
        } else if (activity instanceof UiUtils.OnCancelClickListener) {
            mOnCancelButtonListener = (UiUtils.OnCancelClickListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the content view exists; the transparent
        // background leaves only the inflated layout visible.
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return inflater.inflate(R.layout.ok_cancel_dialog_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The holder is valid only between this call and onDestroyView, which clears it.
        viewHolder = new ViewHolder(getView());
        int okRes = getOkButtonRes();
        if (okRes != -1) {
            viewHolder.mOkButton.setText(okRes);
        }
        int cancelRes = getCancelButtonRes();
        if (cancelRes != -1) {
            viewHolder.mCancelButton.setText(cancelRes);
        }
        viewHolder.mOkButton.setOnClickListener(this);
        viewHolder.mCancelButton.setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A text resource wins over the text string; when neither is set the text view is left as
        // the layout defines it.
        int textRes = getTextRes();
        if (textRes != -1) {
            viewHolder.mTxtView.setVisibility(View.VISIBLE);
            viewHolder.mTxtView.setText(textRes);
        } else {
            String text = getText();
            if (text != null) {
                viewHolder.mTxtView.setVisibility(View.VISIBLE);
                viewHolder.mTxtView.setText(text);
            }
        }
        int headerRes = getHeaderRes();
        if (headerRes != -1) {
            viewHolder.mHeader.setVisibility(View.VISIBLE);
            viewHolder.mHeader.setText(headerRes);
        }
        int checkboxRes = getCheckBoxRes();
        if (checkboxRes != -1) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setText(checkboxRes);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by comparing the clicked view with the cached button references.
        if (v.equals(viewHolder.mOkButton)) {//ok button
            Bundle rezArgs=new Bundle();
            // The checkbox state goes into the result only when a checkbox was configured, so
            // listeners should check for the key.
            if (getCheckBoxRes() != -1) {
                rezArgs.putBoolean(REZ_CHECKBOX_STATE,viewHolder.checkBox.isChecked());
            }
            rezArgs.putParcelable(ARG_CALLER_ARGS, getCallerArgs());
            if (mOnOkButtonListener != null)
                mOnOkButtonListener.onOkButtonClicked(getDialogCode(), rezArgs);
            // Cleared before dismiss so onDismiss does not also report a cancel after OK.
            isCanceled=false;
            dismiss();
        } else if (v.equals(viewHolder.mCancelButton)) {
            // Cleared before the explicit callback so the dismiss that follows does not report a
            // second cancel.
            isCanceled=false;
            if (mOnCancelButtonListener != null)
                mOnCancelButtonListener.onCancelButtonClicked(getDialogCode());
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Catches back press and outside touch, which skip onClick and leave isCanceled true.
        if (isCanceled && mOnCancelButtonListener != null){
            mOnCancelButtonListener.onCancelButtonClicked(getDialogCode());
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references, since the views are gone once the fragment's view is
        // destroyed.
        viewHolder = null;
    }

    private Bundle getCallerArgs() {
        return getArguments().getParcelable(ARG_CALLER_ARGS);
    }

    /**
     * A missing key yields 0 here, not -1; only getDialogCode defaults to -1, and newInstance
     * always sets every key.
     */
    private int getHeaderRes() {
        return getArguments().getInt(ARG_HEADER_RES);
    }

    private int getTextRes() {
        return getArguments().getInt(ARG_TEXT_RES);
    }

    private int getCheckBoxRes() {
        return getArguments().getInt(ARG_CHECKBOX_RES);
    }

    private int getDialogCode() {
        return getArguments().getInt(DIALOG_CODE, -1);
    }

    private String getText() {
        return getArguments().getString(ARG_TEXT);
    }

    private int getOkButtonRes() {
        return getArguments().getInt(ARG_OK_RES);
    }

    private int getCancelButtonRes() {
        return getArguments().getInt(ARG_CANCEL_RES);
    }

    /**
     * Caches the layout's views once per created view so that onActivityCreated and onClick need
     * no further lookups.
     */
    private final static class ViewHolder {
        private ViewHolder(View view) {
            mHeader = (TextView) view.findViewById(R.id.dialogHeader);
            mTxtView = (TextView) view.findViewById(R.id.dialog_textView);
            mOkButton = (Button) view.findViewById(R.id.dialog_settings_btn);
            mCancelButton = (Button) view.findViewById(R.id.dialog_cancel_btn);
            checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        }

        private final TextView mHeader;
        private final TextView mTxtView;
        private final Button mOkButton;
        private final Button mCancelButton;
        private final CheckBox checkBox;
    }

}
