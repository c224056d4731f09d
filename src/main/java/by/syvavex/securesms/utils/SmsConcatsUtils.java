/*
 * Reassembles a message sent in several parts. findUnknownMessages checks the content provider for
 * stored parts that share the new part's sender, CRC, part count, command and API version. It
 * returns those parts plus the new one only when every other part is already present.
 * concatMessages then orders a complete set by part number, joins the hex bodies and decodes them
 * to bytes, so its input is meant to be a non-null result of the first method.
 */
package by.syvavex.securesms.utils;

import android.content.Context;
import android.database.Cursor;

import by.syvavex.securesms.database.OpenDatabaseSheme;
import by.syvavex.securesms.entity.UnknownMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmsConcatsUtils {

	/**
	 * Returns null, not an empty list, when the set is incomplete or the query gives no cursor.
	 * Example: for a 3-part message exactly 2 matching stored rows are needed; with 1 or 3 rows
	 * the result is null.
	 */
	public static List<UnknownMessage> findUnknownMessages(Context context,
			UnknownMessage message) {
		List<UnknownMessage> messages = new ArrayList<UnknownMessage>();

		String where = OpenDatabaseSheme.SmsDataMessage.FROM_CONTACT + " = ?" + " AND "
				+ OpenDatabaseSheme.SmsDataMessage.CRC + " = "
				+ message.getCrc() + " AND "
				+ OpenDatabaseSheme.SmsDataMessage.PARTS_COUNT + " = "
				+ message.getPartCount() + " AND "
				+ OpenDatabaseSheme.SmsDataMessage.COMMAND + " = ?" + " AND "
				+ OpenDatabaseSheme.SmsDataMessage.API_VERSION + " = "
				+ message.getApiVersion();
		String[] whereArgs = new String[] {
				String.valueOf(message.getFromContact()),
				String.valueOf(message.getCommand()) };

		Cursor cursor = context.getContentResolver().query(OpenDatabaseSheme.SmsDataMessage.CONTENT_URI, null,
				where, whereArgs, null);
		if (cursor != null && cursor.getCount() == message.getPartCount() - 1) {
			while (cursor.moveToNext()) {
				UnknownMessage contatsMessage = MessageUtils.getUnknownMessageFromCursor(cursor);
				messages.add(contatsMessage);
			}
			cursor.close();
			// The incoming part is appended last and unsorted; ordering is left to concatMessages.
			messages.add(message);
		} else {
			if (cursor != null)
				cursor.close();
			messages = null;
		}
		return messages;

	}

	/**
	 * Sorts a copy, so the caller's list keeps its order. Example: parts numbered 2 and 1 with
	 * bodies "CD" and "AB" join to "ABCD" before hex decoding.
	 */
	public static byte[] concatMessages(List<UnknownMessage> unknownMessages) {
		String body = "";
		List<UnknownMessage> sortedMessages = new ArrayList<UnknownMessage>(
				unknownMessages);
		Comparator<UnknownMessage> messageComparator = new Comparator<UnknownMessage>() {

			@Override
			public int compare(UnknownMessage lhs, UnknownMessage rhs) {
				// Ascending part number, so part 1's body comes first in the joined string.
				return lhs.getCurrentPartNumber() - rhs.getCurrentPartNumber();
			}
		};
		Collections.sort(sortedMessages, messageComparator);
		for (UnknownMessage message : sortedMessages) {
			body += message.getBody();
		}
		return JavaCrypt.fromHex(body);
	}
}
