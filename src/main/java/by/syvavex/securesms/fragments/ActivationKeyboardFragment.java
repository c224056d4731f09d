package by.syvavex.securesms.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import by.syvavex.securesms.R;

/**
 * Digit keys of the PIN screens. Each key reports its digit to the parent fragment, or to the
 * activity when there is no parent fragment, which must implement {@link OnButtonClicked}.
 */
public class ActivationKeyboardFragment extends Fragment implements View.OnClickListener {

    public interface OnButtonClicked {
        void onButtonClicked(int number);
    }

    private OnButtonClicked mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment parent = getParentFragment();
        if (parent instanceof OnButtonClicked) {
            mListener = (OnButtonClicked) parent;
        } else if (activity instanceof OnButtonClicked) {
            mListener = (OnButtonClicked) activity;
        } else {
            throw new ClassCastException();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activation_keyboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout is a column of rows; every Button in a row is a key labelled with its digit.
        ViewGroup keyboard = (ViewGroup) view;
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) keyboard.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof Button) {
                    row.getChildAt(j).setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        mListener.onButtonClicked(Integer.parseInt(((Button) view).getText().toString()));
    }
}
