/*
 * Deletes an item together with every subtask key that ModelUtils reports for it, then records an
 * "itemDelete" change and requests an account sync. The subtasks are removed in one IN-list delete
 * before the top-level row, which goes in a separate parameterised delete. The deleteSeries flag
 * only shapes the change payload: false adds "generateRepeating", true leaves the payload empty.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class DeleteItemTask extends ManagedAsyncTask<Bundle, Void, Boolean>
{
    public static final String logTag = LogUtils.makeLogTag(DeleteItemTask.class);
    public static final String ITEM_OBJ = "itemObj";
    public static final String DELETE_SERIES = "deleteSeries";


    public Activity activity;

    public DeleteItemTask(FragmentActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    public Boolean doInBackground(Bundle... params)
    {
        Bundle values = params[0];
        ContentResolver resolver = activity.getContentResolver();

        // Bundle.getBoolean returns false when DELETE_SERIES is absent, so a missing flag adds
        // "generateRepeating" to the change payload.
        boolean deleteSeries = values.getBoolean(DELETE_SERIES);
        String key = values.getString("key");
        GQItem item = GQModel.fromJsonString(values.getString(ITEM_OBJ), GQItem.class);
        String ancestorKey = values.getString("ancestorKey");

        List<String> keysToDelete = ModelUtils.getAllSubtaskKeys(resolver, key);
        // Builds one IN clause from the subtask keys so all of them are removed in a single delete
        // call.
        String selectAll = "key IN ( " + TextUtils.join(",", keysToDelete) + " )";
        resolver.delete(ItemTable.CONTENT_URI, selectAll, null);

        // remove the top level item
        String deleteSelect = "key=?";
        String[] deleteArgs = {key};
        resolver.delete(ItemTable.CONTENT_URI, deleteSelect, deleteArgs);

        // log change
        JSONObject changeJSON = new JSONObject();
        try
        {
            if(!deleteSeries)
            {
                // The value is the string "True", not a JSON boolean.
                changeJSON.putOpt("generateRepeating", "True");
            }

        }
        catch (JSONException e)
        {
            // ignored
        }

        ChangeHelper.logChange(resolver, "Item", key, ancestorKey, "itemDelete", changeJSON, false);

        SyncUtils.syncAccount(activity, true, true);
        return true;
    }

    @Override
    public void onPostExecute(Boolean aBoolean)
    {

    }
}
