/*
 * Keeps one process-wide registration of a ListWidgetReceiver for the widget's content update,
 * count update and saved-search failure broadcasts. getInstance creates the shared listener
 * lazily, and the receiver field guards against registering or unregistering twice.
 */
package com.weltemex.android.app.appwidget;

import android.content.Context;
import android.content.IntentFilter;

import com.weltemex.android.app.util.LogUtils;

public class WidgetListener {


    public static final String TAG = LogUtils.makeLogTag(WidgetListener.class);

    public ListWidgetReceiver receiver = null;

    public static WidgetListener instance = null;

    /**
     * synchronized keeps two threads from each creating an instance.
     */
    synchronized public static WidgetListener getInstance() {
        if(instance == null) {
            instance = new WidgetListener();
        }
        return instance;
    }

    public void registerReceiver(Context context) {
        if (this.receiver == null) {
            LogUtils.LOGV(TAG, "registering widget receiver");
            this.receiver = new ListWidgetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.weltemex.android.app.appwidget.contentupdate");
            filter.addAction("com.weltemex.android.app.appwidget.countupdate");
            filter.addAction("com.weltemex.android.app.appwidget.savedsearchfailed");

            // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, which matches the
            // package-targeted intents the widget factory sends.
            context.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public void unregisterReceiver(Context context) {
        if (this.receiver != null) {
            LogUtils.LOGV(TAG, "unregistering widget receiver");
            context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }
}
