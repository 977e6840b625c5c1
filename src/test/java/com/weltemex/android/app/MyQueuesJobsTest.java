package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // The panels reach Firebase Messaging, whose init provider Robolectric does not run at start.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
    }

    /** A paid account stored by test code, signed in; the rows seeded are there at the first download. */
    private GQAccount signInAndDownload(String email, Runnable seed) throws Exception {
        stored = store.addAccount(email, "pro", System.currentTimeMillis() / 1000 + 86400);
        seed.run();
        GQAccount account = ServerClients.signIn(email);
        assertEquals("success", ServerClients.sync(email, false, true));
        return account;
    }

    private String seed(String table, Store.Account owner, Object... kv) {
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
        return store.seed(table, owner, row).get("key").getAsString();
    }

    private String seedItem(String queueKey, String description, String position) {
        return seed("items", null, "queueKey", queueKey, "description", description, "position", position,
                "ownerAcctKey", stored.key, "ownerEmail", stored.email, "completed", false, "trashed", false,
                "tags", "[]", "dateCreated", "2024-01-02 10:00:00", "numComments", 0);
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
        signInAndDownload("browse@x.example", () -> {
            String home = seed("categories", stored, "name", "Home", "order", 2);
            String work = seed("categories", stored, "name", "Work", "order", 1);
            seed("queues", null, "name", "Reports", "order", 2, "categoryKey", work, "className", "gq-queue-bkgnd-2",
                    "ownerAcctKey", stored.key, "ownerEmail", stored.email, "inbox", false);
            keys[0] = seed("queues", null, "name", "Errands", "order", 1, "categoryKey", work, "className", "gq-queue-bkgnd-3",
                    "ownerAcctKey", stored.key, "ownerEmail", stored.email, "inbox", false);
            seed("queues", null, "name", "Garden", "order", 1, "categoryKey", home, "className", "gq-queue-bkgnd-3",
                    "ownerAcctKey", stored.key, "ownerEmail", stored.email, "inbox", false);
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
}
