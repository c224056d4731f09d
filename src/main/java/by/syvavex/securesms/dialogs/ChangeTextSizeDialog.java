/*
 * Shows a dialog with four radio options for the text size and reports the one the user picks. The
 * constructor reads the current size style from settings and keeps the hosting activity as
 * listener if it implements OnChangeTextSizeListener. onCreate first checks the radio button that
 * matches the stored style and only then attaches the group's change listener, so this
 * preselection never fires a callback. Picking a different option passes the matching
 * SettingsUtils constant to the listener and closes the dialog, while the cancel button just
 * dismisses it.
 */
package by.syvavex.securesms.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import by.syvavex.securesms.R;
import by.syvavex.securesms.utils.SettingsUtils;

public class ChangeTextSizeDialog extends Dialog {
    /**
     * Implemented by the host activity to receive one of the SettingsUtils TEXT_SIZE_* constants.
     */
    public interface OnChangeTextSizeListener {
        void onChaneTextSize(int textSizeStyle);
    }

    /**
     * Stays null when the activity does not implement the interface, which is why every call to it
     * is null-checked.
     */
    private OnChangeTextSizeListener mChangeTextSizeListener;

    /**
     * Read once at construction; later changes to the setting are not seen by this instance.
     */
    private final int textSizeStyle;


    public ChangeTextSizeDialog(Activity activity) {
        super(activity);
        // The listener is optional, so a plain activity can still show the dialog without
        // receiving choices.
        if (activity instanceof OnChangeTextSizeListener)
            mChangeTextSizeListener = (OnChangeTextSizeListener) activity;
        textSizeStyle = SettingsUtils.getTextSizeStyle(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_text_size);

        RadioButton radioBtnSmall = (RadioButton) findViewById(R.id.small);
        RadioButton radioBtnNormal = (RadioButton) findViewById(R.id.normal);
        RadioButton radioBtnLarge = (RadioButton) findViewById(R.id.large);
        RadioButton radioBtnHuge = (RadioButton) findViewById(R.id.huge);

        View btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
        // A stored value outside the four constants leaves no button checked.
        switch (textSizeStyle) {
            case SettingsUtils.TEXT_SIZE_SMALL:
                radioBtnSmall.setChecked(true);
                break;
            case SettingsUtils.TEXT_SIZE_NORMAL:
                radioBtnNormal.setChecked(true);
                break;
            case SettingsUtils.TEXT_SIZE_LARGE:
                radioBtnLarge.setChecked(true);
                break;
            case SettingsUtils.TEXT_SIZE_HUGE:
                radioBtnHuge.setChecked(true);
                break;
        }
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        // Registered after the preselection above, so only a user's choice reaches the listener;
        // tapping the already checked option changes nothing, fires no callback and leaves the
        // dialog open.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every branch reports the chosen constant first and then dismisses, so the dialog
                // closes after one pick.
                switch (checkedId) {
                    case R.id.small:
                        if (mChangeTextSizeListener != null)
                            mChangeTextSizeListener.onChaneTextSize(SettingsUtils.TEXT_SIZE_SMALL);
                        dismiss();
                        break;
                    case R.id.normal:
                        if (mChangeTextSizeListener != null)
                            mChangeTextSizeListener.onChaneTextSize(SettingsUtils.TEXT_SIZE_NORMAL);
                        dismiss();
                        break;
                    case R.id.large:
                        if (mChangeTextSizeListener != null)
                            mChangeTextSizeListener.onChaneTextSize(SettingsUtils.TEXT_SIZE_LARGE);
                        dismiss();
                        break;
                    case R.id.huge:
                        if (mChangeTextSizeListener != null)
                            mChangeTextSizeListener.onChaneTextSize(SettingsUtils.TEXT_SIZE_HUGE);
                        dismiss();
                        break;
                }

            }
        });
    }
}
