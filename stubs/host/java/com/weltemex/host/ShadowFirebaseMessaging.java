// Stand-in for Play services' push token (FirebaseMessaging.getToken), which nothing answers here.
package com.weltemex.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;

/**
 * Play services stand-in for the install's push token: on a device FirebaseMessaging.getToken
 * asks Play services and the Firebase back end, neither of which is here, so the task would never
 * complete. This one answers the token made for this install: made on the first request and kept
 * in the app's own storage (a preferences file of the app), so the same install always gets the
 * same token and a fresh install (each test's new application) a new one. The task completes at
 * once; its listeners run on the main thread, as Play services' do. Registered in
 * robolectric.properties.
 */
@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {
    static final String PREFS = "com.weltemex.host.ShadowFirebaseMessaging";
    static final String TOKEN = "token";

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(installToken(RuntimeEnvironment.getApplication()));
    }

    /** The install's token, made on first use: an installation id and a random part, as FCM's look. */
    private static synchronized String installToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            token = random(16) + ":APA91b" + random(96);
            prefs.edit().putString(TOKEN, token).commit();
        }
        return token;
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
