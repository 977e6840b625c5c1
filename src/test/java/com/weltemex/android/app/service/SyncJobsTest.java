/*
 * Tests sync against the replacement server. It covers the manual sync started from the My Queues
 * menu, the upload after network regain, the limit of 20 consecutive failures, the notification
 * for a revoked key, batched and replaceable uploads, and paged downloads. Each test starts with
 * its own freshly signed-in and downloaded account. Changes are made as the app makes them: a
 * local provider row plus a ChangeHelper log entry, or a raw ChangeTable row for a change the
 * server cannot read. Results are then checked on both sides, in the Store's rows and in local
 * prefs or tables.
 */
package com.weltemex.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;

import com.google.gson.JsonObject;
import com.google.firebase.FirebaseApp;
import com.weltemex.android.app.MyQueuesActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.ChangeTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.SyncUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sync with the replacement server: the manual sync, the automatic syncs, the failure limit and
 * the 403 notification, and the upload and download rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String email;
    private Store.Account serverAccount;

    @Before
    public void signIn() throws Exception {
        email = "sync" + System.nanoTime() + "@example.com";
        serverAccount = ServerClients.store().addAccount(email, "pro", System.currentTimeMillis() / 1000 + 86400);
        ServerClients.signIn(email);
        // An initial download gives every test a synced local account before it changes anything.
        assertEquals("success", ServerClients.sync(email, false, true));
        // The panels reach Firebase Messaging, whose init provider Robolectric does not run at start.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
    }

    /**
     * Inserts the local category under its temporary key and logs the matching newCategory change.
     * The final false contrasts with the replaceable itemReorder changes below, where true lets a
     * later change replace an earlier one.
     */
    private void logNewCategory(String tempKey, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put("key", tempKey);
        values.put("tempKey", tempKey);
        values.put("name", name);
        app.getContentResolver().insert(CategoryTable.CONTENT_URI, values);
        ChangeHelper.logChange(app.getContentResolver(), "Account", "accountKeyHere", null, "newCategory",
                new JSONObject().put("tempKey", tempKey).put("name", name), false);
    }

    /**
     * A linear scan of the server's category rows by name.
     */
    private boolean serverHasCategory(String name) throws Exception {
        for (JsonObject row : ServerClients.store().rows("categories")) {
            if (name.equals(row.get("name").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void manualSyncFromPanelMenuSpinsUntilTheServerAnswered() throws Exception {
        logNewCategory("temp-manual", "Manual");
        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The item is fetched before the click so its action view can be checked during and after
        // the sync.
        MenuItem sync = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_sync);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_sync));
        // A non-null action view is the spinner, and it stays while the queued sync work has not
        // run.
        assertNotNull("spinner while syncing", sync.getActionView());
        ServerClients.runQueuedWork();

        assertNull("spinner stopped on MESSAGE_PROCESSED", sync.getActionView());
        assertTrue(serverHasCategory("Manual"));
    }

    @Test
    public void networkRegainUploadsWhatWasChangedOffline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored after the offline phase.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        logNewCategory("temp-offline", "Offline");
        SyncUtils.syncAccount(app, true, true);
        ServerClients.runQueuedWork();
        assertFalse("nothing leaves while offline", serverHasCategory("Offline"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The callback is called directly, as if the system had reported the network back.
        new NetworkMonitoringUtil(app).onAvailable(cm.getActiveNetwork());
        // The sync starts after the 3 s connectivity buffer.
        Thread.sleep(3500);
        ServerClients.runQueuedWork();
        assertTrue(serverHasCategory("Offline"));
    }

    @Test
    public void twentyFailuresStopScheduledSyncsWithNotification() throws Exception {
        // A change the server can't read makes it answer 500: one failed run.
        ContentValues bad = new ContentValues();
        bad.put("entityType", "Account");
        bad.put("entityKey", "accountKeyHere");
        bad.put("changeType", "newCategory");
        bad.put("changeValue", "{not json");
        // createdStamp 1 puts this change ahead of any other by time. uniqueChange is set by hand
        // because the row is inserted directly instead of through ChangeHelper.
        bad.put("createdStamp", 1);
        bad.put("uniqueChange", "bad");
        app.getContentResolver().insert(ChangeTable.CONTENT_URI, bad);
        // One failed run raises consecutiveSyncFailures from 0 to 1.
        assertEquals("failure", ServerClients.sync(email, true, false));
        assertEquals(1, WelteMexSharedPrefs.getAccount(app, email).consecutiveSyncFailures);

        GQAccount account = WelteMexSharedPrefs.getAccount(app, email);
        // The count is set to 20 directly instead of failing twenty runs.
        account.consecutiveSyncFailures = 20;
        WelteMexSharedPrefs.saveAccount(app, account);
        // At the limit, this sync posts notification id 200.
        SyncUtils.syncAccount(app, true, true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("max-failures notification", shadowOf(nm).getNotification(200));

        // A sync the user starts still runs; a successful one resets the count.
        app.getContentResolver().delete(ChangeTable.CONTENT_URI, null, null);
        SyncUtils.syncAccount(app, email, true, true, true);
        ServerClients.runQueuedWork();
        assertEquals(0, WelteMexSharedPrefs.getAccount(app, email).consecutiveSyncFailures);
    }

    @Test
    public void revokedAuthKeyPostsUnauthorizedNotification() throws Exception {
        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        // The key is revoked after the screen is set up, so only the sync started from the menu is
        // refused. That refusal posts notification id 100.
        serverAccount.revoked = true;
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        ServerClients.runQueuedWork();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(100));
    }

    @Test
    public void uploadSendsBatchesOfTenOldestFirstAndReplaceableChangesReplaceEachOther() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Twelve newCategory changes are logged, one more batch's worth than ten.
            logNewCategory("temp-batch" + i, "Batch " + i);
        }
        ChangeHelper.logChange(app.getContentResolver(), "Item", "k1", null, "itemReorder",
                new JSONObject().put("position", "a"), true);
        ChangeHelper.logChange(app.getContentResolver(), "Item", "k1", null, "itemReorder",
                new JSONObject().put("position", "b"), true);
        Cursor pending = app.getContentResolver().query(ChangeTable.CONTENT_URI, null, null, null, null);
        // 12 categories plus 2 reorders, with the second reorder replacing the first, gives 13
        // rows.
        assertEquals("the second reorder replaced the first", 13, pending.getCount());
        pending.close();

        Cursor batch = ChangeTable.getChangeBatch(app, email);
        // A batch holds ten changes, and the first is the oldest, temp-batch0.
        assertEquals(10, batch.getCount());
        batch.moveToFirst();
        assertTrue(batch.getString(batch.getColumnIndexOrThrow("changeValue")).contains("temp-batch0"));
        batch.close();

        // One sync call must upload all twelve categories, so it keeps sending batches: 10 changes
        // and then the remaining 3.
        assertEquals("success", ServerClients.sync(email, true, true));
        for (int i = 0; i < 12; i++) {
            assertTrue(serverHasCategory("Batch " + i));
        }
    }

    @Test
    public void downloadPagesUntilFinished() throws Exception {
        // 1001 categories, so the count checked below proves the download kept fetching until
        // everything arrived.
        for (int i = 0; i < 1001; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("name", "Paged " + i);
            row.addProperty("order", i);
            ServerClients.store().seed("categories", serverAccount, row);
        }
        JsonObject tag = new JsonObject();
        tag.addProperty("name", "home");
        tag.addProperty("className", "gq-tag-1");
        ServerClients.store().seed("tags", serverAccount, tag);
        assertEquals("success", ServerClients.sync(email, false, true));
        Cursor c = app.getContentResolver().query(CategoryTable.CONTENT_URI, null, "name LIKE ?",
                new String[] {"Paged %"}, null);
        assertEquals(1001, c.getCount());
        c.close();
        // the sync's own save of the account keeps the tag map that the provider rebuilt
        GQAccount account = WelteMexSharedPrefs.getAccount(app, email);
        // The tag map is keyed first by account key, then by tag name, giving the tag's className.
        assertEquals("gq-tag-1", account.ancestorTagMap.get(serverAccount.key).get("home"));
    }
}
