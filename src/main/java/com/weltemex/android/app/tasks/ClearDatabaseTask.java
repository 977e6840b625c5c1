/*
 * Wipes the local database table by table on a background thread, then starts an account sync for
 * the email given in the bundle. Every listed table is cleared with an empty selection. The change
 * table is cleared too unless PRESERVE_CHANGES is true, in which case its rows survive the wipe.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.AssigneeTable;
import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.ChangeTable;
import com.weltemex.android.app.data.CommentTable;
import com.weltemex.android.app.data.DriveAttachmentTable;
import com.weltemex.android.app.data.FriendshipTable;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SearchHistoryTable;
import com.weltemex.android.app.data.SearchTable;
import com.weltemex.android.app.data.SharedQueueTable;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

public class ClearDatabaseTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String EMAIL = "email";
    public static final String PRESERVE_CHANGES = "preserveChanges";
    public static final String logTag = LogUtils.makeLogTag(ClearDatabaseTask.class);
    public Activity activity;

    public ClearDatabaseTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        ContentResolver contentResolver = activity.getContentResolver();

        Bundle extras = params[0];
        // EMAIL names the account to sync afterwards and plays no part in any delete.
        String email = extras.getString(EMAIL);
        // PRESERVE_CHANGES defaults to false, so a bundle without it clears the change table as
        // well.
        boolean preserveChanges = extras.getBoolean(PRESERVE_CHANGES, false);

        // Each call passes an empty selection and an empty argument array to clear the whole
        // table.
        contentResolver.delete(CategoryTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(QueueTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(ItemTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(TagTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(AssignmentTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(AssigneeTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(FriendshipTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(SharedQueueTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(SmartQueueTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(SearchTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(SearchHistoryTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(DriveAttachmentTable.CONTENT_URI, "", new String[]{});
        contentResolver.delete(CommentTable.CONTENT_URI, "", new String[]{});

        // The change table is the only table whose clearing is optional.
        if (!preserveChanges) {
            contentResolver.delete(ChangeTable.CONTENT_URI, "", new String[]{});
        }

        // The sync is requested only after every delete has run. It is tied to the email from the
        // bundle rather than to whichever account is current.
        SyncUtils.syncAccount(activity, email, true, true, true);

        return true;
    }

}
