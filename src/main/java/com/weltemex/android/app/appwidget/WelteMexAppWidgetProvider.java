/*
 * Builds each home-screen widget with four tap targets. The logo opens MainActivity, search opens
 * SearchActivity with a request to activate search, and the voice and text buttons open
 * InboxActivity with a voiceAddTask or textAddTask flag. The same views are rebuilt for every id
 * passed to onUpdate.
 */
package com.weltemex.android.app.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.weltemex.android.app.InboxActivity;
import com.weltemex.android.app.MainActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.SearchActivity;

public class WelteMexAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Get the layout for the App Widget and attach on-click listeners
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // All four PendingIntents use request code 0; this one and the search one differ by
            // target class, so they stay separate.
            views.setOnClickPendingIntent(R.id.widget_logo, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));

            Intent searchIntent = new Intent(context, SearchActivity.class);
            searchIntent.putExtra("activateSearch",true);
            // NEW_TASK is needed to start an activity from the widget's context, and CLEAR_TASK
            // starts it on a fresh task.
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            views.setOnClickPendingIntent(R.id.widget_search, PendingIntent.getActivity(context, 0, searchIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));

            Intent voiceIntent = new Intent(context, InboxActivity.class);
            voiceIntent.putExtra("voiceAddTask", true);
            voiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            voiceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Both add buttons target InboxActivity with request code 0, and PendingIntent
            // matching ignores extras, so each intent's URI is set as its data. Without it, the
            // text lookup would reuse the voice PendingIntent, and FLAG_UPDATE_CURRENT would leave
            // both buttons carrying textAddTask.
            voiceIntent.setData(Uri.parse(voiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setOnClickPendingIntent(R.id.widget_add_voice, PendingIntent.getActivity(context, 0, voiceIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));

            Intent textIntent = new Intent(context, InboxActivity.class);
            textIntent.putExtra("textAddTask", true);
            textIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            textIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            textIntent.setData(Uri.parse(textIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setOnClickPendingIntent(R.id.widget_add_text, PendingIntent.getActivity(context, 0, textIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
