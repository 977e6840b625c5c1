/*
 * Moves an item to the trash. doInBackground first trashes all its subtasks through ModelUtils. It
 * then copies the item's queue and parent into the restore columns, clears them, sets the trash
 * flag and a UTC timestamp, clears the recurrence rule, logs an itemDelete change and schedules a
 * delayed sync. The item and subtaskKeys fields filled there drive onPostExecute. When no subtasks
 * were found, UndoTrashListener runs RestoreItemTask with the updated in-memory item, whose
 * restore fields are exactly what that task reads.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrashItemTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String TAG = LogUtils.makeLogTag(TrashItemTask.class);
    public static final String ITEM_OBJ = "itemObj";
    public static final String DELETE_SERIES = "deleteSeries";

    public Activity activity;
    public GQItem item = null;
    /**
     * Stays null until doInBackground runs; onPostExecute calls size() on it.
     */
    public ArrayList subtaskKeys = null;

    public TrashItemTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        final ContentResolver cr = activity.getContentResolver();
        // When deleteSeries is false, the change details carry generateRepeating "True".
        boolean deleteSeries = params[0].getBoolean(DELETE_SERIES);
        String key = params[0].getString("key");
        String ancestorKey = params[0].getString("ancestorKey");
        item = GQModel.fromJsonString(params[0].getString(ITEM_OBJ), GQItem.class);

        // Trash all subtasks, if any
        subtaskKeys = ModelUtils.getAllSubtaskKeys(cr, key);
        // Subtasks are collected by the item key and trashed before the item's own row changes.
        ModelUtils.trashSubtasks(cr, subtaskKeys);

        // Update the item
        String now = ModelUtils.getUTCNowWithMillis();

        ContentValues cv = new ContentValues();

        // The restore columns take the current queue and parent before those columns are nulled;
        // the in-memory copy below follows the same order, since copying after nulling would lose
        // both keys.
        cv.put("restoreQueueKey", item.queueKey);
        cv.putNull("queueKey");
        cv.put("restoreParentItemKey", item.parentItemKey);
        cv.putNull("parentItemKey");
        cv.put("trashed", 1);
        cv.put("dateTrashed", now);
        // The recurrence rule is cleared, and RestoreItemTask never sets it back, so a restored
        // item no longer repeats.
        cv.putNull("recurRule");

        item.restoreQueueKey = item.queueKey;
        item.queueKey = null;
        item.restoreParentItemKey = item.parentItemKey;
        item.parentItemKey = null;
        item.trashed = true;
        item.dateTrashed = now;
        item.recurRule = null;

        String where = "key=?";
        String[] whereArgs = new String[]{key};

        // Update the item
        cr.update(ItemTable.CONTENT_URI, cv, where, whereArgs);

        // Log the change
        JSONObject details = new JSONObject();
        // A JSONException is ignored, so logging still proceeds with empty details.
        try {if (!deleteSeries) details.putOpt("generateRepeating", "True");} catch (JSONException ignored) {}
        ChangeHelper.logChange(cr, "Item", key, ancestorKey, "itemDelete", details, false);

        // Force sync
        SyncUtils.syncAccountWithDelay(activity, Boolean.TRUE, Boolean.TRUE, 5000);

        return Boolean.TRUE;
    }

    @Override
    public void onPostExecute(Boolean success) {
        if (success) {
            CoordinatorLayout cl = (CoordinatorLayout) activity.findViewById(R.id.topCoordinatorLayout);

            // With subtasks, no undo is offered, because RestoreItemTask restores only the single
            // row named by its key and would leave the subtasks trashed.
            if (subtaskKeys.size()>0) {
                Snackbar
                        .make(cl, R.string.snackbar_item_sub_trash, Snackbar.LENGTH_LONG)
                        .show();
            } else {
                Snackbar
                        .make(cl, R.string.snackbar_item_trash, Snackbar.LENGTH_LONG)
                        .setAction(R.string.snackbar_action_undo, new UndoTrashListener())
                        .setActionTextColor(activity.getResources().getColor(R.color.snackbar_action_text))
                        .show();
            }
        }
    }

    public class UndoTrashListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The bundle carries UNDO, so the restore shows no second snackbar, and it omits
            // ancestorKey, which RestoreItemTask then reads as null.
            Bundle bundle = new Bundle();
            bundle.putBoolean(RestoreItemTask.UNDO, true);
            bundle.putString("key", item.key);
            bundle.putString(RestoreItemTask.ITEM_OBJ, item.toJsonString());
            new RestoreItemTask((FragmentActivity) activity).execute(bundle);
        }
    }
}
