/*
 * Chooses one of three row layouts for a tag-group list purely by cursor position: row 0, row 1,
 * and every later row.
 */
package com.weltemex.android.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.weltemex.android.app.R;
import com.weltemex.android.app.util.LogUtils;

public class TagGroupCursorAdapter extends SimpleCursorAdapter {

    public static final String TAG = LogUtils.makeLogTag(TagGroupCursorAdapter.class);
    public LayoutInflater inflater;

    public TagGroupCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * These types must mirror the position test in newView, so a recycled view is only handed to a
     * row that uses the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The cursor has already been moved to the row being created, so its position is the list
        // position.
        int position = cursor.getPosition();

        if (position == 0) {
            return inflater.inflate(R.layout.list_item_tag_group_my, viewGroup, false);
        } else if (position == 1) {
            return inflater.inflate(R.layout.list_item_tag_group_section, viewGroup, false);
        } else {
            return inflater.inflate(R.layout.list_item_tag_group_team, viewGroup, false);
        }
    }
}
