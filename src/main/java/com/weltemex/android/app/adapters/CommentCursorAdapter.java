/*
 * Cursor adapter for comments that makes a row clickable only when the row belongs to userEmail. A
 * flag can disable every row at once.
 */
package com.weltemex.android.app.adapters;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.weltemex.android.app.util.LogUtils;

public class CommentCursorAdapter extends SimpleCursorAdapter {
    public String userEmail;
    public boolean disableAllClicks = false;
    public static final String logTag = LogUtils.makeLogTag(CommentCursorAdapter.class);

    public CommentCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String userEmail) {
        super(context, layout, c, from, to, flags);
        this.userEmail = userEmail;
    }

    @Override
    public boolean isEnabled(int position) {
        // While disableAllClicks is set, every row is disabled and the cursor is not moved.
        if (disableAllClicks) {
            return false;
        }
        Cursor c = getCursor();
        // This moves the adapter's shared cursor to the row before its column is read.
        c.moveToPosition(position);
        // column 5 holds the comment's user id
        if (c.getString(5).equalsIgnoreCase(userEmail)) {
            return true;
        }
        return false;
    }

    public void setDisableAllClicks(boolean disableAllClicks) {
        this.disableAllClicks = disableAllClicks;
    }
}
