/*
 * Creates a new item in the local store, places it in a queue or under a parent item, then queues
 * assignments and a sync. doInBackground reads the Bundle: item ContentValues, display flags and
 * an optional list of assignee emails. It resolves the key, the queue (falling back to the inbox),
 * the position and the owner. It then inserts into ItemTable, records new Drive attachments, logs
 * a "newItem" change against the queue and starts one AddAssignmentTask per email. Fields set in
 * doInBackground are read in onPostExecute, which AsyncTask runs after it returns, to build the
 * ADDED_ITEM broadcast.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.DriveAttachmentTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.models.GQOwner;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddItemTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String ADDED_ITEM = "addedItem";
    public static final String SCROLL_AFTER_CREATION = "scrollAfterCreation";
    public static final String NEW_ITEM_GENERATED_MSG = "newItemMsg";
    public static final String CONTENT_VALUES = "contentValues";
    public static final String ASSIGN_LIST = "assignList";
    public static final String ITEM_DESCRIPTION = "itemDescription";
    public static final String TAG = LogUtils.makeLogTag(AddItemTask.class);
    public Activity activity;
    /**
     * This field and the two below are set in doInBackground and only read in onPostExecute.
     */
    public boolean scrollAfterCreation;
    public String itemDescription;
    public boolean showNewItemMessage;

    public AddItemTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        ContentResolver resolver = activity.getContentResolver();
        String parentItemKey;
        String rowOrder;
        String queueKey;
        GQOwner owner;

        Bundle b = params[0];

        // content values will contain everything we need for the new item
        ContentValues values = (ContentValues) b.getParcelable(CONTENT_VALUES);
        scrollAfterCreation = b.getBoolean(SCROLL_AFTER_CREATION);
        showNewItemMessage = b.getBoolean(NEW_ITEM_GENERATED_MSG, false);
        // With no list in the Bundle this is null, and no assignment tasks are started.
        ArrayList<String> assignList = (ArrayList<String>)b.getSerializable(ASSIGN_LIST);

        // item key
        String itemKey = (String) values.get("tempKey");
        // if the item has no key, then generate a temp key for it
        if (TextUtils.isEmpty(itemKey)) {
            LogUtils.LOGV(TAG, "NO TEMP KEY _ CREATING ONE");
            Context context = activity.getApplicationContext();
            itemKey = ModelUtils.getTempKey(context);
        }
        String ancestorKey = b.getString("ancestorKey");
        queueKey = (String) values.get("queueKey");
        parentItemKey = (String) values.get("parentItemKey");
        itemDescription = (String) values.get("description");

        // get the logged in account
        Context context = activity.getApplicationContext();
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(context);
        values.put("accountKey", account.key);

        // if we don't have a queue, then default this to our inbox
        if (TextUtils.isEmpty(queueKey)) {
            queueKey = ModelUtils.getInbox(resolver, account).key;
            values.put("queueKey", queueKey);
            values.putNull("parentItemKey");
            parentItemKey = null;
        }

        // now see if we have a parent item or whether we will use the queue as parent
        // (parent type 2 is a queue, 1 is an item)
        if (parentItemKey == null) {
            // Both the position and the owner come from the queue here, or from the parent item in
            // the branch below.
            rowOrder = ModelUtils.getInsertPosition(
                    resolver, account, queueKey, 2).position;
            owner = ModelUtils.getQueueOwner(resolver, queueKey);
        } else {
            rowOrder = ModelUtils.getInsertPosition(
                    resolver, account, parentItemKey, 1).position;
            owner = ModelUtils.getItemOwner(resolver, parentItemKey);
        }

        // owner is written as 1 when the resolved owner is the current account and 0 otherwise.
        boolean isMine = TextUtils.equals(owner.acctKey, account.key);
        values.put("ownerAcctKey", owner.acctKey);
        values.put("ownerEmail", owner.email);
        values.put("owner", (isMine ? 1 : 0));
        // key and tempKey are both set to itemKey, so the two columns always agree.
        values.put("key", itemKey);
        values.put("tempKey", itemKey);
        // The position string from getInsertPosition is stored in the "position" column.
        values.put("position", rowOrder);

        // create the new item
        resolver.insert(ItemTable.CONTENT_URI, values);

        String attachments = (String) values.get("attachments");

        if (null != attachments && !attachments.isEmpty()) {
            List<GQAttachment> attachmentList =
                    GQAttachment.listFromJsonString(attachments);

            for (GQAttachment attachment : attachmentList) {
                if ((null == attachment.id || attachment.id.isEmpty()) &&
                        (null != attachment.driveId && !attachment.driveId.isEmpty())) {
                    // Only attachments that have a Drive id and no server id are recorded, under
                    // the item's key.
                    DriveAttachmentTable.addAttachment(resolver, itemKey, attachment.driveId);
                }
            }
        }

        //log change
        JSONObject ownerOptions = new JSONObject();
        // putOpt leaves out null fields, so only the fields that were set appear in the change.
        // After the inbox fallback, parentItemKey is null and is left out.
        try {
            ownerOptions.putOpt("tempKey", itemKey);
            ownerOptions.putOpt("queueKey", values.get("queueKey"));
            ownerOptions.putOpt("parentItemKey", values.get("parentItemKey"));
            ownerOptions.putOpt("description", values.get("description"));
            ownerOptions.putOpt("notes", values.get("notes"));
            ownerOptions.putOpt("dueDate", values.get("dueDate"));
            ownerOptions.putOpt("dueTime", values.get("dueTime"));
            ownerOptions.putOpt("reminderType", values.get("reminderType"));
            ownerOptions.putOpt("reminderAmount", values.get("reminderAmount"));
            ownerOptions.putOpt("duration", values.get("duration"));
            ownerOptions.putOpt("tags", values.get("tags"));
            ownerOptions.putOpt("recurRule", values.get("recurRule"));
            ownerOptions.putOpt("attachments", values.get("attachments"));
        } catch (JSONException je) { }

        // Logged against the resolved queue key, which may be the inbox chosen above.
        ChangeHelper.logChange(
                resolver, "Queue", queueKey, ancestorKey,
                "newItem", ownerOptions, false);

        if (null != assignList) {
            // Each email gets its own Bundle and task, carrying the item key, the queue key and,
            // if present, the ancestor key. Started after the item insert.
            for (String assigneeEmail : assignList) {
                Bundle add = new Bundle();
                ContentValues assignValues = new ContentValues();
                assignValues.put("email", assigneeEmail);
                assignValues.put("itemKey", itemKey);
                add.putParcelable(AddAssignmentTask.CONTENT_VALUES, assignValues);
                add.putString(AddAssignmentTask.QUEUE_KEY, queueKey);

                if (null != ancestorKey) {
                    add.putString("ancestorKey", ancestorKey);
                }

                new AddAssignmentTask((FragmentActivity) activity).execute(add);
            }
        }

        // This sync is requested once the assignment tasks are started, without waiting for them
        // to finish.
        SyncUtils.syncAccount(activity, true, true);

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        Intent i = new Intent(ADDED_ITEM);
        // Passes on the flags and description captured in doInBackground, with scrollAfterCreation
        // defaulting to false when the Bundle lacked it.
        i.putExtra(SCROLL_AFTER_CREATION, scrollAfterCreation);
        i.putExtra(ITEM_DESCRIPTION, itemDescription);
        i.putExtra(NEW_ITEM_GENERATED_MSG, showNewItemMessage);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
}
