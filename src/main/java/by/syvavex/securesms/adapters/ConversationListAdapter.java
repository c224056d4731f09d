/*
 * Fills the conversation list from a cursor, one row per conversation. A row uses the private
 * layout when participants_count is 1 and the group layout otherwise. newView and bindView both
 * get the type from getItemViewType, which moves the cursor to the row. ViewHolder caches only the
 * views for that type. Group rows get a strip of contact pictures sized to the screen width, using
 * the ids that splitContactsIds parses from the comma-separated contacts_in_group column.
 */
package by.syvavex.securesms.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.Space;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import by.syvavex.securesms.R;
import by.syvavex.securesms.utils.ContactsUtils;
import by.syvavex.securesms.utils.DateFormatHelper;
import by.syvavex.securesms.utils.ScreenUtils;

import java.util.Date;

public class ConversationListAdapter extends CursorAdapter {

	private final LayoutInflater mLayoutInflater;
	private final DateFormatHelper mFormatHelper;
	/**
	 * A participants_count of 0, or 2 and above, gives a group row; only exactly 1 gives a private
	 * row.
	 */
	private static final int GROUP_CONVERSATION_TYPE = 0, PRIVATE_MESSAGE_TYPE = 1;

	public ConversationListAdapter(Context context, Cursor c) {
		super(context, c, true);
		mLayoutInflater = LayoutInflater.from(context);
		mFormatHelper = new DateFormatHelper(DateFormatHelper.HOUR_AND_TIME);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int viewType = getItemViewType(cursor.getPosition());
		View view;
		if (viewType == GROUP_CONVERSATION_TYPE) {
			view = mLayoutInflater.inflate(
					R.layout.list_item_conversation_group, parent, false);
		} else {
			view = mLayoutInflater.inflate(R.layout.list_item_conversation_list,
					parent, false);
		}
		ViewHolder viewHolder = new ViewHolder().init(view, viewType);

		view.setTag(viewHolder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The type is recomputed here rather than stored, and it decides which holder fields are
		// non-null.
		int viewType = getItemViewType(cursor.getPosition());
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		viewHolder.nameTextView.setText(cursor.getString(cursor
				.getColumnIndex("conversation_name")));
		int messageType = cursor.getInt(cursor
				.getColumnIndex("message_type"));
		// type 2 marks a message that is hidden until it is tapped
		viewHolder.lastMessageTextView
				.setText(messageType == 2 ? mContext
						.getString(R.string.consuming_message) : cursor
						.getString(cursor
								.getColumnIndex("message_text")));
		long time = cursor.getLong(cursor
				.getColumnIndex("time_arrival"));
		Date date = new Date(time);
		viewHolder.timeTextView.setText(mFormatHelper.format(date));

		int unreadCount = cursor.getInt(cursor
				.getColumnIndex("unread_count"));
		// A count of zero hides the badge entirely instead of showing "0".
		if (unreadCount == 0) {
			viewHolder.unreadCount.setVisibility(View.GONE);
		} else {
			viewHolder.unreadCount.setVisibility(View.VISIBLE);
			viewHolder.unreadCount.setText(String.valueOf(unreadCount));
		}

		// Parsed once for both branches; a null or empty column gives an empty array.
		long[] contactsIds = splitContactsIds(cursor.getString(cursor.getColumnIndex(
				"contacts_in_group")));
		if (viewType == PRIVATE_MESSAGE_TYPE) {

			viewHolder.telNumberTextView
					.setText(cursor.getString(cursor
							.getColumnIndex("tel_number")));

			// A picture is loaded only when exactly one contact id is present.
			if (contactsIds.length == 1) {
				ContactsUtils.loadBitmap(mContext, -1, contactsIds[0],
						viewHolder.profileImageView, true);
			}

		} else {

			// Free width is the screen width minus three paddings and the time column. For
			// example, 1080 − 3×16 − 120 = 912 px.
			int width = ScreenUtils.getWidth(context)
					- (context.getResources().getDimensionPixelSize(
							R.dimen.default_horizontal_padding) * 3)
					- context.getResources().getDimensionPixelSize(
							R.dimen.conversation_time_width);
			int separatorWidth = context.getResources().getDimensionPixelSize(
					R.dimen.conversation_group_img_separator_width);

			// Each slot is one image plus its separator. With a 96 px image and an 8 px separator,
			// 912 / 104 floors to 8 slots, and that count is then capped at participants_count.
			int itemWidth = context.getResources().getDimensionPixelSize(
					R.dimen.conversation_group_img_size)
					+ separatorWidth;
			int count = width / itemWidth;
			int actualCount = cursor.getInt(cursor
					.getColumnIndex("participants_count"));
			if (count > actualCount) {
				count = actualCount;
			}
			// A recycled group row still holds the previous row's images, so they are cleared
			// before the strip is rebuilt.
			viewHolder.imagesViewGroup.removeAllViews();

			for (int i = 0; i < count; i++) {

				ImageView img = (ImageView) mLayoutInflater.inflate(
						R.layout.conversation_group_img,
						viewHolder.imagesViewGroup, false);
				viewHolder.imagesViewGroup.addView(img);
				// Slots beyond the known ids stay inflated but get no picture loaded.
				if(i < contactsIds.length) {
					ContactsUtils.loadBitmap(mContext, -1, contactsIds[i],
							img, true);
				}
				// A separator follows every image, including the last one, which matches the
				// per-slot width used above.
				Space space = new Space(context);
				space.setLayoutParams(new ViewGroup.LayoutParams(separatorWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				viewHolder.imagesViewGroup.addView(space);
			}

		}
	}

	/**
	 * Turns "12,5" into {12, 5}. An empty piece in the middle, as in "12,,5", or any non-numeric
	 * piece makes parseLong throw NumberFormatException.
	 */
	private long[] splitContactsIds(String string) {
		long[] retValue;
		if(TextUtils.isEmpty(string)) {
			retValue = new long[0];
		} else {
			String[] splitResult = string.split(",");
			retValue = new long[splitResult.length];
			for(int i = 0; i < splitResult.length; ++i) {
				retValue [i] = Long.parseLong(splitResult[i]);
			}
		}
		return retValue;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		int count = cursor.getInt(cursor
				.getColumnIndex("participants_count"));
		// Example: participants_count 1 gives PRIVATE_MESSAGE_TYPE, while 3 or 0 gives
		// GROUP_CONVERSATION_TYPE.
		return count == 1 ? PRIVATE_MESSAGE_TYPE : GROUP_CONVERSATION_TYPE;
	}

	private class ViewHolder {
		TextView nameTextView, lastMessageTextView, timeTextView,
				telNumberTextView, unreadCount;
		ImageView profileImageView;
		ViewGroup imagesViewGroup;

		/**
		 * Fields that belong to the other type stay null; bindView only touches the fields that
		 * match viewType.
		 */
		public ViewHolder init(View view, int viewType) {
			nameTextView = (TextView) view.findViewById(R.id.contactName);
			lastMessageTextView = (TextView) view
					.findViewById(R.id.lastMessage);
			unreadCount = (TextView) view.findViewById(R.id.unreadCount);
			timeTextView = (TextView) view.findViewById(R.id.time_arrival);

			if (viewType == PRIVATE_MESSAGE_TYPE) {
				profileImageView = (ImageView) view
						.findViewById(R.id.contactImg);
				telNumberTextView = (TextView) view
						.findViewById(R.id.contactTelNumber);
			} else {
				imagesViewGroup = (ViewGroup) view
						.findViewById(R.id.group_contacts);
			}

			return this;
		}

	}

}
