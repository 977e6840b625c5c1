/*
 * Shows the current account's teams as a drag-sortable list, backed by a cursor loader over the
 * account-team view, and reports taps to the host activity through OnTeamSelectedListener. Loader
 * 1 is started in onCreate, and onLoadFinished swaps its cursor into the adapter. A content
 * observer, registered from onAttach to onDetach, forces a reload when team, account-team or queue
 * data change. Drag setup in onActivityCreated lets the user reorder rows, and onItemDropped then
 * starts an update task only when the shown order differs from the stored row orders. The row
 * helpers read fixed column indexes, so they depend on the projection order.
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
import android.net.Uri;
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
import com.weltemex.android.app.data.AccountTeamTable;
import com.weltemex.android.app.data.AccountTeamView;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.TeamTable;
import com.weltemex.android.app.dialogs.TeamsNotAllowedDialog;
import com.weltemex.android.app.models.GQAccountTeam;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQTeam;
import com.weltemex.android.app.tasks.UpdateAccountTeamOrdersTask;
import com.weltemex.android.app.util.LogUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.ArrayList;

public class TeamListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, ContainerFragment, WelteMexSortCursorAdapter.OnItemDroppedListener {
	
	public static final String LOG_TAG = LogUtils.makeLogTag(TeamListFragment.class);
	/**
	 * Set in onAttach from the host activity; onListItemClick calls it for each tap on a row when
	 * the account allows teams.
	 */
	public OnTeamSelectedListener teamSelectedListener;
	
	/**
	 * Paired by index with toViewIds: team_name fills teamName and numQueues fills teamNumQueues.
	 */
	public static final String[] fromColumns = {
        	"team_name",
        	"numQueues"
        };
	
	public static final int[] toViewIds = {
		R.id.teamName,
		R.id.teamNumQueues
	};
	
	public WelteMexSortCursorAdapter adapter;
	
	public View rootView;
	
	public DragSortListView dl;
	public DragSortController dragController;
	
	/**
	 * Returns a new, empty container on each call.
	 */
	@Override
	public GQContainer getContainer() { return new GQContainer(); }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so nothing is attached here; the view is kept so onLoadFinished
		// can find the empty-list view.
		rootView = inflater.inflate(R.layout.fragment_team_list, null);
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts loader 1 afresh; the content observer and onItemDropped rely on this loader id
		// and on the cursor it delivers through onLoadFinished.
		getLoaderManager().restartLoader(1, null, this);
		// The adapter has no cursor until the first load finishes; this fragment is passed in and
		// implements the adapter's drop listener interface.
		adapter = new WelteMexSortCursorAdapter(this, getActivity().getApplicationContext(),
				R.layout.list_item_team, null, fromColumns, toViewIds, 2);
		// This binder returns false for every column, leaving each view to the adapter's default
		// binding.
		adapter.setViewBinder(new NullViewBinder());
    	setListAdapter(adapter);
		setHasOptionsMenu(true);
	}
	
	@TargetApi(11)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a PanelActivity.
        if (((PanelActivity)getActivity()).isDualPane()) {
            // Put the list scrollbar on the left in dual-pane mode.
            getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        }
		registerForContextMenu(getListView());
		// Dragsort
		dl = (DragSortListView) getListView();
        dragController = new DragSortController(dl);
        // Drags start only from a row's team folder icon, and ON_DOWN begins the drag on touch
        // down rather than after a long press.
        dragController.setDragHandleId(R.id.team_folder);
        // Rows can be reordered but not removed.
        dragController.setRemoveEnabled(false);
        dragController.setSortEnabled(true);
        dragController.setBackgroundColor(Color.parseColor("#F8F9C7"));
        dragController.setDragInitMode(DragSortController.ON_DOWN);
        dl.setFloatViewManager(dragController);
        dl.setOnTouchListener(dragController);
        dl.setDragEnabled(true);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// After a drag, list positions and cursor rows can differ, so the position is mapped
		// through the adapter before the cursor moves. Example: if the first row was dragged to
		// third place, list position 2 maps to cursor position 0.
		int cursorPosition = adapter.getCursorPosition(adapterMenuInfo.position);
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(cursorPosition);
        GQAccountTeam accountTeam = accountTeamFromRow(cursor);
        // Without renaming rights nothing is added to the menu, so no context menu appears.
        if (!accountTeam.renamingAuthorized()) return;
        
        menu.setHeaderTitle( ((TextView)adapterMenuInfo.targetView.findViewById(R.id.teamName)).getText().toString() );
        Drawable icon = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.team_folder);
        icon.setColorFilter(Color.parseColor("#CFCFCF"), PorterDuff.Mode.SRC_ATOP);
        menu.setHeaderIcon(icon);

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_team, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Overwrites the menu info's list position with the cursor position, so later code reading
		// this object sees the cursor index.
		adapterMenuInfo.position = adapter.getCursorPosition(adapterMenuInfo.position);
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(adapterMenuInfo.position);
        GQModel team = teamFromRow(cursor);
        GQAccountTeam accountTeam = accountTeamFromRow(cursor);
        // Returns false without handling the item when the row lacks renaming rights.
        if (!accountTeam.renamingAuthorized()) return false;
        
		switch (item.getItemId()) {
			case R.id.edit_team: 
				final Intent editIntent = new Intent(getActivity().getApplicationContext(), EditTeamActivity.class);
				// The edit screen receives the whole team as a JSON string.
				editIntent.putExtra("teamObj", team.toJsonString());
				startActivity(editIntent);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Accounts without team access get a dialog instead of the queue list, and the tap goes no
		// further.
		if (!WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext()).teamsAllowed()) {
			final TeamsNotAllowedDialog dialog = TeamsNotAllowedDialog.newInstance();
			dialog.show(getActivity().getSupportFragmentManager(), null);
			return;
		}
		int cursorPosition = adapter.getCursorPosition(position);
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(cursorPosition);
        GQTeam team = teamFromRow(cursor);
        GQAccountTeam accountTeam = accountTeamFromRow(cursor);
		// Passes no queue key, so the host opens the team's queue list animated and with no queue
		// preselected.
		teamSelectedListener.onTeamSelected(team, accountTeam, true, null);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here at attach time with a
			// descriptive ClassCastException.
			teamSelectedListener = (OnTeamSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnTeamSelectedListener");
		}
		
		ContentResolver resolver = activity.getContentResolver();
        // Passing true also reports changes to URIs beneath each table's content URI; all three
        // registrations share one observer.
        resolver.registerContentObserver(TeamTable.CONTENT_URI, true, contentObserver);
        resolver.registerContentObserver(AccountTeamTable.CONTENT_URI, true, contentObserver);
        resolver.registerContentObserver(QueueTable.CONTENT_URI, true, contentObserver);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		ContentResolver resolver = getActivity().getContentResolver();
        // One unregister call removes the observer from all three URIs registered in onAttach.
        resolver.unregisterContentObserver(contentObserver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtils.LOGV(LOG_TAG, "Resuming TeamList Fragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false lets other handlers process the item.
		return false;
	}

	/**
	 * Its Handler is created when the fragment is constructed, and onChange runs on that Handler's
	 * thread.
	 */
	public final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
        	// Notifications that arrive after detach are ignored, since the loader manager needs
        	// an activity.
        	if (getActivity() == null) return;
        	// Skip reloading while the user is dragging a row
        	if (adapter.isDragging()) return;
            // Loader 1 is the one started in onCreate; if it does not exist, nothing is reloaded.
            Loader<Cursor> loader = getLoaderManager().getLoader(1);
            if (loader != null) loader.forceLoad();
        }
    };
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = AccountTeamView.CONTENT_URI;
        // Sorting by stored rowOrder ascending gives the starting order that onItemDropped
        // compares against.
        return new CursorLoader(getActivity(), uri, AccountTeamProjection.PROJECTION,
        		null, null, 
        		"accountteam_rowOrder asc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		final View empty = rootView.findViewById(R.id.empty_list_view);
		// The empty view is set again on every load.
		getListView().setEmptyView(empty);
		// swapCursor replaces the adapter's cursor without closing the old one; CursorLoader
		// releases its old cursors itself.
		adapter.swapCursor(cursor);
	}
	
	/**
	 * Reads team fields from columns 6 to 12 of AccountTeamProjection; changing the projection
	 * order breaks these indexes.
	 */
	public static GQTeam teamFromRow(Cursor cursor){
		GQTeam team = new GQTeam();
		team.id = cursor.getInt(6);
		team.key = cursor.getString(7);
		team.dateCreated = cursor.getString(8);
		team.name = cursor.getString(9);
		team.ownerAcctKey = cursor.getString(10);
		// Any nonzero stored value means locked.
		team.tagsLocked = cursor.getInt(11)==0 ? false : true;
		team.numQueues = cursor.getInt(12);
		return team;
	}
	
	/**
	 * Reads columns 1 to 5 for the account-team itself and column 7, team_key, for the team it
	 * links to.
	 */
	public static GQAccountTeam accountTeamFromRow(Cursor cursor){
		GQAccountTeam accountTeam = new GQAccountTeam();
		accountTeam.id = cursor.getInt(1);
		accountTeam.key = cursor.getString(2);
		accountTeam.dateCreated = cursor.getString(3);
		accountTeam.access = cursor.getString(4);
		accountTeam.rowOrder = cursor.getInt(5);
		accountTeam.teamKey = cursor.getString(7);
		return accountTeam;
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter holds no reference to data the loader is releasing.
		adapter.swapCursor(null);
	}
	
	public interface OnTeamSelectedListener {
		public void onTeamSelected(GQTeam team, GQAccountTeam accountTeam, boolean animate, String queueKey);
	}
	
	public interface AccountTeamProjection {
		/**
		 * Order matters: teamFromRow, accountTeamFromRow and onItemDropped read these columns by
		 * index.
		 */
		public static String[] PROJECTION = { 
			"_id",
			"accountteam__id",
			"accountteam_key",
			"accountteam_dateCreated",
			"accountteam_access",
			"accountteam_rowOrder",
			"team__id",
			"team_key",
			"team_dateCreated",
			"team_name",
			"team_ownerAcctKey",
			"team_tagsLocked",
			"numQueues"
		};
	}
	
	public class NullViewBinder implements SimpleDragSortCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) { return false; }
	}
	
	@Override
	public void onItemDropped(int from, int to) {
		// Cursor positions in shown order, so entry i is the cursor row now shown at list position
		// i.
		final ArrayList<Integer> newCursorPositions = adapter.getCursorPositions();
		final int accountTeamsLength = newCursorPositions.size();
		boolean orderCorrect = true;
		final ArrayList<String> accountTeamKeys = new ArrayList<String>(accountTeamsLength);
		final Cursor cursor = adapter.getCursor();
		// Collect the keys in their new order and check whether any stored row order changed
		for (int i = 0; i < accountTeamsLength; i ++){
			int cursorIndex = newCursorPositions.get(i);
			cursor.moveToPosition(cursorIndex);
			// Column 2 is accountteam_key and column 5 is accountteam_rowOrder.
			accountTeamKeys.add(cursor.getString(2));
			int rowOrder = i+1;
			if (cursor.getInt(5) != rowOrder) orderCorrect = false;
		}
		// A row dropped back where it was leaves every rowOrder matching, so no update task
		// starts.
		if (!orderCorrect){
			final Bundle input = new Bundle();
			// The whole key list is sent, not only the moved row, so the task receives the
			// complete new order.
			input.putSerializable("accountTeamArray", accountTeamKeys);
			new UpdateAccountTeamOrdersTask(getActivity()).execute(input);
		}
	}
}
