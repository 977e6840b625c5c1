package com.weltemex.android.app.gcm;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.core.util.Pair;

import com.weltemex.android.app.Config;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.GCMUtils;

import java.io.IOException;

import unnamed.RequestParams;

import static com.weltemex.android.app.util.LogUtils.LOGV;
import static com.weltemex.android.app.util.LogUtils.LOGW;
import static com.weltemex.android.app.util.LogUtils.makeLogTag;

/**
 * Registers the device's push token for the current account with the server, then records it
 * on the device (GCMUtils) and on the account (gcmRegistered).
 */
public class GQRegistrationJobIntentService extends JobIntentService {
    public static final String logTag = makeLogTag(GQRegistrationJobIntentService.class);

    public static final String EXTRA_TOKEN = "extraToken";

    public static void enqueueWork(Context context, Intent work) {
        // One fixed job ID per service class, other than SyncJobIntentService's 1000.
        enqueueWork(context, GQRegistrationJobIntentService.class, 1001, work);
    }

    /**
     * Nothing is recorded unless the server took the token, so the next MyQueuesActivity start
     * tries again.
     */
    @Override
    public void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        String token = intent.getStringExtra(EXTRA_TOKEN);
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(context);
        if (token == null || account == null) {
            return;
        }

        try {
            String response = ServerUtilities.post(Config.GCM_SERVER_URL, RequestParams.listOf(
                    new Pair<>("regId", token), new Pair<>("authKey", account.authKey),
                    new Pair<>("action", "register")));
            if (response == null) {
                LOGV(logTag, "Server refused push registration for " + account.email);
                return;
            }
        } catch (IOException e) {
            LOGW(logTag, "Push registration failed", e);
            return;
        }

        GCMUtils.storeRegistrationId(context, token);
        account.gcmRegistered = true;
        WelteMexSharedPrefs.saveAccount(context, account);
    }
}
