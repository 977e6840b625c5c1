/*
 * Exchanges a token passed in the launching intent for account credentials, or offers buy and
 * free-trial links when the reply grants none. On a fresh start onCreate posts the token through a
 * PostTask, and the result comes back to onPostResponse. On success saveAuthInfo stores the
 * account and the screen hands over to ResetAccountActivity. A failed or unsubscribed answer
 * leaves error text, status text and the two buttons on screen; onSaveInstanceState and the
 * retained PostTask carry that state and any pending request across recreation. The free-trial
 * button reuses the same request and response path with a URL the server supplied.
 */
package com.weltemex.android.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.weltemex.android.app.data.WelteMexDatabase;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements PostTask.OnPostResponseListener {

    public static final String TAG = LogUtils.makeLogTag ( MainActivity.class );
    /**
     * Intent extra key under which the caller supplies the token sent as the gtoken parameter.
     */
    public static final String TOKEN = "token";
    public ProgressBar progressBar;
    public TextView statusView, errorView, freeTrialButton, buyNowButton;
    /**
     * URLs supplied by the server; they are empty until a response offers them, and optString
     * keeps them non-null once one arrives.
     */
    public String buyPath, freeTrialPath;
    /**
     * The request in flight, kept so it can be retained across a configuration change and rebound
     * to the new instance.
     */
    public PostTask postTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0); // No slide-in-out animation when activity is created
        setContentView(R.layout.activity_login);
        Intent intent = getIntent();
        String token = intent.getStringExtra(TOKEN);
        progressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
        statusView = (TextView) findViewById(R.id.login_status);
        errorView = (TextView) findViewById(R.id.login_error);
        freeTrialButton = (TextView) findViewById(R.id.login_free_trial_button);
        buyNowButton = (TextView) findViewById(R.id.login_buy_now_button);
        progressBar.setVisibility(View.INVISIBLE);
        // After recreation the auth request is not sent again; one still pending answers this
        // screen. Views and paths come back from onSaveInstanceState, so the key names there must
        // match these.
        if (savedInstanceState != null) {
            postTask = (PostTask) getLastCustomNonConfigurationInstance();
            // A finished task has already delivered its result to the old instance, so only an
            // unfinished one is rebound and shows progress.
            if (postTask != null && postTask.getStatus() != AsyncTask.Status.FINISHED) {
                postTask.listener = this;
                progressBar.setVisibility(View.VISIBLE);
            }
            if (savedInstanceState.getBoolean("freeTrialVisible")) {
                freeTrialButton.setVisibility(View.VISIBLE);
            }
            if (savedInstanceState.getBoolean("buyVisible")) {
                buyNowButton.setVisibility(View.VISIBLE);
            }
            errorView.setText(savedInstanceState.getString("errorText"));
            statusView.setText(savedInstanceState.getString("statusText"));
            buyPath = savedInstanceState.getString("buyPath");
            freeTrialPath = savedInstanceState.getString("freeTrialPath");
        } else {
            buyPath = "";
            freeTrialPath = "";
            progressBar.setVisibility(View.VISIBLE);
            buyNowButton.setVisibility(View.INVISIBLE);
            freeTrialButton.setVisibility(View.INVISIBLE);
            statusView.setText("");
            // The token is sent under the name gtoken as the request's only parameter.
            ArrayList ppArr = new ArrayList();
            ppArr.add(new Pair("gtoken", token));
            Bundle b = new Bundle();
            b.putString("url",  "https://www.listwise.example/native/token/auth");
            b.putSerializable("params", ppArr);
            // This activity is the listener, so the response arrives in onPostResponse.
            postTask = new PostTask(this);
            postTask.execute(b);
        }
    }

    /**
     * Opens the buy URL in whatever app handles ACTION_VIEW, finishing the login screen first so
     * going back does not return to it.
     */
    public void onBuyNowBtnClick (View v) {
        if (buyPath != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(buyPath));
            finish();
            startActivity(i);
        }
    }

    /**
     * Resets the screen to its waiting state and posts to the free-trial URL with no parameters;
     * the answer goes through onPostResponse like the auth request, so a success reply signs the
     * account in the same way.
     */
    public void onFreeTrialBtnClick (View v) {
        if (freeTrialPath != null) {
            progressBar.setVisibility(View.VISIBLE);
            buyNowButton.setVisibility(View.INVISIBLE);
            freeTrialButton.setVisibility(View.INVISIBLE);
            statusView.setText("");
            Bundle b = new Bundle();
            b.putString("url",  freeTrialPath);
            postTask = new PostTask(this);
            postTask.execute(b);
        }
    }

    @Override
    public void onPause () {
        overridePendingTransition(0, 0); // No slide-in-out animation when activity is paused
        super.onPause();
    }

    @Override
    public void onResume () {
        super.onResume();
    }
    
    @Override
    public void onPostResponse(String result) {
        progressBar.setVisibility(View.INVISIBLE);
        JSONObject apiResponse = null;
        // A null result and unparsable JSON both leave apiResponse null, so both end in the J2
        // message below.
        if (result != null) {
            try {
                apiResponse = new JSONObject(result);
            } catch (JSONException e) {
                errorView.setText("An error occurred (J1).  Please try again.");
            }
        }
        if (apiResponse == null) {
            errorView.setText("An error occurred (J2).  Please try again.");
        } else {
            // optBoolean treats a missing or non-boolean success field as false.
            if (apiResponse.optBoolean("success")) {
                saveAuthInfo(apiResponse, this, getApplicationContext());
                // Finishing before starting the next screen keeps login off the back stack.
                finish();
                startActivity(new Intent(getApplicationContext(), ResetAccountActivity.class));
            } else {
                // isNull is true both when the key is absent and when it holds JSON null, so only
                // a real error value is shown.
                if (!apiResponse.isNull("error")) {
                    // display an error
                    errorView.setText(apiResponse.optString("error"));
                } else {
                    // optString yields an empty string for absent keys, so each button appears
                    // only when the server sent its URL.
                    buyPath = apiResponse.optString("buyPath");
                    freeTrialPath = apiResponse.optString("freeTrialPath");
                    if (!TextUtils.isEmpty(buyPath)) {
                        buyNowButton.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(freeTrialPath)) {
                        freeTrialButton.setVisibility(View.VISIBLE);
                    }
                    statusView.setText("Listwise for Android is only available to users with a subscription.");
                }
            }
        }
    }

    /**
     * Hands the request on to the screen that replaces this one on a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return postTask;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the VISIBLE state survives: a false flag leaves each button at whatever the layout
        // gives it on recreation.
        savedInstanceState.putBoolean("freeTrialVisible", freeTrialButton.getVisibility() == View.VISIBLE);
        savedInstanceState.putBoolean("buyVisible", buyNowButton.getVisibility() == View.VISIBLE);
        savedInstanceState.putString("errorText", errorView.getText().toString());
        savedInstanceState.putString("statusText", statusView.getText().toString());
        savedInstanceState.putString("freeTrialPath", freeTrialPath);
        savedInstanceState.putString("buyPath", buyPath);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds a GQAccount from an auth reply and stores it as the current account. The toast takes
     * a context that can show UI, while preferences take a separate one. Missing fields become
     * empty strings or false through the opt getters. Stamping the current DATABASE_VERSION lets
     * MainActivity skip its data migrations for a freshly signed-in account.
     */
    public static void saveAuthInfo (JSONObject userObj, Context toastContext, Context prefsContext) {
        String accountEmail = userObj.optString("email");
        String authKey = userObj.optString("authKey");
        String accountKey = userObj.optString("key");
        boolean freeTrialStarted = userObj.optBoolean("freeTrialStarted");
        String intercomHash = userObj.optString("intercomAndroidHash");

        GQAccount account = new GQAccount(accountEmail, authKey, accountKey);
        account.intercomHash = intercomHash;
        account.databaseVersion = WelteMexDatabase.DATABASE_VERSION;
        // The flag is only ever raised here, so a false reply keeps whatever the GQAccount
        // constructor set.
        if (freeTrialStarted) {
            account.freeTrialStarted = true;
        }
        Toast.makeText(toastContext, "Email: " + accountEmail, Toast.LENGTH_SHORT).show();
        WelteMexSharedPrefs.saveAccount(prefsContext, account);
        WelteMexSharedPrefs.setCurrentAccountEmail(prefsContext, accountEmail);
    }
}
