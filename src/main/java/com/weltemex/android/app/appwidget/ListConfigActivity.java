/*
 * Configures a new list widget: it sets the prompt and button text on the shared config screen,
 * then draws the chosen widget through ListWidgetReceiver.updateWidget.
 */
package com.weltemex.android.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class ListConfigActivity extends BaseConfigActivity {

	@Override
	public void setCustomConfigText() {
		this.mWidgetConfigMessage.setText("Choose which queue you would like to view:");
		this.mFinishedButton.setText("Create Widget");
	}
	@Override
	public void updateWidgetConfig(Context context, AppWidgetManager appWidgetManager,
			int widgetId) {
		ListWidgetReceiver.updateWidget(context, appWidgetManager, widgetId);
	}

}
