package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes an item a subtask of "parentKey", the item above it in the same queue. It takes the
 * insert position among that item's subtasks, an "itemUpdateParent" change naming the new parent
 * is logged, and the account is synced.
 */
public class MakeSubtaskTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String logTag = LogUtils.makeLogTag(MakeSubtaskTask.class);
	public Activity activity;

	public MakeSubtaskTask(FragmentActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public Boolean doInBackground(Bundle... params) {
		ContentResolver resolver = activity.getContentResolver();
		String parentKey = params[0].getString("parentKey");
		String itemKey = params[0].getString("itemKey");
		String ancestorKey = params[0].getString("ancestorKey");
		GQAccount account = WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());

		// The item leaves the list it was shown in.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("reloadPager"));

		// (parent type 1 is an item)
		ContentValues values = new ContentValues();
		values.put("parentItemKey", parentKey);
		values.put("position", ModelUtils.getInsertPosition(resolver, account, parentKey, 1).position);
		resolver.update(ItemTable.CONTENT_URI, values, "key=?", new String[] {itemKey});

		JSONObject changeValues = new JSONObject();
		try {
			changeValues.put("parentItemKey", parentKey);
		} catch (JSONException e) {
		}
		ChangeHelper.logChange(resolver, "Item", itemKey, ancestorKey, "itemUpdateParent", changeValues, true);

		SyncUtils.syncAccount(activity, true, true);
		return true;
	}
}
