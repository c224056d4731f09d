package by.syvavex.securesms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Holds the participants chosen for a conversation, one removable item under another.
 * AddContactActivity adds and removes the items, each tagged with its contact's id.
 */
public class ConversationView extends LinearLayout {

    public ConversationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
