/*
 * Drag-sort cursor adapter that records whether a drag is in progress and reports each completed
 * drop to an optional listener. drag sets the flag after the superclass handles the move. drop
 * lets the superclass finish, calls onItemDropped with the from and to positions, and only then
 * clears the flag. As a result, isDragging still returns true during the callback.
 */
package com.weltemex.android.app.adapters;

import android.content.Context;
import android.database.Cursor;

import com.weltemex.android.app.util.LogUtils;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

public class WelteMexSortCursorAdapter extends SimpleDragSortCursorAdapter {
    public boolean dragging;
    public OnItemDroppedListener onItemDroppedListener;
    public static final String logTag = LogUtils.makeLogTag(WelteMexSortCursorAdapter.class);

    public interface OnItemDroppedListener {
        public void onItemDropped(int from, int to);
    }

    public WelteMexSortCursorAdapter(OnItemDroppedListener onItemDroppedListener, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        dragging = false;
        this.onItemDroppedListener = onItemDroppedListener;
    }

    @Override
    public void drag(int from, int to) {
        super.drag(from, to);
        dragging = true;
    }

    @Override
    public void drop(int from, int to) {
        super.drop(from, to);
        // With a null listener, the drop is handled only by the superclass.
        if (onItemDroppedListener != null) {
            onItemDroppedListener.onItemDropped(from, to);
        }
        // Cleared after the callback, so code running inside onItemDropped still sees a drag in
        // progress.
        dragging = false;
    }

    public boolean isDragging() {
        return dragging;
    }
}
