package com.weltemex.server;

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

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Test side of the replacement server: the shared instance, a stand-in for Google Sign-In's ID
 * token, and the app's own sign-in and sync steps run to completion.
 */
public final class ServerClients {

    public static Store store() throws Exception {
        return ReplacementServer.start().store;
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
