/*
 * Removes one assignment row by key on a background thread, logs the removal as a change with an
 * empty payload, and requests an account sync.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONObject;

public class DeleteAssignmentTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String CONTENT_VALUES = "contentValues";
    public static final String CHANGE_TYPE = "changeType";
    public static final String logTag = LogUtils.makeLogTag(DeleteAssignmentTask.class);
    public Activity activity;

    public DeleteAssignmentTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        ContentResolver contentResolver = activity.getContentResolver();

        // The bundle supplies key, ancestorKey and CHANGE_TYPE. The change type comes from the
        // caller rather than being fixed, so the same task records whichever kind of assignment
        // removal the caller names.
        Bundle extras = params[0];

        String ownership = extras.getString("key");
        String ancestorKey = extras.getString("ancestorKey");
        String changeType = extras.getString(CHANGE_TYPE);

        contentResolver.delete(AssignmentTable.CONTENT_URI, "key=?", new String[]{ownership});
        // The change is logged after the local delete and before the sync, so the sync request
        // always follows the recorded change.
        ChangeHelper.logChange(contentResolver, "Assignment", ownership, ancestorKey, changeType, new JSONObject(), false);

        SyncUtils.syncAccount(activity, true, true);

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
    }

}
