package com.weltemex.android.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltemex.android.app.R;
import com.weltemex.android.app.util.LogUtils;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

/**
 * Drag-sort cursor adapter that can use a header layout for the first row of each group. Groups
 * come from the grouping column compared by newGroupComparator.
 */
public class GQItemCursorAdapter extends SimpleDragSortCursorAdapter {
    public static final String logTag = LogUtils.makeLogTag(GQItemCursorAdapter.class);
    public boolean dragging;
    public int itemLayoutId;
    public int headerLayoutId;
    public LayoutInflater inflater;
    /**
     * Type values must stay in 0..1 to fit getViewTypeCount().
     */
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_GROUP = 0;
    /**
     * The field starts at 0, not -1, so enabling headers without setting a column groups on column
     * 0.
     */
    public int groupingColumnIndex;
    public NewGroupComparator newGroupComparator;
    public WelteMexSortCursorAdapter.OnItemDroppedListener onItemDroppedListener;
    public SectionViewBinder sectionViewBinder;
    public boolean sectionHeaderEnabled = false;
    public int sectionViewId = R.id.section_header;

    public GQItemCursorAdapter(Context context, int layout, int headerLayout, Cursor c, String[] from, int[] to, int flags, WelteMexSortCursorAdapter.OnItemDroppedListener onItemDroppedListener) {
        super(context, layout, c, from, to, flags);
        dragging = false;
        this.inflater = LayoutInflater.from(context);
        this.onItemDroppedListener = onItemDroppedListener;
        itemLayoutId = layout;
        headerLayoutId = headerLayout;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows need both enableSectionHeader(true) and a column other than -1.
        // newGroupComparator must then be set, or isNewGroupAt throws.
        if (sectionHeaderEnabled && groupingColumnIndex != -1) {
            // The first row has no previous row to compare with, so it always opens a group.
            if (position == 0) {//first row
                return TYPE_GROUP;
            } else {
                //Compare this row and previous one
                if (isNewGroupAt(getCursor(), position)) {//different
                    return TYPE_GROUP;
                } else {//same
                    return TYPE_NORMAL;
                }
            }
        } else {
            return TYPE_NORMAL;
        }
    }

    @Override
    public void drag(int from, int to) {
        super.drag(from, to);
        dragging = true;
    }

    @Override
    public void drop(int from, int to) {
        super.drop(from, to);
        // super.drop runs first, so the move is applied before the listener sees from and to.
        if (onItemDroppedListener != null) {
            onItemDroppedListener.onItemDropped(from, to);
        }
        // dragging is cleared only after the listener returns, so isDragging() is still true
        // inside the callback.
        dragging = false;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Requires position >= 1, since position 0 would read row -1. Leaves the cursor on position,
     * so callers still read the current row. For grouping values "A", "A", "B", position 2 is a
     * new group.
     */
    public final boolean isNewGroupAt(Cursor cursor, int position) {
        //previous value
        cursor.moveToPosition(position - 1);
        String groupPrevious = cursor.getString(groupingColumnIndex);

        //current value
        cursor.moveToPosition(position);
        String groupCurrent = cursor.getString(groupingColumnIndex);

        // The comparator returns true for the same group, hence the negation.
        return !newGroupComparator.equals(groupingColumnIndex, groupCurrent, groupPrevious);
    }

    /**
     * Interface for comparing the value of the grouping columns in a certain position.
     */
    public static interface NewGroupComparator {

        /**
         * Check if the grouping column value in position groupingColumn is different in group1 and group2.<br>
         * <br>
         *
         * @param groupingColumn index of the grouping column
         * @param group1         First value of the grouping column
         * @param group2         Second value of the grouping column
         * @return true if they are the same, false if they are different groups.
         */
        public boolean equals(int groupingColumn, String group1, String group2);
    }

    /**
     * Set the NewGroupComparator.
     */
    public void setNewGroupComparator(NewGroupComparator newGroupComparator) {
        this.newGroupComparator = newGroupComparator;
    }

    /**
     * Set section view binder.
     *
     * @param sectionViewBinder binder
     */
    public void setSectionViewBinder(
            SectionViewBinder sectionViewBinder) {
        this.sectionViewBinder = sectionViewBinder;
    }

    public static interface SectionViewBinder {
        /**
         * Called before the view is actually bound. This method can be used to perform additional
         * processing such as changing the visibility of the view.
         *
         * @param view   The view for which data must be bound
         * @param cursor The cursor pointing to the data set
         * @param column The column to bind
         * @return Return true if data binding has been handled, false otherwise
         */
        boolean setViewValue(View view, Cursor cursor, int column);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The mapped columns are bound first. The section binder then handles the header view.
        super.bindView(view, context, cursor);
        if (sectionHeaderEnabled) {
            int position = cursor.getPosition();
            // getItemViewType may move the adapter's cursor, but isNewGroupAt leaves it back on
            // this row.
            int viewType = getItemViewType(position);
            if (viewType == TYPE_GROUP) {
                View sectionView = view.findViewById(sectionViewId);
                // A header row needs sectionViewBinder set, or this throws.
                sectionViewBinder.setViewValue(sectionView, cursor, groupingColumnIndex);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cur, ViewGroup parent) {
        // This choice must match getItemViewType, or a recycled view of one type would carry the
        // other layout.
        if (sectionHeaderEnabled && groupingColumnIndex != -1) {
            int position = cur.getPosition();
            if (position == 0) {
                return inflater.inflate(headerLayoutId, parent, false);
            } else if (isNewGroupAt(cur, position)) {
                return inflater.inflate(headerLayoutId, parent, false);
            } else {
                return inflater.inflate(itemLayoutId, parent, false);
            }
        } else {
            return inflater.inflate(itemLayoutId, parent, false);
        }
    }

    public SectionViewBinder getSectionViewBinder() {
        return sectionViewBinder;
    }

    /**
     * Add section header.<br>
     *
     * @param enable enable or not
     */
    public void enableSectionHeader(boolean enable) {
        sectionHeaderEnabled = enable;
    }

    /**
     * Is section header enabled or not.
     *
     * @return true if section header enabled
     */
    public boolean isSectionHeaderEnabled() {
        return sectionHeaderEnabled;
    }

    /**
     * Set the column index for the grouping column.
     *
     * @param column column index
     */
    public void setGroupingColumnIndex(int column) {
        groupingColumnIndex = column;
    }

    /**
     * Get the grouping column index.
     *
     * @return column index
     */
    public int getGroupingColumnIndex() {
        return groupingColumnIndex;
    }

    /**
     * Clear grouping column index.
     */
    public void clearGroupingColumnIndex() {
        // -1 turns header rows off even while they are enabled.
        groupingColumnIndex = -1;
    }

    /**
     * Get NewGroupComparator instance.
     *
     * @return NewGroupComparator instance
     */
    public NewGroupComparator getNewGroupComparator() {
        return newGroupComparator;
    }

    public void setSectionViewId(int sectionViewId) {
        this.sectionViewId = sectionViewId;
    }
}
