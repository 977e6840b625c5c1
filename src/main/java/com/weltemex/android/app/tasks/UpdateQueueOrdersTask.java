/*
 * Saves a new order for the queues in one category from an ordered list of queue keys. The key at
 * index i gets rowOrder i+1, and all updates are applied in one applyBatch call. A "queueReorder"
 * change holding the full key list is then logged against the category, and a sync is requested. A
 * batch failure is rethrown as a RuntimeException before anything is logged.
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

public class UpdateQueueOrdersTask extends ManagedAsyncTask<Bundle, Void, Boolean> {

	public static final String logTag = LogUtils.makeLogTag(UpdateQueueOrdersTask.class);
	
	//Parameters
	public static final String QUEUE_ARRAY = "queueArray";
	/**
	 * CATEGORY_KEY names the category whose queues are reordered. It is used only to file the
	 * change, not to filter the updates.
	 */
	public static final String CATEGORY_KEY = "categoryKey";
	
	public Activity activity;
	
    public UpdateQueueOrdersTask(FragmentActivity activity) {
        super(activity);
		this.activity = activity;
    }


	@Override
	public Boolean doInBackground(Bundle... params) {
        
        ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = activity.getContentResolver();
		
		@SuppressWarnings("unchecked")
		ArrayList<String> queueArray = (ArrayList<String>)params[0].getSerializable(QUEUE_ARRAY);
		String categoryKey = params[0].getString(CATEGORY_KEY);
		int len = queueArray.size();
		// Cleared on each pass so that each update operation sets only rowOrder.
		ContentValues values = new ContentValues();
		
		//Tranfer each queue into DB and set order
		for (int i = 0; i < len; i++) {
			values.clear();
			// 1-based: the second key in the list gets rowOrder 2.
			values.put("rowOrder", i + 1);
			String selection = "key=?";
			String[] selectionArgs = { queueArray.get(i) };
			operationsList.add( ContentProviderOperation.newUpdate(QueueTable.CONTENT_URI)
			                    .withSelection(selection, selectionArgs)
                                .withValues(values)
                                .build());
		}

        try {
			// The authority must match the provider that serves QueueTable.CONTENT_URI.
			resolver.applyBatch("com.weltemex.android.app.data.gqueuesprovider", operationsList);

        } catch (RemoteException e) {
            // An error here ends the task, so the reorder is neither logged nor synced.
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

		//Log change to change table
		JSONArray changeValues = new JSONArray(queueArray);

		JSONObject objValues = new JSONObject();
		try {
			// The array keeps the list's order, which matches the rowOrder values written above.
			objValues.putOpt("queueKeys", changeValues);
		} catch (JSONException e) {
			
		}
		
		// The change is filed under the Category entity using the given key, with no ancestor key.
		ChangeHelper.logChange(resolver, "Category", categoryKey, null, "queueReorder", objValues, true);

		//sync
		SyncUtils.syncAccount(activity, false, true);
		return true;
	}

}
