package com.weltemex.android.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the team, sharing and comment job tests: an account stored by the test and
 * signed in, rows the app cannot create seeded on the replacement server (formats of
 * Store/SERVER.md 3.3.1), and waiting for the app's tasks and loaders.
 */
final class SocialJobsFixture {
    final Application app = RuntimeEnvironment.getApplication();
    final Store store;
    final ExecutorService background = Executors.newSingleThreadExecutor();

    SocialJobsFixture() throws Exception {
        store = ServerClients.store();
        // ManagedAsyncTask work runs here, so a test can wait for it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The panels reach Firebase Messaging, whose init provider Robolectric does not run.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
    }

    /**
     * Ends the activities the test opened, as leaving them would: their loaders stop, so no load
     * still running in the background lands in a later test.
     */
    void close() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = opened.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        settle();
        background.shutdownNow();
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** A screen started as Android starts it (setup: create, start, resume, visible). */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    static long tomorrow() {
        return System.currentTimeMillis() / 1000 + 86400;
    }

    /** A fresh e-mail, so tests sharing the server's store never meet. */
    static String email(String name) {
        return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@x.example";
    }

    Store.Account account(String email, String product) {
        return store.addAccount(email, product, tomorrow());
    }

    /** Sign-in and a first sync-down, as after LoginActivity. */
    GQAccount signInAndSync(String email) throws Exception {
        ServerClients.signIn(email);
        ServerClients.sync(email, false, true);
        return com.weltemex.android.app.data.WelteMexSharedPrefs.getAccount(app, email);
    }

    // ------------------------------------------------------------ rows the app cannot create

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

    /** A field of a stored row as text ("" when absent): rows of other tests may lack it. */
    static String str(JsonObject row, String name) {
        return row.has(name) && !row.get(name).isJsonNull() ? row.get(name).getAsString() : "";
    }

    static String key(JsonObject row) {
        return row.get("key").getAsString();
    }

    String team(Store.Account owner, String name) {
        return key(store.seed("teams", null, row("name", name, "dateCreated", "2024-01-02 10:00:00",
                "ownerAcctKey", owner.key, "tagsLocked", false)));
    }

    String member(Store.Account account, String teamKey, String access, int order) {
        return key(store.seed("accountTeams", account, row("teamKey", teamKey, "access", access,
                "order", order, "dateCreated", "2024-01-02 10:00:00")));
    }

    String teamQueue(Store.Account owner, String teamKey, String name) {
        return key(store.seed("queues", null, row("name", name, "order", 1, "className", "gq-queue-bkgnd-2",
                "notes", "", "teamKey", teamKey, "ownerAcctKey", owner.key, "ownerEmail", owner.email, "inbox", false)));
    }

    /** A queue of the owner's own (no category: only friends see it, through a shared queue). */
    String queue(Store.Account owner, String name) {
        return key(store.seed("queues", null, row("name", name, "order", 1, "className", "gq-queue-bkgnd-3",
                "notes", "", "ownerAcctKey", owner.key, "ownerEmail", owner.email, "inbox", false)));
    }

    String inbox(Store.Account owner) {
        for (JsonObject q : store.rows("queues")) {
            if (str(q, "ownerAcctKey").equals(owner.key) && str(q, "inbox").equals("true")) {
                return key(q);
            }
        }
        throw new AssertionError("no inbox");
    }

    /** An open item of the queue, as the server's newItem stores one. */
    String item(Store.Account owner, String queueKey, String teamKey, String description, String position) {
        return item(owner, queueKey, teamKey, description, position, 0);
    }

    String item(Store.Account owner, String queueKey, String teamKey, String description, String position, int numComments) {
        JsonObject item = row("description", description, "queueKey", queueKey, "ownerAcctKey", owner.key,
                "ownerEmail", owner.email, "dueDate", "", "dueTime", false, "duration", "", "tags", "[]",
                "dateCreated", "2024-01-02 10:00:00", "completed", false, "dateCompleted", "", "crossed", false,
                "numComments", numComments, "restoreQueueKey", "", "restoreParentItemKey", "", "trashed", false,
                "dateTrashed", "", "position", position);
        if (teamKey != null) {
            item.addProperty("teamKey", teamKey);
        }
        return key(store.seed("items", null, item));
    }

    /** A comment of the author's on the item (the item's numComments counts it). */
    String comment(String itemKey, Store.Account author, String content, String dateCreated) {
        return key(store.seed("comments", null, row("itemKey", itemKey, "content", content, "dateCreated", dateCreated,
                "authorEmail", author.email, "authorFirstName", author.firstName, "authorLastName", author.lastName,
                "authorPicUrl", "")));
    }

    String friendship(Store.Account account, String alias, int order) {
        return key(store.seed("friendships", account, row("alias", alias, "order", order)));
    }

    String sharedQueue(String friendshipKey, String queueKey, boolean collaboration, int order) {
        return key(store.seed("sharedQueues", null, row("friendshipKey", friendshipKey, "queueKey", queueKey,
                "collaboration", collaboration, "order", order)));
    }

    String assignment(String itemKey, Store.Account owner, Store.Account assignee) {
        return key(store.seed("assignments", null, row("itemKey", itemKey, "email", assignee.email,
                "assigneeAcctKey", assignee.key, "ownerAcctKey", owner.key, "ownerEmail", owner.email,
                "comment", "", "completed", false, "dateCompleted", "")));
    }

    // ------------------------------------------------------------ waiting

    /**
     * Runs the sync work the app has queued until the server shows the result (the app's tasks
     * hand their sync to a timer thread, so the work may be queued a little later).
     */
    void syncUntil(String what, BooleanSupplier serverHas) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        ServerClients.runQueuedWork();
        while (!serverHas.getAsBoolean()) {
            assertTrue("server never got: " + what, System.currentTimeMillis() < end);
            ServerClients.runQueuedWork();
        }
    }

    /** The open list of the panel, loaded with n rows, all laid out. */
    static ItemListFragment itemList(FragmentActivity panel, int rows) throws Exception {
        ItemListFragment list = waitForFragment(panel, ItemListFragment.class);
        waitFor(rows + " task rows", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == rows
                && list.getListView().getChildCount() >= rows);
        return list;
    }

    /** A tap on a task row: the details pager shows its ItemDetailsFragment once the item loaded. */
    static ItemDetailsFragment openDetails(FragmentActivity panel, ItemListFragment list, int position) throws Exception {
        tapRow(list.getListView(), position);
        waitFor("details", () -> {
            ItemDetailsFragment d = fragment(panel, ItemDetailsFragment.class);
            return d != null && d.item != null;
        });
        return fragment(panel, ItemDetailsFragment.class);
    }

    /** Lets the app's queued async tasks finish, then runs the main looper. */
    void settle() throws Exception {
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (cursor loaders deliver there) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = type.cast(f);
            }
        }
        return found;
    }

    static <T extends Fragment> T waitForFragment(FragmentActivity activity, Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> fragment(activity, type) != null);
        return fragment(activity, type);
    }

    /**
     * A long press on a shown row: the list builds the context menu (its fragment's
     * onCreateContextMenu) and the window shows it as a dialog; the item with the id is chosen.
     */
    static void longPressAndChoose(ListView list, int position, int itemId) {
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " shown", child);
        assertTrue(list.showContextMenuForChild(child));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("context menu has no item " + itemId);
    }

    /** A tap on a list row, as ListView delivers it. */
    static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        assertNotNull(row);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }
}
