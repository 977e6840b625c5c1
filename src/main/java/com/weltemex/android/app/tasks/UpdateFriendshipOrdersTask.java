/*
 * Saves a new display order for friendships from a list of friendship keys, on a background
 * thread. The key at index i is given rowOrder i+1. All updates go to the provider in one
 * applyBatch call, and then one "friendshipReorder" change carrying the ordered key list is logged
 * and a sync is requested. If the batch throws, the exception is rethrown as a RuntimeException,
 * so no change is logged and no sync runs.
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

import com.weltemex.android.app.data.FriendshipTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFriendshipOrdersTask extends ManagedAsyncTask<Bundle, Void, Boolean> {

	public static final String logTag = LogUtils.makeLogTag(UpdateFriendshipOrdersTask.class);
	
	//Parameters
	public static final String FRIENDSHIP_ARRAY = "friendshipArray";
	
	public Activity activity;
	
    public UpdateFriendshipOrdersTask(FragmentActivity activity) {
        super(activity);
		this.activity = activity;
    }


	@Override
	public Boolean doInBackground(Bundle... params) {
        
        ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = activity.getContentResolver();
		
		// FRIENDSHIP_ARRAY must hold a serializable ArrayList of friendship keys in their new
		// order.
		@SuppressWarnings("unchecked")
		ArrayList<String> friendshipArray = (ArrayList<String>)params[0].getSerializable(FRIENDSHIP_ARRAY);
		int len = friendshipArray.size();
		// The same ContentValues is cleared and refilled on each pass, so each built operation
		// sets only rowOrder.
		ContentValues values = new ContentValues();
		
		//Tranfer each friendship into DB and set order
		for (int i = 0; i < len; i++) {
			LogUtils.LOGV(logTag, friendshipArray.get(i) + ":" + (i+1));
			
			values.clear();
			// The order starts at 1. With keys [x, y], x gets rowOrder 1 and y gets rowOrder 2.
			values.put("rowOrder", i + 1);
			String selection = "key=?";
			String[] selectionArgs = { friendshipArray.get(i) };
			operationsList.add( ContentProviderOperation.newUpdate(FriendshipTable.CONTENT_URI)
			                    .withSelection(selection, selectionArgs)
                                .withValues(values)
                                .build());
		}

        try {
			// The authority string must match the provider that serves FriendshipTable.CONTENT_URI
			// for the batch to apply.
			resolver.applyBatch("com.weltemex.android.app.data.gqueuesprovider", operationsList);

        } catch (RemoteException e) {
            // Wrapping the error ends the task before the change log and the sync, so a failed
            // batch leaves no record of the reorder.
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

		//Log change to change table
		JSONArray changeValues = new JSONArray(friendshipArray);

		JSONObject objValues = new JSONObject();
		try {
			// The array is built from the same list, so its order matches the rowOrder values
			// written above.
			objValues.putOpt("friendshipKeys", changeValues);
		} catch (JSONException e) {
			
		}
		
		// Logged on the Account entity using the literal key "accountKeyHere" and a null ancestor
		// key.
		ChangeHelper.logChange(resolver, "Account", "accountKeyHere", null, "friendshipReorder", objValues, true);

		//sync
		SyncUtils.syncAccount(activity, false, true);
		return true;
	}

}
