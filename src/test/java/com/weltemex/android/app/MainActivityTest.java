/*
 * Drives MainActivity under Robolectric against the in-process server store from ServerClients and
 * checks where each launch routes: to account setup on first start, through the database migration
 * of a signed-in account, and to the panel that a widget or shortcut bookmark names. Each test
 * seeds accounts and rows in the store, adjusts the saved account in shared preferences, launches
 * through launch, and reads the next started activity with started. The migration checks poll the
 * store's row revisions with await while idling the main looper.
 */
package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.weltemex.android.app.data.CommentTable;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.intercom.android.sdk.Intercom;

/** MainActivity's routes: first start, the data migrations, widget and shortcut bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Action of the widget content-update broadcast; the migration test counts the broadcasts with
     * this action that are addressed to this package.
     */
    private static final String CONTENT_UPDATE = "com.weltemex.android.app.appwidget.contentupdate";
    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;

    @Before
    public void setUp() throws Exception {
        store = ServerClients.store();
        AppStart.startProviders(app);
    }

    /**
     * Builds MainActivity for the intent and runs it through setup. The task-root flag is set on
     * the shadow before setup, because the activity routes differently on it: in the first-start
     * and unknown-account cases, a launch that is not a task root starts nothing and finishes.
     */
    private static MainActivity launch(Intent intent, boolean taskRoot) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        return controller.setup().get();
    }

    private MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), true);
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so a second call reports
     * the activity started after it, and null means none.
     */
    private static String started(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Adds a pro account whose expiry is one day ahead in epoch seconds (now / 1000 + 86400), then
     * signs it in on the device.
     */
    private Store.Account signIn(String email) throws Exception {
        Store.Account stored = store.addAccount(email, "pro", System.currentTimeMillis() / 1000 + 86400);
        ServerClients.signIn(email);
        return stored;
    }

    /**
     * Takes alternating keys and values. Booleans stay JSON booleans and every other value is
     * stored as its string, so 0 becomes "0". An odd count of arguments fails on the missing
     * value.
     */
    private JsonObject seed(String table, Store.Account owner, Object... kv) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Boolean) {
                row.addProperty((String) kv[i], (Boolean) kv[i + 1]);
            } else {
                row.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
            }
        }
        return store.seed(table, owner, row);
    }

    private String seedItem(Store.Account owner, Object... kv) {
        String inbox = null;
        // If several queues match, the last one wins; with no match the item's queue key stays
        // null.
        for (JsonObject queue : store.rows("queues")) {
            if (owner.key.equals(queue.get("ownerAcctKey").getAsString()) && queue.get("inbox").getAsBoolean()) {
                inbox = queue.get("key").getAsString();
            }
        }
        // Default fields of a plain open item. The caller's pairs come after them, and addProperty
        // replaces a key that is already present, so passing trashed, true yields a trashed item.
        List<Object> fields = new ArrayList<>(List.of("queueKey", inbox, "description", "Task", "position",
                "000000000000001", "ownerAcctKey", owner.key, "ownerEmail", owner.email, "completed", false,
                "trashed", false, "tags", "[]", "dateCreated", "2024-01-02 10:00:00", "numComments", 0));
        fields.addAll(List.of(kv));
        return seed("items", null, fields.toArray()).get("key").getAsString();
    }

    /**
     * Polls every 20 ms for up to 10 seconds and idles the main looper on each round so work
     * posted there can run; once the deadline passes the assertion fails with the given message.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A row the app sends again gets a higher revision, which is how the migration test tells that
     * a resend happened.
     */
    private long rev(String table, String key) {
        return store.row(table, key).get("_rev").getAsLong();
    }

    @Test
    public void firstStartOpensAddAccountUnlessOnTopOfATask() {
        MainActivity activity = launch();
        assertEquals(AddAccountActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel("WELTEMEX_NOTIFICATION_CHANNEL");
        assertEquals(app.getString(R.string.channel_name), channel.getName().toString());

        // Not a task root: the same empty state starts nothing but still finishes.
        activity = launch(new Intent(Intent.ACTION_MAIN), false);
        assertNull(started(activity));
        assertTrue(activity.isFinishing());
    }

    /**
     * An account whose database is of an older version gets the migration of that version and of
     * each later one, then version 10: 2 has the server send the attachments again, 6 the comments,
     * 7 the trashed items, 8 rebuilds the tag map and syncs. Up to 7 the new features are shown.
     */
    @Test
    public void accountOpensMyQueuesAfterItsMigration() throws Exception {
        // Each version gets its own account so the runs share no rows; version 10 needs no
        // migration.
        for (int version : new int[] {10, 2, 6, 7, 8}) {
            String email = "v" + version + "@x.example";
            Store.Account stored = store.addAccount(email, "pro", System.currentTimeMillis() / 1000 + 86400);
            // An attached item, a trashed item, a comment and a tag, so each migration step has a
            // row to resend or rebuild.
            String attached = seedItem(stored, "attachments", "[{\"id\":\"f1\",\"name\":\"a.png\"}]");
            String trashed = seedItem(stored, "trashed", true);
            String comment = seed("comments", null, "itemKey", attached, "content", "Hi", "dateCreated",
                    "2024-01-02 10:00:00", "authorEmail", email).get("key").getAsString();
            seed("tags", stored, "name", "home", "className", "gq-tag-1");
            ServerClients.signIn(email);
            // Only version 8 syncs before launch, because its check needs the tags stored locally.
            if (version == 8) {
                // the tags are here, the map is not
                assertEquals("success", ServerClients.sync(email, false, true));
            }
            // Downgrades the saved account and empties its tag map, so the launch sees an older
            // database.
            GQAccount account = WelteMexSharedPrefs.getAccount(app, email);
            account.databaseVersion = version;
            account.ancestorTagMap.clear();
            WelteMexSharedPrefs.saveAccount(app, account);
            // Seeded after any sync, so it reaches the device only through a later sync; case 8
            // looks for it.
            String later = seedItem(stored, "description", "Added elsewhere");
            long attachedRev = rev("items", attached), trashedRev = rev("items", trashed), commentRev = rev("comments", comment);
            // Cleared so that index 0 holds the first broadcast sent by this launch.
            shadowOf(app).clearBroadcastIntents();

            MainActivity activity = launch();

            // Versions 2, 6 and 7 show the new-features screen; 8 and 10 go straight to My Queues.
            String target = version < 8 ? NewFeaturesActivity.class.getName() : MyQueuesActivity.class.getName();
            assertEquals("version " + version, target, started(activity));
            assertEquals(10, WelteMexSharedPrefs.getAccount(app, email).databaseVersion);
            assertEquals(email, Intercom.client().loggedInUser.getEmail());
            switch (version) {
                case 10:
                    // A current database still gets a content update at once; after four more
                    // seconds of main-looper time, two such broadcasts to this package are
                    // counted.
                    assertEquals(CONTENT_UPDATE, shadowOf(app).getBroadcastIntents().get(0).getAction());
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
                    assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                            .filter(i -> CONTENT_UPDATE.equals(i.getAction()) && app.getPackageName().equals(i.getPackage())).count());
                    break;
                // No break on purpose: 2 waits for the attachments, the comments and the trash; 6
                // for the comments and the trash; 7 for the trash only.
                case 2:
                    await("attachments sent again", () -> rev("items", attached) > attachedRev);
                case 6:
                    await("comments sent again", () -> rev("comments", comment) > commentRev);
                case 7:
                    await("trash sent again", () -> rev("items", trashed) > trashedRev);
                    break;
                case 8:
                    // The rebuilt map is keyed by the account's key and maps the tag name to its
                    // class.
                    assertEquals("gq-tag-1", WelteMexSharedPrefs.getAccount(app, email).ancestorTagMap.get(stored.key).get("home"));
                    // Runs the sync that the migration queued; afterwards the item seeded after
                    // the earlier sync is in the local item table.
                    ServerClients.runQueuedWork();
                    try (Cursor c = app.getContentResolver().query(ItemTable.CONTENT_URI, null, "key=?", new String[] {later}, null)) {
                        assertEquals(1, c.getCount());
                    }
                    break;
            }
        }
    }

    /**
     * The type picks the panel, the three keys name what to open, and the account selects the
     * account. The minor title is fixed, and the shared-queue case expects it back as the
     * friendship alias.
     */
    private static Intent bookmark(String type, String key, String secondary, String tertiary, String account) {
        return new Intent(Intent.ACTION_MAIN).putExtra("gqBookmarkKey", key).putExtra("gqBookmarkType", type)
                .putExtra("gqBookmarkSecondaryKey", secondary).putExtra("gqBookmarkTertiaryKey", tertiary)
                .putExtra("gqBookmarkAccount", account).putExtra("gqBookmarkMinorTitle", "Sam");
    }

    /** Each bookmark type opens its panel with the keys it names, reusing one already open. */
    /**
     * Under the account's migration, the tables of an older database are upgraded step by step:
     * items from version 4, whose index gets the trashed column only once it exists, and comments
     * from version 6, whose rebuilt table already has the team column.
     */
    @Test
    public void tablesOfAnOlderDatabaseUpgrade() {
        // In-memory database whose item table has only three columns, as an older version would
        // have it.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + ItemTable.TABLE_NAME + " (" + ItemTable.COLUMN_QUEUE_KEY + " TEXT, "
                + ItemTable.COLUMN_PARENT_ITEM_KEY + " TEXT, " + ItemTable.COLUMN_COMPLETED + " INTEGER)");
        ItemTable.onUpgrade(db, 4, 10);
        CommentTable.onUpgrade(db, 6, 10);
        // The comment table was never created here and the item table started without trashed, so
        // this statement compiles only after the upgrades have added both. No rows were inserted,
        // hence a count of zero.
        try (Cursor c = db.rawQuery("SELECT i.trashed, c.teamKey FROM item i, comment c", null)) {
            assertEquals(0, c.getCount());
        }
        db.close();
    }

    @Test
    public void bookmarkOpensThePanelOfItsType() throws Exception {
        String email = signIn("marks@x.example").email;
        // Each case gives the bookmark type, the expected activity, and pairs of extra name and
        // expected value. The smart-queue types are Integers, so the extra must be an int and not
        // a string; k1, k2 and k3 come from the key, secondary and tertiary fields.
        Object[][] cases = {
            {"My Queues", MyQueuesActivity.class, "selectedQueue", "k1", "selectedCategory", "k2"},
            {"Inbox", InboxActivity.class},
            {"Assignments", AssignmentsActivity.class},
            {"Smart Queues", SmartQueuesActivity.class, "selectedSmartQueue", "k1", "selectedSmartQueueType", 4},
            {"Saved Search", SmartQueuesActivity.class, "selectedSmartQueue", "k1", "selectedSmartQueueType", 6},
            {"Team Queues", TeamQueuesActivity.class, "selectedQueue", "k1", "selectedTeam", "k2"},
            {"Shared with me", FriendQueuesActivity.class, "selectedQueue", "k1", "selectedFriendship", "k2",
                "selectedSharedQueue", "k3", "selectedFriendshipAlias", "Sam"},
            {"Tags", TagsActivity.class, "selectedTag", "k1", "selectedTeam", "k2"},
            {"Search Results", SearchActivity.class, SearchManager.QUERY, "k1"},
        };
        for (Object[] c : cases) {
            // The new-task extra must be passed on together with CLEAR_TOP, so a panel that is
            // already open is reused.
            MainActivity activity = launch(bookmark((String) c[0], "k1", "k2", "k3", email).putExtra("gqBookmarkNewTask", true), true);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals((String) c[0], ((Class<?>) c[1]).getName(), next.getComponent().getClassName());
            for (int i = 2; i < c.length; i += 2) {
                assertEquals(c[0] + " " + c[i], c[i + 1], next.getExtras().get((String) c[i]));
            }
            assertTrue(next.getBooleanExtra("gqBookmarkNewTask", false));
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
        }
        // Without the new-task extra, a search bookmark starts the search activity with the search
        // action and uses its key as the query.
        Intent search = shadowOf(launch(bookmark("Search Results", "milk", "", "", email), true)).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        // An empty secondary key still puts the team extra, with a null value.
        Intent tags = shadowOf(launch(bookmark("Tags", "k1", "", "", email), true)).getNextStartedActivity();
        assertTrue(tags.hasExtra("selectedTeam"));
        assertNull(tags.getStringExtra("selectedTeam"));
    }

    /** A bookmark of another account on this device switches to it; one of an unknown account does not. */
    @Test
    public void bookmarkSwitchesToItsAccountOrTellsItIsNotFound() throws Exception {
        // current is signed in second, so the first bookmark names an account other than the last
        // one signed in.
        String other = signIn("other@x.example").email;
        String current = signIn("current@x.example").email;

        // The panel opens and the bookmark's account becomes current.
        MainActivity activity = launch(bookmark("Inbox", "k1", "", "", other), true);
        assertEquals(InboxActivity.class.getName(), started(activity));
        assertEquals(other, WelteMexSharedPrefs.getCurrentAccountEmail(app));

        // Unknown account: a toast is shown, My Queues opens instead, and the current account is
        // left as it was.
        activity = launch(bookmark("Inbox", "k1", "", "", "gone@x.example"), true);
        assertEquals("Account not found for shortcut", ShadowToast.getTextOfLatestToast());
        assertEquals(MyQueuesActivity.class.getName(), started(activity));
        assertEquals(other, WelteMexSharedPrefs.getCurrentAccountEmail(app));
        assertTrue(activity.isFinishing());

        activity = launch(bookmark("Inbox", "k1", "", "", "gone@x.example"), false);
        assertNull(started(activity));
        assertTrue(activity.isFinishing());
        assertNotNull(current);
    }
}
