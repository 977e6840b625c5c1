/*
 * Restores a trashed item to the queue and parent it was trashed from. doInBackground decodes the
 * item and looks up its restore queue. It rewrites the item's queue, parent, trash flags and
 * position in ItemTable, logs an itemRestore change and starts a sync. The item, queue and isUndo
 * fields are filled in that background step and read afterwards by onPostExecute and
 * LocateListener. A success shows a locate snackbar unless the restore is an undo; a failure shows
 * RestoreFailedDialog.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.weltemex.android.app.FriendQueuesActivity;
import com.weltemex.android.app.InboxActivity;
import com.weltemex.android.app.MyQueuesActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.TeamQueuesActivity;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.dialogs.RestoreFailedDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQQueue;
import com.weltemex.android.app.models.GQSharedQueue;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONObject;

public class RestoreItemTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String TAG = LogUtils.makeLogTag(RestoreItemTask.class);
    public static final String ITEM_OBJ = "itemObj";
    public static final String UNDO = "undo";

    public Activity activity;
    /**
     * Null until doInBackground decodes the bundle; LocateListener dereferences both item and
     * queue, so it only works after a successful run.
     */
    public GQItem item = null;
    public GQQueue queue = null;
    public boolean isUndo = false;

    public RestoreItemTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        final ContentResolver cr = activity.getContentResolver();
        boolean restoringToRoot = false;

        isUndo = params[0].getBoolean(UNDO);
        // The row to update is chosen by this bundle "key", not by item.key. TrashItemTask's undo
        // bundle sets "key" but not "ancestorKey", so ancestorKey is null for undo restores.
        String key = params[0].getString("key");
        String ancestorKey = params[0].getString("ancestorKey");
        item = GQModel.fromJsonString(params[0].getString(ITEM_OBJ), GQItem.class);
        queue = ModelUtils.getQueue(cr, item.restoreQueueKey);

        // Bail if restore queue can't be found
        if (queue==null) {
            // Returning before any write leaves the row trashed, and onPostExecute then shows
            // RestoreFailedDialog.
            return Boolean.FALSE;
        }

        // Reload the pager
        LocalBroadcastManager
                .getInstance(activity)
                .sendBroadcast(new Intent("reloadPager"));

        // The current account is only used to compute an insert position for open items moved to
        // the queue root.
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());

        // Restore the item
        ContentValues cv = new ContentValues();

        // Every change is applied both to cv and to the in-memory item, so the item matches the
        // updated row when LocateListener later reads it.
        cv.put("queueKey", item.restoreQueueKey);
        item.queueKey = item.restoreQueueKey;
        cv.putNull("restoreQueueKey");
        item.restoreQueueKey = null;

        // A null or empty restoreParentItemKey restores the item as a top-level entry in the
        // queue.
        if (item.restoreParentItemKey!=null && !TextUtils.isEmpty(item.restoreParentItemKey)) {
            cv.put("parentItemKey", item.restoreParentItemKey);
            item.parentItemKey = item.restoreParentItemKey;
        } else {
            cv.putNull("parentItemKey");
            item.parentItemKey = null;
        }

        cv.putNull("restoreParentItemKey");
        item.restoreParentItemKey = null;

        cv.put("trashed", 0);
        item.trashed = false;

        // The trash date is reset to an empty string rather than null, in both the row and the
        // item.
        cv.put("dateTrashed", "");
        item.dateTrashed = "";

        // Set the position and parent based on completed status
        final GQItem parentItem = ModelUtils.getItem(cr, item.parentItemKey);

        // The parent key is set but no such item exists, so the item is detached and
        // restoringToRoot makes the branches below treat it like a parent that cannot take it.
        if (item.parentItemKey!=null && !TextUtils.isEmpty(item.parentItemKey) && parentItem==null) {
            cv.putNull("parentItemKey");
            item.parentItemKey = null;
            restoringToRoot = true;
        }

        // Completed items keep their stored position; they are only detached when the parent is
        // missing, completed or trashed.
        if (item.completed) {
            if (restoringToRoot || (parentItem!=null && (parentItem.completed || parentItem.trashed))) {
                LogUtils.LOGV(TAG, "COMPLETED ITEM: parent is completed, trashed or missing, so just restoring to queue");
                cv.putNull("parentItemKey");
                item.parentItemKey = null;
            }
        } else {
            if (restoringToRoot || (parentItem!=null && (parentItem.completed || parentItem.trashed))) {
                LogUtils.LOGV(TAG, "OPEN ITEM: parent is completed, trashed or missing, so just restoring to queue");
                // An open item that cannot return under its parent gets a fresh queue-level
                // position from getInsertPosition, replacing its old one.
                String position = ModelUtils.getInsertPosition(cr, account, item.queueKey, 2).position;
                cv.putNull("parentItemKey");
                item.parentItemKey = null;
                cv.put("position", position);
                item.position = position;
            } else {
                String position;
                final GQItem nextItem = ModelUtils.getNextItem(cr, item);

                // Otherwise the position is recomputed from the item's old position and the next
                // item's position, with an empty string as the upper bound when there is no next
                // item.
                position = (nextItem == null)
                        ? ModelUtils.getPosition(item.position, "")
                        : ModelUtils.getPosition(item.position, nextItem.position);

                cv.put("position", position);
                item.position = position;
            }
        }

        // The update is limited to the single row whose key equals the bundle key; subtasks
        // trashed with the item are not restored here.
        String where = "key=?";
        String[] whereArgs = new String[]{key};

        // Update the item
        cr.update(ItemTable.CONTENT_URI, cv, where, whereArgs);

        // Log the change
        JSONObject details = new JSONObject();
        // The change is logged with empty details after the row update.
        ChangeHelper.logChange(cr, "Item", key, ancestorKey, "itemRestore", details, false);

        // Force sync
        SyncUtils.syncAccount(activity, Boolean.TRUE, Boolean.TRUE);

        // TRUE is returned without checking how many rows the update touched.
        return Boolean.TRUE;
    }

    @Override
    public void onPostExecute(Boolean success) {
        if (success) {
            // Undo restores (isUndo set by TrashItemTask's undo action) show no snackbar of their
            // own.
            if (!isUndo) {
                CoordinatorLayout cl = (CoordinatorLayout) activity.findViewById(R.id.topCoordinatorLayout);
                Snackbar
                        .make(cl, R.string.snackbar_item_restore, Snackbar.LENGTH_LONG)
                        .setAction(R.string.snackbar_action_locate, new LocateListener())
                        .setActionTextColor(activity.getResources().getColor(R.color.snackbar_action_text))
                        .show();
            }
        } else {
            // The cast holds because the constructor only accepts a FragmentActivity.
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            RestoreFailedDialog restoreFailedDialog = RestoreFailedDialog.newInstance(new Bundle());
            restoreFailedDialog.show(fm, null);
        }
    }

    /**
     * Chooses the screen to open in a fixed order: inbox, then shared queue, then team queue, then
     * the user's own queues. The first match wins, so a queue with both a shared-queue row and a
     * teamKey opens FriendQueuesActivity.
     */
    public class LocateListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent;
            GQSharedQueue sharedQueue = ModelUtils.getSharedQueue(activity.getContentResolver(), queue.key);

            if (queue.inbox) {
                intent = new Intent(activity, InboxActivity.class);

                intent.putExtra("locateItem", item.key);
                if (item.completed) {
                    intent.putExtra("selectCompleted", true);
                }
            } else if (sharedQueue!=null) {
                intent = new Intent(activity, FriendQueuesActivity.class);
                intent.putExtra("locateItem", item.key);
                intent.putExtra("selectedQueue", queue.key);
                intent.putExtra("selectedFriendship", sharedQueue.friendshipKey);
                intent.putExtra("selectedSharedQueue", sharedQueue.key);
                intent.putExtra("selectedFriendshipAlias", sharedQueue.friendshipAlias);
                if (item.completed) {
                    intent.putExtra("selectCompleted", true);
                }
            } else if (queue.teamKey!=null) {
                intent = new Intent(activity, TeamQueuesActivity.class);
                intent.putExtra("locateItem", item.key);
                intent.putExtra("selectedQueue", queue.key);
                intent.putExtra("selectedTeam", queue.teamKey);
                if (item.completed) {
                    intent.putExtra("selectCompleted", true);
                }
            } else {
                intent = new Intent(activity, MyQueuesActivity.class);
                intent.putExtra("locateItem", item.key);
                intent.putExtra("selectedQueue", queue.key);
                intent.putExtra("selectedCategory", queue.categoryKey);
                if (item.completed) {
                    intent.putExtra("selectCompleted", true);
                }
            }

            // CLEAR_TOP brings an existing instance of the target activity forward, finishing any
            // activities above it instead of stacking a duplicate.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            activity.startActivity(intent);
        }
    }

}
