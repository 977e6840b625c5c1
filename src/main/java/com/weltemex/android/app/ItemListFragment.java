/*
 * Shows the items of one container (a queue, a parent item, a tag, a smart queue, assignments, a
 * saved search, search results or the trash) as a drag-sortable list with an active/archived
 * switch. onCreate reads the container key and type, builds the adapter and starts a container
 * loader for most types; onLoadFinished reads that container row into the header and the grouping
 * settings, then restarts the items loader (id 1), whose onCreateLoader builds a SQL selection
 * from the container type, completedFilter and, for smart queues, the stored filters. Fields such
 * as containerKey, completedFilter, currentCursor and groupSettings carry state between these
 * callbacks. A ContentObserver and a local broadcast receiver trigger reloads, and list actions
 * (checking, dragging, context menu entries) hand their work to background tasks.
 */
package com.weltemex.android.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.adapters.GQItemCursorAdapter;
import com.weltemex.android.app.adapters.WelteMexSortCursorAdapter;
import com.weltemex.android.app.cache.AccountsCache;
import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.ItemView;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.QueueView;
import com.weltemex.android.app.data.SearchTable;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.dialogs.CreateTaskDialog;
import com.weltemex.android.app.dialogs.DeleteItemForeverDialog;
import com.weltemex.android.app.dialogs.GroupingDialog;
import com.weltemex.android.app.dialogs.SortGroupDialog;
import com.weltemex.android.app.dialogs.SortingDialog;
import com.weltemex.android.app.dialogs.TrashItemDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.models.GQFilter;
import com.weltemex.android.app.models.GQGroupSettings;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQRecurRule;
import com.weltemex.android.app.models.GQSmartQueue;
import com.weltemex.android.app.service.ShortcutReceiver;
import com.weltemex.android.app.tasks.ArchiveCompletedTask;
import com.weltemex.android.app.tasks.EditSmartQueueTask;
import com.weltemex.android.app.tasks.EditTagTask;
import com.weltemex.android.app.tasks.MakeSubtaskTask;
import com.weltemex.android.app.tasks.MakeSupertaskTask;
import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.tasks.RestoreItemTask;
import com.weltemex.android.app.tasks.TrashItemTask;
import com.weltemex.android.app.tasks.UpdateAssignmentCompleteTask;
import com.weltemex.android.app.tasks.UpdateItemCompleteTask;
import com.weltemex.android.app.tasks.UpdateItemOrdersTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;
import com.weltemex.android.app.util.UIUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as its own loader callback for every loader id it starts, as the drop listener of the
 * adapter, as the target of the sort/group dialogs, and as a ContainerFragment whose getContainer
 * tells a new-task dialog where a new item belongs.
 */
public class ItemListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ContainerFragment,
        WelteMexSortCursorAdapter.OnItemDroppedListener,
        SortGroupDialog.OnSortingGroupingSelectedListener {

    public static final String LOG_TAG = LogUtils.makeLogTag(ItemListFragment.class);

    /**
     * Values of containerType. The type picks the container loader in onCreate, the SQL selection
     * in onCreateLoader, the menu entries, and how each row is drawn by ItemViewBinder.
     */
    public static final int QUEUE_CONTAINER = 1;
    public static final int ITEM_CONTAINER = 2;
    public static final int TAG_CONTAINER = 3;
    public static final int SMART_CONTAINER = 4;
    public static final int ASSIGNMENTS_CONTAINER = 5;
    public static final int SAVED_SEARCH_CONTAINER = 6;
    public static final int SEARCH_RESULTS_CONTAINER = 7;
    public static final int INBOX_CONTAINER = 8;
    public static final int TRASH_CONTAINER = 9;

    /**
     * Keys shared by the fragment arguments and the saved instance state, so onCreate can read
     * either source with the same names.
     */
    public static final String BUNDLE_CONTAINER_KEY = "containerKey";
    public static final String BUNDLE_CONTAINER_TYPE = "containerType";
    public static final String BUNDLE_COMPLETED = "completed";
    public static final String BUNDLE_COLLABORATION = "editingAllowed";
    public static final String BUNDLE_INBOX = "inboxQueue";
    public static final String BUNDLE_FRIEND_KEY = "friendKey";
    public static final String BUNDLE_SHARED_KEY = "sharedKey";
    public static final String BUNDLE_SAVED_SEARCH_RESULT_KEYS = "savedSearchResultKeys";
    public static final String BUNDLE_GROUP_SETTINGS = "groupSettings";
    public static final String BUNDLE_TEAM_KEY = "teamKey";


    /**
     * Paired by index with TO_VIEW_IDS: item_description goes to the description view,
     * item_dueDate to the due date view, item_notes to the notes view, item_completed to the
     * checkbox, numOpen to the subtask counter and item_position to item_count. ItemViewBinder
     * overrides most of these bindings by column index.
     */
    public static final String[] FROM_COLUMNS = {
            "item_description",
            "item_dueDate",
            "item_notes",
            "item_completed",
            "numOpen",
            "item_position"
    };

    /**
     * item_count receives item_position and also serves as the drag handle set in
     * onActivityCreated, so the numbered colour tab is what the user grabs to reorder.
     */
    public static final int[] TO_VIEW_IDS = {
            R.id.item_description,
            R.id.item_dueDate,
            R.id.item_notes,
            R.id.item_checkbox,
            R.id.item_numSubtasks,
            R.id.item_count

    };

    /**
     * Callback listener for task selection events in the item list. Typically, a parent Activity is
     * expected to implement this interface in order to receive event notifications.
     */
    public interface OnTaskSelectedListener {
        /**
         * Called when an item has been selected.
         */
        void onTaskSelected(String itemKey, Cursor item, int itemPosition, int type);
    }

    /**
     * Callback listener for subtask selection events in the item list. Typically, a parent Activity is
     * expected to implement this interface in order to receive event notifications.
     */
    public interface OnSubtaskSelectedListener {
        /**
         * Called when a subtask has been selected.
         */
        void onSubtaskSelected(String itemKey, int completed, boolean isCollaborating);
    }

    /**
     * Taken from the host activity in onAttach; onAttach throws if the activity does not implement
     * the interface, so these are non-null while the fragment is attached.
     */
    public OnTaskSelectedListener taskSelectedListener;
    public OnSubtaskSelectedListener subtaskSelectedListener;
    public PanelActivity.PagerContainer pagerContainer;

    /**
     * Posts showProgressRunnable with a delay; the same handler is used to cancel it once items
     * arrive.
     */
    public Handler mHandler = new Handler();
    /**
     * Holds a different kind of value per type: a queue key, an item key, a tag name, a smart
     * queue key or the raw search text. After the queue or item container loader finishes, it is
     * replaced by the permanent key read from the row, even when it started as a temporary key.
     */
    public String containerKey = null;
    public int containerType = 0;
    /**
     * 0 shows active items and 1 shows archived ones. It is concatenated into every items
     * selection and decides which branch ItemViewBinder uses.
     */
    public int completedFilter = 0;
    public boolean inboxQueue;
    public String sharedKey;
    public String friendKey;
    public String teamKey; //null for non-Team items
    /**
     * A null value means the saved search has not been fetched yet. onLoadFinished then asks
     * loadSavedSearch to fetch it, and setCompletedFilter resets it so the other filter is fetched
     * again.
     */
    public String savedSearchKeys; //comma seperated item keys from which to load saved search
    public View savedSearchMessageView;
    public View itemContainer;
    /**
     * Both colours are set by updateHeader from the container's class name. backgroundColor
     * becomes the drag float colour, and createShortcut uses textColor as the icon colour.
     */
    public int textColor = 0;
    public int backgroundColor = 0;
    public boolean editingAllowed = false;
    /**
     * Set by refreshReceiver when an item is added. The next finished items load consumes it once
     * and scrolls to where the new item was inserted.
     */
    public boolean scrollAfterCreation = false;
    /**
     * Set from the container row in onLoadFinished: for a queue these are its key and its category
     * key, and for an item container both are taken from the queue_key column. createShortcut
     * reads them to target the queue.
     */
    public String parentQueueKey;
    public String secondaryKey;
    public String dateFormat = "EEE, MMM d, yyyy";
    /**
     * Loaded only for tag containers, in onCreate. onCreateView runs later, tints it and shows it
     * in the header.
     */
    public Drawable tagIcon = null;
    public View rootView;
    /**
     * The container row (queue, item, tag or smart queue) that the container loader returned.
     * onCreateLoader reads it to build smart queue filters, and onSortingGroupingSelected,
     * createShortcut and getContainer read keys from it. It is cleared when that loader resets.
     */
    public Cursor currentCursor;

    public GQItemCursorAdapter itemAdapter;
    public TextView headerName;
    public TextView headerNotes;
    public ImageView headerIcon;
    public ImageView notesToggle;
    public ImageView headerMenuButton;
    public ToggleButton activeButton;
    public ToggleButton archivedButton;
    public View activeArchivedContainer;
    public ProgressBar progressBar;
    /**
     * Built by applyGroupingAndSorting. When section headers are on, its SQL order statement
     * replaces the default sort of the items query.
     */
    public GQGroupSettings groupSettings = null;

    public boolean resumedOnce = false;
    /**
     * smallText and textSize come from preferences in onResume, where text size 14 means small and
     * 20 means normal. ItemViewBinder applies textSize to each description.
     */
    public boolean smallText = false;
    public boolean tallRow = false;
    public int textSize = 20;

    /**
     * dragAllowed, numberedRows and showSubtaskCount are set per container type in onCreate.
     * Dragging is only possible when dragAllowed is true and the active view is shown.
     */
    public DragSortListView dragListView;
    public DragSortController dragController;
    public boolean dragAllowed;
    public boolean numberedRows;
    public boolean showSubtaskCount;
    /**
     * Maps grouping codes 0, 1 and 2 to columns of ItemsQuery.PROJECTION. applyGroupingAndSorting
     * hands both maps to GQGroupSettings, which turns the chosen codes into an ORDER BY clause and
     * a grouping column.
     */
    public static final HashMap GROUPING_COLUMN_MAP = new HashMap();
    public static final HashMap SORTING_COLUMN_MAP = new HashMap();
    static {
        GROUPING_COLUMN_MAP.put(0, "globalRowOrder");
        GROUPING_COLUMN_MAP.put(1, "dueDateGrouping");
        GROUPING_COLUMN_MAP.put(2, "tagsGrouping");

        // Sorting codes: 0 due date, 1 date created, 2 date completed, 3 description, 4 tags, 5
        // manual position. Codes 3 and 4 are LOWER(...) expressions, so names and tags sort
        // without regard to case.
        SORTING_COLUMN_MAP.put(2, "item_dateCompleted");
        SORTING_COLUMN_MAP.put(0, "dueDateSorting");
        SORTING_COLUMN_MAP.put(1, "item_dateCreated");
        SORTING_COLUMN_MAP.put(3, "LOWER(item_description)");
        SORTING_COLUMN_MAP.put(5, "item_position");
        SORTING_COLUMN_MAP.put(4, "LOWER(tagsSorting)");
    }

    /**
     * Applied to search results in onActivityCreated, because search results have no stored
     * container row to carry their own grouping and sorting.
     */
    public static final String DEFAULT_SEARCH_GROUPING = "0queue";
    public static final String DEFAULT_SEARCH_SORTING = "0name";

    // reloads the item and container loaders when the underlying tables change
    public final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The observer can fire after the fragment has been detached from its activity.
            // Without this check the loader manager would be used with no host.
            if (getActivity() == null) {
                return;
            }
            // A change that arrives during a drag is dropped, not deferred, so the cursor is not
            // swapped under the row being dragged.
            if (itemAdapter.isDragging()) {
                return;
            }
            // Tokens 1 to 5 are the items, queue, item container, tag and smart queue loaders.
            // Only the loaders this fragment started exist, and the others return null. forceLoad
            // runs the query again while the loader keeps its id and callbacks.
            for (int token = 1; token <= 5; token++) {
                Loader loader = getLoaderManager().getLoader(token);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };

    /**
     * The two toggles behave as a radio pair. setCompletedFilter reloads only if the value really
     * changes.
     */
    public View.OnClickListener activeArchivedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Defaults to archived, so any view other than the active button selects archived
            // items.
            int completed = 1;
            if (v.getId() == R.id.itemDetails_activeBtn) {
                activeButton.setChecked(true);
                archivedButton.setChecked(false);
                completed = 0;
            } else {
                activeButton.setChecked(false);
                archivedButton.setChecked(true);
            }
            setCompletedFilter(completed);
        }
    };

    // section headers consume clicks without doing anything
    public View.OnClickListener sectionHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Posted after one second by showProgressDelayed and cancelled when items arrive. A load that
     * finishes within a second never shows the bar.
     */
    public Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Restores the fragment state, creates the adapter and starts the container loader
     *
     * @param savedInstanceState - saved state, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        LogUtils.LOGV(LOG_TAG, "ItemListFrag onCreate called");
        super.onCreate(savedInstanceState);


        // Saved state takes precedence over the arguments. This way a recreated fragment keeps
        // values that changed after creation, such as the archived filter or the keys of a fetched
        // saved search.
        if (savedInstanceState != null) {
            // Restore from saved instance
            containerKey = savedInstanceState.getString(BUNDLE_CONTAINER_KEY);
            containerType = savedInstanceState.getInt(BUNDLE_CONTAINER_TYPE);
            completedFilter = savedInstanceState.getInt(BUNDLE_COMPLETED);
            editingAllowed = savedInstanceState.getBoolean(BUNDLE_COLLABORATION);
            inboxQueue = savedInstanceState.getBoolean(BUNDLE_INBOX);
            sharedKey = savedInstanceState.getString(BUNDLE_SHARED_KEY);
            friendKey = savedInstanceState.getString(BUNDLE_FRIEND_KEY);
            teamKey = savedInstanceState.getString(BUNDLE_TEAM_KEY);
            savedSearchKeys = savedInstanceState.getString(BUNDLE_SAVED_SEARCH_RESULT_KEYS);

        } else if (getArguments() != null) {
            // Otherwise read the fragment arguments
            containerKey = getArguments().getString(BUNDLE_CONTAINER_KEY);
            containerType = getArguments().getInt(BUNDLE_CONTAINER_TYPE);
            completedFilter  = getArguments().getInt(BUNDLE_COMPLETED);
            editingAllowed = getArguments().getBoolean(BUNDLE_COLLABORATION);
            inboxQueue = getArguments().getBoolean(BUNDLE_INBOX);
            sharedKey = getArguments().getString(BUNDLE_SHARED_KEY);
            friendKey = getArguments().getString(BUNDLE_FRIEND_KEY);
            teamKey = getArguments().getString(BUNDLE_TEAM_KEY);
            savedSearchKeys = getArguments().getString(BUNDLE_SAVED_SEARCH_RESULT_KEYS);
        }

        // The accounts cache is emptied each time the fragment is created, so lookups through it
        // start fresh for this list.
        AccountsCache.getInstance().clearAll();


        // The row height preference picks the adapter layouts here. onResume reads it again and
        // rebuilds the adapter if it has changed.
        if (WelteMexSharedPrefs.useTallTaskRow(getActivity().getApplicationContext())) {
            tallRow = true;
        } else {
            tallRow = false;
        }

        // create adapter
        if (tallRow) {
            // The adapter starts with a null cursor. The items loader supplies one later through
            // swapCursor. This fragment is passed as the drop listener, so onItemDropped receives
            // reorder events.
            itemAdapter = new GQItemCursorAdapter(getActivity().getApplicationContext(),
                    R.layout.list_item_item_tall,
                    R.layout.list_item_item_with_header_tall, null, FROM_COLUMNS, TO_VIEW_IDS, 2, this);
        } else {
            itemAdapter = new GQItemCursorAdapter(getActivity().getApplicationContext(),
                    R.layout.list_item_item,
                    R.layout.list_item_item_with_header, null, FROM_COLUMNS, TO_VIEW_IDS, 2, this);
        }
        // ItemViewBinder draws the row columns. ItemSectionComparator starts a new section
        // whenever the grouping column's text differs from the previous row's.
        itemAdapter.setViewBinder(new ItemViewBinder());
        itemAdapter.setNewGroupComparator(new ItemSectionComparator());
        setListAdapter(itemAdapter);

        setHasOptionsMenu(true);

        // configure container specific items
        switch (containerType) {
            case QUEUE_CONTAINER:
                // container type -queue (loader 2 loads the queue)
                getLoaderManager().restartLoader(2, null, this);
                // Queues and item containers are ordered by manual position, so dragging follows
                // editingAllowed, rows are numbered, and section headers stay off.
                dragAllowed = editingAllowed;
                numberedRows = true;
                showSubtaskCount = true;
                itemAdapter.enableSectionHeader(false);
                break;
            case ITEM_CONTAINER:
                // container type - item
                getLoaderManager().restartLoader(ItemContainerQuery._TOKEN, null, this);
                dragAllowed = editingAllowed;
                numberedRows = true;
                showSubtaskCount = true;
                itemAdapter.enableSectionHeader(false);
                break;
            // Tag lists are grouped and sorted by the settings stored with the tag, which
            // onLoadFinished applies before it loads the items.
            case TAG_CONTAINER:
                // extra container type - tag (loader 4 loads the tag)
                getLoaderManager().restartLoader(4, null, this);
                dragAllowed = false;
                numberedRows = false;
                showSubtaskCount = false;
                tagIcon = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.ic_menu_tag);
                itemAdapter.enableSectionHeader(true);
                itemAdapter.setSectionViewBinder(new SectionViewBinder());
                break;
            // Smart queues, assignments and saved searches all read their row from the smart queue
            // table through loader 5, matched on containerKey.
            case SMART_CONTAINER:
                // extra container type - smart queue - sections show as specified in smart queue object
                getLoaderManager().restartLoader(SmartContainerQuery._TOKEN, null, this);
                dragAllowed = false;
                numberedRows = false;
                showSubtaskCount = false;
                itemAdapter.enableSectionHeader(true);
                itemAdapter.setSectionViewBinder(new SectionViewBinder());
                break;
            case ASSIGNMENTS_CONTAINER:
                // extra container type - assignments
                getLoaderManager().restartLoader(SmartContainerQuery._TOKEN, null, this);
                dragAllowed = false;
                numberedRows = false;
                showSubtaskCount = false;
                itemAdapter.enableSectionHeader(true);
                itemAdapter.setSectionViewBinder(new SectionViewBinder());
                break;
            case SAVED_SEARCH_CONTAINER:
                // extra container type - saved searches
                getLoaderManager().restartLoader(SmartContainerQuery._TOKEN, null, this);
                dragAllowed = false;
                numberedRows = false;
                showSubtaskCount = false;
                itemAdapter.enableSectionHeader(true);
                itemAdapter.setSectionViewBinder(new SectionViewBinder());
                break;
            // Search results have no container row. The items loader starts right away, and the
            // default grouping and search header are set in onActivityCreated.
            case SEARCH_RESULTS_CONTAINER:
                // extra container type - search results
                dragAllowed = false;
                numberedRows = false;
                showSubtaskCount = true;
                itemAdapter.enableSectionHeader(true);
                itemAdapter.setSectionViewBinder(new SectionViewBinder());
                getLoaderManager().restartLoader(ItemsQuery._TOKEN, null, this);
                break;
            // onLoadFinished for loader 6 sets grouping by trash date, writes the fixed trash
            // header and then starts the items loader.
            case TRASH_CONTAINER:
                // extra container type - trashed items (loader 6 loads the trash smart queue)
                dragAllowed = false;
                numberedRows = false;
                showSubtaskCount = false;
                itemAdapter.enableSectionHeader(true);
                itemAdapter.setSectionViewBinder(new SectionViewBinder());
                getLoaderManager().restartLoader(6, null, this);
                break;
        }

    }

    /**
     * Save state before rotating or anything else that prompts redraw
     *
     * @param currentState - Bundle with state
     */
    @Override
    public void onSaveInstanceState(Bundle currentState) {
        // Mirrors the keys read in onCreate. groupSettings and currentCursor are not saved,
        // because the loaders rebuild them after recreation.
        currentState.putString(BUNDLE_CONTAINER_KEY, containerKey);
        currentState.putInt(BUNDLE_CONTAINER_TYPE, containerType);
        currentState.putInt(BUNDLE_COMPLETED, completedFilter);
        currentState.putBoolean(BUNDLE_COLLABORATION, editingAllowed);
        currentState.putBoolean(BUNDLE_INBOX, inboxQueue);
        currentState.putString(BUNDLE_SHARED_KEY, sharedKey);
        currentState.putString(BUNDLE_FRIEND_KEY, friendKey);
        currentState.putString(BUNDLE_TEAM_KEY, teamKey);
        currentState.putString(BUNDLE_SAVED_SEARCH_RESULT_KEYS, savedSearchKeys);
        super.onSaveInstanceState(currentState);
    }

    /**
     * Set up drag sort controller/listview after the fragment is created
     *
     * @param savedInstanceState - - Bundle w/ device info (orientation, etc)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        // The layout's list must be a DragSortListView, or this cast throws.
        dragListView = (DragSortListView) getListView();
        dragController = new DragSortController(dragListView);
        // A drag can only start from the item_count tab. Removal by swipe is off, and the float
        // background is grey until updateHeader sets the container colour.
        dragController.setDragHandleId(R.id.item_count);
        dragController.setRemoveEnabled(false);
        dragController.setBackgroundColor(Color.parseColor("#CFCFCF"));
        dragController.setDragInitMode(0);
        dragListView.setFloatViewManager(dragController); //add dragController as FloatViewManater in order to use floatviews
        dragListView.setOnTouchListener(dragController);
        // Must come after dragListView is assigned, because updateDragEnabled reads it.
        updateDragEnabled();
        ((PanelActivity)getActivity()).resetBkgnd();

        // Search results get no container loader, so the header text and the default grouping are
        // set here.
        if (containerType == ItemListFragment.SEARCH_RESULTS_CONTAINER) {
            showSearchHeader(containerKey);
            applyGroupingAndSorting(DEFAULT_SEARCH_GROUPING, DEFAULT_SEARCH_SORTING);
        }

        // Trash notes start expanded, which overrides onCreateView hiding them. updateHeader
        // supplies the trash notes text when loader 6 finishes.
        if (containerType == ItemListFragment.TRASH_CONTAINER) {
            headerNotes.setVisibility(View.VISIBLE);
            notesToggle.setImageResource(R.drawable.ic_menu_collapse);
        }

    }

    /**
     * @param activity activity in which fragment is attached
     */
    @Override
    public void onAttach(Activity activity) {
        LogUtils.LOGV(LOG_TAG, "ItemListFrag onAttach called");
        super.onAttach(activity);

        // The host activity must implement all three interfaces. Each cast failure is rethrown
        // with a message that names the missing interface.
        try {
            subtaskSelectedListener = (OnSubtaskSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSubtaskSelectedListener");
        }

        try {
            taskSelectedListener = (OnTaskSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTaskSelectedListener");
        }

        try {
            pagerContainer = (PanelActivity.PagerContainer)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement pagerContainer");
        }

        // Observes six content URIs with descendants included, so a change to any single row under
        // them triggers a reload. onDetach unregisters the observer.
        final ContentResolver cr = activity.getContentResolver();
        cr.registerContentObserver(QueueTable.CONTENT_URI, true, contentObserver);
        cr.registerContentObserver(CategoryTable.CONTENT_URI, true, contentObserver);
        cr.registerContentObserver(ItemTable.CONTENT_URI, true, contentObserver);
        cr.registerContentObserver(TagTable.CONTENT_URI, true, contentObserver);
        cr.registerContentObserver(SmartQueueTable.CONTENT_URI, true, contentObserver);
        cr.registerContentObserver(AssignmentTable.CONTENT_URI, true, contentObserver);
    }


    /**
     * Handles the actions of the item context menu
     *
     * @param item - the selected context menu entry
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is a list position. The adapter converts it to a cursor row, and getItemAt
        // and the make_subtask case both use that row index.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = itemAdapter.getCursorPosition(info.position);
        Cursor cursor = itemAdapter.getCursor();

        // Guards against a long press arriving when the cursor is empty, where getItemAt could not
        // read a row.
        if (cursor.getCount() == 0) return false;

        // The same Bundle is filled by whichever case runs. The key names are the ones each task
        // or dialog reads. ancestorKey is added only for items that belong to a team.
        Bundle args = new Bundle();

        switch (item.getItemId()) {
            case R.id.delete_item_forever:
                GQItem item_x = getItemAt(position);
                args.putString("key", item_x.key);
                args.putString("itemObj", ((GQModel)item_x).toJsonString());
                DeleteItemForeverDialog.newInstance(item_x, args).show(getActivity().getSupportFragmentManager(), null);
                return true;
            case R.id.restore_item:
                GQItem item_r = getItemAt(position);
                args.putString("key", item_r.key);
                args.putString("itemObj", ((GQModel)item_r).toJsonString());
                if (item_r.teamKey != null) {args.putString("ancestorKey", item_r.teamKey);}
                new RestoreItemTask(getActivity()).execute(args);
                return true;
            case R.id.trash_item:
                GQItem item_f = getItemAt(position);
                args.putString("key", item_f.key);
                args.putString("itemObj", ((GQModel)item_f).toJsonString());
                if (item_f.teamKey != null) {args.putString("ancestorKey", item_f.teamKey);}
                // Trashing asks for confirmation when the item recurs or has any subtasks. For
                // example, numOpen "2" and numCompleted "0" give 2, so the dialog opens. A plain
                // item is trashed directly.
                if (item_f.recurRule != null || Integer.parseInt(item_f.numOpen) + Integer.parseInt(item_f.numCompleted) != 0) {
                    TrashItemDialog.newInstance(item_f, args).show(getActivity().getSupportFragmentManager(), null);
                    return true;
                } else {
                    new TrashItemTask(getActivity()).execute(args);
                    return true;
                }
            case R.id.add_subtask:
                GQItem parent_item = getItemAt(position);
                // The dialog receives the pressed row's team, queue and key, so the task it
                // creates is added under that row.
                CreateTaskDialog.newInstance(parent_item.teamKey, parent_item.queueKey, parent_item.queueName,
                        parent_item.key, parent_item.description, false,
                        WelteMexSharedPrefs.useVoiceInput(getActivity().getApplicationContext())).show(getActivity().getSupportFragmentManager(), null);
                return true;
            case R.id.edit_item:
                // The editor receives the whole item as JSON instead of a key, so it does not need
                // to query the item again.
                Intent editIntent = new Intent(getActivity().getApplicationContext(), EditItemActivity.class);
                GQModel editItem = getItemAt(position);
                editIntent.putExtra("itemObj", editItem.toJsonString());
                startActivity(editIntent);
                return true;
            // Archiving goes through the completion task with archive set to true, rather than
            // through a task of its own.
            case R.id.archive_item:
                GQItem archive_item = getItemAt(position);
                args.putBoolean("archive", true);
                args.putString("itemObj", ((GQModel)archive_item).toJsonString());
                if (archive_item.teamKey != null) {args.putString("ancestorKey", archive_item.teamKey);}
                new UpdateItemCompleteTask(getActivity()).execute(args);
                return true;
            // Moves a subtask up one level. parentKey is the row's current parent, and
            // onCreateContextMenu offers this entry only in an active item container, where every
            // row is a subtask.
            case R.id.make_supertask:
                GQItem sub_item = getItemAt(position);
                args.putString("parentKey", sub_item.parentItemKey);
                args.putString("itemKey", sub_item.key);
                if (sub_item.teamKey != null) {args.putString("ancestorKey", sub_item.teamKey);}
                new MakeSupertaskTask(getActivity()).execute(args);
                return true;
            case R.id.make_subtask:
                // The pressed row, held in parent, moves under the row above it, held in item2.
                // onCreateContextMenu removes this entry for row 0, so position - 1 is never
                // negative.
                GQItem parent = getItemAt(position);
                GQItem item2 = getItemAt(position - 1);
                // the item above becomes the new parent
                args.putString("parentKey", item2.key);
                args.putString("itemKey", parent.key);
                if (parent.teamKey != null) {args.putString("ancestorKey", parent.teamKey);}
                new MakeSubtaskTask(getActivity()).execute(args);
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }

    /**
     * Builds the context menu for a long-pressed item
     *
     * @param menu - the context menu to fill
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Converts the list position to a cursor row the same way onContextItemSelected does. The
        // item is read only to check whether it is assignment-only and whether the user may
        // collaborate on it.
        int position = itemAdapter.getCursorPosition(info.position);
        GQItem item = getItemAt(position);

        // The menu title is taken from the description view, so it matches the text as it is shown
        // in the row.
        menu.setHeaderTitle(((TextView) info.targetView.findViewById(R.id.item_description)).getText().toString());

        if (containerType == TRASH_CONTAINER) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.context_menu_trash_item, menu);
            menu.removeItem(R.id.menu_create_shortcut);
        } else if (containerType != ASSIGNMENTS_CONTAINER && !item.assignmentOnly && item.collaboratingAuthorized()) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.context_menu_item, menu);
            // In the archived view, editing and restructuring entries are removed, so only the
            // other entries of the menu resource stay.
            if (completedFilter == 1) {
                menu.removeItem(R.id.archive_item);
                menu.removeItem(R.id.add_subtask);
                menu.removeItem(R.id.edit_item);
                menu.removeItem(R.id.make_subtask);
                menu.removeItem(R.id.make_supertask);
            }
            // make_supertask stays only for active rows in an item container.
            if (containerType != ITEM_CONTAINER || completedFilter == 1) {
                menu.removeItem(R.id.make_supertask);
            }
            // make_subtask needs a row above to become the new parent. It stays only in active
            // queue or item lists and never on row 0. For example, a long press on the first row
            // removes it.
            if (((containerType == QUEUE_CONTAINER || containerType == ITEM_CONTAINER) && completedFilter != 1 && position != 0)) {
                // do not remove
            } else {
                menu.removeItem(R.id.make_subtask);
            }
        }
    }

    /**
     * Handle responses from loaders. Updates the header view w/ correct container name
     *
     * @param loader - the loader queried
     * @param cursor - the cursor returned from the loader
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The empty view is attached only when items arrive, so it does not flash while the
        // container row is still loading.
        if (loader.getId() == ItemsQuery._TOKEN) {
            getListView().setEmptyView(rootView.findViewById(R.id.empty_list_view));
        }

        cursor.moveToFirst();

        // In the items branch the pending progress is cancelled, the bar is hidden and the new
        // cursor goes to the adapter before the pager is told about it.
        if (loader.getId() == ItemsQuery._TOKEN) {
            //swap out the cursors
            mHandler.removeCallbacks(showProgressRunnable);
            progressBar.setVisibility(View.GONE);
            itemAdapter.swapCursor(cursor);

            // If the pager's reload flag is set, the pager is rebuilt with this cursor and the
            // container type. Otherwise a visible pager just receives the new cursor.
            if (pagerContainer.isReloadPagerFlagSet()) {
                pagerContainer.reloadPager(cursor, containerType);
            } else if (pagerContainer.isPagerContainerVisible()) {      //otherwise just update pager w/ cursor if it is currently being shown
                pagerContainer.setPagerCursor(cursor);
            }

            // The flag is cleared before scrolling, so later reloads do not scroll. The target is
            // row 0 when the account inserts new items at the top, and otherwise the last list
            // row.
            if(scrollAfterCreation) {
                scrollAfterCreation = false;
                if (WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext()).settings_insertTop) {
                    getListView().smoothScrollToPosition(0);
                } else {
                    getListView().smoothScrollToPosition(getListView().getAdapter().getCount() - 1);
                }
            }
            return;
        }


        // trash smart queue loader
        if (loader.getId() == 6) {
            // The trash row's columns are not read. The header comes from string resources, and
            // currentCursor stays null, so getContainer returns an empty container.
            currentCursor = null;
            updateHeader(null, 6);

            // requery items
            itemAdapter.setGroupingColumnIndex(ItemsQuery.COLUMN_DATE_TRASHED_GROUPING);
            getLoaderManager().restartLoader(ItemsQuery._TOKEN, null, this);

            return;
        }


        // If the container row is missing, for example a queue deleted elsewhere, processing stops
        // here and the items loader is not started.
        if (!cursor.moveToFirst()) {return;}


        /*
         * first query returns queue, tag, item or smart queue info
         */
        switch (loader.getId())    {
            // QueueQuery columns: 2 queue_key, 6 category_key. Replacing containerKey with the
            // permanent key means the items query and shortcuts use it even if the queue was first
            // found by its temporary key.
            case 2:     // queue
                cursor.moveToFirst();
                currentCursor = cursor;

                containerKey = cursor.getString(2);
                parentQueueKey = containerKey;
                secondaryKey = cursor.getString(6);
                LogUtils.LOGV(LOG_TAG, "mContainerKey after query " + containerKey);
                updateHeader(cursor, 2);
                // query items in container
                getLoaderManager().restartLoader(ItemsQuery._TOKEN, null, this);
                break;
            // The item's permanent key becomes containerKey, so the items loader selects its
            // children. parentQueueKey and secondaryKey are both read from the queue_key column.
            case (ItemContainerQuery._TOKEN):
                cursor.moveToFirst();
                currentCursor = cursor;

                containerKey = cursor.getString(ItemContainerQuery.ITEM_COLUMN_KEY);
                parentQueueKey = cursor.getString(ItemContainerQuery.QUEUE_COLUMN_KEY);
                secondaryKey = cursor.getString(ItemContainerQuery.QUEUE_COLUMN_KEY);
                updateHeader(cursor, ItemContainerQuery._TOKEN);
                // query items in container, use item key to query subitems
                getLoaderManager().restartLoader(ItemsQuery._TOKEN, null, this);
                break;
            // TagQuery columns 3 and 4 hold the tag's grouping and sorting. They must be applied
            // before the items loader restarts, because onCreateLoader reads groupSettings to
            // order the items.
            case 4:     // tag
                currentCursor = cursor;
                updateHeader(cursor, 4);
                applyGroupingAndSorting(cursor.getString(3), cursor.getString(4));
                getLoaderManager().restartLoader(ItemsQuery._TOKEN, null, this);
                break;
            case (SmartContainerQuery._TOKEN):     //requery when the smart queue is changed cause it will have
                //to be regrouped/sorted
                currentCursor = cursor;
                updateHeader(cursor, SmartContainerQuery._TOKEN);
                applyGroupingAndSorting(
                        cursor.getString(SmartContainerQuery.COLUMN_GROUPING),
                        cursor.getString(SmartContainerQuery.COLUMN_SORTING));
                // saved searches are loaded from the server first
                if (TextUtils.equals(cursor.getString(SmartContainerQuery.COLUMN_TYPE), "search")) {
                    // For a saved search with no keys yet, the items loader is not started here.
                    // loadSavedSearch sends the request, and loadSavedSearchResults later restarts
                    // the loader. Keys restored from saved state skip the request.
                    if (savedSearchKeys == null) {
                        // load the saved search if device is online else show message
                        if (!SyncUtils.isOnline(getActivity().getApplicationContext())) {
                            itemContainer.setVisibility(View.GONE);
                            savedSearchMessageView.setVisibility(View.VISIBLE);
                        } else {
                            loadSavedSearch();
                        }
                    } else {
                        getLoaderManager().restartLoader(ItemsQuery._TOKEN, null, this);
                    }
                } else {
                    getLoaderManager().restartLoader(ItemsQuery._TOKEN, null, this);
                }
                break;
        }

    }

    /**
     * Clears the adapter or the container cursor when a loader is reset
     *
     * @param loader - the loader queried
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Container loader resets only drop currentCursor, so a closed cursor is not read later.
        // An items reset shows the delayed progress bar and removes the old cursor from the
        // adapter.
        switch (loader.getId())    {
            case 2:
                currentCursor = null;
                break;
            case (ItemContainerQuery._TOKEN):
                currentCursor = null;
                break;
            case 4:
                currentCursor = null;
                break;
            case (SmartContainerQuery._TOKEN):
                currentCursor = null;
                break;
            case (ItemsQuery._TOKEN):
                showProgressDelayed();    //show progress while the items reload
                itemAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Initialize the loader to load the list with.
     *
     * @param id - the id of the loader passed in
     * @param args - list of arguments passed to the loader (not used)
     *                 The loader used is a CursorLoader
     *
     * @return CursorLoader - the necessary CursorLoader for the provided id
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // selectArgs defaults to containerKey. The tag and smart queue loaders use it as it is,
        // and the items branches replace or null it to match their placeholders.
        String sortOrder;
        String selectString =  null;
        String[] selectArgs = new String[] {containerKey};


        switch (id) {
            case (ItemsQuery._TOKEN):

                // The current account supplies the assignee key used in assignment subqueries and
                // the teamsAllowed check that hides team items.
                GQAccount this_account = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());


                // if data is grouped then update loader w/ correct sort order (can occur in smart queue container or search results)
                if (itemAdapter.isSectionHeaderEnabled() && groupSettings != null) {
                    // Section-header containers use the stored group settings for their order.
                    // Otherwise archived lists show the most recently completed first, and active
                    // lists follow manual position. The trash branch below overrides both with
                    // trash date.
                    sortOrder = groupSettings.getSqlOrderStatement();
                } else {
                    if (completedFilter == 1) {
                        sortOrder = "item_dateCompleted DESC";
                    } else {
                        sortOrder = "item_position ASC";
                    }
                }

                if (containerType == QUEUE_CONTAINER) {
                    // Only top-level items of the queue are selected. Subtasks show up through the
                    // subtask counter instead.
                    selectString = "item_queueKey =? AND item_parentItemKey IS NULL AND item_completed = " + completedFilter + " AND item_trashed = 0";

                } else if (containerType == ITEM_CONTAINER) {
                    // Selects the direct children of the container item.
                    selectString = "item_parentItemKey =? AND item_completed = " + completedFilter + " AND item_trashed = 0";

                } else if (containerType == TAG_CONTAINER) {
                    // Each tag is searched for as its escaped name wrapped in double quotes. For
                    // example, an escaped name work becomes the argument "work" with its quotes,
                    // so it matches a tags value containing "work" but not one containing
                    // "homework".
                    selectString = "item_tags LIKE '%' || ? || '%' AND item_completed = " + completedFilter + " AND item_trashed = 0";
                    selectArgs = new String[] {"\"" + UIUtils.escapeTag(containerKey) + "\""};
                    // Personal tag lists exclude team items. A team tag list adds the team key as
                    // a second argument to bind.
                    if (teamKey == null) {
                        selectString += " AND team_key IS NULL";
                    } else {
                        selectString += " AND team_key =?";
                        selectArgs = new String[] {"\"" + UIUtils.escapeTag(containerKey) + "\"", teamKey};
                    }

                } else if (containerType == ASSIGNMENTS_CONTAINER) {
                    // Selects items assigned to the current account whose assignment completion
                    // matches the filter and whose own completion flag is 0. There is no
                    // placeholder, so selectArgs is set to null.
                    selectString = "item_key IN (SELECT itemKey FROM assignment WHERE assigneeAcctKey = '" + this_account.key + "' AND completed = " + completedFilter;

                    selectString += " AND item_completed =0 )";
                    selectArgs = null;

                } else if (containerType == SAVED_SEARCH_CONTAINER) {
                    // The fetched comma-separated keys are spliced into the IN list as they are,
                    // so there is no placeholder to bind.
                    selectString = "item_key  IN ( " + savedSearchKeys + " ) AND item_completed = " + completedFilter;
                    selectArgs = null;
                } else if (containerType == SEARCH_RESULTS_CONTAINER) {
                    // search results come from the full text search table
                    selectArgs = new String[1];
                    // Search runs a full-text MATCH against the search table, not the item view,
                    // so this branch returns its own loader early. Accounts without team access
                    // are limited to non-team items.
                    if (!this_account.teamsAllowed()) {
                        selectString = " ( itemsearch MATCH ? ) AND item_completed = " + completedFilter + " AND item_trashed = 0 AND item_teamKey IS NULL";
                    } else {
                        selectString = " ( itemsearch MATCH ? ) AND item_completed = " + completedFilter + " AND item_trashed = 0";
                    }

                    selectArgs[0] = SearchTable.parseSearchQuery(containerKey);
                    return new CursorLoader(getActivity(), SearchTable.CONTENT_URI, ItemsQuery.PROJECTION, selectString, selectArgs, sortOrder);

                } else if (containerType == TRASH_CONTAINER) {
                    // The trash lists trashed items newest first and leaves out rows marked with
                    // trashUnauthorized.
                    sortOrder = "item_dateTrashed DESC";
                    if (!this_account.teamsAllowed()) {
                        selectString = "item_teamKey IS NULL AND item_trashed = 1 AND item_completed = " + completedFilter + " AND item_trashUnauthorized = 0";
                    } else {
                        selectString = "item_trashed = 1 AND item_completed = " + completedFilter + " AND item_trashUnauthorized = 0";
                    }

                    selectArgs = null;
                } else if (containerType == SMART_CONTAINER) {

                    // Reads filters from the container row, so it depends on loader 5 having
                    // finished first. onLoadFinished keeps that order by starting this loader only
                    // from there.
                    GQSmartQueue smart_queue = smartQueueFromRow(currentCursor);
                    LogUtils.LOGV(LOG_TAG, "smartQueueObj:" + smart_queue.toJsonString());

                    // Base rule: an ordinary item whose own completion matches the filter, or an
                    // assignment-only item assigned to this account whose assignment completion
                    // matches the filter.
                    selectString = "(( item_completed = " + completedFilter + " AND assignmentOnly =0) OR assignmentOnly =1 AND " +
                            "item_key IN (SELECT itemKey FROM assignment WHERE assigneeAcctKey = '" + this_account.key + "'" +
                            " AND completed = " + completedFilter + " ) ) ";

                    if (!this_account.teamsAllowed()) {
                        selectString += " AND item_teamKey IS NULL ";
                    }

                    ArrayList<GQFilter> filters = smart_queue.getFilters();

                    ArrayList<String> dateFilters = new ArrayList<String>();
                    ArrayList<String> tagFilters = new ArrayList<String>();
                    ArrayList<String> tagArgs = new ArrayList<String>();

                    int nextCount = 0;
                    String sourceArg = "";

                    selectString += " AND item_trashed = 0";

                    // Each filter adds to the query. next limits to top-level items and records a
                    // count, each source type replaces sourceArg so only the last source applies,
                    // date and tag filters are collected for the join below, and assign filters
                    // append a subquery.
                    for (GQFilter f : filters) {
                        LogUtils.LOGV("=SMART QUEUE", "filter: " + f.toJsonString());
                        if (TextUtils.equals(f.type, "next")) {
                            nextCount = Integer.parseInt(f.value);
                            selectString += " AND item_parentItemKey IS NULL";
                        } else if (TextUtils.equals(f.type, "sourceQueue")) {
                            // Source and assignee values are quoted with sqlEscapeString before
                            // they are put into the SQL.
                            sourceArg = "item_queueKey = " + DatabaseUtils.sqlEscapeString(String.valueOf(f.value));
                        } else if (TextUtils.equals(f.type, "sourceCategory")) {
                            sourceArg = "category_key = " + DatabaseUtils.sqlEscapeString(String.valueOf(f.value));
                        } else if (TextUtils.equals(f.type, "sourceTeam")) {
                            sourceArg = "team_key = " + DatabaseUtils.sqlEscapeString(String.valueOf(f.value));
                        } else if (TextUtils.equals(f.type, "sourceOwn")) {
                            sourceArg = "item_owner = 1";
                        } else if (TextUtils.equals(f.type, "sourceOwnAssign")) {
                            sourceArg = "(item_owner = 1 OR item_key IN (SELECT itemKey FROM assignment WHERE assigneeAcctKey = '" + this_account.key + "'" +
                                    " AND completed = " + completedFilter + ") ) ";
                        } else if (TextUtils.equals(f.type, "date")) {
                            // The operator comes from the filter, and the compared date is worked
                            // out from the filter value for the current account.
                            dateFilters.add("item_dueDate " + f.getOperator() + " '" + ModelUtils.getQueryDate(this_account, f.value) + "'");
                        } else if (TextUtils.equals(f.type, "assign")) {
                            if (TextUtils.equals(f.value, "anyone")) {
                                selectString += " AND item_key IN (SELECT itemKey FROM assignment)";
                            } else {
                                selectString += " AND item_key IN (SELECT itemKey FROM assignment WHERE email ="
                                        + DatabaseUtils.sqlEscapeString(String.valueOf(f.value)) + ")";
                            }

                        } else if (TextUtils.equals(f.type, "tag")) {
                            tagFilters.add("item_tags LIKE '%' || ? || '%' ");
                            tagArgs.add("\"" + UIUtils.escapeTag(f.value) + "\"");
                        }
                    }

                    // Keeps only items among the first nextCount open top-level items of their
                    // queue by position. With nextCount 3, an item with three open siblings at or
                    // before its position counts 4 and is dropped.
                    if (nextCount > 0) {
                        selectString += " AND (SELECT COUNT(_id) FROM item AS iTable WHERE iTable.queueKey = queue_key"
                                + " AND iTable.parentItemKey IS NULL AND iTable.trashed = 0 AND iTable.completed = 0"
                                + " AND iTable.position <= item_position) <= " + nextCount + " ";
                    }

                    // At most one source clause is added, whichever source filter came last.
                    if (!TextUtils.isEmpty(sourceArg)) {
                        selectString += " AND " + sourceArg;
                    }


                    if (tagFilters.size() > 0) {
                        String tagsJoin = " AND";
                        String pre = "";
                        String post = "";
                        String secondJoin = "";

                        // For "OR-OR" and "OR-AND", the part after the first three characters
                        // joins the tags and the date block is ORed with the tag block. For
                        // example, one date and two tags with "OR-AND" give "AND (date OR (tag1
                        // AND tag2) )".
                        if (TextUtils.equals(smart_queue.tagJoinType, "OR-OR") || TextUtils.equals(smart_queue.tagJoinType, "OR-AND")) {
                            tagsJoin = " " + smart_queue.tagJoinType.substring(3) + " ";
                            secondJoin = "OR";
                            pre = "(";
                            post = ")";
                        } else {
                            // Any other join type joins the tags with that word, and the date
                            // block and tag block are combined with AND.
                            tagsJoin = " " + smart_queue.tagJoinType + " ";
                            secondJoin = "AND";
                        }

                        if (dateFilters.size() > 0) {
                            selectString += " AND " +  pre + TextUtils.join(" AND ", dateFilters) + " " + secondJoin + " (" + TextUtils.join(tagsJoin, tagFilters) + ") " + post;
                        } else {
                            selectString += " AND  (" + TextUtils.join(tagsJoin, tagFilters) + ") ";
                        }

                        // Only the tag clauses contain placeholders, so the tag arguments make up
                        // the whole selectArgs array and match its placeholder count.
                        selectArgs = tagArgs.toArray(new String[tagArgs.size()]);

                    } else {
                        // Without tag filters the date filters are simply ANDed on, and there is
                        // nothing to bind.
                        if (dateFilters.size() > 0) {
                            selectString += " AND " + TextUtils.join(" AND ", dateFilters);
                        }
                        selectArgs = null;
                    }

                    // the "withoutTags" join type selects items that have no tags
                    if (TextUtils.equals(smart_queue.tagJoinType, "withoutTags")) {
                        // '[]' is the empty tag list, so this keeps items that have no tags.
                        selectString += " AND item_tags = '[]'";
                    }

                    LogUtils.LOGV("=SMART QUEUE", "name:    " + smart_queue.name);
                    LogUtils.LOGV("=SMART QUEUE", "filters: " + smart_queue.filters);
                    LogUtils.LOGV("=SMART QUEUE", "select:  " + selectString + "\r\n\r\n");
                    LogUtils.LOGV("=SMART QUEUE", "smart queue order: " + sortOrder);

                }

                // All item selections except search run against the item view with the shared
                // ItemsQuery projection, so column indexes are the same in every mode.
                return new CursorLoader(getActivity(), ItemView.CONTENT_URI, ItemsQuery.PROJECTION, selectString, selectArgs, sortOrder);

            case 2:     // queue
                // Matches either the permanent or the temporary queue key, so a queue created
                // offline can still be found.
                return new CursorLoader(getActivity(), QueueView.CONTENT_URI, QueueQuery.COLUMNS, "queue_key =? OR queue_tempKey =?", new String[] {containerKey, containerKey}, null);
            case ItemContainerQuery._TOKEN:
                // Same lookup by permanent or temporary key, for an item used as a container.
                return new CursorLoader(getActivity(), ItemView.CONTENT_URI, ItemContainerQuery.PROJECTION, "item_key =? OR item_tempKey =?", new String[] {containerKey, containerKey}, null);
            case 4:     // tag
                return new CursorLoader(getActivity(), TagTable.CONTENT_URI, TagQuery.COLUMNS, "name =?", selectArgs, null);
            case SmartContainerQuery._TOKEN:
                return new CursorLoader(getActivity(), SmartQueueTable.CONTENT_URI, SmartContainerQuery.PROJECTION, "key =?", selectArgs, null);
            case 6:     // trash smart queue
                // Reads the smart queue row with the fixed key 'trash'. onLoadFinished uses only
                // the fact that this loader has finished.
                return new CursorLoader(getActivity(), SmartQueueTable.CONTENT_URI, TrashSmartQueueQuery.PROJECTION, "key = 'trash'", null, null);
        }

        return null;
    }

    /**
     * Creates the action buttons on the action bar
     *
     * @param menu - the default menu for the fragment
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_item_list, menu);
        // The trash cannot be made into a home screen shortcut.
        if (containerType == TRASH_CONTAINER) {
            menu.removeItem(R.id.menu_create_shortcut);
        }

        // Archiving completed items is offered only in an editable queue's active list, and only
        // while the pager is hidden.
        if (!(containerType == QUEUE_CONTAINER && editingAllowed == true) || pagerContainer.isPagerContainerVisible() || completedFilter == 1) {
            menu.removeItem(R.id.menu_archive_completed);
        }
    }


    /**
     * @param inflater - inflater from super class
     * @param container - hosts item list fragment
     * @param savedInstanceState - saved state (not used)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_item_list, null);
        itemContainer = rootView.findViewById(R.id.item_container);
        savedSearchMessageView = rootView.findViewById(R.id.saved_search_msg);
        activeArchivedContainer = rootView.findViewById(R.id.activeArchivedContainer);
        headerName = (TextView) rootView.findViewById(R.id.header_name);
        headerNotes = (TextView) rootView.findViewById(R.id.header_notes);
        headerIcon = (ImageView) rootView.findViewById(R.id.header_icon);
        headerMenuButton = (ImageView) rootView.findViewById(R.id.header_menu_btn);
        progressBar = (ProgressBar) rootView.findViewById(R.id.header_progressBar);

        // Started here so that a load finishing within a second never shows the bar.
        // onLoadFinished cancels it for the items loader.
        showProgressDelayed();    //show progress after 1 sec if query is not complete
        // In dual pane layouts the active/archived bar shrinks to its content height.
        if (((PanelActivity)getActivity()).isDualPane()) {
            // if dual pane change height of active/archived to wrap content
            ViewGroup.LayoutParams layoutParams = activeArchivedContainer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            activeArchivedContainer.setLayoutParams(layoutParams);
        }
        // Notes start collapsed behind notesToggle. updateHeader hides the toggle when there are
        // no notes.
        headerNotes.setVisibility(View.GONE);

        // tagIcon is only set for tag containers. It is tinted grey before being shown in the
        // header.
        if (tagIcon != null) {
            tagIcon.setColorFilter(Color.parseColor("#AFAFAF") , PorterDuff.Mode.SRC_ATOP);
            headerIcon.setImageDrawable(tagIcon);
            headerIcon.setVisibility(View.VISIBLE);
        } else {
            headerIcon.setVisibility(View.GONE);
        }

        // The header button opens the sort/group dialog. It appears only for sectioned lists other
        // than the trash, whose grouping is fixed.
        if (itemAdapter.isSectionHeaderEnabled() && containerType != TRASH_CONTAINER) {
            headerMenuButton.setVisibility(View.VISIBLE);
            headerMenuButton.setOnClickListener(sectionClickListener);
        }  else {
            headerMenuButton.setVisibility(View.GONE);
        }

        activeButton = (ToggleButton) rootView.findViewById(R.id.itemDetails_activeBtn);
        activeButton.setOnClickListener(activeArchivedClickListener);

        archivedButton = (ToggleButton) rootView.findViewById(R.id.itemDetails_archivedBtn);
        archivedButton.setOnClickListener(activeArchivedClickListener);

        // The toggle states follow completedFilter, which may have been restored as archived.
        if (this.completedFilter == 1) {
            activeButton.setChecked(false);
            archivedButton.setChecked(true);
        } else {
            activeButton.setChecked(true);
            archivedButton.setChecked(false);
        }
        notesToggle = (ImageView)rootView.findViewById(R.id.header_notes_toggle);
        notesToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Expands or collapses the container notes and switches the icon to match.
                if (headerNotes.isShown()) {
                    headerNotes.setVisibility(View.GONE);
                    notesToggle.setImageResource(R.drawable.ic_menu_expand);
                } else {
                    headerNotes.setVisibility(View.VISIBLE);
                    notesToggle.setImageResource(R.drawable.ic_menu_collapse);
                }

            }
        });


        return rootView;
    }

    /**
     * unregisters the content observer when the fragment is detached
     */
    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach, so the observer stops reloading a detached
        // fragment.
        super.onDetach();
        final ContentResolver cr = getActivity().getContentResolver();
        cr.unregisterContentObserver(contentObserver);
    }

    /**
     * updates the position of an item dropped in a new place in the list
     *
     * @param from - position dragged
     * @param to - position dropped into
     */

    @Override
    public void onItemDropped(int from, int to) {

        // to is a list position. The code treats the row at to as the moved item and the rows at
        // to - 1 and to + 1 as its new neighbours, each converted to a cursor row by the adapter.
        int dropPos = itemAdapter.getCursorPosition(to);

        Cursor cursor = itemAdapter.getCursor();
        cursor.moveToPosition(dropPos);

        String key = cursor.getString(ItemsQuery.ITEM_COLUMN_KEY);
        int count = cursor.getCount();
        // With one row or none there is no order to change.
        if (count <= 1) return;

        String newPosition, minusPosition, plusPosition;
        String minusKey = "";

        //set the new Position
        if (to <= 0) {
            // Dropped at the top, the item has no lower neighbour. minusKey stays empty, so
            // prevItemKey is sent empty.
            minusPosition = "";
        } else {

            cursor.moveToPosition(itemAdapter.getCursorPosition(to - 1));   //position of key
            minusPosition = cursor.getString(ItemsQuery.ITEM_COLUMN_POSITION);
            minusKey = cursor.getString(ItemsQuery.ITEM_COLUMN_KEY);
        }

        // Dropped at the last position, the item has no upper neighbour.
        if (to >= count - 1) {
            plusPosition = "";
        } else {
            cursor.moveToPosition(itemAdapter.getCursorPosition(to + 1));
            plusPosition = cursor.getString(ItemsQuery.ITEM_COLUMN_POSITION);
        }

        // Computes a position string between the neighbours' positions. An empty string stands for
        // an open end, so only the moved row needs a new position.
        newPosition = ModelUtils.getPosition(minusPosition, plusPosition);

        ContentValues values = new ContentValues();
        values.put("position", newPosition);

        // The task receives the moved key, the key of the row before it and the new position to
        // write.
        Bundle args = new Bundle();
        args.putString("itemKey", key);
        args.putString("prevItemKey", minusKey);
        args.putParcelable("contentValues", values);
        args.putString("ancestorKey", cursor.getString(ItemsQuery.ITEM_COLUMN_TEAM_KEY));

        new UpdateItemOrdersTask(getActivity()).execute(args);
    }

    /**
     * Passes the clicked item to the activity's OnTaskSelectedListener.
     *
     * @param listView - the ListView ItemListFragment is tied to
     * @param view - the view of item clicked in the list
     * @param position - indicates the position of the item in the list (starting from 0)
     * @param id - the row id of the item
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        // The listener receives the key, the adapter's cursor moved to the clicked position, that
        // position and the container type.
        Cursor cursor = itemAdapter.getCursor();
        cursor.moveToPosition(position);
        String key = cursor.getString(ItemsQuery.ITEM_COLUMN_KEY);
        taskSelectedListener.onTaskSelected(key, cursor, position, containerType);
    }

    /**
     * stores the chosen sorting and grouping for the container, or applies it directly for search results
     *
     * @param sorting - the chosen sorting
     * @param grouping - the chosen grouping
     */
    @Override
    public void onSortingGroupingSelected(String sorting, String grouping) {

        // Tags and smart queues store the choice in their own row through a task. The list is
        // regrouped when the container row reloads and onLoadFinished applies the stored values.
        Bundle args = new Bundle();
        ContentValues values = new ContentValues();

        switch(containerType)  {
            case TAG_CONTAINER:     //generating settings for Tag editing

                //regroup and resort the list
                values.put("sorting", sorting);
                values.put("grouping", grouping);

                // Column 1 of TagQuery is the tag key.
                args.putString("key", currentCursor.getString(1));
                args.putParcelable("contentValues", values);
                new EditTagTask(getActivity()).execute(args);
                break;
            case SMART_CONTAINER:
            case ASSIGNMENTS_CONTAINER:
            case SAVED_SEARCH_CONTAINER:
                //regroup and resort the list
                values.put("sorting", sorting);
                values.put("grouping", grouping);

                args.putString("key", currentCursor.getString(SmartContainerQuery.COLUMN_KEY));
                args.putParcelable("contentValues", values);
                new EditSmartQueueTask(getActivity()).execute(args);
                break;
            // Search results have no stored row, so the choice is applied directly and the items
            // are queried again.
            case SEARCH_RESULTS_CONTAINER:
                applyGroupingAndSorting(grouping, sorting);
                getLoaderManager().restartLoader(ItemsQuery._TOKEN, null, this);
        }

    }

    /**
     * Handles the options menu actions
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_show_active:
                setCompletedFilter(0);
                return true;
            case R.id.menu_show_archived:
                setCompletedFilter(1);
                return true;
            // containerKey is the queue's permanent key by now, because the queue loader replaced
            // it.
            case R.id.menu_archive_completed:
                Bundle args = new Bundle();
                args.putString("queueKey", containerKey);
                if (teamKey != null) {args.putString("ancestorKey", teamKey);}
                new ArchiveCompletedTask(getActivity()).execute(args);
                return true;
            case R.id.menu_create_shortcut:
                createShortcut();
                return true;
        }
        // Returning false lets other menu handlers deal with entries this fragment does not own.
        return false;
    }

    /**
     * Unregister the broadcast receiver registered in onResume
     *
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcasts are received while paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Both entries are removed and then at most one is added back, the opposite of the current
        // filter. It is added only in single pane while the pager is hidden.
        menu.removeItem(R.id.menu_show_archived);
        menu.removeItem(R.id.menu_show_active);

        if (!((PanelActivity)getActivity()).isDualPane() && !pagerContainer.isPagerContainerVisible()) {
            if (this.completedFilter == 1) {
                menu.add(0, R.id.menu_show_active, 198, R.string.menu_show_active);
            } else {
                menu.add(0, R.id.menu_show_archived, 199, R.string.menu_show_archived);
            }
        }
    }

    /**
     * Register for broadcasts about added items
     * LocalBroadcastManager used to avoid leakage - doesn't reveal its contents to other apps
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only "addedItem" broadcasts are received. They set the scroll flag and may show a toast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("addedItem"));

        // set the pagerContainer type
        pagerContainer.setPagerContainerType(containerType);
        // The pager is told which kind of container it pages through.
        resumedOnce = false;


        // if there is an update to the fragment due to setting change,
        // re-query the items
        int textSizePref = 20;
        // The old height is kept so a change can be detected after the preference is read again.
        boolean wasTallRow = tallRow;

        if (WelteMexSharedPrefs.useSmallTaskText(getActivity().getApplicationContext())) {
            smallText = true;
            textSizePref = 14;
        } else {
            smallText = false;
            textSizePref = 20;
        }

        if (WelteMexSharedPrefs.useTallTaskRow(getActivity().getApplicationContext())) {
            tallRow = true;
        } else {
            tallRow = false;
        }

        // if the listrow size is changed, we have to reset the adapter
        if (wasTallRow != tallRow) {

            //update -store the current cursor
            Cursor cursor = itemAdapter.getCursor();
            //get cursor out of adapter
            itemAdapter.swapCursor(null);

            // An adapter's row layouts cannot change, so a new adapter is built with the other
            // layouts. The existing cursor is taken from the old adapter and given to the new one,
            // so no reload is needed.
            if (tallRow) {
                itemAdapter = new GQItemCursorAdapter(getActivity().getApplicationContext(),
                        R.layout.list_item_item_tall,
                        R.layout.list_item_item_with_header_tall, null, FROM_COLUMNS, TO_VIEW_IDS, 2, this);
            } else {
                itemAdapter = new GQItemCursorAdapter(getActivity().getApplicationContext(),
                        R.layout.list_item_item,
                        R.layout.list_item_item_with_header, null, FROM_COLUMNS, TO_VIEW_IDS, 2, this);
            }

            itemAdapter.setViewBinder(new ItemViewBinder());
            itemAdapter.setNewGroupComparator(new ItemSectionComparator());
            setListAdapter(itemAdapter);

            itemAdapter.swapCursor(cursor);

        }

        // if the textSize is changed, need to requery the database
        if (textSizePref != textSize) {
            // A different size forces the loaders to run again so rows are rebound with it.
            // textSize starts at 20, so the first resume with small text enabled triggers this
            // reload.
            textSize = textSizePref;
            contentObserver.onChange(true);
        }

        // reattach the sorting/grouping dialogs to this fragment
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // These dialogs outlive a recreated fragment in the fragment manager and still point at
        // the old instance. Their listener is set to this one. The tags match those used when the
        // dialogs are shown.
        SortGroupDialog sortGroupDialog = (SortGroupDialog) fm.findFragmentByTag("sortingGroupingDialog");
        if (sortGroupDialog != null) {
            sortGroupDialog.setListener(this);
        }
        SortingDialog sortDialog = (SortingDialog) fm.findFragmentByTag("sortingDialog");
        if (sortDialog != null) {
            sortDialog.setListener(this);
        }
        GroupingDialog groupDialog = (GroupingDialog) fm.findFragmentByTag("groupingDialog");
        if (groupDialog != null) {
            groupDialog.setListener(this);
        }

    }



    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The flag is stored for the next items load, which scrolls to the new item once.
            boolean scrollAfterCreationX = intent.getBooleanExtra("scrollAfterCreation", false);
            boolean newItemMsg = intent.getBooleanExtra("newItemMsg", false);

            if (TextUtils.equals(action, "addedItem")) {

                scrollAfterCreation = scrollAfterCreationX;
                if (newItemMsg) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.new_task_generated),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * requests the results of the saved search from the server
     */
    public final void loadSavedSearch() {
        // Sends the account's auth key, and a completed filter when archived items are shown, to a
        // path ending in containerKey. PostTask carries out the request.
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("authKey", account.authKey));
        if (completedFilter == 1) {
            params.add(new Pair<String, String>("filter", "completed"));
        }
        String url = "https://www.tasklist.example/native/savedSearch/" + containerKey;
        Bundle postReq = new Bundle();
        postReq.putString("url", url);
        postReq.putSerializable("params", params);
        new PostTask(getActivity()).execute(postReq);

    }

    /**
     * loads the items of a saved search result, or shows an error message when there is none
     *
     * @param savedSearchResultItemKeys - comma separated keys of the found items
     */
    public void loadSavedSearchResults(String savedSearchResultItemKeys) {
        // With keys, they are stored and the items loader restarts, and the SAVED_SEARCH_CONTAINER
        // branch selects them. With null, the list is replaced by an error message and the
        // progress bar is stopped.
        if (savedSearchResultItemKeys != null) {
            savedSearchKeys = savedSearchResultItemKeys;
            getLoaderManager().restartLoader(ItemsQuery._TOKEN, null, this);
        } else {
            ((TextView)savedSearchMessageView).setText(R.string.saved_searches_error);
            savedSearchMessageView.setVisibility(View.VISIBLE);
            itemContainer.setVisibility(View.GONE);
            mHandler.removeCallbacks(showProgressRunnable);
            progressBar.setVisibility(View.GONE);
        }
    }

    // switches between active and archived items and reloads the list
    public final void setCompletedFilter(int completed) {
        // A repeated value changes nothing but the menu. A new value turns off dragging for
        // archived lists and starts the delayed progress.
        if (completed != completedFilter) {
            completedFilter = completed;
            updateDragEnabled();
            showProgressDelayed();
            // A saved search is filtered on the server, so the keys are dropped and fetched again
            // for the new filter. Other lists query again and return to the top.
            if (containerType == SAVED_SEARCH_CONTAINER) {
                savedSearchKeys = null;
                loadSavedSearch();
            } else {
                getLoaderManager().restartLoader(ItemsQuery._TOKEN, null, this);
                getListView().setSelection(0);
            }
        }
        // Always invalidated, so onPrepareOptionsMenu offers the opposite filter entry.
        getActivity().supportInvalidateOptionsMenu();
    }

    // shows the progress bar if the items are not loaded within a second
    public final void showProgressDelayed() {
        // Removing before posting keeps at most one pending runnable, so repeated calls only move
        // the delay.
        mHandler.removeCallbacks(showProgressRunnable);
        mHandler.postDelayed(showProgressRunnable, 1000L);
    }



    //updates the group settings object for query based upon grouping and sorting info that was supplied
    public final void applyGroupingAndSorting(String grouping, String sorting) {

        // Builds fresh settings each time. item_key breaks ties, so rows with equal sort values
        // keep a stable order between reloads.
        groupSettings = new GQGroupSettings();
        groupSettings.setGroupColumnMap(GROUPING_COLUMN_MAP);
        groupSettings.setSortColumnMap(SORTING_COLUMN_MAP);
        groupSettings.tieBreakerSortColumn = "item_key";
        groupSettings.setGroupingFromString(grouping);
        groupSettings.setSortingFromString(sorting);

        // The grouping column name is turned into an index in ItemsQuery.PROJECTION for the
        // adapter. For example, dueDateGrouping is index 30, which SectionViewBinder draws as a
        // date header. Without grouping, section detection is cleared.
        if (groupSettings.isGrouping()) {
            itemAdapter.setGroupingColumnIndex(ModelUtils.getColumnIndex(ItemsQuery.PROJECTION, groupSettings.getGroupingColumn()));
        } else {
            itemAdapter.clearGroupingColumnIndex();
        }
    }



    //updates the list headerName from the container loader's cursor
    //also updates backgroundColor and textcolor variable necessary for dragSort Listener
    public final void updateHeader(Cursor cursor, int queryToken) {

        String headerNotesText = "";

        // The trash header uses fixed strings and the colours for an empty class name. A null
        // cursor for any other token leaves the header as it is.
        if (queryToken == 6) {     // trash
            headerName.setText(getActivity().getResources().getString(R.string.trash_header));
            backgroundColor = Config.getBkgndColorForQueueClass("");
            textColor = Config.getColorForQueueClass("");
            headerNotesText = (getActivity().getResources().getString(R.string.trash_notes));
        } else if (cursor == null) {
            return;
        } else {
            cursor.moveToFirst();

            switch (queryToken) {
                // Queue name, notes and class name are read from QueueQuery columns 3, 4 and 5.
                case 2:     // queue: name 3, notes 4, class name 5
                    headerName.setText(UIUtils.htmlUnescape(cursor.getString(3)));

                    backgroundColor = Config.getBkgndColorForQueueClass(cursor.getString(5));
                    textColor = Config.getColorForQueueClass(cursor.getString(5));

                    headerNotesText = cursor.getString(4);
                    break;
                case ItemContainerQuery._TOKEN:
                    UIUtils.setTextMaybeHtml(headerName, cursor.getString(ItemContainerQuery.ITEM_COLUMN_DESCRIPTION));

                    backgroundColor = Config.getBkgndColorForQueueClass(cursor.getString(ItemContainerQuery.QUEUE_COLUMN_CLASS_NAME));
                    textColor = Config.getColorForQueueClass(cursor.getString(ItemContainerQuery.QUEUE_COLUMN_CLASS_NAME));
                    break;
                // TagQuery column 2 is the tag name and column 5 its class name.
                case 4:     // tag: name 2, class name 5
                    headerName.setText(cursor.getString(2));

                    backgroundColor = Config.getBkgndColorForQueueClass(cursor.getString(5));
                    textColor = Config.getColorForQueueClass(cursor.getString(5));
                    break;
                case SmartContainerQuery._TOKEN:
                    headerName.setText(cursor.getString(SmartContainerQuery.COLUMN_NAME));

                    backgroundColor = Config.getBkgndColorForQueueClass(cursor.getString(SmartContainerQuery.COLUMN_CLASS_NAME));
                    textColor = Config.getColorForQueueClass(cursor.getString(SmartContainerQuery.COLUMN_CLASS_NAME));

                    headerNotesText = cursor.getString(SmartContainerQuery.COLUMN_NOTES);

                    // For a saved search, the search text replaces the smart queue's notes in the
                    // header.
                    String searchQuery = cursor.getString(SmartContainerQuery.COLUMN_SEARCH_QUERY);
                    if (!TextUtils.isEmpty(searchQuery)) {
                        headerNotesText = "Saved Search => " + searchQuery;
                    }


                    break;
            }
        }

        headerName.requestLayout();
        UIUtils.setTextMaybeHtml(headerNotes, headerNotesText);

        // With no notes there is nothing to expand, so the toggle is hidden.
        if (TextUtils.isEmpty(headerNotesText)) {
            notesToggle.setVisibility(View.GONE);
        } else {
            notesToggle.setVisibility(View.VISIBLE);
        }

        // The floating row of a drag takes the container's background colour.
        dragController.setBackgroundColor(backgroundColor);

    }

    public final void showSearchHeader(String search_query) {

        // The search header has no notes, and it uses the same grey float colour as the default.
        headerNotes.setText("");
        notesToggle.setVisibility(View.GONE);
        headerName.setText("Search for \"" + search_query + "\"");
        backgroundColor = Color.parseColor("#CFCFCF");
        dragController.setBackgroundColor(backgroundColor);

    }

    public final void updateDragEnabled() {
        // Dragging is allowed only when the container permits it and active items are shown,
        // because archived rows have no manual order.
        if(!dragAllowed) {
            dragListView.setDragEnabled(false);
            return;
        } else if (completedFilter == 1) {
            dragListView.setDragEnabled(false);
        } else {
            dragListView.setDragEnabled(true);
        }
    }

    //creates a shortcut on the user's home screen for this queue/category view
    public final void createShortcut() {
        // Builds a pinned home screen shortcut whose intent extras identify this container. The
        // icon colour starts as the header's textColor.
        Context context = getActivity().getApplicationContext();
        Intent shortcutIntent;
        String key = "";
        String secondaryKey = "";
        String tertiaryKey = "";
        String title = "";
        String type = "";
        String accountEmail = WelteMexSharedPrefs.getCurrentAccount(context).email;
        int bkgndColor = textColor;

        switch (containerType) {
            case QUEUE_CONTAINER:
                // Queue shortcuts are checked in this order: inbox, shared with the user (by
                // friend and share keys), team (by team key), and finally the user's own queues by
                // category key.
                if (inboxQueue) {
                    key = parentQueueKey;
                    title = headerName.getText().toString();
                    type = "Inbox";
                } else if (!TextUtils.isEmpty(sharedKey)) {
                    key = parentQueueKey;
                    secondaryKey = friendKey;
                    tertiaryKey = sharedKey;
                    title = headerName.getText().toString();
                    type = "Shared with me";
                } else if (!TextUtils.isEmpty(teamKey)) {
                    key = parentQueueKey;
                    secondaryKey = teamKey;
                    type = "Team Queues";
                    title = headerName.getText().toString();
                } else {
                    type = "My Queues";
                    key = parentQueueKey;
                    secondaryKey = this.secondaryKey;
                    title = headerName.getText().toString();
                }
                break;
            case ITEM_CONTAINER:
                type = "My Queues";
                key = parentQueueKey;
                secondaryKey = this.secondaryKey;
                // An item container's shortcut opens the parent queue, so its title is the queue
                // name and not the item description.
                title = currentCursor.getString(ItemContainerQuery.QUEUE_COLUMN_NAME);
                break;
            case TAG_CONTAINER:
                key = containerKey;
                secondaryKey = teamKey;
                title = headerName.getText().toString();
                type = "Tags";
                break;
            case SMART_CONTAINER:
                key = containerKey;
                title = headerName.getText().toString();
                type = "Smart Queues";
                break;
            case ASSIGNMENTS_CONTAINER:
                key = containerKey;
                title = headerName.getText().toString();
                type = "Assignments";
                break;
            case SAVED_SEARCH_CONTAINER:
                key = containerKey;
                title = headerName.getText().toString();
                type = "Saved Search";
                break;
            case SEARCH_RESULTS_CONTAINER:
                key = containerKey;
                title = "\"" + containerKey + "\"";
                // Search results have no container class, so a fixed queue class supplies the icon
                // colour.
                bkgndColor = Config.getColorForQueueClass("gq-queue-bkgnd-" + 21);
                type = "Search Results";
                break;
        }

        shortcutIntent = new Intent(context, MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("gqBookmarkKey", key);
        shortcutIntent.putExtra("gqBookmarkSecondaryKey", secondaryKey);
        shortcutIntent.putExtra("gqBookmarkTertiaryKey", tertiaryKey);
        shortcutIntent.putExtra("gqBookmarkAccount", accountEmail);
        shortcutIntent.putExtra("gqBookmarkType", type);
        shortcutIntent.putExtra("gqBookmarkMinorTitle", "");

        // Together these flags start the shortcut in a new task that replaces any existing one.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The icon is a rounded drawable filled with the colour, wrapped in a layer, and then
        // turned into a bitmap.
        GradientDrawable d = (GradientDrawable) context.getResources().getDrawable(R.drawable.queue_round_large);
        d.setColor(bkgndColor);
        LayerDrawable ld = new LayerDrawable(new Drawable[] { d });
        ShortcutInfoCompat pinShortcutInfo;

        Bitmap iconBitmap = UIUtils.drawableToBitmap(ld);
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            // a random suffix keeps the shortcut id unique
            pinShortcutInfo =
                    new ShortcutInfoCompat.Builder(context, (key + Math.random())).setIcon(IconCompat.createWithBitmap(iconBitmap)).setShortLabel(title).setIntent(shortcutIntent).build();

            // The receiver's intent sender is called back when the user accepts the pin request.
            ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo,
                    ShortcutReceiver.getPinRequestAcceptedIntent(context).getIntentSender());
        } else {
            Toast.makeText(context, "Shortcuts not supported on this device", Toast.LENGTH_LONG).show();
        }

    }


    public final boolean canCollaborateRow(Cursor cursor) {
        // A row is editable when the item allows editing or the user's team access is owner,
        // manager, collaborator or completer. With editing 0 and a null access value it returns
        // false and the row shows a lock.
        int editing = cursor.getInt(ItemsQuery.COLUMN_EDITING_ALLOWED);
        String teamAccess = cursor.getString(ItemsQuery.ACCOUNT_TEAM_COLUMN_ACCESS);
        if (editing == 1 || TextUtils.equals(teamAccess, "owner") || TextUtils.equals(teamAccess, "manager")
                || TextUtils.equals(teamAccess, "collaborator") || TextUtils.equals(teamAccess, "completer")) return true;
        return false;
    }

    public final boolean isAssignmentOnlyRow(Cursor cursor) {
        // Assignment-only rows are items the user sees only through an assignment. They complete
        // through the assignment task and show "@" in the colour tab.
        int assignmentOnly = cursor.getInt(ItemsQuery.COLUMN_ASSIGNMENT_ONLY);
        if (assignmentOnly == 1) return true;
        return false;
    }


    /*
     * returns the item at the given cursor position
     */
    public final GQItem getItemAt(int position) {
        // Moves the adapter's shared cursor. A caller that is walking the cursor must reposition
        // it afterwards. position is a cursor row, not a list position.
        GQItem item = null;
        Cursor cursor = itemAdapter.getCursor();
        cursor.moveToPosition(position);
        item = itemFromRow(cursor);
        return item;
    }

    public GQItem itemFromRow(Cursor cursor) {

        // Copies ItemsQuery columns into a GQItem. Integer flags become booleans when non-zero,
        // and nullable columns go through getStringIfNotNull.
        GQItem item = new GQItem();

        item.id = cursor.getInt(ItemsQuery.COLUMN_ID);
        item.key = cursor.getString(ItemsQuery.ITEM_COLUMN_KEY);
        item.accountKey = cursor.getString(ItemsQuery.ITEM_COLUMN_ACCOUNT_KEY);
        item.description = cursor.getString(ItemsQuery.ITEM_COLUMN_DESCRIPTION);
        item.queueKey = cursor.getString(ItemsQuery.ITEM_COLUMN_QUEUE_KEY);
        item.notes = cursor.getString(ItemsQuery.ITEM_COLUMN_NOTES);
        item.position = cursor.getString(ItemsQuery.ITEM_COLUMN_POSITION);
        item.dueDate = cursor.getString(ItemsQuery.ITEM_COLUMN_DUE_DATE);
        item.dueTime = cursor.getInt(ItemsQuery.ITEM_COLUMN_DUE_TIME) != 0;
        item.reminderAmount = ModelUtils.getStringIfNotNull(cursor, ItemsQuery.ITEM_COLUMN_REMINDER_AMOUNT);
        item.reminderType = ModelUtils.getStringIfNotNull(cursor, ItemsQuery.ITEM_COLUMN_REMINDER_TYPE);
        item.numOpen = cursor.getString(ItemsQuery.COLUMN_NUM_OPEN);
        item.numCompleted = cursor.getString(ItemsQuery.COLUMN_NUM_COMPLETED);
        item.dateCreated = cursor.getString(ItemsQuery.ITEM_COLUMN_DATE_CREATED);
        item.completed = cursor.getInt(ItemsQuery.ITEM_COLUMN_COMPLETED) != 0;
        item.dateCompleted = cursor.getString(ItemsQuery.ITEM_COLUMN_DATE_COMPLETED);
        item.parentItemKey = cursor.getString(ItemsQuery.ITEM_COLUMN_PARENT_ITEM_KEY);
        item.owner = cursor.getInt(ItemsQuery.ITEM_COLUMN_OWNER) != 0;
        item.ownerAcctKey = cursor.getString(ItemsQuery.ITEM_COLUMN_OWNER_ACCT_KEY);
        item.ownerEmail = cursor.getString(ItemsQuery.ITEM_COLUMN_OWNER_EMAIL);
        item.queueName = cursor.getString(ItemsQuery.QUEUE_COLUMN_NAME);
        item.categoryName = ModelUtils.getStringIfNotNull(cursor, ItemsQuery.CATEGORY_COLUMN_NAME);
        item.categoryKey = ModelUtils.getStringIfNotNull(cursor, ItemsQuery.CATEGORY_COLUMN_KEY);
        item.duration = cursor.getString(ItemsQuery.ITEM_COLUMN_DURATION);
        item.crossed = cursor.getInt(ItemsQuery.ITEM_COLUMN_CROSSED) != 0;
        item.tags = cursor.getString(ItemsQuery.ITEM_COLUMN_TAGS);
        item.parentItemDescription = cursor.getString(ItemsQuery.PARENT_COLUMN_DESCRIPTION);
        item.editingAllowed = cursor.getInt(ItemsQuery.COLUMN_EDITING_ALLOWED) != 0;
        item.queueClassName = cursor.getString(ItemsQuery.QUEUE_COLUMN_CLASS_NAME);
        item.assignmentOwnerKey = cursor.getString(ItemsQuery.COLUMN_ASSIGNMENT_OWNER_KEY);
        item.assignmentOnly = cursor.getInt(ItemsQuery.COLUMN_ASSIGNMENT_ONLY) != 0;
        item.numComments = cursor.getInt(ItemsQuery.ITEM_COLUMN_NUM_COMMENTS);
        item.restoreQueueKey = cursor.getString(ItemsQuery.ITEM_COLUMN_RESTORE_QUEUE_KEY);
        item.restoreParentItemKey = cursor.getString(ItemsQuery.ITEM_COLUMN_RESTORE_PARENT_ITEM_KEY);
        item.trashed = cursor.getInt(ItemsQuery.ITEM_COLUMN_TRASHED) != 0;
        item.dateTrashed = cursor.getString(ItemsQuery.ITEM_COLUMN_DATE_TRASHED);
        item.teamKey = cursor.getString(ItemsQuery.TEAM_COLUMN_KEY);
        item.teamName = cursor.getString(ItemsQuery.TEAM_COLUMN_NAME);
        item.tagsLocked = cursor.getInt(ItemsQuery.TEAM_COLUMN_TAGS_LOCKED) != 0;
        item.teamAccess = cursor.getString(ItemsQuery.ACCOUNT_TEAM_COLUMN_ACCESS);

        // Recurrence and attachments are parsed from JSON only when their columns are present, and
        // otherwise stay null.
        item.recurRule = null;
        String recurJson = ModelUtils.getStringIfNotNull(cursor, ItemsQuery.ITEM_COLUMN_RECUR_RULE);
        if (recurJson != null) {
            item.recurRule = (GQRecurRule)GQModel.fromJsonString(recurJson, GQRecurRule.class);
        }

        item.attachments = null;
        String attJson = ModelUtils.getStringIfNotNull(cursor, ItemsQuery.ITEM_COLUMN_ATTACHMENTS);
        if (attJson != null) {
            item.attachments = GQAttachment.listFromJsonString(attJson);
        }

        return item;
    }

    /**
     * Queries apply to this fragment
     */

    public interface TagQuery {

        /**
         * Read by position elsewhere: 1 key, 2 name, 3 grouping, 4 sorting, 5 className.
         */
        String[] COLUMNS =  {
                "_id",
                "key",
                "name",
                "grouping",
                "sorting",
                "className"
        };

    }


    public interface ItemContainerQuery {
        /**
         * Loader id 3. The constants below must follow the order of PROJECTION.
         */
        int _TOKEN = 3;

        String[] PROJECTION = {
                "_id",
                "item_key",
                "item_description",
                "item_queueKey",
                "queue_name",
                "queue_className",
                "queue_key",
                "team_key"
        };

        int COLUMN_ID = 0;
        int ITEM_COLUMN_KEY = 1;
        int ITEM_COLUMN_DESCRIPTION = 2;
        int ITEM_COLUMN_QUEUE_KEY = 3;
        int QUEUE_COLUMN_NAME = 4;
        int QUEUE_COLUMN_CLASS_NAME = 5;
        int QUEUE_COLUMN_KEY = 6;
        int TEAM_COLUMN_KEY = 7;

    }

    /**
     * Read by position: 2 queue_key, 3 queue_name, 4 queue_notes, 5 queue_className, 6
     * category_key, 8 queue_teamKey.
     */
    public interface QueueQuery {
        // cursor projection for the query
        String[] COLUMNS =  {
                "_id",
                "category_name",
                "queue_key",
                "queue_name",
                "queue_notes",
                "queue_className",
                "category_key",
                "queue_inbox",
                "queue_teamKey"
        };

    }


    /**
     * Draws section header text for the grouping column that applyGroupingAndSorting picked.
     * Returning false for other columns leaves them to the adapter.
     */
    public class SectionViewBinder implements GQItemCursorAdapter.SectionViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            // Headers take the click so a tap on them does not reach the list as an item click.
            view.setOnClickListener(sectionHeaderClickListener);

            // Header for category/queue grouping: "category :: queue". A queue without a category
            // that belongs to someone else shows "owner email :: queue", and the user's own
            // uncategorized queue shows only its name.
            if (columnIndex == ItemsQuery.CATEGORY_QUEUE_ROW_ORDER) { // category/queue grouping
                String headerName = "";
                Boolean hasCategory = !cursor.isNull(ItemsQuery.CATEGORY_COLUMN_NAME);
                if (!hasCategory) {
                    if (cursor.getInt(ItemsQuery.ITEM_COLUMN_OWNER) == 0) {
                        headerName +=  cursor.getString(ItemsQuery.ITEM_COLUMN_OWNER_EMAIL) + " :: ";
                    }
                } else {
                    headerName += cursor.getString(ItemsQuery.CATEGORY_COLUMN_NAME) + " :: ";
                }

                headerName += cursor.getString(ItemsQuery.QUEUE_COLUMN_NAME);

                ((TextView) view).setText(headerName);
                ((TextView) view).requestLayout();
                return true;

            } else if (columnIndex == ItemsQuery.COLUMN_TAGS_GROUPING) {

                // Only the first tag names the section. An item without tags goes under "No tags".
                ArrayList<String> tagArray = ModelUtils.tagStringToArrayList(cursor.getString(ItemsQuery.ITEM_COLUMN_TAGS));
                String newHeaderName = "No tags";
                if (tagArray.size() > 0) {
                    newHeaderName = tagArray.get(0);
                }

                ((TextView) view).setText(newHeaderName);
                ((TextView) view).requestLayout();
                return true;

            } else if (columnIndex == ItemsQuery.COLUMN_DATE_TRASHED_GROUPING) { // trash date grouping
                // The first section, at cursor row 0, is prefixed with "Moved to Trash on". Later
                // sections show only the local date.
                String newHeaderName = "No date";
                String trashDate = cursor.getString(ItemsQuery.ITEM_COLUMN_DATE_TRASHED);
                if (!TextUtils.isEmpty(trashDate)) {
                    newHeaderName = UIUtils.formatUTCDateStringAsLocal(trashDate, dateFormat);
                }
                if (cursor.getPosition() == 0) {
                    ((TextView) view).setText("Moved to Trash on " + newHeaderName);
                } else {
                    ((TextView) view).setText(newHeaderName);
                }
                return true;

            } else if (columnIndex == ItemsQuery.COLUMN_DUE_DATE_GROUPING) { // due date grouping
                // Due date sections show the formatted date, or "No date".
                String newHeaderName = "No date";
                String dueDateObj = cursor.getString(ItemsQuery.ITEM_COLUMN_DUE_DATE);
                if (!TextUtils.isEmpty(dueDateObj)) {
                    newHeaderName = UIUtils.formatDateString(dueDateObj, dateFormat);
                }
                ((TextView) view).setText(newHeaderName);
                return true;

            }
            return false;
        }
    }

    public View.OnClickListener sectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the dialog with the current settings and this fragment as the listener. Its
            // tag is the one onResume looks up to reattach it.
            SortGroupDialog sortingDialog = SortGroupDialog.newInstance(
                    headerName.getText().toString(),
                    groupSettings,
                    ItemListFragment.this);
            sortingDialog.show(getActivity().getSupportFragmentManager(), "sortingGroupingDialog");
        }
    };

    /**
     * Binds each mapped column of a row. Archived and active lists are drawn by separate branches.
     * The crossed column, not the completed column, decides strike-through and the checked state.
     */
    public class ItemViewBinder implements SimpleDragSortCursorAdapter.ViewBinder {

        @SuppressWarnings("deprecation")
        @Override
        public boolean setViewValue(View aView, Cursor cursor, int columnIndex) {

            boolean isCompleted = cursor.getInt(ItemsQuery.ITEM_COLUMN_CROSSED) != 0;
            int completed = cursor.getInt(ItemsQuery.ITEM_COLUMN_COMPLETED);
            Date dateObj = null;

            if (completedFilter == 1) {
                if (columnIndex == ItemsQuery.ITEM_COLUMN_DESCRIPTION) {
                    TextView textView = (TextView) aView;
                    UIUtils.setTextMaybeHtml(textView, cursor.getString(ItemsQuery.ITEM_COLUMN_DESCRIPTION));
                    UIUtils.strikeText(textView);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

                    // The description moves above the centre line because the completion date
                    // shows below it, and it is limited to one line.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)aView.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    lp.addRule(RelativeLayout.ABOVE, R.id.item_center_line);
                    TextView textView2 = (TextView) aView;
                    textView2.setMaxLines(1);
                    textView2.setSingleLine(true);
                    aView.setLayoutParams(lp);

                    final View parent = (View) aView.getParent();
                    ImageView attachments = (ImageView) parent.findViewById(R.id.item_attachments);
                    attachments.setVisibility(View.GONE);
                    String att = cursor.getString(ItemsQuery.ITEM_COLUMN_ATTACHMENTS);
                    // The attachment icon shows only when the attachment JSON is non-empty and is
                    // not "[]".
                    if (!TextUtils.isEmpty(att) && !att.equals("[]")) {
                        attachments.setVisibility(View.VISIBLE);
                    }

                    return true;
                } else if (columnIndex == ItemsQuery.COLUMN_NUM_OPEN) {
                    // archived view shows the number of completed subtasks
                    if (cursor.getInt(ItemsQuery.COLUMN_NUM_COMPLETED) > 0) {
                        TextView textView = (TextView) aView;
                        textView.setVisibility(View.VISIBLE);
                        textView.setOnClickListener(subtaskClickListener);
                        textView.setText(cursor.getString(ItemsQuery.COLUMN_NUM_COMPLETED));
                        return true;
                    }
                    // An archived row with no completed subtasks hides the counter.
                    aView.setVisibility(View.GONE);
                    return true;
                } else if (columnIndex == ItemsQuery.ITEM_COLUMN_COMPLETED) {
                    // In the archived view, editable and assignment rows always show a checked
                    // box, which can be clicked to toggle. Trash rows show none, and rows the user
                    // cannot edit show a lock.
                    if (containerType == TRASH_CONTAINER) {
                        ImageView checkBox = (ImageView) aView;
                        checkBox.setImageDrawable(null);
                        checkBox.setClickable(false);
                    } else if (canCollaborateRow(cursor) || containerType == ASSIGNMENTS_CONTAINER || isAssignmentOnlyRow(cursor)) {
                        ImageView checkBox = (ImageView) aView;
                        checkBox.setClickable(true);
                        checkBox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_medium));
                        checkBox.setImageState(new int[]{android.R.attr.state_checked}, true);
                        checkBox.setOnClickListener(checkClickListener);
                    } else {
                        ImageView checkBox = (ImageView) aView;
                        checkBox.setImageDrawable(getResources().getDrawable(R.drawable.lock_medium));
                        checkBox.setClickable(false);
                    }
                    return true;
                } else if (columnIndex == ItemsQuery.ITEM_COLUMN_NOTES) {
                    ((TextView) aView).setText("");
                    // Archived rows show no notes.
                    return true;
                } else if (columnIndex == ItemsQuery.ITEM_COLUMN_DUE_DATE) {    // shows the completed date

                    // In archived lists the due date view shows the completion date instead.
                    String dateText = cursor.getString(ItemsQuery.ITEM_COLUMN_DATE_COMPLETED);

                    TextView textView = (TextView) aView;
                    textView.setVisibility(View.VISIBLE);
                    textView.setText("");
                    textView.setCompoundDrawables(null, null, null, null);
                    UIUtils.setFormattedCompletedDate(UIUtils.parseDate(dateText), textView);

                    return true;
                } else if (columnIndex == ItemsQuery.ITEM_COLUMN_POSITION) {  // sets the queue color

                    // The colour tab uses the queue class colour with the left corners rounded.
                    // The radii come in pairs for top-left, top-right, bottom-right and
                    // bottom-left. Archived rows are never numbered; assignment rows show "@".
                    String queue_classname = cursor.getString(ItemsQuery.QUEUE_COLUMN_CLASS_NAME);
                    PaintDrawable p = new PaintDrawable(Config.getColorForQueueClass(queue_classname));
                    p.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                    TextView textView = (TextView)aView;
                    textView.setBackgroundDrawable(p);

                    textView.setText("");
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    textView.setTextColor(Config.getTextColorForQueueClass(queue_classname));

                    if (containerType == TRASH_CONTAINER) {
                        textView.setText("");
                    } else if (containerType == ASSIGNMENTS_CONTAINER || isAssignmentOnlyRow(cursor)) {
                        textView.setText("@");
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    } else {
                        textView.setText("");
                    }

                    return true;
                }

            } else {

                // Strike-through follows the crossed flag, so an item checked but not yet archived
                // appears struck in the active list.
                if (columnIndex == ItemsQuery.ITEM_COLUMN_DESCRIPTION) {
                    //set TextDescription and crossed out
                    TextView textView = (TextView) aView;
                    UIUtils.setTextMaybeHtml(textView, cursor.getString(ItemsQuery.ITEM_COLUMN_DESCRIPTION));
                    if (isCompleted) {
                        UIUtils.strikeText(textView);
                    } else {
                        UIUtils.unstrikeText(textView);
                    }
                    ((TextView) aView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    return true;
                } else if (columnIndex == ItemsQuery.COLUMN_NUM_OPEN) {
                    // Returning false lets the adapter write the numOpen value as the count text
                    // after the view is made visible and clickable.
                    if (showSubtaskCount && cursor.getInt(columnIndex) > 0) {
                        TextView textView = (TextView) aView;
                        textView.setVisibility(View.VISIBLE);
                        textView.setOnClickListener(subtaskClickListener);
                        // let the adapter fill in the count
                        return false;
                    }
                    aView.setVisibility(View.GONE);
                    return true;
                } else if (columnIndex == ItemsQuery.ITEM_COLUMN_COMPLETED) {
                    if (containerType == TRASH_CONTAINER) {
                        ImageView checkBox = (ImageView) aView;
                        checkBox.setImageDrawable(null);
                        checkBox.setClickable(false);
                    } else if (canCollaborateRow(cursor) || containerType == ASSIGNMENTS_CONTAINER || isAssignmentOnlyRow(cursor)) {
                        ImageView checkBox = (ImageView) aView;
                        checkBox.setClickable(true);
                        checkBox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_medium));
                        // The checked state follows the crossed flag. checkClickListener flips it
                        // immediately when the user taps.
                        if (isCompleted) {
                            checkBox.setImageState(new int[]{android.R.attr.state_checked}, true);
                        } else {
                            checkBox.setImageState(new int[]{}, true);
                        }
                        checkBox.setOnClickListener(checkClickListener);
                    } else {
                        ImageView checkBox = (ImageView) aView;
                        checkBox.setImageDrawable(getResources().getDrawable(R.drawable.lock_medium));
                        checkBox.setClickable(false);
                    }
                    return true;
                } else if (columnIndex == ItemsQuery.ITEM_COLUMN_NOTES) {
                    // notes are set together with the due date
                    return true;
                } else if (columnIndex == ItemsQuery.ITEM_COLUMN_DUE_DATE) {
                    // Binds the date, notes, attachment icon and description layout together,
                    // because the position of the description depends on whether a date or notes
                    // line is present.
                    final View parent = (View) aView.getParent();
                    TextView textView = (TextView) aView;
                    TextView notesView = (TextView) parent.findViewById(R.id.item_notes);
                    TextView descriptionView = (TextView) parent.findViewById(R.id.item_description);
                    ImageView attachments = (ImageView) parent.findViewById(R.id.item_attachments);

                    attachments.setVisibility(View.GONE);
                    String att = cursor.getString(ItemsQuery.ITEM_COLUMN_ATTACHMENTS);
                    if (!TextUtils.isEmpty(att) && !att.equals("[]")) {
                        attachments.setVisibility(View.VISIBLE);
                    }

                    textView.setVisibility(View.VISIBLE);
                    textView.setText("");
                    textView.setCompoundDrawables(null, null, null, null);
                    notesView.setVisibility(View.VISIBLE);
                    notesView.setText("");

                    String notes = cursor.getString(ItemsQuery.ITEM_COLUMN_NOTES);
                    boolean notesEmpty = TextUtils.isEmpty(notes);
                    String dateText = cursor.getString(ItemsQuery.ITEM_COLUMN_DUE_DATE);
                    boolean hasDate;

                    // With neither a date nor notes, the date line is hidden. A date that cannot
                    // be parsed counts as no date.
                    if (TextUtils.isEmpty(dateText)) {
                        if (notesEmpty) {
                            textView.setVisibility(View.GONE);
                        }
                        hasDate = false;
                    } else {
                        dateObj = UIUtils.parseDate(dateText);
                        int dueTime = cursor.getInt(ItemsQuery.ITEM_COLUMN_DUE_TIME);
                        if (dateObj != null) {
                            UIUtils.setFormattedDueDate(dateObj, textView, dueTime, false);

                            // Recurring items get a repeat icon beside the due date.
                            if (cursor.getString(ItemsQuery.ITEM_COLUMN_RECUR_RULE) != null) {
                                textView.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.icon_repeat_small), null, null, null);
                            }
                            hasDate = true;
                        } else {
                            hasDate = false;
                        }
                    }

                    descriptionView.setMaxLines(1);
                    descriptionView.setSingleLine(true);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) descriptionView.getLayoutParams();
                    // With nothing below it, the description is centred. Adding ABOVE with 0
                    // clears the rule set for rows that have a line below. Tall rows let it wrap
                    // to two lines.
                    if (!hasDate && notesEmpty) {
                        // nothing below the description, so center it
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        lp.addRule(RelativeLayout.ABOVE, 0);
                        if (tallRow) {
                            descriptionView.setMaxLines(2);
                            descriptionView.setSingleLine(false);
                        }
                    } else {
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                        lp.addRule(RelativeLayout.ABOVE, R.id.item_center_line);
                    }
                    descriptionView.setLayoutParams(lp);

                    if (notesEmpty) {
                        notesView.setVisibility(View.GONE);
                    } else {
                        // When a date is shown on the same line, the notes are prefixed with " -
                        // ".
                        if (dateObj != null) {
                            notes = " - " + notes;
                        }
                        // Long notes are cut to their first 200 characters, so a 250-character
                        // note shows characters 0 to 199.
                        if (notes.length() > 200) {
                            UIUtils.setTextMaybeHtml(notesView, notes.substring(0, 200));
                        } else {
                            UIUtils.setTextMaybeHtml(notesView, notes);
                        }
                    }

                    return true;
                } else if (columnIndex == ItemsQuery.ITEM_COLUMN_POSITION) {

                    //set the backgrounds to whatever is supposed to be here
                    String queue_classname = cursor.getString(ItemsQuery.QUEUE_COLUMN_CLASS_NAME);
                    PaintDrawable p = new PaintDrawable(Config.getColorForQueueClass(queue_classname));
                    p.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                    TextView textView = (TextView)aView;
                    textView.setBackgroundDrawable(p);
                    textView.setTextColor(Config.getTextColorForQueueClass(queue_classname));

                    // Numbered lists show the 1-based cursor row. For example, row 0 shows "1".
                    if (numberedRows) {
                        ((TextView) aView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        ((TextView) aView).setText(String.valueOf(cursor.getPosition() + 1));
                    }  else if (containerType == TRASH_CONTAINER) {
                        textView.setText("");
                    } else if (containerType == ASSIGNMENTS_CONTAINER || isAssignmentOnlyRow(cursor)) {
                        textView.setText("@");
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    } else {
                        ((TextView) aView).setText("");
                    }

                    return true;
                }
            }


            // Columns not handled above fall back to the adapter's default binding.
            return false;
        }
    }


    public View.OnClickListener subtaskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The counter's parent row gives the list position, and the adapter's cursor is moved
            // there to read the item key.
            int position = getListView().getPositionForView((View) v.getParent());
            Cursor cursor = itemAdapter.getCursor();
            cursor.moveToPosition(position);
            String itemKey = cursor.getString(ItemsQuery.ITEM_COLUMN_KEY);
            subtaskSelectedListener.onSubtaskSelected(itemKey, completedFilter, editingAllowed);
        }
    };

    public View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped box's parent row gives the list position, which is converted to a cursor
            // row before the item is read.
            TextView descriptionView = (TextView) ((View) v.getParent()).findViewById(R.id.item_description);
            int position = getListView().getPositionForView((View) v.getParent());
            GQItem item = getItemAt(itemAdapter.getCursorPosition(position));

            Bundle args = new Bundle();
            if (item.teamKey != null) {args.putString("ancestorKey", item.teamKey);}
            // Assignment lists and assignment-only items complete the user's assignment, not the
            // item itself.
            if (containerType == ASSIGNMENTS_CONTAINER || item.assignmentOnly) {
                args.putString("itemObj", ((GQModel)item).toJsonString());
                new UpdateAssignmentCompleteTask(getActivity()).execute(args);
            } else {
                if (item.completingAuthorized()) {
                    // The box and strike-through flip at once, before the task finishes, based on
                    // the item's completed or crossed state. Users who are not authorized to
                    // complete the item see nothing happen.
                    if (item.completed || item.crossed) {
                        ((ImageView) v).setImageState(new int[]{}, true);
                        UIUtils.unstrikeText(descriptionView);
                    } else {
                        ((ImageView) v).setImageState(new int[]{android.R.attr.state_checked}, true);
                        UIUtils.strikeText(descriptionView);
                    }
                    args.putString("itemObj", ((GQModel)item).toJsonString());
                    new UpdateItemCompleteTask(getActivity()).execute(args);
                }
            }

        }
    };


    public interface ItemsQuery {

        /**
         * Loader id 1, restarted by every container after its own row loads.
         */
        int _TOKEN = 1;

        /**
         * The order must match the index constants below, which every binder and itemFromRow read
         * by position.
         */
        String[] PROJECTION = {
                "_id",
                "item_key",
                "item_accountKey",
                "item_description",
                "item_queueKey",
                "item_notes",
                "item_position",
                "item_dueDate",
                "item_dueTime",
                "item_reminderAmount",
                "item_reminderType",
                "numOpen",
                "numCompleted",
                "item_dateCreated",
                "item_completed",
                "item_dateCompleted",
                "item_parentItemKey",
                "item_owner",
                "item_ownerAcctKey",
                "item_ownerEmail",
                "queue_name",
                "category_name",
                "category_key",
                "item_duration",
                "item_crossed",
                "item_tags",
                "queue_className",
                "parent_description",
                "globalRowOrder",
                "tagsSorting",
                "dueDateGrouping",
                "dueDateSorting",
                "editingAllowed",
                "assignmentOwnerKey",
                "assignmentOnly",
                "item_recurRule",
                "item_attachments",
                "item_numComments",
                "item_restoreQueueKey",
                "item_restoreParentItemKey",
                "item_trashed",
                "item_dateTrashed",
                "dateTrashedGrouping",
                "team_key",
                "team_name",
                "team_tagsLocked",
                "accountteam_access",
                "item_teamKey",
                "tagsGrouping"
        };

        /**
         * Column indexes into PROJECTION. Adding a column means updating both lists in the same
         * order.
         */
        int COLUMN_ID = 0;
        int ITEM_COLUMN_KEY = 1;
        int ITEM_COLUMN_ACCOUNT_KEY = 2;
        int ITEM_COLUMN_DESCRIPTION = 3;
        int ITEM_COLUMN_QUEUE_KEY = 4;
        int ITEM_COLUMN_NOTES = 5;
        int ITEM_COLUMN_POSITION = 6;
        int ITEM_COLUMN_DUE_DATE = 7;
        int ITEM_COLUMN_DUE_TIME = 8;
        int ITEM_COLUMN_REMINDER_AMOUNT = 9;
        int ITEM_COLUMN_REMINDER_TYPE = 10;
        int COLUMN_NUM_OPEN = 11;
        int COLUMN_NUM_COMPLETED = 12;
        int ITEM_COLUMN_DATE_CREATED = 13;
        int ITEM_COLUMN_COMPLETED = 14;
        int ITEM_COLUMN_DATE_COMPLETED = 15;
        int ITEM_COLUMN_PARENT_ITEM_KEY = 16;
        int ITEM_COLUMN_OWNER = 17;
        int ITEM_COLUMN_OWNER_ACCT_KEY = 18;
        int ITEM_COLUMN_OWNER_EMAIL = 19;
        int QUEUE_COLUMN_NAME = 20;
        int CATEGORY_COLUMN_NAME = 21;
        int CATEGORY_COLUMN_KEY = 22;
        int ITEM_COLUMN_DURATION = 23;
        int ITEM_COLUMN_CROSSED = 24;
        int ITEM_COLUMN_TAGS = 25;
        int QUEUE_COLUMN_CLASS_NAME = 26;
        int PARENT_COLUMN_DESCRIPTION = 27;
        int CATEGORY_QUEUE_ROW_ORDER = 28;
        int COLUMN_TAGS_SORTING = 29;
        int COLUMN_DUE_DATE_GROUPING = 30;
        int COLUMN_DUE_DATE_SORTING = 31;
        int COLUMN_EDITING_ALLOWED = 32;
        int COLUMN_ASSIGNMENT_OWNER_KEY = 33;
        int COLUMN_ASSIGNMENT_ONLY = 34;
        int ITEM_COLUMN_RECUR_RULE = 35;
        int ITEM_COLUMN_ATTACHMENTS = 36;
        int ITEM_COLUMN_NUM_COMMENTS = 37;
        int ITEM_COLUMN_RESTORE_QUEUE_KEY = 38;
        int ITEM_COLUMN_RESTORE_PARENT_ITEM_KEY = 39;
        int ITEM_COLUMN_TRASHED = 40;
        int ITEM_COLUMN_DATE_TRASHED = 41;
        int COLUMN_DATE_TRASHED_GROUPING = 42;
        int TEAM_COLUMN_KEY = 43;
        int TEAM_COLUMN_NAME = 44;
        int TEAM_COLUMN_TAGS_LOCKED = 45;
        int ACCOUNT_TEAM_COLUMN_ACCESS = 46;
        int ITEM_COLUMN_TEAM_KEY = 47;
        int COLUMN_TAGS_GROUPING = 48;

    }

    public interface SmartContainerQuery {

        /**
         * Loader id 5, shared by smart queues, assignments and saved searches.
         */
        int _TOKEN = 5;

        // cursor projection for the query
        String[] PROJECTION = {
                "_id",
                "key",
                "name",
                "rowOrder",
                "className",
                "notes",
                "tagJoinType",
                "type",
                "filters",
                "grouping",
                "sorting",
                "searchQuery",
                "defaultFilter"
        };

        /**
         * Column indexes into PROJECTION, in the same order.
         */
        int COLUMN_ID = 0;
        int COLUMN_KEY = 1;
        int COLUMN_NAME = 2;
        int COLUMN_ROW_ORDER = 3;
        int COLUMN_CLASS_NAME = 4;
        int COLUMN_NOTES = 5;
        int COLUMN_TAG_JOIN_TYPE = 6;
        int COLUMN_TYPE = 7;
        int COLUMN_FILTERS = 8;
        int COLUMN_GROUPING = 9;
        int COLUMN_SORTING = 10;
        int COLUMN_SEARCH_QUERY = 11;
        int COLUMN_DEFAULT_FILTER = 12;

    }

    /**
     * Requests no columns, because onLoadFinished only checks whether loader 6 has finished.
     */
    public interface TrashSmartQueueQuery {

        // cursor projection for the query
        String[] PROJECTION = {
        };

    }

    public static GQSmartQueue smartQueueFromRow(Cursor cursor) {

        // Reads SmartContainerQuery columns from a cursor already positioned on a row. filters
        // holds the raw stored string.
        GQSmartQueue smart_queue = new GQSmartQueue();
        smart_queue.id = cursor.getInt(SmartContainerQuery.COLUMN_ID);
        smart_queue.key = cursor.getString(SmartContainerQuery.COLUMN_KEY);
        smart_queue.name = cursor.getString(SmartContainerQuery.COLUMN_NAME);
        smart_queue.rowOrder = cursor.getInt(SmartContainerQuery.COLUMN_ROW_ORDER);
        smart_queue.className = cursor.getString(SmartContainerQuery.COLUMN_CLASS_NAME);
        smart_queue.notes = cursor.getString(SmartContainerQuery.COLUMN_NOTES);
        smart_queue.tagJoinType = cursor.getString(SmartContainerQuery.COLUMN_TAG_JOIN_TYPE);
        smart_queue.type = cursor.getString(SmartContainerQuery.COLUMN_TYPE);
        smart_queue.filters = cursor.getString(SmartContainerQuery.COLUMN_FILTERS);
        smart_queue.grouping = cursor.getString(SmartContainerQuery.COLUMN_GROUPING);
        smart_queue.sorting = cursor.getString(SmartContainerQuery.COLUMN_SORTING);
        smart_queue.searchQuery = cursor.getString(SmartContainerQuery.COLUMN_SEARCH_QUERY);
        smart_queue.defaultFilter = cursor.getString(SmartContainerQuery.COLUMN_DEFAULT_FILTER);

        return smart_queue;
    }


    public static class ItemSectionComparator implements GQItemCursorAdapter.NewGroupComparator {

        @Override
        public boolean equals(int columnIndex, String first, String second) {
            // A new section begins when the grouping values differ. Two null values count as equal
            // and stay in one section.
            return TextUtils.equals(first, second);
        }

    }


    @Override
    public GQContainer getContainer() {

        // Returns an empty container until a container row has loaded. Only queues and item
        // containers fill it in.
        GQContainer view = new GQContainer();

        if (currentCursor == null) {
            return view;
        }

        // return info for newTaskDialog.
        if (containerType == QUEUE_CONTAINER) {
            // Queue: QueueQuery column 8 is the team key and column 3 the name. New tasks go into
            // this queue at the top level.
            view.teamKey = currentCursor.getString(8);
            view.queueKey = containerKey;
            view.queueName = currentCursor.getString(3);
            view.parentItemKey = null;
            view.parentItemDescription = null;
            view.collaboration = editingAllowed;
        } else if (containerType == ITEM_CONTAINER) {
            // Item container: new tasks become subtasks of this item, in its queue and team.
            view.teamKey = currentCursor.getString(ItemContainerQuery.TEAM_COLUMN_KEY);
            view.queueKey = currentCursor.getString(ItemContainerQuery.ITEM_COLUMN_QUEUE_KEY);
            view.queueName = currentCursor.getString(ItemContainerQuery.QUEUE_COLUMN_NAME);
            view.parentItemKey = containerKey;
            view.parentItemDescription = currentCursor.getString(ItemContainerQuery.ITEM_COLUMN_DESCRIPTION);
            view.collaboration = editingAllowed;

        }

        return view;
    }

}
