/*
 * Checks the licence dialogs MyQueuesActivity shows from the product and expiration stored on the
 * device. Each test adds an account on the shared server store, signs in, then changes product and
 * expiration on the stored account and syncs, so only the synced values decide. After building the
 * activity the main looper is idled before expirationDialog or freeTrialDialog is inspected.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.startProviders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the panels tell about the licence, as they decide from the product and expiration the sync
 * stored (PanelActivity.checkAccountExpiration). (The notification after a 403 is proven in
 * service.SyncJobsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionNoticesTest {
    /**
     * Shared by all tests; fetched once before any test runs.
     */
    private static Store store;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        store = ServerClients.store();
    }

    @Before
    public void setUp() {
        startProviders();
    }

    /**
     * Epoch seconds thirty days ahead: 30 × 86400 = 2592000 seconds added to now.
     */
    private static long inAMonth() {
        return System.currentTimeMillis() / 1000 + 30L * 86400;
    }

    /** A paid account signed in and downloaded, then the licence given on the server and synced. */
    private Store.Account signedIn(String email, String product, long expiration) throws Exception {
        // Starts as full and valid for a month, so sign-in meets a paid account; the values under
        // test are set afterwards.
        Store.Account stored = store.addAccount(email, "full", inAMonth());
        ServerClients.signIn(email);
        stored.product = product;
        stored.expiration = expiration;
        // The sync must report success for the device to hold the new product and expiration.
        assertEquals("success", ServerClients.sync(email, false, true));
        return stored;
    }

    private static AlertDialog dialogOf(androidx.fragment.app.DialogFragment fragment) {
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void expiredLicenceShowsTheExpirationNoticeWhoseBuyButtonOpensTheSubscriptionsPage() throws Exception {
        // Expired sixty seconds ago.
        Store.Account stored = signedIn("expired@x.example", "full", System.currentTimeMillis() / 1000 - 60);

        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        // Lets posted work run so the dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = dialogOf(activity.expirationDialog);
        assertTrue(dialog.isShowing());
        // The notice cannot be dismissed by cancelling.
        assertFalse(activity.expirationDialog.isCancelable());
        assertEquals(app.getString(R.string.dialog_expiration_full_title), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(stored.email));

        // Buy opens a view intent on the subscriptions page carrying the account's email.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.tasks.example/subscriptions?email[]=" + stored.email, browser.getDataString());
    }

    @Test
    public void liteCountsAsExpiredUntilTheServerSendsAPaidProduct() throws Exception {
        // A lite product with a future expiration still gets the notice.
        Store.Account stored = signedIn("lite@x.example", "lite", inAMonth());
        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = dialogOf(activity.expirationDialog);
        assertTrue(dialog.isShowing());

        // The notice asked for a sync; its MESSAGE_PROCESSED checks again with what came down.
        stored.product = "full";
        ServerClients.runQueuedWork();

        // Once the new product has come down, the dialog is dismissed and the field cleared.
        assertNull(activity.expirationDialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startedFreeTrialIsAnnouncedOnce() throws Exception {
        Store.Account stored = signedIn("trial@x.example", "freeTrial", inAMonth());
        // What sign-in stores when its reply says a free trial was started.
        GQAccount account = WelteMexSharedPrefs.getAccount(app, stored.email);
        account.freeTrialStarted = true;
        WelteMexSharedPrefs.saveAccount(app, account);

        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A free trial with a future expiration shows no expiration notice.
        assertNull(activity.expirationDialog);
        AlertDialog dialog = dialogOf(activity.freeTrialDialog);
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(account.getExpirationFormatted()));
        // Showing the notice clears the stored flag, so the second activity below shows none.
        assertFalse(WelteMexSharedPrefs.getAccount(app, stored.email).freeTrialStarted);

        MyQueuesActivity later = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(later.freeTrialDialog);
    }
}
