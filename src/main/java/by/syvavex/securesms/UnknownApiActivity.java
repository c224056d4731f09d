/*
 * Asks the user to update the app once storage is open, opens the update link in a viewer on
 * agreement, and closes on either answer.
 */
package by.syvavex.securesms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import by.syvavex.securesms.utils.UiUtils;

/***
 * Offers the user to update the application
 * 
 *
 */
public class UnknownApiActivity extends BaseSecureActivity implements UiUtils.OnOkButtonClickListener,UiUtils.OnCancelClickListener{

	/**
	 * Checked in onOkButtonClicked, so only this dialog's OK opens the link.
	 */
	private static final int UPDATE_DIALOG = 33;
	
	public static Intent newInstance(Context context){
		return new Intent(context, UnknownApiActivity.class);
	}
	

	@Override
	protected void onStorageOpened(Bundle savedInstanceState) {
		
		// Shown from onStorageOpened, so the prompt appears only after the base class reports
		// storage opened.
		UiUtils.showOkCancelDialog(this, getSupportFragmentManager(), -1, getString(R.string.update_app_dilog_text), R.string.Yes, R.string.no, UPDATE_DIALOG);
	}

	@Override
	public void onOkButtonClicked(int requestCode, Bundle results) {
		if(requestCode == UPDATE_DIALOG){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.update_link))));
			UnknownApiActivity.this.finish();
		}
	}

	@Override
	public void onCancelButtonClicked(int requestCode) {
		finish();
	}
	
	

}
