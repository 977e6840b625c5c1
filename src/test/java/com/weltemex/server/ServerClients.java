package com.weltemex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import androidx.core.util.Pair;

import com.weltemex.android.app.LoginActivity;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.gcm.ServerUtilities;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.service.SyncJobIntentService;
import com.weltemex.host.RecordingJobScheduler;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test side of the replacement server: the shared instance, a stand-in for Google Sign-In's ID
 * token, and the app's own sign-in and sync steps run to completion.
 */
public final class ServerClients {

    public static Store store() {
        try {
            return ReplacementServer.start().store;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static long tomorrow() {
        return System.currentTimeMillis() / 1000 + 86400;
    }

    /** A paid account stored by test code (the only way an account gets paid), expiring tomorrow. */
    public static Store.Account paidAccount(String email, String product) {
        return store().addAccount(email, product, tomorrow());
    }

    /** Sign-in and a first sync-down, as after LoginActivity; the last account signed in is current. */
    public static GQAccount signInAndSync(String email) throws Exception {
        signIn(email);
        assertEquals("success", sync(email, false, true));
        shadowOf(Looper.getMainLooper()).idle();
        return WelteMexSharedPrefs.getAccount(RuntimeEnvironment.getApplication(), email);
    }

    /** A row of name/value pairs (strings, numbers, booleans; null values left out). */
    public static JsonObject row(Object... kv) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Boolean) {
                row.addProperty((String) kv[i], (Boolean) v);
            } else if (v instanceof Number) {
                row.addProperty((String) kv[i], (Number) v);
            } else if (v != null) {
                row.addProperty((String) kv[i], (String) v);
            }
        }
        return row;
    }

    /** Puts a row of name/value pairs on the server (the fields sync-down sends, see Store). Returns its key. */
    public static String seed(String table, Store.Account owner, Object... kv) {
        return key(store().seed(table, owner, row(kv)));
    }

    public static String key(JsonObject row) {
        return row.get("key").getAsString();
    }

    /** A field of a stored row as text ("" when absent): rows of other tests may lack it. */
    public static String str(JsonObject row, String name) {
        return row.has(name) && !row.get(name).isJsonNull() ? row.get(name).getAsString() : "";
    }

    private static int items;

    /**
     * An open task as another client made it (so with that client's temp key), as the server's
     * newItem stores one; extra fields as name/value pairs. Returns its key.
     */
    public static String seedItem(Store.Account owner, String queueKey, String description, String tags, Object... extra) {
        JsonObject item = row("description", description, "queueKey", queueKey, "notes", "", "dueDate", "",
                "dueTime", false, "duration", "", "tags", tags, "dateCreated", "2024-01-02 10:00:00",
                "completed", false, "dateCompleted", "", "crossed", false, "numComments", 0,
                "restoreQueueKey", "", "restoreParentItemKey", "", "trashed", false, "dateTrashed", "",
                "tempKey", "web-" + (++items), "position", String.format("%015d", items),
                "ownerAcctKey", owner.key, "ownerEmail", owner.email);
        JsonObject more = row(extra);
        for (String name : more.keySet()) {
            item.add(name, more.get(name));
        }
        return key(store().seed("items", null, item));
    }

    /** A completed task as another client made it; extra fields as name/value pairs. Returns its key. */
    public static String seedCompletedItem(Store.Account owner, String queueKey, String description, Object... extra) {
        Object[] fields = {"completed", true, "dateCompleted", "2024-01-03 10:00:00", "position", ""};
        Object[] all = java.util.Arrays.copyOf(fields, fields.length + extra.length);
        System.arraycopy(extra, 0, all, fields.length, extra.length);
        return seedItem(owner, queueKey, description, "[]", all);
    }

    /** A queue of the owner's, in the category if given; extra fields as name/value pairs. Returns its key. */
    public static String seedQueue(Store.Account owner, String categoryKey, String name, int order, Object... extra) {
        JsonObject queue = row("name", name, "order", order, "categoryKey", categoryKey, "className", "gq-queue-bkgnd-3",
                "notes", "", "ownerAcctKey", owner.key, "ownerEmail", owner.email, "inbox", false);
        JsonObject more = row(extra);
        for (String field : more.keySet()) {
            queue.add(field, more.get(field));
        }
        return key(store().seed("queues", null, queue));
    }

    /** A team the owner made (rows the app cannot create). Returns its key. */
    public static String seedTeam(Store.Account owner, String name) {
        return seed("teams", null, "name", name, "dateCreated", "2024-01-02 10:00:00", "ownerAcctKey", owner.key,
                "tagsLocked", false);
    }

    /** The account's membership of the team, with its access level. Returns its key. */
    public static String seedMember(Store.Account account, String teamKey, String access, int order) {
        return seed("accountTeams", account, "teamKey", teamKey, "access", access, "order", order,
                "dateCreated", "2024-01-02 10:00:00");
    }

    /** A comment of the author's on the item (the item's numComments counts it). Returns its key. */
    public static String seedComment(String itemKey, Store.Account author, String content, String dateCreated) {
        return seed("comments", null, "itemKey", itemKey, "content", content, "dateCreated", dateCreated,
                "authorEmail", author.email, "authorFirstName", author.firstName, "authorLastName", author.lastName,
                "authorPicUrl", "");
    }

    public static String seedFriendship(Store.Account account, String alias, int order) {
        return seed("friendships", account, "alias", alias, "order", order);
    }

    public static String seedSharedQueue(String friendshipKey, String queueKey, boolean collaboration, int order) {
        return seed("sharedQueues", null, "friendshipKey", friendshipKey, "queueKey", queueKey,
                "collaboration", collaboration, "order", order);
    }

    /** The owner's task assigned to the assignee. Returns its key. */
    public static String seedAssignment(String itemKey, Store.Account owner, Store.Account assignee) {
        return seed("assignments", null, "itemKey", itemKey, "email", assignee.email, "assigneeAcctKey", assignee.key,
                "ownerAcctKey", owner.key, "ownerEmail", owner.email, "comment", "", "completed", false,
                "dateCompleted", "");
    }

    public static String inboxKey(Store.Account owner) {
        for (JsonObject queue : store().rows("queues")) {
            if (str(queue, "ownerAcctKey").equals(owner.key) && str(queue, "inbox").equals("true")) {
                return key(queue);
            }
        }
        throw new AssertionError("no inbox");
    }

    /** The stored row of the table whose field has that value, or null. */
    public static JsonObject serverRow(String table, String field, String value) {
        for (JsonObject row : store().rows(table)) {
            if (row.has(field) && value.equals(row.get(field).getAsString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Runs the sync work the app has queued until the server shows the result (the app's tasks
     * hand their sync to a timer thread, so the work may be queued a little later).
     */
    public static void syncUntil(String what, BooleanSupplier serverHas) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        runQueuedWork();
        while (!serverHas.getAsBoolean()) {
            assertTrue("server never got: " + what, System.currentTimeMillis() < end);
            runQueuedWork();
        }
    }

    /** An ID token as Google Sign-In hands it over: a JWT whose payload names the e-mail (unsigned). */
    public static String idToken(String email) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** The token-auth request LoginActivity makes, its success reply saved the way LoginActivity saves it. */
    public static GQAccount signIn(String email) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("gtoken", idToken(email)));
        JSONObject reply = new JSONObject(ServerUtilities.post("https://www.listwise.example/native/token/auth", params));
        LoginActivity.saveAuthInfo(reply, app, app);
        return WelteMexSharedPrefs.getAccount(app, email);
    }

    /**
     * One run of the sync service for the account, as SyncUtils.syncAccount asks for it. Returns
     * the result of the MESSAGE_PROCESSED broadcast, or null when none came.
     */
    public static String sync(String email, boolean upload, boolean download) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncJobIntentService.class);
        intent.putExtra(SyncJobIntentService.PARAM_EMAIL, email);
        intent.putExtra(SyncJobIntentService.PARAM_UPLOAD, upload);
        intent.putExtra(SyncJobIntentService.PARAM_DOWNLOAD, download);
        return runWork(new ComponentName(RuntimeEnvironment.getApplication(), SyncJobIntentService.class), intent);
    }

    /**
     * Runs the work the app has given the job scheduler (JobIntentService.enqueueWork, also from
     * SyncUtils' timer thread), as the system would, until none is left; then the main looper's
     * messages (the result broadcasts reach their receivers there).
     */
    public static void runQueuedWork() throws Exception {
        while (true) {
            Thread.sleep(100);
            List<Object[]> work;
            synchronized (RecordingJobScheduler.queued) {
                work = new ArrayList<>(RecordingJobScheduler.queued);
                RecordingJobScheduler.queued.clear();
            }
            if (work.isEmpty()) {
                break;
            }
            for (Object[] w : work) {
                runWork((ComponentName) w[0], (Intent) w[1]);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service created and its onHandleWork called off the main thread, as JobIntentService
     * does. A sync waits for its MESSAGE_PROCESSED broadcast (a finished download's comes from the
     * thread that writes the rows) and returns its result, or null when none came.
     */
    private static String runWork(ComponentName service, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearBroadcastIntents();
        // On a device the provider starts with the app, on the main thread (its onCreate makes a
        // Handler); here it starts on first use, which must not be the row-writing thread.
        app.getContentResolver().getType(QueueTable.CONTENT_URI);
        JobIntentService jobService = (JobIntentService) Robolectric
                .buildService(Class.forName(service.getClassName()).asSubclass(JobIntentService.class)).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        Exception[] failure = new Exception[1];
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(jobService, intent);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        worker.start();
        worker.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        String email = intent.getStringExtra(SyncJobIntentService.PARAM_EMAIL);
        if (!service.getClassName().equals(SyncJobIntentService.class.getName())) {
            return null;
        }
        // An upload alone broadcasts from onHandleWork itself, and only when it did not succeed.
        int waits = intent.getBooleanExtra(SyncJobIntentService.PARAM_DOWNLOAD, false) ? 500 : 1;
        for (int i = 0; i < waits; i++) {
            // A copy: the app's other threads may be broadcasting meanwhile.
            for (Object sent : shadowOf(app).getBroadcastIntents().toArray()) {
                Intent broadcast = (Intent) sent;
                if ("com.weltemex.android.app.intent.action.MESSAGE_PROCESSED".equals(broadcast.getAction())
                        && email.equals(broadcast.getStringExtra(SyncJobIntentService.PARAM_EMAIL))) {
                    return broadcast.getStringExtra(SyncJobIntentService.PARAM_RESULT);
                }
            }
            Thread.sleep(20);
        }
        return null;
    }
}
