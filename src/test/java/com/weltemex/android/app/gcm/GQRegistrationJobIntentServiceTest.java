package com.weltemex.android.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.tasks.RemoveAccountTask;
import com.weltemex.android.app.util.GCMUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GQRegistrationJobIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void register(String token) {
        Intent intent = new Intent(app, GQRegistrationJobIntentService.class);
        intent.putExtra("extraToken", token);
        Robolectric.buildService(GQRegistrationJobIntentService.class).create().get().onHandleWork(intent);
    }

    /** MyQueuesActivity's token registered, then RemoveAccountTask's unregistering. */
    @Test
    public void tokenIsRegisteredOnServerAndMarkedOnAccount() throws Exception {
        Store store = ServerClients.store();
        Store.Account stored = store.addAccount("push@x.example", "full", System.currentTimeMillis() / 1000 + 86400);
        ServerClients.signIn(stored.email);

        register("fcm-token-1");

        assertEquals("[fcm-token-1]", stored.pushTokens.toString());
        assertEquals("fcm-token-1", GCMUtils.getRegistrationId(app));
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(app);
        assertTrue(account.gcmRegistered);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        new RemoveAccountTask(activity).unregisterAccount(app, account);
        assertTrue(stored.pushTokens.isEmpty());
    }

    @Test
    public void tokenRefusedByServerIsNotRecorded() throws Exception {
        Store store = ServerClients.store();
        Store.Account stored = store.addAccount("revoked@x.example", "full", System.currentTimeMillis() / 1000 + 86400);
        ServerClients.signIn(stored.email);
        stored.revoked = true;

        register("fcm-token-2");

        assertTrue(stored.pushTokens.isEmpty());
        assertEquals("", GCMUtils.getRegistrationId(app));
        assertFalse(WelteMexSharedPrefs.getCurrentAccount(app).gcmRegistered);
    }
}
