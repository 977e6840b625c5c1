/*
 * Rewrites the rowOrder column of a team's queue rows to match the order of the keys passed in,
 * then logs the reorder against the team and requests a sync. doInBackground reads the key list
 * and the team key from the Bundle, builds one update per key, and applies all updates as one
 * batch. It then writes a change holding the ordered keys as JSON and starts an account sync. The
 * activity given to the constructor supplies the resolver and the sync context.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTeamQueueOrdersTask extends ManagedAsyncTask<Bundle,Void,Boolean> {
    public static final String TAG = LogUtils.makeLogTag(UpdateTeamQueueOrdersTask.class);

    /**
     * Bundle key for the ArrayList<String> of queue keys in their new order, read with
     * getSerializable.
     */
    public static final String QUEUE_ARRAY = "queueArray";
    /**
     * Bundle key for the team key that the change is logged under.
     */
    public static final String TEAM_KEY = "teamKey";

    public Activity activity;

    public UpdateTeamQueueOrdersTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        ContentResolver resolver = activity.getContentResolver();

        Bundle b = params[0];

        ArrayList<String> queueKeyArray = (ArrayList<String>)b.getSerializable(QUEUE_ARRAY);
        String teamKey = b.getString(TEAM_KEY);

        // A missing list throws here. An empty list applies no updates but still logs a change and
        // syncs.
        int count = queueKeyArray.size();

        ContentValues values = new ContentValues();

        for(int i = 0; i < count; i++){
            String key = queueKeyArray.get(i);

            // The single ContentValues is cleared so each operation gets just this key's rowOrder.
            values.clear();
            String selection = "key=?";
            String[] selectionArgs = {key};
            // Orders start at 1: for [q1, q2], q1 gets rowOrder 1 and q2 gets 2. An unknown key
            // updates no row.
            values.put("rowOrder",i+1);

            operations.add(ContentProviderOperation
                    .newUpdate(QueueTable.CONTENT_URI)
                    .withSelection(selection,selectionArgs)
                    .withValues(values)
                    .build());
        }

        // A failed batch becomes a RuntimeException, so no change is logged and no sync starts.
        try {
            resolver.applyBatch("com.weltemex.android.app.data.gqueuesprovider", operations);

        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

        // The payload carries the whole new order, e.g. {"queueKeys":["q1","q2"]}.
        JSONArray keyArray = new JSONArray(queueKeyArray);
        JSONObject json = new JSONObject();
        try {
            json.putOpt("queueKeys",keyArray);
        } catch (JSONException e) {
            // JSON error -- we ignore it and just don't add to JSON object
        }

        // The team key is passed in both key positions of the change, as a Team change of type
        // teamQueueReorder.
        ChangeHelper.logChange(resolver, "Team", teamKey, teamKey, "teamQueueReorder", json, true);

        SyncUtils.syncAccount(activity,false,true);

        // Always true; failures surface as exceptions.
        return true;
    }
}
