package com.weltemex.android.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tag, smart queue, search and trash job tests: a paid account on the
 * replacement server, signed in and synced down as the app does it; rows seeded on the server;
 * waiting for loaders and tasks; reading what a list shows.
 */
final class PanelJobs {
    private static int accounts;

    private PanelJobs() {
    }

    static Store store() {
        try {
            return ServerClients.store();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A paid account stored by test code, signed in and synced down; Firebase set up for the panels. */
    static Store.Account signedIn(String product) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        Store.Account account = ServerClients.store().addAccount("panel" + (++accounts) + "@jobs.example", product,
                System.currentTimeMillis() / 1000 + 86400);
        ServerClients.signIn(account.email);
        return account;
    }

    static void syncDown(Store.Account account) throws Exception {
        ServerClients.sync(account.email, false, true);
        idle();
    }

    static String inboxKey(Store.Account account) throws Exception {
        for (JsonObject queue : ServerClients.store().rows("queues")) {
            if (queue.get("ownerAcctKey").getAsString().equals(account.key) && queue.get("inbox").getAsBoolean()) {
                return queue.get("key").getAsString();
            }
        }
        return null;
    }

    static JsonObject row(Object... kv) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Boolean) {
                row.addProperty((String) kv[i], (Boolean) v);
            } else if (v instanceof Number) {
                row.addProperty((String) kv[i], (Number) v);
            } else {
                row.addProperty((String) kv[i], (String) v);
            }
        }
        return row;
    }

    /** An open item as the server stores it; extra fields as name/value pairs. Returns its key. */
    static String seedItem(Store.Account owner, String queueKey, String description, String tags, Object... extra)
            throws Exception {
        JsonObject item = row("description", description, "queueKey", queueKey, "notes", "", "dueDate", "",
                "dueTime", false, "duration", "", "tags", tags, "dateCreated", "2024-01-02 10:00:00",
                "completed", false, "dateCompleted", "", "crossed", false, "numComments", 0,
                "restoreQueueKey", "", "restoreParentItemKey", "", "trashed", false, "dateTrashed", "",
                "position", String.format("%015d", ++accounts), "ownerAcctKey", owner.key, "ownerEmail", owner.email);
        JsonObject more = row(extra);
        for (String name : more.keySet()) {
            item.add(name, more.get(name));
        }
        return ServerClients.store().seed("items", null, item).get("key").getAsString();
    }

    /** Idles the main looper until the condition holds (loaders and tasks finish off the main thread). */
    static void await(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
        }
    }

    static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the app gave the job scheduler (the sync its tasks asked for). */
    static void runQueuedWork() throws Exception {
        idle();
        ServerClients.runQueuedWork();
        idle();
    }

    /** Runs the queued work (the syncs the app's tasks ask for) until the condition holds. */
    static void syncUntil(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            runQueuedWork();
        }
    }

    /** A tap on a list row. */
    static void click(ListFragment fragment, int position) {
        ListView list = fragment.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The context menu entry picked for a list row, as its long press delivers it. */
    static MenuItem contextItem(ListFragment fragment, int id, int position) {
        ListView list = fragment.getListView();
        View row = list.getAdapter().getView(position, null, list);
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    static <T extends Fragment> T awaitFragment(FragmentActivity activity, Class<T> type) {
        await(type.getSimpleName(), () -> fragment(activity, type) != null);
        return fragment(activity, type);
    }

    /** The values of a column over the rows of a cursor adapter (null while it has no cursor). */
    static List<String> column(ListAdapter adapter, String column) {
        Cursor cursor;
        try {
            // androidx's and the drag-sort library's cursor adapters both have getCursor()
            cursor = (Cursor) adapter.getClass().getMethod("getCursor").invoke(adapter);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        List<String> values = new ArrayList<>();
        int index = cursor.getColumnIndexOrThrow(column);
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            values.add(cursor.getString(index));
        }
        return values;
    }

    static Cursor query(android.net.Uri uri, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        assertNotNull(c);
        return c;
    }
}
