/*
 * Takes an incoming message's phone, command and payload from its launching intent, and uses
 * dialogs to decide what to do with a sender who is unknown, was deleted, or asks for keys.
 * onCreate looks up the contact by phone. A stored, non-deleted contact goes to
 * handleMessageCommand, which posts a dialog for that command. Any other sender gets an "add
 * contact" dialog, and meanwhile a readable payload from an existing contact is stored.
 * onOkButtonClicked then does one of three things: opens EditContactActivity for result, replies
 * with this device's public key, or completes a key exchange. onActivityResult clears the deleted
 * flag and either re-runs handleMessageCommand or finishes.
 */
package by.syvavex.securesms;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import by.syvavex.securesms.database.DatabaseScheme;
import by.syvavex.securesms.database.OpenDatabaseSheme;
import by.syvavex.securesms.entity.ContactItem;
import by.syvavex.securesms.entity.UnknownMessage;
import by.syvavex.securesms.misc.MessageSendingBroadcast;
import by.syvavex.securesms.transport.DataSmsMessageTransport;
import by.syvavex.securesms.utils.CryptUtils;
import by.syvavex.securesms.utils.DatabaseUtils;
import by.syvavex.securesms.utils.JavaCrypt;
import by.syvavex.securesms.utils.MessageUtils;
import by.syvavex.securesms.utils.SMSUtils;
import by.syvavex.securesms.utils.UiUtils;

import java.security.PublicKey;
import java.util.Date;

import javax.crypto.SecretKey;

/***
 * Used to display messages and dialogs for not known callers
 * 
 *
 */
public class TransparentActivity extends FragmentActivity implements UiUtils.OnOkButtonClickListener,UiUtils.OnCancelClickListener{
	private static final String TAG = TransparentActivity.class.getName();
	private static final int RC_CONTACTS = 77;
  /**
   * Request code of the dialog shown for an encrypted message from a known contact; its OK answer
   * sends our public key back and keeps the payload as an unknown message.
   */
  private static final int INIT_KEY_ECHANGE = 56;
	
	/**
	 * Intent extra keys written by newInstance and read back by getPhone, getCommand and getBody.
	 */
	public static final String PHONE = "PHONE";
	public static final String COMMAND = "COMMAND";
	public static final String BODY = "BODY";
    /**
     * Equal to the key-exchange command code, which onOkButtonClicked and onActivityResult treat
     * as one of the add-contact request codes.
     */
    public static final int CODE_ADD_NEW_USER = MessageCommand.KEY_EXCHANGE_ALL_KEYS.getCode();
	
	/**
	 * The command travels as its enum name so that getCommand can restore it with valueOf.
	 */
	public static Intent newInstance(Context context, String phone, MessageCommand command, byte[] body){
		Intent i = new Intent(context,TransparentActivity.class);
		i.putExtra(PHONE, phone);
		i.putExtra(COMMAND, command.toString());
		i.putExtra(BODY, body);
		return i;
	}
	
	private String getPhone(){
		return getIntent().getStringExtra(PHONE);
	}
	
	/**
	 * Enum.valueOf accepts only an exact constant name and throws on a missing extra, so the
	 * intent must come from newInstance.
	 */
	private MessageCommand getCommand(){
		return MessageCommand.valueOf(getIntent().getStringExtra(COMMAND));
	}
	
	private byte[] getBody(){
		return getIntent().getByteArrayExtra(BODY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String phone = getPhone();
		// Looked up once here; the later callbacks read the contact again from the database
		// because editing or key exchange may have changed the row.
		final ContactItem contact = DatabaseUtils.getContactFromDataBase(this,phone);
		// The peer reports that it deleted us, so both stored keys and the sent flag are cleared
		// and a new key exchange is needed.
		if(getCommand()==MessageCommand.CONTACT_DELETED){
			if(contact!=null){
				contact.setPublicSent(false);
				contact.setPublicKey(null);
				contact.setsKey(null);
				DatabaseUtils.updateContact(this, contact);
			}else{
				finish();
			}
		}
		// Unknown numbers and deleted contacts are offered to be added. The command code is used
		// as the request code so that onOkButtonClicked and onActivityResult can tell which flow
		// started the dialog.
		if(contact!=null&&!contact.isDeleted()){
			handleMessageCommand(contact);
		}else{
			UiUtils.showOkCancelDialog(this, getSupportFragmentManager(), -1, getString(R.string.dialog_add_contact, getPhone()), R.string.Yes, R.string.no, getCommand().getCode());
			//Check if message from unknown phone is plain then save it to database
			if(contact!=null&&getCommand() == MessageCommand.PLAIN_MESSAGE){
				byte[] bytes = JavaCrypt.checkDecryptionCorrect(getBody());				
				if(bytes!=null){					
					String msg = new String(bytes);
					MessageUtils.addMessageToDatabase(this, contact, msg);
				}							
			}else 
			
				if(contact!=null&&contact.getsKey()!=null&&getCommand()==MessageCommand.ENCRYPTED_MESSAGE){
				byte[] s_key = JavaCrypt.fromHex(contact.getsKey());
				
				String msg = null;
				
				try {
					byte[] decrypted = JavaCrypt.decryptAES(s_key, getBody());
					byte[] bytes = JavaCrypt.checkDecryptionCorrect(decrypted);				    
					msg = new String(bytes);
						
				} catch (Exception e) {
					e.printStackTrace();
				}				
			
				if(msg!=null){
					MessageUtils.addMessageToDatabase(this, contact, msg);
				}				
			}else if(contact!=null&&contact.getsKey()!=null&&getCommand()==MessageCommand.ENCRYPTED_MESSAGE_CONSUMING){
				byte[] s_key = JavaCrypt.fromHex(contact.getsKey());
				
				String msg = null;
				
				try {
					byte[] decrypted = JavaCrypt.decryptAES(s_key, getBody());
					byte[] bytes = JavaCrypt.checkDecryptionCorrect(decrypted);				    
					msg = new String(bytes);
						
				} catch (Exception e) {
					e.printStackTrace();
				}				
			
				if(msg!=null){
					MessageUtils.addMessageToDatabase(this, contact, msg,MessageCommand.ENCRYPTED_MESSAGE_CONSUMING);
				}				
			}	
			
		}
	}
	
	/**
	 * Shows the confirmation dialog for a known contact's command; a command without a case closes
	 * the activity. Each dialog is posted through a Handler, so it is shown after the current
	 * onCreate or onActivityResult call returns.
	 */
	private void handleMessageCommand(final ContactItem item){
		final MessageCommand command =getCommand();
		
		switch (command) {
		case KEY_EXCHANGE_ALL_KEYS:
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					// With request code -1, OK skips the explicit checks in onOkButtonClicked
					// (unless a command code equals -1) and reaches its final switch, which
					// answers the key exchange.
					UiUtils.showOkCancelDialog(TransparentActivity.this, getSupportFragmentManager(), -1, getString(R.string.dialog_exchange_keys, item.getDisplayName()), R.string.Yes, R.string.no, -1);		
				}
			});
			
			break;
			
		case ENCRYPTED_MESSAGE:
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
          // OK on this dialog reaches the INIT_KEY_ECHANGE branch, which replies with our public
          // key and stores the payload.
          UiUtils.showOkCancelDialog(TransparentActivity.this, getSupportFragmentManager(), -1, getString(R.string.dialog_new_encrypted_message_first)+ item.getDisplayName()+getString(R.string.dialog_new_encrypted_message_second), R.string.Yes, R.string.no,  INIT_KEY_ECHANGE);
				}
			});			
			break;	
			
		case ENCRYPTED_MESSAGE_CONSUMING:
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
          // Same dialog and request code as for ENCRYPTED_MESSAGE.
          UiUtils.showOkCancelDialog(TransparentActivity.this, getSupportFragmentManager(), -1, getString(R.string.dialog_new_encrypted_message_first)+ item.getDisplayName()+getString(R.string.dialog_new_encrypted_message_second), R.string.Yes, R.string.no,  INIT_KEY_ECHANGE);
				}
			});			
			break;			

		default:
			finish();
			break;
		}
	}
	
	/**
	 * Handles the return from EditContactActivity, which was started with the incoming command's
	 * code. For key exchange, the contact is undeleted and passed through handleMessageCommand so
	 * the key-exchange dialog follows. For message commands, the contact is only undeleted and the
	 * activity closes; a cancel or any other code just closes it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==MessageCommand.KEY_EXCHANGE_ALL_KEYS.getCode()&&resultCode==Activity.RESULT_OK){
			ContactItem item = DatabaseUtils.getContactFromDataBase(this, getPhone());
			if(item!=null){
				item.setDeleted(false);
				DatabaseUtils.updateContact(this, item);
				handleMessageCommand(item);
			}
		}else if((requestCode==MessageCommand.ENCRYPTED_MESSAGE.getCode()||requestCode==MessageCommand.ENCRYPTED_MESSAGE_CONSUMING.getCode())&&resultCode==Activity.RESULT_OK){
			ContactItem item = DatabaseUtils.getContactFromDataBase(this, getPhone());
			if(item!=null){
				item.setDeleted(false);
				DatabaseUtils.updateContact(this, item);
			}
			
			finish();
		}else if(requestCode==MessageCommand.PLAIN_MESSAGE.getCode()&&resultCode==Activity.RESULT_OK){
			ContactItem item = DatabaseUtils.getContactFromDataBase(this, getPhone());
			if(item!=null){
				item.setDeleted(false);
				DatabaseUtils.updateContact(this, item);
			}
			finish();
		}else{			
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches on the dialog's request code. Any of the four command codes means the user agreed
	 * to add the sender. INIT_KEY_ECHANGE means reply to an encrypted message. Anything else falls
	 * to the final switch.
	 */
	@Override
	public void onOkButtonClicked(int requestCode, Bundle results) {
		if(requestCode==MessageCommand.KEY_EXCHANGE_ALL_KEYS.getCode()||
		   requestCode==MessageCommand.ENCRYPTED_MESSAGE.getCode()||
		   requestCode==MessageCommand.PLAIN_MESSAGE.getCode()||
		   requestCode==MessageCommand.ENCRYPTED_MESSAGE_CONSUMING.getCode()
		   ){
			ContactItem item = DatabaseUtils.getContactFromDataBase(this, getPhone());
			// An unknown number first gets a contact row holding only its phone, so that
			// EditContactActivity can open it by the id taken from the insert URI's last path
			// segment.
			if(item == null){
				ContactItem unknownContact = new ContactItem(-1, 
						getPhone(), 
						null, 
						null, 
						null, 
						null, 
						null, 
						false, 
						true, 
						false);
				ContentValues cv = new ContentValues();
				// Null names are stored as empty strings instead of nulls.
				cv.put("first_name",unknownContact.getFirstName()!=null?unknownContact.getFirstName():"");			
				cv.put("last_name",unknownContact.getLastName()!=null?unknownContact.getLastName():"");				
				cv.put("display_name", unknownContact.getDisplayName());			
				cv.put("lookupId",unknownContact.getLookupId());			
				cv.put("public_key",unknownContact.getPublicKey());			
				cv.put("unique_phone",unknownContact.getUniquePhoneNumber());
				cv.put("unique_phone",unknownContact.getPhoneNumber());
				cv.put("s_key",unknownContact.getsKey());
				cv.put("is_hidden", unknownContact.isHidden());
				cv.put("is_deleted", unknownContact.isDeleted());
				
				Uri uri = getContentResolver().insert(DatabaseScheme.Contact.CONTENT_URI, cv);
				Intent intent = EditContactActivity.newInstance(this, uri.getLastPathSegment());
				// The command code is reused as the request code so that onActivityResult knows
				// which flow to complete.
				startActivityForResult(intent,getCommand().getCode());
				return;
			}else{			
				Intent intent = EditContactActivity.newInstance(this, Long.toString(item.getId()));
				startActivityForResult(intent,getCommand().getCode());
			}
			
		}else if(requestCode == INIT_KEY_ECHANGE){

      // Our public key, with a CRC-8 byte appended, is sent as KEY_REPLY_P. The encrypted payload
      // is then kept hex-encoded as a whole unknown message stamped with the current time.
      DataSmsMessageTransport baseTransport = new DataSmsMessageTransport(this);
      PublicKey pkey = DatabaseUtils.loadPublicKey(this);
      final byte[] publicKeyBytes = SMSUtils.addCRC8Byte(pkey.getEncoded());
      baseTransport.sendMessage(getPhone(),MessageCommand.KEY_REPLY_P,publicKeyBytes,-1,null);

      
      UnknownMessage message = new UnknownMessage(
              -1,
              getPhone(),
              getCommand().getStringByBytePresentation(),
              1,
              -1,
              -1,
              -1,
              OpenDatabaseSheme.SmsDataMessage.DataSmsStatus.WHOLE_MESSAGE.toString(),
              JavaCrypt.toHex(getBody()),
              new Date().getTime()
      );
      MessageUtils.saveUnknownMessageToDatabase(this,message);
				
      finish();
    }else
			
    {
			
			// Only KEY_EXCHANGE_ALL_KEYS has a case here.
			MessageCommand command = getCommand();
			switch (command) {
				case KEY_EXCHANGE_ALL_KEYS:
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							final CommunicationApi api = ((CommunicationApi)getApplication());
							final String sendAdress = getPhone();
							final ContactItem item = DatabaseUtils.getContactFromDataBase(TransparentActivity.this, sendAdress);
							// A fresh AES key is generated and sent RSA-encrypted under the public
							// key carried in the request payload. It is written to the contact
							// only inside onMessageSent.
							final SecretKey skey = JavaCrypt.generateAESKey();
							// The request payload is the peer's public key plus a check byte. The
							// result of this check is both parsed as the key and stored on the
							// contact.
							final byte[] publicKeyReceived = JavaCrypt.checkDecryptionCorrect(getBody());
							api.sendSKey(sendAdress, skey.getEncoded(),DatabaseUtils.getPubicKeyFromBytes(publicKeyReceived), new MessageSendingBroadcast() {
								
								@Override
								public void onMessageSentFailed(int errorCode) {
									
								}
								
								@Override
								public void onMessageSent(long messageId) {
									updateContactKeys(TransparentActivity.this, item, skey, publicKeyReceived);
									
								}
								
								@Override
								public void onMessageDelivered(long messageId) {
									
								}
								
								@Override
								public void onMessageDeliveryFailed(int errorCode) {
									
								}
							});		
							// Our own public key goes back as KEY_REPLY_P straight away, without
							// waiting for the secret-key send to report.
							PublicKey pkey = DatabaseUtils.loadPublicKey(TransparentActivity.this);
							api.sendPKeyRespond(sendAdress, pkey.getEncoded(), null);
							finish();
						}
					});			
					break;				
				default:
					break;
			}
		}
	}
	
	/**
	 * Appends a CRC-8 byte to the raw AES key and RSA-encrypts it with a key rebuilt from
	 * publicKey's encoded form, the same steps sendSKey takes in the application class.
	 */
	private byte[] encryptSKey(Context conext,PublicKey publicKey,SecretKey skey){
		byte[] s_keyBytes = skey.getEncoded();
		s_keyBytes = SMSUtils.addCRC8Byte(s_keyBytes);
		return CryptUtils.encryptRSA( DatabaseUtils.getPubicKeyFromBytes(publicKey.getEncoded()),s_keyBytes);
	}
	
	/**
	 * Stores the peer public key and the shared key as hex and marks the contact as having our
	 * public key. It runs from the send-success callback, so keys are kept only after
	 * onMessageSent.
	 */
	private void updateContactKeys(Context context,ContactItem item,SecretKey skey,byte[] publicKeyReceived){
		item.setPublicKey(JavaCrypt.toHex(publicKeyReceived));
		item.setsKey(JavaCrypt.toHex(skey.getEncoded()));
		item.setPublicSent(true);
		DatabaseUtils.updateContact(context,  item);
	}

	@Override
	public void onCancelButtonClicked(int requestCode) {
		finish();		
	}

}
