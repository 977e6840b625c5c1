/*
 * Tests LoginActivity's sign-in flow against the server ServerClients provides, whose shared Store
 * decides which accounts count as paid. Each test starts the activity with a token extra and waits
 * for the sign-in request's reply with awaitReply, which polls the progress bar. The tests cover
 * refused accounts with their buy and free-trial buttons, an unreadable token, a reply that
 * arrives after the screen is recreated, and a paid sign-in. In the paid case,
 * ResetAccountActivity and the first sync run until My Queues opens.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.awaitTasks;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sign-in against the replacement server, which keeps the licence check: only an account stored
 * as paid (by test code) gets in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * One store shared by every test in the class, so each test uses its own e-mail.
     */
    private static Store store;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        store = ServerClients.store();
    }

    @Before
    public void setUp() {
        // Starts the providers on the main thread before any activity touches them.
        startProviders();
    }

    private LoginActivity open(String email) {
        // The token is minted by the server for that e-mail, so the server accepts it and looks
        // the account up.
        Intent intent = new Intent(app, LoginActivity.class).putExtra(LoginActivity.TOKEN, ServerClients.idToken(email));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        awaitReply(activity);
        return activity;
    }

    /** The PostTask's reply arrives on the main thread once its request is done. */
    private static void awaitReply(LoginActivity activity) {
        // Polls for up to 500 rounds of 20 ms (about 10 s) and stops once the progress bar is no
        // longer visible. On timeout it returns without failing, and the asserts that follow
        // report the problem.
        for (int i = 0; i < 500 && activity.progressBar.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void unpaidAccountIsRefusedWithBothOffersAndNoFreeTrial() {
        // Expiry is in seconds and set a minute in the past, so the account exists but has lapsed;
        // "stranger" has no account at all.
        store.addAccount("lapsed@x.example", "full", System.currentTimeMillis() / 1000 - 60);

        for (String email : new String[]{"stranger@x.example", "lapsed@x.example"}) {
            LoginActivity activity = open(email);
            assertEquals(email, View.VISIBLE, activity.buyNowButton.getVisibility());
            assertEquals(email, View.VISIBLE, activity.freeTrialButton.getVisibility());
            assertTrue(activity.statusView.getText().toString().contains("only available to users with a subscription"));

            // The free-trial button sends a second request, so the test waits for the reply again.
            activity.freeTrialButton.performClick();
            awaitReply(activity);
            assertEquals("A free trial can't be started from the app. Please subscribe.", activity.errorView.getText().toString());
            // A refused sign-in saves no account.
            assertTrue(WelteMexSharedPrefs.getAccountList(app).isEmpty());
        }
    }

    @Test
    public void buyButtonOpensTheBuyPageForTheRefusedAccount() {
        LoginActivity activity = open("buyer@x.example");

        activity.buyNowButton.performClick();

        // The buy page is opened as a view intent whose query carries the e-mail URL-encoded ("@"
        // becomes %40), and the login screen finishes.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.tasks.example/subscriptions?email[]=buyer%40x.example", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorReplyIsShownWithoutOffers() {
        // A string the server cannot read as a token gives an error reply rather than a refusal.
        Intent intent = new Intent(app, LoginActivity.class).putExtra(LoginActivity.TOKEN, "not-a-token");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        awaitReply(activity);

        assertEquals("The Google sign-in token could not be read.", activity.errorView.getText().toString());
        assertEquals(View.INVISIBLE, activity.buyNowButton.getVisibility());
        assertEquals(View.INVISIBLE, activity.freeTrialButton.getVisibility());
        assertEquals("", activity.statusView.getText().toString());
        assertTrue(WelteMexSharedPrefs.getAccountList(app).isEmpty());
    }

    @Test
    public void replyPendingWhileTheScreenIsRecreatedIsShownOnTheNewScreen() {
        List<Runnable> held = new ArrayList<>();
        // Holds every task instead of running it, so the reply is still pending when the screen is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Intent intent = new Intent(app, LoginActivity.class).putExtra(LoginActivity.TOKEN, "not-a-token");
        // recreate() destroys the first activity, and get() then returns the new one.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().recreate().get();

        // Running the held work now makes the reply arrive after recreation; the new screen must
        // still show it.
        held.forEach(Runnable::run);
        awaitReply(activity);
        assertEquals("The Google sign-in token could not be read.", activity.errorView.getText().toString());
    }

    @Test
    public void paidAccountSignsInAndTheFirstDownloadOpensMyQueues() throws Exception {
        // Expiry a day ahead makes the account paid.
        Store.Account stored = store.addAccount("paid@x.example", "full", System.currentTimeMillis() / 1000 + 86400);

        LoginActivity activity = open(stored.email);

        assertEquals(stored.email, WelteMexSharedPrefs.getCurrentAccountEmail(app));
        assertEquals(stored.authKey, WelteMexSharedPrefs.getCurrentAccount(app).authKey);
        assertEquals(stored.key, WelteMexSharedPrefs.getCurrentAccount(app).key);
        // A successful sign-in starts ResetAccountActivity.
        Intent reset = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResetAccountActivity.class.getName(), reset.getComponent().getClassName());

        // ClearDatabaseTask empties the tables and asks for the sync; its MESSAGE_PROCESSED opens My Queues.
        ResetAccountActivity resetActivity = Robolectric.buildActivity(ResetAccountActivity.class, reset).setup().get();
        // awaitTasks lets ClearDatabaseTask finish, and runQueuedWork then runs the sync it asked
        // for.
        awaitTasks();
        ServerClients.runQueuedWork();

        Intent myQueues = shadowOf(resetActivity).getNextStartedActivity();
        assertEquals(MyQueuesActivity.class.getName(), myQueues.getComponent().getClassName());
        assertTrue(myQueues.getBooleanExtra(MyQueuesActivity.SHOW_NOTIFICATION_PROMPT, false));
        assertTrue(resetActivity.isFinishing());
        // The first download brings down the account's queues, here only "Inbox".
        assertEquals(Arrays.asList("Inbox"), AccountJobsTest.queueNames(WelteMexSharedPrefs.getCurrentAccount(app)));
        // The product comes from the server's stored account.
        assertEquals("full", WelteMexSharedPrefs.getCurrentAccount(app).product);
    }
}
