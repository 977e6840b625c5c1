// Stand-in for Play services' OAuth token (GoogleAuthUtil.getToken) of the Drive scope, which nothing hands out here.
package com.weltemex.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.services.drive.DriveScopes;
import com.weltemex.android.app.data.WelteMexSharedPrefs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Play services stand-in for the Drive credential's token step (GoogleAccountCredential asks
 * GoogleAuthUtil, and there are no Play services under Robolectric): an account signed in to the
 * app (one WelteMexSharedPrefs holds) gets a token for the Drive scope; any other request goes to
 * the real code. Registered in robolectric.properties, so that every test class shares one sandbox
 * and one replacement server.
 */
@Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
public class ShadowGoogleAuthUtil {
    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws Exception {
        if (scope.equals("oauth2: " + DriveScopes.DRIVE_FILE)
                && WelteMexSharedPrefs.getAccount(context, accountName) != null) {
            return "drive-token-" + accountName;
        }
        return reflector(GoogleAuthUtilReflector.class).getToken(context, accountName, scope);
    }

    @ForType(GoogleAuthUtil.class)
    public interface GoogleAuthUtilReflector {
        @Static
        @Direct
        String getToken(Context context, String accountName, String scope) throws Exception;
    }
}
