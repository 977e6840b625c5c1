/*
 * Checks push registration against the replacement server. Opening My Queues requests the
 * notification permission and enqueues work for GQRegistrationJobIntentService. Running the queued
 * work sends the token, after which the server's token, the local registration id and the
 * account's gcmRegistered flag must agree. A second test drives the service directly for an
 * account the server refuses and expects nothing recorded. The helpers either call onHandleWork on
 * the test thread or read RecordingJobScheduler's shared record of enqueued work, so each result
 * is checked synchronously.
 */
package com.weltemex.android.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.weltemex.android.app.MyQueuesActivity;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.tasks.RemoveAccountTask;
import com.weltemex.android.app.util.GCMUtils;
import com.weltemex.host.RecordingJobScheduler;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GQRegistrationJobIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the service's work on the test thread, with no job scheduler involved. The token
     * travels under the "extraToken" extra, and any outcome is visible as soon as this returns.
     */
    private void register(String token) {
        Intent intent = new Intent(app, GQRegistrationJobIntentService.class);
        intent.putExtra("extraToken", token);
        Robolectric.buildService(GQRegistrationJobIntentService.class).create().get().onHandleWork(intent);
    }

    /** My Queues opened, then closed again so that none of its loads reaches a later test. */
    private MyQueuesActivity openMyQueues(Intent intent) {
        ActivityController<MyQueuesActivity> screen = Robolectric.buildActivity(MyQueuesActivity.class, intent).setup();
        // Idling the main looper runs what setup posted, such as the permission request, before
        // the screen is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        return screen.get();
    }

    /** Whether the job scheduler holds a push registration the app enqueued. */
    private static boolean registrationQueued() {
        // The record is a shared static list, so it is read under its own lock. Each entry's first
        // element is the ComponentName of the enqueued work.
        synchronized (RecordingJobScheduler.queued) {
            return RecordingJobScheduler.queued.stream().anyMatch(w ->
                    ((ComponentName) w[0]).getClassName().equals(GQRegistrationJobIntentService.class.getName()));
        }
    }

    /**
     * From the start: My Queues asks Firebase Messaging for the install's token, the registration
     * service sends it to /native/gcm, and a second start finds the account registered. Then
     * RemoveAccountTask's unregistering.
     */
    @Test
    public void myQueuesRegistersTheInstallsTokenOnce() throws Exception {
        // nanoTime makes the address unique, so an account left in the store by an earlier run or
        // test never matches.
        Store.Account stored = ServerClients.paidAccount("push" + System.nanoTime() + "@x.example", "pro");
        ServerClients.signInAndSync(stored.email);
        // A fresh FirebaseApp is installed so the token request made by My Queues has an
        // initialized instance to use.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);

        // As LoginActivity opens it after the first download.
        MyQueuesActivity first = openMyQueues(new Intent(app, MyQueuesActivity.class)
                .putExtra(MyQueuesActivity.SHOW_NOTIFICATION_PROMPT, true));
        // The SHOW_NOTIFICATION_PROMPT extra is what makes this start request POST_NOTIFICATIONS
        // as its first permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(registrationQueued());
        // Until this runs, the registration has only been enqueued and the server holds no token.
        ServerClients.runQueuedWork();

        // Exactly one token on the server, and it is the one saved locally as the registration id.
        assertEquals(1, stored.pushTokens.size());
        assertEquals(stored.pushTokens.get(0), GCMUtils.getRegistrationId(app));
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(app);
        assertTrue(account.gcmRegistered);

        // The second start omits the prompt extra. With gcmRegistered now true, it must leave no
        // registration in the scheduler's record.
        openMyQueues(new Intent(app, MyQueuesActivity.class));
        assertFalse(registrationQueued());

        // A bare FragmentActivity is enough to host the task. unregisterAccount is called
        // directly, so the server's token list can be checked right after.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        new RemoveAccountTask(activity).unregisterAccount(app, account);
        assertTrue(stored.pushTokens.isEmpty());
    }

    @Test
    public void tokenRefusedByServerIsNotRecorded() throws Exception {
        Store store = ServerClients.store();
        // Valid for one more day: 86400 seconds past the current time in seconds.
        Store.Account stored = store.addAccount("revoked@x.example", "full", System.currentTimeMillis() / 1000 + 86400);
        ServerClients.signIn(stored.email);
        // The account is revoked only after sign-in, so the app holds a current account while the
        // server refuses its requests.
        stored.revoked = true;

        register("fcm-token-2");

        assertTrue(stored.pushTokens.isEmpty());
        // An empty registration id is how the app shows that no token was kept.
        assertEquals("", GCMUtils.getRegistrationId(app));
        assertFalse(WelteMexSharedPrefs.getCurrentAccount(app).gcmRegistered);
    }
}
