package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.weltemex.android.app.data.ChangeTable;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import java.util.List;
import java.util.UUID;

/**
 * A paid account stored on the replacement server, signed in and synced down, and what the task
 * job tests share: server rows, the app's background tasks run to their sync, list rows.
 */
abstract class ItemJobsFixture {
    final Application app = RuntimeEnvironment.getApplication();
    protected Store store;
    protected Store.Account stored;
    protected GQAccount account;
    protected String inboxKey;
    protected ExecutorService background;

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
    protected JsonObject seedItem(String description, String parentKey, String position, boolean completed) throws Exception {
        JsonObject row = new JsonObject();
        // as made by the app on another device, whose new items carry their temp key
        row.addProperty("tempKey", "temp-" + UUID.randomUUID());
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

    static void idle() throws Exception {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The descriptions the list shows, comma-separated, once they are the expected ones (or after 5 s). */
    static String shown(ItemListFragment fragment, String expected) throws Exception {
        String text = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            ListAdapter adapter = fragment.getListAdapter();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < adapter.getCount(); i++) {
                TextView d = adapter.getView(i, null, fragment.getListView()).findViewById(R.id.item_description);
                b.append(i == 0 ? "" : ",").append(d.getText());
            }
            text = b.toString();
            if (text.equals(expected)) {
                break;
            }
        }
        return text;
    }

    protected ItemListFragment list(PanelActivity activity) {
        return (ItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ITEM_FRAG");
    }

    static GQItem local(String key) {
        return ModelUtils.getItem(RuntimeEnvironment.getApplication().getContentResolver(), key);
    }

    protected String key(JsonObject row) {
        return row.get("key").getAsString();
    }

    /** Lets the started tasks finish, then runs the sync they asked for. */
    protected void finishTasks() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            background.submit(() -> { }).get(10, TimeUnit.SECONDS);
            ServerClients.runQueuedWork();
            // tasks the finished ones started
            background.submit(() -> { }).get(10, TimeUnit.SECONDS);
            try (Cursor c = app.getContentResolver().query(ChangeTable.CONTENT_URI, null, null, null, null)) {
                if (c.getCount() == 0) {
                    break;
                }
            }
        }
    }

    /** The row the list shows at the position, laid out in the list. */
    static View row(ItemListFragment fragment, int position) throws Exception {
        ListView list = fragment.getListView();
        for (long end = System.currentTimeMillis() + 5000;
                list.getChildCount() <= position && System.currentTimeMillis() < end; ) {
            idle();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Picks the entry of the row's context menu, as the platform hands it to the fragments. */
    static void contextMenu(PanelActivity activity, ItemListFragment fragment, int position, int id) throws Exception {
        View row = row(fragment, position);
        MenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, 0);
            }
        };
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item));
    }

    /** The server's row of this account's item with the description, or null. */
    protected JsonObject serverItem(String description) throws Exception {
        return store.rows("items").stream().filter(i -> i.get("ownerAcctKey").getAsString().equals(stored.key)
                && i.get("description").getAsString().equals(description)).findFirst().orElse(null);
    }

    protected boolean completedOnServer(String key) throws Exception {
        return store.row("items", key).get("completed").getAsBoolean();
    }
}
