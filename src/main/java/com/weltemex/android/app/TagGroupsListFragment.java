/*
 * Lists tag groups from TagGroupView in rowOrder order through loader id 1. A content observer on
 * the account-team, team and tag tables forces that loader to reload. The hosting activity must
 * implement OnTagGroupSelectedListener. A tap reports the row's team key with expansion, and a
 * result of exactly one row with no team key is reported at once without being listed. teamFromRow
 * builds a GQTeam from a row's team columns and locks its tags for three access levels.
 */
package com.weltemex.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.weltemex.android.app.adapters.TagGroupCursorAdapter;
import com.weltemex.android.app.data.AccountTeamTable;
import com.weltemex.android.app.data.TagGroupView;
import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.data.TeamTable;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.models.GQTeam;
import com.weltemex.android.app.util.LogUtils;

public class TagGroupsListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ContainerFragment {

    public interface TagGroupColumns {
        /**
         * Indexes 5 to 11 are the team columns read by teamFromRow; index 6, team_key, is also
         * checked by the click and load callbacks.
         */
        String[] COLUMNS = new String[] {
                "_id",
                "groupName",
                "rowOrder",
                "numTags",
                "section",
                "team__id",
                "team_key",
                "team_dateCreated",
                "team_name",
                "team_ownerAcctKey",
                "team_tagsLocked",
                "accountteam_access"
        };
    }
    //===================================================================================
    // Constants
    //===================================================================================

    public static final String TAG = LogUtils.makeLogTag(TagGroupsListFragment.class);

    //===================================================================================
    // Static
    //===================================================================================

    public OnTagGroupSelectedListener listener;
    public SimpleCursorAdapter adapter;
    public static final String[] FROM_COLUMNS = {
            "groupName",
            "numTags"
    };

    public static final int[] TO_VIEWS = {
                    R.id.groupName,
                    R.id.groupNumTags
    };

    public View rootView;

    //===================================================================================
    // Class Interface
    //===================================================================================

    public interface OnTagGroupSelectedListener {
        void onTagGroupSelected(String groupKey, boolean expand, String teamKey, boolean shouldCollapse);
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

        PanelActivity container = (PanelActivity) getActivity();

        // Only in dual-pane mode does the scrollbar move to the left side.
        if (container.isDualPane()) {
            getListView().setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);

        }

        registerForContextMenu(getListView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Check that the activity is using the interface
        try {
            listener = (OnTagGroupSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTagGroupSelectedListener");
        }

        // The observer is unregistered from all three URIs in onDetach.
        ContentResolver resolver = activity.getContentResolver();
        resolver.registerContentObserver(AccountTeamTable.CONTENT_URI, true, observer);
        resolver.registerContentObserver(TeamTable.CONTENT_URI, true, observer);
        resolver.registerContentObserver(TagTable.CONTENT_URI, true, observer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            // onCreateLoader ignores the id, so id 1 here is only what the observer looks up
            // later.
            getLoaderManager().restartLoader(1, null, TagGroupsListFragment.this);

        // Starts with no cursor until onLoadFinished swaps one in.
        adapter = new TagGroupCursorAdapter(getActivity().getApplicationContext(), R.layout.list_item_tag_group_section, null, FROM_COLUMNS, TO_VIEWS, 2);
        adapter.setViewBinder(new TagGroupViewBinder());
        setListAdapter(adapter);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {

        CursorLoader loader = null;

        // No selection, so every row of the view is loaded.
        loader = new CursorLoader(
                getActivity(),
                TagGroupView.CONTENT_URI,
                TagGroupColumns.COLUMNS,
                null,
                null,
                "rowOrder asc"
        );

        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tag_groups_list, null);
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

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        // The list position is used directly as the cursor row, since this adapter does not
        // reorder rows.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String team_key = null;
        // A NULL team key stays null and is passed as the first argument, with expand and
        // shouldCollapse both true.
        if(!cursor.isNull(6)){
            team_key = cursor.getString(6);
        }
        listener.onTagGroupSelected(team_key, true, null, true);
    }

    //===================================================================================
    // Loader Callback Methods
    //===================================================================================

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // With exactly one row and that row "My Tags" (no team key), the list is skipped: a
        // selection with no key and no expansion is reported at once, and the cursor is never
        // swapped in. A single team row is listed. Zero rows fall through to the empty view.
        if (cursor.getCount() == 1 && cursor.moveToFirst() && cursor.isNull(6)) {
            listener.onTagGroupSelected(null, false, null, false);
            return;
        }
        // The empty view is attached only after the single-row check, so that case never shows it.
        getListView().setEmptyView(rootView.findViewById(R.id.empty_list_view));

        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Releases the adapter's reference before the loader discards the cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.LOGV(TAG, "Resuming TagGroup Fragment");
    }

    //===================================================================================
    // Data Accessor Methods
    //===================================================================================

    public class TagGroupViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            // Always returns false, so every column uses the adapter's default binding.
            switch (columnIndex) {
                default:
                    return false;
            }
        }
    }

    //===================================================================================
    // Content observer Callback
    //===================================================================================

    public final ContentObserver observer = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {

            // The callback can arrive after detachment, when there is no activity and no loader
            // manager.
            if (getActivity() == null) {
                return;
            }

            // forceLoad reruns the existing query, and the result comes back through
            // onLoadFinished.
            Loader<Cursor> loader = getLoaderManager().getLoader(1);

            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    /**
     * Reads the cursor's current row, so the caller must position it first. tagsLocked starts from
     * column 10, where any non-zero value means locked. An access of "completer", "commenter" or
     * "viewer" then forces it to true. For example, tagsLocked 0 with access "viewer" gives a
     * locked team, while a null access or any other access keeps the stored value.
     */
    public static GQTeam teamFromRow(Cursor cursor) {

        GQTeam newTeam = new GQTeam();
        newTeam.id = cursor.getInt(5);
        newTeam.key = cursor.getString(6);
        newTeam.dateCreated = cursor.getString(7);
        newTeam.name = cursor.getString(8);
        newTeam.ownerAcctKey = cursor.getString(9);
        newTeam.tagsLocked = (cursor.getInt(10) != 0);

        String access = cursor.getString(11);

        if (TextUtils.equals(access, "completer")) {
            newTeam.tagsLocked = true;
        }
        if (TextUtils.equals(access, "commenter")) {
            newTeam.tagsLocked = true;
        }
        if (TextUtils.equals(access, "viewer")) {
            newTeam.tagsLocked = true;
        }

        return newTeam;
    }
}
