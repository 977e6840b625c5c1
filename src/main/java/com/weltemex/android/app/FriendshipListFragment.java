/*
 * Shows the friendships from FriendshipView, sorted by stored row order, in a drag-sortable list.
 * A tap tells the host activity which friendship was picked, and a long press offers an edit
 * screen. A CursorLoader with id 1 feeds the adapter. One ContentObserver, registered on attach
 * for the friendship, queue and shared-queue tables, forces that loader to reload unless a drag is
 * under way, and is unregistered on detach. After a drop, the keys in their new displayed order go
 * to UpdateFriendshipOrdersTask, but only if some row's stored order differs from its new 1-based
 * position. Positions the list reports are turned into cursor positions through the adapter, since
 * dragging reorders rows without moving the cursor.
 */
package com.weltemex.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.weltemex.android.app.adapters.WelteMexSortCursorAdapter;
import com.weltemex.android.app.data.FriendshipTable;
import com.weltemex.android.app.data.FriendshipView;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SharedQueueTable;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.models.GQFriendship;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.tasks.UpdateFriendshipOrdersTask;
import com.weltemex.android.app.util.LogUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.ArrayList;

/**
 * A fragment representing a list of friendships.
 * <p>
 * Activities containing this fragment MUST implement the {@link OnFriendshipSelectedListener}
 * interface.
 */
@SuppressWarnings("deprecation")
public class FriendshipListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ContainerFragment, WelteMexSortCursorAdapter.OnItemDroppedListener  {

	public static final String TAG = LogUtils.makeLogTag(FriendshipListFragment.class);
	/**
	 * This is the same view as getListView(), cast once in onActivityCreated, so the layout's list
	 * must be a DragSortListView.
	 */
	public DragSortListView dragListView;
	public DragSortController dragController;
	public WelteMexSortCursorAdapter adapter;
	public OnFriendshipSelectedListener listener;
	public View rootView;
	
	@Override
	@TargetApi(11)
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The host must be a PanelActivity, or this cast throws.
		PanelActivity activity = (PanelActivity) getActivity();
		
		if (activity.isDualPane()) {
			//tweak the list view for dual-pane mode
			getListView().setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
		}
		registerForContextMenu(getListView());
		
        dragListView = (DragSortListView) getListView();
        
        dragController = new DragSortController(dragListView);
        // Drags start only from the friendship_folder view, as soon as it is touched (ON_DOWN).
        // Sorting is on and swipe removal is off.
        dragController.setDragHandleId(R.id.friendship_folder);
        dragController.setRemoveEnabled(false);
        dragController.setSortEnabled(true);
        dragController.setBackgroundColor(Color.parseColor("#F8F9C7"));
        dragController.setDragInitMode(DragSortController.ON_DOWN);
        dragListView.setFloatViewManager(dragController);
        dragListView.setOnTouchListener(dragController);
        dragListView.setDragEnabled(true);
        
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Rethrown with a message naming the activity, so a host that lacks the interface
			// fails at attach time and not at the first tap.
			listener = (OnFriendshipSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFriendshipSelectedListener");
		}
		ContentResolver cr = activity.getContentResolver();
		// The observer watches descendants of all three URIs, so a change to friendships, queues
		// or shared queues reloads the list.
		cr.registerContentObserver(FriendshipTable.CONTENT_URI, true, friendshipObserver);
		cr.registerContentObserver(QueueTable.CONTENT_URI, true, friendshipObserver);
		cr.registerContentObserver(SharedQueueTable.CONTENT_URI, true, friendshipObserver);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  
	   // The list position is converted to a cursor position through the adapter, because a drag
	   // may have reordered rows without moving them in the cursor.
	   info.position = adapter.getCursorPosition(info.position);
	   Cursor cursor = adapter.getCursor();
	   cursor.moveToPosition(info.position);
	   GQModel selectedFriendship = friendshipFromRow(cursor);
	  
	   switch (item.getItemId()) {
	       case R.id.edit_friendship:
	    	    Intent intent = new Intent(getActivity().getApplicationContext(), EditFriendshipActivity.class);
	    	    // The edit screen receives the friendship as JSON under "friendshipObj".
	    	    intent.putExtra("friendshipObj", selectedFriendship.toJsonString());
	    	    startActivity(intent);
	       return true;
	       
	       default:
	      return super.onContextItemSelected(item);
	       
	   }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loader id 1 must match the id the observer looks up with getLoader.
		getLoaderManager().restartLoader(1, null, this);
		
		// The adapter starts without a cursor and gets one in onLoadFinished. It binds alias and
		// numSharedQueues to the two view ids, pairing fromColumns and toViewIds by index.
		adapter = new WelteMexSortCursorAdapter(this, getActivity().getApplicationContext(),
				R.layout.list_item_friendship, null, fromColumns, toViewIds, 2);
		// The binder declines every column, so the adapter's own binding fills the views.
		adapter.setViewBinder(new NoOpViewBinder());
		setListAdapter(adapter);
		
		//show the options menu
		setHasOptionsMenu(true);

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	  TextView fShipNameView = (TextView) info.targetView.findViewById(R.id.alias);
	  
	  menu.setHeaderTitle(fShipNameView.getText().toString());
	  
	  Drawable icon = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.category_folder);
	  
	  int iconColor = Color.parseColor("#CFCFCF");
	  icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
	  
	  menu.setHeaderIcon(icon);
	  
	  MenuInflater inflater = getActivity().getMenuInflater();
	  inflater.inflate(R.menu.context_menu_friendship, menu);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Sorting ascending by friendship_rowOrder makes displayed position i correspond to stored
		// order i+1, which onItemDropped relies on.
		return new CursorLoader(getActivity(), FriendshipView.CONTENT_URI,
				FriendshipQuery.PROJECTION, null, null, "friendship_rowOrder asc");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_friendship_list, null);
		return rootView;
	}
	
	@Override
	public void onDetach() {
	  super.onDetach();
	  getActivity().getContentResolver().unregisterContentObserver(friendshipObserver);
	}

	//Update friendship row order in the background
	@Override
	public void onItemDropped(int fromPosition, int toPosition) {
		// The adapter gives one cursor position for each list position, in displayed order.
		ArrayList<Integer> reOrderedPosition = adapter.getCursorPositions();
		ArrayList<String> reOrderedList = new ArrayList<String>(reOrderedPosition.size());
		Cursor data = adapter.getCursor();
		boolean orderChanged = false;

		for (int i = 0; i < reOrderedPosition.size(); i++){
			data.moveToPosition(reOrderedPosition.get(i));
			// column 1 is the friendship key
			reOrderedList.add(data.getString(1));			
			
			// compare old friendship rowOrder (column 3) with its new row Order
			if (data.getInt(3) != (i + 1)){
				orderChanged = true;
			}
		}
		
		// A drop that leaves every row at its stored order sends nothing.
		if (orderChanged){
			Bundle b = new Bundle();
			b.putSerializable("friendshipArray", reOrderedList);
			new UpdateFriendshipOrdersTask(getActivity()).execute(b);
		}
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		int newPosition = adapter.getCursorPosition(position);
		
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(newPosition);
		GQFriendship selectedFriendship = friendshipFromRow(cursor);
		// The slide animation is requested and no shared queue is preselected.
		listener.onFriendshipSelected(selectedFriendship, true, null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {
		adapter.swapCursor(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No options items are handled here.
		return false;
	}	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
	  super.onResume();
	  LogUtils.LOGV(TAG, "Resuming Friendship Fragment");
	}
	
	@Override
	public GQContainer getContainer() {
		return new GQContainer();
	}

	public interface FriendshipQuery {
		/**
		 * The column order fixes the indexes used by friendshipFromRow and onItemDropped: 0 _id, 1
		 * key, 2 alias, 3 rowOrder, 4 numSharedQueues.
		 */
		public static final String[] PROJECTION = {"_id", "friendship_key",
			"friendship_alias", "friendship_rowOrder", 
			"numSharedQueues" };
	}
	public interface OnFriendshipSelectedListener {
		public void onFriendshipSelected(GQFriendship selectedFriendship, boolean slide, String toSelectSharedQueue);
	}
	
		/**
		 * Reads the row the cursor is on, so the caller must position the cursor first.
		 */
		public static GQFriendship friendshipFromRow(Cursor cursor){
		  	GQFriendship friend = new GQFriendship();
		  	
		  	friend.id = cursor.getInt(0);
			friend.key = cursor.getString(1);
			friend.alias = cursor.getString(2);
			friend.rowOrder = cursor.getInt(3);
			friend.numSharedQueues = cursor.getInt(4);
			return friend;		
		}
	
	public static final String [] fromColumns = {"friendship_alias",
		"numSharedQueues"
		};
	
	public static final int[] toViewIds = {R.id.alias,
		R.id.numSharedQueues};
	
	public final ContentObserver friendshipObserver = new ContentObserver(new Handler()) {
		  @Override
		  public void onChange(boolean selfChange) {
		   // A change arriving while the fragment is detached is ignored.
		   if (getActivity() == null) {
		    return;
		   }
		   
		   // don't reload while an item is being dragged
		   if (getAdapter(FriendshipListFragment.this).isDragging()) {
		    return;
		   }
		   
		   
		   Loader<Cursor> loader = getLoaderManager().getLoader(1);
		   if (loader != null) {
		    loader.forceLoad();
		   }
		   
		  }
	};
	public static WelteMexSortCursorAdapter getAdapter(FriendshipListFragment queueSelectionFragment){ 
		return queueSelectionFragment.adapter;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
		// The empty view is set only here, once rootView exists and data has arrived.
		getListView().setEmptyView(rootView.findViewById(R.id.empty_list_view));
		adapter.swapCursor(data);
		
	}
	

	/**
	 * Returning false for every column leaves binding to the adapter.
	 */
	public class NoOpViewBinder implements SimpleDragSortCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			return false;
		}
		
	}

}
