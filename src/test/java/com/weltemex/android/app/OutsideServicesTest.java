/*
 * Robolectric tests of the app's two outside integrations. The first takes a server-seeded account
 * through AddAccountActivity's Google sign-in button: the sign-in hub request is answered with a
 * result built for that account, LoginActivity is built from the intent that follows, and the test
 * waits for its progress bar to hide before checking the saved auth key and the next screen. The
 * second seeds an Inbox with open, completed and trashed tasks, syncs, points the DashClock
 * widget's bookmark at the Inbox and binds the extension as a host would, collecting what it
 * publishes. Both tests wait with await, which polls a condition while idling the main looper.
 */
package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.gson.JsonObject;
import com.weltemex.android.app.dashclock.WelteMexDashClockExtension;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.WidgetPrefs;
import com.weltemex.host.SignInStandIn;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;


/**
 * The outside services the app calls, as it runs here: Google Sign-In answered by the sign-in
 * stand-in, and the DashClock host reading the extension.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;

    @Before
    public void setUp() throws Exception {
        store = ServerClients.store();
        // Here the providers are started directly on the application.
        AppStart.startProviders(app);
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, idling the main looper on each pass so posted
        // callbacks can make the condition true; once time runs out the assertion fails with the
        // given label.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signInButtonTakesThePickedAccountToLoginAndTheServer() throws Exception {
        // The account exists only in the server store; the sign-in flow is what brings it to the
        // device.
        Store.Account stored = store.addAccount("picked@x.example", "pro", System.currentTimeMillis() / 1000 + 86400);
        AddAccountActivity activity = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        // The button must be visible before it can be clicked; the label says this waits for the
        // activity's sign-out to finish.
        await("sign-out done", () -> activity.signInButton.getVisibility() == View.VISIBLE);

        ((ViewGroup) activity.signInButton).getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The activity must use request code 9001, and the result below is delivered against it.
        assertEquals(9001, signIn.requestCode);
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // SignInStandIn.result builds the result data for the stored e-mail, as the account picker
        // would return it.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, SignInStandIn.result(stored.email));

        Intent login = shadowOf(activity).getNextStartedActivity();
        // The token handed to LoginActivity must be the ID token that ServerClients issues for
        // that e-mail.
        assertEquals(ServerClients.idToken(stored.email), login.getStringExtra(LoginActivity.TOKEN));
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The progress bar hides once the server's reply has been handled; after that the current
        // account must hold the server's auth key.
        await("server's reply", () -> loginActivity.progressBar.getVisibility() != View.VISIBLE);
        assertEquals(stored.authKey, WelteMexSharedPrefs.getCurrentAccount(app).authKey);
        assertEquals(ResetAccountActivity.class.getName(),
                shadowOf(loginActivity).getNextStartedActivity().getComponent().getClassName());
    }

    /** DashClock binds the extension, initialises it and asks for an update, as its host app does. */
    @Test
    public void dashClockPublishesTheCountOfItsSource() throws Exception {
        Store.Account stored = store.addAccount("dash@x.example", "pro", System.currentTimeMillis() / 1000 + 86400);
        String inbox = null;
        // The queue row owned by the new account's key is taken as its Inbox; if several matched,
        // the last would win, and with none it stays null.
        for (JsonObject queue : store.rows("queues")) {
            if (stored.key.equals(queue.get("ownerAcctKey").getAsString())) {
                inbox = queue.get("key").getAsString();
            }
        }
        // Four tasks, each triple being description, completed, trashed: two open, one completed,
        // one trashed.
        for (String[] item : new String[][] {{"Open 1", "false", "false"}, {"Open 2", "false", "false"},
                {"Done", "true", "false"}, {"Trashed", "false", "true"}}) {
            JsonObject row = new JsonObject();
            row.addProperty("queueKey", inbox);
            row.addProperty("description", item[0]);
            // position is 14 zeros followed by the description's length, so "Open 1" gives
            // 000000000000006 and "Trashed" gives 000000000000007.
            row.addProperty("position", "00000000000000" + item[0].length());
            row.addProperty("ownerAcctKey", stored.key);
            row.addProperty("ownerEmail", stored.email);
            row.addProperty("completed", Boolean.parseBoolean(item[1]));
            row.addProperty("trashed", Boolean.parseBoolean(item[2]));
            row.addProperty("tags", "[]");
            row.addProperty("dateCreated", "2024-01-02 10:00:00");
            row.addProperty("numComments", 0);
            store.seed("items", null, row);
        }
        ServerClients.signIn(stored.email);
        // The sync brings the account and its four tasks down to the device.
        assertEquals("success", ServerClients.sync(stored.email, false, true));
        // The extension finds its source in the widget prefs under its fixed widget id, so
        // account, bookmark type and key are stored before binding.
        int id = WelteMexDashClockExtension.DASHCLOCK_WIDGET_ID;
        WidgetPrefs.setBookmarkAccount(app, id, stored.email);
        WidgetPrefs.setBookmarkType(app, id, "Inbox");
        WidgetPrefs.setBookmarkKey(app, id, inbox);

        Intent bind = new Intent(DashClockExtension.ACTION_EXTENSION);
        ServiceController<WelteMexDashClockExtension> service =
                Robolectric.buildService(WelteMexDashClockExtension.class, bind).create();
        IBinder binder = service.get().onBind(bind);
        List<ExtensionData> published = new CopyOnWriteArrayList<>();
        // asInterface wraps the binder as the host sees it; in the same process it returns the
        // service's own stub, so calls go straight to it.
        IExtension extension = IExtension.Stub.asInterface(binder);
        // The host records each published update in a thread-safe list, because publishUpdate may
        // be called off the test thread; the other host callbacks do nothing.
        extension.onInitialize(new IExtensionHost.Stub() {
            @Override public void publishUpdate(ExtensionData data) { published.add(data); }
            @Override public void addWatchContentUris(String[] uris) { }
            @Override public void setUpdateWhenScreenOn(boolean on) { }
            @Override public void removeAllWatchContentUris() { }
        }, false);
        // A manual update asks the extension to publish now, and await then waits for the first
        // update to arrive.
        extension.onUpdate(DashClockExtension.UPDATE_REASON_MANUAL);
        await("update published", () -> !published.isEmpty());

        ExtensionData data = published.get(0);
        // Only the two open tasks count, since the completed and trashed ones are left out, giving
        // status "2" and the title "2 tasks".
        assertEquals("2", data.status());
        assertEquals("2 tasks", data.expandedTitle());
        assertEquals("in Inbox", data.expandedBody());
        assertEquals(MainActivity.class.getName(), data.clickIntent().getComponent().getClassName());
        // A click on the extension opens MainActivity with the Inbox key as gqBookmarkKey.
        assertEquals(inbox, data.clickIntent().getStringExtra("gqBookmarkKey"));
        // Destroying the service ends it before the next test.
        service.destroy();
    }
}
