/*
 * Keeps a grouping choice and a sorting choice, each a type constant paired with an ASC/DESC
 * direction. Each pair converts to and from a stored string such as "1date", to and from a list
 * position through encoded type*10+direction values, and into an SQL ORDER BY clause. The column
 * maps start empty, so they must be set before column lookups or getSqlOrderStatement are used.
 */
package com.weltemex.android.app.models;

import android.text.TextUtils;

import com.weltemex.android.app.util.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a WelteMex account groups settings
 */
public class GQGroupSettings extends GQModel {
    private static final String TAG = LogUtils.makeLogTag(GQGroupSettings.class);

    // Grouping types
    public static final int G_QUEUE = 0, G_DATE = 1, G_TAG = 2, G_NO_GROUPING = 3;
    /**
     * Indexed by the grouping constants; no grouping has an empty name, so its stored string is
     * just the direction digit, e.g. "0".
     */
    public static final String GROUP_TYPES[] = {"queue", "date", "tag", ""};

    // Sorting types
    public static final int S_DATE = 0, S_DATE_CREATED = 1, S_DATE_COMPLETED = 2, S_NAME = 3,
            S_TAG = 4, S_QUEUE_ORDER = 5;
    /**
     * Indexed by the sorting constants, so S_QUEUE_ORDER (5) is stored as "origin".
     */
    public static final String SORT_TYPES[] = {"date", "dateCreated", "completed", "name", "tag",
            "origin"};

    // Directions
    public static final int ASC = 0, DESC = 1;
    public static final String DIRECTIONS[] = {"ASC", "DESC"};

    // Grouping settings
    public int grouping;
    public int groupingDirection;

    // Sorting settings
    public int sorting;
    public int sortingDirection;

    // Tie-breaker sorting property
    public String tieBreakerSortColumn;

    // Maps columns for sorting and grouping
    private HashMap<Integer, String> mGroupColumnMap = new HashMap<Integer, String>();
    private HashMap<Integer, String> mSortColumnMap = new HashMap<Integer, String>();

    // Encoded (type * 10 + direction) values in spinner array order
    List<Integer> SORTING_INDEXES = Arrays.asList(
            S_DATE * 10 + ASC, S_DATE * 10 + DESC,
            S_DATE_CREATED * 10 + ASC, S_DATE_CREATED * 10 + DESC,
            S_DATE_COMPLETED * 10 + ASC, S_DATE_COMPLETED * 10 + DESC,
            S_NAME * 10 + ASC, S_NAME * 10 + DESC,
            S_QUEUE_ORDER * 10 + ASC, S_QUEUE_ORDER * 10 + DESC,
            S_TAG * 10 + ASC, S_TAG * 10 + DESC);
    /**
     * No grouping has only an ASC entry (30), and it comes last at position 6; no grouping with
     * DESC (31) has no position.
     */
    List<Integer> GROUPING_INDEXES = Arrays.asList(
            G_QUEUE * 10 + ASC, G_QUEUE * 10 + DESC,
            G_DATE * 10 + ASC, G_DATE * 10 + DESC,
            G_TAG * 10 + ASC, G_TAG * 10 + DESC,
            G_NO_GROUPING * 10 + ASC);

    public int getGroupingArrayIndex() {
        if (grouping == -1) {
            return GROUPING_INDEXES.size() - 1;
        }
        // E.g. tag grouping DESC encodes as 2*10+1 = 21, at position 5; a pair missing from the
        // list gives -1.
        return GROUPING_INDEXES.indexOf(grouping * 10 + groupingDirection);
    }

    public String getGroupingColumn() {
        return mGroupColumnMap.get(grouping);
    }

    public String getGroupingDirection() {
        return DIRECTIONS[groupingDirection];
    }

    public String getGroupingString() {
        // Int plus String concatenation puts the direction digit first, e.g. DESC date grouping
        // gives "1date", the form setGroupingFromString reads.
        return groupingDirection + GROUP_TYPES[grouping];
    }

    public int getSortingArrayIndex() {
        // Positions follow SORTING_INDEXES, where queue order comes before tag: S_NAME DESC is 31
        // at position 7, and S_TAG DESC is 41 at position 11.
        return SORTING_INDEXES.indexOf(sorting * 10 + sortingDirection);
    }

    public String getSortingColumn() {
        return mSortColumnMap.get(sorting);
    }

    public String getSortingDirection() {
        return DIRECTIONS[sortingDirection];
    }

    public String getSortingString() {
        return sortingDirection + SORT_TYPES[sorting];
    }

    public String getSqlOrderStatement() {
        // Joins the group column and direction, then the sort column, then the tie-breaker using
        // the sort direction; LOWER makes tag grouping ignore case. E.g. no grouping with sort
        // column name and tie-breaker id, sorted by S_NAME DESC, gives "name DESC, id DESC".
        return (isGrouping() ? (grouping == G_TAG ? "LOWER(" + mGroupColumnMap.get(grouping) +
                ") " + getGroupingDirection() + ", " : mGroupColumnMap.get(grouping) + " " +
                getGroupingDirection() + ", ") : "") + mSortColumnMap.get(sorting) + " " +
                getSortingDirection() + ", " + tieBreakerSortColumn + " " + getSortingDirection();
    }

    public boolean isGrouping() {
        return grouping != G_NO_GROUPING;
    }

    public void setGroupColumnMap(HashMap<Integer, String> columnMap) {
        mGroupColumnMap = columnMap;
    }

    public void setGroupingFromArrayIndex(int arrayIndex) {
        // Decodes with /10 and %10: position 6 holds 30, giving G_NO_GROUPING and ASC.
        grouping = GROUPING_INDEXES.get(arrayIndex) / 10;
        groupingDirection = GROUPING_INDEXES.get(arrayIndex) % 10;
    }

    public void setGroupingFromString(String groupingString) {
        // Resetting first means an empty string or an unknown name leaves no grouping, though an
        // unknown name's direction digit still applies.
        grouping = G_NO_GROUPING;
        if (TextUtils.isEmpty(groupingString)) {
            return;
        }
        groupingDirection = Integer.parseInt(groupingString.substring(0, 1));
        String groupingValue = groupingString.substring(1);
        for (int i = 0, len = GROUP_TYPES.length; i < len; i++) {
            if (TextUtils.equals(GROUP_TYPES[i], groupingValue)) {
                grouping = i;
                break;
            }
        }
    }

    public void setSortColumnMap(HashMap<Integer, String> columnMap) {
        mSortColumnMap = columnMap;
    }

    public void setSortingFromArrayIndex(int arrayIndex) {
        sorting = SORTING_INDEXES.get(arrayIndex) / 10;
        sortingDirection = SORTING_INDEXES.get(arrayIndex) % 10;
    }

    public void setSortingFromString(String sortingString) {
        // Nothing is reset here: an empty string changes neither field, and an unknown name keeps
        // the previous sort type while taking the new direction.
        if (TextUtils.isEmpty(sortingString)) {
            return;
        }
        sortingDirection = Integer.parseInt(sortingString.substring(0, 1));
        String sortingValue = sortingString.substring(1);
        for (int i = 0, len = SORT_TYPES.length; i < len; i++) {
            if (TextUtils.equals(SORT_TYPES[i], sortingValue)) {
                sorting = i;
                break;
            }
        }
    }
}
