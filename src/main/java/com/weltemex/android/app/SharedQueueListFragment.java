/*
 * Shows the shared queues of one friendship as a drag-sortable list and reports taps to the
 * hosting activity. A CursorLoader with id 1 queries SharedQueueView, filtered by the friendship
 * key from the fragment arguments and sorted by row order. Its cursor feeds
 * WelteMexSortCursorAdapter, whose view binder fills in the open count and colors the queue box. A
 * ContentObserver on four tables forces a reload unless a drag is under way. After a drop, the new
 * order is compared with the stored row orders, and if they differ UpdateSharedQueueOrdersTask
 * saves the reordered keys.
 */
package com.weltemex.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.weltemex.android.app.adapters.WelteMexSortCursorAdapter;
import com.weltemex.android.app.data.FriendshipTable;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SharedQueueTable;
import com.weltemex.android.app.data.SharedQueueView;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.models.GQFriendship;
import com.weltemex.android.app.tasks.UpdateSharedQueueOrdersTask;
import com.weltemex.android.app.util.LogUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.ArrayList;

public class SharedQueueListFragment extends ListFragment implements
    LoaderManager.LoaderCallbacks<Cursor>, ContainerFragment, WelteMexSortCursorAdapter.OnItemDroppedListener {
  /**
   * The hosting activity must implement this; onAttach enforces it by casting the activity and
   * rethrowing a ClassCastException with a message when it does not.
   */
  public interface OnSharedQueueSelectedListener {
    public void onSharedQueueSelected(String queueKey, boolean collaboration, String sharedQueueKey);
  }

  /**
   * The column indices used throughout this class (2 key, 3 collaboration, 4 row order, 7 queue
   * key, 10 class name) depend on this exact order, so inserting a column shifts all of them.
   */
  public interface SharedQueueColumns {
    public static final String[] COLUMNS = { "_id", "numOpen",
        "sharedqueue_key", "sharedqueue_collaboration", "sharedqueue_rowOrder",
        "friendship_key", "friendship_alias", "queue_key", "queue_name",
        "queue_notes", "queue_className" };
  }

  /**
   * columnIndex is the cursor column being bound. It returns true when the view has been set here,
   * and false to let the adapter's default text binding handle the other mapped columns.
   */
  public class CursorViewBinder implements SimpleDragSortCursorAdapter.ViewBinder {
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
      switch (columnIndex) {
      // Index 10 is bound to the queueBox image, which is tinted with the color that Config gives
      // for the class name rather than set as text.
      case 10: // queue_className
        ((ImageView) view).setColorFilter(Config.getColorForQueueClass(cursor.getString(columnIndex)));
        return true;
      // Index 1 is read as an int so the count is shown as a number, e.g. a stored 3 becomes the
      // text "3".
      case 1: // numOpen
        ((TextView) view).setText("" + String.valueOf(cursor.getInt(columnIndex)));
        return true;
      }
      return false;
    }
  }

  public static final String TAG = LogUtils.makeLogTag(SharedQueueListFragment.class);
  public static final String BUNDLE_CURRENT_FRIENDSHIP = "currentCategory";
  public static final String BUNDLE_SELECTED_SHARED_QUEUE_KEY = "selectedQueueKey";
  public static final String BUNDLE_BACK_STACK_POSITION = "backStackPosition";
  /**
   * Each name lines up with the view id at the same index in TO_VIEW_IDS; for example, queue_name
   * goes to R.id.queue_name.
   */
  public static final String[] FROM_COLUMNS = { "queue_name", "numOpen", "queue_className", };
  public static final int[] TO_VIEW_IDS = { R.id.queue_name, R.id.numOpen, R.id.queueBox };

  public WelteMexSortCursorAdapter mAdapter;
  public DragSortController mController;
  public DragSortListView mDslv;
  public OnSharedQueueSelectedListener mListener;
  public GQFriendship mSelectedFriendship = null;
  public TextView mAliasView;
  public String mSelectedSharedQueueKey;
  public ImageView mBackButton;
  public int mBackStackPosition;

  /**
   * One observer is registered on four tables, so a change to items, queues, friendships or shared
   * queues reloads this list.
   */
  public final ContentObserver mObserver = new ContentObserver(new Handler()) {
    @Override
    public void onChange(boolean selfChange) {
      if (getActivity() == null) {
        return;
      }
      // Reloading during a drag would swap the cursor under the item being moved. The reload is
      // skipped instead, and the order task started after the drop changes the data, which
      // triggers the observer again.
      if (mAdapter.isDragging()) {
        return;
      }
      // Id 1 must match the id passed to restartLoader in onCreate; with no loader under that id,
      // nothing is reloaded.
      Loader<Cursor> loader = getLoaderManager().getLoader(1);

      if (loader != null) {
        loader.forceLoad();
      }
    }
  };

  public BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      intent.getAction();
    }
  };

  /**
   * mBackStackPosition is the back stack index recorded when this fragment was created, so the
   * back button pops back to that entry.
   */
  public View.OnClickListener mBackClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      ((PanelActivity) getActivity()).setPagerContainerVisibility(View.GONE);

      ((PanelActivity) getActivity()).popBackStackFrom(mBackStackPosition);
    }
  };

  @Override
  public GQContainer getContainer() {
    return new GQContainer();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ListView lv = getListView();
    PanelActivity activity = (PanelActivity) getActivity();

    // In dual pane mode the list keeps a single checked row with a visible selector, which
    // setSelectedSharedQueue uses to highlight the current queue.
    if (activity.isDualPane()) {
      lv.setSelector(R.drawable.list_item_selector);
      lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    if (activity.isDualPane()) {
      getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
    }

    if (activity.isDualPane()) {
      mBackButton.setVisibility(View.VISIBLE);
      mBackButton.setOnClickListener(mBackClickListener);
    } else {
      mBackButton.setVisibility(View.GONE);

      // Without the back button, the alias view's left margin is reduced to 5 so it sits near the
      // edge.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAliasView.getLayoutParams();
      params.setMargins(5, 0, 0, 0);

      mAliasView.setLayoutParams(params);
    }

    getListView().setEmptyView(getActivity().findViewById(R.id.empty_list_view));

    registerForContextMenu(getListView());

    // The cast assumes fragment_shared_queue_list uses a DragSortListView as its list; the
    // controller then turns touches on the queue box into drags.
    mDslv = (DragSortListView) getListView();
    mController = new DragSortController(mDslv);
    mController.setDragHandleId(R.id.queueBox);
    mController.setRemoveEnabled(false);
    mController.setSortEnabled(true);
    // Drags start as soon as the handle is pressed, and removal is turned off, so rows can only be
    // reordered.
    mController.setDragInitMode(DragSortController.ON_DOWN);

    mDslv.setFloatViewManager(mController);
    mDslv.setOnTouchListener(mController);
    mDslv.setDragEnabled(true);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      mListener = (OnSharedQueueSelectedListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement onSharedQueueSelectedListener");
    }

    // These registrations are undone in onDetach, which unregisters the same observer object.
    ContentResolver contentResolver = activity.getContentResolver();
    contentResolver.registerContentObserver(SharedQueueTable.CONTENT_URI, true, mObserver);
    contentResolver.registerContentObserver(QueueTable.CONTENT_URI, true, mObserver);
    contentResolver.registerContentObserver(FriendshipTable.CONTENT_URI, true, mObserver);
    contentResolver.registerContentObserver(ItemTable.CONTENT_URI, true, mObserver);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A restored key takes priority over the one in the arguments; the null check further down
    // keeps the argument from overwriting it.
    if (savedInstanceState != null) {
      mSelectedSharedQueueKey = savedInstanceState.getString(BUNDLE_SELECTED_SHARED_QUEUE_KEY);
      mBackStackPosition = savedInstanceState.getInt(BUNDLE_BACK_STACK_POSITION);
    } else {
      // On a fresh start this is the index of the back stack's top entry. With an empty back stack
      // it becomes -1.
      mBackStackPosition = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
    }

    if (getArguments() != null) {
      Gson gson = new Gson();

      // The friendship arrives as a JSON string and is parsed with Gson; its key filters the
      // loader query and its alias labels the header.
      mSelectedFriendship = gson.fromJson(getArguments().getString(BUNDLE_CURRENT_FRIENDSHIP),
          GQFriendship.class);

      if (mSelectedSharedQueueKey == null) {
        mSelectedSharedQueueKey = getArguments().getString(BUNDLE_SELECTED_SHARED_QUEUE_KEY);
      }
    }

    // This runs after mSelectedFriendship is set, because onCreateLoader reads it to build the
    // selection.
    getLoaderManager().restartLoader(1, null, this);

    // The adapter starts with no cursor. onLoadFinished supplies one, and the fragment is passed
    // so the adapter can call onItemDropped.
    mAdapter = new WelteMexSortCursorAdapter(this, getActivity().getApplicationContext(),
        R.layout.list_item_shared_queue, null, FROM_COLUMNS, TO_VIEW_IDS,
        SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    mAdapter.setViewBinder(new CursorViewBinder());
    setListAdapter(mAdapter);
    setHasOptionsMenu(true);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    String selection = null;
    String[] selectionArgs = null;

    // With no friendship the query has no selection and lists every shared queue in the view.
    if (mSelectedFriendship != null) {
      selection = "friendship_key = ?";
      selectionArgs = new String[] { String.valueOf(mSelectedFriendship.key) };
    }

    String sort = "sharedqueue_rowOrder asc";

    CursorLoader loader = new CursorLoader(getActivity(), SharedQueueView.CONTENT_URI,
        SharedQueueColumns.COLUMNS, selection, selectionArgs, sort);

    return loader;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is inflated without a parent, so root layout params from the XML are not applied
    // against the container.
    View view = inflater.inflate(R.layout.fragment_shared_queue_list, null);

    mAliasView = (TextView) view.findViewById(R.id.friendship_alias);

    if (mSelectedFriendship != null) {
      mAliasView.setText(mSelectedFriendship.alias);
    }

    mBackButton = (ImageView) view.findViewById(R.id.back_button);

    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();

    getActivity().getContentResolver().unregisterContentObserver(mObserver);
  }

  @Override
  public void onItemDropped(int from, int to) {
    // The adapter keeps a list position to cursor position mapping; after a drop, positions lists
    // the cursor rows in their new visible order.
    ArrayList<Integer> positions = mAdapter.getCursorPositions();

    int foundMismatch = 0;
    int size = positions.size();
    ArrayList<String> rows = new ArrayList<String>(size);
    int current = 0;
    int rowNum = 0;

    Cursor cursor = mAdapter.getCursor();

    // Each step records the shared queue key in display order and checks its stored row order
    // against its 1-based slot. For example, if the rows were ordered 1,2,3 and the first two were
    // swapped, positions becomes [1,0,2]; the first visible row then has stored order 2 where 1 is
    // expected, which flags a mismatch.
    while (current < size) {
      cursor.moveToPosition(positions.get(current));
      // column 2: sharedqueue_key
      String sharedQueueKey = cursor.getString(2);
      rows.add(sharedQueueKey);
      // column 4: sharedqueue_rowOrder
      rowNum = cursor.getInt(4);

      if (rowNum != ++current) {
        foundMismatch = 1;
      }
    }

    // The task runs only if at least one row is out of place. It gets the friendship key and the
    // full ordered key list.
    if (foundMismatch != 0) {
      Bundle[] params = { new Bundle() };
      params[0].putString("friendshipKey", mSelectedFriendship.key);
      params[0].putSerializable("sharedQueueArray", rows);

      new UpdateSharedQueueOrdersTask(getActivity()).execute(params);
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The clicked list position is mapped through the adapter, because after a drag the visible
    // order may differ from the cursor order.
    int cursorPosition = mAdapter.getCursorPosition(position);
    Cursor cursor = mAdapter.getCursor();
    cursor.moveToPosition(cursorPosition);

    // column 2: sharedqueue_key
    mSelectedSharedQueueKey = cursor
        .getString(2);

    // column 7: queue_key
    String queueKey = cursor
        .getString(7);
    // column 3: sharedqueue_collaboration
    boolean collaboration = cursor
        .getInt(3) == 1;

    mListener.onSharedQueueSelected(queueKey, collaboration,
        mSelectedSharedQueueKey);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    mAdapter.swapCursor(null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // After each load or reload, the checked row is reapplied, because the new cursor may put the
    // selected key at a different position.
    mAdapter.swapCursor(data);

    setSelectedSharedQueue();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The selected key and the back stack position are written here.
    outState.putString(BUNDLE_SELECTED_SHARED_QUEUE_KEY, mSelectedSharedQueueKey);
    outState.putInt(BUNDLE_BACK_STACK_POSITION, mBackStackPosition);

    super.onSaveInstanceState(outState);
  }

  public void setSelectedSharedQueue() {
    if (mSelectedSharedQueueKey == null) {
      return;
    }

    Cursor cursor = mAdapter.getCursor();
    // Rewinding to -1 makes the first moveToNext land on row 0, whatever position earlier code
    // left the cursor at.
    cursor.moveToPosition(-1);

    while (cursor.moveToNext()) {
      // column 2: sharedqueue_key
      if (TextUtils.equals(cursor.getString(2), mSelectedSharedQueueKey)) {
        // The matched cursor position is turned back into a list position before checking the row,
        // the opposite of the mapping used in onListItemClick.
        getListView().setItemChecked(mAdapter.getListPosition(cursor.getPosition()), true);
        break;
      }
    }
  }
}
