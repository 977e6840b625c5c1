/*
 * Saves a new display order for categories from a list of category keys, on a background thread.
 * Each key at index i gets rowOrder i+1. All updates are sent through applyBatch in one call, and
 * then a single "categoryReorder" change carrying the full key list is logged and a sync is
 * requested. A failed batch is rethrown as a RuntimeException, so in that case nothing is logged
 * and no sync is requested.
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

import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCategoryOrdersTask extends ManagedAsyncTask<Bundle, Void, Boolean> {

	public static final String logTag = LogUtils.makeLogTag(UpdateCategoryOrdersTask.class);
	
	//Parameters
	public static final String CATEGORY_ARRAY = "categoryArray";
	
	public Activity activity;
	
    public UpdateCategoryOrdersTask(FragmentActivity activity) {
        super(activity);
		this.activity = activity;
    }


	@Override
	public Boolean doInBackground(Bundle... params) {
        
        ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = activity.getContentResolver();
		
		// CATEGORY_ARRAY must hold a serializable ArrayList of category keys in their new display
		// order.
		@SuppressWarnings("unchecked")
		ArrayList<String> categoryArray = (ArrayList<String>)params[0].getSerializable(CATEGORY_ARRAY);
		int len = categoryArray.size();
		// One ContentValues is reused and cleared on each pass, so each operation is built with
		// rowOrder as its only column.
		ContentValues values = new ContentValues();
		
		//Tranfer each category into DB and set order
		for (int i = 0; i < len; i++) {
			LogUtils.LOGV(logTag, categoryArray.get(i) + ":" + (i+1));
			
			values.clear();
			// Orders are 1-based. For keys [a, b, c], a gets 1, b gets 2 and c gets 3.
			values.put("rowOrder", i + 1);
			String selection = "key=?";
			String[] selectionArgs = { categoryArray.get(i) };
			operationsList.add( ContentProviderOperation.newUpdate(CategoryTable.CONTENT_URI)
			                    .withSelection(selection, selectionArgs)
                                .withValues(values)
                                .build());
		}

        try {
			// The batch targets the provider authority named here, which must match the authority
			// behind CategoryTable.CONTENT_URI.
			resolver.applyBatch("com.weltemex.android.app.data.gqueuesprovider", operationsList);

        } catch (RemoteException e) {
            // Both checked batch failures are wrapped unchecked and stop the task before the
            // change is logged.
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

		//Log change to change table
		JSONArray changeValues = new JSONArray(categoryArray);

		JSONObject objValues = new JSONObject();
		try {
			// The logged array keeps the same order as the rowOrder values written above, so the
			// receiver can rebuild the order from it.
			objValues.putOpt("catKeys", changeValues);
		} catch (JSONException e) {
			
		}
		
		// The reorder is logged against the Account entity using the literal key "accountKeyHere"
		// and no ancestor key.
		ChangeHelper.logChange(resolver, "Account", "accountKeyHere", null, "categoryReorder", objValues, true);

		//sync
		SyncUtils.syncAccount(activity, false, true);
		return true;
	}

}
