/*
 * Flips the completed flag of one assignment in the local assignment table on a background thread.
 * doInBackground decodes the item from the Bundle, reads the current flag of the assignment that
 * matches the item's key and account key, and writes the opposite value with a completion time or
 * a null time. It then logs the same values as an "assignComplete" change and requests an account
 * sync. If no assignment matches, nothing is written, logged or synced, and the task still returns
 * true.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAssignmentCompleteTask extends ManagedAsyncTask<Bundle, Void, Boolean> {

	public static final String logTag = LogUtils.makeLogTag(UpdateAssignmentCompleteTask.class);
	
	//Parameters
	public static final String ITEM_OBJ = "itemObj";
	
	public Activity activity;
	
    public UpdateAssignmentCompleteTask(FragmentActivity activity) {
        super(activity);
		this.activity = activity;
    }


	@Override
	public void onPostExecute(Boolean result) {}


	@Override
	public Boolean doInBackground(Bundle... params) {
		ContentResolver resolver = activity.getContentResolver();

		String ancestorKey = params[0].getString("ancestorKey");
		// ITEM_OBJ must hold a GQItem as a JSON string; its key and accountKey form the selection
		// arguments used by both the query and the update.
		GQItem item = GQModel.fromJsonString(params[0].getString(ITEM_OBJ), GQItem.class);

		//Get current status and toggle it
		String[] projection = { "key", "completed" };
		String selection = "itemKey=? AND assigneeAcctKey =?";
		String[] selectionArgs = { item.key, item.accountKey };

		Cursor c = resolver.query(AssignmentTable.CONTENT_URI, projection, selection, selectionArgs, null);

		// Only the first matching row is read, but the update below reuses the same selection, so
		// it writes to every matching row.
		if (c.moveToFirst()) {
			String assignmentKey = c.getString(0);
			ContentValues values = new ContentValues();
			
			// Column 1 is "completed" from the projection: a 0 becomes 1 with the current UTC
			// time, and any other value becomes 0 with a null time.
			if (c.getInt(1) == 0) {
				String dateCompleted = ModelUtils.getUTCNow();
				values.put("completed", 1);
				values.put("dateCompleted", dateCompleted);
			} else {
				values.put("completed", 0);
				values.putNull("dateCompleted");
			}

			resolver.update(AssignmentTable.CONTENT_URI, values, selection, selectionArgs);
	
			JSONObject changeValues = new JSONObject();
			try {
				// JSONObject.putOpt skips null values, so when uncompleting, dateCompleted is left
				// out of the logged change.
				changeValues.putOpt("completed", values.get("completed"));
				changeValues.putOpt("dateCompleted", values.get("dateCompleted"));
			} catch (JSONException e) {
				
			}
			ChangeHelper.logChange(resolver, "Assignment", assignmentKey, ancestorKey, "assignComplete", changeValues, true);
	
			//Sync account
			SyncUtils.syncAccount(activity, true, true);
		}
		// The cursor is closed whether or not a row was found.
		c.close();

		return true;
	}

}
