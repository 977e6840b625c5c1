/*
 * Asks the app's content provider to run its analyze operation from a background thread. It does
 * this with an update on WelteMexProvider.ANALYZE_CONTENT_URI that has no values and no selection,
 * and it returns true whatever count the update reports.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.util.LogUtils;

public class AnalyzeDatabaseTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String EMAIL = "email";
    public static final String logTag = LogUtils.makeLogTag(AnalyzeDatabaseTask.class);
    public Activity activity;

    public AnalyzeDatabaseTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        activity.getContentResolver().update(WelteMexProvider.ANALYZE_CONTENT_URI, null, null, null);

        return true;
    }

}
