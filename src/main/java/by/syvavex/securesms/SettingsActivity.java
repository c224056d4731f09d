/*
 * Settings screen that adds the settings fragment once secure storage is open, then handles its
 * callbacks. Generating keys runs KeyGenerationTask in the background behind a cancelable progress
 * dialog. The task saves the new RSA pair and then, if any contacts with public keys exist, asks
 * whether to send the new keys to all of them. Yes sends this device's public key and a fresh AES
 * key to each contact and stores that key. No clears each contact's sent flag. PIN length and text
 * size changes are stored through SettingsUtils.
 */
package by.syvavex.securesms;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import by.syvavex.securesms.dialogs.ChangeTextSizeDialog;
import by.syvavex.securesms.dialogs.ResetPinCodeDialog;
import by.syvavex.securesms.entity.ContactItem;
import by.syvavex.securesms.fragments.SettingsFragment;
import by.syvavex.securesms.utils.ContactsUtils;
import by.syvavex.securesms.utils.CryptException;
import by.syvavex.securesms.utils.DatabaseUtils;
import by.syvavex.securesms.utils.JavaCrypt;
import by.syvavex.securesms.utils.SettingsUtils;
import by.syvavex.securesms.utils.UiUtils;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

public class SettingsActivity extends BaseSecureActivity implements KeyGenerationListener, ChangePasswordListener,
		ResetPinCodeDialog.OnResetPinListener, UiUtils.OnOkButtonClickListener, UiUtils.OnCancelClickListener,
		ResetPinCodeDialog.OnPinLengthChangeListener, ChangeTextSizeDialog.OnChangeTextSizeListener {

	/**
	 * Shown while keys are generated; the task gets the same instance and dismisses it in
	 * onPostExecute.
	 */
	private ProgressDialog dialog;
	/**
	 * Kept in a field so the progress dialog's cancel listener can stop the running generation.
	 */
	private AsyncTask<Void, Void, KeyPair> mKeyGenerationTask;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout supplies the contactFrame container that onStorageOpened fills with the
		// settings fragment.
		setContentView(R.layout.activity_with_frame);
	}

	@Override
	protected void onStorageOpened(Bundle savedInstanceState) {
		// The title joins the settings label, a space, the version prefix and the package's
		// version name.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);

		String version = getAppVersion();
		actionBar.setTitle(getString(R.string.action_settings) + " "
				+ getString(R.string.version_prefix) + version);

		// Only a fresh start adds the fragment; after recreation the fragment manager restores the
		// existing one, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.contactFrame, new SettingsFragment(),
							SettingsFragment.class.getName()).commit();
		}
	}

	/**
	 * Looks up this package's own PackageInfo; a lookup exception is only printed.
	 */
	private String getAppVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return pInfo.versionName;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and clears
			// activities above it instead of starting a new copy.
			Intent intent = NavUtils.getParentActivityIntent(this);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NavUtils.navigateUpTo(this, intent);
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	public void onKeyGenerationClicked() {
		// Indeterminate and cancelable, so back or an outside touch triggers the cancel listener
		// below.
		dialog = ProgressDialog.show(this, "",
				getString(R.string.generating_new_key), true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A cancelled AsyncTask skips onPostExecute, so the send-to-contacts prompt never
				// appears after a cancel.
				mKeyGenerationTask.cancel(true);
				Toast.makeText(SettingsActivity.this,
						getString(R.string.new_keys_generation_canceled),
						Toast.LENGTH_LONG).show();
			}
		});

		mKeyGenerationTask = new KeyGenerationTask(this, dialog);
		mKeyGenerationTask.execute();
	}

	@Override
	public void onChangePasswordClicked() {
		// Opens the reset dialog sized to the stored PIN length.
		UiUtils.showResetPinCodeDialog(this, SettingsUtils.getPinLength(this));
	}

	@Override
	public void OnGetPinSuccessfully(String pin) {
		// Only the length is stored here; it sizes the dialog the next time it opens.
		SettingsUtils.setPinLength(this, pin.length());
	}

	@Override
	public void onFailed() {
		finish();
	}

	@Override
	public void OnPinLengthChanged(int newPinCodeLength) {
		// Reopens the dialog so its entry fields match the newly chosen length.
		UiUtils.showResetPinCodeDialog(this, newPinCodeLength);
	}

	@Override
	public void onOkButtonClicked(int code, Bundle results) {
		// Contacts are read off the main thread; sendKeysToContacts then moves the sending back to
		// the UI thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<ContactItem> contacts = ContactsUtils
						.getAllPublicContacts(SettingsActivity.this);
				sendKeysToContacts(contacts);
			}
		});
		thread.start();

	}

	/**
	 * For each contact: sends the own public key as KEY_REPLY_P, makes a new AES key, encrypts it
	 * with the contact's hex-decoded public key, sends it as KEY_REPLY_S, and stores the same key
	 * as hex on the contact. This keeps the stored key equal to the one sent. A null broadcast
	 * means no delivery callbacks.
	 */
	private void sendKeysToContacts(final List<ContactItem> contacts) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				CommunicationApi api = (CommunicationApi) getApplication();
				// Loads the public key that KeyGenerationTask has just saved.
				PublicKey myPablicKey = DatabaseUtils.loadPublicKey(SettingsActivity.this);
				for (ContactItem contactItem : contacts) {
					api.sendPKeyRespond(contactItem.getUniquePhoneNumber(), myPablicKey.getEncoded(), null);
					SecretKey skey = JavaCrypt.generateAESKey();
					api.sendSKey(contactItem.getUniquePhoneNumber(), skey.getEncoded(), DatabaseUtils.getPubicKeyFromBytes(JavaCrypt.fromHex(contactItem.getPublicKey())), null);
					contactItem.setsKey(JavaCrypt.toHex(skey.getEncoded()));
					DatabaseUtils.updateContact(SettingsActivity.this, contactItem);
				}
			}
		});

	}

	@Override
	public void onCancelButtonClicked(int code) {
		// Declining marks every public contact as not yet sent the key, and saves that in the
		// database.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<ContactItem> contacts = ContactsUtils
						.getAllPublicContacts(SettingsActivity.this);
				for (ContactItem contactItem : contacts) {
					contactItem.setPublicSent(false);
					DatabaseUtils.updateContact(SettingsActivity.this, contactItem);
				}
			}
		});
		thread.start();
	}

	/**
	 * Static, so it holds the activity only through the explicit receiver field and not through a
	 * hidden outer reference.
	 */
	private static final class KeyGenerationTask extends
			AsyncTask<Void, Void, KeyPair> {
		private final ProgressDialog dialog;
		private final SettingsActivity receiver;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible on the main thread.
		 */
		private List<ContactItem> contacts;

		private KeyGenerationTask(SettingsActivity receiver,
				ProgressDialog dialog) {
			this.dialog = dialog;
			this.receiver = receiver;
		}

		@Override
		protected KeyPair doInBackground(Void... params) {
			// A failed generation returns null and keeps the stored pair; contacts are still
			// fetched either way.
			KeyPair pair = doKeyGeneration();
			if (pair != null) {
				DatabaseUtils.saveKeyPair(receiver, pair, new Date(System.currentTimeMillis()));
			}
			contacts = ContactsUtils.getAllPublicContacts(receiver);
			return pair;
		}

		@Override
		protected void onPostExecute(KeyPair pair) {
			super.onPostExecute(pair);
			dialog.dismiss();
			// The prompt needs at least one contact; the answer arrives at the receiver's
			// onOkButtonClicked or onCancelButtonClicked.
			if (contacts.size() > 0) {
				UiUtils.showOkCancelDialog(receiver,
						receiver.getSupportFragmentManager(), -1,
						receiver.getString(R.string.new_generated_keys_to_all_contacts),
						R.string.Yes,
						R.string.no,
						-1);
			}
		}

		/**
		 * Builds an RSA pair of SettingsUtils.RSA_KEY_LEN bits; a CryptException is printed and
		 * yields null.
		 */
		private KeyPair doKeyGeneration() {
			KeyPair pair = null;
			try {
				pair = JavaCrypt.generateKeyPair(SettingsUtils.RSA_KEY_LEN);
			} catch (CryptException e) {
				e.printStackTrace();
			}
			return pair;
		}
	}

	@Override
	public void onChaneTextSize(int textSize) {
		// Stores the chosen text size style.
		SettingsUtils.setTextSizeStyle(this, textSize);
	}

}
