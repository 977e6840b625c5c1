/*
 * Marks section starts in a cursor-backed list by comparing each row's sectionColumn value with
 * the value in the row above. getItemViewType and newView apply the same test, so row 0 and any
 * row whose value differs from the one above get the header layout, and the rest get the plain
 * one.
 */
package com.weltemex.android.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.weltemex.android.app.R;
import com.weltemex.android.app.util.LogUtils;

public class SectionCursorAdapter extends SimpleCursorAdapter {

    public static final String TAG = LogUtils.makeLogTag(SectionCursorAdapter.class);
    public LayoutInflater inflater;

    public String sectionColumn;

    public SectionCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, int flags, String sectionColumn) {
        super(context, layout, c, from, to, flags);
        this.sectionColumn = sectionColumn;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Needs a position of 1 or more and a sectionColumn that exists in the cursor. It steps back
     * one row and then returns to position, because the adapter binds data from the cursor's
     * current row right after. With values A, A, B, positions 1 and 2 give false and true. Two
     * null values count as equal.
     */
    private boolean isSectionStart(Cursor cursor, int position) {
        int columnNumber = cursor.getColumnIndex(sectionColumn);
        cursor.moveToPosition(position);
        String currentValue = cursor.getString(columnNumber);
        cursor.moveToPosition(position - 1);
        String prevValue = cursor.getString(columnNumber);
        cursor.moveToPosition(position);
        return !TextUtils.equals(currentValue, prevValue);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            if (isSectionStart(getCursor(), position)) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Type 0 is a header row and type 1 a plain row, so a recycled view always matches the layout
     * that newView chose.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        int position = cursor.getPosition();

        if (position == 0 || isSectionStart(cursor,position)) {
            return inflater.inflate(R.layout.list_item_item_with_header, viewGroup, false);
        } else {
            return inflater.inflate(R.layout.list_item_item, viewGroup, false);
        }

    }

}
