/*
 * Shows one contact, whose row id comes from the fragment arguments, and lets the user replace the
 * contact's avatar or start messaging or key exchange. A CursorLoader delivers the contact row,
 * and onLoadFinished turns its key fields into the pending banner, the button label and mCommand,
 * which onClick then acts on. Avatar changes go from the gallery or camera into a temp file in the
 * app's files directory, then through the crop screen, and are saved encrypted as a full image and
 * a thumbnail whose names are recorded in the contact's ImageItem. Every activity result is posted
 * to pauseHandler rather than handled at once. The handler is paused in onAttach and onPause, and
 * is bound and resumed in onResume when the store's PIN is correct, or in onStorageOpened.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.syvavex.securesms.CommunicationApi;
import by.syvavex.securesms.ConversationActivity;
import by.syvavex.securesms.MessageCommand;
import by.syvavex.securesms.R;
import by.syvavex.securesms.database.DatabaseScheme;
import by.syvavex.securesms.database.SmsProviderHelper;
import by.syvavex.securesms.database.SmsSecureContentProvider;
import by.syvavex.securesms.entity.ContactItem;
import by.syvavex.securesms.entity.ImageItem;
import by.syvavex.securesms.misc.PauseHandler;
import by.syvavex.securesms.transport.KeySendBroadcast;
import by.syvavex.securesms.utils.BitmapUtils;
import by.syvavex.securesms.utils.ContactsUtils;
import by.syvavex.securesms.utils.DatabaseUtils;
import by.syvavex.securesms.utils.FileUtils;
import by.syvavex.securesms.utils.JavaCrypt;
import by.syvavex.securesms.utils.LogUtil;
import by.syvavex.securesms.utils.MessageUtils;
import by.syvavex.securesms.utils.ScreenUtils;
import by.syvavex.securesms.utils.SettingsUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * Implements the loader callbacks for the contact query and is its own click listener for the send
 * button.
 */
public class ContactDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /* Fields */
    public static final String ARG_MESSAGE_COMMAND = "ARG_MESSAGE_COMMAND";
    /**
     * Identifies the contact loader within this fragment's LoaderManager.
     */
    private static final int CONTACT_ITEM_LOADER_ID = 155;
    /**
     * The argument value is the contact row id as a string; it is parsed with Long.parseLong in
     * several places and put into the loader's selection.
     */
    public static final String KEY_CONTACT_ID = "key_contact_id";

    private static final String TAG = ContactDetailsFragment.class.getName();
    /**
     * The three request codes (100, 2, 121) select the branch in onActivityResult, so they must
     * stay distinct.
     */
    private static final int SELECT_PHOTO = 100;
    public static final int REQUEST_CODE_TAKE_PICTURE = 2;

    /**
     * Content URI for mFileTemp that the camera writes to; only takePicture sets it.
     */
    private Uri mImageCaptureUri;
    /**
     * Not saved in instance state, so it is null after recreation until one of the handlers
     * rebuilds it.
     */
    private File mFileTemp;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

    public static final int REQUEST_CODE_CROP_IMAGE = 121;

    /**
     * Shared by all instances; only AnimateFirstDisplayListener's fallback load uses these
     * options.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Images are cached in memory and on disc, EXIF orientation is honoured, and a corner radius
     * of 0 leaves corners square.
     */
    private static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(0))
            .build();

    /**
     * Holds the fragment only through setFragment, which onDestroy clears.
     */
    private final DefaultPauseHandler pauseHandler = new DefaultPauseHandler();

    private ViewHolder mViewHolder;

    /**
     * The id is kept in the arguments bundle, so it survives recreation and getContactId can read
     * it at any time.
     */
    public static ContactDetailsFragment newInstance(String contactId) {
        ContactDetailsFragment fragment = new ContactDetailsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTACT_ID, contactId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_contact_details, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The holder exists from here until onDestroyView sets it to null.
        mViewHolder = new ViewHolder(view);

        mViewHolder.sendMessageButton.setOnClickListener(this);
        // Restores the last command so a click works before the loader delivers a row;
        // onLoadFinished then recomputes it.
        if (savedInstanceState != null) {
            mCommand = MessageCommand.parseValue(savedInstanceState.getByte(ARG_MESSAGE_COMMAND));
        }
        // Until the loader finishes, the default drawable is shown, scaled to the screen width.
        Bitmap avatarbit = getScaledBitmap(BitmapFactory.decodeResource(
                view.getResources(),
                R.drawable.ic_def_contact),
                mViewHolder.contactIcon);

        mViewHolder.contactIcon.setImageBitmap(avatarbit);

        // A long press on the avatar opens the menu inflated in onCreateContextMenu.
        registerForContextMenu(mViewHolder.contactIcon);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.contact_iamge_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.choose_image_gallery:
                // The picked image returns under SELECT_PHOTO and is later copied into the temp
                // file by handleSelectPhoto.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                break;
            case R.id.take_photo:
                takePicture();
                break;
            case R.id.remove_photo:
                // Removing the photo stores the default drawable as both images, so the ImageItem
                // points to new files rather than being deleted.
                Bitmap bitmap = BitmapFactory.decodeResource(getView().getResources(), R.drawable.ic_def_contact);
                bitmap = getScaledBitmap(bitmap, mViewHolder.contactIcon);

                // Both saves run on the same scaled bitmap; the thumbnail save shrinks it further.
                doHandleFullHdBitmap(bitmap);
                doHandleThumbNailBitmapSave(bitmap);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void takePicture() {
        // takePicture, handleTakePicture and handleSelectPhoto all use this file in the app's own
        // storage.
        mFileTemp = new File(getActivity().getFilesDir(), TEMP_PHOTO_FILE_NAME);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The camera writes into the app's own file through the file provider's grant.
            mImageCaptureUri = FileProvider.getUriForFile(getActivity(), "by.syvavex.securesms.files", mFileTemp);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    mImageCaptureUri);
            // The camera runs in another app and needs this grant to write through the content
            // URI.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "cannot take picture", e);
        }
    }

    /**
     * Sends the file path to the crop screen; an aspect of 3 by 3 asks for a square crop, and the
     * cropped path comes back in CropImage.IMAGE_PATH under REQUEST_CODE_CROP_IMAGE.
     */
    private void beginCrop(String path) {
        Intent cropIntent = new Intent(getActivity(), CropImage.class);
        cropIntent.putExtra(CropImage.IMAGE_PATH, path);
        cropIntent.putExtra(CropImage.SCALE, true);
        cropIntent.putExtra(CropImage.ASPECT_X, 3);
        cropIntent.putExtra(CropImage.ASPECT_Y, 3);
        startActivityForResult(cropIntent, REQUEST_CODE_CROP_IMAGE);
    }


    /**
     * Decodes the cropped file and saves it as the full image; the thumbnail is made from the same
     * decoded bitmap only if decoding produced one.
     */
    public void handleCrop(final String path) {
        File file = new File(path);
        Uri selectedImage = Uri.fromFile(file);
        Bitmap bitmap = doHandleFullHdBitmapSave(selectedImage);
        if (bitmap != null) {
            doHandleThumbNailBitmapSave(bitmap);
        }

        // The temp file is removed whether or not saving worked, but only when mFileTemp was set
        // in this instance.
        if (mFileTemp != null && mFileTemp.exists()) {
            mFileTemp.delete();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the fragment cleared, processMessage drops any message that arrives later.
        pauseHandler.setFragment(null);
    }

    /**
     * Does the same as onResume's PIN branch, giving a second way to bind and resume the handler
     * when the PIN check had not passed at resume time.
     */
    public void onStorageOpened() {
        LogUtil.d("DATABASE OPENED2");
        pauseHandler.setFragment(this);
        pauseHandler.resume();
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the PIN is not correct the handler stays paused and is not bound to this fragment.
        if (getScontactsContentProvider().isPinCorrect()) {
            LogUtil.d("DATABASE OPENED");
            pauseHandler.setFragment(this);
            pauseHandler.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d("onPause");
        pauseHandler.pause();
    }


    /**
     * Reaches the provider object directly through a local client, so it only works when the
     * provider runs in this process; the client is released right after the object is taken.
     */
    private SmsProviderHelper getScontactsContentProvider() {
        ContentProviderClient client = getActivity().getContentResolver()
                .acquireContentProviderClient(SmsSecureContentProvider.AUTHORITY);
        SmsProviderHelper provider = (SmsProviderHelper) client.getLocalContentProvider();
        client.release();

        return provider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Starts paused so results are not handled before the fragment is bound in onResume or
        // onStorageOpened.
        pauseHandler.pause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Results are posted to the handler instead of handled here; cancelled or failed results
        // (any code other than RESULT_OK) are ignored.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        LogUtil.d("onActivityResult requestCode:" + requestCode);

        switch (requestCode) {
            case SELECT_PHOTO: {
                if (resultCode == Activity.RESULT_OK) {
                    pauseHandler.sendMessage(pauseHandler.obtainMessage(DefaultPauseHandler.MSG_SELECT_PHOTO_SUCCESSFULL, imageReturnedIntent));
                }
                break;
            }

            case REQUEST_CODE_TAKE_PICTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    // The returned intent is passed along but never read, because the photo is
                    // already in the temp file.
                    pauseHandler.sendMessage(pauseHandler.obtainMessage(DefaultPauseHandler.MSG_TAKE_PICTURE_SUCCESSFULL, imageReturnedIntent));
                }
                break;
            }

            case REQUEST_CODE_CROP_IMAGE: {
                if (resultCode == Activity.RESULT_OK) {
                    // A result without a path posts nothing, so the flow stops here.
                    final String path = imageReturnedIntent.getStringExtra(CropImage.IMAGE_PATH);
                    if (path != null) {
                        pauseHandler.sendMessage(pauseHandler.obtainMessage(DefaultPauseHandler.MSG_CROP_SUCCESSFULL, path));
                    }
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the temp path instead of reading mFileTemp, which is not saved and is null after
     * the fragment is recreated.
     */
    private void handleTakePicture() {
        mFileTemp = new File(getActivity().getFilesDir(), TEMP_PHOTO_FILE_NAME);
        beginCrop(mFileTemp.getPath());
    }


    /**
     * Asks the content resolver for the picked image's file path through the DATA column, copies
     * that file into the private temp file and crops the copy. No row, a null path or a copy error
     * each end the flow without cropping.
     */
    private void handleSelectPhoto(final Intent imageReturnedIntent) {
        Uri selectedImage = imageReturnedIntent.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(
                selectedImage, filePathColumn, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            // Closed before the copy, because the path string is all that is needed from the
            // cursor.
            cursor.close();
            if (filePath != null) {
                mFileTemp = new File(getActivity().getFilesDir(), TEMP_PHOTO_FILE_NAME);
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
     * Scales the bitmap to the thumbnail width, saves it encrypted with the image key and, on
     * success, puts the new name into the contact's ImageItem.
     */
    private void doHandleThumbNailBitmapSave(Bitmap bitmapThumbNail) {
        final FragmentActivity activity = getActivity();

        // For example, a time of 1500 and id "42" give md5("150042th"); the "th" suffix and a
        // different order from the full-image name keep the two names apart even within the same
        // millisecond.
        final String thumbnailName = JavaCrypt.md5(System.currentTimeMillis() + getContactId() + "th");

        byte[] key = DatabaseUtils.loadImageKey(getActivity());
        // Width in pixels from the contact_list_thumbnail_size dimension.
        int loadWidth = getResources().getDimensionPixelSize(R.dimen.contact_list_thumbnail_size);
        Bitmap thumbNailImage = BitmapUtils.getScaledBitmapByWidth(bitmapThumbNail, loadWidth);

        FileUtils.saveImageEncrypted(
                getActivity(),
                thumbNailImage,
                key,
                thumbnailName,
                new FileUtils.RezultListener() {

                    @Override
                    public void onSucceed(Bitmap bitmap) {
                        // With no record yet, a new ImageItem holds only the thumbnail; otherwise
                        // only the thumbnail field changes, and the full-image name stays as it
                        // was.
                        ImageItem imageItem = DatabaseUtils.getImageItem(activity, Long.parseLong(getContactId()));
                        if (imageItem == null) {
                            DatabaseUtils.saveImageItem(activity, new ImageItem(Long.parseLong(getContactId()), thumbnailName, null));
                        } else {
                            imageItem.setThumbnail(thumbnailName);
                            DatabaseUtils.updateImageItem(activity, imageItem);
                        }
                    }

                    @Override
                    public void onFailed() {
                        Toast.makeText(getActivity(), "can not to save contact thumbnai image", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Computes decode options from one stream, then opens a fresh stream for the actual decode,
     * because the first one has already been read. Returns null when the first open fails;
     * otherwise it returns the decoded bitmap after starting the encrypted save.
     */
    private Bitmap doHandleFullHdBitmapSave(Uri selectedImage) {

        InputStream imageStream = null;
        try {
            imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        // The options are based on the current screen width.
        BitmapFactory.Options optionsFullHd = BitmapUtils.calculateOptionsForFullHdScreen(imageStream, ScreenUtils.getScreenWidth(getActivity()));

        try {
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap fullHdImage = BitmapFactory.decodeStream(imageStream, null, optionsFullHd);

        try {
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The save starts before returning, so handleCrop can make the thumbnail from the same
        // bitmap.
        doHandleFullHdBitmap(fullHdImage);

        return fullHdImage;
    }

    private void doHandleFullHdBitmap(Bitmap fullHdImage) {
        // For example, id "42" and a time of 1500 give md5("421500hd").
        final String fullHdName = JavaCrypt.md5(getContactId() + System.currentTimeMillis() + "hd");

        final FragmentActivity activity = getActivity();
        byte[] key = DatabaseUtils.loadImageKey(getActivity());
        FileUtils.saveImageEncrypted(
                getActivity(),
                fullHdImage,
                key,
                fullHdName,
                new FileUtils.RezultListener() {

                    @Override
                    public void onSucceed(Bitmap bitmap) {
                        // Mirrors the thumbnail callback: it inserts a record with only the
                        // full-image name, or updates only that field.
                        ImageItem imageItem = DatabaseUtils.getImageItem(activity, Long.parseLong(getContactId()));
                        if (imageItem == null) {
                            DatabaseUtils.saveImageItem(activity, new ImageItem(Long.parseLong(getContactId()), null, fullHdName));
                        } else {
                            imageItem.setFullImage(fullHdName);
                            DatabaseUtils.updateImageItem(activity, imageItem);
                        }
                    }

                    @Override
                    public void onFailed() {
                        Toast.makeText(getActivity(), "can not to save contact fullhd image", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initLoader reconnects to an existing loader after a configuration change instead of
        // querying again.
        super.onActivityCreated(savedInstanceState);

        // Initialize contact loader
        getLoaderManager().initLoader(CONTACT_ITEM_LOADER_ID, null, this);
    }

    /**
     * Sending commands
     */
    private MessageCommand mCommand = MessageCommand.ENCRYPTED_MESSAGE;

    /**
     * Reloads the contact from the database on each click rather than reusing the loader's cursor,
     * then acts on the current mCommand.
     */
    @Override
    public void onClick(View v) {
        if (v == mViewHolder.sendMessageButton) {
            final ContactItem contact = DatabaseUtils.getContactFromDataBase(getActivity(), Long.parseLong(getContactId()));

            if (contact == null) {
                Log.e(TAG, "error to load contact with id: " + getContactId());
                return;
            }

            if (mCommand == MessageCommand.ENCRYPTED_MESSAGE) {
                // Send message
                long threadId = MessageUtils.findContactGroupId(getActivity(), contact.getId());
                // -1 means the contact has no conversation yet, so an empty one is created before
                // the conversation opens.
                if (threadId == -1) {
                    threadId = MessageUtils.createEmtyGroupForContact(getActivity(), contact.getId());
                }

                startActivity(ConversationActivity.createActivityIntent(getActivity(), threadId));
            } else if (mCommand == MessageCommand.KEY_EXCHANGE_ALL_KEYS) {
                // The thread only hands work back to the UI thread, because commandSendAllKeys
                // posts its body with runOnUiThread.
                new Thread(
                        new Runnable() {

                            @Override
                            public void run() {
                                commandSendAllKeys(contact);
                            }
                        }).start();
            } else if (mCommand == MessageCommand.KEY_REPLY_S) {
                new Thread(
                        new Runnable() {

                            @Override
                            public void run() {
                                sendUpdatedKeys(contact);
                            }
                        }).start();
            }
        }
    }

    /**
     * Send commands
     */
    private void sendUpdatedKeys(final ContactItem contact) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                CommunicationApi api = (CommunicationApi) getActivity().getApplication();

                PublicKey myPablicKey = DatabaseUtils.loadPublicKey(getActivity());

                // Send public key
                api.sendPKeyRespond(contact.getUniquePhoneNumber(), myPablicKey.getEncoded(), null);

                // Save symmetric key and send it
                // Generate new secret key
                SecretKey skey = JavaCrypt.generateAESKey();
                // The contact's public key is stored as hex and is decoded to bytes before it
                // becomes a PublicKey.
                api.sendSKey(contact.getUniquePhoneNumber(), skey.getEncoded(), DatabaseUtils.getPubicKeyFromBytes(JavaCrypt.fromHex(contact.getPublicKey())), null);

                // Overwrites any key received earlier with the one just sent.
                contact.setsKey(JavaCrypt.toHex(skey.getEncoded()));
                contact.setPublicSent(true);
                DatabaseUtils.updateContact(getActivity(), contact);
            }
        });
    }

    /**
     * Sends only our public key, with a KeySendBroadcast for the contact as the callback; the
     * contact row is not changed here.
     */
    private void commandSendAllKeys(final ContactItem contact) {
        // Taken on the calling thread, before the work is posted.
        final CommunicationApi api = (CommunicationApi) getActivity().getApplication();
        getActivity().runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        PublicKey publicKey = DatabaseUtils.loadPublicKey(getActivity());
                        api.sendAllKeysRequest(contact.getUniquePhoneNumber(), publicKey.getEncoded(), new KeySendBroadcast(getActivity(), contact));
                    }
                });
    }

    /**
     * LOADER
     */
    private String getContactId() {
        // Returns the id given to newInstance, still as a string.
        return getArguments().getString(KEY_CONTACT_ID);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropped so the fragment does not keep views after they are destroyed.
        mViewHolder = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // For example, id "42" gives the selection "_id = 42"; no selection arguments are used.
        String where = "_id = " + getContactId();

        // A null projection returns all columns, which convertCursorToContactItem reads.
        return new CursorLoader(getActivity(), DatabaseScheme.Contact.CONTENT_URI, null, where, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Exactly one matching row is needed; zero or several rows leave the screen unchanged.
        if (data != null && data.getCount() == 1 && data.moveToFirst()) {
            ContactItem c = DatabaseUtils.convertCursorToContactItem(data);
            String sKey = c.getsKey();
            String pKey = c.getPublicKey();
            boolean publicSent = c.isPublicSent();

            // The four cases follow the key state: no keys and nothing sent; both keys received
            // but ours not sent; ours sent but a key missing; or everything done. A row with one
            // key present and publicSent false matches none of them, so the previous UI and
            // mCommand stay.
            if (sKey == null && pKey == null && (!publicSent)) {

                // 1. if no requests were sent (no keys)
                // turns on pending mode
                // button title = send all keys
                mViewHolder.pendingText.setVisibility(View.VISIBLE);
                mViewHolder.pendingIcon.setVisibility(View.VISIBLE);
                mViewHolder.pendingText.setText(getResources().getString(R.string.text_pending_key_exchange));
                mCommand = MessageCommand.KEY_EXCHANGE_ALL_KEYS;
                mViewHolder.sendMessageButton.setText(getResources().getText(R.string.text_send_key));
                mViewHolder.sendMessageButton.setEnabled(true);
            } else if (sKey != null && pKey != null && (!publicSent)) {

                // 2. if public and simm key received and no public key sent
                // keeps pending mode on
                // button replies with my keys
                mViewHolder.pendingText.setVisibility(View.VISIBLE);
                mViewHolder.pendingIcon.setVisibility(View.VISIBLE);
                mViewHolder.pendingText.setText(getResources().getString(R.string.text_pending_key_exchange));
                mCommand = MessageCommand.KEY_REPLY_S;
                mViewHolder.sendMessageButton.setText(getResources().getText(R.string.text_send_key));
                mViewHolder.sendMessageButton.setEnabled(true);
            } else if (publicSent && (sKey == null || pKey == null)) {

                // 3. all keys sent but no response (some of keys) received
                // turns the pending mode on and disables the button
                mViewHolder.pendingText.setVisibility(View.VISIBLE);
                mViewHolder.pendingIcon.setVisibility(View.VISIBLE);
                mViewHolder.pendingText.setText(getResources().getString(R.string.text_pending_waiting_key_response));
                mCommand = MessageCommand.KEY_EXCHANGE_ALL_KEYS;
                mViewHolder.sendMessageButton.setEnabled(false);
            } else if (publicSent && (sKey != null && pKey != null)) {

                // 4. disable pending mode, text message normal
                // button switch to send message and enables it
                mViewHolder.pendingText.setVisibility(View.INVISIBLE);
                mViewHolder.pendingIcon.setVisibility(View.INVISIBLE);
                mViewHolder.sendMessageButton.setEnabled(true);
                mViewHolder.sendMessageButton.setText(getResources().getText(R.string.send_message_text));
                mCommand = MessageCommand.ENCRYPTED_MESSAGE;
            }

            // With encryption off, plain messaging overrides whichever case ran above.
            if (!SettingsUtils.isEncryptionEnabled(getActivity())) {
                mViewHolder.pendingText.setVisibility(View.INVISIBLE);
                mViewHolder.pendingIcon.setVisibility(View.INVISIBLE);
                mViewHolder.sendMessageButton.setEnabled(true);
                mViewHolder.sendMessageButton.setText(getResources().getText(R.string.send_message_text));
                mCommand = MessageCommand.ENCRYPTED_MESSAGE;
            }

            String displayName = c.getDisplayName();
            mViewHolder.contactName.setText(displayName);
            // Load contact details
            final String lookupId = c.getLookupId();
            String phoneNumber = c.getPhoneNumber();
            mViewHolder.contactPhone.setText(phoneNumber);

            // A missing lookup id is passed as -1.
            long lookupIdLong = lookupId != null ? Long.parseLong(lookupId) : -1;
            ContactsUtils.loadBitmap(getActivity(), Long.parseLong(getContactId()), lookupIdLong, mViewHolder.contactIcon, false);
        }
    }

    /**
     * Tries the thumbnail first (photoType 0); if that fails it loads the contact's "photo"
     * sub-URI with photoType 1, and if that also fails it shows the default drawable.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        private final Uri contactUri;
        // 0 - thumbnail photo, 1 - full-size photo
        private final int photoType;

        public AnimateFirstDisplayListener(Uri uri, int photoType) {
            contactUri = uri;
            this.photoType = photoType;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                prepareBitmapToDraw(imageView, loadedImage);

                // The bitmap shown is scaled to the screen width.
                loadedImage = getScaledBitmap(loadedImage, imageView);

                imageView.setImageBitmap(loadedImage);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            // check whether photo is thumbnail; if so, we should attempt to
            // load full-size photo
            if (photoType == 0) {
                // For example, a contact URI ending in /7 becomes /7/photo.
                Uri photoUri = Uri.withAppendedPath(contactUri, "photo");
                ImageLoadingListener listener = new AnimateFirstDisplayListener(contactUri, 1);
                imageLoader.displayImage(photoUri.toString(), imageView, options, listener);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.ic_def_contact);
                bitmap = getScaledBitmap(bitmap, imageView);
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Scales by screen width divided by bitmap width, keeping the aspect ratio; for example, a
     * screen 1080 wide and a 540 by 720 bitmap give k = 2.0 and a 1080 by 1440 result. Filtering
     * is off.
     */
    private static Bitmap getScaledBitmap(Bitmap bitmap, ImageView imageView) {
        int screenWidth = ScreenUtils.getScreenWidth(imageView.getContext());

        int imageWidth = bitmap.getWidth();

        double k = ((double) screenWidth) / imageWidth;

        return Bitmap.createScaledBitmap(
                bitmap,
                (int) (bitmap.getWidth() * k),
                (int) (bitmap.getHeight() * k),
                false);
    }

    /**
     * Scales to the screen width, then drops half of the height that exceeds the view, taken from
     * the top. For example, screen 1080, view height 1200 and a 540 by 900 bitmap: scaled to 1080
     * by 1800, cropCount (1800 - 1200) / 2 = 300, result 1080 by 1500.
     */
    private static Bitmap prepareBitmapToDraw(ImageView imageView, Bitmap bitmap) {
        int screenWidth = ScreenUtils.getScreenWidth(imageView.getContext());
        int imageHeight = imageView.getHeight();

        float k = (float) screenWidth / (float) bitmap.getWidth();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, (int) (bitmap.getHeight() * k), false);
        int height = scaledBitmap.getHeight();

        // Clamped at 0 so an image shorter than the view is not cropped.
        int cropCount = Math.max(0, (height - imageHeight) / 2);
        scaledBitmap = Bitmap.createBitmap(
                scaledBitmap,
                0,
                cropCount,
                scaledBitmap.getWidth(),
                scaledBitmap.getHeight() - cropCount);

        return scaledBitmap;
    }

    /**
     * No cursor reference is kept, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as the byte code that MessageCommand.parseValue reads in onViewCreated.
        outState.putByte(ARG_MESSAGE_COMMAND, mCommand.getCode());
        super.onSaveInstanceState(outState);
    }

    /*
     * View holder
     */
    private static final class ViewHolder {
        private final TextView contactName;
        private final TextView contactPhone;
        private final TextView pendingText;
        private final ImageView contactIcon;
        private final ImageView pendingIcon;
        private final Button sendMessageButton;

        private ViewHolder(View view) {
            contactName = (TextView) view.findViewById(R.id.name);
            contactPhone = (TextView) view.findViewById(R.id.phone);
            pendingText = (TextView) view.findViewById(R.id.pendingText);
            contactIcon = (ImageView) view.findViewById(R.id.contactIcon);
            pendingIcon = (ImageView) view.findViewById(R.id.pendingIcon);
            sendMessageButton = (Button) view.findViewById(R.id.sendMessageButton);
        }
    }

    /**
     * Static, so it holds the fragment only through the field that setFragment sets. Message codes
     * 1 to 3 map to the crop, photo-pick and camera results.
     */
    private static final class DefaultPauseHandler extends PauseHandler {

        public static final int MSG_SELECT_PHOTO_SUCCESSFULL = 2;
        public static final int MSG_TAKE_PICTURE_SUCCESSFULL = 3;
        private static final int MSG_CROP_SUCCESSFULL = 1;

        private ContactDetailsFragment fragment;

        final void setFragment(final ContactDetailsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void processMessage(final Message msg) {
            // Read once, so the whole message is handled with one fragment reference.
            final ContactDetailsFragment fragment = this.fragment;
            LogUtil.d("processMessage: " + msg.what);

            // Messages handled after onDestroy are logged and dropped.
            if (fragment == null) {
                LogUtil.d("processMessage fragment == null");
                return;
            }

            switch (msg.what) {
                case MSG_SELECT_PHOTO_SUCCESSFULL: {
                    LogUtil.d("MSG_SELECT_PHOTO_SUCCESSFULL");
                    final Intent imageReturnedIntent = (Intent) msg.obj;
                    fragment.handleSelectPhoto(imageReturnedIntent);
                    break;
                }

                case MSG_TAKE_PICTURE_SUCCESSFULL: {
                    LogUtil.d("MSG_TAKE_PICTURE_SUCCESSFULL");
                    fragment.handleTakePicture();
                    break;
                }

                case MSG_CROP_SUCCESSFULL: {
                    LogUtil.d("MSG_CROP_SUCCESSFULL");
                    final String path = (String) msg.obj;
                    // The path is the cropped file from CropImage, which handleCrop decodes and
                    // saves.
                    fragment.handleCrop(path);
                    break;
                }

                default:
                    break;
            }
        }
    }
}
