/*
 * Removes a smart queue by key through ModelUtils.deleteSmartQueue, records a "smartQueueDelete"
 * change with no ancestor, and requests an account sync. Like the queue task, it copies the
 * broadcast flag from the bundle in the background. After completion it sends a local broadcast
 * only when that flag is set.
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

public class DeleteSmartQueueTask extends ManagedAsyncTask<Bundle, Void, Boolean>
{
    public static final String logTag = LogUtils.makeLogTag(DeleteSmartQueueTask.class);

    public static final String CONTENT_VALUES = "contentValues";
    /**
     * This action string equals DeleteQueueTask.DELETED_QUEUE, "deletedQueue", so a receiver
     * registered for that action gets the broadcasts of both tasks and cannot tell them apart by
     * action.
     */
    public static final String DELETED_SMART_QUEUE = "deletedQueue";
    public static final String BROADCAST_DELETE = "broadcastDelete";

    public Activity activity;
    public boolean broadcast = false;

    public DeleteSmartQueueTask(FragmentActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    public Boolean doInBackground(Bundle... params)
    {
        Bundle values = params[0];
        ContentResolver resolver = activity.getContentResolver();

        String key = values.getString("key");
        broadcast = values.getBoolean(BROADCAST_DELETE);

        ModelUtils.deleteSmartQueue(resolver, key);

        JSONObject changeJSON = new JSONObject();
        // Null is passed as the ancestor key because only the smart queue's own key is read from
        // the bundle.
        ChangeHelper.logChange(resolver, "SmartQueue", key, null, "smartQueueDelete", changeJSON, false);

        SyncUtils.syncAccount(activity, true, true);
        return true;
    }

    @Override
    public void onPostExecute(Boolean aBoolean)
    {
        LOGV(logTag, "delete smart queue post execute.  broadcast? " + broadcast);
        if(broadcast)
        {
            Intent intent = new Intent(DELETED_SMART_QUEUE);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }


}
