/*
 * Removes an account's local footprint. doInBackground decodes the account from the JSON string
 * stored under ACCOUNT. It first asks the server to drop this device's push registration for that
 * account, then deletes the account's rows from twelve provider tables through the
 * ContentResolver. The result is always TRUE and onPostExecute does nothing, so a caller gets no
 * completion signal from this task.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.AssigneeTable;
import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.ChangeTable;
import com.weltemex.android.app.data.FriendshipTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SearchHistoryTable;
import com.weltemex.android.app.data.SearchTable;
import com.weltemex.android.app.data.SharedQueueTable;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.gcm.ServerUtilities;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.GCMUtils;
import com.weltemex.android.app.util.LogUtils;

/**
 * Unregisters an account from push messages and deletes all of its local data
 */
public class RemoveAccountTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String TAG = LogUtils.makeLogTag(RemoveAccountTask.class);
    public static final String ACCOUNT = "email";

    /**
     * Kept so doInBackground can reach the application context and ContentResolver; it is set once
     * in the constructor.
     */
    public Activity activity;

    public RemoveAccountTask(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        // The application context, not the activity, is handed to the registration lookup and the
        // server call.
        Context appContext = activity.getApplicationContext();
        ContentResolver cr = activity.getContentResolver();
        // Any account JSON that fails to decode leaves account null, and the later account.authKey
        // and setAccount calls depend on it being present.
        GQAccount account = GQModel.fromJsonString(params[0].getString(ACCOUNT), GQAccount.class);

        // Unregistering uses the authKey carried by the decoded account object, not a stored row,
        // so it does not depend on the deletes below having not yet run.
        unregisterAccount(appContext, account);

        // Each delete passes no selection, so the account set on the URI by
        // WelteMexProvider.setAccount alone limits which rows go. Any new table holding account
        // data needs its own line here.
        cr.delete(WelteMexProvider.setAccount(CategoryTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(QueueTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(ItemTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(TagTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(AssignmentTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(AssigneeTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(FriendshipTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(SharedQueueTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(SmartQueueTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(ChangeTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(SearchTable.CONTENT_URI, account), null, null);
        cr.delete(WelteMexProvider.setAccount(SearchHistoryTable.CONTENT_URI, account), null, null);

        // No delete counts are checked; success is reported even if a table held no rows for the
        // account.
        return Boolean.TRUE;
    }

    /**
     * Intentionally empty; completion has no UI effect.
     */
    @Override
    public void onPostExecute(Boolean result) {
    }

    /**
     * When the stored registration id is empty, the server call is skipped, so the account is then
     * removed locally only.
     */
    public final void unregisterAccount(Context applicationContext, GQAccount account) {
        final String regId = GCMUtils.getRegistrationId(applicationContext);
        if (!regId.isEmpty()) {
            ServerUtilities.unregisterAccount(applicationContext, regId, account.authKey);
        }
    }
}
