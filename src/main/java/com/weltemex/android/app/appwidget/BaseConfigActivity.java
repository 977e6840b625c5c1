/*
 * Lets the user choose which queue, inbox, assignment list, smart queue, shared queue, team queue
 * or tag an app widget shows, then stores that choice for the widget id and hands control to a
 * subclass. onCreate builds an account spinner, a type spinner and seven cursor-backed spinners,
 * one per type. resetAndReloadLoaders starts seven loaders, and their ids route results through
 * onCreateLoader, onLoadFinished and onLoaderReset to the matching adapter. Picking a type only
 * changes which container is visible, while picking an account replaces currentAccount and
 * restarts every loader. The finish button runs finishWithBookmark, which reads the selected row
 * of the chosen type's cursor, writes it to WidgetPrefs, calls updateWidgetConfig and returns
 * RESULT_OK.
 */
package com.weltemex.android.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.weltemex.android.app.BaseActivity;
import com.weltemex.android.app.Config;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.QueueView;
import com.weltemex.android.app.data.SharedQueueView;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.data.TagView;
import com.weltemex.android.app.data.WidgetPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Abstract base for widget configuration screens, and the LoaderCallbacks for all seven of its
 * loaders. Subclasses supply updateWidgetConfig, which runs after the choice is saved, and
 * setCustomConfigText, which runs once every view exists.
 */
public abstract class BaseConfigActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * All spinners, containers and adapters are assigned in onCreate only when a current account
     * exists; on the no-account path they stay null.
     */
    public Spinner accountSpinner;
    public Spinner typeSpinner;
    public Spinner queuesSpinner;
    public Spinner inboxSpinner;
    public Spinner assignmentsSpinner;
    public Spinner smartQueuesSpinner;
    public Spinner friendQueuesSpinner;
    public Spinner teamQueuesSpinner;
    public Spinner tagsSpinner;
    protected TextView mWidgetConfigMessage;
    protected TextView mFinishedButton;
    /**
     * One adapter per type. Each starts with a null cursor and gets rows only when its loader
     * delivers them in onLoadFinished.
     */
    public SimpleCursorAdapter queuesAdapter;
    public SimpleCursorAdapter inboxAdapter;
    public SimpleCursorAdapter assignmentsAdapter;
    public SimpleCursorAdapter smartQueuesAdapter;
    public SimpleCursorAdapter friendQueuesAdapter;
    public SimpleCursorAdapter teamQueuesAdapter;
    public SimpleCursorAdapter tagsAdapter;
    public static final String LOG_TAG = LogUtils.makeLogTag(BaseConfigActivity.class);
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no extras or no widget id; every
     * WidgetPrefs write and the result intent use whatever value this holds.
     */
    protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public TextView noAccountView;
    /**
     * The account whose data the loaders query. onCreateLoader reads its key for selection
     * arguments, so it must be set before any loader is restarted.
     */
    public GQAccount currentAccount;
    public ViewGroup queuesContainer;
    public ViewGroup inboxContainer;
    public ViewGroup assignmentsContainer;
    public ViewGroup smartQueuesContainer;
    public ViewGroup friendQueuesContainer;
    public ViewGroup teamQueuesContainer;
    public ViewGroup tagsContainer;
    /**
     * Account email strings, sorted in onCreate. Spinner positions index straight into this list,
     * so its order must match what accountAdapter shows.
     */
    public ArrayList accountList;
    public ArrayAdapter accountAdapter;
    /**
     * Type labels in the order onCreate adds them. typeSelectedListener and finishWithBookmark
     * turn a spinner position into a label through this list, so index 0 is My Queues.
     */
    public ArrayList typeList = new ArrayList();
    public ArrayAdapter typeAdapter;

    /**
     * Called by finishWithBookmark after all ten WidgetPrefs values are written for appWidgetId
     * and before the activity returns RESULT_OK, so an implementation can read them back by widget
     * id.
     */
    public abstract void updateWidgetConfig(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId);

    /**
     * Called as the last step of onCreate, after every spinner and the finish button are set up.
     * It is not called when there is no current account.
     */
    public abstract void setCustomConfigText();

    /**
     * These labels fill the type spinner and are also what finishWithBookmark stores as the
     * bookmark type, so renaming one changes saved widget data. TYPE_SAVED_SEARCH replaces Smart
     * Queues for rows whose type column is search.
     */
    public static final String TYPE_MY_QUEUES = "My Queues";
    public static final String TYPE_INBOX = "Inbox";
    public static final String TYPE_TEAM_QUEUES = "Team Queues";
    public static final String TYPE_ASSIGNMENTS = "Assignments";
    public static final String TYPE_SMART_QUEUES = "Smart Queues";
    public static final String TYPE_FRIEND_QUEUES = "Shared with me";
    public static final String TYPE_TAGS = "Tags";
    public static final String TYPE_SEARCH_RESULTS = "Search Results";
    public static final String TYPE_SAVED_SEARCH = "Saved Search";

    /**
     * Each FROM array pairs by index with the TO array of the same name. For My Queues, queue_name
     * goes to spinner_queue_name, queue_className to spinner_queue_box and category_name to
     * spinner_category_name. Every FROM name must be in that type's PROJECTION, because
     * SimpleCursorAdapter looks the columns up by name in the loaded cursor.
     */
    public static final String [] QUEUES_FROM = {"queue_name", "queue_className", "category_name"};
    public static final String [] INBOX_FROM = {"queue_name", "queue_className"};
    public static final String [] ASSIGNMENTS_FROM = {"name", "className"};
    public static final String [] SMART_QUEUES_FROM = {"name", "className"};
    public static final String [] FRIEND_QUEUES_FROM = {"queue_name", "queue_className", "friendship_alias"};
    public static final String [] TEAM_QUEUES_FROM = {"queue_name", "queue_className", "team_name"};
    public static final String [] TAGS_FROM = {"tag_name", "tag_className", "groupName"};
    /**
     * The spinner_queue_box view in each layout must be an ImageView, because every color binder
     * casts it to tint it.
     */
    public static final int [] QUEUES_TO = {R.id.spinner_queue_name, R.id.spinner_queue_box, R.id.spinner_category_name};
    public static final int [] INBOX_TO = {R.id.spinner_queue_name, R.id.spinner_queue_box};
    public static final int [] ASSIGNMENTS_TO = {R.id.spinner_queue_name, R.id.spinner_queue_box};
    public static final int [] SMART_QUEUES_TO = {R.id.spinner_queue_name, R.id.spinner_queue_box};
    public static final int [] FRIEND_QUEUES_TO = {R.id.spinner_queue_name, R.id.spinner_queue_box, R.id.spinner_category_name};
    public static final int [] TEAM_QUEUES_TO = {R.id.spinner_queue_name, R.id.spinner_queue_box, R.id.spinner_category_name};
    public static final int [] TAGS_TO = {R.id.spinner_queue_name, R.id.spinner_queue_box, R.id.spinner_category_name};

    /**
     * Builds the screen in one pass: it reads the widget id, sets a cancel result, checks for an
     * account, finds the containers, sets up the account and type spinners and the seven cursor
     * spinners, starts the loaders, wires the finish button and calls the subclass text hook.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_config);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        final Context context = getApplicationContext();
        // Setting RESULT_CANCELED first means that backing out, or the no-account return below,
        // reports a cancel to the widget host. Only finishWithBookmark replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, null);
        currentAccount = WelteMexSharedPrefs.getCurrentAccount(context);
        // With no current account, only the no_account message is shown and setup stops, so no
        // spinner, loader or finish button is wired.
        if (currentAccount == null) {
            noAccountView = (TextView) findViewById(R.id.no_account);
            noAccountView.setVisibility(View.VISIBLE);
            return;
        }
        mWidgetConfigMessage = (TextView) findViewById(R.id.widget_config_message);

        queuesContainer = (ViewGroup)findViewById(R.id.queues_container);
        inboxContainer = (ViewGroup)findViewById(R.id.inbox_container);
        assignmentsContainer = (ViewGroup)findViewById(R.id.assignments_container);
        smartQueuesContainer = (ViewGroup)findViewById(R.id.smart_queues_container);
        friendQueuesContainer = (ViewGroup)findViewById(R.id.friend_queues_container);
        teamQueuesContainer = (ViewGroup)findViewById(R.id.team_queues_container);
        tagsContainer = (ViewGroup)findViewById(R.id.tags_container);

        // Spinner with accounts
        accountSpinner = (Spinner) findViewById(R.id.spinner_bookmark_account);
        accountList = WelteMexSharedPrefs.getAccountList(context);
        // The list is sorted before the adapter is built, so the display order and the list order
        // match, which the position lookups depend on.
        Collections.sort(accountList);
        accountAdapter = new ArrayAdapter(context,
            R.layout.spinner_generic_title,
            R.id.spinner_row_text,
                accountList);
        accountAdapter.setDropDownViewResource(R.layout.spinner_generic_row);
        // Apply the adapter to the spinner
        accountSpinner.setAdapter(accountAdapter);
        accountSpinner.setOnItemSelectedListener(accountSelectedListener);
        // indexOf matches the current account's email against the list and returns -1 when the
        // email is not in it.
        accountSpinner.setSelection(accountList.indexOf(currentAccount.email));

        // Spinner with queue list types as per account
        typeSpinner = (Spinner) findViewById(R.id.spinner_bookmark_type);
        // The order of these adds sets the spinner order; inserting a type shifts the position of
        // every type after it.
        typeList.add(TYPE_MY_QUEUES);
        typeList.add(TYPE_TEAM_QUEUES);
        typeList.add(TYPE_SMART_QUEUES);
        typeList.add(TYPE_FRIEND_QUEUES);
        typeList.add(TYPE_TAGS);
        typeList.add(TYPE_INBOX);
        typeList.add(TYPE_ASSIGNMENTS);
        typeAdapter = new ArrayAdapter(context,
            R.layout.spinner_generic_title,
            R.id.spinner_row_text,
            typeList
        );
        typeAdapter.setDropDownViewResource(R.layout.spinner_generic_row);
        // Apply the adapter to the spinner
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(typeSelectedListener);
        typeSpinner.setSelection(0); // My Queues
        // The container is shown directly, so the matching list is visible without waiting for
        // typeSelectedListener.
        showContainerForType(TYPE_MY_QUEUES);

        // Set up queues spinner
        queuesSpinner = (Spinner) findViewById(R.id.spinner_bookmark_queues);
        // Create a empty adapter we will use to display the loaded data.
        queuesAdapter = new SimpleCursorAdapter(
            getApplicationContext(),
            R.layout.spinner_queue_title,
            null,
            QUEUES_FROM,
            QUEUES_TO,
            CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        queuesAdapter.setDropDownViewResource(R.layout.spinner_queue_dropdown);
        // QueueColorBinder tints the queue box from queue_className; other columns fall through to
        // the adapter's default text binding.
        queuesAdapter.setViewBinder(new QueueColorBinder());
        // Apply the adapter to the spinner
        queuesSpinner.setAdapter(queuesAdapter);

        // Set up inbox spinner
        inboxSpinner = (Spinner) findViewById(R.id.spinner_bookmark_inbox);
        // Create a empty adapter we will use to display the loaded data.
        inboxAdapter = new SimpleCursorAdapter(
            getApplicationContext(),
            R.layout.spinner_queue_single_line_title,
            null,
            INBOX_FROM,
                INBOX_TO,
            CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        inboxAdapter.setDropDownViewResource(R.layout.spinner_queue_single_line_dropdown);
        inboxAdapter.setViewBinder(new InboxColorBinder());
        // Apply the adapter to the spinner
        inboxSpinner.setAdapter(inboxAdapter);


        // Set up assignments spinner
        assignmentsSpinner = (Spinner) findViewById(R.id.spinner_bookmark_assignments);
        // Create a empty adapter we will use to display the loaded data.
        assignmentsAdapter = new SimpleCursorAdapter(
            getApplicationContext(),
            R.layout.spinner_queue_single_line_title,
            null,
            ASSIGNMENTS_FROM,
                ASSIGNMENTS_TO,
            CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        // Assignments use the single-line layouts, like the inbox and smart queues, because their
        // FROM arrays have no third column for a subtitle.
        assignmentsAdapter.setDropDownViewResource(R.layout.spinner_queue_single_line_dropdown);
        assignmentsAdapter.setViewBinder(new AssignmentColorBinder());
        // Apply the adapter to the spinner
        assignmentsSpinner.setAdapter(assignmentsAdapter);

        // Set up smart queues spinner
        smartQueuesSpinner = (Spinner) findViewById(R.id.spinner_bookmark_smart_queues);
        // Create a empty adapter we will use to display the loaded data.
        smartQueuesAdapter = new SimpleCursorAdapter(
            getApplicationContext(),
            R.layout.spinner_queue_single_line_title,
            null,
            SMART_QUEUES_FROM,
            SMART_QUEUES_TO,
            CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        smartQueuesAdapter.setDropDownViewResource(R.layout.spinner_queue_single_line_dropdown);
        // SmartQueueColorBinder also switches the icon for saved searches, reading the type column
        // from the same row.
        smartQueuesAdapter.setViewBinder(new SmartQueueColorBinder());
        // Apply the adapter to the spinner
        smartQueuesSpinner.setAdapter(smartQueuesAdapter);

        // Set up friends spinner
        friendQueuesSpinner = (Spinner) findViewById(R.id.spinner_bookmark_friend_queues);
        // Create a empty adapter we will use to display the loaded data.
        friendQueuesAdapter = new SimpleCursorAdapter(
            getApplicationContext(),
            R.layout.spinner_queue_title,
            null,
            FRIEND_QUEUES_FROM,
            FRIEND_QUEUES_TO,
            CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        friendQueuesAdapter.setDropDownViewResource(R.layout.spinner_queue_dropdown);
        friendQueuesAdapter.setViewBinder(new SharedQueueColorBinder());
        // Apply the adapter to the spinner
        friendQueuesSpinner.setAdapter(friendQueuesAdapter);

        // Set up teams spinner
        teamQueuesSpinner = (Spinner) findViewById(R.id.spinner_bookmark_team_queues);
        // Create a empty adapter we will use to display the loaded data.
        teamQueuesAdapter = new SimpleCursorAdapter(
            getApplicationContext(),
            R.layout.spinner_queue_title,
            null,
            TEAM_QUEUES_FROM,
            TEAM_QUEUES_TO,
            CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        teamQueuesAdapter.setDropDownViewResource(R.layout.spinner_queue_dropdown);
        teamQueuesAdapter.setViewBinder(new TeamQueueColorBinder());
        // Apply the adapter to the spinner
        teamQueuesSpinner.setAdapter(teamQueuesAdapter);

        // Set up tags spinner
        tagsSpinner = (Spinner) findViewById(R.id.spinner_bookmark_tags);
        // Create a empty adapter we will use to display the loaded data.
        tagsAdapter = new SimpleCursorAdapter(
            getApplicationContext(),
            R.layout.spinner_queue_title,
            null,
            TAGS_FROM,
            TAGS_TO,
            CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        tagsAdapter.setDropDownViewResource(R.layout.spinner_queue_dropdown);
        tagsAdapter.setViewBinder(new TagColorBinder());
        // Apply the adapter to the spinner
        tagsSpinner.setAdapter(tagsAdapter);

        /* Fetch data from the loader */
        resetAndReloadLoaders();

        // The finish button is wired only on the account path, and it is the only caller of
        // finishWithBookmark here.
        mFinishedButton = (TextView) findViewById(R.id.button_finished);
        mFinishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithBookmark();
            }
        });
        setCustomConfigText();
    }

    /**
     * Returns every cursor spinner to row 0 and restarts all seven loaders. restartLoader discards
     * any existing loader for an id and calls onCreateLoader again, so the new queries use
     * whatever currentAccount now holds. Results arrive later through onLoadFinished.
     */
    public final void resetAndReloadLoaders() {
        queuesSpinner.setSelection(0);
        inboxSpinner.setSelection(0);
        assignmentsSpinner.setSelection(0);
        smartQueuesSpinner.setSelection(0);
        friendQueuesSpinner.setSelection(0);
        teamQueuesSpinner.setSelection(0);
        tagsSpinner.setSelection(0);
        getSupportLoaderManager().restartLoader(QueueQuery._TOKEN, null, this);
        getSupportLoaderManager().restartLoader(InboxQueueQuery._TOKEN, null, this);
        getSupportLoaderManager().restartLoader(AssignmentQuery._TOKEN, null, this);
        getSupportLoaderManager().restartLoader(SmartQueueQuery._TOKEN, null, this);
        getSupportLoaderManager().restartLoader(SharedQueueQuery._TOKEN, null, this);
        getSupportLoaderManager().restartLoader(TeamQueueQuery._TOKEN, null, this);
        getSupportLoaderManager().restartLoader(TagQuery._TOKEN, null, this);
    }

    /**
     * Reads the row under the selected type's spinner, writes it under mAppWidgetId and returns
     * RESULT_OK. Example: with Team Queues chosen and row 2 selected, the cursor moves to row 2,
     * and key, secondaryKey, title and minorTitle come from queue_key, team_key, queue_name and
     * team_name.
     */
    public final void finishWithBookmark() {
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        String key = "";
        String secondaryKey = "";
        String tertiaryKey = "";
        // Both lookups turn a spinner position into a list entry, so they depend on each list
        // being in displayed order.
        String account = (String)accountList.get(accountSpinner.getSelectedItemPosition());
        String type = (String)typeList.get(typeSpinner.getSelectedItemPosition());
        String minorTitle = "";
        String title = "";
        String grouping = "";
        String sorting = "";
        // Fields that a branch does not set keep these defaults. For example, a My Queues bookmark
        // stores an empty tertiary key, grouping and sorting.
        int color = 0;
        Cursor cursor;
        int cursorPosition;
        // Get various settings chosen by user and saved up in the spinners.
        if (TextUtils.equals(type, TYPE_MY_QUEUES)) {
            cursor = queuesAdapter.getCursor();
            cursorPosition = queuesSpinner.getSelectedItemPosition();
            // getSelectedItemPosition returns -1 when the spinner has no selection, for example
            // when the loader returned no rows. The branch is then skipped and key stays empty.
            if (cursorPosition >= 0) {
                cursor.moveToPosition(cursorPosition);
                key = cursor.getString(QueueQuery.QUEUE_KEY);
                secondaryKey = cursor.getString(QueueQuery.CATEGORY_KEY);
                title = cursor.getString(QueueQuery.QUEUE_NAME);
                minorTitle = cursor.getString(QueueQuery.CATEGORY_NAME);
                color = Config.getColorForQueueClass(cursor.getString(QueueQuery.QUEUE_CLASS_NAME));
            }
        } else if (TextUtils.equals(type, TYPE_INBOX)) {
            cursor = inboxAdapter.getCursor();
            cursorPosition = inboxSpinner.getSelectedItemPosition();
            if (cursorPosition >= 0) {
                cursor.moveToPosition(cursorPosition);
                key = cursor.getString(InboxQueueQuery.QUEUE_KEY);
                title = cursor.getString(InboxQueueQuery.QUEUE_NAME);
                // Inbox, assignments and smart queues all store the fixed subtitle Smart Queue
                // rather than a column value.
                minorTitle = "Smart Queue";
                color = Config.getColorForQueueClass(cursor.getString(InboxQueueQuery.QUEUE_CLASS_NAME));
            }
        } else if (TextUtils.equals(type, TYPE_ASSIGNMENTS)) {
            cursor = assignmentsAdapter.getCursor();
            cursorPosition = assignmentsSpinner.getSelectedItemPosition();
            if (cursorPosition >= 0) {
                cursor.moveToPosition(cursorPosition);
                key = cursor.getString(AssignmentQuery.KEY);
                title = cursor.getString(AssignmentQuery.NAME);
                minorTitle = "Smart Queue";
                color = Config.getColorForQueueClass(cursor.getString(AssignmentQuery.CLASS_NAME));
            }
        } else if (TextUtils.equals(type, TYPE_SMART_QUEUES)) {
            cursor = smartQueuesAdapter.getCursor();
            cursorPosition = smartQueuesSpinner.getSelectedItemPosition();
            if (cursorPosition >= 0) {
                cursor.moveToPosition(cursorPosition);
                key = cursor.getString(SmartQueueQuery.KEY);
                title = cursor.getString(SmartQueueQuery.NAME);
                minorTitle = "Smart Queue";
                color = Config.getColorForQueueClass(cursor.getString(SmartQueueQuery.CLASS_NAME));

                // Grouping/sorting come from the smart queue cursor
                grouping = cursor.getString(SmartQueueQuery.GROUPING);
                sorting = cursor.getString(SmartQueueQuery.SORTING);

                // If it's a saved search, override default type
                if (TextUtils.equals(cursor.getString(SmartQueueQuery.TYPE), "search")) {
                    // Only the stored type changes; key, title, grouping and sorting still come
                    // from the same smart queue row.
                    type = TYPE_SAVED_SEARCH;
                }
            }
        } else if (TextUtils.equals(type, TYPE_FRIEND_QUEUES)) {
            cursor = friendQueuesAdapter.getCursor();
            cursorPosition = friendQueuesSpinner.getSelectedItemPosition();
            if (cursorPosition >= 0) {
                cursor.moveToPosition(cursorPosition);
                key = cursor.getString(SharedQueueQuery.QUEUE_KEY);
                // Shared queues are the only type that fills all three keys: the queue key, the
                // friendship key and the shared-queue key.
                secondaryKey = cursor.getString(SharedQueueQuery.FRIENDSHIP_KEY);
                tertiaryKey = cursor.getString(SharedQueueQuery.SHAREDQUEUE_KEY);
                title = cursor.getString(SharedQueueQuery.QUEUE_NAME);
                minorTitle = cursor.getString(SharedQueueQuery.FRIENDSHIP_ALIAS);
                color = Config.getColorForQueueClass(cursor.getString(SharedQueueQuery.QUEUE_CLASS_NAME));
            }
        } else if (TextUtils.equals(type, TYPE_TEAM_QUEUES)) {
            cursor = teamQueuesAdapter.getCursor();
            cursorPosition = teamQueuesSpinner.getSelectedItemPosition();
            if (cursorPosition >= 0) {
                cursor.moveToPosition(cursorPosition);
                key = cursor.getString(TeamQueueQuery.QUEUE_KEY);
                secondaryKey = cursor.getString(TeamQueueQuery.TEAM_KEY);
                title = cursor.getString(TeamQueueQuery.QUEUE_NAME);
                minorTitle = cursor.getString(TeamQueueQuery.TEAM_NAME);
                color = Config.getColorForQueueClass(cursor.getString(TeamQueueQuery.QUEUE_CLASS_NAME));
            }
        } else if (TextUtils.equals(type, TYPE_TAGS)) {
            cursor = tagsAdapter.getCursor();
            cursorPosition = tagsSpinner.getSelectedItemPosition();
            if (cursorPosition >= 0) {
                cursor.moveToPosition(cursorPosition);
                // Tags are keyed by their name
                key = cursor.getString(TagQuery.TAG_NAME);
                // Tags take their secondary key from tag_teamKey and, like smart queues, also
                // carry grouping and sorting from the row.
                secondaryKey = cursor.getString(TagQuery.TEAM_KEY);
                title = cursor.getString(TagQuery.TAG_NAME);
                minorTitle = cursor.getString(TagQuery.GROUP_NAME);
                grouping = cursor.getString(TagQuery.GROUPING);
                sorting = cursor.getString(TagQuery.SORTING);
                color = Config.getColorForQueueClass(cursor.getString(TagQuery.TAG_CLASS_NAME));
            }
        }
        // No queue found?
        if (TextUtils.isEmpty(key)) {
            // A null or empty key, from no selection or from a row with an empty key column, stops
            // here with a toast. The result stays RESULT_CANCELED and the screen stays open, so
            // the user can pick again.
            Toast.makeText(this, getResources().getString(R.string.bookmark_no_queue), Toast.LENGTH_SHORT).show();
            return;
        }
        // Apply settings to widget.
        WidgetPrefs.setBookmarkKey(context, mAppWidgetId, key);
        // All ten values are written before updateWidgetConfig runs, so the subclass can read the
        // full bookmark back by widget id.
        WidgetPrefs.setBookmarkSecondaryKey(context, mAppWidgetId, secondaryKey);
        WidgetPrefs.setBookmarkTertiaryKey(context, mAppWidgetId, tertiaryKey);
        WidgetPrefs.setBookmarkAccount(context, mAppWidgetId, account);
        WidgetPrefs.setBookmarkType(context, mAppWidgetId, type);
        WidgetPrefs.setBookmarkTitle(context, mAppWidgetId, title);
        WidgetPrefs.setBookmarkMinorTitle(context, mAppWidgetId, minorTitle);
        WidgetPrefs.setBookmarkColor(context, mAppWidgetId, color);
        WidgetPrefs.setBookmarkGrouping(context, mAppWidgetId, grouping);
        WidgetPrefs.setBookmarkSorting(context, mAppWidgetId, sorting);

        updateWidgetConfig(context, appWidgetManager, mAppWidgetId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Replaces the earlier RESULT_CANCELED, so the host treats the widget as configured once
        // the activity finishes.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * The order of PROJECTION fixes the index constants below. _id sits at 0 because CursorAdapter
     * needs an _id column, so the constants start at 1. If a column moves, its constant must be
     * renumbered, or finishWithBookmark and the binders read the wrong field. The same rule holds
     * for every query interface here.
     */
    public interface QueueQuery {
        String[] PROJECTION = {
            "_id",
            "category_name",
            "category_key",
            "queue_key",
            "queue_name",
            "queue_className",
        };

        static final int CATEGORY_NAME = 1;
        static final int CATEGORY_KEY = 2;
        static final int QUEUE_KEY = 3;
        static final int QUEUE_NAME = 4;
        static final int QUEUE_CLASS_NAME = 5;

        /**
         * _TOKEN is the loader id. The tokens 1 to 7 are all distinct, so onCreateLoader,
         * onLoadFinished and onLoaderReset can route by id alone.
         */
        static final int _TOKEN = 0x1;
    }

    /**
     * Inbox rows come from the same queue view as My Queues and are split off by queue_inbox=1 in
     * onCreateLoader.
     */
    public interface InboxQueueQuery {

        String[] PROJECTION = {
            "_id",
            "queue_key",
            "queue_name",
            "queue_className"
        };

        static final int QUEUE_KEY = 1;
        static final int QUEUE_NAME = 2;
        static final int QUEUE_CLASS_NAME = 3;

        static final int _TOKEN = 0x2;
    }

    /**
     * Assignment and smart queue rows come from one table with the same column names; the
     * selections in onCreateLoader divide them.
     */
    public interface AssignmentQuery {

        String[] PROJECTION = {
            "_id",
            "key",
            "name",
            "className",
        };

        static final int KEY = 1;
        static final int NAME = 2;
        static final int CLASS_NAME = 3;

        static final int _TOKEN = 0x3;
    }

    /**
     * TYPE is read in two places: by finishWithBookmark, to switch the bookmark to Saved Search,
     * and by SmartQueueColorBinder, to pick the icon.
     */
    public interface SmartQueueQuery {

        String[] PROJECTION = {
            "_id",
            "key",
            "name",
            "className",
            "type",
            "grouping",
            "sorting",
        };

        static final int KEY = 1;
        static final int NAME = 2;
        static final int CLASS_NAME = 3;
        static final int TYPE = 4;
        static final int GROUPING = 5;
        static final int SORTING = 6;

        static final int _TOKEN = 0x4;
    }

    /**
     * friendship_alias is used twice: it is shown as the row subtitle through FRIEND_QUEUES_FROM,
     * and it is stored as the bookmark's minor title.
     */
    public interface SharedQueueQuery {

        String[] PROJECTION = {
            "_id",
            "friendship_alias",
            "friendship_key",
            "sharedqueue_key",
            "queue_key",
            "queue_name",
            "queue_className"
        };

        static final int FRIENDSHIP_ALIAS = 1;
        static final int FRIENDSHIP_KEY = 2;
        static final int SHAREDQUEUE_KEY = 3;
        static final int QUEUE_KEY = 4;
        static final int QUEUE_NAME = 5;
        static final int QUEUE_CLASS_NAME = 6;

        static final int _TOKEN = 0x5;
    }

    /**
     * Team rows come from the queue view and are limited to rows that have a team key.
     */
    public interface TeamQueueQuery {

        String[] PROJECTION = {
            "_id",
            "team_key",
            "team_name",
            "queue_key",
            "queue_name",
            "queue_className"
        };

        static final int TEAM_KEY = 1;
        static final int TEAM_NAME = 2;
        static final int QUEUE_KEY = 3;
        static final int QUEUE_NAME = 4;
        static final int QUEUE_CLASS_NAME = 5;

        static final int _TOKEN = 0x6;
    }

    /**
     * GROUPING and SORTING read the tag_grouping and tag_sorting columns, which finishWithBookmark
     * stores as the widget's grouping and sorting.
     */
    public interface TagQuery {
        String[] PROJECTION = {
            "_id",
            "tag_key",
            "tag_name",
            "tag_className",
            "tag_grouping",
            "tag_sorting",
            "tag_teamKey",
            "groupName"
        };

        static final int TAG_KEY = 1;
        static final int TAG_NAME = 2;
        static final int TAG_CLASS_NAME = 3;
        static final int GROUPING = 4;
        static final int SORTING = 5;
        static final int TEAM_KEY = 6;
        static final int GROUP_NAME = 7;

        static final int _TOKEN = 0x7;
    }

    /**
     * Sends each finished cursor to the adapter for its loader id. swapCursor does not close the
     * cursor it replaces, which leaves closing to the loader that owns it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every cursor, even one with no rows, is handed to its adapter. moveToFirst leaves a
        // cursor with rows positioned on row 0.
        data.moveToFirst();
        // Update the content shown on the UI
        switch (loader.getId()) {
            case QueueQuery._TOKEN:
                queuesAdapter.swapCursor(data);
                break;
            case InboxQueueQuery._TOKEN:
                inboxAdapter.swapCursor(data);
                break;
            case AssignmentQuery._TOKEN:
                assignmentsAdapter.swapCursor(data);
                break;
            case SmartQueueQuery._TOKEN:
                smartQueuesAdapter.swapCursor(data);
                break;
            case SharedQueueQuery._TOKEN:
               friendQueuesAdapter.swapCursor(data);
                break;
            case TeamQueueQuery._TOKEN:
                teamQueuesAdapter.swapCursor(data);
                break;
            case TagQuery._TOKEN:
                tagsAdapter.swapCursor(data);
                break;
        }
    }

    /**
     * Detaches the cursor that a loader is about to release, so its adapter does not read a closed
     * cursor. The spinner then has no rows until the next load.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case QueueQuery._TOKEN:
                queuesAdapter.swapCursor(null);
                break;
            case InboxQueueQuery._TOKEN:
                inboxAdapter.swapCursor(null);
                break;
            case AssignmentQuery._TOKEN:
                assignmentsAdapter.swapCursor(null);
                break;
            case SmartQueueQuery._TOKEN:
                smartQueuesAdapter.swapCursor(null);
                break;
            case SharedQueueQuery._TOKEN:
                friendQueuesAdapter.swapCursor(null);
                break;
            case TeamQueueQuery._TOKEN:
                teamQueuesAdapter.swapCursor(null);
                break;
            case TagQuery._TOKEN:
                tagsAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Only changes which container is visible. It neither reloads data nor resets selections, so
     * each type keeps its own selection while hidden.
     */
    public AdapterView.OnItemSelectedListener typeSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            showContainerForType((String)typeList.get(pos));
        }
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    public AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Reads the position from accountSpinner instead of pos; this listener is attached
            // only to accountSpinner in onCreate, so the two are the same.
            String account = (String)accountList.get(accountSpinner.getSelectedItemPosition());
            // Looks the account up by its email string and replaces currentAccount before
            // resetAndReloadLoaders runs. onCreateLoader needs this order.
            currentAccount = WelteMexSharedPrefs.getAccount(getApplicationContext(), account);

            resetAndReloadLoaders();
        }
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Each color binder handles only the class-name column. It tints the box ImageView with
     * Config's color for that class and returns true. For any other column it returns false, so
     * SimpleCursorAdapter binds the text itself. The case constant matches because the adapter
     * passes the cursor column index: queue_className is column 5, which is QUEUE_CLASS_NAME.
     */
    public class QueueColorBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            switch (columnIndex) {
                case QueueQuery.QUEUE_CLASS_NAME:
                    String queueClassName = cursor.getString(columnIndex);
                    ((ImageView)view).setColorFilter(Config.getColorForQueueClass(queueClassName));
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    public class InboxColorBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            switch (columnIndex) {
                case InboxQueueQuery.QUEUE_CLASS_NAME:
                    String queueClassName = cursor.getString(columnIndex);
                    ((ImageView)view).setColorFilter(Config.getColorForQueueClass(queueClassName));
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    public class AssignmentColorBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            switch (columnIndex) {
                case AssignmentQuery.CLASS_NAME:
                    String queueClassName = cursor.getString(columnIndex);
                    ((ImageView)view).setColorFilter(Config.getColorForQueueClass(queueClassName));
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    public class SmartQueueColorBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            switch (columnIndex) {
                case SmartQueueQuery.CLASS_NAME:
                    // Reads the type column from the row being bound, since the cursor is already
                    // positioned there.
                    String smartType = cursor.getString(SmartQueueQuery.TYPE);
                    String queueClassName = cursor.getString(columnIndex);
                    // If it's a saved search, show the saved search icon
                    if (TextUtils.equals(smartType, "search")) {
                        ((ImageView)view).setImageResource(R.drawable.saved_search_box);
                    } else {
                        ((ImageView)view).setImageResource(R.drawable.queue_square);
                    }
                    ((ImageView)view).setColorFilter(Config.getColorForQueueClass(queueClassName));
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    public class SharedQueueColorBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            switch (columnIndex) {
                case SharedQueueQuery.QUEUE_CLASS_NAME:
                    String queueClassName = cursor.getString(columnIndex);
                    ((ImageView)view).setColorFilter(Config.getColorForQueueClass(queueClassName));
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    public class TeamQueueColorBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            switch (columnIndex) {
                case TeamQueueQuery.QUEUE_CLASS_NAME:
                    String queueClassName = cursor.getString(columnIndex);
                    ((ImageView)view).setColorFilter(Config.getColorForQueueClass(queueClassName));
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    public class TagColorBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            switch (columnIndex) {
                case TagQuery.TAG_CLASS_NAME:
                    String tagClassName = cursor.getString(columnIndex);
                    ((ImageView)view).setColorFilter(Config.getColorForQueueClass(tagClassName));
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Builds the query for each loader id against currentAccount; an id outside 1 to 7 returns
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            // Owned queues are split on queue_inbox: 0 here for My Queues and 1 for the inbox
            // below. Both are filtered by the account key passed as a bound argument.
            case QueueQuery._TOKEN:
                return new CursorLoader(this,
                    WelteMexProvider.setAccount(QueueView.CONTENT_URI, currentAccount),
                    QueueQuery.PROJECTION,
                    "queue_ownerAcctKey =? AND queue_inbox=0",
                    new String[] {currentAccount.key},
                    "category_rowOrder ASC, queue_rowOrder ASC ");
            case InboxQueueQuery._TOKEN:
                return new CursorLoader(this,
                    WelteMexProvider.setAccount(QueueView.CONTENT_URI, currentAccount),
                    InboxQueueQuery.PROJECTION,
                    "queue_ownerAcctKey =? AND queue_inbox=1",
                    new String[] {currentAccount.key},
                    null);
            // Assignments and smart queues query the same table, and the two selections divide its
            // rows.
            case AssignmentQuery._TOKEN:
                return new CursorLoader(this,
                    WelteMexProvider.setAccount(SmartQueueTable.CONTENT_URI, currentAccount),
                    AssignmentQuery.PROJECTION,
                    "type = 'assignments'",
                    null, null);
            // The IS NULL test is needed because, in SQL, a null type makes type != 'assignments'
            // unknown rather than true, so rows with no type would be missing from both lists.
            // With it, the two selections together cover every row exactly once.
            case SmartQueueQuery._TOKEN:
                return new CursorLoader(this,
                    WelteMexProvider.setAccount(SmartQueueTable.CONTENT_URI, currentAccount),
                    SmartQueueQuery.PROJECTION,
                    "type IS NULL OR type != 'assignments'",
                    null,
                    "rowOrder ASC");
            // The shared, team and tag queries have no account selection; the account reaches them
            // only through the URI returned by setAccount.
            case SharedQueueQuery._TOKEN:
                return new CursorLoader(this,
                    WelteMexProvider.setAccount(SharedQueueView.CONTENT_URI, currentAccount),
                    SharedQueueQuery.PROJECTION,
                    null,
                    null,
                        "friendship_rowOrder ASC, sharedqueue_rowOrder ASC ");
            case TeamQueueQuery._TOKEN:
                return new CursorLoader(this,
                    WelteMexProvider.setAccount(QueueView.CONTENT_URI, currentAccount),
                    TeamQueueQuery.PROJECTION,
                    "queue_teamKey IS NOT NULL",
                    null,
                        "accountteam_rowOrder ASC, queue_rowOrder ASC ");
            // LOWER sorts tag names without regard to case, so apple sorts before Banana.
            case TagQuery._TOKEN:
                return new CursorLoader(this,
                    WelteMexProvider.setAccount(TagView.CONTENT_URI, currentAccount),
                    TagQuery.PROJECTION,
                    null,
                    null,
                    "LOWER (tag_name) ASC");
        }
        return null;
    }

    /**
     * Hides all seven containers, then shows the one that matches the label. A label with no
     * container, such as Saved Search, leaves all of them hidden.
     */
    public final void showContainerForType(String object) {
        queuesContainer.setVisibility(View.GONE);
        inboxContainer.setVisibility(View.GONE);
        assignmentsContainer.setVisibility(View.GONE);
        smartQueuesContainer.setVisibility(View.GONE);
        friendQueuesContainer.setVisibility(View.GONE);
        teamQueuesContainer.setVisibility(View.GONE);
        tagsContainer.setVisibility(View.GONE);
        if (TextUtils.equals(object, TYPE_MY_QUEUES)) {
            queuesContainer.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(object, TYPE_INBOX)) {
            inboxContainer.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(object, TYPE_ASSIGNMENTS)) {
            assignmentsContainer.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(object, TYPE_SMART_QUEUES)) {
            smartQueuesContainer.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(object, TYPE_FRIEND_QUEUES)) {
            friendQueuesContainer.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(object, TYPE_TEAM_QUEUES)) {
            teamQueuesContainer.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(object, TYPE_TAGS)) {
            tagsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds no behavior beyond the base class.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
