package com.weltemex.android.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;
import com.weltemex.server.ServerClients;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, with Robolectric as the host and the replacement server
 * (stubs/server) running: the Application of the manifest (.WelteMexApplication), the manifest's
 * content providers (Firebase's init provider among them), then the launcher activity
 * (.MainActivity) from the launcher's intent. It follows the screens started from there and
 * prints the one reached.
 *
 *     mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServerClients.store();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof WelteMexApplication);
        startProviders(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null;
                next = shadowOf(screen).getNextStartedActivity()) {
            screen = open(next);
        }
        System.out.println("Screen reached: " + screen.getClass().getName());
    }

    private static Activity open(Intent intent) throws Exception {
        assertNotNull(intent.getComponent());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A device creates the manifest's providers when the app's process starts; Robolectric only
     * on first use. FirebaseApp keeps its instance statically, past the test's Application.
     */
    public static void startProviders(Context context) throws Exception {
        FirebaseApp.clearInstancesForTest();
        for (ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(provider.authority);
            assertNotNull(provider.name, client);
            client.close();
        }
    }
}
