package by.syvavex.securesms;

import android.app.Application;
import android.telephony.SmsManager;

import by.syvavex.securesms.misc.MessageSendingBroadcast;
import by.syvavex.securesms.misc.MessageSendingListener;
import by.syvavex.securesms.transport.BaseTransport;
import by.syvavex.securesms.transport.DataSmsMessageTransport;
import by.syvavex.securesms.utils.CryptUtils;
import by.syvavex.securesms.utils.JavaCrypt;
import by.syvavex.securesms.utils.LogUtil;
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
 * Crash reports are announced with a toast and carry the last 2000 logcat lines in long format.
 */
@ReportsCrashes(formKey = "",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text,
		customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
				ReportField.STACK_TRACE, ReportField.LOGCAT, ReportField.APPLICATION_LOG, ReportField.EVENTSLOG }, logcatArguments = { "-t", "2000", "-v",
				"long" }, mailTo = "crash.reports@mail.example"
)
public class SmsApplication extends Application implements CommunicationApi {

    public static boolean isAppRunning = false;
    // means pin dialog was canceled
    public static boolean isAppRunningCanceled = false;
    private BaseTransport mBaseTransport;

	@Override
	public void onCreate() {
		super.onCreate();
        // The SQLCipher native libraries must be loaded before any encrypted database is opened,
        // so this comes first.
        SQLiteDatabase.loadLibs(this);
		ACRA.init(this);
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayImageOptions).build();
        ImageLoader.getInstance().init(configuration);
        // One transport instance is shared by all send methods for the life of the process.
        mBaseTransport = new DataSmsMessageTransport(this);
	}

    /**
     * Method which sets command for typical message and send encrypted message to receiver
     *
     *  @param  phoneNumber receiver phone number
     *  @param  messageBytes bytes which represent typical decrypted SMS message
     *  @param  sKey secret key which will be used to encrypt current message
     *  @param  messageId passes messageId to {@link MessageSendingListener} to show message status on UI
     *  @param  broadcast interface representation of {@link MessageSendingBroadcast} used by the sending listener
     */
	@Override
	public void sendMessage(String phoneNumber, byte[] messageBytes, final byte[] sKey, long messageId, final MessageSendingBroadcast broadcast) {
        sendMessage(phoneNumber, messageBytes, sKey, messageId, broadcast, MessageCommand.ENCRYPTED_MESSAGE);
    }

    /**
     * Method which sets command for message of specific type and sends encrypted message to receiver.
     * If encryption is disabled in settings the message is sent as plain message.
     *
     *  @param  phoneNumber receiver phone number
     *  @param  messageBytes bytes which represent typical decrypted SMS message
     *  @param  sKey secret key which will be used to encrypt current message
     *  @param  messageId passes messageId to {@link MessageSendingListener} to show message status on UI
     *  @param  broadcast interface representation of {@link MessageSendingBroadcast} used by the sending listener
     *  @param  messageCommand command (message type) which will be used to send message to receiver
     */
	@Override
	public void sendMessage(String phoneNumber, byte[] messageBytes,
                            final byte[] sKey, long messageId,
                            final MessageSendingBroadcast broadcast, MessageCommand messageCommand) {
        byte[] ecnryptedBytes;
        // With encryption disabled, sKey and messageCommand are ignored and the message goes out
        // as PLAIN_MESSAGE.
        if (!SettingsUtils.isEncryptionEnabled(this)) {
            sendPlainMessage(phoneNumber, messageBytes, messageId, broadcast);
        } else {
            // The CRC is added before encryption, so it is sealed inside the ciphertext and can be
            // checked only after decrypting.
            byte[] messageWithCRC = SMSUtils.addCRC8Byte(messageBytes);

            try {
                ecnryptedBytes = JavaCrypt.encryptAES(sKey, messageWithCRC);
            } catch (Exception e) {
                e.printStackTrace();
                // If encryption fails, nothing is sent and the caller is told that sending failed.
                if (broadcast != null) {
                    broadcast.onMessageSentFailed(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
                }
                return;
            }

            MessageSendingListener listener = null;
            // No listener is created without a broadcast. The tag is the array's identity hash, so
            // it differs per call even for identical content.
            if (broadcast != null) {
                listener = new MessageSendingListener(
                        this, messageId, broadcast, Integer.toString(ecnryptedBytes.hashCode()));
            }
            LogUtil.i("test_tag", "phoneNumber: " + phoneNumber + "doMessageSend sendMessage: " + messageCommand.toString());

            mBaseTransport.sendMessage(phoneNumber, messageCommand, ecnryptedBytes, messageId, listener);
        }
    }

    /**
     * Method which sends a plain SMS with the load link and then sends the given keys bytes to the receiver
     * with the all keys exchange command
     *
     *  @param  phoneNumber receiver phone number
     *  @param  keyBytes bytes which should be send to receiver
     *  @param  broadcast interface representation of {@link MessageSendingBroadcast} used by the sending listener
     */
    @Override
	public void sendAllKeysRequest(String phoneNumber, byte[] keyBytes,
			MessageSendingBroadcast broadcast) {
		// Key bytes go out with a CRC but no encryption. A messageId of -1 marks that no stored
		// message is involved.
		byte[] messageWithCRC = SMSUtils.addCRC8Byte(keyBytes);

        MessageSendingListener listener = null;
        if (broadcast != null) {
            listener = new MessageSendingListener(
                    this, -1, broadcast, Integer.toString(messageWithCRC.hashCode()));
        }

		// A plain SMS with the load link is sent before the key data, through SMSUtils rather than
		// the transport.
		SMSUtils.sendSMS(phoneNumber, getString(R.string.load_link));
		mBaseTransport.sendMessage(phoneNumber, MessageCommand.KEY_EXCHANGE_ALL_KEYS, messageWithCRC, -1, listener);
	}

    /**
     * Method which attaches command to the message which indicates that new encrypted secret key sent to the receiver and send message to the receiver
     *
     * @param  phoneNumber receiver phone number
     * @param  keyBytes secret key (as byte array) which should be send to receiver
     * @param  publicKey receiver's public key, which will be used to encrypt the message
     * @param  broadcast interface representation of {@link MessageSendingBroadcast} used by the sending listener
     */
	@Override
	public void sendSKey(String phoneNumber, byte[] keyBytes,
                         PublicKey publicKey, MessageSendingBroadcast broadcast) {
		// The CRC is appended first and then RSA-encrypted with the receiver's public key together
		// with the secret key.
		byte[] messageWithCRC = SMSUtils.addCRC8Byte(keyBytes);

		byte[] ecnryptedBytes = CryptUtils.encryptRSA(publicKey,
				messageWithCRC);
        MessageSendingListener listener = null;
        if (broadcast != null) {
            listener = new MessageSendingListener(
                    this, -1, broadcast, Integer.toString(ecnryptedBytes.hashCode()));
        }

		mBaseTransport.sendMessage(phoneNumber, MessageCommand.KEY_REPLY_S, ecnryptedBytes, -1, listener);
	}

    /**
     * Method which attaches command to the message which indicates that a public key is sent
     * to receiver and send message to the receiver
     *
     *  @param  phoneNumber receiver phone number
     *  @param  keyBytes bytes of the public key which should be send to receiver
     *  @param  broadcast interface representation of {@link MessageSendingBroadcast} used by the sending listener
     */
	@Override
	public void sendPKeyRespond(final String phoneNumber, final byte[] keyBytes,
			final MessageSendingBroadcast broadcast) {
		// A public key is sent unencrypted, with only the CRC byte appended.
		byte[] messageWithCRC = SMSUtils.addCRC8Byte(keyBytes);

        MessageSendingListener listener = null;
        if (broadcast != null) {
            listener = new MessageSendingListener(
                    this, -1, broadcast, Integer.toString(messageWithCRC.hashCode()));
        }
		mBaseTransport.sendMessage(phoneNumber, MessageCommand.KEY_REPLY_P, messageWithCRC, -1, listener);
	}

    /**
     * Method which sends plain message to receiver
     *
     *  @param  phoneNumber receiver phone number
     *  @param  messageBytes bytes which represent typical decrypted SMS message
     *  @param  messageId passes messageId to {@link MessageSendingListener} to show message status on UI
     *  @param  broadcast interface representation of {@link MessageSendingBroadcast} used by the sending listener
     */
	@Override
	public void sendPlainMessage(String phoneNumber, byte[] messageBytes, long messageId, MessageSendingBroadcast broadcast) {
		// Plain messages still carry the CRC so the receiver can check integrity.
		byte[] messageWithCRC = SMSUtils.addCRC8Byte(messageBytes);

        MessageSendingListener listener = null;
        if (broadcast != null) {
            listener = new MessageSendingListener(
                    this, messageId, broadcast, Integer.toString(messageWithCRC.hashCode()));
        }
        mBaseTransport.sendMessage(phoneNumber, MessageCommand.PLAIN_MESSAGE, messageWithCRC, messageId, listener);
	}

	@Override
	public void sendDeletedContact(String phoneNumber) {
		// Empty payload, with no CRC and no listener; the command alone carries the meaning.
		mBaseTransport.sendMessage(phoneNumber, MessageCommand.CONTACT_DELETED, new byte[0], -1, null);
	}
}
