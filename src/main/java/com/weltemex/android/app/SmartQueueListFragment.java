/*
 * Shows smart queues, except those whose type is "assignments", in a drag-sortable list filled by
 * cursor loader 3 in rowOrder order. A content observer on four tables forces that loader to
 * reload. Each finished load swaps the cursor into the adapter and checks the row whose key equals
 * mKey. Taps report the row's key and type to the hosting activity, which must implement
 * OnSmartQueueSelectedListener. A drop sends the new key order to UpdateSmartQueueOrdersTask when
 * any stored order no longer matches its place, and a local "deletedQueue" broadcast reports an
 * empty selection.
 */
package com.weltemex.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.adapters.WelteMexSortCursorAdapter;
import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.dialogs.DeleteSmartQueueDialog;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQSmartQueue;
import com.weltemex.android.app.tasks.UpdateSmartQueueOrdersTask;
import com.weltemex.android.app.util.LogUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.ArrayList;

public class SmartQueueListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        ContainerFragment,
        WelteMexSortCursorAdapter.OnItemDroppedListener {

    public interface SmartQueueColumns {
        /**
         * The order of this projection fixes the numeric indexes read everywhere else: 1 is key, 3
         * is rowOrder, 4 is className and 7 is type. Reordering it breaks smartQueueFromRow,
         * onItemDropped, onListItemClick, setSelectedSmartQueue and the view binder together.
         */
        String[] COLUMNS = new String[] {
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
    }
    //===================================================================================
    // Constants
    //===================================================================================

    public static final String TAG = LogUtils.makeLogTag(SmartQueueListFragment.class);
    public static final String SMART_QUEUE_KEY = "smartQueueKey";
    public static final String SELECT_INBOX = "selectInbox";
    /**
     * Used both as the saved-state key and as the argument key that SmartQueuesActivity sets when
     * it creates this fragment.
     */
    public static final String BUNDLE_SELECTED_SMART_QUEUE_KEY = "selectedSmartQueueKey";

    //===================================================================================
    // Static
    //===================================================================================

    public OnSmartQueueSelectedListener listener;
    /**
     * Created in onCreate with no cursor. Code converts list positions with getCursorPosition
     * before it reads a row, because after a drag the row shown at a list position need not be the
     * cursor row with the same index.
     */
    public WelteMexSortCursorAdapter adapter;

    /**
     * Paired by index with TO_VIEWS: name goes into the smart_queue_name text and className into
     * smart_queue_box, which SmartQueueViewBinder handles itself as column index 4.
     */
    public static final String[] FROM_COLUMNS = {
                    "name",
                    "className"
    };

    public static final int[] TO_VIEWS = {
                    R.id.smart_queue_name,
                    R.id.smart_queue_box
    };

    public View rootView;
    /**
     * Key of the queue to show as checked. It is filled from saved state, from the arguments, from
     * a tap or from reloadSmartQueues; while it is null no row is checked.
     */
    public String mKey;

    //===================================================================================
    // Interface
    //===================================================================================

    public interface OnSmartQueueSelectedListener {
        void onSmartQueueSelected(String key, String type);
    }

    @Override
    public GQContainer getContainer() {
        // Returns a new, empty container on every call.
        return new GQContainer();
    }

    //===================================================================================
    // Fragment lifecycle override
    //===================================================================================

    @TargetApi(11)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView;
	    listView = getListView();
        PanelActivity container = (PanelActivity) getActivity();

        // In dual-pane mode, single-choice mode is what lets setSelectedSmartQueue highlight a row
        // through setItemChecked. mHeader is already set here because onCreateView runs before
        // onActivityCreated.
        if (container.isDualPane()) {
            listView.setSelector(R.drawable.list_item_selector);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mHeader.setVisibility(View.VISIBLE);
        } else {
            mHeader.setVisibility(View.GONE);
        }

	    if (container.isDualPane()) {
		    getListView().setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
	    }

	    registerForContextMenu(getListView());

        // The cast needs the layout's list to be a DragSortListView. Drags start only from the
        // smart_queue_box view, and rows can be sorted but not removed.
        mDslv = (DragSortListView) getListView();
        mController = new DragSortController(mDslv);
        mController.setDragHandleId(R.id.smart_queue_box);
        mController.setRemoveEnabled(false);
        mController.setSortEnabled(true);
        mController.setBackgroundColor(Color.parseColor("#CFCFCF"));
        mController.setDragInitMode(0);

        // The same controller both draws the floating row and takes the list's touch events, so a
        // drag can start from the handle.
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        mDslv.setDragEnabled(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Check that the activity is using the interface
        try {
            listener = (OnSmartQueueSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSmartQueueSelectedListener");
        }

            // Descendant URIs are included, so a change anywhere under these four tables reaches
            // the observer. The single observer is unregistered from all of them in onDetach.
            ContentResolver contentResolver = activity.getContentResolver();
            contentResolver.registerContentObserver(SmartQueueTable.CONTENT_URI, true, observer);
            contentResolver.registerContentObserver(ItemTable.CONTENT_URI, true, observer);
            contentResolver.registerContentObserver(QueueTable.CONTENT_URI, true, observer);
            contentResolver.registerContentObserver(AssignmentTable.CONTENT_URI, true, observer);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // This item carries its own intent and needs no row, so it is handled before the menu info
        // is read.
        if(item.getItemId() == R.id.edit_smart_queue_special) {
            getActivity().startActivity(item.getIntent());
            return true;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int cursorPos;
        switch (item.getItemId()) {

            case R.id.edit_smart_queue:
                // The long-pressed list position is turned into a cursor row, and the queue is
                // then rebuilt from that row.
                cursorPos = adapter.getCursorPosition(info.position);
                int checkedCursorPos = getListView().getCheckedItemPosition();
                GQModel selectedSmartQueue = getSmartQueueAt(cursorPos);
                Intent intent = new Intent(getActivity().getApplicationContext(), EditSmartQueueActivity.class);
                // The whole queue travels to the editor as a JSON string under "smartQueueObj".
                intent.putExtra("smartQueueObj", selectedSmartQueue.toJsonString());
                startActivity(intent);
                return true;

            case R.id.delete_smart_queue:
                cursorPos = adapter.getCursorPosition(info.position);
                checkedCursorPos = getListView().getCheckedItemPosition();
                GQSmartQueue smartQueue = getSmartQueueAt(cursorPos);
                Bundle bundle = new Bundle();
                bundle.putString("key", smartQueue.key);
                // The dialog gets "broadcastDelete" only when the long-pressed position is the
                // list's checked position, that is, when the queue being deleted is the one now
                // selected.
                if(checkedCursorPos == info.position){
                    bundle.putBoolean("broadcastDelete", true);
                }
                DeleteSmartQueueDialog.newInstance(smartQueue, bundle).show(getActivity().getSupportFragmentManager(), null);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Moves the adapter's cursor, so it is left on pos afterwards. It needs a loaded cursor and a
     * valid row; with no cursor yet it throws.
     */
    public final GQSmartQueue getSmartQueueAt(int pos) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(pos);
        return smartQueueFromRow(cursor);
    }


    /**
     * Reads all thirteen columns by index in the order of SmartQueueColumns.COLUMNS.
     */
    private GQSmartQueue smartQueueFromRow(Cursor cursor) {
        GQSmartQueue newSmartQueue = new GQSmartQueue();
        newSmartQueue.id = cursor.getInt(0);
        newSmartQueue.key = cursor.getString(1);
        newSmartQueue.name = cursor.getString(2);
        newSmartQueue.rowOrder = cursor.getInt(3);
        newSmartQueue.className = cursor.getString(4);
        newSmartQueue.notes = cursor.getString(5);
        newSmartQueue.tagJoinType = cursor.getString(6);
        newSmartQueue.type = cursor.getString(7);
        newSmartQueue.filters = cursor.getString(8);
        newSmartQueue.grouping = cursor.getString(9);
        newSmartQueue.sorting = cursor.getString(10);
        newSmartQueue.searchQuery = cursor.getString(11);
        newSmartQueue.defaultFilter = cursor.getString(12);
        return newSmartQueue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved key is restored on recreation; otherwise a key from the arguments is used.
        if (savedInstanceState != null) {
            mKey = savedInstanceState.getString(BUNDLE_SELECTED_SMART_QUEUE_KEY);
        }

        // Arguments are read only on first creation, so a key restored from saved state is not
        // overwritten by the key the fragment was first opened with.
        if(savedInstanceState == null && getArguments() != null){
            String argsKey = getArguments().getString(BUNDLE_SELECTED_SMART_QUEUE_KEY);
            if (argsKey != null) {
                mKey = argsKey;
            }
        }

            // Restarting rather than initialising discards any earlier load of id 3 and builds the
            // query again through onCreateLoader.
            getLoaderManager().restartLoader(3, null, SmartQueueListFragment.this);

        // The adapter starts with no cursor; onLoadFinished swaps one in. Passing this makes the
        // fragment the adapter's drop listener.
        adapter = new WelteMexSortCursorAdapter(this, getActivity().getApplicationContext(), R.layout.list_item_smart_queue, null, FROM_COLUMNS, TO_VIEWS, 2);
        adapter.setViewBinder(new SmartQueueViewBinder());
        setListAdapter(adapter);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu title is taken from the long-pressed row's name view.
        TextView name = (TextView) info.targetView.findViewById(R.id.smart_queue_name);
        menu.setHeaderTitle(name.getText().toString());
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_smart_queue, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String accountKey = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext()).key;
        CursorLoader loader = null;

        // Only id 3 builds a loader; any other id returns null. The IS NULL test is needed because
        // in SQL a NULL type makes "type != 'assignments'" not true, which would hide untyped
        // queues.
        switch (id) {
            case 3:
                loader = new CursorLoader(
                        getActivity(),
                        SmartQueueTable.CONTENT_URI,
                        SmartQueueColumns.COLUMNS,
                        "type IS NULL OR type != 'assignments'",
                        null,
                        "rowOrder ASC"
                );
                break;
        }

        return loader;
    }

    public TextView mHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view becomes the fragment's root.
        rootView = inflater.inflate(R.layout.fragment_smart_queue_list, null);
        mHeader = (TextView) rootView.findViewById(R.id.smart_queue_header);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ContentResolver resolver = getActivity().getContentResolver();
        resolver.unregisterContentObserver(observer);
    }

    //===================================================================================
    // List Item Click Methods
    //===================================================================================

    public DragSortListView mDslv;
    public DragSortController mController;

    @Override
    public void onItemDropped(int initialPos, int newPos) {
        // getCursorPositions lists, for each list position in order, the cursor row now shown
        // there. For example, with rowOrder 1, 2 and 3 and the first row dragged to the end, the
        // list is [1, 2, 0]. The row at index 0 has rowOrder 2, which is not 1, so the keys go out
        // in their new order. When every rowOrder already equals i+1, no task runs.
        ArrayList<Integer> originalPositions = adapter.getCursorPositions();
        int numPositions = originalPositions.size();
        ArrayList<String> smartQueueKeys = new ArrayList<String>(numPositions);
        Cursor cursor = adapter.getCursor();
        boolean needsUpdate = false;
        for(int i = 0; i < numPositions; i++){
            int pos = originalPositions.get(i);
            cursor.moveToPosition(pos);
            smartQueueKeys.add(cursor.getString(1));

            // Once a mismatch is found the check stops, but the loop still collects every key,
            // because the task needs the full order.
            if(!needsUpdate && cursor.getInt(3) != i+1){
                needsUpdate = true;
            }
        }
        if(needsUpdate){
            Bundle bundle = new Bundle();
            // The complete key list, in display order, is sent under "smartQueueArray".
            bundle.putSerializable("smartQueueArray", smartQueueKeys);
            UpdateSmartQueueOrdersTask updateSmartQueueOrdersTask = new UpdateSmartQueueOrdersTask(getActivity());
            updateSmartQueueOrdersTask.execute(bundle);

        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
	    int cursorPos = adapter.getCursorPosition(position);
	    
	    Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(cursorPos);

        String key = cursor.getString(1);
        // The key is remembered so the next load checks the same queue again.
        mKey = key;
        String type = cursor.getString(7);
        listener.onSmartQueueSelected(key, type);
    }

    //===================================================================================
    // Loader Callbacks
    //===================================================================================

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // getListView throws IllegalStateException when the fragment's view does not exist; the
        // load is then dropped without swapping the cursor in.
        switch (loader.getId()) {
            case 3:
                try {
                    getListView().setEmptyView(rootView.findViewById(R.id.empty_list_view));
                } catch (IllegalStateException e) {
                    return;
                }
                break;
        }

        switch (loader.getId()) {
            case 3:
                adapter.swapCursor(cursor);
                break;
        }

        // With no rows, no selection is applied.
        if (!cursor.moveToFirst()) {
            return;
        }

        // This runs after the swap, because setSelectedSmartQueue reads the adapter's cursor.
        setSelectedSmartQueue();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        switch (loader.getId()) {
            case 3:
                // Releases the adapter's reference before the loader discards the cursor.
                adapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in onResume and removed here, so deletions are reported only
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("deletedQueue"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the checked key so onCreate can restore it after recreation.
        outState.putString(BUNDLE_SELECTED_SMART_QUEUE_KEY, mKey);
        super.onSaveInstanceState(outState);
    }

    /**
     * The key is set before the restart, so the load that finishes next checks this queue.
     */
    public void reloadSmartQueues(String key) {
        mKey = key;
        restartLoader();
    }

    public void restartLoader() {
        getLoaderManager().restartLoader(3, null, this);
    }

    /**
     * Scans the adapter's cursor from the top and checks the first row whose key equals mKey. If
     * no row matches, the list's checked state is left as it was.
     */
    public void setSelectedSmartQueue() {

        if (mKey == null) {
            return;
        }

        Cursor cursor = adapter.getCursor();

        if (cursor == null || cursor.isClosed()) {
            return;
        }

        // Rewinding to -1 makes the first moveToNext land on row 0.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {

            String key = cursor.getString(1);

            if (TextUtils.equals(key, mKey)) {
                getListView().setItemChecked(cursor.getPosition(), true);
                return;
            }
        }
    }

    //===================================================================================
    // Data Accessor Methods
    //===================================================================================


    public class SmartQueueViewBinder implements SimpleDragSortCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            // Only column 4, className, is bound here; returning false for any other column leaves
            // it to the adapter's default binding. A row of type "search" gets the saved-search
            // icon and any other type the square; either is tinted with the colour Config gives
            // for the className.
            switch (columnIndex) {

                case 4:
                    if (TextUtils.equals(cursor.getString(7), "search")) {
                        ((ImageView) view).setImageResource(R.drawable.saved_search_box);
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.queue_square);
                    }
                    String classname = cursor.getString(columnIndex);
                    ((ImageView) view).setColorFilter(Config.getColorForQueueClass(classname));
                    return true;

                default:
                    return false;
            }
        }
    }


    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reports empty key and type. SmartQueuesActivity treats this as a non-search queue
            // and selects container type 4 with an empty key.
            if (TextUtils.equals(intent.getAction(), "deletedQueue")) {
                listener.onSmartQueueSelected("", "");
            }
        }
    };

    //===================================================================================
    // Content Observer Callback
    //===================================================================================


    public final ContentObserver observer = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {

            // The callback can arrive after the fragment is detached, when there is no activity
            // and no loader manager to use.
            if (getActivity() == null) {
                return;
            }

            // Reloading during a drag would replace the cursor under the rows being moved, so
            // changes are ignored until the drop.
            if (adapter.isDragging()) {
                return;
            }

            // forceLoad reruns the existing query without recreating the loader, and the result
            // arrives in onLoadFinished.
            Loader<Cursor> loader = getLoaderManager().getLoader(3);

            if (loader != null) {
                loader.forceLoad();
            }
        }
    };
}
