/*
 * Gets a Google ID token for the email passed in the intent and hands it to LoginActivity.
 * onCreate shows a spinner and starts GetAccountTokenTask with a server client audience; the task
 * reports back through authorizeWithToken or, on failure, handleException. handleException opens a
 * Play services update dialog or Google's consent screen with request code 1002, and that result
 * reaches handleActivityResult, which retries the token task on RESULT_OK or shows a toast and
 * finishes. onResume checks connectivity and offers the wireless settings screen when offline.
 */
package com.weltemex.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.weltemex.android.app.tasks.GetAccountTokenTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

public class AuthorizeAccountActivity extends BaseActivity {

    public static final String LOG_TAG = LogUtils.makeLogTag(AuthorizeAccountActivity.class);
    public static final String EMAIL = "email";
    public String email;
    public ProgressBar progressBar;

    public void authorizeWithToken(String token) {
        Intent intent = new Intent(getApplicationContext(),
                LoginActivity.class);
        intent.putExtra("token", token);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from LoginActivity does
        // not return to the spinner.
        finish();
    }

    public void handleException(final Exception e) {
        // Because this call comes from the AsyncTask, we must ensure that the
        // following
        // code instead executes on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any other exception type matches neither branch and leaves the screen unchanged.
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not
                    // present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException) e)
                            .getConnectionStatusCode();
                    // Request code 1002 sends the dialog's result back through onActivityResult to
                    // handleActivityResult.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
                            AuthorizeAccountActivity.this, 1002);
                    dialog.show();
                } else if (e instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not
                    // yet granted
                    // the app access to the account, but the user can fix
                    // this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException) e)
                            .getIntent();
                    startActivityForResult(intent, 1002);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes go to handleActivityResult; any other request falls through to the base
        // class.
        if (requestCode == 1001
                || requestCode == 1002) {
            handleActivityResult(resultCode, data);
        } else super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero enter and exit animations; onPause does the same so leaving is not animated either.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_authorize_account);
        email = getIntent().getStringExtra(EMAIL);

        progressBar = (ProgressBar) findViewById(R.id.authorize_progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // The "audience:server:client_id:" prefix asks for an ID token issued for that server
        // client rather than an access token.
        GetAccountTokenTask getTokenTask = new GetAccountTokenTask(
                AuthorizeAccountActivity.this, email,
                "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");
        getTokenTask.execute();
    }

    @Override
    public void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from settings still offline shows the dialog
        // again.
        if (!SyncUtils.isOnline(getApplicationContext())) {
            showNotOnlineDialog();
        }
    }

    public void showNotOnlineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_not_online_message).setTitle(
                R.string.dialog_not_online_title);

        builder.setPositiveButton(R.string.dialog_not_online_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Finishing before opening settings means returning from settings does not
                        // land back on this screen.
                        finish();
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });
        builder.setNegativeButton(R.string.dialog_not_online_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        AuthorizeAccountActivity.this.finish();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public final void handleActivityResult(int resultCode, Intent data) {
        // RESULT_OK means the user fixed the problem, so the same email and audience are requested
        // again; each call builds a new task.
        if (resultCode == RESULT_OK) {
            GetAccountTokenTask getTokenTask = new GetAccountTokenTask(
                    AuthorizeAccountActivity.this, email,
                    "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");
            getTokenTask.execute();
        } else if (resultCode == RESULT_CANCELED) {
            Toast.makeText(this, "Authorization cancelled", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "Unknown error, please try again.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

}
