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

/**
 * Dialog offering the two message types: 0 encrypted, 1 self-destructing. The choice is reported
 * to the activity passed in, but only when that activity implements OnChangeMessageTypeListener.
 */
public class ChangeMessageTypeDialog extends Dialog {
    public interface OnChangeMessageTypeListener {
        void onChangeMessageType(int type);
    }

    private OnChangeMessageTypeListener mChangeMessageTypeListener;

    private final int messageType;

    public ChangeMessageTypeDialog(Activity activity) {
        super(activity);
        if (activity instanceof OnChangeMessageTypeListener)
            mChangeMessageTypeListener = (OnChangeMessageTypeListener) activity;
        messageType = SettingsUtils.getMessageType(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_message_type);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Preselected before the listener is attached, so showing the stored type reports nothing.
        RadioButton current = (RadioButton) findViewById(messageType == SettingsUtils.MESSAGE_TYPE_CONSUMING ? R.id.self_destructing : R.id.encrypted);
        current.setChecked(true);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mChangeMessageTypeListener.onChangeMessageType(checkedId == R.id.self_destructing
                        ? SettingsUtils.MESSAGE_TYPE_CONSUMING : SettingsUtils.MESSAGE_TYPE_ENCRYPTED);
                dismiss();
            }
        });
    }
}
