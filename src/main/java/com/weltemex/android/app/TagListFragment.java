/*
 * Shows the tags of one team, or the tags that have no team, as a list, and passes taps on to the
 * host activity through OnTagSelectedListener. onCreate starts a tag loader and, when a team key
 * is known, a team loader. onLoadFinished puts the tag cursor into the adapter and turns the team
 * row into the header text and the team field that both menus check. A content observer registered
 * in onAttach forces both loaders to reload when tags, teams or items change. A local broadcast
 * receiver, active between onResume and onPause, reacts to tags being added, deleted or changed.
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
import android.os.Build;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.AccountTeamView;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.data.TagView;
import com.weltemex.android.app.data.TeamTable;
import com.weltemex.android.app.dialogs.DeleteTagDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQTag;
import com.weltemex.android.app.models.GQTeam;
import com.weltemex.android.app.util.LogUtils;

/**
 * The host activity must implement OnTagSelectedListener, which onAttach enforces, and must be a
 * PanelActivity, since several methods cast getActivity() to it.
 */
public class TagListFragment extends ListFragment implements ContainerFragment,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String logTag = LogUtils.makeLogTag(TagListFragment.class);
	public static final String 	SELECT_FIRST = "selectFirst";
	public static final String TAG_KEY = "tagKey";

	/**
	 * Tag adapter will bind to these columns
	 */
	public static final String[] listColumns = new String[] {
		"tag_name", "tag_className", "numItems"
	};

	/**
	 * Will bind to these views in content layout
	 */
	public static final int[] listViewIds = new int[] {
		R.id.tag_name, R.id.tag_box, R.id.tag_num_items
	};

	/**
	 * tagFromRow and TagColorViewBinder read these columns by position, for example tag_className
	 * at index 5 and tag_teamKey at index 7, so inserting or reordering a column shifts what they
	 * read.
	 */
	public interface TagViewColumns {
		public static final String[] projection = {
			"_id",
			"tag_key",
			"tag_name",
			"tag_grouping",
			"tag_sorting",
			"tag_className",
			"numItems",
			"tag_teamKey"
		};
	}
	
	/**
	 * teamFromRow reads only indices 6 to 12, the team_ columns and numQueues; the accountteam_
	 * columns before them are not read in this class.
	 */
	public interface AccountTeamColumns {
		public static final String[] projection = {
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
		

	public static final String BUNDLE_SELECTED_TAG_KEY = "selectedTagKey";
	public static final String BUNDLE_SELECTED_TEAM_KEY = "selectedTeamKey";
	public static final String BUNDLE_BACK_STACK_POSITION = "backStackPosition";

	private SimpleCursorAdapter tagAdapter;
	private OnTagSelectedListener tagSelectedListener;
	/**
	 * Null means no tag is chosen yet; in dual pane mode that makes onLoadFinished check and
	 * announce the first row.
	 */
	private String selectedTagKey;
	/**
	 * Null selects the personal list: the tag query then matches rows whose tag_teamKey is null,
	 * and the team loader is never started.
	 */
	private String selectedTeamKey;
	private TextView headerText;
	private View rootView;
	private ImageView backButton;
	/**
	 * Index of the back stack entry that was on top when this fragment was first created; the back
	 * button pops from it.
	 */
	private int backStackPosition;

	/**
	 * Stays null until the team loader delivers a row, and always for the personal list; the menus
	 * treat null as unlocked.
	 */
	private GQTeam team;
	
	/**
	 * The Handler is created on the thread constructing the fragment, so onChange runs on that
	 * thread's looper.
	 */
	private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Activity a = getActivity();
			if (a == null) {
				return;
			}
			// Tags changed, so recount
			Loader<Cursor> tagLoader = getLoaderManager().getLoader(1);
			// getLoader returns null for a loader that was never started, such as the team loader
			// when no team key was given.
			if (tagLoader != null) {
				tagLoader.forceLoad();
			}
			Loader<Cursor> teamLoader = getLoaderManager().getLoader(2);
			if (teamLoader != null) {
				teamLoader.forceLoad();
			}
		}
	};
	
	private int pendingLoads = 0;
	private static final int LOADER_TAGS = 1;
	private static final int LOADER_TEAMS = 2;

	/**
	 * Observers are registered with notifyForDescendants true, so any URI below each table
	 * triggers a reload; items are watched because the numItems counts change with them.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Check that the activity implements the listener interface
		try {
			tagSelectedListener = (OnTagSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onTagSelectedListener");
		}

		// Register to receive updates from data
		ContentResolver r = activity.getContentResolver();
		r.registerContentObserver(TagTable.CONTENT_URI, true, contentObserver);
		r.registerContentObserver(TeamTable.CONTENT_URI, true, contentObserver);
		r.registerContentObserver(ItemTable.CONTENT_URI, true, contentObserver);
	}

	@Override
	public GQContainer getContainer() {
		return new GQContainer();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ListView v = getListView();
		GQAccount acct = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());
		PanelActivity activity = (PanelActivity) getActivity();
		
		// Single choice mode is set only in dual pane, so only there does getCheckedItemPosition
		// report a checked row.
		if (activity.isDualPane()) {
			v.setSelector(R.drawable.list_item_selector);
			v.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Only show the back button if teams are allowed
			if (acct.teamsAllowed()) {
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(backClickListener);
			}
		}
		else {
			backButton.setVisibility(View.GONE);

			// Without the back button, move the header to the left
			RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) headerText.getLayoutParams();
			// Without the back button, the header gets a 5 pixel left margin instead.
			titleParams.setMargins(5, 0, 0, 0);
			headerText.setLayoutParams(titleParams);
		}

		// Hide any teams info label if not allowed
		if (!acct.teamsAllowed()) {
			headerText.setVisibility(View.GONE);
		}

		// Show My Tags until team loads
		if (selectedTeamKey == null) {
			// Placeholder until showTeamHeader replaces it with the team name.
			headerText.setText("My Tags");
		}

		if (activity.isDualPane()) {
			// Put the scrollbar on the left
			getListView().setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
		}

		// Long presses on rows now go to onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the selection and back stack index come from onSaveInstanceState.
		if (savedInstanceState != null) {
			selectedTagKey = savedInstanceState.getString(BUNDLE_SELECTED_TAG_KEY);
			selectedTeamKey = savedInstanceState.getString(BUNDLE_SELECTED_TEAM_KEY);
			backStackPosition = savedInstanceState.getInt(BUNDLE_BACK_STACK_POSITION);
		}
		else {
			// On first creation, the top entry's index: with three entries on the back stack this
			// stores 2.
			backStackPosition = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
		}

		// Check if teamKey passed to us
		if (getArguments() != null) {
			// Arguments override restored values whenever they hold a key.
			String tagKey = getArguments().getString(BUNDLE_SELECTED_TAG_KEY);
			if (tagKey != null) {
				selectedTagKey = tagKey;
			}
			String teamKey = getArguments().getString(BUNDLE_SELECTED_TEAM_KEY);
			if (teamKey != null) {
				selectedTeamKey = teamKey;
			}
		}

		// Load the tags, and the team if one is selected
		getLoaderManager().restartLoader(LOADER_TAGS, null, this);

		// restartLoader discards any earlier loader with this id, so the query is rebuilt from the
		// current keys.
		if (selectedTeamKey != null) {
			getLoaderManager().restartLoader(LOADER_TEAMS, null, this);
		}

		// Create adapter
		Context c = getActivity().getApplicationContext();
		// Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER; the cursor stays null until
		// onLoadFinished swaps one in.
		tagAdapter = new SimpleCursorAdapter(c, R.layout.list_item_tag, null, listColumns, listViewIds, 2);
		tagAdapter.setViewBinder(new TagColorViewBinder());
		setListAdapter(tagAdapter);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Don't create context menu if tags are locked
		if ((team != null) && team.tagsLocked) {
			return;
		}

		// The menu header uses the text already shown in the pressed row's tag_name view.
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		TextView selectedTagTitle = (TextView) info.targetView.findViewById(R.id.tag_name);
		menu.setHeaderIcon(R.drawable.ic_menu_tag);
		menu.setHeaderTitle(selectedTagTitle.getText().toString());
		getActivity().getMenuInflater().inflate(R.menu.context_menu_tag, menu);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;

		// Ids other than the two loader ids return null.
		switch (id) {
		case LOADER_TAGS: {
			String[] selectionArgs = null;
			String where;
			if (selectedTeamKey == null) {
				where = "tag_teamKey IS NULL";
			}
			else {
				where = "tag_teamKey =?";
				// The team key is bound as a selection argument; rows are sorted by lower-cased
				// name, so the order ignores case.
				selectionArgs = new String[] { selectedTeamKey };
			}
			loader = new CursorLoader(getActivity(), TagView.CONTENT_URI, TagViewColumns.projection, where, selectionArgs,
					"LOWER (tag_name) ASC");
		}
		break;
		case LOADER_TEAMS: {
			// Only started from onCreate when selectedTeamKey is not null, so the argument is a
			// real key.
			String[] selectionArgs = new String[] { selectedTeamKey };
			loader = new CursorLoader(getActivity(), AccountTeamView.CONTENT_URI, AccountTeamColumns.projection,
					"team_key =?", selectionArgs, null);
		}
		break;
		}
		return loader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_tag_list, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the tag list layout
		rootView = inflater.inflate(R.layout.fragment_tag_list, null);

		headerText = (TextView) rootView.findViewById(R.id.tag_header);
		backButton = (ImageView) rootView.findViewById(R.id.back_button);

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stop observing new data
		ContentResolver r = getActivity().getContentResolver();
		// One call removes the observer for all three URIs registered in onAttach.
		r.unregisterContentObserver(contentObserver);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Notify the selected listener of the tag selection, but keeping the
		// current tag selected
		Cursor c = tagAdapter.getCursor();
		// Moves the adapter's cursor to the tapped row before reading it.
		c.moveToPosition(position);
		selectedTagKey = c.getString(2);
		tagSelectedListener.onTagSelected(selectedTagKey);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Only the tag loader feeds the adapter; a reset of the team loader leaves team unchanged.
		switch (loader.getId()) {
		case LOADER_TAGS: {
			// If tag cursor reset, remove old cursor from the adapter
			tagAdapter.swapCursor(null);
		}
		break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_tag:
			// Start add tag activity if selected from menu
			GQTag tag = new GQTag();
			// A new tag gets the team's key only once the team row has loaded; otherwise teamKey
			// stays at its default.
			if (team != null) {
				tag.teamKey = team.key;
			}
			Intent intent = new Intent(getActivity().getApplicationContext(), EditTagActivity.class);
			// The tag travels to EditTagActivity as a JSON string under "tagObj".
			intent.putExtra("tagObj", tag.toJsonString());
			startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the three registrations in onResume.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tagChangeReceiver);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs again after showTeamHeader calls supportInvalidateOptionsMenu, so the add item
		// disappears once a locked team loads.
		super.onPrepareOptionsMenu(menu);

		if (team != null)
			LogUtils.LOGV(logTag, "tagsLocked" + team.tagsLocked);

		if ((team != null) && team.tagsLocked) {
			// Hide add button if tags locked
			menu.removeItem(R.id.menu_add_tag);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Edit or delete the tag the context menu was opened on
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = menuInfo.position;
		// Outside dual pane no row is checked, so this never equals a real position and no
		// broadcast flag is set.
		int selectedTagPosition =  getListView().getCheckedItemPosition();
		Intent intent;

		switch (item.getItemId()) {
		case R.id.edit_tag:
			final GQModel tag = getTagAtPosition(position);
			intent = new Intent(getActivity().getApplicationContext(), EditTagActivity.class);
			// Set only when editing the tag that is currently checked.
			if (selectedTagPosition == position) {
				intent.putExtra("broadcastChange", true);
			}
			intent.putExtra("tagObj", tag.toJsonString());
			startActivity(intent);
			return true;

		case R.id.delete_tag:
			// Show delete tag dialog
			final GQTag obj = getTagAtPosition(position);

			// The dialog receives both the tag object and these fields as arguments.
			Bundle args = new Bundle();
			args.putString("key", obj.key);
			args.putString("name", obj.name);
			args.putString("teamKey", obj.teamKey);
			// As with editing, only the checked tag's deletion is flagged for broadcast.
			if (selectedTagPosition == position) {
				args.putBoolean("broadcastDelete", true);
			}
			DeleteTagDialog dialog = DeleteTagDialog.newInstance(obj, args);
			dialog.show(getActivity().getSupportFragmentManager(), null);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// One receiver handles all three actions; onReceive tells them apart by the action string.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tagChangeReceiver,
				new IntentFilter("addedTag"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tagChangeReceiver,
				new IntentFilter("deletedTag"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tagChangeReceiver,
				new IntentFilter("changedTag"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(BUNDLE_SELECTED_TAG_KEY, selectedTagKey);
		outState.putString(BUNDLE_SELECTED_TEAM_KEY, selectedTeamKey);
		outState.putInt(BUNDLE_BACK_STACK_POSITION, backStackPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Set on every load so an empty tag result shows the layout's empty view.
		getListView().setEmptyView(rootView.findViewById(R.id.empty_list_view));

		switch (loader.getId()) {
		case LOADER_TAGS:
			tagAdapter.swapCursor(cursor);

			// Check if selected tag needs to be selected
			setSelectedTag();

			// If no selected tag and in dual pane mode, then select the first tag
			PanelActivity activity = (PanelActivity) getActivity();
			// Example: dual pane, no selection, three tags loaded: row 0 is checked, its key kept,
			// and SELECT_FIRST sent carrying it.
			if ((selectedTagKey == null) && activity.isDualPane() && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				getListView().setItemChecked(0, true);
				selectedTagKey = cursor.getString(2);

				// Notify the activity to show the first tag
				Intent selectFirst = new Intent(SELECT_FIRST);
				selectFirst.putExtra(TAG_KEY, selectedTagKey);
				// TagsActivity receives this only while it is resumed and opens that tag.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(selectFirst);
			}
			break;

		// The team loader updates only the header and the lock state.
		case LOADER_TEAMS:
			// Update UI with team header and tags locked info
			showTeamHeader(cursor);
			break;
		}
	}

	/**
	 * Update the title and menu from the team row
	 */
	private void showTeamHeader(Cursor cursor) {
		// Update title with team name
		// onCreateContextMenu and onPrepareOptionsMenu check team for tagsLocked.
		team = cursor.moveToFirst() ? teamFromRow(cursor) : null;
		// If the team row is missing, the header falls back to the personal list title.
		if (team != null) {
			headerText.setText(team.name);
		}
		else {
			headerText.setText("My Tags");
		}
		// Rebuilds the options menu so onPrepareOptionsMenu sees the new lock state.
		getActivity().supportInvalidateOptionsMenu();
	}

	private GQTag getTagAtPosition(int position) {
		Cursor c = tagAdapter.getCursor();
		c.moveToPosition(position);
		GQTag result = tagFromRow(c);
		return result;
	}

	private GQTag tagFromRow(Cursor c) {
		GQTag result = new GQTag();
		// Index 6, numItems, is skipped because GQTag is filled only from stored tag fields.
		result.id = c.getInt(0);
		result.key = c.getString(1);
		result.name = c.getString(2);
		result.grouping = c.getString(3);
		result.sorting = c.getString(4);
		result.className = c.getString(5);
		result.teamKey = c.getString(7);
		return result;
	}

	/**
	 * Reads the team part of an AccountTeamColumns row; the cursor must already be on that row.
	 * tagsLocked is true for any nonzero value, so 1 gives true and 0 false.
	 */
	public static GQTeam teamFromRow(Cursor c) {
		GQTeam result = new GQTeam();
		result.id = c.getInt(6);
		result.key = c.getString(7);
		result.dateCreated = c.getString(8);
		result.name = c.getString(9);
		result.ownerAcctKey = c.getString(10);
		result.tagsLocked = c.getInt(11) != 0;
		result.numQueues = c.getInt(12);
		return result;
	}
	
	/**
	 * Re-load with new tag selected
	 */
	public void reloadTags(String tagSelected) {
		// Just remember new tag key
		selectedTagKey = tagSelected;
		// Once the reload finishes, onLoadFinished calls setSelectedTag, which checks the row
		// matching this key.
		restartLoader();
	}
	
	public void restartLoader() {
		getLoaderManager().restartLoader(LOADER_TAGS, null, this);
	}

	/**
	 * Only receives while the fragment is resumed.
	 */
	private BroadcastReceiver tagChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.LOGV(logTag, "Received broadcast:" + action);

			if (TextUtils.equals(action, "addedTag")) {
				// The name sent with "addedTag" is read from the "taskName" extra.
				String tagName = intent.getStringExtra("taskName");
				boolean tagExists = intent.getBooleanExtra("exists", false);
				if (tagExists) {
					Toast.makeText(getActivity().getApplicationContext(), "Tag already exists: " + tagName, Toast.LENGTH_SHORT).show();
				}

				// Scroll to new tag
				int position = 0;
				// Scans every row, so the last matching row wins; with no match the list scrolls
				// to the top, position 0.
				Cursor cursor = tagAdapter.getCursor();
				// Resets to before the first row so the loop's first moveToNext lands on row 0.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					if (TextUtils.equals(cursor.getString(2), tagName)) {
						position = cursor.getPosition();
					}
				}
				getListView().smoothScrollToPosition(position);
			}
			else if (TextUtils.equals(action, "deletedTag")) {
				// Select top tag after delete
				tagSelectedListener.onTagSelected("");
			}
			else if (TextUtils.equals(action, "changedTag")) {
				// Select the changed tag
				String newTag = intent.getStringExtra("newTag");
				// Passes the changed tag's new value to the host, which opens it.
				OnTagSelectedListener listener = tagSelectedListener;
				listener.onTagSelected(newTag);
			}
		}
	};

	/**
	 * Attached only in dual pane when the account allows teams; it hides the pager and pops the
	 * back stack from backStackPosition.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PanelActivity a = (PanelActivity) getActivity();
			a.setPagerContainerVisibility(View.GONE);
			a.popBackStackFrom(backStackPosition);
		}
	};

	/**
	 * Make sure selected tag is highlighted.
	 */
	public void setSelectedTag() {
		// Check if tag needs to be set, and if so, set to tag
		if (selectedTagKey == null) {
			// Nothing is checked while no tag is selected.
			return;
		}

		Cursor typeCursor = (Cursor) tagAdapter.getCursor();
		// Resets to before the first row so the scan covers the whole cursor.
		typeCursor.moveToPosition(-1);
		while (typeCursor.moveToNext()) {
			if (TextUtils.equals(typeCursor.getString(2), selectedTagKey)) {
				int position = typeCursor.getPosition();
				// Stops at the first match, so only one row is checked.
				getListView().setItemChecked(position, true);
				break;
			}
		}
	}

	// Keep track of tag select listener
	public interface OnTagSelectedListener {
		/**
		 * Called on row taps and from the broadcast receiver for deletes and changes.
		 */
		public void onTagSelected(String tagKey);
	}
	
	/**
	 * Small class to set the iv color filter. Used for the tag list color
	 * 
	 */
	class TagColorViewBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * columnIndex is the cursor column; 5 is tag_className, which listColumns binds to the
		 * tag_box ImageView, so it is tinted rather than given text. Returning false lets the
		 * adapter bind the other columns as text.
		 */
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Set the icon color filter based on color name
			if (columnIndex == 5) {
				String className = cursor.getString(columnIndex);
				((ImageView) view).setColorFilter(Config.getColorForQueueClass(className));
				return true;
			}
			else {
				return false;
			}
		}
	}
}
