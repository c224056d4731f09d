package by.syvavex.securesms.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A CursorAdapter whose list also holds section headers. initializeSections maps list positions
 * to header items; every other list position is a cursor row, shifted back by the headers before
 * it. Example: headers at 0 and 3 give header, row 0, row 1, header, row 2.
 */
public abstract class CursorSectionAdapter extends CursorAdapter {

    private SortedMap<Integer, Object> mSections;

    public CursorSectionAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mSections = buildSections(c);
    }

    /**
     * Called with the cursor before its first row. Returns list position to header item.
     */
    protected abstract SortedMap<Integer, Object> initializeSections(Cursor c);

    protected abstract boolean isSection(int position);

    protected abstract View newSeparatorView(Context context, Object item, ViewGroup parent);

    protected abstract void bindSeparatorView(View v, Context context, Object item);

    private SortedMap<Integer, Object> buildSections(Cursor c) {
        if (c == null) {
            return new TreeMap<Integer, Object>();
        }
        c.moveToPosition(-1);
        return initializeSections(c);
    }

    public SortedMap<Integer, Object> getSections() {
        return mSections;
    }

    /**
     * Sections are rebuilt before observers hear of the new cursor.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        mSections = buildSections(newCursor);
        return super.swapCursor(newCursor);
    }

    private int getCursorPosition(int position) {
        return position - mSections.headMap(position).size();
    }

    @Override
    public int getCount() {
        int rows = super.getCount();
        return rows == 0 ? 0 : rows + mSections.size();
    }

    /**
     * The header item at a section position, otherwise the cursor moved to the row.
     */
    @Override
    public Object getItem(int position) {
        if (isSection(position)) {
            return mSections.get(position);
        }
        return super.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (isSection(position)) {
            return -1;
        }
        return super.getItemId(getCursorPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            Object item = mSections.get(position);
            View v = convertView == null ? newSeparatorView(mContext, item, parent) : convertView;
            bindSeparatorView(v, mContext, item);
            return v;
        }
        return super.getView(getCursorPosition(position), convertView, parent);
    }
}
