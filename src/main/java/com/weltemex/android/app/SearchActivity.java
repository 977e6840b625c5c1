/*
 * Panel screen for searching: it shows the search history list and runs a search either from an
 * ACTION_SEARCH intent or from a tapped history entry. Each search opens a task container for the
 * query through PanelActivity and records the query with a UTC timestamp through
 * AddSearchHistoryTask. The searchHandled flag makes an intent's query run once per intent;
 * onNewIntent installs the new intent and clears the flag, and onResume does the check.
 */
package com.weltemex.android.app;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weltemex.android.app.tasks.AddSearchHistoryTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

public class SearchActivity extends PanelActivity
        implements SearchHistoryFragment.OnSearchSelectedListener, PanelActivity.PagerContainer {

    @SuppressWarnings("unused")
    private static final String logTag = LogUtils.makeLogTag(SearchActivity.class);

    public static final String ACTIVATE_SEARCH = "activateSearch";

    /**
     * True once the current intent's query has been searched, so later resumes do not repeat it.
     */
    public boolean searchHandled;

    @Override
    public int getPanelIndex() {
        return 15;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        SearchHistoryFragment historyFrag = new SearchHistoryFragment();
        FragmentTransaction ft = fm.beginTransaction();
        // The history fragment goes into the container id supplied by PanelActivity.
        ft.add(containerId, historyFrag, "SEARCH_HISTORY_LIST_FRAG");
        ft.commit();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume's getIntent see the new query.
        setIntent(intent);
        searchHandled = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; a stored ACTION_SEARCH intent is searched and recorded once by
        // this screen.
        handleSearchIntent(getIntent());
    }

    /**
     * Without the super call, the framework's default state saving is skipped for this screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Don't save any state
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // An ACTIVATE_SEARCH extra of true opens the search input once the menu has been built.
        if (getIntent().getBooleanExtra(ACTIVATE_SEARCH, false)) {
            activateSearch();
        }

        return true;
    }

    private void handleSearchIntent(Intent intent) {
        if (!searchHandled && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            performSearch(intent.getStringExtra(SearchManager.QUERY));
            searchHandled = true;
        }
    }

    @Override
    public void onSearchSelected(String query) {
        performSearch(query);
    }

    private void performSearch(String query) {
        // The query goes to selectTaskContainer with the fixed arguments shown; the same path
        // serves intent searches and history taps.
        selectTaskContainer(query, 7,
            false, false, false, false, null, null);

        // Record this search in the database
        ContentValues values = new ContentValues();
        values.put("query", query);
        // The UTC creation time is what the history list sorts by, newest first.
        values.put("dateCreated", ModelUtils.getUTCNow());
        new AddSearchHistoryTask(this).execute(values);
    }

}
