/*
 * Deletes a category through ModelUtils.deleteCategory on a background thread. It then logs a
 * categoryDelete change with an empty payload and no ancestor key, and requests an account sync.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONObject;

public class DeleteCategoryTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String DELETED_QUEUE = "deletedQueue";
    public static final String CONTENT_VALUES = "contentValues";
    public static final String logTag = LogUtils.makeLogTag(DeleteCategoryTask.class);
    public Activity activity;

    public DeleteCategoryTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        ContentResolver contentResolver = activity.getContentResolver();

        Bundle extras = params[0];

        // Only the key extra is read. The category's key is both the deletion target and the
        // change's target key.
        String ownership = extras.getString("key");

        ModelUtils.deleteCategory(contentResolver, ownership);
        // The ancestor argument is null here, unlike the tag and assignment tasks, which pass one
        // read from the bundle.
        ChangeHelper.logChange(contentResolver, "Category", ownership, null, "categoryDelete", new JSONObject(), false);

        SyncUtils.syncAccount(activity, true, true);

        return true;
    }

}
