/*
 * Creates a tag locally on a background thread, logs a matching change and tells listeners through
 * a local broadcast. When CHECK_EXISTING is set and ModelUtils.tagInTeam finds the name already in
 * the team, nothing is inserted and the ADDED_TAG broadcast carries EXISTS=true instead. Otherwise
 * the row gets a fresh temp key as both key and tempKey. It is then inserted into the tag table,
 * logged as a newTag change, announced, and followed by an account sync.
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

import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;
import com.weltemex.android.app.util.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTagTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String ADDED_TAG = "addedTag";
    public static final String TAG_NAME = "taskName";
    public static final String CONTENT_VALUES = "contentValues";
    public static final String CHECK_EXISTING = "checkExisting";
    public static final String EXISTS = "exists";
    public static final String logTag = LogUtils.makeLogTag(AddTagTask.class);
    public Activity activity;
    public Context appContext;

    public AddTagTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
        appContext = activity.getApplicationContext();
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        String tempKey = ModelUtils.getTempKey(activity.getApplicationContext());

        ContentResolver contentResolver = activity.getContentResolver();

        // The bundle must carry CONTENT_VALUES with a name and optionally teamKey and className.
        // It may also carry an ancestorKey, which is passed through to the change log.
        Bundle extras = params[0];
        ContentValues contentValues = extras.getParcelable(CONTENT_VALUES);
        boolean checkExisting = extras.getBoolean(CHECK_EXISTING);

        String name = (String) contentValues.get("name");
        String teamKey = (String) contentValues.get("teamKey");
        String ancestorKey = extras.getString("ancestorKey");

        // With checkExisting false the team lookup is skipped entirely, so a repeated name is
        // inserted again.
        if (!checkExisting || !ModelUtils.tagInTeam(contentResolver, name, teamKey)) {

            contentValues.put("key", tempKey);
            contentValues.put("tempKey", tempKey);
            contentValues.put("teamKey", teamKey);
            // The escaped form from UIUtils.escapeTag is stored alongside the raw name in the same
            // row.
            contentValues.put("escapedName", UIUtils.escapeTag(name));
            contentResolver.insert(TagTable.CONTENT_URI, contentValues);

            // The change payload names the tag by tempKey. teamKey is added only when it is
            // non-empty, so a tag with no team sends no team field.
            JSONObject jsonValues = new JSONObject();
            try {
                jsonValues.putOpt("tempKey", tempKey);
                jsonValues.putOpt("name", contentValues.get("name"));
                jsonValues.putOpt("className", contentValues.get("className"));
                if (!TextUtils.isEmpty(teamKey)) {
                    jsonValues.putOpt("teamKey", teamKey);
                }
            } catch (JSONException e) {

            }
            ChangeHelper.logChange(contentResolver, "Account", "accountKeyHere", ancestorKey, "newTag", jsonValues, false);

            Intent intent = new Intent(ADDED_TAG);
            intent.putExtra(TAG_NAME, name);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            // The broadcast goes out before the sync is requested, so listeners hear about the new
            // row first.
            SyncUtils.syncAccount(activity, true, true);
        } else {
            Intent intent = new Intent(ADDED_TAG);
            intent.putExtra(TAG_NAME, name);
            intent.putExtra(EXISTS, true);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
    }

}
