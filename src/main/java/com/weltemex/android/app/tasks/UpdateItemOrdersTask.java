/*
 * Writes a caller-built ContentValues to one item row selected by its key, then logs an
 * "itemReorder" change and requests a sync. The task does not compute any order itself: the new
 * ordering columns must already be in CONTENT_VALUES. The change holds only the key of the item
 * that now precedes the moved one.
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
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateItemOrdersTask extends ManagedAsyncTask<Bundle, Void, Boolean> {

	public static final String logTag = LogUtils.makeLogTag(UpdateItemOrdersTask.class);
	
	//Parameters
	public static final String ITEM_KEY = "itemKey";
	public static final String CONTENT_VALUES = "contentValues";
	public static final String PREV_ITEM_KEY = "prevItemKey";

	public Activity activity;
	
    public UpdateItemOrdersTask(FragmentActivity activity) {
        super(activity);
		this.activity = activity;
    }


	@Override
	public Boolean doInBackground(Bundle... params) {
        
		ContentResolver resolver = activity.getContentResolver();
		
		String itemKey = params[0].getString(ITEM_KEY);
		String prevItemKey = params[0].getString(PREV_ITEM_KEY);
		// CONTENT_VALUES must hold a ContentValues parcelable. Its columns are written as they
		// are.
		ContentValues values = (ContentValues) params[0].getParcelable(CONTENT_VALUES);
		String ancestorKey = params[0].getString("ancestorKey");
		
		String selection = "key=?";
		String[] selectionArgs = {itemKey};
		resolver.update(ItemTable.CONTENT_URI, values, selection, selectionArgs);
		
		//Log change to change table
		JSONObject changeValues = new JSONObject();
		try {
			// When PREV_ITEM_KEY is absent or null, putOpt adds nothing, and the logged change is
			// an empty object.
			changeValues.putOpt("prevItemKey", prevItemKey);
		} catch (JSONException e) {
			
		}

		// The ancestor key from the Bundle is passed through so the change is filed under that
		// ancestor.
		ChangeHelper.logChange(resolver, "Item", itemKey, ancestorKey, "itemReorder", changeValues, true);
		
		//sync
		SyncUtils.syncAccount(activity, false, true);
		return true;
	}

}
