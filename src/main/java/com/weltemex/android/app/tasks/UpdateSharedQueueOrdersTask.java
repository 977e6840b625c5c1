/*
 * Rewrites the rowOrder column of shared-queue rows to follow the order of the keys passed in,
 * then records the reorder as a change and asks for a sync. doInBackground reads the key list and
 * a friendship key from the Bundle, builds one update per key, and applies them all as one batch
 * through the content resolver. It then logs a change carrying the ordered key list as JSON and
 * starts an account sync. The activity given to the constructor supplies both the resolver and the
 * sync context, so it must stay usable while the task runs.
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

import com.weltemex.android.app.data.SharedQueueTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSharedQueueOrdersTask extends ManagedAsyncTask<Bundle,Void,Boolean> {
    public static final String TAG = LogUtils.makeLogTag(UpdateSharedQueueOrdersTask.class);

    /**
     * Bundle key for the ArrayList<String> of shared-queue keys in their new order; it must be
     * stored with putSerializable, because it is read back with getSerializable.
     */
    public static final String SHARED_QUEUE_ARRAY = "sharedQueueArray";
    /**
     * Bundle key for the friendship key that the logged change is filed under.
     */
    public static final String FRIENDSHIP_KEY = "friendshipKey";

    public Activity activity;

    public UpdateSharedQueueOrdersTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        ContentResolver resolver = activity.getContentResolver();

        // Only the first Bundle is read; any further params are ignored.
        Bundle b = params[0];

        ArrayList<String> queueKeyArray = (ArrayList<String>)b.getSerializable(SHARED_QUEUE_ARRAY);
        String friendshipKey = b.getString(FRIENDSHIP_KEY);

        // A missing list throws here. An empty list gives an empty batch, but the change is still
        // logged and a sync still started.
        int count = queueKeyArray.size();

        ContentValues values = new ContentValues();

        for(int i = 0; i < count; i++){
            String key = queueKeyArray.get(i);

            // One ContentValues object is reused, so it is cleared each pass to hold only this
            // key's rowOrder.
            values.clear();
            String selection = "key=?";
            String[] selectionArgs = {key};
            // Order is 1-based: keys [a, b, c] give a rowOrder 1, b 2 and c 3. A key that matches
            // no row updates nothing.
            values.put("rowOrder",i+1);

            operations.add(ContentProviderOperation
                    .newUpdate(SharedQueueTable.CONTENT_URI)
                    .withSelection(selection,selectionArgs)
                    .withValues(values)
                    .build());
        }

        // Either checked exception is rethrown unchecked, so the change log and sync below run
        // only after the batch has been applied.
        try {
            resolver.applyBatch("com.weltemex.android.app.data.gqueuesprovider", operations);

        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

        // The full ordered key list goes into the payload, e.g. {"sharedQueueKeys":["a","b","c"]}.
        JSONArray keyArray = new JSONArray(queueKeyArray);
        JSONObject json = new JSONObject();
        try {
            json.putOpt("sharedQueueKeys",keyArray);
        } catch (JSONException e) {
            // JSON error -- we ignore it and just don't add to JSON object
        }

        ChangeHelper.logChange(resolver, "Friendship", friendshipKey, null, "sharedQueueReorder", json, true);

        // Requested after the change is logged, so the logged change already exists when the sync
        // starts.
        SyncUtils.syncAccount(activity,false,true);

        // The result is always true; failures surface as exceptions instead.
        return true;
    }
}
