/*
 * Permanently removes one item row by key, records an "itemDeleteForever" change against the given
 * ancestor key and requests an account sync, all from doInBackground; onPostExecute does nothing.
 * Unlike the plain item delete, only the row with this exact key is removed, with no subtask
 * lookup.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONObject;

public class DeleteItemForeverTask extends ManagedAsyncTask<Bundle, Void, Boolean>
{
    public static final String logTag = LogUtils.makeLogTag(DeleteItemForeverTask.class);
    public static final String ITEM_OBJ = "itemObj";

    public Activity activity;

    public DeleteItemForeverTask(FragmentActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    public Boolean doInBackground(Bundle... params)
    {
        Bundle values = params[0];
        ContentResolver resolver = activity.getContentResolver();

        // "key" selects the row to remove, while "ancestorKey" is only passed on to the change
        // log.
        String key = values.getString("key");
        String ancestorKey = values.getString("ancestorKey");

        // remove this item forever
        String deleteSelect = "key=?";
        String[] deleteArgs = {key};
        resolver.delete(ItemTable.CONTENT_URI, deleteSelect, deleteArgs);

        // log change
        JSONObject changeJSON = new JSONObject();
        // The empty JSON object means the change record carries no extra fields.
        ChangeHelper.logChange(resolver, "Item", key, ancestorKey, "itemDeleteForever", changeJSON, false);

        SyncUtils.syncAccount(activity, true, true);
        return true;
    }

    @Override
    public void onPostExecute(Boolean aBoolean)
    {

    }
}
