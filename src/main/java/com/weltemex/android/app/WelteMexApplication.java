/*
 * Application start-up initializes the Intercom SDK, then creates the network monitor with the
 * application context and registers its callbacks, keeping it in a field for the process's
 * lifetime.
 */
package com.weltemex.android.app;

import android.app.Application;

import com.weltemex.android.app.service.NetworkMonitoringUtil;

import io.intercom.android.sdk.Intercom;

public class WelteMexApplication extends Application {

    public NetworkMonitoringUtil mNetworkMonitoringUtil;

    @Override
    public void onCreate() {
        super.onCreate();
        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");

        mNetworkMonitoringUtil = new NetworkMonitoringUtil(getApplicationContext());
        mNetworkMonitoringUtil.registerNetworkCallbackEvents();
    }
}
