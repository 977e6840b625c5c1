package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.idle;
import static com.weltemex.android.app.JobsFixture.showsText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.FriendshipTable;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SearchHistoryTable;
import com.weltemex.android.app.data.SharedQueueTable;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.data.TeamTable;
import com.weltemex.android.app.data.AccountTeamTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQCategory;
import com.weltemex.android.app.models.GQFriendship;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * Each list fragment is created in the activity that hosts it in the app, loads the rows put into
 * the provider and shows them through its adapter: every view id of the adapter's from/to mapping
 * is found in the row, and the row shows the inserted name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FragmentListsTest {
    public static final String EMAIL = "ann@example.com";

    static Object[] c(String name, Class<? extends FragmentActivity> activity, Class<? extends Fragment> fragment,
            Consumer<FragmentActivity> open, String shown, Object... rows) {
        return new Object[] {name, activity, fragment, open, shown, rows};
    }

    public static ContentValues v(Object... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return values;
    }

    public static final ContentValues CATEGORY = v("key", "c1", "name", "Work", "rowOrder", 1);
    public static final ContentValues QUEUE = v("key", "q1", "categoryKey", "c1", "name", "Errands", "rowOrder", 1, "className", "blue",
        "inbox", 0, "ownerAcctKey", "acct1");
    public static final ContentValues INBOX = v("key", "in1", "name", "Inbox", "inbox", 1, "ownerAcctKey", "acct1", "rowOrder", 0, "className", "blue");
    public static final ContentValues FRIEND = v("key", "f1", "alias", "Sam", "rowOrder", 1);
    public static final ContentValues TEAM = v("key", "tm1", "name", "Design");
    public static final ContentValues MEMBER = v("key", "at1", "teamKey", "tm1", "rowOrder", 1, "access", "owner");
    public static final ContentValues TAG = v("key", "t1", "name", "home", "className", "blue");

    @Parameters(name = "{0}")
    public static Collection<Object[]> cases() {
        return Arrays.asList(
            c("categories", MyQueuesActivity.class, CategoryListFragment.class, null, "Work",
                CategoryTable.CONTENT_URI, CATEGORY),
            c("queues", MyQueuesActivity.class, QueueListFragment.class,
                a -> { GQCategory cat = new GQCategory(); cat.key = "c1"; cat.name = "Work";
                       ((MyQueuesActivity) a).onCategorySelected(cat, false, null); }, "Errands",
                CategoryTable.CONTENT_URI, CATEGORY, QueueTable.CONTENT_URI, QUEUE),
            c("teams", TeamQueuesActivity.class, TeamListFragment.class, null, "Design",
                TeamTable.CONTENT_URI, TEAM, AccountTeamTable.CONTENT_URI, MEMBER),
            c("friendships", FriendQueuesActivity.class, FriendshipListFragment.class, null, "Sam",
                FriendshipTable.CONTENT_URI, FRIEND),
            c("shared queues", FriendQueuesActivity.class, SharedQueueListFragment.class,
                a -> { GQFriendship f = new GQFriendship(); f.key = "f1"; f.alias = "Sam";
                       ((FriendQueuesActivity) a).onFriendshipSelected(f, false, null); }, "Shared",
                FriendshipTable.CONTENT_URI, FRIEND,
                QueueTable.CONTENT_URI, v("key", "q2", "name", "Shared", "rowOrder", 1, "className", "blue"),
                SharedQueueTable.CONTENT_URI, v("key", "s1", "friendshipKey", "f1", "queueKey", "q2", "rowOrder", 1)),
            c("smart queues", SmartQueuesActivity.class, SmartQueueListFragment.class, null, "Today",
                SmartQueueTable.CONTENT_URI, v("key", "sq1", "name", "Today", "rowOrder", 1, "className", "blue",
                    "type", "filter", "filters", "[]")),
            // With one group (no team) the activity goes straight to the tags.
            c("tag groups", TagsActivity.class, TagGroupsListFragment.class, null, "My Tags",
                TagTable.CONTENT_URI, TAG, TeamTable.CONTENT_URI, TEAM, AccountTeamTable.CONTENT_URI, MEMBER),
            c("tags", TagsActivity.class, TagListFragment.class,
                a -> ((TagsActivity) a).onTagGroupSelected(null, false, null, false), "home",
                TagTable.CONTENT_URI, TAG),
            c("search history", SearchActivity.class, SearchHistoryFragment.class, null, "milk",
                SearchHistoryTable.CONTENT_URI, v("query", "milk", "dateCreated", "2024-01-02 10:00:00")),
            c("tasks", InboxActivity.class, ItemListFragment.class, null, "Buy milk",
                QueueTable.CONTENT_URI, INBOX,
                ItemTable.CONTENT_URI, v("key", "i1", "queueKey", "in1", "description", "Buy milk", "position", 1,
                    "completed", 0, "crossed", 0, "dateCreated", "2024-01-02 10:00:00")),
            c("accounts", AccountActivity.class, AccountListFragment.class, null, EMAIL));
    }

    final Class<? extends FragmentActivity> activityClass;
    final Class<? extends Fragment> fragmentClass;
    final Consumer<FragmentActivity> open;
    final String shown;
    final Object[] rows;
    final Context context = RuntimeEnvironment.getApplication();

    public FragmentListsTest(String name, Class<? extends FragmentActivity> activityClass,
            Class<? extends Fragment> fragmentClass, Consumer<FragmentActivity> open, String shown, Object[] rows) {
        this.activityClass = activityClass;
        this.fragmentClass = fragmentClass;
        this.open = open;
        this.shown = shown;
        this.rows = rows;
    }

    @Before
    public void setUp() {
        signIn(context);
        // The panels reach Firebase Messaging, whose init provider Robolectric does not run at start.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context);
    }

    /** Stores a paid account as the current one, as sign-in does. */
    public static void signIn(Context context) {
        GQAccount account = new GQAccount();
        account.email = EMAIL;
        account.key = "acct1";
        account.authKey = "auth";
        account.product = GQAccount.PRODUCT_BUSINESS;
        account.expiration = System.currentTimeMillis() + 86400000L;
        WelteMexSharedPrefs.saveAccount(context, account);
        WelteMexSharedPrefs.setCurrentAccountEmail(context, EMAIL);
    }

    @Test
    public void listShowsProviderRowsThroughItsAdapter() {
        for (int i = 0; i < rows.length; i += 2) {
            assertNotNull(context.getContentResolver().insert((Uri) rows[i], (ContentValues) rows[i + 1]));
        }
        FragmentActivity activity = Robolectric.buildActivity(activityClass).setup().get();
        idle();
        if (open != null) {
            open.accept(activity);
            idle();
        }
        ListFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(f)) fragment = (ListFragment) f;
        }
        assertNotNull(fragmentClass.getSimpleName() + " in " + activityClass.getSimpleName(), fragment);
        ListView list = fragment.getListView();
        ListAdapter adapter = fragment.getListAdapter();
        // The cursor loaders query on a background thread and deliver on the main looper.
        for (long end = System.currentTimeMillis() + 5000;
                (adapter == null || adapter.getCount() == 0) && System.currentTimeMillis() < end;
                adapter = fragment.getListAdapter()) {
            idle();
        }
        assertNotNull(adapter);
        assertTrue("rows", adapter.getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        // The cursor adapters (androidx SimpleCursorAdapter and the drag-sort one) keep the
        // mapping's view ids in mTo.
        if (!(adapter instanceof ArrayAdapter)) {
            int[] to = ReflectionHelpers.getField(adapter, "mTo");
            for (int id : to) {
                assertNotNull(context.getResources().getResourceEntryName(id), row.findViewById(id));
            }
        }
        assertTrue("row shows " + shown, showsText(row, shown));
    }
}
