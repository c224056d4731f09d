/*
 * Holds shared UI helpers: showing the app's dialogs, posting and cancelling new-message
 * notifications, and hiding or showing the soft keyboard. sendNotification puts a random
 * notification id into the tap intent under ARGS_NOTIFICATION_ID and sets the action
 * ACTION_INCOMMING_NOTIFICATION when it builds the intent itself. cancelNotification reads both
 * back from the intent that launched an activity and removes the same notification. The dialog
 * helpers use generic bounds, so at compile time the caller must be an activity that also
 * implements each dialog's callback interfaces.
 */
package by.syvavex.securesms.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import by.syvavex.securesms.MainActivity;
import by.syvavex.securesms.R;
import by.syvavex.securesms.SmsApplication;
import by.syvavex.securesms.SplashActivity;
import by.syvavex.securesms.dialogs.ChangeMessageTypeDialog;
import by.syvavex.securesms.dialogs.ChangeTextSizeDialog;
import by.syvavex.securesms.dialogs.EnterPinDialog;
import by.syvavex.securesms.dialogs.OkCancelDialogFragment;
import by.syvavex.securesms.dialogs.ResetPinCodeDialog;
import by.syvavex.securesms.dialogs.SetPinCodeDialog;

import java.util.UUID;

public class UiUtils {

	/**
	 * Part of the type bound on receivers of the set-PIN and enter-PIN dialogs.
	 */
	public interface OnDismissListener{
		public void onDismissed();
	}

	public static final String ARGS_NOTIFICATION_ID = "notification_id";
	public static final String ACTION_INCOMMING_NOTIFICATION = "incomming_notifications";

    /**
     * dialogCode tells the receiver which dialog was confirmed; args carries the Bundle given to
     * the dialog.
     */
    public interface OnOkButtonClickListener{
		public void onOkButtonClicked(int dialogCode, Bundle args);
	}

	public interface OnCancelClickListener{
		public void onCancelButtonClicked(int dialogCode);
	}

	/**
	 * Fragment tag shared by the set, enter and reset PIN dialogs, so all three are shown under
	 * the same tag.
	 */
	public static final String SET_PIN_DIALOG = "set_pin_dialog";

	public static final String CHANGE_TEXT_SIZE_DIALOG = "change_text_size_dialog";

	/**
	 * Only the receiver's fragment manager is used here; the bounds make the caller implement the
	 * listener interfaces.
	 */
	public static <T extends FragmentActivity & SetPinCodeDialog.OnSetPinCodeListener & OnDismissListener> void showSetPinCodeDialog(T reciever){
		SetPinCodeDialog dialog = SetPinCodeDialog.newInstance();
		dialog.show(reciever.getSupportFragmentManager(), SET_PIN_DIALOG);
	}

	/**
	 * Unlike the PIN dialogs, this dialog is built from the activity and shows itself rather than
	 * going through the fragment manager.
	 */
	public static <T extends FragmentActivity> void showChangeTextSizeDialog(T reciever){
		ChangeTextSizeDialog dialog = new ChangeTextSizeDialog(reciever);
		dialog.show();
	}

	public static <T extends FragmentActivity & ChangeMessageTypeDialog.OnChangeMessageTypeListener> void showChangeMessageTypeDialog(T reciever){
        ChangeMessageTypeDialog dialog = new ChangeMessageTypeDialog(reciever);
        dialog.show();
    }

	public static <T extends FragmentActivity & EnterPinDialog.OnGetPinListener & OnDismissListener> void showEnterPinCodeDialog(T reciever){
		EnterPinDialog dialog = EnterPinDialog.newInstance();
		dialog.show(reciever.getSupportFragmentManager(), SET_PIN_DIALOG);
	}

	public static <T extends FragmentActivity & ResetPinCodeDialog.OnResetPinListener> void showResetPinCodeDialog(T reciever, int newPinCodeLength){
		ResetPinCodeDialog dialog = ResetPinCodeDialog.newInstance(newPinCodeLength);
		dialog.show(reciever.getSupportFragmentManager(), SET_PIN_DIALOG);
	}

	/**
	 * The receiver is not handed to the dialog; it only fixes the listener bounds. Passes -1 as
	 * the checkbox resource and null caller args, which the other overload lets the caller supply.
	 */
	public static <T extends OnOkButtonClickListener &
			OnCancelClickListener> DialogFragment showOkCancelDialog(
            T reciever, FragmentManager fragmentManager,
            int headerRes, String textRes, int okBtnRes, int cancelBtnRes, int dialogCode) {

		OkCancelDialogFragment dialog = OkCancelDialogFragment.newInstance(headerRes, textRes, okBtnRes, cancelBtnRes, -1, dialogCode, null);
        // Both overloads use the tag "Ok_cancel" and return the dialog so the caller can keep a
        // handle on it.
        dialog.show(fragmentManager, "Ok_cancel");
        return dialog;
    }

	public static <T extends
            OnOkButtonClickListener & OnCancelClickListener> DialogFragment showOkCancelDialog(
            T reciever, FragmentManager fragmentManager,
			int headerRes, String textRes, int okBtnRes, int cancelBtnRes, int checkboxRes,
            int dialogCode, Bundle callerArgs){

		OkCancelDialogFragment dialog = OkCancelDialogFragment.newInstance(headerRes, textRes, okBtnRes, cancelBtnRes, checkboxRes, dialogCode, callerArgs);
		dialog.show(fragmentManager, "Ok_cancel");
        return dialog;
	}
	
	/**
	 * Throws IllegalArgumentException for null or empty content, and falls back to the default
	 * contact drawable when no contact icon is given.
	 */
	public static void sendNotification(Context context, String notificationContent, Bitmap icContact, Intent startIntent) {
		if(TextUtils.isEmpty(notificationContent)){
			throw new IllegalArgumentException();
		}
		Bitmap largeIcon = icContact;
		if(largeIcon == null){
			largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_def_contact);	
		}
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_app)
        	.setLargeIcon(largeIcon)
        	.setContentTitle(context.getString(R.string.new_message))
        	.setContentText(notificationContent);

        // Sound follows the user setting; setSound(null) posts the notification silently.
        if(SettingsUtils.isNotificationSoundEnabled(context)) {
			notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
		} else {
			notificationBuilder.setSound(null);
		}
		
		// Priority is set only on Jelly Bean and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		}

		// A default intent opens MainActivity while the app is running and SplashActivity
		// otherwise. The action and CLEAR_TOP are set only on this default intent, so a
		// caller-supplied intent is not matched by cancelNotification unless it carries that
		// action.
		if (startIntent == null) {
			if (SmsApplication.isAppRunning) {
				startIntent = new Intent(context, MainActivity.class);
			} else {
				startIntent = new Intent(context, SplashActivity.class);
			}
			startIntent.setAction(ACTION_INCOMMING_NOTIFICATION);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// The id is the UUID's high 64 bits cut to an int. It serves as both the notification id
		// and the PendingIntent request code, so each notification gets its own pending intent
		// instead of FLAG_UPDATE_CURRENT overwriting the extras of an earlier one.
		int notifyId = (int) UUID.randomUUID().getMostSignificantBits();
		startIntent.putExtra(ARGS_NOTIFICATION_ID, notifyId);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(startIntent);

		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notifyId,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotifyMgr = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(notifyId, notificationBuilder.build());
	}

	/**
	 * Does nothing unless the intent has extras and the notification action. Bundle.getInt gives 0
	 * when the id key is absent.
	 */
	public static void cancelNotification(Context context, Intent intent) {

		if (intent != null && intent.getExtras() != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(UiUtils.ACTION_INCOMMING_NOTIFICATION)) {
					NotificationManager mNotifyMgr = (NotificationManager)
							context.getSystemService(Context.NOTIFICATION_SERVICE);

					int notifyId = intent.getExtras().getInt(UiUtils.ARGS_NOTIFICATION_ID);
					mNotifyMgr.cancel(notifyId);
				}
			}
		}
	}

	/**
	 * Takes the window token from the activity's content root view.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		hideSoftKeyboard(activity.findViewById(android.R.id.content));
	}

	public static void hideSoftKeyboard(View rootView) {
		InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}

	/**
	 * The keyboard is requested only if the view actually takes focus; SHOW_IMPLICIT asks for it
	 * without forcing it.
	 */
	public static void showSoftKeyboard(final View view){
		if (view.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
