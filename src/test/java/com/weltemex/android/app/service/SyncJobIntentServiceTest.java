/*
 * Exercises sync against the replacement server's shared Store. One test checks that a first
 * download fills the account's product, expiration and inbox from the server's rows. The other
 * test adds an item on one client, uploads it, checks that its temporary key is swapped for the
 * server's key, and then checks that a second account sharing the queue downloads the same row.
 * All setup is seeded straight into the Store, and the app side is read back through the content
 * provider and WelteMexSharedPrefs.
 */
package com.weltemex.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.tasks.AddItemTask;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sync up and down (SyncJobIntentService, SyncUtils) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobIntentServiceTest {
    /**
     * One Store serves the whole class and is fetched once before the tests. Every account
     * therefore needs its own email address.
     */
    private static Store store;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        store = ServerClients.store();
    }

    private static long inAMonth() {
        // Seconds since the epoch plus 30 days. For example, 30L * 86400 = 2,592,000 seconds, and
        // the long literal keeps the product in long arithmetic.
        return System.currentTimeMillis() / 1000 + 30L * 86400;
    }

    private Cursor items(GQAccount account, String description) {
        // The URI is scoped to one account, so each client sees only its own rows. Columns are
        // read by index: 0 key, 1 tempKey, 2 owner, 3 ownerEmail.
        return app.getContentResolver().query(WelteMexProvider.setAccount(ItemTable.CONTENT_URI, account),
                new String[]{"key", "tempKey", "owner", "ownerEmail"}, "description=?", new String[]{description}, null);
    }

    @Test
    public void firstSyncDownFillsSettingsAndInbox() throws Exception {
        Store.Account stored = store.addAccount("first@x.example", "full", inAMonth());
        GQAccount account = ServerClients.signIn("first@x.example");

        assertEquals("success", ServerClients.sync(account.email, false, true));

        account = WelteMexSharedPrefs.getAccount(app, account.email);
        assertEquals("full", account.product);
        // The expiration given to addAccount must arrive unchanged in the local account.
        assertEquals(stored.expiration, account.expiration);
        // The local inbox must carry the key of the server queue owned by this account, which is
        // the first queue row whose ownerAcctKey matches.
        assertEquals(ModelUtils.getInbox(app.getContentResolver(), account).key,
                store.rows("queues").stream().filter(q -> q.get("ownerAcctKey").getAsString().equals(stored.key))
                        .findFirst().get().get("key").getAsString());
    }

    @Test
    public void newItemGoesUpAndReachesSecondClientWithServerKey() throws Exception {
        Store.Account owner = store.addAccount("owner@y.example", "full", inAMonth());
        Store.Account friend = store.addAccount("friend@y.example", "full", inAMonth());
        JsonObject friendship = new JsonObject();
        friendship.addProperty("alias", "Owner");
        friendship.addProperty("order", 1);
        // The friendship row belongs to the friend and names the owner as "Owner". Its key links
        // the shared queue below to that friendship.
        String friendshipKey = store.seed("friendships", friend, friendship).get("key").getAsString();
        JsonObject shared = new JsonObject();
        shared.addProperty("friendshipKey", friendshipKey);
        shared.addProperty("queueKey", store.rows("queues").stream()
                .filter(q -> q.get("ownerAcctKey").getAsString().equals(owner.key)).findFirst().get().get("key").getAsString());
        shared.addProperty("collaboration", true);
        shared.addProperty("order", 1);
        // Shares the owner's queue over the friendship with collaboration on, which is what lets
        // the friend's download include the owner's items.
        store.seed("sharedQueues", null, shared);

        GQAccount first = ServerClients.signIn(owner.email);
        assertEquals("success", ServerClients.sync(first.email, false, true));
        // The app's quick add: no queue given, so the item goes to the Inbox.
        ContentValues values = new ContentValues();
        values.put("description", "Buy paint");
        values.put("tags", "[]");
        Bundle b = new Bundle();
        b.putParcelable(AddItemTask.CONTENT_VALUES, values);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        // doInBackground is called on the test thread, so the row is in the provider when the next
        // query runs.
        new AddItemTask(activity).doInBackground(b);
        String tempKey;
        try (Cursor c = items(first, "Buy paint")) {
            assertTrue(c.moveToFirst());
            tempKey = c.getString(1);
            // Until uploaded, the local row carries a temporary key.
            assertTrue(ModelUtils.isTempKey(tempKey));
        }

        // This sync, with true as its second argument, is the run after which the server holds the
        // item.
        assertEquals("success", ServerClients.sync(first.email, true, true));

        JsonObject stored = store.rows("items").stream()
                .filter(i -> i.has("tempKey") && i.get("tempKey").getAsString().equals(tempKey)).findFirst().get();
        String serverKey = stored.get("key").getAsString();
        assertFalse(ModelUtils.isTempKey(serverKey));
        try (Cursor c = items(first, "Buy paint")) {
            // One row, now carrying the server key, shows that the local row was rekeyed rather
            // than duplicated.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(serverKey, c.getString(0));
        }

        GQAccount second = ServerClients.signIn(friend.email);
        assertEquals("success", ServerClients.sync(second.email, false, true));
        try (Cursor c = items(second, "Buy paint")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(serverKey, c.getString(0));
            // On the friend's client the row has owner 0, and ownerEmail names the owner's
            // address.
            assertEquals(0, c.getInt(2));
            assertEquals(owner.email, c.getString(3));
        }
    }
}
