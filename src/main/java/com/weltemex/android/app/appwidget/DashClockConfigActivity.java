/*
 * Reuses the widget configuration screen to save settings for the DashClock extension under a
 * fixed widget id, then refreshes the extension and closes.
 */
package com.weltemex.android.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

import com.weltemex.android.app.dashclock.WelteMexDashClockExtension;

public class DashClockConfigActivity extends BaseConfigActivity {

    @Override
    public void onCreate(Bundle bundle) {
        // The id is assigned after super.onCreate returns, so it is the value in place for every
        // later use of mAppWidgetId.
        super.onCreate(bundle);
        // fixed widget id under which the DashClock settings are stored
        mAppWidgetId = -222222222;
    }

    @Override
    public void setCustomConfigText() {

        mWidgetConfigMessage.setText("Choose which queue you would like to view:");
        mFinishedButton.setText("Save Settings");
    }
    @Override
    public void updateWidgetConfig(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        WelteMexDashClockExtension.updateDashClock(context);
        finish();
    }

}
