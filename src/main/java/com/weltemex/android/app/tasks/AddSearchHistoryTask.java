/*
 * Records one search-history row on a background thread, then trims the history table so only the
 * newest rows by creation date remain, up to MAX_ENTRIES.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.SearchHistoryTable;
import com.weltemex.android.app.util.LogUtils;

public class AddSearchHistoryTask extends ManagedAsyncTask<ContentValues, Void, Boolean> {
    /**
     * Cap on the number of history rows kept. It is joined into the subquery's LIMIT, so with 50,
     * every row whose _id is outside the 50 newest is deleted.
     */
    public static final int MAX_ENTRIES = 50;
    public static final String logTag = LogUtils.makeLogTag(AddSearchHistoryTask.class);

    public Activity activity;

    public AddSearchHistoryTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(ContentValues... params) {
        ContentResolver resolver = activity.getContentResolver();
        // Only params[0] is used. The insert runs before the trim, so the new row counts toward
        // the cap.
        resolver.insert(SearchHistoryTable.CONTENT_URI, params[0]);

        // Keep only the newest MAX_ENTRIES history rows
        String deleteString = "_id NOT IN (SELECT _id FROM searchhistory ORDER BY dateCreated DESC LIMIT "
                + MAX_ENTRIES + ")";
        resolver.delete(SearchHistoryTable.CONTENT_URI, deleteString, null);

        return true;
    }
}
