package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves a subtask up to the level of "parentKey", its parent: it gets the parent's own parent
 * (none for a top-level parent) and the position right after the parent. An "itemUpdateParent"
 * change naming the new parent is logged, and the account is synced.
 */
public class MakeSupertaskTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String logTag = LogUtils.makeLogTag(MakeSupertaskTask.class);
	public Activity activity;

	public MakeSupertaskTask(FragmentActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public Boolean doInBackground(Bundle... params) {
		ContentResolver resolver = activity.getContentResolver();
		String parentKey = params[0].getString("parentKey");
		String itemKey = params[0].getString("itemKey");
		String ancestorKey = params[0].getString("ancestorKey");

		// The item leaves the list it was shown in.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("reloadPager"));

		GQItem parent = ModelUtils.getItem(resolver, parentKey);
		GQItem nextItem = ModelUtils.getNextItem(resolver, parent);

		ContentValues values = new ContentValues();
		values.put("parentItemKey", parent.parentItemKey);
		values.put("position", ModelUtils.getPosition(parent.position, nextItem == null ? "" : nextItem.position));
		resolver.update(ItemTable.CONTENT_URI, values, "key=?", new String[] {itemKey});

		JSONObject changeValues = new JSONObject();
		try {
			changeValues.put("parentItemKey", parent.parentItemKey == null ? JSONObject.NULL : parent.parentItemKey);
		} catch (JSONException e) {
		}
		ChangeHelper.logChange(resolver, "Item", itemKey, ancestorKey, "itemUpdateParent", changeValues, true);

		SyncUtils.syncAccount(activity, true, true);
		return true;
	}
}
