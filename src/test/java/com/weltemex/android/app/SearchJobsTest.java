/*
 * Drives search end to end: items are seeded for a paid account in the server store, synced to the
 * device and then searched through SearchActivity. shown reads the item_description column of the
 * results fragment's adapter and sorts a copy, so results compare regardless of order, while
 * history reads the query column straight from the search-history provider. Searches, syncs and
 * list loads finish asynchronously, so each check polls with await until the lists match. The last
 * test runs several queries through one activity and tells each case's results apart by the
 * fragment's containerKey.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.await;
import static com.weltemex.android.app.JobsFixture.awaitFragment;
import static com.weltemex.android.app.JobsFixture.click;
import static com.weltemex.android.app.JobsFixture.column;
import static com.weltemex.android.app.JobsFixture.email;
import static com.weltemex.android.app.JobsFixture.fragment;
import static com.weltemex.android.app.JobsFixture.idle;
import static com.weltemex.android.app.JobsFixture.query;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.inboxKey;
import static com.weltemex.server.ServerClients.paidAccount;
import static com.weltemex.server.ServerClients.seedItem;
import static com.weltemex.server.ServerClients.signInAndSync;
import static com.weltemex.server.ServerClients.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.weltemex.android.app.data.SearchHistoryTable;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Search: the action bar's SearchView hands the query to SearchActivity, whose
 * results come from the full-text index over the synced tasks; the history list re-runs a past
 * search and is cleared from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Before
    public void setUp() {
        // Providers must be running before sync writes local rows.
        startProviders();
    }

    static List<String> shown(SearchActivity activity) {
        // Returns null while no results fragment exists; null never equals an expected list, so
        // await keeps polling.
        ItemListFragment items = fragment(activity, ItemListFragment.class);
        List<String> shown = items == null ? null : column(items.getListAdapter(), "item_description");
        if (shown != null) {
            // Sorted as a copy, so the list returned for the column is left untouched.
            shown = new ArrayList<>(shown);
            Collections.sort(shown);
        }
        return shown;
    }

    static List<String> history() {
        List<String> queries = new ArrayList<>();
        // Reads every query value the provider returns, in the provider's order;
        // try-with-resources closes the cursor.
        try (android.database.Cursor c = query(SearchHistoryTable.CONTENT_URI, null)) {
            while (c.moveToNext()) {
                queries.add(c.getString(c.getColumnIndexOrThrow("query")));
            }
        }
        return queries;
    }

    @Test
    public void theActionBarSearchShowsMatchingTasksAndIsRemembered() throws Exception {
        // Two seeded items mention milk, one in its text and one only in its notes; Bread does
        // not.
        Store.Account account = paidAccount(email("panel"), "pro");
        String inbox = inboxKey(account);
        seedItem(account, inbox, "Buy milk", "[]");
        seedItem(account, inbox, "Call mom", "[]", "notes", "ask about the milk");
        seedItem(account, inbox, "Bread", "[]");
        signInAndSync(account.email);

        InboxActivity inbox1 = Robolectric.buildActivity(InboxActivity.class).setup().get();
        idle();
        // The SearchView is the action view of the panel's search menu item.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(inbox1.searchMenuItem);
        // Robolectric's SearchManager finds no searchable; the platform's lookup of the panel's
        // default_searchable (SearchActivity and its searchable XML) stands in for it.
        Application app = RuntimeEnvironment.getApplication();
        // GET_META_DATA is needed so the returned info carries the activity's searchable metadata.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, SearchActivity.class),
                PackageManager.GET_META_DATA);
        // getActivityMetaData is a hidden static method, so it is reached through reflection.
        searchView.setSearchableInfo(ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, info),
                ClassParameter.from(int.class, 0)));
        // The view is expanded before setQuery, and submit true fires the search.
        inbox1.searchMenuItem.expandActionView();
        searchView.setQuery("milk", true);
        // Robolectric records started activities without launching them, so the recorded intent is
        // used below to build SearchActivity directly.
        Intent search = shadowOf(inbox1).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("milk", search.getStringExtra(SearchManager.QUERY));

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        // Sorted by shown, so Buy milk precedes Call mom, which matches through its notes; the
        // search must also leave exactly one history row.
        await("the results", () -> Arrays.asList("Buy milk", "Call mom").equals(shown(activity)));
        await("the history", () -> history().equals(Arrays.asList("milk")));
    }

    static Intent searchFor(String query) {
        // The same action and extra that the SearchView sends in the first test.
        return new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void aPastSearchIsRunAgainFromTheHistoryWhichIsThenCleared() throws Exception {
        Store.Account account = paidAccount(email("panel"), "pro");
        String inbox = inboxKey(account);
        seedItem(account, inbox, "Buy milk", "[]");
        seedItem(account, inbox, "Bread", "[]");
        signInAndSync(account.email);
        // Two searches leave two history rows, bread and then milk.
        SearchActivity first = Robolectric.buildActivity(SearchActivity.class, searchFor("bread")).setup().get();
        await("the first search", () -> Arrays.asList("Bread").equals(shown(first)));
        Thread.sleep(1000); // history is ordered by its time to the second
        SearchActivity second = Robolectric.buildActivity(SearchActivity.class, searchFor("milk")).setup().get();
        await("the second search", () -> Arrays.asList("Buy milk").equals(shown(second)));

        // the Search panel from the drawer: newest first
        SearchActivity panel = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Built with no search intent, the activity shows the history fragment; awaitFragment
        // waits for it.
        SearchHistoryFragment history = awaitFragment(panel, SearchHistoryFragment.class);
        // Newest first: milk, saved at least a second later, comes before bread.
        await("the history list", () -> Arrays.asList("milk", "bread").equals(column(history.getListAdapter(), "query")));
        // Position 1 is bread, so the click must rerun that search in the same activity.
        click(history.getListView(), 1);
        await("the past search's results", () -> Arrays.asList("Bread").equals(shown(panel)));

        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchHistoryFragment list = awaitFragment(again, SearchHistoryFragment.class);
        // A fresh activity reads the same table; at least two rows must load before the clear, so
        // the clear has something to remove.
        await("the history list", () -> column(list.getListAdapter(), "query") != null
                && column(list.getListAdapter(), "query").size() >= 2);
        // The menu item goes straight to the fragment's handler; both the table and the adapter
        // must end empty.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_search_history));
        await("an empty history", () -> history().isEmpty() && column(list.getListAdapter(), "query").isEmpty());
    }

    @Test
    public void searchMatchesWordsOfOpenTasksInTextNotesAndTags() throws Exception {
        Store store = store();
        Store.Account account = paidAccount(email("panel"), "pro");
        String inbox = inboxKey(account);
        seedItem(account, inbox, "Buy milk", "[]");
        seedItem(account, inbox, "Milking the cow", "[]");
        seedItem(account, inbox, "Call mom", "[]", "notes", "ask about the milk");
        seedItem(account, inbox, "Bread", "[\"milk\"]");
        seedItem(account, inbox, "Milkshake", "[]");
        // A completed item with an empty position and a trashed item outside any queue both
        // mention milk, and neither may appear in any result.
        seedItem(account, inbox, "Old milk", "[]", "completed", true, "dateCompleted", "2024-01-03 10:00:00",
                "position", "");
        seedItem(account, "", "Spilt milk", "[]", "trashed", true, "dateTrashed", "2024-01-03 10:00:00",
                "restoreQueueKey", inbox);
        // without a team product, team tasks are not searched
        String[] team = TagJobsTest.seedTeam(account, "Design");
        // team[0] is the team key and team[1] the queue the item goes into; without a team product
        // this item must never appear.
        seedItem(account, team[1], "Team milk", "[]", "teamKey", team[0]);
        signInAndSync(account.email);

        // Bread matches through its tag and Call mom through notes; Milking the cow matches but
        // Milkshake does not, until the trailing star below.
        List<String> milk = Arrays.asList("Bread", "Buy milk", "Call mom", "Milking the cow");
        // Each case pairs a query with its sorted expected titles; an empty list means no rows.
        Object[][] cases = {
                {"milk", milk},
                // one leading dash is dropped, so it is not read as "without"
                {"-milk", milk},
                {"buy milk", Arrays.asList("Buy milk")},
                {"milk*", Arrays.asList("Bread", "Buy milk", "Call mom", "Milking the cow", "Milkshake")},
                {"cheese", Arrays.asList()}};
        // One activity runs every case in turn through onSearchSelected.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        for (Object[] c : cases) {
            activity.onSearchSelected((String) c[0]);
            // containerKey must equal the current query, so the wait cannot pass on the previous
            // case's fragment while it still shows old results.
            await("results of " + c[0], () -> fragment(activity, ItemListFragment.class) != null
                    && c[0].equals(fragment(activity, ItemListFragment.class).containerKey)
                    && c[1].equals(shown(activity)));
        }
    }
}
