// Stand-in for the Intercom Android SDK: only the members the app needs (WelteMexApplication,
// IntercomUtil and PanelActivity's help entries). It keeps the registered user, its attributes
// and what was presented, and answers the callbacks at once; nothing leaves the device.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom client;

    public String userHash;
    public Registration loggedInUser;
    public UserAttributes userAttributes;
    /** The last thing shown: "messenger" or the content given to presentContent. */
    public Object presented;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize was not called");
        }
        return client;
    }

    public void logout() {
        loggedInUser = null;
        userAttributes = null;
        userHash = null;
    }

    public void setUserHash(String hash) {
        userHash = hash;
    }

    public void loginIdentifiedUser(Registration registration, IntercomStatusCallback callback) {
        if (registration.getEmail() == null) {
            callback.onFailure(new IntercomError());
            return;
        }
        loggedInUser = registration;
        callback.onSuccess();
    }

    public void updateUser(UserAttributes attributes, IntercomStatusCallback callback) {
        if (loggedInUser == null) {
            callback.onFailure(new IntercomError());
            return;
        }
        userAttributes = attributes;
        callback.onSuccess();
    }

    public void present() {
        presented = "messenger";
    }

    public void presentContent(IntercomContent content) {
        presented = content;
    }
}
