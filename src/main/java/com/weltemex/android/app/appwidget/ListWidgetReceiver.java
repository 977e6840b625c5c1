/*
 * Builds and refreshes the list home screen widgets. updateWidget lays out a whole widget from its
 * stored WidgetPrefs bookmark: the title opens MainActivity, the add button opens
 * CreateTaskActivity, the list is backed by ListWidgetRemoteViewsService, and row taps go to
 * ItemDialogActivity. onReceive handles three custom broadcasts: a count update rewrites the title
 * with a row count, a saved-search failure replaces the list with a message, and a content update
 * makes every list widget reload its data. scheduleWidgetAlarm arranges a daily content-update
 * broadcast.
 */
package com.weltemex.android.app.appwidget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.weltemex.android.app.MainActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.WidgetPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

import java.util.Calendar;

public class ListWidgetReceiver extends BroadcastReceiver {
	public static final String TAG = LogUtils.makeLogTag(ListWidgetReceiver.class);
	/**
	 * Custom actions handled in onReceive; CONTENT_UPDATE is also the action the daily alarm
	 * sends.
	 */
	public static final String COUNT_UPDATE = "com.weltemex.android.app.appwidget.countupdate";
	public static final String CONTENT_UPDATE = "com.weltemex.android.app.appwidget.contentupdate";
	public static final String SAVED_SEARCH_FAILED = "com.weltemex.android.app.appwidget.savedsearchfailed";

	/**
	 * Cancelling the matching PendingIntent first means repeated calls leave a single alarm.
	 * Seconds and milliseconds are kept from now, so a call at 15:30:42 schedules the first run
	 * for 00:01:42 the next day; a call at 00:00:30 also skips to the next day.
	 */
	public static void scheduleWidgetAlarm(Context context) {
		LogUtils.LOGV(TAG,"scheduling widget alarm");
        Intent alarm = new Intent();
        // The package narrows this implicit broadcast so only this app's receivers get it.
        alarm.setPackage("com.weltemex.android.app");
        alarm.setAction(CONTENT_UPDATE);
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(recurringAlarm);
        
        Calendar updateTime = Calendar.getInstance();
        updateTime.setTimeInMillis(System.currentTimeMillis());
        updateTime.set(Calendar.HOUR_OF_DAY, 0);
        updateTime.set(Calendar.MINUTE, 1);
        updateTime.add(Calendar.DAY_OF_MONTH, 1);
        
        // RTC_WAKEUP wakes the device, and repeating alarms may be delivered late because the
        // system batches them.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, recurringAlarm);
	}
	/**
	 * Redraws the whole widget from its bookmark settings, replacing any title count or
	 * saved-search message that partial updates set earlier.
	 */
	@SuppressLint("NewApi")
	public static void updateWidget(final Context context, final AppWidgetManager wm, final int widgetId){

        RemoteViews view = new RemoteViews(context.getPackageName(),R.layout.widget_layout_list);

        String bookmarkKey = WidgetPrefs.getBookmarkKey(context, widgetId);
        String bookmarkSecondaryKey = WidgetPrefs.getBookmarkSecondaryKey(context, widgetId);
        String bookmarkTertiaryKey = WidgetPrefs.getBookmarkTertiaryKey(context, widgetId);
        String bookmarkAccount = WidgetPrefs.getBookmarkAccount(context, widgetId);
        String bookmarkType = WidgetPrefs.getBookmarkType(context, widgetId);
        WidgetPrefs.getBookmarkTitle(context, widgetId);
        String bookmarkMinorTitle = WidgetPrefs.getBookmarkMinorTitle(context, widgetId);
        WidgetPrefs.getBookmarkColor(context, widgetId);
        
        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.putExtra("gqBookmarkKey", bookmarkKey);
        contentIntent.putExtra("gqBookmarkSecondaryKey", bookmarkSecondaryKey);
        contentIntent.putExtra("gqBookmarkTertiaryKey", bookmarkTertiaryKey);
        contentIntent.putExtra("gqBookmarkAccount", bookmarkAccount);
        contentIntent.putExtra("gqBookmarkType", bookmarkType);
        contentIntent.putExtra("gqBookmarkMinorTitle", bookmarkMinorTitle);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Extras are ignored when PendingIntents are compared, so using the intent's own URI as
        // data keeps each bookmark's PendingIntent distinct under request code 0. Without it,
        // FLAG_UPDATE_CURRENT would overwrite another widget's extras.
        contentIntent.setData(Uri.parse(contentIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0,  contentIntent , PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.list_title, contentPendingIntent);

		Intent createIntent = new Intent(context, CreateTaskActivity.class);

        createIntent.putExtra("gqBookmarkKey", bookmarkKey);
        createIntent.putExtra("gqBookmarkSecondaryKey", bookmarkSecondaryKey);
        createIntent.putExtra("gqBookmarkTertiaryKey", bookmarkTertiaryKey);
        createIntent.putExtra("gqBookmarkAccount", bookmarkAccount);
        createIntent.putExtra("gqBookmarkType", bookmarkType);
        createIntent.putExtra("gqBookmarkMinorTitle", bookmarkMinorTitle);
        createIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        createIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        createIntent.setData(Uri.parse(contentIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent createIntentPendingIntent = PendingIntent.getActivity(context, 0,  createIntent , PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.list_add_task, createIntentPendingIntent);

        Intent serviceIntent = new Intent(context, ListWidgetRemoteViewsService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id in the data gives each widget its own remote views factory; otherwise
        // widgets would share one, since extras do not distinguish the intents.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        view.setRemoteAdapter(widgetId, R.id.list_view, serviceIntent);

        // The empty view is displayed when the collection has no items. It should be in the
        // same layout used to instantiate the RemoteViews object above.
        view.setEmptyView(R.id.list_view, R.id.empty_view);

        // Template intent for clicks on single list items
        Intent intent = new Intent(context, ItemDialogActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The template must be mutable so each row's fill-in intent can be merged into it when the
        // row is tapped.
        view.setPendingIntentTemplate(R.id.list_view, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		wm.updateAppWidget(widgetId, view);
	}
	/**
	 * A cursorCount of -1 means no count. Example: list "Inbox" with 12 rows gives "Inbox   12",
	 * bold over indexes 0 to 5 and grey from index 6 to 10, covering two spaces and the number.
	 * Only the title is merged into the widget through a partial update.
	 */
	public static void updateWidgetTitle(Context context, int widgetId, int cursorCount){
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_layout_list);
        ContentResolver resolver = context.getContentResolver();
        String bookmarkKey = WidgetPrefs.getBookmarkKey(context, widgetId);
        String bookmarkType = WidgetPrefs.getBookmarkType(context, widgetId);
        String bookmarkAccount = WidgetPrefs.getBookmarkAccount(context, widgetId);
        GQAccount account;
        try{
        	// Any failure resolving the account returns without touching the widget.
        	account = WelteMexSharedPrefs.getAccount(context, bookmarkAccount);
        }catch(Exception e){
        	return;
        }
        String listName = ModelUtils.getSourceName(resolver, bookmarkKey, bookmarkType, account);
        if(cursorCount!=-1){
        	String viewString = listName + "   " + cursorCount;
            Spannable spanString = new SpannableString(viewString);
            int lighterTextColor = Color.parseColor("#8F8F8F");
            spanString.setSpan(new ForegroundColorSpan(lighterTextColor), listName.length()+1, viewString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, listName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setTextViewText(R.id.list_title, spanString);
        }else{
        	//no count given, just set the title
        	Spannable spanString = new SpannableString(listName);
        	spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, listName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setTextViewText(R.id.list_title, spanString);
        }

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, view);
	}
	@Override
	public void onReceive(Context context, Intent intent) {

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Broadcasts without a widget id fall back to INVALID_APPWIDGET_ID.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_layout_list);
		if(intent.getAction().equals(COUNT_UPDATE)){
			//update the widget title with  the count
			updateWidgetTitle(context, appWidgetId, intent.getIntExtra("cursorCount", -1));
	        // Hides any message left by an earlier SAVED_SEARCH_FAILED; it does not show the list
	        // view again.
	        view.setViewVisibility(R.id.list_saved_search, View.GONE);
			widgetManager.partiallyUpdateAppWidget(appWidgetId, view);
		}else if(intent.getAction().equals(SAVED_SEARCH_FAILED)){
			//error message that save search needs internet connection, reconnect to refresh
	        view.setViewVisibility(R.id.list_view, View.GONE);
            view.setViewVisibility(R.id.empty_view, View.GONE);
            view.setTextViewText(R.id.list_saved_search, "Network connection required to view Saved Searches.\r\n\r\nRe-connect and open WelteMex to reload this widget.");
            view.setViewVisibility(R.id.list_saved_search, View.VISIBLE);

			// The title is redrawn without a count while the message is shown.
			updateWidgetTitle(context, appWidgetId, -1);
			widgetManager.partiallyUpdateAppWidget(appWidgetId, view);
		}else if(intent.getAction().equals(CONTENT_UPDATE)){
			// The widget id in the intent is ignored here: every list widget is told to reload,
			// and nothing happens when none exist.
			int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, ListWidgetProvider.class));
			if (appWidgetIds.length > 0) {
				widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
						R.id.list_view);
				}
		}
	}


}
