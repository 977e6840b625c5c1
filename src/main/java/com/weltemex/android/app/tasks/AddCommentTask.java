/*
 * Adds a comment to an item in the local store and keeps the item's comment count in step.
 * doInBackground reads the item's numComments, inserts the comment with a temporary key and a UTC
 * creation time, and writes the count plus one back to the item. It then logs a "newComment"
 * change against the item and requests a sync. If the item row is missing, it returns false and
 * writes nothing. onPostExecute always broadcasts ADDED_COMMENT with the scroll flag set to true.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.CommentTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCommentTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String ADDED_COMMENT = "addedComment";
    public static final String SCROLL_AFTER_CREATION = "scrollAfterCreation";
    public static final String CONTENT_VALUES = "contentValues";
    public static final String ITEM_KEY = "itemKey";
    public static final String TAG = LogUtils.makeLogTag(AddCommentTask.class);
    public Activity activity;

    public AddCommentTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        Context context = activity.getApplicationContext();
        String tempKey = ModelUtils.getTempKey(context);

        ContentResolver resolver = activity.getContentResolver();
        // The returned account is not used.
        WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());

        Bundle b = params[0];
        ContentValues values = (ContentValues) b.getParcelable(CONTENT_VALUES);
        String itemKey = (String) values.get(ITEM_KEY);
        // The timestamp is taken once, so the inserted row and the logged change carry the same
        // value.
        String dateCreated = ModelUtils.getUTCNow();
        String ancestorKey = b.getString("ancestorKey");

        //number of comments on the item
        String[] projection = {
                "numComments"
        };

        Cursor c = resolver.query(
                ItemTable.CONTENT_URI, projection, "key=?", new String[]{ itemKey }, null);

        // A missing item ends the task before any insert, so no comment without an item is stored
        // and no change is logged.
        if (!c.moveToFirst()) {
            LogUtils.LOGV(TAG, "ITEM NOT FOUND");
            c.close();
            return false;
        }
        // The count is read here and written back later as a separate step. For example, 3 becomes
        // 4.
        int numComments = c.getInt(0) + 1;
        c.close();

        values.put("key", tempKey);
        values.put("tempKey", tempKey);
        values.put("dateCreated", dateCreated);

        resolver.insert(CommentTable.CONTENT_URI, values);

        // A separate ContentValues makes the update touch only the numComments column of the item.
        ContentValues countValues = new ContentValues();
        countValues.put("numComments", numComments);

        resolver.update(ItemTable.CONTENT_URI, countValues, "key=?", new String[]{
                itemKey
        });

        //log change
        JSONObject ownerOptions = new JSONObject();
        try {
            ownerOptions.putOpt("tempKey", tempKey);
            ownerOptions.putOpt("content", values.get("content"));
            // Read back from values, so it is the dateCreated set above.
            ownerOptions.putOpt("dateCreated", values.get("dateCreated"));
        } catch (JSONException je) { }

        ChangeHelper.logChange(
                resolver, "Item", itemKey, ancestorKey,
                "newComment", ownerOptions, false);

        SyncUtils.syncAccount(activity, true, true);

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Broadcast even when doInBackground returned false.
        Intent i = new Intent(ADDED_COMMENT);
        i.putExtra(SCROLL_AFTER_CREATION, true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
}
