/*
 * Removes a queue in the background through ModelUtils.deleteQueue, records a "queueDelete" change
 * keyed to the team, and requests an account sync. The broadcast field is set from the bundle in
 * doInBackground and read in onPostExecute on the UI thread. Listeners therefore get a
 * DELETED_QUEUE local broadcast only when the caller asked for one.
 */
package com.weltemex.android.app.tasks;

import static com.weltemex.android.app.util.LogUtils.LOGV;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONObject;

public class DeleteQueueTask extends ManagedAsyncTask<Bundle, Void, Boolean>
{
    public static final String logTag = LogUtils.makeLogTag(DeleteQueueTask.class);

    public static final String CONTENT_VALUES = "contentValues";
    public static final String DELETED_QUEUE = "deletedQueue";
    public static final String BROADCAST_DELETE = "broadcastDelete";

    public Activity activity;
    /**
     * Written in doInBackground before onPostExecute reads it; it stays false when the bundle has
     * no BROADCAST_DELETE entry.
     */
    public boolean broadcast = false;

    public DeleteQueueTask(FragmentActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    public Boolean doInBackground(Bundle... params)
    {
        Bundle values = params[0];
        ContentResolver resolver = activity.getContentResolver();

        String key = values.getString("key");
        String categoryKey = values.getString("categoryKey");
        String teamKey = values.getString("teamKey");
        broadcast = values.getBoolean(BROADCAST_DELETE);

        ModelUtils.deleteQueue(resolver, key, categoryKey, teamKey);

        JSONObject changeJSON = new JSONObject();
        // The team key goes in the change log's ancestor position, where the item tasks pass
        // ancestorKey.
        ChangeHelper.logChange(resolver, "Queue", key, teamKey, "queueDelete", changeJSON, false);

        SyncUtils.syncAccount(activity, true, true);
        return true;
    }

    @Override
    public void onPostExecute(Boolean aBoolean)
    {
        LOGV(logTag, "delete queue post execute.  broadcast? " + broadcast);
        if(broadcast)
        {
            // The intent's action is the DELETED_QUEUE string and it carries no extras, so
            // receivers learn only that a queue was deleted.
            Intent intent = new Intent(DELETED_QUEUE);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }


}
