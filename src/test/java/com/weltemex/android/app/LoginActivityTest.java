package com.weltemex.android.app;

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

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in against the replacement server, which keeps the licence check: only an account stored
 * as paid (by test code) gets in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static Store store;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        store = ServerClients.store();
    }

    private LoginActivity open(String email) {
        Intent intent = new Intent(app, LoginActivity.class).putExtra(LoginActivity.TOKEN, ServerClients.idToken(email));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        awaitReply(activity);
        return activity;
    }

    /** The PostTask's reply arrives on the main thread once its request is done. */
    private static void awaitReply(LoginActivity activity) {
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
        store.addAccount("lapsed@x.example", "full", System.currentTimeMillis() / 1000 - 60);

        for (String email : new String[]{"stranger@x.example", "lapsed@x.example"}) {
            LoginActivity activity = open(email);
            assertEquals(email, View.VISIBLE, activity.buyNowButton.getVisibility());
            assertEquals(email, View.VISIBLE, activity.freeTrialButton.getVisibility());
            assertTrue(activity.statusView.getText().toString().contains("only available to users with a subscription"));

            activity.onFreeTrialBtnClick(activity.freeTrialButton);
            awaitReply(activity);
            assertTrue(activity.errorView.getText().length() > 0);
            assertTrue(WelteMexSharedPrefs.getAccountList(app).isEmpty());
        }
    }

    @Test
    public void paidAccountSignsInAndGoesOnToTheFirstSync() {
        Store.Account stored = store.addAccount("paid@x.example", "full", System.currentTimeMillis() / 1000 + 86400);

        LoginActivity activity = open(stored.email);

        assertEquals(stored.email, WelteMexSharedPrefs.getCurrentAccountEmail(app));
        assertEquals(stored.authKey, WelteMexSharedPrefs.getCurrentAccount(app).authKey);
        assertEquals(stored.key, WelteMexSharedPrefs.getCurrentAccount(app).key);
        assertEquals(ResetAccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
