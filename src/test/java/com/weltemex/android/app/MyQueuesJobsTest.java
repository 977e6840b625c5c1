package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.mobeta.android.dslv.DragSortListView;
import com.weltemex.android.app.data.ChangeTable;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.IntercomContent;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * My Queues and the Inbox as a user reaches them: rows the server holds come down with the first
 * sync and are browsed category → queues → a queue's tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class MyQueuesJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;
    private Store.Account stored;

    @Before
    public void setUp() throws Exception {
        store = ServerClients.store();
        initFirebase();
    }

    /** The panels reach Firebase Messaging, whose init provider Robolectric does not run at start. */
    static void initFirebase() {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /**
     * A paid account stored by test code and signed in; the rows seed puts on the server come
     * down with the first sync.
     */
    static Store.Account signInAndDownload(String email, Consumer<Store.Account> seed) throws Exception {
        return signInAndDownload(email, "pro", seed);
    }

    static Store.Account signInAndDownload(String email, String product, Consumer<Store.Account> seed) throws Exception {
        Store.Account account = ServerClients.store().addAccount(email, product, System.currentTimeMillis() / 1000 + 86400);
        seed.accept(account);
        ServerClients.signIn(email);
        assertEquals("success", ServerClients.sync(email, false, true));
        return account;
    }

    /** Puts a row on the server: name/value pairs (strings, numbers, booleans). Returns its key. */
    static String seed(String table, Store.Account owner, Object... kv) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) {
                row.addProperty((String) kv[i], (Number) kv[i + 1]);
            } else if (kv[i + 1] instanceof Boolean) {
                row.addProperty((String) kv[i], (Boolean) kv[i + 1]);
            } else {
                row.addProperty((String) kv[i], (String) kv[i + 1]);
            }
        }
        try {
            return ServerClients.store().seed(table, owner, row).get("key").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String seedQueue(Store.Account owner, String categoryKey, String name, int order) {
        return seed("queues", null, "name", name, "order", order, "categoryKey", categoryKey, "className", "gq-queue-bkgnd-3",
                "notes", "", "ownerAcctKey", owner.key, "ownerEmail", owner.email, "inbox", false);
    }

    private String seedItem(String queueKey, String description, String position) {
        return seed("items", null, "queueKey", queueKey, "description", description, "position", position,
                "ownerAcctKey", stored.key, "ownerEmail", stored.email, "completed", false, "trashed", false,
                "tags", "[]", "dateCreated", "2024-01-02 10:00:00", "numComments", 0);
    }

    /** Waits for the tasks started so far (ManagedAsyncTask runs on AsyncTask's serial executor), then their results. */
    static void awaitTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
    }

    /** The single logged change of that type, as {entityType, entityKey, ancestorKey, changeValue}. */
    static String[] loggedChange(String changeType) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChangeTable.CONTENT_URI,
                new String[] {"entityType", "entityKey", "ancestorKey", "changeValue"}, "changeType=?",
                new String[] {changeType}, null)) {
            assertEquals(changeType, 1, c.getCount());
            c.moveToFirst();
            return new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        }
    }

    /** The stored row of the table whose field has that value, or null. */
    static JsonObject serverRow(String table, String field, String value) throws Exception {
        for (JsonObject row : ServerClients.store().rows(table)) {
            if (row.has(field) && value.equals(row.get(field).getAsString())) {
                return row;
            }
        }
        return null;
    }

    /** Menu item of a list's context menu, picked on the row at that position. */
    static MenuItem contextItem(int id, ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position));
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Picks a context menu item as the activity passes it on to its fragments. */
    static void pickContextItem(FragmentActivity activity, int id, ListView list, int position) {
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(id, list, position));
        idle();
    }

    /** The drag-sort list's drop of the row at from onto to, as the list reports a finished drag. */
    static void dragAndDrop(ListView list, int from, int to) {
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list, "mDropListener");
        drop.drop(from, to);
    }

    static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list fragment of that class in the activity, once its loader has delivered rows. */
    static <T extends ListFragment> T loadedList(FragmentActivity activity, Class<T> type, int rows) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed() && f.getView() != null) {
                    ListAdapter adapter = ((ListFragment) f).getListAdapter();
                    if (adapter != null && adapter.getCount() == rows) {
                        return type.cast(f);
                    }
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " with " + rows + " rows");
    }

    static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void browseCategoriesThenQueuesThenAQueuesTasks() throws Exception {
        String[] keys = new String[2];
        signInAndDownload("browse@x.example", a -> {
            stored = a;
            String home = seed("categories", stored, "name", "Home", "order", 2);
            String work = seed("categories", stored, "name", "Work", "order", 1);
            seedQueue(a, work, "Reports", 2);
            keys[0] = seedQueue(a, work, "Errands", 1);
            seedQueue(a, home, "Garden", 1);
            seedItem(keys[0], "Buy milk", "000000000000001");
            seedItem(keys[0], "Post letter", "000000000000002");
        });

        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        CategoryListFragment categories = loadedList(activity, CategoryListFragment.class, 2);
        ListView list = categories.getListView();
        assertEquals("Work", text(list, 0, R.id.name));
        assertEquals("2", text(list, 0, R.id.numQueues));
        assertEquals("Home", text(list, 1, R.id.name));

        click(list, 0);
        QueueListFragment queues = loadedList(activity, QueueListFragment.class, 2);
        assertEquals("Work", queues.headerName.getText().toString());
        list = queues.getListView();
        assertEquals("Errands", text(list, 0, R.id.queue_name));
        assertEquals("2", text(list, 0, R.id.numOpen));
        assertEquals("Reports", text(list, 1, R.id.queue_name));

        click(list, 0);
        ItemListFragment items = loadedList(activity, ItemListFragment.class, 2);
        assertEquals(keys[0], items.getArguments().getString("containerKey"));
        assertTrue(FragmentListsTest.showsText(items.getListView().getAdapter().getView(0, null, items.getListView()), "Buy milk"));
        assertTrue(FragmentListsTest.showsText(items.getListView().getAdapter().getView(1, null, items.getListView()), "Post letter"));
    }

    private String inboxKey() {
        return store.rows("queues").stream().filter(q -> q.get("ownerAcctKey").getAsString().equals(stored.key)
                && q.get("inbox").getAsBoolean()).findFirst().get().get("key").getAsString();
    }

    @Test
    public void inboxOpensWithItsTasksAndItsOpenCountInTheDrawer() throws Exception {
        signInAndDownload("inbox@x.example", a -> {
            stored = a;
            String inbox = inboxKey();
            seedItem(inbox, "Call Sam", "000000000000001");
            seedItem(inbox, "Pay rent", "000000000000002");
            seed("items", null, "queueKey", inbox, "description", "Filed", "position", "", "ownerAcctKey", stored.key,
                    "ownerEmail", stored.email, "completed", true, "dateCompleted", "2024-01-03 10:00:00", "trashed", false,
                    "tags", "[]", "dateCreated", "2024-01-02 10:00:00", "numComments", 0);
        });

        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment items = loadedList(activity, ItemListFragment.class, 2);
        assertEquals(inboxKey(), activity.inboxKey);
        assertTrue(items.getArguments().getBoolean("inboxQueue"));
        ListView list = items.getListView();
        assertTrue(FragmentListsTest.showsText(list.getAdapter().getView(0, null, list), "Call Sam"));
        assertTrue(FragmentListsTest.showsText(list.getAdapter().getView(1, null, list), "Pay rent"));

        // Drawer row 7 (the header is row 0) is the Inbox, checked, with its open count.
        ListView drawer = activity.navigationDrawer.drawerListView;
        assertEquals(PanelActivity.INBOX_INDEX, drawer.getCheckedItemPosition());
        assertEquals("Inbox", text(drawer, PanelActivity.INBOX_INDEX, R.id.rowText));
        assertEquals("2", text(drawer, PanelActivity.INBOX_INDEX, R.id.rowNumOpen));
    }

    /** Drawer row → the activity it opens ({panel class, on top of the current one}), or what Intercom shows. */
    private static final Object[][] DRAWER_ROWS = {
        {2, TeamQueuesActivity.class, false}, {3, SmartQueuesActivity.class, false},
        {4, FriendQueuesActivity.class, false}, {5, TagsActivity.class, false}, {7, InboxActivity.class, false},
        {8, AssignmentsActivity.class, false}, {9, TrashActivity.class, false}, {15, SearchActivity.class, false},
        {11, AccountActivity.class, true}, {12, SettingsActivity.class, true},
        {13, "help", null}, {14, "messenger", null},
        // My Queues is the panel shown; the separators open nothing.
        {1, null, null}, {6, null, null}, {10, null, null},
    };

    @Test
    public void drawerRowsOpenTheirPanels() throws Exception {
        signInAndDownload("drawer@x.example", a -> { });
        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        ListView drawer = activity.navigationDrawer.drawerListView;
        assertEquals(PanelActivity.MY_QUEUES_INDEX, drawer.getCheckedItemPosition());

        for (Object[] row : DRAWER_ROWS) {
            int position = (Integer) row[0];
            Intercom.client().presented = null;
            drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent started = shadowOf(activity).getNextStartedActivity();
            String name = "row " + position;
            if (row[1] instanceof Class) {
                assertEquals(name, ((Class<?>) row[1]).getName(), started.getComponent().getClassName());
                int panelFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
                assertEquals(name, (Boolean) row[2] ? 0 : panelFlags, started.getFlags() & panelFlags);
                if (PanelActivity.class.isAssignableFrom((Class<?>) row[1])) {
                    // The panel opens with its own row checked in its drawer.
                    PanelActivity panel = (PanelActivity) Robolectric.buildActivity(((Class<?>) row[1]).asSubclass(PanelActivity.class), started).setup().get();
                    idle();
                    assertEquals(name, position, panel.getPanelIndex());
                    assertEquals(name, position, panel.navigationDrawer.drawerListView.getCheckedItemPosition());
                }
            } else {
                assertEquals(name, null, started);
                Object presented = Intercom.client().presented;
                if ("help".equals(row[1])) {
                    assertEquals(name, Arrays.asList("2994442"), ((IntercomContent.HelpCenterCollections) presented).ids);
                } else {
                    assertEquals(name, row[1], presented);
                }
            }
        }
    }
}
