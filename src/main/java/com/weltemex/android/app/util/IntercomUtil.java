/*
 * Logs the given account into the Intercom client, first logging out any previous user. It then
 * sends the account's display name, email and an "Android app" flag as user attributes.
 */
package com.weltemex.android.app.util;

import static com.weltemex.android.app.util.LogUtils.makeLogTag;

import android.text.TextUtils;

import com.weltemex.android.app.models.GQAccount;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.IntercomError;
import io.intercom.android.sdk.IntercomStatusCallback;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

public class IntercomUtil {
    public static final String LOG_TAG = makeLogTag(IntercomUtil.class);
    /**
     * The order matters: logout, then the optional user hash, then login, then updateUser. Both
     * callbacks are empty, so any failure goes unnoticed here.
     */
    public static void registerAccount(GQAccount account) {
        Intercom.client().logout();
        if (!TextUtils.isEmpty(account.intercomHash))
            Intercom.client().setUserHash(account.intercomHash);
        Registration registration = Registration.create().withEmail(account.email);
        Intercom.client().loginIdentifiedUser(registration, new IntercomStatusCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(IntercomError intercomError) {
            }
        });

        //Tell Intercom the user's name and that they are using the Android app.
        String intercomName = account.firstName;
        // The name is the first name plus " " plus the last name, or the first name alone when the
        // last name is empty. A null first name with a last name becomes the text "null" followed
        // by the last name.
        if (!TextUtils.isEmpty(account.lastName))
            intercomName = intercomName + " " + account.lastName;
        UserAttributes userAttributes = new UserAttributes.Builder()
                .withName(intercomName)
                .withEmail(account.email)
                .withCustomAttribute("Android app", true)
                .build();
        // Now that you have your user logged in and you have your attributes,
        // you can update your users details in intercom.
        Intercom.client().updateUser(userAttributes, new IntercomStatusCallback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onFailure(IntercomError intercomError) {
            }
        });
    }
}
