/*
 * Adds a queue to a team on a background thread. It inserts the row locally with a fresh temp key,
 * records a newTeamQueue change against the team and requests an account sync. Only after all that
 * finishes does onPostExecute send the ADDED_QUEUE local broadcast. Listeners are therefore
 * notified only once the insert and change log are done.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTeamQueueTask extends ManagedAsyncTask<ContentValues, Void, Boolean> {
    public static final String ADDED_QUEUE = "addedQueue";
    public static final String logTag = LogUtils.makeLogTag(AddTeamQueueTask.class);
    public Activity activity;

    public AddTeamQueueTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(ContentValues... params) {
        String tempKey = ModelUtils.getTempKey(activity.getApplicationContext());

        WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());

        ContentValues contentValues = params[0];
        ContentResolver cr = activity.getContentResolver();
        String teamKey = (String) contentValues.get("teamKey");

        // The row order comes from ModelUtils.getTeamInsertRowOrder for this teamKey, so the new
        // queue's position is worked out from the team's existing queues.
        int rowOrder = ModelUtils.getTeamInsertRowOrder(cr, teamKey);

        contentValues.put("key", tempKey);
        contentValues.put("tempKey", tempKey);
        contentValues.put("rowOrder", rowOrder);
        // ownerAcctKey is set to an empty string rather than left absent. The teamKey already in
        // the values links the queue to the team.
        contentValues.put("ownerAcctKey", "");
        cr.insert(QueueTable.CONTENT_URI, contentValues);

        JSONObject jsonValues = new JSONObject();
        try {
            jsonValues.putOpt("tempKey", tempKey);
            jsonValues.putOpt("name", contentValues.get("name"));
            jsonValues.putOpt("className", contentValues.get("className"));
            jsonValues.putOpt("notes", contentValues.get("notes"));
        } catch (JSONException e) {

        }
        // The team key is passed as both the change's target key and its ancestor key.
        ChangeHelper.logChange(cr, "Team", teamKey, teamKey, "newTeamQueue", jsonValues, false);

        SyncUtils.syncAccount(activity, true, true);

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        Intent intent = new Intent(ADDED_QUEUE);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

}
