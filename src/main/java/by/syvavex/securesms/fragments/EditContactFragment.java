/*
 * Shows and edits one contact's first name, last name, phone and picture. The contact row is
 * loaded through a CursorLoader keyed by the contact id in the fragment arguments, and the loaded
 * item is reported to the host activity. Gallery picks, camera captures and crops come back as
 * activity results, which are posted as messages to pauseHandler. That handler is paused in
 * onCreate and onPause and resumed only when the secure provider reports a correct PIN, either in
 * onResume or in onStorageOpened. A chosen image is copied to one temp file, cropped, and then
 * saved encrypted twice: once at screen width and once as a thumbnail, each save updating the
 * contact's ImageItem row. Typed text is held in the saved* fields so that the next load does not
 * overwrite it.
 */
package by.syvavex.securesms.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import by.syvavex.securesms.EditContactActivity;
import by.syvavex.securesms.R;
import by.syvavex.securesms.database.DatabaseScheme;
import by.syvavex.securesms.database.SmsProviderHelper;
import by.syvavex.securesms.database.SmsSecureContentProvider;
import by.syvavex.securesms.entity.ContactItem;
import by.syvavex.securesms.entity.ImageItem;
import by.syvavex.securesms.misc.PauseHandler;
import by.syvavex.securesms.misc.PhoneIntlTextWatcher;
import by.syvavex.securesms.utils.BitmapUtils;
import by.syvavex.securesms.utils.ContactsUtils;
import by.syvavex.securesms.utils.DatabaseUtils;
import by.syvavex.securesms.utils.FileUtils;
import by.syvavex.securesms.utils.JavaCrypt;
import by.syvavex.securesms.utils.LogUtil;
import by.syvavex.securesms.utils.ScreenUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The host activity must implement OnContactLoaded, because onAttach throws ClassCastException
 * otherwise.
 */
public class EditContactFragment extends Fragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Argument flag read by isContactInfoPredicted, defaulting to false; when true, onLoadFinished
	 * looks the phone number up in the device contacts and may take the names from the match.
	 */
	public static final String EXTRA_IS_INFO_PREDICTED = "EXTRA_IS_INFO_PREDICTED";

	/**
	 * Passed to restartLoader in onActivityCreated; onCreateLoader ignores the id and always
	 * builds the contact query.
	 */
	private static final int CONTACT_ITEM_LOADER_ID = 1011;

	/**
	 * These request codes are matched in onActivityResult to choose which pauseHandler message to
	 * send.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 2;

	public static final int REQUEST_CODE_CROP_IMAGE = 121;

	private static final int SELECT_PHOTO = 100;

	/**
	 * Set in onViewCreated and cleared in onDestroyView, so getName, getLastName, getPhone and
	 * onSaveInstanceState rely on the view existing.
	 */
	private ViewHolder mViewHolder;
	/**
	 * The attached activity itself, cast in onAttach.
	 */
	private OnContactLoaded mContactLoadedListener;

	public static final String KEY_CONTACT_ID = "key_contact_id";
	public static final String KEY_NAME = "KEY_NAME";
	public static final String KEY_LAST_NAME = "KEY_LAST_NAME";
	public static final String KEY_PHONE = "KEY_PHONE";

	/**
	 * When true, onViewCreated makes all three fields read-only and hides their clear buttons and
	 * underlines.
	 */
	public static final String KEY_IS_ME = "KEY_IS_ME";
	/**
	 * When true, the phone field is filled only if the stored number equals
	 * EditContactActivity.EMPTY_CONTACT_PHONE_NUMBER, and then with saved text or blank.
	 */
	public static final String KEY_IS_EMPTY_CONTACT = "KEY_IS_EMPTY_CONTACT";

	/**
	 * Capture, gallery copy and crop input all use this single file in the app files directory, so
	 * each new image overwrites the previous one.
	 */
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	public static final String TAG = EditContactFragment.class.getName();

	/**
	 * Null means the database value is shown. A non-null value overrides it for one load, and
	 * onLoadFinished resets it to null afterwards.
	 */
	private String savedName;

	private String savedLastName = null;

	private String savedPhoneNumber = null;

	/**
	 * Content URI handed to the camera as EXTRA_OUTPUT so the camera writes into mFileTemp.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Not kept in instance state, so handleTakePicture and handleSelectPhoto rebuild it from
	 * TEMP_PHOTO_FILE_NAME before using it.
	 */
	private File mFileTemp;

	/**
	 * Receives a copy of the loaded ContactItem each time onLoadFinished finds a row.
	 */
	public interface OnContactLoaded {
		void onContactLoaded(ContactItem contactItem);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With the fragment reference cleared, processMessage logs and drops any later message
		// instead of calling into a destroyed fragment.
		pauseHandler.setFragment(null);
	}

	/**
	 * Counterpart to the PIN check in onResume: once storage is opened it attaches this fragment
	 * to the handler and resumes it.
	 */
	public void onStorageOpened() {
		LogUtil.d("DATABASE OPENED2");
		pauseHandler.setFragment(EditContactFragment.this);
		pauseHandler.resume();
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the PIN is not yet correct, the handler stays paused here and is resumed later by
		// onStorageOpened.
		if (getScontactsContentProvider().isPinCorrect()) {
			LogUtil.d("DATABASE OPENED");
			pauseHandler.setFragment(EditContactFragment.this);
			pauseHandler.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.d("onPause");
		// Pausing here means image results arriving while the fragment is not resumed go to a
		// paused handler.
		pauseHandler.pause();
	}

	/**
	 * Acquires a client for the secure provider's authority and casts its in-process provider
	 * object to SmsProviderHelper. The client is released before returning; the returned value is
	 * the provider object itself, not the client.
	 */
	private SmsProviderHelper getScontactsContentProvider() {
		final ContentProviderClient contentProviderClient = getActivity()
				.getContentResolver().acquireContentProviderClient(
						SmsSecureContentProvider.AUTHORITY);
		SmsProviderHelper provider = (SmsProviderHelper) contentProviderClient
				.getLocalContentProvider();
		contentProviderClient.release();
		return provider;
	}

	/**
	 * contactId must be a decimal long string, since image loading and saving pass it to
	 * Long.parseLong; a null id means no loader is started.
	 */
	public static Fragment newInstance(final String contactId,
			final boolean predictContactInfo, boolean isEmptyContact,
			boolean isMe) {
		Fragment fragment = new EditContactFragment();

		final Bundle args = new Bundle();
		args.putString(KEY_CONTACT_ID, contactId);
		args.putBoolean(EXTRA_IS_INFO_PREDICTED, predictContactInfo);
		args.putBoolean(KEY_IS_EMPTY_CONTACT, isEmptyContact);
		args.putBoolean(KEY_IS_ME, isMe);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Scales the bitmap so its width equals the screen width and keeps the aspect ratio, without
	 * filtering; e.g. a 1080 px screen and a 270x300 bitmap give scale 4.0 and a 1080x1200 result.
	 */
	private static Bitmap getScaledBitmap(Bitmap loadedImage,
			ImageView imageView) {
		final int screenWidth = ScreenUtils.getScreenWidth(imageView
				.getContext());
		final int bitmapWidth = loadedImage.getWidth();
		double scale = ((double) screenWidth) / bitmapWidth;
		return Bitmap.createScaledBitmap(loadedImage,
				(int) (loadedImage.getWidth() * scale),
				(int) (loadedImage.getHeight() * scale), false);
	}

	/**
	 * Reads the field's current text, including unsaved edits; only valid while the view exists.
	 */
	public String getName() {
		return mViewHolder.contactName.getText().toString();
	}

	public String getLastName() {
		return mViewHolder.contactLastName.getText().toString();
	}

	public String getPhone() {
		return mViewHolder.contactPhone.getText().toString();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof OnContactLoaded))
			throw new ClassCastException();

		mContactLoadedListener = (OnContactLoaded) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_contact, container,
				false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// init views
		mViewHolder = new ViewHolder(view);

		// Ordinary contacts get clear buttons, focus-driven underlines and phone formatting; the
		// "me" contact is shown read-only.
		if (!getIsMeFlag()) {
			// set click listeners
			mViewHolder.clearName.setOnClickListener(this);
			mViewHolder.clearLastName.setOnClickListener(this);
			mViewHolder.clearPhone.setOnClickListener(this);

			// set focus change listeners
			mViewHolder.contactName.setOnFocusChangeListener(new FocusChangeListener(
					mViewHolder.clearName, mViewHolder.bottomLineName));
			mViewHolder.contactLastName
					.setOnFocusChangeListener(new FocusChangeListener(
							mViewHolder.clearLastName,
							mViewHolder.bottomLineLastName));
			mViewHolder.contactPhone.setOnFocusChangeListener(new FocusChangeListener(
					mViewHolder.clearPhone, mViewHolder.bottomLinePhone));

			// set text changed listeners
			mViewHolder.contactPhone
					.addTextChangedListener(new PhoneIntlTextWatcher(
							mViewHolder.contactPhone, getResources().getString(
									R.string.regular_intl_phone_number)));
		} else {
			// Making a field non-focusable in both modes prevents editing; the clear button and
			// underline are hidden, and blank hints keep empty fields empty.
			mViewHolder.contactName.setFocusable(false);
			mViewHolder.contactName.setFocusableInTouchMode(false);
			mViewHolder.clearName.setVisibility(View.INVISIBLE);
			mViewHolder.bottomLineName.setVisibility(View.INVISIBLE);

			mViewHolder.contactLastName.setFocusable(false);
			mViewHolder.contactLastName.setFocusableInTouchMode(false);
			mViewHolder.clearLastName.setVisibility(View.INVISIBLE);
			mViewHolder.bottomLineLastName.setVisibility(View.INVISIBLE);
			mViewHolder.contactLastName.setHint("");

			mViewHolder.contactPhone.setFocusable(false);
			mViewHolder.contactPhone.setFocusableInTouchMode(false);
			mViewHolder.clearPhone.setVisibility(View.INVISIBLE);
			mViewHolder.bottomLinePhone.setVisibility(View.INVISIBLE);
			mViewHolder.contactPhone.setHint("");
		}
		// The default icon is shown until ContactsUtils.loadBitmap replaces it after the load; the
		// context menu registration gives the icon its long-press image menu.
		Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(),
				R.drawable.ic_def_contact);
		bitmap = getScaledBitmap(bitmap, mViewHolder.contactIcon);
		mViewHolder.contactIcon.setImageBitmap(bitmap);
		registerForContextMenu(mViewHolder.contactIcon);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Text typed before a recreation is put into the saved fields, so onLoadFinished prefers
		// it over the database values.
		if (savedInstanceState != null) {
			savedName = savedInstanceState.getString(KEY_NAME);
			savedLastName = savedInstanceState.getString(KEY_LAST_NAME);
			savedPhoneNumber = savedInstanceState.getString(KEY_PHONE);
		}
		// restartLoader rather than initLoader forces a fresh query every time the activity is
		// created.
		if (getContactId() != null && isAdded()) {
			getLoaderManager().restartLoader(CONTACT_ITEM_LOADER_ID, null,
					this);
		}
	}

	@Override
	public void onClick(final View v) {
		// Each clear button empties only its own field; identity comparison works because the
		// buttons come from mViewHolder.
		if (v == mViewHolder.clearName) {
			mViewHolder.contactName.setText("");
		} else if (v == mViewHolder.clearLastName) {
			mViewHolder.contactLastName.setText("");
		} else if (v == mViewHolder.clearPhone) {
			mViewHolder.contactPhone.setText("");
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Selects the single row whose _ID equals the contact id; a null projection returns all
		// columns.
		final String selection = DatabaseScheme.Contact._ID + " = " + getContactId();
		return new CursorLoader(getActivity(),
				DatabaseScheme.Contact.CONTENT_URI, null, selection, null, null);
	}

	/**
	 * Remembers the entered name, last name and phone so that the next
	 * contact reload keeps them
	 */
	private void setSaveRestoreUserInfo() {
		// Called from the image-save callbacks just before the ImageItem row is written.
		savedName = mViewHolder.contactName.getText().toString();
		savedLastName = mViewHolder.contactLastName.getText().toString();
		savedPhoneNumber = mViewHolder.contactPhone.getText().toString();
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader,
			final Cursor cursor) {
		// Only the first row is used; an empty or null cursor leaves the fields and saved values
		// untouched.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

			// fill views
			final ContactItem contactItem = DatabaseUtils
					.convertCursorToContactItem(cursor);
			// A saved value wins over the stored one; e.g. typing "Ann" over a stored "Anna" and
			// rotating still shows "Ann".
			mViewHolder.contactName
					.setText(savedName == null ? contactItem.getFirstName()
							: savedName);
			mViewHolder.contactLastName
					.setText(savedLastName == null ? contactItem
							.getLastName() : savedLastName);

			// For an empty contact whose stored phone is not the placeholder, the phone field is
			// not set at all here.
			if (getFlagIsEmptyContact()) {
				if (contactItem.getPhoneNumber().equals(
						EditContactActivity.EMPTY_CONTACT_PHONE_NUMBER))
					mViewHolder.contactPhone
							.setText(savedPhoneNumber == null ? "" :
								savedPhoneNumber);
			} else {
				mViewHolder.contactPhone
						.setText(savedPhoneNumber == null ? contactItem
								.getPhoneNumber() :
									savedPhoneNumber);
			}

			// apply predicted info if needed
			if (isContactInfoPredicted() && getView() != null) {
				final ContactItem predictedContactItem = ContactsUtils
						.findContactByPhoneNumber(getView().getContext(),
								contactItem);
				if (predictedContactItem != null && savedName == null) {
					mViewHolder.contactName.setText(predictedContactItem
							.getFirstName());
					mViewHolder.contactLastName.setText(predictedContactItem
							.getLastName());
				}
			}

			// A missing lookup id becomes -1 before it is passed to loadBitmap.
			final long lookupId = contactItem.getLookupId() != null ? Long
					.parseLong(contactItem.getLookupId()) : -1;
			ContactsUtils.loadBitmap(getActivity(),
					Long.parseLong(getContactId()), lookupId,
					mViewHolder.contactIcon, false);

			// The listener gets a new ContactItem built from the loaded one, not the instance used
			// above.
			mContactLoadedListener.onContactLoaded(new ContactItem(contactItem));

			// Clearing the saved values after one use means a later load shows database values
			// unless new text is saved first.
			savedName = null;
			savedLastName = null;
			savedPhoneNumber = null;
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the current field text under the same keys that onActivityCreated reads back into
		// the saved fields.
		outState.putString(KEY_NAME, mViewHolder.contactName.getText()
				.toString());
		outState.putString(KEY_LAST_NAME, mViewHolder.contactLastName.getText()
				.toString());
		outState.putString(KEY_PHONE, mViewHolder.contactPhone.getText()
				.toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.contact_iamge_context,
				menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Gallery pick; the result arrives as SELECT_PHOTO with the chosen URI in the intent data.
		case R.id.choose_image_gallery: {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, SELECT_PHOTO);
		}
			break;

		case R.id.take_photo: {
			takePicture();
		}
			break;

		// Removing a photo does not delete the ImageItem. It saves the scaled default icon as both
		// the full image and the thumbnail.
		case R.id.remove_photo: {
			Bitmap bitmap = BitmapFactory.decodeResource(getView()
					.getResources(), R.drawable.ic_def_contact);
			bitmap = getScaledBitmap(bitmap, mViewHolder.contactIcon);
			doHandleFullHdBitmap(bitmap);
			doHandleThumbNailBitmapSave(bitmap);
		}
			break;

		default:
			// Unknown items go to super, and only handled items return true.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void takePicture() {
		// The file lives in internal storage, so the camera can write it only through the
		// FileProvider URI and the write grant below.
		mFileTemp = new File(getActivity().getFilesDir(),
				TEMP_PHOTO_FILE_NAME);

		Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			// The camera writes into the app's own file through the file provider's grant.
			mImageCaptureUri = FileProvider.getUriForFile(getActivity(), "by.syvavex.securesms.files", mFileTemp);

			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					mImageCaptureUri);
			// Without this grant, the camera app could not write to the content URI.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);

		} catch (ActivityNotFoundException e) {

			Log.d(TAG, "cannot take picture", e);

		}
	}

	/**
	 * Opens the crop screen on the given path with a 3:3, i.e. square, aspect and scaling enabled;
	 * the result returns as REQUEST_CODE_CROP_IMAGE.
	 */
	private void beginCrop(String source) {
		Intent intent = new Intent(getActivity(), CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, source);
		intent.putExtra(CropImage.SCALE, true);
		intent.putExtra(CropImage.ASPECT_X, 3);
		intent.putExtra(CropImage.ASPECT_Y, 3);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * Saves the full-size image first and derives the thumbnail from that decoded bitmap; if the
	 * full image cannot be opened, no thumbnail is saved. The temp file is deleted afterwards in
	 * either case.
	 */
	private void handleCrop(String source) {
		File croppedPhoto = new File(source);
		Uri selectedImage = Uri.fromFile(croppedPhoto);
		Bitmap fullhdBitmap = doHandleFullHdBitmapSave(selectedImage);
		if (fullhdBitmap != null) {
			doHandleThumbNailBitmapSave(fullhdBitmap);
		}
		if (mFileTemp != null && mFileTemp.exists()) {
			mFileTemp.delete();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler starts paused and is resumed only from onResume with a correct PIN or from
		// onStorageOpened.
		pauseHandler.pause();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent imageReturnedIntent) {

		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Only RESULT_OK results become messages; cancelled results are dropped. A crop result is
		// also dropped when it carries no IMAGE_PATH.
		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				pauseHandler
						.sendMessage(pauseHandler.obtainMessage(
								DefaultPauseHandler.MSG_SELECT_PHOTO_SUCCESSFULL,
								imageReturnedIntent));
			}
			break;
		case REQUEST_CODE_TAKE_PICTURE:
			if (resultCode == Activity.RESULT_OK) {
				pauseHandler.sendMessage(pauseHandler.obtainMessage(
						DefaultPauseHandler.MSG_TAKE_PICTURE_SUCCESSFULL,
						imageReturnedIntent));
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				String path = imageReturnedIntent.getStringExtra(CropImage.IMAGE_PATH);
				if (path != null) {
					pauseHandler.sendMessage(pauseHandler.obtainMessage(
							DefaultPauseHandler.MSG_CROP_SUCCESSFULL, path));
				}
			}
			break;
		}
	}

	/**
	 * The camera already wrote into the temp file through EXTRA_OUTPUT, so the returned intent is
	 * not used and cropping starts on that file's path.
	 */
	private void handleTakePicture() {
		mFileTemp = new File(getActivity().getFilesDir(),
				TEMP_PHOTO_FILE_NAME);

		beginCrop(mFileTemp.getPath());
	}

	/**
	 * Resolves the picked URI to a file path through the MediaStore DATA column. It then copies
	 * that file to the temp file, so the cropper works on an app-owned copy.
	 */
	private void handleSelectPhoto(Intent imageReturnedIntent) {
		Uri selectedImage = imageReturnedIntent.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = getActivity()
				.getContentResolver()
				.query(selectedImage, filePathColumn, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String filePath = cursor.getString(columnIndex);
			// The cursor is closed in both branches once the path has been read.
			cursor.close();

			if (filePath != null) {
				mFileTemp = new File(getActivity().getFilesDir(),
						TEMP_PHOTO_FILE_NAME);

				// A copy failure is only printed, and no crop starts.
				try {
					FileUtils.copy(new File(filePath), mFileTemp);
					beginCrop(mFileTemp.getPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Saves a thumbnail scaled to contact_list_thumbnail_size width under a fresh name. On success
	 * it inserts an ImageItem holding only the thumbnail name, or updates the thumbnail of the
	 * existing row.
	 */
	private void doHandleThumbNailBitmapSave(Bitmap fullBitmap) {
		final FragmentActivity activity = getActivity();
		// The name hashes time, contact id and "th"; e.g. time 1000 and id "7" hash the string
		// "10007th".
		final String imageName = JavaCrypt.md5(System.currentTimeMillis() + ""
				+ getContactId() + "th");// th is used to differ low image res
										// from hdres
		byte[] imageKey = DatabaseUtils.loadImageKey(getActivity());
		int dimensionThumbnail = getResources().getDimensionPixelSize(
				R.dimen.contact_list_thumbnail_size);
		Bitmap thumbnail = BitmapUtils.getScaledBitmapByWidth(fullBitmap,
				dimensionThumbnail);
		FileUtils.saveImageEncrypted(getActivity(), thumbnail, imageKey,
				imageName, new FileUtils.RezultListener() {
					@Override
					public void onSucceed(Bitmap bitmap) {
						ImageItem imageItem = DatabaseUtils.getImageItem(
								activity, Long.parseLong(getContactId()));
						// A new row gets a null full-image name; an existing row keeps its
						// full-image name and has only the thumbnail replaced.
						if (imageItem == null) {
							setSaveRestoreUserInfo();
							DatabaseUtils.saveImageItem(
									activity,
									new ImageItem(Long
											.parseLong(getContactId()),
											imageName, null));
						} else {
							setSaveRestoreUserInfo();
							imageItem.setThumbnail(imageName);
							DatabaseUtils.updateImageItem(activity, imageItem);
						}
					}

					@Override
					public void onFailed() {
						Toast.makeText(getActivity(),
								"can not to save contact thumbnai image",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Decodes the image at a size suited to the screen width. The stream is opened twice because
	 * the first pass is consumed computing the decode options. The decoded bitmap is also saved as
	 * the full image and returned for the thumbnail.
	 */
	private Bitmap doHandleFullHdBitmapSave(Uri selectedImage) {
		InputStream imageStream = null;
		try {
			imageStream = getActivity().getContentResolver().openInputStream(
					selectedImage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		BitmapFactory.Options optionsFullHd = BitmapUtils
				.calculateOptionsForFullHdScreen(imageStream,
						ScreenUtils.getScreenWidth(getActivity()));

		try {
			imageStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			imageStream = getActivity().getContentResolver().openInputStream(
					selectedImage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		Bitmap fullHdImage = BitmapFactory.decodeStream(imageStream, null,
				optionsFullHd);

		try {
			imageStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Saving happens before returning, so handleCrop gets the same bitmap for the thumbnail.
		doHandleFullHdBitmap(fullHdImage);
		return fullHdImage;
	}

	/**
	 * Saves the bitmap encrypted under a fresh name. On success it inserts an ImageItem holding
	 * only the full-image name, or sets the full image on the existing row.
	 */
	private void doHandleFullHdBitmap(Bitmap fullHdImage) {
		// hd is used to know low image res from hdres
		final String fullHdName = JavaCrypt
				.md5(getContactId() + "" + System.currentTimeMillis() + "hd");

		final FragmentActivity activity = getActivity();
		byte[] imageKey = DatabaseUtils.loadImageKey(getActivity());
		FileUtils.saveImageEncrypted(getActivity(), fullHdImage, imageKey,
				fullHdName, new FileUtils.RezultListener() {
					@Override
					public void onSucceed(Bitmap bitmap) {
						ImageItem imageItem = null;
						if (getContactId() != null) {
							imageItem = DatabaseUtils.getImageItem(activity,
									Long.parseLong(getContactId()));
						}
						if (imageItem == null) {
							setSaveRestoreUserInfo();
							DatabaseUtils.saveImageItem(
									activity,
									new ImageItem(Long
											.parseLong(getContactId()), null,
											fullHdName));
						} else {
							// An existing row keeps its thumbnail name; only the full-image name
							// changes.
							setSaveRestoreUserInfo();
							imageItem.setFullImage(fullHdName);
							DatabaseUtils.updateImageItem(activity, imageItem);
						}
					}

					@Override
					public void onFailed() {
						Toast.makeText(getActivity(),
								"can not to save contact fullhd image",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * The argument getters rely on the Bundle set by newInstance.
	 */
	private String getContactId() {
		return getArguments().getString(KEY_CONTACT_ID);
	}

	private boolean getFlagIsEmptyContact() {
		return getArguments().getBoolean(KEY_IS_EMPTY_CONTACT);
	}

	private boolean getIsMeFlag() {
		return getArguments().getBoolean(KEY_IS_ME);
	}

	private boolean isContactInfoPredicted() {
		// Defaults to false when the argument is absent.
		return getArguments().getBoolean(EXTRA_IS_INFO_PREDICTED, false);
	}

	@Override
	public void onDestroyView() {
		// Drops the view references once the view is torn down.
		mViewHolder = null;
		super.onDestroyView();
	}

	/**
	 * Caches the three field groups, each an EditText with its clear button and underline, plus
	 * the contact icon.
	 */
	private static final class ViewHolder {
		private final EditText contactName;
		private final ImageButton clearName;
		private final ImageView bottomLineName;
		private final EditText contactLastName;
		private final ImageButton clearLastName;
		private final ImageView bottomLineLastName;
		private final EditText contactPhone;
		private final ImageButton clearPhone;
		private final ImageView bottomLinePhone;
		private final ImageView contactIcon;

		private ViewHolder(final View view) {
			contactName = (EditText) view.findViewById(R.id.contactName);
			clearName = (ImageButton) view.findViewById(R.id.clearButton);
			bottomLineName = (ImageView) view.findViewById(R.id.bottomLine);

			contactLastName = (EditText) view
					.findViewById(R.id.contactLastName);
			clearLastName = (ImageButton) view
					.findViewById(R.id.clearButtonLast);
			bottomLineLastName = (ImageView) view
					.findViewById(R.id.bottomLineLast);

			contactPhone = (EditText) view.findViewById(R.id.contactPhone);
			clearPhone = (ImageButton) view.findViewById(R.id.clearButtonPhone);

			bottomLinePhone = (ImageView) view
					.findViewById(R.id.bottomLinePhone);
			contactIcon = ((ImageView) view.findViewById(R.id.contactIcon));
		}
	}

	/**
	 * Shows a field's clear button and underline only while that field has focus.
	 */
	private final class FocusChangeListener implements View.OnFocusChangeListener {
		private final ImageButton clearButton;
		private final ImageView bootomLine;

		private FocusChangeListener(final ImageButton clearButton,
				final ImageView bootomLine) {
			this.clearButton = clearButton;
			this.bootomLine = bootomLine;
			// Both start hidden until the field first gains focus.
			this.clearButton.setVisibility(View.GONE);
			this.bootomLine.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			if (hasFocus) {
				clearButton.setVisibility(View.VISIBLE);
				bootomLine.setVisibility(View.VISIBLE);
			} else {
				// The clear button uses GONE and frees its space, while the underline uses
				// INVISIBLE and keeps its layout slot.
				clearButton.setVisibility(View.GONE);
				bootomLine.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * One handler per fragment instance; it is paused and resumed by the lifecycle methods above.
	 */
	private final DefaultPauseHandler pauseHandler = new DefaultPauseHandler();

	/**
	 * Static, so it refers to the fragment only through the field set by setFragment, which
	 * onDestroy clears.
	 */
	private static final class DefaultPauseHandler extends PauseHandler {
		public static final int MSG_SELECT_PHOTO_SUCCESSFULL = 2;
		public static final int MSG_TAKE_PICTURE_SUCCESSFULL = 3;
		/**
		 * Message codes 1, 2 and 3 are distinct values for msg.what.
		 */
		private static final int MSG_CROP_SUCCESSFULL = 0x1;
		private EditContactFragment fragment;

		final void setFragment(EditContactFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected void processMessage(Message msg) {
			// The field is read once into a local, so the null check and the calls below use the
			// same reference.
			EditContactFragment fragment = this.fragment;
			LogUtil.d("processMessage: " + msg.what);
			// With no attached fragment, the message is logged and dropped.
			if (fragment == null) {
				LogUtil.d("processMessage fragment == null");
				return;
			}
			switch (msg.what) {
			case MSG_SELECT_PHOTO_SUCCESSFULL: {
				LogUtil.d("MSG_SELECT_PHOTO_SUCCESSFULL");
				// msg.obj holds the intent from onActivityResult, which carries the picked URI.
				Intent imageReturnedIntent = (Intent) msg.obj;
				fragment.handleSelectPhoto(imageReturnedIntent);
				break;
			}

			case MSG_TAKE_PICTURE_SUCCESSFULL: {
				LogUtil.d("MSG_TAKE_PICTURE_SUCCESSFULL");
				// Needs no payload, because the captured image is already in the temp file.
				fragment.handleTakePicture();
				break;
			}
			case MSG_CROP_SUCCESSFULL: {
				LogUtil.d("MSG_CROP_SUCCESSFULL");
				// msg.obj is the non-null IMAGE_PATH string checked in onActivityResult.
				String croppedImagePath = (String) msg.obj;
				fragment.handleCrop(croppedImagePath);
				break;
			}
			}
		}
	}
}
