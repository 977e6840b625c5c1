/*
 * Creates a category placed after all existing ones, logs a "newCategory" change and requests a
 * sync. When done, it sends the ADDED_CATEGORY local broadcast so listeners in the app can react.
 * The caller's ContentValues supplies the category fields and is filled in with the key, tempKey
 * and rowOrder.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCategoryTask extends ManagedAsyncTask<ContentValues, Void, Boolean> {
    public static final String ADDED_CATEGORY = "addedCategory";
    public static final String TAG = LogUtils.makeLogTag(AddCategoryTask.class);
    public Activity activity;

    public AddCategoryTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(ContentValues... params) {
        Context context = activity.getApplicationContext();
        String tempKey = ModelUtils.getTempKey(context);
        ContentResolver resolver = activity.getContentResolver();

        // find the max row order
        int rowOrder = 1;

        // Reads the current highest rowOrder in one query, so the new category goes after it. For
        // example, a maximum of 4 gives the new row 5.
        String[] projection = { "MAX(rowOrder) AS maxRowOrder" };
        Cursor c = resolver.query(CategoryTable.CONTENT_URI, projection, null, null, null);

        // If the cursor has no row, rowOrder keeps its starting value of 1.
        if (c.moveToFirst()) {
            rowOrder = 1 + c.getInt(0);
        }
        c.close();

        // The caller's ContentValues object is changed in place, so the caller also sees the added
        // key and rowOrder.
        ContentValues values = params[0];
        values.put("key", tempKey);
        values.put("tempKey", tempKey);
        values.put("rowOrder", rowOrder);

        resolver.insert(CategoryTable.CONTENT_URI, values);

        //log change
        JSONObject ownerOptions = new JSONObject();
        try {
            ownerOptions.putOpt("tempKey", tempKey);
            ownerOptions.putOpt("name", values.get("name"));
        } catch (JSONException je) { }

        // the change is logged against a placeholder account key
        ChangeHelper.logChange(
                resolver, "Account", "accountKeyHere", null,
                "newCategory", ownerOptions, false);

        SyncUtils.syncAccount(activity, true, true);

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        Intent i = new Intent(ADDED_CATEGORY);
        // Sent whatever the result, which is always true here.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
}
