// Stand-in for Google Sign-In's answer (Play services' account picker), which nothing gives here.
package com.weltemex.host;

import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.weltemex.server.ServerClients;

import java.util.ArrayList;

/**
 * Stand-in for Google Sign-In (play-services-auth 20.7.0 is real, but there are no Play services
 * under Robolectric to answer its sign-in intent): the result a person picking an account would
 * give, for a test to hand to the activity that started the sign-in (shadowOf(activity)
 * .receiveResult). The account carries the e-mail, an ID token naming it for the replacement
 * server (ServerClients.idToken) and a server auth code. It is built as Play services sends it:
 * a GoogleSignInAccount in the SafeParcel wire format, under the result's "googleSignInAccount" extra.
 */
public final class SignInStandIn {

    public static Intent result(String email) {
        Parcel p = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeInt(p, 1, 3);                                    // versionCode
        SafeParcelWriter.writeString(p, 2, Integer.toString(email.hashCode() & 0x7fffffff), false); // id
        SafeParcelWriter.writeString(p, 3, ServerClients.idToken(email), false); // idToken
        SafeParcelWriter.writeString(p, 4, email, false);                      // email
        SafeParcelWriter.writeString(p, 5, email.substring(0, email.indexOf('@')), false); // displayName
        SafeParcelWriter.writeString(p, 7, "auth-code-" + email, false);       // serverAuthCode
        SafeParcelWriter.writeLong(p, 8, System.currentTimeMillis() / 1000 + 3600); // expirationTimeSecs
        SafeParcelWriter.writeString(p, 9, "id-" + email, false);              // obfuscatedIdentifier
        SafeParcelWriter.writeTypedList(p, 10, new ArrayList<>(), false);      // grantedScopes
        SafeParcelWriter.finishObjectHeader(p, header);
        p.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(p);
        p.recycle();
        return new Intent().putExtra("googleSignInAccount", account);
    }
}
