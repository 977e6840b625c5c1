// Stand-in for the home screen's app widget host, the side of AppWidgetManager that Robolectric leaves out.
package com.weltemex.host;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen's side of the calls Robolectric leaves to the system: a partial update is
 * applied to the widget's view, and a data change makes the host ask the list's bound factory
 * for fresh data. Registered by WidgetJobsTest (@Config).
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
    public static final Map<Integer, Runnable> bound = new HashMap<>();
    /** The intent each widget's list gives its RemoteViewsService (setRemoteAdapter). */
    public static final Map<Integer, Intent> listServices = new HashMap<>();

    @Override
    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        // Views outside an AppWidgetHostView ignore setRemoteAdapter, so the host's binding
        // intent is taken from the update itself.
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                listServices.put(appWidgetId, ReflectionHelpers.getField(action, "mIntent"));
            }
        }
        super.updateAppWidget(appWidgetId, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
        for (int id : appWidgetIds) {
            if (bound.containsKey(id)) {
                bound.get(id).run();
            }
        }
    }
}
