/*
 * Marks every crossed item in a queue as completed in the local database and logs one itemComplete
 * change per item. It then requests a single account sync after the loop. The bundle supplies
 * QUEUE_KEY to pick the items and ancestorKey for the change records.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveCompletedTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String QUEUE_KEY = "queueKey";
    public static final String logTag = LogUtils.makeLogTag(ArchiveCompletedTask.class);
    public Activity activity;
    public ContentResolver contentResolver;

    public ArchiveCompletedTask(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.activity = fragmentActivity;
        this.contentResolver = activity.getContentResolver();
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        String queueKey = params[0].getString(QUEUE_KEY);
        String ancestorKey = params[0].getString("ancestorKey");

        String utcNow = ModelUtils.getUTCNow();

        // One ContentValues is shared by every update: completed is set, position is cleared to
        // null and dateCompleted gets the UTC time captured once before the loop. All items
        // archived in one run therefore carry the same completion time.
        ContentValues updateValues = new ContentValues();
        updateValues.put("completed", true);
        updateValues.putNull("position");
        updateValues.put("dateCompleted", utcNow);
        // The one-element whereArgs array is refilled with each key before its update, and each
        // update matches rows by that key.
        String[] whereArgs = new String[1];
        for (String key : ModelUtils.getCrossedItemKeys(contentResolver, queueKey)) {
            whereArgs[0] = key;
            contentResolver.update(ItemTable.CONTENT_URI, updateValues, "key=?", whereArgs);

            JSONObject jsonValues = new JSONObject();
            try {
                jsonValues.putOpt("completed", "True");
                jsonValues.putOpt("crossed", Boolean.FALSE);
            } catch (JSONException e) {

            }
            ChangeHelper.logChange(contentResolver, "Item", key, ancestorKey, "itemComplete", jsonValues, true);

        }
        SyncUtils.syncAccount(activity, true, true);

        return true;
    }
}
