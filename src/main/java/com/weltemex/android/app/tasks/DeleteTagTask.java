/*
 * Deletes a tag row by key, then calls ModelUtils.updateItemTags with the tag's name, a null
 * second value, the scope and the team key. It records a "tagDelete" change whose payload carries
 * the scope and requests an account sync. Afterwards it sends a DELETED_TAG local broadcast when
 * the bundle asked for one.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTagTask extends ManagedAsyncTask<Bundle, Void, Boolean>
{
    public static final String logTag = LogUtils.makeLogTag(DeleteTagTask.class);
    public static final String DELETED_TAG = "deletedTag";
    public static final String BROADCAST_DELETE = "broadcastDelete";
    public static final String SCOPE = "scope";

    public boolean broadcast = false;
    public Activity activity;

    public DeleteTagTask(FragmentActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    public Boolean doInBackground(Bundle... params)
    {
        Bundle values = params[0];
        ContentResolver resolver = activity.getContentResolver();

        String key = values.getString("key");
        // The tag's name, not its key, is what updateItemTags receives.
        String tagName = values.getString("name");
        String scope = values.getString(SCOPE);
        String teamKey = values.getString("teamKey");
        broadcast = values.getBoolean(BROADCAST_DELETE);

        String tagSelection = "key=?";
        String[] tagSelectionArgs = {key};
        // The tag row is removed before the items are updated, so the item update runs with the
        // tag already gone from TagTable.
        resolver.delete(TagTable.CONTENT_URI, tagSelection, tagSelectionArgs);

        ModelUtils.updateItemTags(resolver, tagName, null, scope, teamKey);

        JSONObject changeJSON = new JSONObject();
        try
        {
            // putOpt skips the entry when scope is null, so a bundle without SCOPE yields an empty
            // payload.
            changeJSON.putOpt(SCOPE, scope);
        }
        catch (JSONException e)
        {
            // ignored
        }
        ChangeHelper.logChange(resolver, "Tag", key, teamKey, "tagDelete", changeJSON, false);

        SyncUtils.syncAccount(activity, true, true);
        return true;
    }

    @Override
    public void onPostExecute(Boolean aBoolean)
    {
        // The broadcast flag was copied from the bundle in doInBackground; when it is false,
        // nothing is sent.
        if(broadcast)
        {
            Intent intent = new Intent(DELETED_TAG);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }
}
