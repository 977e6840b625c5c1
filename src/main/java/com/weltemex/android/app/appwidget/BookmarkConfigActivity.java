/*
 * Configures a bookmark widget by setting the prompt and button text, and redraws the widget by
 * its id through BookmarkWidgetProvider.updateWidget.
 */
package com.weltemex.android.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class BookmarkConfigActivity extends BaseConfigActivity {
    @Override
    public void setCustomConfigText() {
        mWidgetConfigMessage.setText("Choose which queue you would like this shortcut to open:");
        mFinishedButton.setText("Create Shortcut");
    }
    @Override
    public void updateWidgetConfig(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        BookmarkWidgetProvider.updateWidget(context,appWidgetManager,appWidgetId);
    }
}
