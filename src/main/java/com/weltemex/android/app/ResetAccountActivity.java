/*
 * Resets the current account, clears the local database, and opens the queues screen once a
 * completion broadcast arrives. onCreate optionally stores the email from the intent, registers
 * DownloadResponseReceiver for ACTION_RESP, shows an upgrade or loading message, saves the reset
 * account and starts ClearDatabaseTask. When the receiver fires, it starts AnalyzeDatabaseTask,
 * registers the account with Intercom, opens MyQueuesActivity and finishes. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.weltemex.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.tasks.AnalyzeDatabaseTask;
import com.weltemex.android.app.tasks.ClearDatabaseTask;
import com.weltemex.android.app.util.IntercomUtil;
import com.weltemex.android.app.util.LogUtils;

public class ResetAccountActivity extends BaseActivity {

    private static final String logTag = LogUtils.makeLogTag(ResetAccountActivity.class);

    // Intent extra keys
    public static final String EMAIL = "email";
    public static final String UPGRADE = "upgrade";

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * this screen exists.
     */
    private DownloadResponseReceiver responseReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_account);

        Intent intent = getIntent();
        String email = intent.getStringExtra(EMAIL);
        boolean isUpgrade = intent.getBooleanExtra(UPGRADE, false);
        if (!TextUtils.isEmpty(email)) {
            // An empty or missing email leaves the stored current-account email unchanged; this
            // write happens before the account is read below.
            WelteMexSharedPrefs.setCurrentAccountEmail(getApplicationContext(), email);
        }

        // Register the response broadcast receiver
        IntentFilter filter = new IntentFilter(DownloadResponseReceiver.ACTION_RESP);
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        responseReceiver = new DownloadResponseReceiver();
        // Not exported, so broadcasts from other apps are not delivered to this receiver.
        registerReceiver(responseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        TextView statusView = (TextView)findViewById(R.id.reset_status);
        if (isUpgrade) {
            statusView.setText(R.string.reset_upgrading_text);
        } else {
            statusView.setText(R.string.reset_loading_text);
        }

        // Reset the account and clear the database
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());
        account.reset();
        WelteMexSharedPrefs.saveAccount(getApplicationContext(), account);

        Bundle args = new Bundle();
        args.putString("email", account.email);
        if (isUpgrade) {
            // The flag is only present for upgrades; a plain reset sends the email alone.
            args.putBoolean("preserveChanges", true);
        }
        new ClearDatabaseTask(this).execute(args);
    }

    @Override
    public void onDestroy() {
        // Unregister the response broadcast receiver
        unregisterReceiver(responseReceiver);
        super.onDestroy();
    }

    public class DownloadResponseReceiver extends BroadcastReceiver {

        /**
         * The action the completion broadcast must carry to reach this receiver.
         */
        public static final String ACTION_RESP =
                "com.weltemex.android.app.intent.action.MESSAGE_PROCESSED";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Analyze the database
            new AnalyzeDatabaseTask(ResetAccountActivity.this).execute();

            // Register the user account with Intercom
            GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());
            IntercomUtil.registerAccount(account);

            // Open the queues activity
            Intent mainIntent = new Intent(getApplicationContext(), MyQueuesActivity.class);
            mainIntent.putExtra("showNotificationPrompt", true);
            // If MyQueuesActivity is already in the task, the activities above it are closed
            // instead of a second copy being stacked.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            // Finishing means back from the queues screen does not return to this reset screen.
            finish();
        }

    }
}
