/*
 * Supplies the rows of a home-screen list widget. onGetViewFactory reads the widget id from the
 * intent and builds a WidgetViewsFactory. That factory loads the widget's bookmark settings in
 * onCreate, runs a content-provider query in onDataSetChanged and turns each cursor row into a
 * RemoteViews in getViewAt. The bookmark type decides whether rows show numbers, subtask counts or
 * group headers. For grouped types, the group and sort maps on the outer class feed a
 * GQGroupSettings that supplies the SQL order and the column compared between neighbouring rows.
 * After each reload the factory broadcasts either the row count or a saved-search failure to this
 * app's package, tagged with the widget id.
 */
package com.weltemex.android.app.appwidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.util.Pair;

import com.weltemex.android.app.Config;
import com.weltemex.android.app.ItemListFragment;
import com.weltemex.android.app.R;
import com.weltemex.android.app.adapters.GQItemCursorAdapter;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemView;
import com.weltemex.android.app.data.WidgetPrefs;
import com.weltemex.android.app.gcm.ServerUtilities;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQGroupSettings;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.UIUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("NewApi")
public class ListWidgetRemoteViewsService extends RemoteViewsService {

    public static final String TAG = LogUtils.makeLogTag(ListWidgetRemoteViewsService.class);

    public static final String CURSOR_COUNT = "cursorCount";

    /**
     * Keys are grouping choice numbers and values are column names; configureGroupSettings hands
     * this map to GQGroupSettings and then looks the chosen column up in the item projection to
     * get groupColumnIndex.
     */
    public static final HashMap groupColumnMap = new HashMap<Integer, String>();
    static {
        groupColumnMap.put(0, "globalRowOrder");
        groupColumnMap.put(1, "dueDateGrouping");
        groupColumnMap.put(2, "tagsSorting");
    }

    /**
     * Maps sort choice numbers to ORDER BY expressions; the description and tag sorts wrap the
     * column in LOWER so that ordering ignores case.
     */
    public static final HashMap sortColumnMap = new HashMap<Integer, String>();
    static {
        sortColumnMap.put(5, "item_position");
        sortColumnMap.put(0, "dueDateSorting");
        sortColumnMap.put(2, "item_dateCompleted");
        sortColumnMap.put(1, "item_dateCreated");
        sortColumnMap.put(3, "LOWER(item_description)");
        sortColumnMap.put(4, "LOWER(tagsSorting)");
    }
    public static HashMap getGroupColumnMap() {
        return groupColumnMap;
    }

    public static HashMap getSortColumnMap() {
        return sortColumnMap;
    }

    /**
     * Each call builds a new formatter, so no instance is shared between calls. The full variants
     * add the year and are picked by setDueDateText when the due year differs from the current
     * year. The time variants put the time on a second line, and the trailing space is part of the
     * shown text.
     */
    static public SimpleDateFormat getDueDateFullOutputFormat() {
        return new SimpleDateFormat("MMM d, yyyy ");
    }
    static public SimpleDateFormat getDueDateOutputFormat() {
        return new SimpleDateFormat("MMM d ");
    }

    static public SimpleDateFormat getDueDateTimeFullOutputFormat() {
        return new SimpleDateFormat("MMM d, yyyy \nh:mm a ");
    }

    static public SimpleDateFormat getDueDateTimeOutputFormat() {
        return new SimpleDateFormat("MMM d \nh:mm a ");
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        // Return RemoteViewsFactory with access to this context
        Bundle extras = intent.getExtras();
        // Stays 0 when the intent has no extras and becomes INVALID_APPWIDGET_ID when the extras
        // lack the id; either way the factory reads its prefs under that id.
        int appWidgetId = 0;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return new WidgetViewsFactory(getApplicationContext(), appWidgetId);
    }

    /**
     * Holds the state for one widget. onCreate fills the bookmark fields and display flags once,
     * onDataSetChanged replaces the cursor and query fields, and getCount and getViewAt read them.
     * The query fields are copied into every row's click intent so the opened screen can repeat
     * the same query.
     */
    public class WidgetViewsFactory implements RemoteViewsFactory {

        public Context context;   // Context for fetching resources
        public int appWidgetId;   // AppWidget Id assigned to this factory
        public ContentResolver cr; // resolver for querying the db

        // bookmark data
        public GQGroupSettings groupSettings = null;
        /**
         * Read from WidgetPrefs for appWidgetId in onCreate; bookmarkType picks the display flags
         * and the selection source, and bookmarkKey ends the saved-search request path.
         */
        public String bookmarkType = null;
        public String bookmarkKey = null;
        public String bookmarkSecondaryKey = null;
        public String bookmarkAccount = null;

        // views state
        public int filterState = 0;

        /**
         * Raw strings from prefs, turned into groupSettings only for tag, smart-queue and
         * saved-search bookmarks.
         */
        public String bookmarkGrouping = null;
        public String bookmarkSorting = null;

        // internal query and display params which are derived from app state
        public String querySelection = null;
        /**
         * Rebuilt on every onDataSetChanged and sent in each row's fill-in intent together with
         * the selection and args.
         */
        public String queryOrder = null;
        public String[] queryArgs = null;

        public boolean showItemNumbers = false;
        public boolean showGroupHeaders = false;
        public boolean showSubtasks = false;
        /**
         * Pattern used for date group headers.
         */
        public String dateFormatPattern = "EEE, MMM d, yyyy";

        // internal data store
        public Cursor cursor;
        /**
         * Index of the grouping column in ItemsQuery.PROJECTION, or -1 without grouping. It stays
         * 0 when configureGroupSettings never runs, but showGroupHeaders is then false, so
         * getViewAt does not read it.
         */
        public int groupColumnIndex;
        /**
         * Created in onCreate; isNewGroup asks it whether two neighbouring grouping values belong
         * to the same group.
         */
        public GQItemCursorAdapter.NewGroupComparator newGroupComparator;

        public WidgetViewsFactory(Context context, int appWidgetId) {
            // Constructor stores the application context and widget Id
            this.context = context;
            this.appWidgetId = appWidgetId;
            this.cr = context.getContentResolver();
        }

        /**
         * Posts the auth key of the current account from shared prefs (not bookmarkAccount), plus
         * a completed filter when filterState is 1, to the saved-search path for bookmarkKey. It
         * returns what ServerUtilities.post returns; onDataSetChanged turns a thrown IOException
         * into the failure broadcast.
         */
        public final String fetchSavedSearchResults() throws IOException {
            GQAccount account =
                    WelteMexSharedPrefs.getCurrentAccount(context);

            // The initializer block adds the auth key as the first parameter, so any filter
            // parameter follows it.
            ArrayList urlParams = new ArrayList<Pair<String, String>>() {
                {
                    add(new Pair<>("authKey", account.authKey));
                }
            };

            // filter state 1 lists completed items
            if (filterState == 1) {
                urlParams.add(new Pair<>("filter", "completed"));
            }

            String URL = "https://www.tasks.example/native/savedSearch/" + bookmarkKey;

            try {
                return ServerUtilities.post(URL, urlParams);
            } catch (IOException e) {
                throw new IOException(e);
            }

        }

        /**
         * Builds the header label for the row the cursor is on; groupIndex picks which columns are
         * read, and any other index gives an empty string. Case 28 puts a prefix and " :: " before
         * column 20. The prefix is column 21 when it is present, otherwise column 19, but only
         * when column 17 is 0. For example, with 21 null, 17 = 0, 19 "A" and 20 "B" the label is
         * "A :: B". Case 29 shows the first tag or "No tags". Case 30 formats the date or shows
         * "No date".
         */
        public final String getGroupHeaderText(Cursor cur, int groupIndex) {
            String nextItem = "";
            ArrayList<String> tagCol = null;
            String s = "";

            // retrieve the text of next group header to display;
            // groupIndex is the grouping column's index in the projection
            switch (groupIndex) {
                case 28:

                    if (cur.isNull(21)) {
                        if (cur.getInt(17) == 0) {
                            s = cur.getString(19) + " :: ";
                        }
                    } else {
                        s = cur.getString(21) + " :: ";
                    }

                    s += cur.getString(20);
                    nextItem = s;
                    break;
                case 29:
                    tagCol = ModelUtils.tagStringToArrayList(cur.getString(25));
                    nextItem = tagCol.size() > 0 ? tagCol.get(0) : "No tags";
                    break;
                case 30:
                    String d = cur.getString(7);

                    nextItem = TextUtils.isEmpty(d) ? "No date" : UIUtils.formatDateString(d, dateFormatPattern);
                    break;
            }
            return nextItem;
        }

        /**
         * Compares the grouping value of the row at position with the row above it. It leaves the
         * cursor back on position, because getViewAt keeps reading the current row after the call.
         * It needs position >= 1; getViewAt settles position 0 before calling it.
         */
        public final boolean isNewGroup(Cursor cursor, int position) {
            int columnIndex = groupColumnIndex;
            String mCurrentConstraintValue = null;

            cursor.moveToPosition(position);
            mCurrentConstraintValue =
                    cursor.getString(columnIndex);
            cursor.moveToPosition(position - 1);

            String mListConstraintValue = cursor.getString(columnIndex);
            cursor.moveToPosition(position);

            return !newGroupComparator.equals(
                    columnIndex,
                    mCurrentConstraintValue, mListConstraintValue);
        }

        /**
         * Colours and fills the due-date text. A date before the start of today gets one colour, a
         * date before the start of tomorrow a second, and any later date a third. showDate, the
         * row's time flag, adds the time line, and the year appears only when it differs from the
         * current year. A null date sets empty text and leaves the colour as it was.
         */
        public final void setDueDateText(Date d, RemoteViews views, boolean showDate) {
            String res = "";

            if (d != null) {
                Calendar today = Calendar.getInstance();
                Calendar todayTex = Calendar.getInstance();
                // clear() before set() zeroes the time fields, so todayTex is midnight at the
                // start of today and the checks below compare against day boundaries.
                todayTex.clear();
                todayTex.set(today.get(Calendar.YEAR),
                        today.get(Calendar.MONTH),
                        today.get(Calendar.DAY_OF_MONTH));

                Calendar tomorrowTex = Calendar.getInstance();
                tomorrowTex.clear();
                tomorrowTex.set(today.get(Calendar.YEAR),
                        today.get(Calendar.MONTH),
                        today.get(Calendar.DAY_OF_MONTH));
                // add() rolls over month and year ends, so the last day of a month gives the first
                // day of the next.
                tomorrowTex.add(Calendar.DATE, 1);


                Calendar c = Calendar.getInstance();
                c.clear();
                c.setTime(d);
                // c keeps the full time of day, so a time earlier today counts as today rather
                // than overdue.
                if (c.before(todayTex)) {
                    views.setTextColor(R.id.item_dueDate, Color.parseColor("#B21111"));
                } else if (c.before(tomorrowTex)) {
                    views.setTextColor(R.id.item_dueDate, Color.parseColor("#55910D"));
                } else {
                    views.setTextColor(R.id.item_dueDate, Color.parseColor("#8F8F8F"));
                }

                if (showDate) {
                    if (c.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
                        res = getDueDateTimeFullOutputFormat().format(d);
                    } else {
                        res = getDueDateTimeOutputFormat().format(d);
                    }
                } else {
                    if (c.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
                        res = getDueDateFullOutputFormat().format(d);
                    } else {
                        res = getDueDateOutputFormat().format(d);
                    }
                }
            }

            views.setTextViewText(R.id.item_dueDate, res);
        }

        /**
         * Builds groupSettings from both maps and the stored strings, with item_key as the
         * tie-breaker sort. The grouping index is taken from the same projection that
         * onDataSetChanged queries with, so it can be used directly on the cursor.
         */
        public final void configureGroupSettings(String grouping, String sorting) {
            this.groupSettings = new GQGroupSettings();

            this.groupSettings.setGroupColumnMap(getGroupColumnMap());
            this.groupSettings.setSortColumnMap(getSortColumnMap());
            this.groupSettings.tieBreakerSortColumn = "item_key";

            this.groupSettings.setGroupingFromString(grouping);
            this.groupSettings.setSortingFromString(sorting);

            // map the grouping column to index of column projection
            if (this.groupSettings.isGrouping()) {
                this.groupColumnIndex = ModelUtils.getColumnIndex(ItemListFragment.ItemsQuery.PROJECTION, this.groupSettings.getGroupingColumn());
            } else {
                this.groupColumnIndex = -1;
            }
        }

        @Override
        public int getCount() {
            // 0 before the first load and after a failed load, because cursor is null then.
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Uses column 0 of the row as the id, falling back to the position when there is no
            // row; hasStableIds depends on this.
            return cursor != null && cursor.moveToPosition(position) ? cursor.getInt(0) : position;
        }

        @Override
        public RemoteViews getLoadingView() {
            // You can create a custom loading view (for instance when
            // getViewAt() is slow.) If you return null here, you will get the
            // default loading view.
            return null;
        }

        @Override
        public RemoteViews getViewAt(int position) {

            // The cursor can be closed by a reload in onDataSetChanged, and such rows get no view.
            if (cursor.isClosed()) return null;
            cursor.moveToPosition(position);

            RemoteViews rv;
            // The first row, and any row whose grouping value differs from the row above, gets the
            // header layout and a label from getGroupHeaderText; all other rows get the plain
            // layout.
            if (showGroupHeaders && groupColumnIndex != -1 && (position == 0 || isNewGroup(cursor, position))) {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item_layout_with_header);
                rv.setTextViewText(R.id.category_name, getGroupHeaderText(cursor, groupColumnIndex));
            } else {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item_layout);
            }

            // Column 26 picks, through Config, both the count text colour and the box colour
            // filter.
            final String classType = cursor.getString(26);

            rv.setTextColor(R.id.item_count, Config.getTextColorForQueueClass(classType));
            rv.setInt(R.id.item_box,
                    "setColorFilter",
                    Config.getColorForQueueClass((classType)));

            // Numbers start at 1, so position 0 shows "1".
            if (showItemNumbers) {
                rv.setTextViewText(R.id.item_count, String.valueOf(cursor.getPosition() + 1));
            }
            // Tags are stripped before unescaping, so an escaped "&lt;b&gt;" survives as the
            // visible text "<b>" instead of being removed.
            rv.setTextViewText(R.id.item_description, UIUtils.htmlUnescape(UIUtils.stripTags(cursor.getString(3))));

            // A non-zero column 24 adds strike-through; the two flags are distinct bits, so + acts
            // as OR. The else branch resets the flags so that a reused row view loses an earlier
            // strike-through.
            if (cursor.getInt(24) != 0) {
                rv.setInt(R.id.item_description, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG + Paint.ANTI_ALIAS_FLAG);
            } else {
                rv.setInt(R.id.item_description, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            }
            boolean dueDateShowTime = false;
            String dueDate = cursor.getString(7);
            Date d = null;
            // An empty due date passes null to setDueDateText, which clears the text; otherwise
            // column 8 decides whether the time is shown.
            if (!TextUtils.isEmpty(dueDate)) {

                dueDateShowTime = cursor.getInt(8) != 0;
                d = UIUtils.parseDate(dueDate);
            }
            setDueDateText(d, rv, dueDateShowTime);

            // The subtask count from column 11 shows only when subtasks are enabled and the count
            // is positive. A minimum width of 40 reserves room for it and 0 collapses the field.
            // Both branches set the text, so a reused view keeps no old count.
            if (showSubtasks && cursor.getInt(11) > 0) {
                rv.setTextViewText(R.id.item_subtasks, String.valueOf(cursor.getInt(11)));
                rv.setInt(R.id.item_subtasks,
                        "setMinWidth",
                        40);
            } else {
                rv.setTextViewText(R.id.item_subtasks, "");
                rv.setInt(R.id.item_subtasks,
                        "setMinWidth",
                        0);
            }

            // Set the fill-intent which will be used to fill-in the pending
            // intent template.
            Intent fillInIntent = new Intent();

            // These extras are merged into the click template, so the opened screen can rerun the
            // same query and find the tapped row by its position and its key from column 1.
            Bundle extras = new Bundle();
            extras.putString("accountEmail", bookmarkAccount);
            extras.putString("querySelection", querySelection);
            extras.putStringArray("queryArgs", queryArgs);
            extras.putString("queryOrder", queryOrder);
            extras.putInt("cursorPosition", position);
            extras.putString("itemKey", cursor.getString(1));
            fillInIntent.putExtras(extras);

            rv.setOnClickFillInIntent(R.id.item_container, fillInIntent);

            // Return the RemoteViews object.
            return rv;
        }

        @Override
        public int getViewTypeCount() {
            // Plain rows and rows with a group header
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            // True because getItemId returns the row's column 0 value whenever the row exists.
            return true;
        }

        @Override
        public void onCreate() {
            // onCreate runs once per factory, and the bookmark settings are read only here. List
            // types enable numbers and subtasks; grouped types enable headers and turn subtasks
            // off. Any other type leaves all three flags false and groupSettings null, so its rows
            // are ordered by item_position.
            newGroupComparator = new ItemListFragment.ItemSectionComparator();
            // In onCreate() you setup any connections / cursors to your data source. Heavy lifting,
            // for example downloading or creating content etc, should be deferred to onDataSetChanged()
            // or getViewAt().
            this.bookmarkAccount = WidgetPrefs.getBookmarkAccount(context, appWidgetId);
            this.bookmarkType = WidgetPrefs.getBookmarkType(context, appWidgetId);
            this.bookmarkKey = WidgetPrefs.getBookmarkKey(context, appWidgetId);
            this.bookmarkSecondaryKey = WidgetPrefs.getBookmarkSecondaryKey(context, appWidgetId);
            this.bookmarkGrouping = WidgetPrefs.getBookmarkGrouping(context, appWidgetId);
            this.bookmarkSorting = WidgetPrefs.getBookmarkSorting(context, appWidgetId);

            // display/controller configuration
            if (TextUtils.equals(bookmarkType, "My Queues") ||
                    TextUtils.equals(bookmarkType, "Shared with me") ||
                    TextUtils.equals(bookmarkType, "Team Queues") ||
                    TextUtils.equals(bookmarkType, "Inbox")) {
                this.showItemNumbers = true;
                this.showSubtasks = true;
            }

            if (TextUtils.equals(bookmarkType, "Tags") ||
                    TextUtils.equals(bookmarkType, "Smart Queues") ||
                    TextUtils.equals(bookmarkType, "Saved Search")) {
                this.configureGroupSettings(this.bookmarkGrouping, this.bookmarkSorting);

                this.showGroupHeaders = true;
                this.showSubtasks = false;
            }

        }

        @Override
        public void onDataSetChanged() {
            // Clears the caller's binder identity so the provider query and the broadcasts run as
            // this app; every return path below restores it.
            final long identityToken = Binder.clearCallingIdentity();

            try {
                // If closing the old cursor throws, the reload is abandoned and the old cursor
                // stays in the field.
                if (this.cursor != null) this.cursor.close();
            } catch (Exception e) {
                Binder.restoreCallingIdentity(identityToken);
                return;
            }

            GQAccount account = null;
            try {
                // An exception or a null account clears the cursor so getCount reports 0, and no
                // count broadcast is sent.
                account = WelteMexSharedPrefs.getAccount(context, this.bookmarkAccount);
            } catch (Exception e) {
                this.cursor = null;
                Binder.restoreCallingIdentity(identityToken);
                return;
            }

            if (account == null) {
                this.cursor = null;
                Binder.restoreCallingIdentity(identityToken);
                return;
            }

            // refresh the data from db using the parameters passed to this activity
            String savedSearchResults = null;

            this.querySelection = null;
            this.queryOrder = null;
            String[] projection = ItemListFragment.ItemsQuery.PROJECTION;
            // Grouped bookmarks take their order from groupSettings; all others sort by
            // item_position ascending.
            if (this.groupSettings != null) {
                this.queryOrder = this.groupSettings.getSqlOrderStatement();
            } else {
                this.queryOrder = "item_position ASC";
            }

            if (TextUtils.equals(this.bookmarkType, "Saved Search")) {
                try {
                    // On failure the cursor is cleared, and a savedsearchfailed broadcast with the
                    // widget id is sent in place of the count update.
                    savedSearchResults = this.fetchSavedSearchResults();
                } catch (IOException e) {
                    this.cursor = null;
                    Intent intent = new Intent();
                    intent.setPackage("com.weltemex.android.app");
                    intent.setAction("com.weltemex.android.app.appwidget.savedsearchfailed");
                    intent.putExtra("appWidgetId", this.appWidgetId);
                    sendBroadcast(intent);

                    Binder.restoreCallingIdentity(identityToken);
                    return;
                }
            }

            // The selection and its args come from the bookmark type and keys, the filter state
            // and any saved-search result; setAccount scopes the query URI to the account.
            Bundle sourceArgs =
                    ModelUtils.getSourceSelectionAndArgs(
                            this.cr, account, this.bookmarkType, this.bookmarkKey, this.bookmarkSecondaryKey,
                            this.filterState, savedSearchResults);
            this.querySelection = sourceArgs.getString("selection");
            this.queryArgs = sourceArgs.getStringArray("queryArgs");

            this.cursor = this.cr.query(
                    WelteMexProvider.setAccount(ItemView.CONTENT_URI, account),
                    projection,
                    this.querySelection,
                    this.queryArgs,
                    this.queryOrder);

            // Reports the new row count under CURSOR_COUNT; setPackage limits delivery to this
            // app.
            Intent intent = new Intent();
            intent.setPackage("com.weltemex.android.app");
            intent.setAction("com.weltemex.android.app.appwidget.countupdate");
            intent.putExtra("appWidgetId", this.appWidgetId);
            intent.putExtra(CURSOR_COUNT, this.getCount());
            sendBroadcast(intent);

            Binder.restoreCallingIdentity(identityToken);
        }

        @Override
        public void onDestroy() {
            // Releases the last cursor when the host discards the factory.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
