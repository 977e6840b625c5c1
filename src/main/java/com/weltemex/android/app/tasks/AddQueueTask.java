/*
 * Creates a queue inside a category in the local store and announces it. doInBackground gets a
 * temporary key and a row order within the category from ModelUtils.getCategoryInsertRowOrder. It
 * sets the current account as owner, inserts the row into QueueTable, logs a "newQueue" change
 * against the category and requests a sync. onPostExecute always sends the ADDED_QUEUE local
 * broadcast.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddQueueTask extends ManagedAsyncTask<ContentValues, Void, Boolean> {
    public static final String ADDED_QUEUE = "addedQueue";
    public static final String TAG = LogUtils.makeLogTag(AddQueueTask.class);
    public Activity activity;

    public AddQueueTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(ContentValues... params) {
        Context context = activity.getApplicationContext();
        String tempKey = ModelUtils.getTempKey(context);

        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());

        ContentValues values = params[0];
        ContentResolver resolver = activity.getContentResolver();

        // The category key comes from the caller's values and is used for both the row order
        // lookup and the change log.
        String categoryKey = (String) values.get("categoryKey");
        int rowOrder = ModelUtils.getCategoryInsertRowOrder(resolver, categoryKey);

        values.put("key", tempKey);
        values.put("tempKey", tempKey);
        values.put("rowOrder", rowOrder);
        // The owner is always the current account, unlike items and assignments, whose owner comes
        // from the queue.
        values.put("ownerAcctKey", account.key);
        values.put("ownerEmail", account.email);

        resolver.insert(QueueTable.CONTENT_URI, values);

        //log change
        JSONObject ownerOptions = new JSONObject();
        // putOpt leaves out null fields, so a missing name, className or notes does not appear in
        // the change.
        try {
            ownerOptions.putOpt("tempKey", tempKey);
            ownerOptions.putOpt("name", values.get("name"));
            ownerOptions.putOpt("className", values.get("className"));
            ownerOptions.putOpt("notes", values.get("notes"));
        } catch (JSONException je) { }

        ChangeHelper.logChange(
                resolver, "Category", categoryKey, null,
                "newQueue", ownerOptions, false);

        SyncUtils.syncAccount(activity, true, true);

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        Intent i = new Intent(ADDED_QUEUE);
        // Sent whatever the result, which is always true here.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
}
