/*
 * Publishes a task count for one bookmarked source as a DashClock extension. loadBookmark fills
 * the shared fields accountKey, sourceType, sourceKey and sourceSecondaryKey and builds the tap
 * intent. countTasks and getSourceTitle read those fields, and onUpdateData combines their results
 * into the published data, or into a setup prompt when no source name is found. onInitialize
 * watches the provider's base URI and registers a receiver for DASHCLOCK_REFRESH, so
 * updateDashClock can force an update that reloads the bookmark first.
 */
package com.weltemex.android.app.dashclock;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BaseBundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.weltemex.android.app.MainActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.appwidget.DashClockConfigActivity;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemView;
import com.weltemex.android.app.data.WidgetPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.ModelUtils;

public class WelteMexDashClockExtension extends DashClockExtension {

    public Context appContext;
    public ContentResolver contentResolver;

    /**
     * Fixed id passed as the widget id to every WidgetPrefs read in loadBookmark, so the
     * extension's bookmark is looked up the way a widget's is.
     */
    public static final int DASHCLOCK_WIDGET_ID = -222222222;
    public String sourceType = null;
    public String sourceKey = null;
    public String sourceSecondaryKey = null;
    public String accountKey = null;
    /**
     * Passed unchanged to ModelUtils.getSourceSelectionAndArgs; nothing in this class assigns it.
     */
    public int filterMode = 0;
    /**
     * Set by loadBookmark and replaced with the config activity intent by onUpdateData when no
     * source name is found; only a reason-3 update rebuilds it, so other reasons keep whichever
     * intent was set last.
     */
    public Intent clickIntent = null;

    public static final String DASHCLOCK_REFRESH = "com.weltemex.android.app.dashclock.refresh";
    public RefreshReceiver refreshReceiver;

    public static void updateDashClock(Context context) {
        // A local broadcast only reaches receivers registered through LocalBroadcastManager in
        // this process, here the RefreshReceiver from onInitialize.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(WelteMexDashClockExtension.DASHCLOCK_REFRESH));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        contentResolver = appContext.getContentResolver();

        loadBookmark();
    }

    public class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Passing 3 enters the branch that reloads the bookmark, so a refresh picks up a
            // changed bookmark before counting.
            onUpdateData(3);

        }
    };

    public final void loadBookmark() {

        String bookmarkKey = WidgetPrefs.getBookmarkKey(appContext,DASHCLOCK_WIDGET_ID);
        String bookmarkSecondaryKey = WidgetPrefs.getBookmarkSecondaryKey(appContext,DASHCLOCK_WIDGET_ID);
        String bookmarkTertiaryKey = WidgetPrefs.getBookmarkTertiaryKey(appContext,DASHCLOCK_WIDGET_ID);
        String bookmarkAccount = WidgetPrefs.getBookmarkAccount(appContext,DASHCLOCK_WIDGET_ID);
        String bookmarkType = WidgetPrefs.getBookmarkType(appContext,DASHCLOCK_WIDGET_ID);
        WidgetPrefs.getBookmarkTitle(appContext,DASHCLOCK_WIDGET_ID);
        String bookmarkMinorTitle = WidgetPrefs.getBookmarkMinorTitle(appContext,DASHCLOCK_WIDGET_ID);
        WidgetPrefs.getBookmarkColor(appContext,DASHCLOCK_WIDGET_ID);

        accountKey = bookmarkAccount;
        sourceType = bookmarkType;
        sourceKey = bookmarkKey;
        sourceSecondaryKey = bookmarkSecondaryKey;


        clickIntent = new Intent(appContext, MainActivity.class);
        clickIntent.putExtra("gqBookmarkKey", bookmarkKey);
        clickIntent.putExtra("gqBookmarkSecondaryKey", bookmarkSecondaryKey);
        clickIntent.putExtra("gqBookmarkTertiaryKey", bookmarkTertiaryKey);
        clickIntent.putExtra("gqBookmarkAccount", accountKey);
        clickIntent.putExtra("gqBookmarkType", bookmarkType);
        clickIntent.putExtra("gqBookmarkMinorTitle", bookmarkMinorTitle);

        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK, which
        // only acts together with NEW_TASK, clears any existing task before MainActivity starts
        // with these extras.
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(refreshReceiver!=null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onInitialize(boolean isReconnect) {
        super.onInitialize(isReconnect);

        if (!isReconnect) {
            // Added on the first connection only; a change notified under this URI makes DashClock
            // request a fresh update.
            addWatchContentUris(new String[]{
                    WelteMexProvider.BASE_CONTENT_URI.toString()
            });
        }

        // A receiver from an earlier onInitialize is removed first, so repeated calls leave one
        // registered receiver rather than several, each triggering an update.
        if(refreshReceiver!=null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        IntentFilter filter = new IntentFilter(DASHCLOCK_REFRESH);
        refreshReceiver = new RefreshReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onUpdateData(int reason) {

        // reason 3 is also sent by the refresh receiver; reload the bookmark then
        if(reason == 3) {
            loadBookmark();
        }

        int taskCount = countTasks();

        String body = null;
        String title = null;
        String sourceTitle = getSourceTitle();

        // A null name comes from a missing or failing account lookup or from
        // ModelUtils.getSourceName; the tap then opens the config screen instead of MainActivity.
        if(sourceTitle==null) {
            clickIntent = new Intent(appContext, DashClockConfigActivity.class);
            title = "Setup required";
            body = "Tap to choose a queue";
        }
        else {
            body = "in " + getSourceTitle();
            // Plural unless exactly one: 1 gives "1 task", 0 gives "0 tasks", 7 gives "7 tasks".
            title = taskCount + " task";
            if (taskCount != 1)
                title = title + "s";
        }

        ExtensionData data = new ExtensionData()
            .visible(true)
            .icon(R.drawable.ic_dashclock)
            .status(Integer.toString(taskCount))
            .expandedTitle(title)
            .expandedBody(body)
            .clickIntent(clickIntent);

        publishUpdate(data);

    }

    /**
     * Loads the account for accountKey and returns 0 if it is null or the lookup throws. Otherwise
     * it gets a selection and arguments from ModelUtils for the current source and filterMode,
     * queries ItemView scoped to that account, and returns the cursor's row count; one projected
     * column is enough because only the count is read.
     */
    public final int countTasks() {

        int count = 0;

        GQAccount account = null;
        try {
            account = WelteMexSharedPrefs.getAccount(appContext,accountKey);
            if(account==null)
                return 0;
        }
        catch(Exception e) {
            return 0;
        }

        String[] projection = new String[]{
                "item_description"
        };

        BaseBundle selectionAndArgs = ModelUtils.getSourceSelectionAndArgs(contentResolver,account,sourceType,sourceKey,sourceSecondaryKey,filterMode,"");

        String selection = selectionAndArgs.getString("selection");
        String[] queryArgs = selectionAndArgs.getStringArray("queryArgs");

        Cursor c = contentResolver.query(
                WelteMexProvider.setAccount(ItemView.CONTENT_URI, account),
                projection,
                selection,
                queryArgs,
                null);

        count = c.getCount();

        c.close();


        return count;
    }

    /**
     * Uses the same account lookup as countTasks and returns null for a missing account or an
     * exception, else the name ModelUtils finds for sourceKey and sourceType.
     */
    public final String getSourceTitle() {

        String sourceName = null;

        GQAccount account = null;
        try {
            account = WelteMexSharedPrefs.getAccount(appContext,accountKey);
            if(account==null)
                return null;
        }
        catch(Exception e) {
            return null;
        }

        sourceName = ModelUtils.getSourceName(contentResolver,sourceKey,sourceType,account);

        return sourceName;
    }
}
