/*
 * Application object that, at process start, loads the SQLCipher library, starts ACRA crash
 * reporting and configures the image loader; it also serves as the CommunicationApi screens use to
 * send SMS data messages. Each send method except sendDeletedContact appends a CRC-8 check byte.
 * It may wrap the caller's MessageSendingBroadcast in a MessageSendingListener keyed by the
 * payload array's hash code. It then hands the bytes and a MessageCommand to one
 * DataSmsMessageTransport created in onCreate. Messages are AES-encrypted with the shared key,
 * that key is RSA-encrypted with the peer's public key, and public keys travel unencrypted.
 */
package by.syvavex.securesms;

import android.app.Application;
import android.telephony.SmsManager;

import by.syvavex.securesms.misc.MessageSendingBroadcast;
import by.syvavex.securesms.misc.MessageSendingListener;
import by.syvavex.securesms.transport.BaseTransport;
import by.syvavex.securesms.transport.DataSmsMessageTransport;
import by.syvavex.securesms.utils.CryptUtils;
import by.syvavex.securesms.utils.JavaCrypt;
import by.syvavex.securesms.utils.SMSUtils;
import by.syvavex.securesms.utils.SettingsUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.security.PublicKey;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crashes are reported with a toast and by mail, including versions, device model, custom data,
 * stack trace and the last 2000 logcat lines in long format.
 */
@ReportsCrashes(
		formKey = "",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text,
		mailTo = "crash-reports@mail.example",
		customReportContent = { 
				ReportField.APP_VERSION_CODE,
				ReportField.APP_VERSION_NAME,
				ReportField.ANDROID_VERSION,
				ReportField.PHONE_MODEL,
				ReportField.CUSTOM_DATA,
				ReportField.STACK_TRACE,
				ReportField.LOGCAT,
				ReportField.APPLICATION_LOG,
				ReportField.EVENTSLOG			
				
		},
		logcatArguments = { "-t", "2000", "-v", "long" }
)
public class squre extends Application implements CommunicationApi{
	
	// The one transport that every send method uses; it is null until onCreate runs.
	private BaseTransport mBaseTransport;
	public static boolean isAppRunning = false;


	@Override
	public void onCreate() {
		super.onCreate();	
		// Load SQLCipher Library to use Encrypted Database
		SQLiteDatabase.loadLibs(this);		
		ACRA.init(this);		
		// Every ImageLoader display call caches images in memory by default.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)		
		.build();

		ImageLoaderConfiguration mConfig = new ImageLoaderConfiguration.Builder(this)
		.defaultDisplayImageOptions(defaultOptions)		
		.build();

		ImageLoader.getInstance().init(mConfig);		
		mBaseTransport = new DataSmsMessageTransport(this);
	}
	
	@Override
	public void sendMessage(String sendAdress, byte[] msg, byte[] s_key, long messageId, MessageSendingBroadcast listener) {
		sendMessage(sendAdress, msg, s_key, messageId, listener, MessageCommand.ENCRYPTED_MESSAGE);		
	}
	
	@Override
	public void sendMessage(String sendAdress, byte[] msg, byte[] s_key, long messageId, MessageSendingBroadcast listener, MessageCommand messageCommand) {
		// With encryption turned off in settings, s_key and messageCommand are ignored and the
		// message goes out as PLAIN_MESSAGE.
		if(!SettingsUtils.isEncryptionEnabled(this)){
			sendPlainMessage(sendAdress, msg, messageId, listener);
			return;
		}
			
		
		// The check byte is added before encryption, so the receiver verifies it after decrypting,
		// as TransparentActivity does.
		byte[] msgWithChk = SMSUtils.addCRC8Byte(msg);
	    byte[] encrpyted = null;
	    
	    // If encryption throws, the listener gets a generic failure code and nothing is sent.
	    try {
	      encrpyted = JavaCrypt.encryptAES(s_key, msgWithChk);
	    } catch (Exception e) {
	      e.printStackTrace();
	      if(listener!=null){
	        listener.onMessageSentFailed(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
	      }
	      return;
	    }

		MessageSendingListener delListener = null;
		if(listener!=null){
			// Tagged with the array's identity hash code rather than a hash of its contents.
			delListener = new MessageSendingListener(this,messageId, listener,Integer.toString(encrpyted.hashCode()));		
		}		
		mBaseTransport.sendMessage(sendAdress, messageCommand, encrpyted, messageId, delListener);
	}
	
	@Override
	public void sendAllKeysRequest(String sendAdress, byte[] publicKeyBytes, MessageSendingBroadcast listener) {		
		byte[] publicKeyBytesWithCRC = SMSUtils.addCRC8Byte(publicKeyBytes);
		MessageSendingListener delListener = null;
		if(listener!=null){
			delListener = new MessageSendingListener(this,-1, listener,Integer.toString(publicKeyBytesWithCRC.hashCode()));		
		}

		// A plain SMS carrying the load-link text goes out before the data message with the key.
		SMSUtils.sendSMS(sendAdress,getString(R.string.load_link));
		mBaseTransport.sendMessage(sendAdress,MessageCommand.KEY_EXCHANGE_ALL_KEYS,publicKeyBytesWithCRC,-1,delListener);
	}
	
	@Override
	public void sendSKey(String sendAdress, byte[] s_key,PublicKey publicKey, MessageSendingBroadcast listener) {		
		byte[] s_keyWithCRC = SMSUtils.addCRC8Byte(s_key);
		// The check byte is appended before RSA encryption, so it travels inside the ciphertext.
		byte[] encryptedS_key = CryptUtils.encryptRSA(publicKey, s_keyWithCRC);
		MessageSendingListener delListener = null;
		
		if(listener!=null){
			delListener = new MessageSendingListener(this,-1, listener,Integer.toString(encryptedS_key.hashCode()));		
		}
		
		mBaseTransport.sendMessage(sendAdress,MessageCommand.KEY_REPLY_S,encryptedS_key,-1,delListener);	
		
		
	}
	
	@Override
	public void sendPKeyRespond(String sendAdress, byte[] publicKeyBytes, MessageSendingBroadcast listener) {		
		byte[] publicKeyWithCRC = SMSUtils.addCRC8Byte(publicKeyBytes);
		MessageSendingListener delListener = null;

		if(listener!=null){
			delListener = new MessageSendingListener(this,-1, listener,Integer.toString(publicKeyWithCRC.hashCode()));	
		}
				
		mBaseTransport.sendMessage(sendAdress,MessageCommand.KEY_REPLY_P,publicKeyWithCRC,-1,delListener);	
		
	}
	
	
	@Override
	public void sendPlainMessage(String sendAdress, byte[] msg, long messageId, MessageSendingBroadcast listener) {		
		byte[] msgWithChk = SMSUtils.addCRC8Byte(msg);		
		MessageSendingListener delListener = null;
		
		if(listener!=null){
			delListener = new MessageSendingListener(this,messageId, listener,Integer.toString(msgWithChk.hashCode()));		
		}
		
		
		mBaseTransport.sendMessage(sendAdress,MessageCommand.PLAIN_MESSAGE,msgWithChk,messageId,delListener);	
	}
	
	@Override
	public void sendDeletedContact(String sendAdress) {				
		// CONTACT_DELETED carries no payload, so an empty array without a check byte is sent and
		// no listener is attached.
		byte[] emtyArray = new byte[0];
		mBaseTransport.sendMessage(sendAdress,MessageCommand.CONTACT_DELETED,emtyArray,-1,null);	
		
	}
	

}
