/*
 * Records a new assignment of an item in the local store and queues it for sync. doInBackground
 * reads a Bundle holding ContentValues (email, itemKey), a queue key and an optional ancestor key.
 * It fills in the assignee, owner and a temporary key, inserts the row into AssignmentTable, logs
 * a "newAssignment" change on the item and requests an account sync. It always returns true, and
 * onPostExecute does nothing with the result.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQOwner;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAssignmentTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String CONTENT_VALUES = "contentValues";
    public static final String QUEUE_KEY = "queueKey";
    public static final String TAG = LogUtils.makeLogTag(AddAssignmentTask.class);
    public Activity activity;

    public AddAssignmentTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        Context context = activity.getApplicationContext();
        // The same generated key fills both key and tempKey and is also written into the logged
        // change options.
        String tempKey = ModelUtils.getTempKey(context);

        ContentResolver resolver = activity.getContentResolver();
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());

        Bundle b = params[0];
        ContentValues values = (ContentValues) b.getParcelable(CONTENT_VALUES);
        String email = (String) values.get("email");
        String queueKey = b.getString(QUEUE_KEY);
        String ancestorKey = b.getString("ancestorKey");

        // The comparison is null-safe and exact. Only when the email is the current account's own
        // is assigneeAcctKey set; other emails leave it unset.
        if (TextUtils.equals(account.email, email)) {
            // this assignment is to us!
            values.put("assigneeAcctKey", account.key);
        }
        // The owner comes from the queue's owner, not from the current account.
        GQOwner owner = ModelUtils.getQueueOwner(resolver, queueKey);
        values.put("ownerAcctKey", owner.acctKey);
        values.put("ownerEmail", owner.email);
        values.put("key", tempKey);
        values.put("tempKey", tempKey);

        resolver.insert(AssignmentTable.CONTENT_URI, values);

        //log change
        String itemKey = (String) values.get("itemKey");
        // putOpt skips null values, so a missing email is left out of the options. The empty catch
        // keeps whatever options were added before a failure.
        JSONObject ownerOptions = new JSONObject();
        try {
            ownerOptions.putOpt("tempKey", tempKey);
            ownerOptions.putOpt("email", email);
        } catch (JSONException je) { }

        ChangeHelper.logChange(
                resolver, "Item", itemKey, ancestorKey,
                "newAssignment", ownerOptions, false);

        // Sync is requested only after both the insert and the change log, so it sees both.
        SyncUtils.syncAccount(activity, true, true);

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // nothing to do here
    }
}
