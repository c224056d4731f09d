/*
 * Collects a PIN one digit at a time from a child keyboard fragment and shows progress in a child
 * indicator fragment. Each press adds a digit to mCode, which survives recreation through the
 * saved instance state. When the code reaches the length given to newInstance, it goes to the
 * OnGetCode host together with the request code. The host is the parent fragment, or else the
 * activity. The clear button resets the digits and the indicator, and the cancel button reports
 * the request code alone.
 */
package by.syvavex.securesms.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.syvavex.securesms.R;

/**
 * Does next steps:
 * <ul>
 * <li> show fields, create PIN-code and fill inner fields;</li>
 * <li> return pin-code. </li>
 * </ul>
 * Note : need to implement {@link OnGetCode} in parent Fragment, or Activity (if there
 * is no parent fragment) to retrieve pin-code from this fragment.
 */


public class GetCodeFragment extends Fragment
        implements ActivationKeyboardFragment.OnButtonClicked, View.OnClickListener {

    /**
     * Argument key for the number of digits; onButtonClicked delivers the code once mCode reaches
     * exactly this length.
     */
    public static final String KEY_PIN_LENGTH = "KEY_PIN_LENGTH";

    private final static String EXTRA_INFO_TEXT = "extra_info_text";
    private final static String EXTRA_CANCEL_BUTTON_TEXT = "extra_cancel_button_text";
    private final static String EXTRA_REQUEST_CODE = "key_rc";


    /**
     * Passed, with the PIN length, to the indicator fragment when it is first created.
     */
    private final static int INDICATOR_ITEM_RADIUS = 6;
    private final static int INDICATOR_ITEM_SPACE_BETWEEN = 6;

    /**
     * Bundle key under which the typed digits are saved in onSaveInstanceState and restored in
     * onViewCreated.
     */
    private static final String CODE = "code";
    private ViewHolder mViewHolder;
    /**
     * Digits typed so far, starting empty; each key press appends one digit and the clear button
     * resets it to empty.
     */
    private String mCode = "";
    private OnGetCode mOnGetCode;

    /**
     * All four values go into the fragment arguments, so they survive recreation and the private
     * getters below read them. For example, newInstance(text, res, 7, 4) reports the code with
     * request code 7 after the fourth digit.
     */
    public static GetCodeFragment newInstance(String infoTxt, int cancelButtonTxt, int requestCode, int pinCodeLength) {
        GetCodeFragment fragment = new GetCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_INFO_TEXT, infoTxt);
        bundle.putInt(EXTRA_CANCEL_BUTTON_TEXT, cancelButtonTxt);
        bundle.putInt(EXTRA_REQUEST_CODE, requestCode);
        bundle.putInt(KEY_PIN_LENGTH, pinCodeLength);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A parent fragment takes priority over the activity. A host implementing neither makes
     * attachment fail, so later callbacks can use mOnGetCode directly.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof OnGetCode) {
            mOnGetCode = ((OnGetCode) parent);
        } else if (activity instanceof OnGetCode) {
            mOnGetCode = ((OnGetCode) activity);
        } else {
            throw new ClassCastException();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_activation, null);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        mViewHolder = new ViewHolder(view);
        mViewHolder.infoText.setText(getInfoText());
        // getInt returns 0 when the value is absent or was passed as 0, and then the layout's own
        // label is kept.
        if (getCancelTextRes() > 0)
            mViewHolder.cancelBtn.setText(getCancelTextRes());
        mViewHolder.clearBtn.setOnClickListener(this);
        mViewHolder.cancelBtn.setOnClickListener(this);
        // Child fragments are added only on first creation. On recreation the child fragment
        // manager restores them itself, so adding them again would put duplicates in the
        // containers; only the typed digits must be restored.
        if (bundle == null) {
            ActivationKeyboardFragment keyboard = new ActivationKeyboardFragment();
            ActivationIndicatorFragment indicator = ActivationIndicatorFragment.newInsance(getPinCodeLength(),
                    INDICATOR_ITEM_RADIUS, INDICATOR_ITEM_SPACE_BETWEEN);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.indicatorContainer, indicator)
                    .add(R.id.keyboardContainer, keyboard)
                    .commit();
        } else {
            mCode = bundle.getString(CODE);
        }
    }

    /**
     * Returns the indicator held in its container, or null when the container is empty or holds
     * another fragment type.
     */
    private ActivationIndicatorFragment findActivationFragment() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.indicatorContainer);
        f = f != null && f instanceof ActivationIndicatorFragment ? f : null;
        return (ActivationIndicatorFragment) f;
    }

    /**
     * Each digit both advances the indicator and extends mCode, keeping the two in step. With a
     * length of 4, pressing 1, 2, 3 and 4 gives "1234", and the host is notified on the fourth
     * press, when the lengths are equal.
     */
    @Override
    public void onButtonClicked(int number) {
        ActivationIndicatorFragment indicator = findActivationFragment();
        indicator.increaseCheckedItems();
        mCode += Integer.toString(number);
        if (mCode.length() == getPinCodeLength()) {
            mOnGetCode.onGetCode(mCode, getRequestCode());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saved before calling super so that onViewCreated can read it back from the same bundle.
        bundle.putString(CODE, mCode);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Clear resets the indicator and mCode together so the dots match the digits. Cancel reports
     * only the request code and leaves the typed digits in place.
     */
    @Override
    public void onClick(View view) {
        if (view == mViewHolder.clearBtn) {
            ActivationIndicatorFragment indicator = findActivationFragment();
            indicator.clearCheckedItems();
            mCode = "";
        } else if (view == mViewHolder.cancelBtn) {
            mOnGetCode.onGetCodeCanceled(getRequestCode());
        }
    }

    private String getInfoText() {
        return getArguments().getString(EXTRA_INFO_TEXT);
    }

    private int getCancelTextRes() {
        return getArguments().getInt(EXTRA_CANCEL_BUTTON_TEXT);
    }

    private int getPinCodeLength() {
        return getArguments().getInt(KEY_PIN_LENGTH);
    }

    private int getRequestCode() {
        return getArguments().getInt(EXTRA_REQUEST_CODE);
    }

    /**
     * Callbacks to the host; requestCode is the value given to newInstance, so one host can tell
     * several PIN prompts apart.
     */
    public interface OnGetCode {
        void onGetCode(String pinCode, int requestCode);

        void onGetCodeCanceled(int requestCode);
    }

    private final static class ViewHolder {
        private final TextView infoText;
        private final TextView cancelBtn;
        private final TextView clearBtn;

        private ViewHolder(View view) {
            infoText = (TextView) view.findViewById(R.id.infoText);
            cancelBtn = (TextView) view.findViewById(R.id.cancelBtn);
            clearBtn = (TextView) view.findViewById(R.id.clearBtn);
        }
    }
}
