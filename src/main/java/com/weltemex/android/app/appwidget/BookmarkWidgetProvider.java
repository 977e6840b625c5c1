/*
 * Draws bookmark widgets from per-widget settings in WidgetPrefs and attaches a tap that opens
 * MainActivity with those settings as extras. updateWidget handles one widget id and is static;
 * BookmarkConfigActivity calls it directly, and onUpdate runs it for every id the system passes.
 */
package com.weltemex.android.app.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.weltemex.android.app.MainActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WidgetPrefs;
import com.weltemex.android.app.util.LogUtils;

public class BookmarkWidgetProvider extends AppWidgetProvider {

    public static final String LOG_TAG = LogUtils.makeLogTag(BookmarkWidgetProvider.class);

    /**
     * Extra keys for the tap intent; CreateTaskActivity reads the key, secondary, tertiary,
     * account, type and minor-title keys back.
     */
    public static final String GQ_BOOKMARK_KEY = "gqBookmarkKey";
    public static final String GQ_BOOKMARK_SECONDARY_KEY = "gqBookmarkSecondaryKey";
    public static final String GQ_BOOKMARK_TERTIARY_KEY = "gqBookmarkTertiaryKey";
    public static final String GQ_BOOKMARK_ACCOUNT = "gqBookmarkAccount";
    public static final String GQ_BOOKMARK_TYPE = "gqBookmarkType";
    public static final String GQ_BOOKMARK_MINOR_TITLE = "gqBookmarkMinorTitle";
    public static final String GQ_BOOKMARK_NEW_TASK = "gqBookmarkNewTask";

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_bookmark);

        String bookmarkKey = WidgetPrefs.getBookmarkKey(context, appWidgetId);
        String bookmarkSecondaryKey = WidgetPrefs.getBookmarkSecondaryKey(context, appWidgetId);
        String bookmarkTertiaryKey = WidgetPrefs.getBookmarkTertiaryKey(context, appWidgetId);
        String bookmarkAccount = WidgetPrefs.getBookmarkAccount(context, appWidgetId);
        String bookmarkType = WidgetPrefs.getBookmarkType(context, appWidgetId);
        String bookmarkMajorTitle = WidgetPrefs.getBookmarkTitle(context, appWidgetId);
        String bookmarkMinorTitle = WidgetPrefs.getBookmarkMinorTitle(context, appWidgetId);
        int bookmarkColor = WidgetPrefs.getBookmarkColor(context, appWidgetId);

        remoteViews.setTextViewText(R.id.major_title, bookmarkMajorTitle);
        remoteViews.setTextViewText(R.id.minor_title, bookmarkMinorTitle);
        // Calls setColorFilter on the box view with the saved color, tinting it per widget.
        remoteViews.setInt(R.id.box, "setColorFilter", bookmarkColor);

        // add a click event to the container
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(GQ_BOOKMARK_KEY, bookmarkKey);
        intent.putExtra(GQ_BOOKMARK_SECONDARY_KEY, bookmarkSecondaryKey);
        intent.putExtra(GQ_BOOKMARK_TERTIARY_KEY, bookmarkTertiaryKey);
        intent.putExtra(GQ_BOOKMARK_ACCOUNT, bookmarkAccount);
        intent.putExtra(GQ_BOOKMARK_TYPE, bookmarkType);
        intent.putExtra(GQ_BOOKMARK_MINOR_TITLE, bookmarkMinorTitle);

        // NEW_TASK lets the activity start from outside an activity, and CLEAR_TASK replaces any
        // task already open for it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every widget uses request code 0, and PendingIntent matching ignores extras. The
        // intent's own URI, which carries the extras, is therefore set as its data to keep each
        // widget's intent distinct. Without it, FLAG_UPDATE_CURRENT would overwrite every widget's
        // extras with those of the last widget drawn.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // FLAG_IMMUTABLE stops whoever holds the PendingIntent from filling in the intent.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE;
        remoteViews.setOnClickPendingIntent(R.id.bookmark_container, PendingIntent.getActivity(context, 0, intent, flag));

        // tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context,appWidgetManager,appWidgetId);
        }
    }

}
