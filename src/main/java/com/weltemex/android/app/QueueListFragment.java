/*
 * Shows a drag-sortable list of queues filtered by a category key or a team key, and reports the
 * chosen queue's key to the host activity through OnQueueSelectedListener. onCreate starts up to
 * three cursor loaders: queues, the category row and the account-team row. onLoadFinished puts the
 * queue cursor into the adapter and fills the header from the category or team row. It also turns
 * the team row into GQAccountTeam and GQTeam objects, whose permission checks control the context
 * menu items, the add option and dragging. A content observer registered in onAttach reloads the
 * queue and category loaders when data changes, unless a drag is underway, and a local broadcast
 * receiver reacts to added or deleted queues while the fragment is resumed; dropped rows send the
 * new key order to a background task, and edits go to EditQueueActivity as JSON extras.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.adapters.WelteMexSortCursorAdapter;
import com.weltemex.android.app.data.AccountTeamTable;
import com.weltemex.android.app.data.AccountTeamView;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.CategoryView;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.QueueView;
import com.weltemex.android.app.data.TeamTable;
import com.weltemex.android.app.dialogs.DeleteQueueDialog;
import com.weltemex.android.app.models.GQAccountTeam;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQQueue;
import com.weltemex.android.app.models.GQTeam;
import com.weltemex.android.app.tasks.UpdateQueueOrdersTask;
import com.weltemex.android.app.tasks.UpdateTeamQueueOrdersTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.ArrayList;

/**
 * Serves as the loader callback for all three loader ids and as the drop listener the adapter
 * calls after a drag; most state lives in public fields shared between lifecycle callbacks.
 */
public class QueueListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ContainerFragment, WelteMexSortCursorAdapter.OnItemDroppedListener{
	
	public static final String logTag = LogUtils.makeLogTag(QueueListFragment.class);
	
	/**
	 * Paired with toViewIds by index: queue_name fills the name text, numOpen fills the count
	 * text, and queue_className goes to the queueBox image, which QueueViewBinder tints and which
	 * is also the drag handle.
	 */
	public static final String[] fromColumns = new String[] { "queue_name", "numOpen", "queue_className"};
	public static final int[] toViewIds = new int[] { R.id.queue_name, R.id.numOpen, R.id.queueBox };
	
    /**
     * Argument and saved-state keys read in onCreate; when both category and team keys are given,
     * the queue query filters by category.
     */
    public static final String BUNDLE_CATEGORY_KEY = "categoryKey";
    public static final String BUNDLE_TEAM_KEY = "teamKey";
	public static final String BUNDLE_SELECTED_QUEUE_KEY = "selectedQueueKey";
	public static final String QUEUE_KEY = "queueKey";
	public static final String BUNDLE_BACK_STACK_POSITION="backStackPosition";
	public static final String SELECT_FIRST="selectFirst";
	
	/**
	 * Kept from the category and team loaders so updateHeader can read them; the loaders own these
	 * cursors, so onLoaderReset only drops the references.
	 */
	public Cursor categoryCursor;
	public Cursor teamCursor;
	public String categoryKey, teamKey;
	/**
	 * Key of the highlighted queue: restored from saved state first, otherwise taken from the
	 * arguments, then set on each row click and matched against the queue cursor in
	 * setSelectedQueue.
	 */
	public String selectedQueueKey;
	/**
	 * Back stack index recorded when the fragment is first created, saved across recreation and
	 * handed to popBackStackFrom by the back button.
	 */
	public int backStackPosition;
	/**
	 * Both stay null until the team loader returns a row, and while accountTeam is null every
	 * permission check below lets the action through.
	 */
	public GQTeam team;
	public GQAccountTeam accountTeam;
    public WelteMexSortCursorAdapter adapter;
	public DragSortListView dragListView;
    public DragSortController dragController;
	public OnQueueSelectedListener listener;
	public TextView headerName;
	public ImageView backButton;
	public View rootView;
	
	/*Container Fragment methods*/
	
	@Override
	public GQContainer getContainer() {
		// Returns a new empty container on every call; nothing in this fragment fills it.
		return new GQContainer();
	}
	
	public void handleCategoryClick(View view) {}
	
	/**
	 * Runs after onCreateView, so headerName and backButton are already bound, and it assumes the
	 * host is a PanelActivity. Single choice mode is set only in dual-pane layout, and the
	 * ListView ignores setItemChecked without a choice mode, so setSelectedQueue shows a highlight
	 * only there.
	 */
	@Override
	@TargetApi(11)
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    //Set the AbsListView for a simple listview
        AbsListView listView = (AbsListView) getListView();

        //if Dual pane display then set content to highlight a selected item
        PanelActivity parentActivity = (PanelActivity) getActivity();

    	// Setup the list for a CHOICE_MODE_SINGLE selector
		if (parentActivity.isDualPane()) {
            // Use a generic list selector which switches from a color to transparent depending on the selected state.
            listView.setSelector(R.drawable.list_item_selector);
            // Change the ListView choice mode to CHOICE_MODE_SINGLE.
            ((ListView) listView).setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
		
		if (parentActivity.isDualPane()) {
			getListView().setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
		}
        
        if (parentActivity.isDualPane()){
        	backButton.setVisibility(View.VISIBLE);
        	backButton.setOnClickListener(backClickListener);
        } else {
        	// In single-pane layout the back button is hidden and the header gets a small left
        	// margin in its place.
        	backButton.setVisibility(View.GONE);
        	
	        RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams) headerName.getLayoutParams();
	        rLayoutParams.setMargins(5, 0, 0, 0);
	        headerName.setLayoutParams(rLayoutParams);
        }
        
        //register the context menu with the listview
        this.registerForContextMenu(getListView());
        
        // The layout's list view must be a DragSortListView for this cast to hold.
        dragListView = (DragSortListView) getListView();
        
        // The controller draws the floating row and consumes touches: a drag starts on touch down
        // over the queueBox view, and rows can be reordered but not removed.
        dragController = new DragSortController(dragListView);
        dragController.setDragHandleId(R.id.queueBox);
        dragController.setRemoveEnabled(false);
        dragController.setSortEnabled(true);
        dragController.setDragInitMode(DragSortController.ON_DOWN);

        dragListView.setFloatViewManager(dragController);
        dragListView.setOnTouchListener(dragController);
        // Dragging starts enabled; when the team row loads, onLoadFinished turns it off if the
        // account team lacks the ordering right.
        dragListView.setDragEnabled(true);
	}
	
	/**
	 * Throws ClassCastException at once if the host lacks OnQueueSelectedListener, because row
	 * clicks and the delete broadcast call listener without checking it.
	 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Make sure that container activity implement the callback interface
        try {
        	listener = (OnQueueSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onQueueSelectedListener");
        } 
        
        // Register content observer
        ContentResolver cr = activity.getContentResolver();
        // One observer watches five tables, descendant URIs included, and onDetach unregisters it,
        // so attach and detach must pair up.
        cr.registerContentObserver(QueueTable.CONTENT_URI, true, contentObserver);
        cr.registerContentObserver(CategoryTable.CONTENT_URI, true, contentObserver);
        cr.registerContentObserver(ItemTable.CONTENT_URI, true, contentObserver);
        cr.registerContentObserver(AccountTeamTable.CONTENT_URI, true, contentObserver);
        cr.registerContentObserver(TeamTable.CONTENT_URI, true, contentObserver);
	}
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// The menu position is a list position; after a drag it can differ from the cursor row, so
		// it is mapped before the queue is read.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Map the visible list item 
		int adapterPosition = info.position;
        int cursorPosition = adapter.getCursorPosition(adapterPosition);    
        
        switch (item.getItemId()) {
        case R.id.delete_queue:
            GQQueue deleteQueue = getQueueAtPosition(cursorPosition);
            
            // Check to see if queue is highlighted 
            int checkedPosition = getListView().getCheckedItemPosition();
            
            // Launch Confirm Delete Dialog
            Bundle args = new Bundle();
            args.putString("key", deleteQueue.key);
            args.putString(BUNDLE_CATEGORY_KEY, deleteQueue.categoryKey);
            args.putString(BUNDLE_TEAM_KEY, deleteQueue.teamKey);
            // Sets the flag only when the queue being deleted is the row currently checked; both
            // sides of the comparison are list positions.
            if (checkedPosition == adapterPosition){
            	args.putBoolean("broadcastDelete", true);
            }
            
            DeleteQueueDialog df = DeleteQueueDialog.newInstance(deleteQueue, args);
            df.show(getActivity().getSupportFragmentManager(), null);
        	
            return true;
        case R.id.edit_queue:           
        	// The queue goes to EditQueueActivity as a JSON string, along with the team and
        	// account team when they have loaded.
        	GQModel editQueue = getQueueAtPosition(cursorPosition);
        	// Launch EditQueueActivity
	        Intent editIntent = new Intent(this.getActivity().getApplicationContext(), EditQueueActivity.class);
	     
	        //Add the queue to intent and pass to EditQueueActivity
	        editIntent.putExtra("queueObj", editQueue.toJsonString());
	        
	        //Pass Account Team and Team information
	        if (team!=null){
	        	editIntent.putExtra("teamObj", team.toJsonString());
	        }
	        if (accountTeam!=null){
		        editIntent.putExtra("accountTeamObj", accountTeam.toJsonString());
	        }

	        //Start EditActivity
	        startActivity(editIntent);
        	
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }
	
	/**
	 * Saved state is read before the arguments, so a selection made by clicking survives
	 * recreation over the queue key passed in at creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null){
			selectedQueueKey = savedInstanceState.getString(BUNDLE_SELECTED_QUEUE_KEY);
			backStackPosition = savedInstanceState.getInt(BUNDLE_BACK_STACK_POSITION);
		} else {
			FragmentManager manager = getActivity().getSupportFragmentManager(); 
			// Example: a back stack count of 3 gives backStackPosition 2.
			backStackPosition = manager.getBackStackEntryCount()-1;
		}
		
		if (getArguments() != null){
			categoryKey = getArguments().getString(BUNDLE_CATEGORY_KEY);
			teamKey = getArguments().getString(BUNDLE_TEAM_KEY);
			
			if (selectedQueueKey == null){
				selectedQueueKey = getArguments().getString(BUNDLE_SELECTED_QUEUE_KEY);
			}
		}
		// Loader ids: 1 = category info, 2 = queues, 3 = team info
		getLoaderManager().restartLoader(2, null, this);
		
		// The category and team loaders start only when their key is set, so getLoader can return
		// null for them in contentObserver.
		if (categoryKey != null){
			getLoaderManager().restartLoader(1, null, this);
		}
		if (teamKey != null) {
			getLoaderManager().restartLoader(3, null, this);
		}
		
		//Create a list adapter
        adapter = new WelteMexSortCursorAdapter(this, getActivity().getApplicationContext(), R.layout.list_item_queue, null, fromColumns, toViewIds, 2);
		// The binder handles only the count and class-color columns; queue_name falls through to
		// the adapter's own text binding.
		adapter.setViewBinder(new QueueViewBinder());
		
		//Use the adapter to bind data to the list items
        setListAdapter(adapter);
        
        this.setHasOptionsMenu(true);
	}
	
	/**
	 * When the account team holds neither the edit right nor the delete right, no menu is built at
	 * all.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		//Return if the account team doesn't have the power to edit or delete a queue
		if (accountTeam!=null && 
			!accountTeam.updatingQueuesAuthorized() && !accountTeam.managingQueuesAuthorized()){
			return;
		}
		
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    View targetView = info.targetView;
	    TextView queueName = (TextView) targetView.findViewById(R.id.queue_name);
	    Drawable headerIcon = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.queue_square);
	    headerIcon.setColorFilter(Color.parseColor("#CFCFCF"), PorterDuff.Mode.SRC_ATOP);
	    menu.setHeaderIcon(headerIcon);
	    menu.setHeaderTitle(queueName.getText().toString());
	    // Inflate the menu from xml.
	    getActivity().getMenuInflater().inflate(R.menu.context_menu_queue, menu);
	    
	    // Trace: if updating is denied but managing is allowed, only Edit is removed; if updating
	    // is allowed but managing is denied, only Delete is removed; with no accountTeam both
	    // items stay.
	    if (accountTeam!=null && !accountTeam.updatingQueuesAuthorized()){
	    	menu.removeItem(R.id.edit_queue);
	    }
	    else if (accountTeam!=null && !accountTeam.managingQueuesAuthorized()){
	    	menu.removeItem(R.id.delete_queue);
	    }
	}
	
	
	/* Loader methods */

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// All three queries read views with fixed projections, and the row helpers below read
		// those columns by index, so the projection order must match them.
		String projection[], selection=null, sortOrder=null;
		String[] selectionArgs = null;
		
		switch (loaderId){
		case 2: // queues
			
			projection = QueueViewColumns.queueProjection;
			
			// The category filter takes priority over the team filter. It sorts by category order
			// first, which inside one category leaves queue_rowOrder to decide the order.
			if (categoryKey != null){
				selection = "category_key = ?";
				selectionArgs = new String[] { categoryKey };
	        	sortOrder = "category_rowOrder asc, queue_rowOrder asc";
			} 
			else if (teamKey != null){
				selection = "queue_teamKey = ?";
				selectionArgs = new String[] { teamKey };
	        	sortOrder = "queue_rowOrder asc";
			}

			
			return new CursorLoader(getActivity(), QueueView.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		// Loaders 1 and 3 each select a single row by key and use no sort order.
		case 1: // category info
			projection = CategoryViewColumns.categoryProjection;
        	selection = "category_key =?";
        	selectionArgs = new String[] { categoryKey };

			return new CursorLoader(getActivity(), CategoryView.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        case 3: // team info
			projection = AccountTeamViewColumns.accountTeamProjection;
        	selection = "team_key =?";
        	selectionArgs = new String[] { teamKey };

			return new CursorLoader(getActivity(), AccountTeamView.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		}
		
		// Any other id yields no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int loaderId = loader.getId();
		switch (loaderId){
		case 2:
			// getListView throws IllegalStateException when the fragment's view does not exist
			// yet; in that case the new cursor is not swapped in at all.
			try{
	        	getListView().setEmptyView(rootView.findViewById(R.id.empty_list_view));
				adapter.swapCursor(data);
				// Re-applies the highlight after every reload, since row positions may have
				// changed.
				setSelectedQueue();
			} 
			catch (IllegalStateException e){
				return;
			}
			break;
		case 1:
			categoryCursor = data;
			// Either cursor may arrive first; updateHeader prefers the category name and falls
			// back to the team name.
			updateHeader();
			break;
		case 3:
			teamCursor = data;
			updateHeader();
			// On an empty team result, the earlier accountTeam, team and drag state are kept
			// unchanged.
			if (!teamCursor.moveToFirst()){
				break;
			}
			// Both objects come from the same row: accountTeamFromRow reads columns 1 to 5 and 7,
			// and teamFromRow reads columns 6 to 12.
			accountTeam = accountTeamFromRow(teamCursor);
			team = teamFromRow(teamCursor);
			
			//Manage sort/drag behaviour depending on authorization
			if (accountTeam.orderQueuesAuthorized()){
				dragListView.setDragEnabled(true);
			} else {
				dragListView.setDragEnabled(false);
			}
			break;
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int loaderId = loader.getId();
		switch (loaderId){
		case 2:
			// swapCursor returns the old cursor without closing it, leaving the loader to close
			// its own data.
			adapter.swapCursor(null);
			break;
		case 1:
			categoryCursor = null;
			break;
		case 3:
			teamCursor = null;
			break;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_queue_list, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_add_queue:
            	GQQueue addedQueue = new GQQueue();
            	addedQueue.categoryKey = this.categoryKey;
            	addedQueue.teamKey = this.teamKey;
            	
            	//Launch EditQueueActivity
            	Intent intent = new Intent(this.getActivity().getApplicationContext(),EditQueueActivity.class);
            	intent.putExtra("queueObj", addedQueue.toJsonString());
            	
            	//Pass Team or Account Team Info if applicable
            	if (team!=null){
            		intent.putExtra("teamObj", team.toJsonString());
            	}
            	if (accountTeam!=null){
            		intent.putExtra("accountTeamObj", accountTeam.toJsonString());
            	}
            	startActivity(intent);
                return true;
            default:
            	return false;
        }
    }
	
	/**
	 * A single unregister call drops both action filters registered in onResume.
	 */
	@Override
	public void onPause(){
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		// The add option is hidden when the account team lacks the queue-ordering right; with no
		// account team loaded, it stays.
		if (accountTeam!=null && 
				!accountTeam.orderQueuesAuthorized()){
			menu.removeItem(R.id.menu_add_queue);
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		// Registered here and removed in onPause, so broadcasts reach the list only while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
			      broadcastReceiver, new IntentFilter("addedQueue"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
			      broadcastReceiver, new IntentFilter("deletedQueue"));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putString(BUNDLE_SELECTED_QUEUE_KEY, this.selectedQueueKey);
		outState.putInt(BUNDLE_BACK_STACK_POSITION, backStackPosition);
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // Inflated without a parent; headerName and backButton are bound here for
        // onActivityCreated and updateHeader to use.
        rootView = inflater.inflate(R.layout.fragment_queue_list, null);
        headerName = (TextView) rootView.findViewById(R.id.queue_header_name);
        backButton = (ImageView) rootView.findViewById(R.id.back_button);
		return rootView;
	}
	
	/* Row mapping helpers */

	public static GQAccountTeam accountTeamFromRow(Cursor row){
		
	 // Walks accountTeamProjection with a running index: skip column 0, read columns 1 to 5, skip
	 // team__id at 6, then read team_key at 7.
	 int columnCount = 0;
	 GQAccountTeam accountTeam = new GQAccountTeam();
	 columnCount++; //skip over the junction table _id
	 
	 accountTeam.id = row.getInt(columnCount++);
	 accountTeam.key = row.getString(columnCount++);
	 accountTeam.dateCreated = row.getString(columnCount++);
	 accountTeam.access = row.getString(columnCount++);
	 accountTeam.rowOrder = row.getInt(columnCount++);
	 //skip over the _id column of the nested team
	 columnCount++;
	 accountTeam.teamKey = row.getString(columnCount);
	 
	 return accountTeam;
	}
	@Override
	public void onDetach(){
		super.onDetach();
		getActivity().getContentResolver().unregisterContentObserver(contentObserver);
	}
	@Override
	public void onItemDropped(int from, int to) {
		
		// Each entry is the cursor row now shown at that list slot; the whole order is rebuilt
		// from this instead of using from and to.
		ArrayList<Integer> cursors = adapter.getCursorPositions();
		ArrayList<String> queueKeys = new ArrayList<String>(cursors.size());
		
		boolean moveOccurred = false;
		Cursor cursor = adapter.getCursor();
		// Example: rows with rowOrder 1, 2 and 3, with the last dragged to the top, give positions
		// [2, 0, 1]; slot 0 reads rowOrder 3, not 1, so a move is recorded.
		for (int i=0;i<cursors.size();i++){
			cursor.moveToPosition(cursors.get(i));
			queueKeys.add(cursor.getString(4));
			
			// queue_rowOrder no longer matches the displayed position
			if (cursor.getInt(6)!=i+1){
				moveOccurred = true;
			}
		}
		
		if (moveOccurred){
			// A team list reorders through the team task keyed by teamKey; any other list uses the
			// category task with categoryKey.
			if (teamKey != null){
				Bundle bundle = new Bundle();
				bundle.putString(BUNDLE_TEAM_KEY, teamKey);
				bundle.putSerializable("queueArray", queueKeys);
				new UpdateTeamQueueOrdersTask(getActivity()).execute(bundle);
			}
			else {
				Bundle bundle = new Bundle();
				bundle.putString(BUNDLE_CATEGORY_KEY, categoryKey);
				bundle.putSerializable("queueArray", queueKeys);
				new UpdateQueueOrdersTask(getActivity()).execute(bundle);
			}
		}
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Drag reordering can separate list slots from cursor rows, so the click position is
		// mapped before queue_key is read from column 4.
		int cursorPosition = adapter.getCursorPosition(position);
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(cursorPosition);
		this.selectedQueueKey = cursor.getString(4);
		
		listener.onQueueSelected(this.selectedQueueKey);;
	}
	
	/**
	 * Takes a cursor row position, not a list position, so callers map first, as
	 * onContextItemSelected does.
	 */
	public final GQQueue getQueueAtPosition(int position){
		
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(position);
		
		return queueFromRow(cursor);
		
	}
	
	/**
	 * Reads QueueViewColumns by index: 0 id, 2 category_key, 4 key, 5 name, 6 rowOrder, 7 notes, 8
	 * className, 9 teamKey; columns 1 and 3 are not read here.
	 */
	public final GQQueue queueFromRow(Cursor row){
		 
		GQQueue queue = new GQQueue();
		queue.id = row.getInt(0);
		queue.key = row.getString(4);
		queue.name = row.getString(5);
		queue.categoryKey = row.getString(2);
		queue.className = row.getString(8);
		queue.notes = row.getString(7);
		queue.rowOrder = row.getInt(6);
		queue.teamKey = row.getString(9);
		
		return queue;
	}
	
	
	/**
	 * Builds a team from the team columns of an account team view row
	 */
	
	public static GQTeam teamFromRow(Cursor row){
	 
	 // i reaches 6 before the first read, which is team__id in accountTeamProjection, and ends at
	 // numQueues in column 12.
	 int i=0;
	 GQTeam team = new GQTeam();
	 
	 i++;i++;i++;i++;i++;i++; //start with team table id going past accountrow order
	 
	 team.id = row.getInt(i++);
	 team.key = row.getString(i++);
	 team.dateCreated = row.getString(i++);
	 team.name = row.getString(i++);
	 team.ownerAcctKey = row.getString(i++);
	 // Any non-zero stored value counts as locked.
	 team.tagsLocked = row.getInt(i++)==0?false:true;
	 team.numQueues = row.getInt(i);
	 
	 return team;
	}
	
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		      String action = intent.getAction();
		      if (TextUtils.equals(action, "addedQueue")){
		    	  // After an addedQueue broadcast, scrolls to the last row, at index count minus
		    	  // one.
		    	  getListView().smoothScrollToPosition(getListView().getAdapter().getCount()-1);
		      } else if (TextUtils.equals(action, "deletedQueue")){
		    	  // After a deletedQueue broadcast, the listener gets an empty string in place of
		    	  // a queue key.
		    	  listener.onQueueSelected("");
		      }
		  }
	};
    
	/**
	 * Hides the pager container before popping back to the entry recorded in backStackPosition.
	 */
	public View.OnClickListener backClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	((PanelActivity) getActivity()).setPagerContainerVisibility(View.GONE);
        	LogUtils.LOGV(logTag, "CLICKED ON BACK");
			// The entry at backStackPosition goes too, not just the entries above it.
			((PanelActivity) getActivity()).popBackStackFrom(backStackPosition);
	    }
	};
	
	/**
	 * The Handler made without a looper argument delivers onChange on the thread that constructed
	 * this fragment.
	 */
	public final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Changes that arrive while the fragment has no activity are dropped.
            if (getActivity() == null) {
                return;
            }
            //Don't refresh if the drag functionality is active
            if (adapter.isDragging()){
            	return;
            }
            
            // Refresh the queue info
            Loader<Object> loader = getLoaderManager().getLoader(2);
            if (loader != null) {
                loader.forceLoad();
            }
            
            // Refresh the category info
            Loader<Object> loader2 = getLoaderManager().getLoader(1);
            if (loader2 != null) {
                loader2.forceLoad();
            }
            
        }
    };

    /**
     * Updates the header fields based on changes to underlying data
     */
	public final void updateHeader() {
		// moveToFirst both tests for a row and positions the cursor on it; column 2 is
		// category_name in categoryProjection, and column 9 is team_name in accountTeamProjection.
		if (categoryCursor != null && categoryCursor.moveToFirst()){
			headerName.setText(UIUtils.htmlUnescape(categoryCursor.getString(2)));
		} else if (teamCursor != null && teamCursor.moveToFirst()){
			headerName.setText(UIUtils.htmlUnescape(teamCursor.getString(9)));
		}
		headerName.requestLayout();
	}
	
	public void setSelectedQueue(){
		
		// With no key, nothing is changed, so any earlier check stays.
		if (selectedQueueKey==null) return;
		
		Cursor cursor = adapter.getCursor();
		// Resetting to before the first row makes the loop visit row 0; a key with no match leaves
		// the checked item unchanged.
		cursor.moveToPosition(-1);
		
		//iterate through this cursor to find the item key
		while (cursor.moveToNext()){
			if (TextUtils.equals(cursor.getString(4), selectedQueueKey))
			{
				// The match is a cursor row, so it is mapped back to its list slot before
				// checking.
				int listVisiblePosition = adapter.getListPosition(cursor.getPosition());
				getListView().setItemChecked(listVisiblePosition, true);
				break;
			}
		}
	}
	
    /**
     * Public interface for the callback
     */
    public interface OnQueueSelectedListener{
        /**
         * Called with a queue key on a row click, or with an empty string after a deletedQueue
         * broadcast.
         */
        public void onQueueSelected(String selectedQueueKey);
    }
    
	/**
	 * These indices are read directly by queueFromRow, onItemDropped, onListItemClick and
	 * setSelectedQueue, so reordering this array changes what they read.
	 */
	public interface QueueViewColumns{
		
		public static final String[] queueProjection = new String[] { 
			"_id",
			"numOpen", 
			"category_key",
			"category_name",
			"queue_key", 
			"queue_name", 
			"queue_rowOrder",
			"queue_notes", 
			"queue_className",
			"queue_teamKey"
	    };
	}
	
	public interface CategoryViewColumns{
		
		public static final String[] categoryProjection = new String[] { 
			"_id",
			"category_key", 
			"category_name",
			"numQueues"
	    };
	}
	
	/**
	 * The leading _id is the view's own row id; accountteam__id and team__id are the nested ids
	 * that the row helpers read or skip.
	 */
	public interface AccountTeamViewColumns{
		
		public static final String[] accountTeamProjection = new String[] { 
			"_id",
			"accountteam__id","accountteam_key","accountteam_dateCreated",
			"accountteam_access","accountteam_rowOrder",
			"team__id", "team_key", "team_dateCreated", "team_name",
			"team_ownerAcctKey", "team_tagsLocked", "numQueues"
	    };
	}
 
    public class QueueViewBinder implements SimpleDragSortCursorAdapter.ViewBinder{

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        	
        	// columnIndex is the cursor column: 1 is numOpen and 8 is queue_className in
        	// queueProjection; any other column returns false so the adapter binds it.
        	switch (columnIndex){
        	case 1: TextView textView = (TextView) view;
        			int numOpen = cursor.getInt(columnIndex);
        			// The count is turned into a string because setText with an int would treat it
        			// as a resource id.
        			textView.setText(""+String.valueOf(numOpen));
        			break;
        		
        	case 8: ImageView imageView = (ImageView) view;
        			// Tints the queueBox image with the color Config returns for the queue's class
        			// name.
        			imageView.setColorFilter(Config.getColorForQueueClass(cursor.getString(columnIndex)));
        			break;
        	default: return false;
        	}
        	return true;
        }
    	
    }
}
