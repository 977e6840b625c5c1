/*
 * Saves a new display order for account-team rows. The Bundle carries an ordered list of
 * account-team keys under ACCOUNT_TEAM_ARRAY. Each key's rowOrder is set to its 1-based index, and
 * all updates are applied in a single provider batch. The key list is then logged as an
 * accountTeamReorder change and a sync is requested.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.AccountTeamTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the row order of a collection of account-team keys
 */
public class UpdateAccountTeamOrdersTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String TAG = LogUtils.makeLogTag(UpdateAccountTeamOrdersTask.class);
    public static final String ACCOUNT_TEAM_ARRAY = "accountTeamArray";

    public Activity activity;

    public UpdateAccountTeamOrdersTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = activity.getContentResolver();

        // Update order of account-team keys, synced to server later
        ArrayList<String> accountTeamArray = (ArrayList<String>) params[0].getSerializable(ACCOUNT_TEAM_ARRAY);
        int accountTeamArraySize = accountTeamArray.size();

        ContentValues cv = new ContentValues();

        // For example, the list ["a","b","c"] produces updates a→1, b→2 and c→3, as also written
        // to the verbose log.
        for (int i = 0; i < accountTeamArraySize; ++i) {
            LogUtils.LOGV(TAG, accountTeamArray.get(i) + ":" + (i + 1));

            // cv is reused for every key and cleared each pass, so each operation carries only
            // rowOrder.
            cv.clear();

            String key = accountTeamArray.get(i);
            String where = "key=?";
            String[] whereArgs = new String[]{key};
            cv.put("rowOrder", (i + 1));

                batch.add(ContentProviderOperation.newUpdate(AccountTeamTable.CONTENT_URI)
                        .withSelection(where, whereArgs)
                        .withValues(cv)
                        .build());
        }

        try {
            // The authority string must match the provider registered for
            // AccountTeamTable.CONTENT_URI, or the batch cannot be applied.
            cr.applyBatch("com.weltemex.android.app.data.gqueuesprovider", batch);
        } catch (RemoteException e) {
            // A batch failure is rethrown unchecked, so the change log and sync below do not run.
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

        // Log the change
        JSONArray array = new JSONArray(accountTeamArray);
        JSONObject details = new JSONObject();
        // The full ordered key list is stored under accountTeamKeys; a JSONException leaves the
        // details empty.
        try {details.putOpt("accountTeamKeys", array);} catch (JSONException ignored) {}
        ChangeHelper.logChange(cr, "Account", "accountKeyHere", null, "accountTeamReorder", details, true);

        // Force sync
        SyncUtils.syncAccount(activity, Boolean.FALSE, Boolean.TRUE);

        // TRUE is returned once the batch applies; there is no onPostExecute override, so
        // completion has no UI effect.
        return Boolean.TRUE;
    }

}
