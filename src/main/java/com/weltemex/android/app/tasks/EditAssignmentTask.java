/*
 * Applies caller-supplied column values to one assignment row, records an "assignCommentChange"
 * change carrying the new comment, and requests an account sync. The ContentValues travel inside
 * the bundle as a Parcelable under CONTENT_VALUES, next to "key" and "ancestorKey".
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAssignmentTask extends ManagedAsyncTask<Bundle, Void, Boolean>
{
    public static final String logTag = LogUtils.makeLogTag(EditAssignmentTask.class);
    public static final String CONTENT_VALUES = "contentValues";

    public Activity activity;

    public EditAssignmentTask(FragmentActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    public Boolean doInBackground(Bundle... params)
    {
        Bundle values = params[0];
        ContentResolver resolver = activity.getContentResolver();
        // The whole ContentValues is written as given, so every column it holds is updated, not
        // only the comment.
        ContentValues contentValues = values.getParcelable(CONTENT_VALUES);

        String key = values.getString("key");
        String ancestorKey = values.getString("ancestorKey");

        String selection = "key=?";
        String[] selectionArgs = {key};
        resolver.update(AssignmentTable.CONTENT_URI, contentValues, selection, selectionArgs);

        JSONObject changeJSON = new JSONObject();

        try
        {
            // If the values hold no "comment", get returns null and putOpt adds nothing, leaving
            // an empty payload.
            changeJSON.putOpt("comment", contentValues.get("comment"));
        }
        catch (JSONException e)
        {
            // ignored
        }
        // Unlike the delete tasks, this call passes true as the last argument to logChange.
        ChangeHelper.logChange(resolver, "Assignment", key, ancestorKey, "assignCommentChange", changeJSON, true);


        SyncUtils.syncAccount(activity, true, true);
        return true;
    }

    @Override
    public void onPostExecute(Boolean aBoolean)
    {


    }
}
