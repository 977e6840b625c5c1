/*
 * Turns on calendar integration for an account by getting a Google server auth code and posting it
 * to the server. onCreate loads the account for the intent's email and starts sign-in unless the
 * saved state says one is already open. The sign-in result comes back to onActivityResult with
 * request 10, handleSignInResult takes the server auth code, and postAuthCode sends it with the
 * account's authKey through PostTask. onPostResponse shows the outcome and, on success, sets
 * settings_calendarIntegration and saves the account. Each ending path hides the progress bar and
 * shows the continue button, which finishes the screen.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

public class CalendarAuthActivity extends BaseActivity implements
        PostTask.OnPostResponseListener {

    public static final String LOG_TAG = LogUtils.makeLogTag(CalendarAuthActivity.class);
    public static final String EMAIL = "email";
    public ProgressBar progressBar;
    public TextView titleView;
    public TextView contentView;
    public TextView continueButton;
    public GQAccount account;
    /**
     * True from the moment the sign-in screen is started until its result arrives; saved in the
     * instance state so a recreated screen waits for that result instead of signing in twice.
     */
    public boolean signInPending;

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult(ApiException.class) rethrows the task's ApiException when sign-in failed,
            // which lands in the catch below.
            GoogleSignInAccount acct = (GoogleSignInAccount) task.getResult(ApiException.class);
            Log.d(LOG_TAG, "Signed in as " + acct.getEmail());

            // Signed in successfully, send the server auth code.
            postAuthCode(acct.getServerAuthCode());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(LOG_TAG, "signInResult:failed code=" + e.getStatusCode());
            showIntegrationCancelled();
        }
    }

    /**
     * Starts the Google sign-in flow requesting offline access (a server auth code)
     * and the Google Calendar scope.
     */
    private void startSignIn() {
        Log.d(LOG_TAG, "Requesting sign-in in attach");
        String email = getIntent().getStringExtra(EMAIL);
        // Reloads the account for the same email, so account is set even when startSignIn runs
        // outside onCreate.
        account = WelteMexSharedPrefs.getAccount(getApplicationContext(), email);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/calendar"))
                .setAccountName(email)
                .requestServerAuthCode("YOUR_CLIENT_ID.apps.googleusercontent.com", true)
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
        Intent signInIntent = client.getSignInIntent();
        // Set before starting so an onSaveInstanceState during sign-in records the open request.
        signInPending = true;
        startActivityForResult(signInIntent, 10);
    }

    /**
     * Receive results from auth activities
     */
    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);

        if (request == 10) {
            signInPending = false;
            // A cancelled sign-in or a missing result intent shows the cancelled screen without
            // posting anything.
            if (response == RESULT_OK && data != null) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else {
                showIntegrationCancelled();
            }
        }
    }

    /**
     * Click listener for continue button
     * @param view - the continue button
     */
    public void onContinueClick(View view) {
        finish();
    }

    /**
     * Create the calendar auth activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar_auth);

        progressBar = (ProgressBar) findViewById(R.id.calendarauth_progress_bar);
        titleView = (TextView) findViewById(R.id.calendarauth_result_title);
        contentView = (TextView) findViewById(R.id.calendarauth_result_content);
        continueButton = (TextView) findViewById(R.id.calendarauth_continue_button);

        progressBar.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.INVISIBLE);

        String email = getIntent().getStringExtra(EMAIL);
        account = WelteMexSharedPrefs.getAccount(getApplicationContext(), email);

        // a screen recreated while the sign-in is open gets its result instead of a second sign-in
        if (savedInstanceState == null || !savedInstanceState.getBoolean("signInPending")) {
            startSignIn();
        } else {
            signInPending = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key onCreate reads to decide whether to skip startSignIn.
        outState.putBoolean("signInPending", signInPending);
    }

    /**
     * onPostResponse, this callback is invoked by the Async task:
     * PostTask
     * */
    @Override
    public void onPostResponse(String response) {
        // Only null counts as failure; any non-null response, even an empty string, is treated as
        // success.
        if (response == null) {
            progressBar.setVisibility(View.INVISIBLE);
            titleView.setText("Integration Failed");
            contentView.setText("There was a problem activating calendar integration. Please try again.");
            continueButton.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);

            titleView.setText("Integration Activated");
            contentView.setText("Tasks with due dates are being added to your Google Calendar and will appear in the next few minutes.");
            continueButton.setVisibility(View.VISIBLE);

            // The flag is set on the account loaded from prefs and saved back, so it persists
            // after this screen closes.
            account.settings_calendarIntegration = true;
            WelteMexSharedPrefs.saveAccount(getApplicationContext(), account);
        }
    }


    public final void postAuthCode(String authCode) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("authCode", authCode));
        // Parameters go in this order: the auth code from sign-in, then the account's authKey to
        // tie the code to this account.
        params.add(new Pair<>("authKey", account.authKey));

        Bundle data = new Bundle();
        data.putString("url", "https://www.tasks.example/native/calendar/activate");
        data.putSerializable("params", params);

        // A new PostTask per call; it reports back to onPostResponse through this activity as its
        // listener.
        PostTask task = new PostTask(this);
        task.execute(data);
    }

    public final void showIntegrationCancelled() {
        progressBar.setVisibility(View.INVISIBLE);
        titleView.setText("Integration Cancelled");
        contentView.setText("Google Calendar integration was NOT activated.");
        continueButton.setVisibility(View.VISIBLE);
    }
}
