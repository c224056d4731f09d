package by.syvavex.securesms;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import by.syvavex.securesms.database.DatabaseScheme;
import by.syvavex.securesms.entity.ContactItem;
import by.syvavex.securesms.utils.JavaCrypt;
import by.syvavex.securesms.utils.MessageUtils;
import by.syvavex.securesms.utils.SMSUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReceiveTest extends AppTest {

    private static final String ANN = "+375291112233";

    /** The parts that the other phone's app sends for this text under this key. */
    private List<byte[]> encrypted(byte[] sKey, String text) throws Exception {
        return SMSUtils.createExtendedSmsMessages(context,
                JavaCrypt.encryptAES(sKey, SMSUtils.addCRC8Byte(text.getBytes())), MessageCommand.ENCRYPTED_MESSAGE);
    }

    private List<String> conversation(ContactItem contact) {
        List<String> texts = new ArrayList<>();
        Cursor c = context.getContentResolver().query(DatabaseScheme.Message.CONTENT_URI, null,
                "group_id = ?", new String[]{String.valueOf(MessageUtils.findContactGroupId(context, contact.getId()))}, "_id");
        while (c.moveToNext()) {
            texts.add(c.getString(c.getColumnIndex("message_text")));
        }
        c.close();
        return texts;
    }

    private int notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void oneAndMultiPartMessagesAreJoinedDecryptedAndStoredInTheSendersConversation() throws Exception {
        unlock();
        byte[] sKey = JavaCrypt.generateAESKey().getEncoded();
        ContactItem ann = addContact("Ann", ANN, sKey);
        for (byte[] part : encrypted(sKey, "hi")) {
            deliver(ANN, part);
        }
        String longText = new String(new char[300]).replace('\0', 'x');
        List<byte[]> parts = encrypted(sKey, longText);
        assertEquals(3, parts.size());
        Collections.reverse(parts);
        for (byte[] part : parts) {
            deliver(ANN, part);
        }
        assertEquals(java.util.Arrays.asList("hi", longText), conversation(ann));
        assertEquals(2, notifications());
    }
}
