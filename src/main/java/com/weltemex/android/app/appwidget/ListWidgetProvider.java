/*
 * Answers system update requests for list widgets by redrawing each id through
 * ListWidgetReceiver.updateWidget, registering WidgetListener with the application context, and
 * marking the list data of all given ids as changed so their remote adapters reload.
 */
package com.weltemex.android.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.weltemex.android.app.R;
import com.weltemex.android.app.util.LogUtils;

public class ListWidgetProvider extends AppWidgetProvider {
	public static final String TAG = LogUtils.makeLogTag(ListWidgetProvider.class);
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for(int appWidgetId : appWidgetIds){
			ListWidgetReceiver.updateWidget(context, appWidgetManager, appWidgetId);
		}
		WidgetListener.getInstance().registerReceiver(context.getApplicationContext());
		final int N = appWidgetIds.length;
		if (N > 0) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
					R.id.list_view);
			}
	}

}
