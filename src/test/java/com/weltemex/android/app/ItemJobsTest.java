package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import java.util.UUID;

/**
 * The task jobs of ItemListFragment and its menus, run in the panel that hosts it against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;
    private Store.Account stored;
    private GQAccount account;
    private String inboxKey;
    private ExecutorService background;

    @Before
    public void setUp() throws Exception {
        String email = "items-" + UUID.randomUUID() + "@x.example";
        store = ServerClients.store();
        stored = store.addAccount(email, "pro", System.currentTimeMillis() / 1000 + 86400);
        account = ServerClients.signIn(email);
        ServerClients.sync(email, false, true);
        inboxKey = ModelUtils.getInbox(app.getContentResolver(), account).key;
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
    }

    @After
    public void tearDown() {
        background.shutdownNow();
    }

    /** An item row as the server stores it, in the queue (under the parent, if given). */
    private JsonObject seedItem(String description, String parentKey, String position, boolean completed) throws Exception {
        JsonObject row = new JsonObject();
        row.addProperty("description", description);
        row.addProperty("notes", "");
        row.addProperty("queueKey", inboxKey);
        if (parentKey != null) {
            row.addProperty("parentItemKey", parentKey);
        }
        row.addProperty("ownerAcctKey", stored.key);
        row.addProperty("ownerEmail", stored.email);
        row.addProperty("dueDate", "");
        row.addProperty("dueTime", false);
        row.addProperty("duration", "");
        row.addProperty("tags", "[]");
        row.addProperty("dateCreated", "2024-01-02 10:00:00");
        row.addProperty("completed", completed);
        row.addProperty("dateCompleted", completed ? "2024-01-03 10:00:00" : "");
        row.addProperty("crossed", false);
        row.addProperty("numComments", 0);
        row.addProperty("restoreQueueKey", "");
        row.addProperty("restoreParentItemKey", "");
        row.addProperty("trashed", false);
        row.addProperty("dateTrashed", "");
        row.addProperty("position", completed ? "" : position);
        return store.seed("items", null, row);
    }

    private static void idle() throws Exception {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The descriptions the list shows, once its loaders have delivered the given number of rows. */
    private static String shown(ItemListFragment fragment, int count) throws Exception {
        ListAdapter adapter = fragment.getListAdapter();
        for (long end = System.currentTimeMillis() + 5000;
                (adapter.getCount() != count) && System.currentTimeMillis() < end; adapter = fragment.getListAdapter()) {
            idle();
        }
        ListView list = fragment.getListView();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.widget.TextView d = adapter.getView(i, null, list).findViewById(R.id.item_description);
            text.append(i == 0 ? "" : ",").append(d.getText());
        }
        return text.toString();
    }

    private ItemListFragment list(PanelActivity activity) {
        return (ItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ITEM_FRAG");
    }

    private static GQItem local(String key) {
        return ModelUtils.getItem(RuntimeEnvironment.getApplication().getContentResolver(), key);
    }

    private String key(JsonObject row) {
        return row.get("key").getAsString();
    }

    /** Lets the started tasks finish, then runs the sync they asked for. */
    private void finishTasks() throws Exception {
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ServerClients.runQueuedWork();
    }

    /** The row the list shows at the position, laid out in the list. */
    private static View row(ItemListFragment fragment, int position) throws Exception {
        ListView list = fragment.getListView();
        for (long end = System.currentTimeMillis() + 5000;
                list.getChildCount() <= position && System.currentTimeMillis() < end; ) {
            idle();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void listsActiveAndArchivedTasksOfAQueue() throws Exception {
        seedItem("Buy milk", null, "000000000000001", false);
        seedItem("Call Bob", null, "000000000000002", false);
        seedItem("Paid rent", null, null, true);
        ServerClients.sync(account.email, false, true);

        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        assertEquals("Buy milk,Call Bob", shown(fragment, 2));

        fragment.getView().findViewById(R.id.itemDetails_archivedBtn).performClick();
        assertEquals("Paid rent", shown(fragment, 1));
    }

    @Test
    public void detailsOfATappedTaskSwipeToTheNext() throws Exception {
        seedItem("Buy milk", null, "000000000000001", false);
        seedItem("Call Bob", null, "000000000000002", false);
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, 2);

        ListView listView = fragment.getListView();
        listView.performItemClick(row(fragment, 0), 0, 0);
        idle();
        assertTrue(activity.isPagerContainerVisible());
        assertEquals("Buy milk", pageText(activity, R.id.itemDetails_description));
        assertEquals("1 of 2", ((TextView) activity.findViewById(R.id.itemDetails_counter)).getText().toString());

        activity.pager.setCurrentItem(1);
        idle();
        assertEquals("Call Bob", pageText(activity, R.id.itemDetails_description));
        assertEquals("2 of 2", ((TextView) activity.findViewById(R.id.itemDetails_counter)).getText().toString());
    }

    /** The text of a view of the pager's current page, once its loader has delivered. */
    private static String pageText(PanelActivity activity, int id) throws Exception {
        ItemDetailsFragment page = (ItemDetailsFragment) activity.pagerAdapter.instantiateItem(activity.pager, activity.pager.getCurrentItem());
        TextView view = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            view = page.getView() == null ? null : page.getView().findViewById(id);
            if (view != null && view.getText().length() > 0) break;
            idle();
        }
        return view.getText().toString();
    }

    @Test
    public void checkingATaskCrossesItAndItsSubtasksOutAndUncheckingBringsThemBack() throws Exception {
        String p = key(seedItem("Paint", null, "000000000000001", false));
        String s = key(seedItem("Buy brushes", p, "000000000000001", false));
        seedItem("Call Bob", null, "000000000000002", false);
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, 2);

        row(fragment, 0).findViewById(R.id.item_checkbox).performClick();
        finishTasks();
        assertTrue(local(p).crossed);
        assertTrue(local(s).crossed);
        assertTrue(store.row("items", p).get("crossed").getAsBoolean());
        assertTrue(store.row("items", s).get("crossed").getAsBoolean());
        // crossed out, the task stays in the active list until archived
        assertEquals("Paint,Call Bob", shown(fragment, 2));

        row(fragment, 0).findViewById(R.id.item_checkbox).performClick();
        finishTasks();
        assertFalse(local(p).crossed);
        assertFalse(local(s).crossed);
        assertFalse(store.row("items", p).get("crossed").getAsBoolean());
        assertFalse(store.row("items", s).get("crossed").getAsBoolean());
    }
}
