/*
 * Listens for validated internet connectivity and starts a delayed account sync when a network
 * becomes available. The constructor builds a request for networks with both internet and
 * validated capabilities and fetches the connectivity service. registerNetworkCallbackEvents must
 * be called before any callback can arrive. onAvailable asks SyncThrottle for a 3000 ms slot under
 * one fixed key; only when that returns true does it start a one-shot Timer that calls
 * SyncUtils.syncAccount after the same delay. onLost only logs.
 */
package com.weltemex.android.app.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import com.weltemex.android.app.util.SyncThrottle;
import com.weltemex.android.app.util.SyncUtils;

import java.util.Timer;
import java.util.TimerTask;

import static com.weltemex.android.app.util.LogUtils.LOGV;
import static com.weltemex.android.app.util.LogUtils.makeLogTag;

public class NetworkMonitoringUtil extends ConnectivityManager.NetworkCallback {

    public static final String logTag = makeLogTag(NetworkMonitoringUtil.class);

    public final NetworkRequest networkRequest;
    public final ConnectivityManager connectivityManager;
    public Context context;

    public NetworkMonitoringUtil(Context context) {
        // Requiring VALIDATED means callbacks fire only for networks the system has confirmed can
        // reach the internet, not merely for any attached link.
        networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void registerNetworkCallbackEvents() {
        LOGV(logTag, "registerNetworkCallbackEvents() called");
        // Registers this object as the callback; until this runs, onAvailable and onLost are never
        // called.
        connectivityManager.registerNetworkCallback(networkRequest, this);
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        LOGV(logTag, "onAvailable() called: Connected to network");
        final long backoff = 3000;
        // The same key and delay are used for every event, so availability callbacks that arrive
        // close together can share one throttle decision instead of each starting a sync.
        if(SyncThrottle.getInstance().addThrottle("connectivityBuffer", backoff)) {
            // Each granted event gets its own Timer thread, and the task cancels that Timer after
            // syncing so the thread ends once the single run is done.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SyncUtils.syncAccount(context, true, true);
                    timer.cancel();
                }
            }, backoff);
        }
    }

    @Override
    public void onLost(@NonNull Network network) {
        super.onLost(network);
        LOGV(logTag, "onLost() called: Lost network connection");
    }
}
