/*
 * Deletes one comment row in the background, lowers the parent item's stored comment count by one,
 * records a "commentDelete" change and requests an account sync. The item's count is read before
 * the comment row is removed. The item is updated only when its row was found, so a missing item
 * leads only to the comment deletion, the change record and the sync.
 */
package com.weltemex.android.app.tasks;

import static com.weltemex.android.app.util.LogUtils.LOGV;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.CommentTable;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONObject;

public class DeleteCommentTask extends ManagedAsyncTask<Bundle, Void, Boolean>
{
    public static final String logTag = LogUtils.makeLogTag(DeleteCommentTask.class);
    public static final String CONTENT_VALUES = "contentValues";

    public Activity activity;

    public DeleteCommentTask(FragmentActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    public Boolean doInBackground(Bundle... params)
    {
        Bundle values = params[0];
        ContentResolver resolver = activity.getContentResolver();

        // The bundle must carry "key" for the comment, "itemKey" for its parent item and
        // "ancestorKey", which is only handed on to the change log.
        String key = values.getString("key");
        String itemKey = values.getString("itemKey");
        String ancestorKey = values.getString("ancestorKey");


        // get comment count from item
        String[] projection = new String[]{"numComments"};
        String selection = "key=?";
        String selectionArgs[] = {itemKey};
        Cursor curs = resolver.query(ItemTable.CONTENT_URI, projection, selection, selectionArgs, null);
        boolean found = curs.moveToFirst();
        if (!found)
        {
            LOGV(logTag, "ITEM NOT FOUND");
            curs.close();
        }
        // The new count is the stored count minus one, so an item showing 3 comments gets 2; when
        // no item row matched, 0 is computed but never written.
        int commentCount = found ? curs.getInt(0) - 1 : 0;
        curs.close();

        // delete the comment
        String deleteSelect = "key =?";
        String[] deleteSelectArgs = {key};
        resolver.delete(CommentTable.CONTENT_URI, deleteSelect, deleteSelectArgs);

        // update the item
        ContentValues contentValues = new ContentValues();
        contentValues.put("numComments", commentCount);
        // The update reuses the item's key selection from the query above, so it touches only that
        // one item row.
        if (found)
        {
            resolver.update(ItemTable.CONTENT_URI, contentValues, selection, selectionArgs);
        }

        // log change
        JSONObject changeJSON = new JSONObject();
        // The change is filed under the comment's key and the ancestor key, with an empty JSON
        // payload.
        ChangeHelper.logChange(resolver, "Comment", key, ancestorKey, "commentDelete", changeJSON, false);

        SyncUtils.syncAccount(activity, true, true);
        return true;
    }

}
