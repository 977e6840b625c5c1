/*
 * Deletes every row of the search-history table on a background thread by passing a null selection
 * to the content resolver, and returns true. It is the counterpart of AddSearchHistoryTask, which
 * trims the table to its newest rows.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.SearchHistoryTable;
import com.weltemex.android.app.util.LogUtils;

public class ClearSearchHistoryTask extends ManagedAsyncTask<ContentValues, Void, Boolean> {
    public static final String logTag = LogUtils.makeLogTag(ClearSearchHistoryTask.class);

    public Activity activity;

    public ClearSearchHistoryTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(ContentValues... params) {
        ContentResolver resolver = activity.getContentResolver();
        resolver.delete(SearchHistoryTable.CONTENT_URI, null, null);

        return true;
    }
}
