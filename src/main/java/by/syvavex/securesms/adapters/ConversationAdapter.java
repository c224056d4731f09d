/*
 * Renders each message row of a conversation from a cursor, using one of two row layouts chosen by
 * the is_self column. newView inflates the layout for the row and stores a ViewHolder of its child
 * views as the view's tag. bindView reads that holder back and fills in the arrival time, delivery
 * status, message text and contact picture from the current cursor row. Unread consuming messages
 * show placeholder text until tapped; the tap marks them read through MessageUtils and reveals the
 * real text. getItemViewType moves the adapter's cursor to the requested position, so a cursor
 * must be set before rows are built.
 */
package by.syvavex.securesms.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import by.syvavex.securesms.R;
import by.syvavex.securesms.database.DatabaseScheme.Message;
import by.syvavex.securesms.utils.ContactsUtils;
import by.syvavex.securesms.utils.DatabaseUtils;
import by.syvavex.securesms.utils.DateFormatHelper;
import by.syvavex.securesms.utils.DateUtils;
import by.syvavex.securesms.utils.MessageUtils;

public class ConversationAdapter extends CursorAdapter {
	/**
	 * Decoded once in the constructor and passed to every picture load as the fallback image.
	 */
	private final Bitmap defBitmap;

	private final LayoutInflater mLayoutInflter;
	private final DateFormatHelper mDateFormatHelper;

	/**
	 * Both values are returned by getItemViewType and must stay below getViewTypeCount(), so
	 * ListView can recycle each layout in its own pool.
	 */
	private static final int VIEW_TYPE_SELF = 0;
	private static final int VIEW_TYPE_USER = 1;

	public ConversationAdapter(Context context, Cursor c) {
		// The autoRequery flag is set, so the adapter watches the cursor for content changes.
		super(context, c, true);
		defBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_def_contact);
		mLayoutInflter = LayoutInflater.from(context);
		mDateFormatHelper = new DateFormatHelper(DateFormatHelper.HOUR_AND_TIME);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Log.i("Conversation Adapter", "newView");
		View retValue;
		// The cursor already sits at this position, so getItemViewType reads the same row that
		// bindView will fill.
		if (getItemViewType(cursor.getPosition()) == VIEW_TYPE_USER) {
			retValue = mLayoutInflter.inflate(R.layout.list_item_conversation,
					parent, false);
		} else {
			retValue = mLayoutInflter.inflate(
					R.layout.list_item_self_conversation, parent, false);
		}
		// The holder is built once per inflated view, so recycled rows skip the findViewById
		// lookups.
		ViewHolder viewHolder = new ViewHolder().init(retValue);
		retValue.setTag(viewHolder);
		return retValue;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// Views only come from newView, so the tag is always a ViewHolder with all four fields
		// set.
		final ViewHolder viewHolder = (ViewHolder) view.getTag();

		int type = cursor.getInt(cursor
				.getColumnIndex("message_type"));
		boolean isRead = cursor.getInt(cursor
				.getColumnIndex("is_read")) == 1;
		boolean isConsumingRead = cursor.getInt(cursor
				.getColumnIndex("is_consuming_read")) == 1;
		long time = cursor.getLong(cursor
				.getColumnIndex("time_arrival"));
		String arrivalTime = DateUtils.formatToDateAndTimeString(mContext,
				time);
		viewHolder.timeTextView.setText(arrivalTime);

		String status = cursor.getString(cursor
				.getColumnIndex("message_status"));
		// valueOf throws IllegalArgumentException when the stored text is not a constant name.
		Message.MessageStatus messageStatus = Message.MessageStatus
				.valueOf(status);

		// Only these three states show a label; any other state uses GONE so the label takes no
		// space.
		if (messageStatus == Message.MessageStatus.DELIVERED 
				|| messageStatus == Message.MessageStatus.SENDING
				|| messageStatus == Message.MessageStatus.SENT) {
			viewHolder.statusTextView.setVisibility(View.VISIBLE);
			viewHolder.statusTextView.setText(messageStatus.getStatusText());
		} else {
			viewHolder.statusTextView.setVisibility(View.GONE);
		}

		final String messageText = cursor.getString(cursor
				.getColumnIndex("message_text"));
		final long messageId = cursor.getLong(cursor
				.getColumnIndex("_id"));
		// type 2 marks a message that is hidden until it is tapped
		viewHolder.messageTextView.setText(!isConsumingRead
				&& type == MessageUtils.MESSAGE_TYPE_CONSUMING ? mContext
				.getString(R.string.consuming_message) : messageText);
		// The else branch must clear the listener because rows are recycled; otherwise a reused
		// view could still reveal text captured from an earlier row.
		if (type == MessageUtils.MESSAGE_TYPE_CONSUMING && !isConsumingRead) {
			viewHolder.messageTextView
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The read flag is written first, then the text is swapped in place
							// and the listener removed so a second tap does nothing.
							MessageUtils.setMessageConsumingRead(context, messageId,
									true);
							viewHolder.messageTextView.setText(messageText);
							v.setOnClickListener(null);
						}
					});

		} else {
			viewHolder.messageTextView.setOnClickListener(null);
		}
		long id = cursor.getLong(cursor
				.getColumnIndex("from_contact"));
		
		// When from_contact is 0 the second argument is 1L; every other sender passes -1. Both
		// calls share the default bitmap.
		if(id != 0L)
			ContactsUtils.loadBitmap(mContext, -1, id,
				viewHolder.contactImageView, true, defBitmap, true);
		else
			ContactsUtils.loadBitmap(mContext, 1L, id,
					viewHolder.contactImageView, true, defBitmap, true);
		
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values that getItemViewType can return.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = getCursor();
		// This moves the shared cursor; newView passes the cursor's current position, so its
		// position does not change there.
		cursor.moveToPosition(position);
		int fromSelf = cursor.getInt(cursor
				.getColumnIndex("is_self"));
		DatabaseUtils.getContactFromDataBase(mContext, 1);
		
		return fromSelf == 1 ? VIEW_TYPE_SELF : VIEW_TYPE_USER;
	}

	/**
	 * Caches the four child views of one row. Both layouts use the same ids, so one init serves
	 * either type.
	 */
	private class ViewHolder {
		ImageView contactImageView;
		TextView messageTextView;
		TextView statusTextView;
		TextView timeTextView;

		ViewHolder init(View view) {
			contactImageView = (ImageView) view.findViewById(R.id.contactImg);
			messageTextView = (TextView) view.findViewById(R.id.messageText);
			statusTextView = (TextView) view.findViewById(R.id.messageStatus);
			timeTextView = (TextView) view.findViewById(R.id.time_arrival);
			return this;
		}
	}

}
