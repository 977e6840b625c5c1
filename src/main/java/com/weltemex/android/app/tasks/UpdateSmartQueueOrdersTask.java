/*
 * Rewrites the rowOrder column of smart-queue rows to match the order of the keys passed in a
 * Bundle, then logs the reorder as a change and requests a sync. doInBackground turns each key
 * into one update, applies the whole list as a single batch through the content resolver, and
 * records the ordered keys as JSON before starting the sync. The constructor's activity provides
 * the resolver and the sync context.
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

import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSmartQueueOrdersTask extends ManagedAsyncTask<Bundle,Void,Boolean> {
    public static final String TAG = LogUtils.makeLogTag(UpdateSmartQueueOrdersTask.class);

    /**
     * Bundle key for the ArrayList<String> of smart-queue keys in their new order, read with
     * getSerializable.
     */
    public static final String SMART_QUEUE_ARRAY = "smartQueueArray";

    public Activity activity;

    public UpdateSmartQueueOrdersTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        ContentResolver resolver = activity.getContentResolver();

        // Only params[0] is used.
        Bundle b = params[0];

        ArrayList<String> queueKeyArray = (ArrayList<String>)b.getSerializable(SMART_QUEUE_ARRAY);

        // A missing list throws here; an empty list still leads to a logged change and a sync.
        int count = queueKeyArray.size();

        ContentValues values = new ContentValues();

        for(int i = 0; i < count; i++){
            String key = queueKeyArray.get(i);

            // The shared ContentValues is cleared so each update carries only its own rowOrder.
            values.clear();
            String selection = "key=?";
            String[] selectionArgs = {key};
            // Positions become 1-based orders: the third key in the list gets rowOrder 3. Keys
            // that match no row change nothing.
            values.put("rowOrder",i+1);

            operations.add(ContentProviderOperation
                    .newUpdate(SmartQueueTable.CONTENT_URI)
                    .withSelection(selection,selectionArgs)
                    .withValues(values)
                    .build());
        }

        // Checked failures are wrapped in RuntimeException, which stops the task before anything
        // is logged or synced.
        try {
            resolver.applyBatch("com.weltemex.android.app.data.gqueuesprovider", operations);

        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

        // The payload is the full ordered list, e.g. {"smartQueueKeys":["x","y"]}.
        JSONArray keyArray = new JSONArray(queueKeyArray);
        JSONObject json = new JSONObject();
        try {
            json.putOpt("smartQueueKeys",keyArray);
        } catch (JSONException e) {
            // JSON error -- we ignore it and just don't add to JSON object
        }

        // Filed as an Account change of type smartQueueReorder, after the local rows are updated.
        ChangeHelper.logChange(resolver, "Account", "accountKeyHere", null, "smartQueueReorder", json, true);

        SyncUtils.syncAccount(activity,false,true);

        // Always true; errors leave by exception.
        return true;
    }
}
