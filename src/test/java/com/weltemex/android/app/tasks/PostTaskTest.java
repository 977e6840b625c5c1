package com.weltemex.android.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltemex.android.app.gcm.ServerUtilities;
import com.weltemex.server.ReplacementServer;
import com.weltemex.server.Store;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import unnamed.RequestParams;

/**
 * The app's plain server requests (PostTask, ServerUtilities) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PostTaskTest {
    private static Store store;

    public static class ReplyActivity extends Activity implements PostTask.OnPostResponseListener {
        boolean answered;
        String reply;

        @Override
        public void onPostResponse(String result) {
            answered = true;
            reply = result;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        store = ReplacementServer.start().store;
    }

    private static String post(ReplyActivity activity, String url, ArrayList<Pair<String, String>> params) throws Exception {
        Bundle b = new Bundle();
        b.putString(PostTask.URL, url);
        b.putSerializable(PostTask.PARAMS, params);
        new PostTask(activity).execute(b).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.reply;
    }

    private static JsonObject change(String entityType, String entityKey, String changeType, JsonObject value) {
        JsonObject change = new JsonObject();
        change.addProperty("entityType", entityType);
        change.addProperty("entityKey", entityKey);
        change.addProperty("changeType", changeType);
        change.addProperty("changeValue", value.toString());
        change.addProperty("createdStamp", 1700000000);
        return change;
    }

    private static JsonObject item(String tempKey, String description) {
        JsonObject item = new JsonObject();
        item.addProperty("tempKey", tempKey);
        item.addProperty("description", description);
        item.addProperty("tags", "[]");
        return item;
    }

    /** The list's saved-search request, as ItemListFragment.loadSavedSearch makes it. */
    @Test
    public void savedSearchPostReturnsKeysOfMatchingItems() throws Exception {
        Store.Account account = store.addAccount("search@x.example", "full", System.currentTimeMillis() / 1000 + 86400);
        String inbox = store.rows("queues").stream().filter(q -> q.get("ownerAcctKey").getAsString().equals(account.key))
                .findFirst().get().get("key").getAsString();
        JsonArray changes = new JsonArray();
        changes.add(change("Queue", inbox, "newItem", item("t1", "Buy milk")));
        changes.add(change("Queue", inbox, "newItem", item("t2", "Call the plumber")));
        changes.add(change("Queue", inbox, "newItem", item("t3", "milk the cow")));
        JsonObject done = new JsonObject();
        done.addProperty("completed", "True");
        changes.add(change("Item", "t3", "itemComplete", done));
        store.upload(account, changes);
        JsonObject search = new JsonObject();
        search.addProperty("name", "Milk");
        search.addProperty("type", "search");
        search.addProperty("searchQuery", "MILK");
        String searchKey = store.seed("smartQueues", account, search).get("key").getAsString();
        String milk = store.rows("items").stream().filter(i -> i.has("tempKey") && i.get("tempKey").getAsString().equals("t1"))
                .findFirst().get().get("key").getAsString();
        String cow = store.rows("items").stream().filter(i -> i.has("tempKey") && i.get("tempKey").getAsString().equals("t3"))
                .findFirst().get().get("key").getAsString();

        ReplyActivity activity = Robolectric.buildActivity(ReplyActivity.class).create().get();
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("authKey", account.authKey));
        assertEquals("'" + milk + "'", post(activity, "https://www.tasklist.example/native/savedSearch/" + searchKey, params));

        params.add(new Pair<>("filter", "completed"));
        assertEquals("'" + cow + "'", post(activity, "https://www.tasklist.example/native/savedSearch/" + searchKey, params));
    }

    @Test
    public void failedConnectionReachesListenerAsNull() throws Exception {
        ReplyActivity activity = Robolectric.buildActivity(ReplyActivity.class).create().get();
        // The replacement host, on a port nothing listens on.
        assertNull(post(activity, "https://www.tasklist.example:444/native/savedSearch/x", new ArrayList<>()));
        assertEquals(true, activity.answered);
    }

    /** AccountsFetcherTask's request: the parameters must arrive encoded, or the server misreads them. */
    @Test
    public void getSendsEncodedParameters() throws Exception {
        long paidUntil = System.currentTimeMillis() / 1000 + 86400;
        Store.Account owner = store.addAccount("owner@x.example", "full", paidUntil);
        store.addAccount("helper@x.example", "full", paidUntil);
        String inbox = store.rows("queues").stream().filter(q -> q.get("ownerAcctKey").getAsString().equals(owner.key))
                .findFirst().get().get("key").getAsString();
        JsonArray changes = new JsonArray();
        changes.add(change("Queue", inbox, "newItem", item("a1", "Paint the fence")));
        JsonObject assignment = new JsonObject();
        assignment.addProperty("tempKey", "a2");
        assignment.addProperty("email", "helper@x.example");
        changes.add(change("Item", "a1", "newAssignment", assignment));
        store.upload(owner, changes);
        String itemKey = store.rows("items").stream().filter(i -> i.has("tempKey") && i.get("tempKey").getAsString().equals("a1"))
                .findFirst().get().get("key").getAsString();

        String reply = ServerUtilities.get("https://app.example/native/items/access/" + itemKey, RequestParams.listOf(
                new Pair<>("authKey", owner.authKey),
                new Pair<>("action", "getAccountsWithAccess"),
                new Pair<>("note", "a b&action=none")));

        assertNotNull(reply);
        JsonObject accounts = JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("accountsWithAccess");
        assertEquals("[helper@x.example]", accounts.keySet().toString());
    }
}
