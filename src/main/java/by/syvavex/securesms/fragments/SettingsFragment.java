/*
 * Settings screen. Its checkboxes write straight to SettingsUtils, and its buttons either go to
 * activity listeners or open nested dialog fragments for export, import and PIN length. The export
 * and import dialogs ask for a password and then run a DatabaseFIOHelper runnable on a new thread.
 * This fragment is their ExportImportListener when the activity is not: it shows a progress dialog
 * in onPreExecute and dismisses it when the worker reports success or error. For import,
 * onActivityResult records the picked file, and onResume opens the password dialog.
 */
package by.syvavex.securesms.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import by.syvavex.securesms.ChangePasswordListener;
import by.syvavex.securesms.EditContactActivity;
import by.syvavex.securesms.KeyGenerationListener;
import by.syvavex.securesms.R;
import by.syvavex.securesms.dialogs.ResetPinCodeDialog;
import by.syvavex.securesms.utils.SettingsUtils;
import by.syvavex.securesms.utils.UiUtils;
import by.syvavex.securesms.utils.importer.DatabaseFIOHelper;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Implements ExportImportListener so the nested export and import dialogs, which fall back to
 * their parent fragment, can report progress here.
 */
public class SettingsFragment extends Fragment implements DatabaseFIOHelper.ExportImportListener, View.OnClickListener {
    /**
     * Request code of the file chooser, matched again in onActivityResult.
     */
    private static final int FILE_SELECT_CODE = 100;
    /**
     * Set only when the host activity implements ChangePasswordListener.
     */
    private ChangePasswordListener changePasswordListener;
    /**
     * Set only when the host activity implements KeyGenerationListener.
     */
    private KeyGenerationListener keyGenerationListener;
    private ViewHolder mViewHolder;
    /**
     * Together with mImportPath, carries a picked import file from onActivityResult to onResume.
     */
    private boolean mIsStartImport;
    /**
     * Progress dialog created in onPreExecute and dismissed on a worker result or when the view is
     * destroyed.
     */
    private ProgressDialog mDialog;
    private String mImportPath;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both listeners are optional, and each is set on its own only if the activity implements
        // that interface.
        if (activity instanceof KeyGenerationListener) {
            keyGenerationListener = (KeyGenerationListener) activity;
        }

        if (activity instanceof ChangePasswordListener) {
            changePasswordListener = (ChangePasswordListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewHolder = new ViewHolder(view);

        // The encryption checkbox is always hidden, but the view holder still keeps its reference.
        mViewHolder.enableEncryption.setVisibility(View.GONE);

        mViewHolder.changeKeypair.setOnClickListener(this);
        mViewHolder.changePassword.setOnClickListener(this);
        mViewHolder.changePinLength.setOnClickListener(this);
        mViewHolder.exportButton.setOnClickListener(this);
        mViewHolder.importButton.setOnClickListener(this);
        mViewHolder.changeMyPhoto.setOnClickListener(this);
        mViewHolder.changeFontSize.setOnClickListener(this);

        // The saved state is applied before the listener is attached, so this initial setChecked
        // does not trigger a write back to the settings.
        mViewHolder.enableDelivery.setChecked(SettingsUtils.isDeliveryEnabled(getActivity()));
        mViewHolder.enableDelivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsUtils.setDeliveryEnabled(getActivity(), isChecked);
            }
        });

        mViewHolder.enableNotificationSound.setChecked(SettingsUtils.isNotificationSoundEnabled(getActivity()));
        mViewHolder.enableNotificationSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsUtils.setIsNotificationSoundEnabled(getActivity(), isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing the clicked view with each control in the view holder. Key pair
        // and password changes go to the activity listeners; the other actions stay in this
        // fragment or its dialogs.
        if (v == mViewHolder.changeKeypair) {
            keyGenerationListener.onKeyGenerationClicked();
        } else  if (v == mViewHolder.changePassword) {
            changePasswordListener.onChangePasswordClicked();
        } else if (v == mViewHolder.exportButton) {
            onExportClicked();
        } else if (v == mViewHolder.importButton) {
            onImportClicked();
        } else if (v == mViewHolder.changePinLength) {
            onPinCodeLengthChangeClicked();
        } else if (v == mViewHolder.changeFontSize) {
            UiUtils.showChangeTextSizeDialog(getActivity());
        } else if (v == mViewHolder.changeMyPhoto) {
            // Opens EditContactActivity with the fixed id "1" as a string and the two flags given
            // here.
            Intent intent = EditContactActivity.newInstance(getActivity(),
                    Long.toString(1L), false, true);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FILE_SELECT_CODE:
                // A cancelled pick leaves the pending-import state untouched. Only the URI is
                // recorded here; the import dialog is opened from onResume, once the fragment is
                // resumed and can commit transactions.
                if (resultCode == Activity.RESULT_OK) {
                    mImportPath = data.getData().toString();
                    mIsStartImport = true;
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending import is consumed once: the state is cleared after the dialog is shown, so
        // a later resume does not open it again.
        if (mIsStartImport) {
            startImport(mImportPath);
            mImportPath = null;
            mIsStartImport = false;
        }
    }


    /**
     * Any import dialog already registered under TAG is removed first, so only one is present.
     * commitAllowingStateLoss lets the removal go through even after the state has been saved. The
     * new dialog gets the URI through its arguments, which its onCreate requires.
     */
    private void startImport(String path) {
        Bundle args = new Bundle();
        args.putString(ImportDialogFragment.ARG_PATH, path);
        DialogFragment dialog = (DialogFragment) getChildFragmentManager()
                .findFragmentByTag(ImportDialogFragment.TAG);
        if (dialog != null) {
            getChildFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
        }
        dialog = new ImportDialogFragment();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), ImportDialogFragment.TAG);
    }

    private void onImportClicked() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The chooser wraps the intent so the user picks an app. When no app can handle it, the
        // catch shows a toast instead of failing.
        intent.setType("file/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_database_file)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), getString(R.string.no_file_manager_is_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Export starts with the password dialog; no progress is shown until a directory has been
     * chosen.
     */
    private void onExportClicked() {
        DialogFragment dialog = new ExportDialogFragment();
        dialog.show(getChildFragmentManager(), ExportDialogFragment.TAG);
    }

    private void onPinCodeLengthChangeClicked() {
        DialogFragment dialog = new SetPincodeLengthDialogFragment();
        dialog.show(getChildFragmentManager(), SetPincodeLengthDialogFragment.TAG);
    }

    /**
     * Dropping the holder and dismissing any progress dialog keeps neither one tied to a destroyed
     * view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewHolder = null;
        dismissProgressDialog();
    }

    @Override
    public void onSuccess(final String message) {
        // Called from the export/import worker thread, so the dismiss and toast are posted to the
        // UI thread. Nothing is shown if the fragment is detached when the worker reports.
        if (getActivity() != null) {
            FragmentActivity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Uses the same threading as onSuccess. The toast always shows the wrong-password-or-file
     * message, whatever the cause of the error.
     */
    @Override
    public void onError() {
        if (getActivity() != null) {
            FragmentActivity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    Toast.makeText(activity, activity.getString(R.string.wrong_pswd_or_file), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The dialogs call this on the UI thread just before they start the worker thread, so the
     * progress dialog is already visible when the work begins. Each call replaces mDialog.
     */
    @Override
    public void onPreExecute() {
        mDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loadign_label));
    }

    /**
     * The isShowing check makes repeated calls harmless, for example a worker result followed by
     * onDestroyView.
     */
    private void dismissProgressDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Export flow: the user enters a password and confirms it, picks a target directory, and the
     * export then runs on a new thread.
     */
    public static class ExportDialogFragment extends DialogFragment
            implements DirectoryChooserFragment.OnFragmentInteractionListener {
        /**
         * Tag under which SettingsFragment shows this dialog in its child fragment manager.
         */
        public static final String TAG = ExportDialogFragment.class.getSimpleName();

        private DatabaseFIOHelper.ExportImportListener mListener;
        private DirectoryChooserFragment mDialog;
        /**
         * Holds the password between the OK click and the directory choice; it is cleared once the
         * export thread has been started.
         */
        private String password;
        /**
         * Length threshold for the quality label: fewer than 8 characters shows "too short", and 8
         * or more shows "strong".
         */
        public static final int PASS_QULITY_LENGTH_BORDER = 8;

        /**
         * The listener is looked up on the activity first, then on the parent fragment. Attaching
         * without either fails.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof DatabaseFIOHelper.ExportImportListener) {
                mListener = (DatabaseFIOHelper.ExportImportListener) activity;
            } else if (getParentFragment() instanceof DatabaseFIOHelper.ExportImportListener) {
                mListener = (DatabaseFIOHelper.ExportImportListener) getParentFragment();
            } else {
                throw new RuntimeException("Parent should implement ExportImportListener");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_export, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.enter_a_password_to_encrypt)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            }
                    )
                    .create();
            // The dialog is shown here so that getButton returns the real button. Replacing its
            // listener keeps the dialog open when the passwords differ, where the builder's
            // listener would close it.
            alertDialog.show();

            //overriding positive btn to suppress auto dismiss
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText passwordEditText = (EditText) view.findViewById(R.id.password);
                    EditText repeatPasswordEditText = (EditText) view.findViewById(R.id.repeatPassword);

                    // Export goes ahead only when both fields hold the same text; otherwise a
                    // toast is shown and the dialog stays open.
                    if (!passwordEditText.getText().toString().equals(repeatPasswordEditText.getText().toString())) {
                        Toast.makeText(getActivity(), R.string.passwords_should_be_equal, Toast.LENGTH_LONG).show();
                    } else {
                        startExport(passwordEditText.getText().toString());
                    }
                }
            });



            final TextView passQuality = (TextView) view.findViewById(R.id.passQuality);
            final EditText passwordEditText = (EditText) view.findViewById(R.id.password);
            final String textTooShort = getResources().getString(R.string.too_short);
            final String textStrong = getResources().getString(R.string.strong);
            final int colorGray = getResources().getColor(R.color.gray);
            final int colorGreen = getResources().getColor(R.color.green);

            passwordEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                // Example: 5 characters shows a gray "too short", 8 characters shows a green
                // "strong", and 0 characters hides the label as INVISIBLE, which keeps its layout
                // space.
                @Override
                public void afterTextChanged(Editable s) {
                    if(s.length() > 0 && s.length() < PASS_QULITY_LENGTH_BORDER) {
                        passQuality.setVisibility(View.VISIBLE);
                        passQuality.setTextColor(colorGray);
                        passQuality.setText(textTooShort);
                    } else if(s.length() > 0 && s.length() >= PASS_QULITY_LENGTH_BORDER) {
                        passQuality.setVisibility(View.VISIBLE);
                        passQuality.setTextColor(colorGreen);
                        passQuality.setText(textStrong);
                    } else {
                        passQuality.setVisibility(View.INVISIBLE);
                    }
                }
            });

            return alertDialog;
        }

        /**
         * Stores the password for onSelectDirectory, tries to create a folder named after the app
         * under external storage, and then opens DirectoryChooserFragment with that folder as the
         * initial path.
         */
        private void startExport(String password) {
            this.password = password;

            String appFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name);

            File destinationFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    getString(R.string.app_name));
            try {
                if (!destinationFile.exists()
                        || destinationFile.exists() && !destinationFile.getCanonicalFile().isDirectory()) {
                    destinationFile.mkdir();
                }
            } catch (IOException e) {
                // If the canonical path cannot be resolved, the error is only printed and the
                // chooser still opens.
                e.printStackTrace();
            }

            mDialog = DirectoryChooserFragment.newInstance("not used", appFolderPath);
            mDialog.show(getChildFragmentManager(), DirectoryChooserFragment.class.getSimpleName());
        }

        /**
         * The progress dialog is shown before the thread starts. The runnable receives the
         * context, app name, password, chosen path and listener. The field is nulled after this
         * hand-off, and dismiss closes the export dialog.
         */
        @Override
        public void onSelectDirectory(@Nonnull String path) {
            mListener.onPreExecute();
            new Thread(new DatabaseFIOHelper.ExportRunnable(getActivity(), getString(R.string.app_name), password,
                    path, mListener)).start();
            password = null;
            dismiss();
        }

        /**
         * Cancelling the chooser closes both the chooser and the export dialog.
         */
        @Override
        public void onCancelChooser() {
            mDialog.dismiss();
            dismiss();
        }
    }

    /**
     * Import flow. It takes the selected file's URI from its arguments, asks for the password and
     * runs the import on a new thread.
     */
    public static class ImportDialogFragment extends DialogFragment {
        /**
         * Tag that startImport uses both to find an earlier import dialog and to show the new one.
         */
        public static final String TAG = ImportDialogFragment.class.getSimpleName();
        public static final String ARG_PATH = "path";

        private DatabaseFIOHelper.ExportImportListener mListener;
        private String mPath;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof DatabaseFIOHelper.ExportImportListener) {
                mListener = (DatabaseFIOHelper.ExportImportListener) activity;
            } else if (getParentFragment() instanceof DatabaseFIOHelper.ExportImportListener) {
                mListener = (DatabaseFIOHelper.ExportImportListener) getParentFragment();
            } else {
                throw new RuntimeException("Parent should implement ExportImportListener");
            }
        }

        /**
         * Without arguments the dialog cannot know the file, so a null or empty bundle is rejected
         * here, before the dialog is built.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle arguments = getArguments();
            if (arguments == null || arguments.isEmpty()){
                throw new IllegalArgumentException("Path arg is required");
            }

            mPath = arguments.getString(ARG_PATH);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_import, null);
            // On OK, only an empty password is rejected. startImport runs before dismiss, while
            // the fragment is still attached, so that getActivity and getString inside it still
            // resolve.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.enter_a_password_to_encrypt)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText passwordEditText = (EditText) view.findViewById(R.id.password);

                            if (passwordEditText.getText().toString().length() == 0) {
                                Toast.makeText(getActivity(), "The password could not be empty.", Toast.LENGTH_LONG).show();
                            } else {
                                startImport(passwordEditText.getText().toString());
                                dismiss();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            }
                    )
                    .create();
        }

        /**
         * Shows progress through the listener, then runs the import on a new thread with the URI
         * string taken from the arguments.
         */
        private void startImport(String password) {
            mListener.onPreExecute();
            new Thread(new DatabaseFIOHelper.ImportRunnable(getActivity(), getString(R.string.app_name), password,
                    mListener, mPath)).start();
        }
    }

    /**
     * Lets the user enter a new PIN length; only a value within the SettingsUtils limits reaches
     * the listener.
     */
    public static class SetPincodeLengthDialogFragment extends DialogFragment {
        public static final String TAG = SetPincodeLengthDialogFragment.class.getSimpleName();
        /**
         * Found on the activity first, then on the parent fragment; attaching without either
         * fails.
         */
        private ResetPinCodeDialog.OnPinLengthChangeListener mListener;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof ResetPinCodeDialog.OnPinLengthChangeListener) {
                mListener = (ResetPinCodeDialog.OnPinLengthChangeListener) activity;
            } else if (getParentFragment() instanceof ResetPinCodeDialog.OnPinLengthChangeListener) {
                mListener = (ResetPinCodeDialog.OnPinLengthChangeListener) getParentFragment();
            } else {
                throw new RuntimeException("Parent should implement ResetPinCodeDialog.OnPinLengthChangeListener");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_pin_length, null);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.set_pin_length)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            }
                    )
                    .create();
            // Shown before getButton for the same reason as in the export dialog: the replaced OK
            // listener keeps the dialog open on invalid input.
            dialog.show();

            EditText pinLength = (EditText) view.findViewById(R.id.pinLength);
            // The field is prefilled with the current length and the cursor is placed after it, so
            // typing replaces or extends it directly.
            String pinLengthValue = Integer.toString(SettingsUtils.getPinLength(getActivity()));
            pinLength.setText(pinLengthValue);
            pinLength.setSelection(pinLengthValue.length());

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText pinLength = (EditText) view.findViewById(R.id.pinLength);
                    String pinLenString = pinLength.getText().toString();

                    int pinCodeLength;
                    try {
                        // Text that is not an integer, including an empty field, shows a toast and
                        // returns with the dialog still open.
                        pinCodeLength = Integer.parseInt(pinLenString);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), "Not valid value for pin code length", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // MIN_PIN_LENGTH and MAX_PIN_LENGTH are both inclusive: values outside the
                    // range show a message naming the limit, and only a value inside it is passed
                    // on and closes the dialog.
                    if (pinCodeLength < SettingsUtils.MIN_PIN_LENGTH) {
                        Toast.makeText(getActivity(), getString(R.string.min_pin_length_error, SettingsUtils.MIN_PIN_LENGTH),
                                Toast.LENGTH_LONG).show();
                    } else if (pinCodeLength > SettingsUtils.MAX_PIN_LENGTH) {
                        Toast.makeText(getActivity(), getString(R.string.max_pin_length_error, SettingsUtils.MAX_PIN_LENGTH),
                                Toast.LENGTH_LONG).show();
                    } else {
                        mListener.OnPinLengthChanged(pinCodeLength);
                        dismiss();
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Looks up the settings controls once per created view; onDestroyView releases it.
     */
    private static final class ViewHolder {
        private final Button changeMyPhoto;
        private final Button changeFontSize;
        private final Button changePassword;
        private final Button changeKeypair;
        private final Button changePinLength;
        private final Button importButton;
        private final Button exportButton;
        private final CheckBox enableEncryption;
        private final CheckBox enableDelivery;
        private final CheckBox enableNotificationSound;

        private ViewHolder(View view) {
            changeMyPhoto = (Button) view.findViewById(R.id.changeMyPhoto);
            changeFontSize = (Button) view.findViewById(R.id.changeFontSize);
            changePassword = (Button) view.findViewById(R.id.changePassword);
            changeKeypair = (Button) view.findViewById(R.id.changeKeyPair);
            changePinLength = (Button) view.findViewById(R.id.changePinLength);
            importButton = (Button) view.findViewById(R.id.importButton);
            exportButton = (Button) view.findViewById(R.id.exportButton);
            enableEncryption = (CheckBox) view.findViewById(R.id.enableEncryption);
            enableDelivery = (CheckBox) view.findViewById(R.id.enableDelivery);
            enableNotificationSound = (CheckBox) view.findViewById(R.id.enableNotificationSound);
        }
    }
}
