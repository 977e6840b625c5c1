/*
 * Lists past search queries, newest first, and reports a tapped query to the host activity. A
 * CursorLoader with id 1 reads SearchHistoryTable into a SimpleCursorAdapter that shows the query
 * column. A content observer registered in onAttach forces that loader to reload whenever the
 * table's URI changes, including after the menu's clear action runs ClearSearchHistoryTask. The
 * host must implement OnSearchSelectedListener and be a PanelActivity, because onAttach and
 * onActivityCreated cast to those types.
 */
package com.weltemex.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.weltemex.android.app.data.SearchHistoryTable;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.tasks.ClearSearchHistoryTask;
import com.weltemex.android.app.util.LogUtils;

public class SearchHistoryFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        ContainerFragment {

    @SuppressWarnings("unused")
    private static final String logTag = LogUtils.makeLogTag(SearchHistoryFragment.class);

    /**
     * Implemented by the host activity to run a search for a query picked from the list.
     */
    public interface OnSearchSelectedListener {
        void onSearchSelected(String query);
    }

    private OnSearchSelectedListener mListener;
    private View rootView;
    private SimpleCursorAdapter mAdapter;
    @SuppressWarnings("unused")
    private int activatedPosition = 0;

    /**
     * The adapter copies the query column into the query_name text view of each row.
     */
    private static final String[] fromColumns = {"query"};
    private static final int[] toViewIds = {R.id.query_name};
    /*package*/ interface HistoryProjection {
        /**
         * Column order matters: onListItemClick reads index 1 as the query.
         */
        String[] columns = {
                "_id",
                "query",
                "dateCreated"
        };
    }

    /**
     * Observes changes to the search history.
     * When a change is detected it forces an update to the cursor.
     */
    public final ContentObserver historyObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Change notices can arrive after the fragment has left its activity; the loader is
            // not touched then.
            if (getActivity() == null) {
                return; // Return if the fragment has been detached
            }

            // Id 1 must match the id passed to restartLoader in onCreate.
            Loader<Cursor> loader = getLoaderManager().getLoader(1);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_search_history_list, null);
        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set selector drawables
        ListView listView = getListView();
        // The cast requires the host to be a PanelActivity; dual-pane mode gives single-choice
        // rows with a selector and a left scrollbar.
        PanelActivity activity = (PanelActivity) getActivity();
        if (activity.isDualPane()) {
            listView.setSelector(R.drawable.list_item_selector);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // Place the scrollbar on the left in dual pane mode
        if (activity.isDualPane()) {
            getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        }

        registerForContextMenu(getListView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnSearchSelectedListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the host, so a host missing the interface fails
            // at attach time.
            throw new ClassCastException(activity.toString()
                + " must implement OnSearchSelectedListener");
        }

        // Register content observer
        activity.getContentResolver().registerContentObserver(SearchHistoryTable.CONTENT_URI, true, historyObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts or restarts loader 1 with this fragment as its callbacks; results arrive in
        // onLoadFinished.
        getLoaderManager().restartLoader(1, null, this);

        // Starts with no cursor; onLoadFinished swaps the loaded one in.
        mAdapter = new SimpleCursorAdapter(getActivity().getApplicationContext(),
                R.layout.list_item_search_history,
                null, fromColumns, toViewIds, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // The binder returns false for every column, so the adapter falls back to its default text
        // binding.
        mAdapter.setViewBinder(new HistoryViewBinder());
        setListAdapter(mAdapter);

        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Uri uri = SearchHistoryTable.CONTENT_URI;
        // All rows and three columns, sorted by dateCreated, newest first.
        return new CursorLoader(getActivity(), uri, HistoryProjection.columns,
                null, null, "dateCreated DESC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_search_history_list, menu);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach.
        getActivity().getContentResolver().unregisterContentObserver(historyObserver);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // The adapter shows one row per cursor row, so the list position is also the cursor
        // position.
        cursor.moveToPosition(position);
        String query = cursor.getString(1);
        mListener.onSearchSelected(query);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Remove the reference to the recently closed data
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // The empty view is set on each load, so an empty result shows the layout's
        // empty_list_view.
        getListView().setEmptyView(rootView.findViewById(R.id.empty_list_view));

        mAdapter.swapCursor(cursor);
        // Checks the first row, the newest query, which is highlighted in dual-pane single-choice
        // mode.
        getListView().setItemChecked(0, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_clear_search_history:
                new ClearSearchHistoryTask(getActivity()).execute();
                return true;
            default:
                // Returning false leaves other menu items to other handlers.
                return false;
        }
    }
    
    @Override
    public GQContainer getContainer() {
        // Each call returns a new GQContainer made with its no-argument constructor.
        return new GQContainer();
    }

    private class HistoryViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            // False tells SimpleCursorAdapter to bind this column itself.
            return false;
        }
    }
}
