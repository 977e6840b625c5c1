/*
 * Saves new attachments onto an existing item and queues the change for sync. The Bundle carries
 * ContentValues with an "attachments" JSON string, the item key and an optional ancestor key.
 * Attachments that have a Drive id but no server id are recorded in DriveAttachmentTable. Then the
 * item row is updated, an "itemAddAttachment" change is logged and a sync is requested. It always
 * returns true, and onPostExecute does nothing.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.DriveAttachmentTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAttachmentTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String CONTENT_VALUES = "contentValues";
    public static final String TAG = LogUtils.makeLogTag(AddAttachmentTask.class);
    public Activity activity;

    public AddAttachmentTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        ContentResolver resolver = activity.getContentResolver();
        Bundle b = params[0];

        ContentValues values = (ContentValues) b.getParcelable(CONTENT_VALUES);
        String key = b.getString("key");
        String ancestorKey = b.getString("ancestorKey");

        // The returned account is not used.
        WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());

        String attachments = (String) values.get("attachments");

        // A null or empty attachments string skips the Drive recording, but the row update and
        // change log still run.
        if (null != attachments && !attachments.isEmpty()) {
            List<GQAttachment> attachmentList =
                    GQAttachment.listFromJsonString(attachments);

            // only attachments not yet saved on the server that carry a Drive id are recorded
            for (GQAttachment attachment : attachmentList) {
                if ((null == attachment.id || attachment.id.isEmpty()) &&
                        (null != attachment.driveId && !attachment.driveId.isEmpty())) {
                    DriveAttachmentTable.addAttachment(resolver, key, attachment.driveId);
                }
            }
        }

        // The update's row count is ignored, so an unknown key changes nothing and still goes on
        // to log the change.
        resolver.update(ItemTable.CONTENT_URI, values, "key=?", new String[]{ key });

        //log change
        JSONObject ownerOptions = new JSONObject();
        try {
            // The raw JSON string is stored in the options as it is, not as a parsed array.
            ownerOptions.putOpt("attachments", values.get("attachments"));
        } catch (JSONException je) { }

        ChangeHelper.logChange(
                resolver, "Item", key, ancestorKey,
                "itemAddAttachment", ownerOptions, false);

        SyncUtils.syncAccount(activity, true, true);

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // nothing to do here
    }
}
