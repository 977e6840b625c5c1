/*
 * Lets the user pick a Drive file in a Trusted Web Activity, then fetches the chosen attachment
 * from the server. onCreate binds to the browser's Custom Tabs service. Once connected, it warms
 * up the browser, opens a session and launches the picker page with the account email and a
 * request id. When the user comes back, onResume posts the same request id with the account's auth
 * key, and onPostResponse turns the reply into an attachment result or an error toast. The request
 * id and the launched flag are saved, so recreation neither opens a second picker nor loses the
 * id.
 */
package com.weltemex.android.app;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;
import androidx.core.util.Pair;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.util.DriveUtils;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

public class DrivePickerTrustedWebActivity extends BaseActivity implements PostTask.OnPostResponseListener {

    public static final String LOG_TAG = LogUtils.makeLogTag(DrivePickerTrustedWebActivity.class);

    public ProgressBar progressBar;
    public GQAccount account;
    public String requestId;
    public boolean launched = false;
    public CustomTabsClient customTabsClient;
    public CustomTabsServiceConnection serviceConnection;
    public CustomTabsSession customTabsSession;

    public static final String EXTRA_RESPONSE_DRIVE_ATTACHMENT = "responseDriveAttachment";

    /**
     * Joins the current time in milliseconds with a floored random number below 10,000,000. The
     * double prints with a trailing ".0", so a time of 5000 and a random value of 42 give
     * "5000-42.0".
     */
    public final String generateRequestId(){
        long time = System.currentTimeMillis();
        double rand = Math.floor(Math.random() * 10000000);
        String tempRequestId = time + "-" + rand;
        return tempRequestId;
    }

    /**
     * Posts the request id, the account's auth key and the fixed action name to the same path the
     * browser picker opened.
     */
    public final void requestAttachment(){
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("requestId", requestId));
        params.add(new Pair<>("authKey", account.authKey));
        params.add(new Pair<>("action", "getAttachment"));
        Bundle contentValues = new Bundle();
        contentValues.putString("url", "https://app.tasks.example/native/drive/picker");
        contentValues.putSerializable("params", params);
        // PostTask calls onPostResponse() when finished
        PostTask postTask = new PostTask(this);
        postTask.execute(contentValues);
    }

    public final void resendRequest(){
        requestAttachment();
    }

    /**
     * The email is URL-encoded so that characters such as + survive in the query string. Nothing
     * launches while there is no session, and launched becomes true only after startActivity.
     */
    public final void launchTrustedWebPicker() {
        TrustedWebActivityIntentBuilder builder = new TrustedWebActivityIntentBuilder(
            Uri.parse("https://app.tasks.example/native/drive/picker?email=" + Uri.encode(account.email) + "&requestId=" + requestId));

        if (customTabsSession != null){
            Intent intent = builder.build(customTabsSession).getIntent();
            startActivity(intent);
            launched = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());

        // A new id is made on first creation; after recreation the saved id and flag are kept.
        if (savedInstanceState != null) {
            requestId = savedInstanceState.getString("requestId");
            launched = savedInstanceState.getBoolean("launched");
        } else {
            requestId = generateRequestId();
        }

        // Binding happens on every creation; the connection callback uses the restored flag to
        // decide whether to launch.
        bindCustomTabsService();

        setContentView(R.layout.activity_web_trusted_drive_picker);
        progressBar = findViewById(R.id.load_progress_bar);
        // The spinner is never hidden here; it stays up until a response arrives and the activity
        // finishes.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Static helpers the connection callback uses to write and read this instance's client and
     * session fields and to start the picker.
     */
    public static CustomTabsClient setCustomTabsClient(DrivePickerTrustedWebActivity instance, CustomTabsClient client) {
        instance.customTabsClient = client;
        return client;
    }

    public static CustomTabsClient getCustomTabsClient(DrivePickerTrustedWebActivity instance) {
        return instance.customTabsClient;
    }

    public static CustomTabsSession setCustomTabsSession(DrivePickerTrustedWebActivity instance, CustomTabsSession session) {
        instance.customTabsSession = session;
        return session;
    }

    public static void launchPickerFromService(DrivePickerTrustedWebActivity activity) {
        activity.launchTrustedWebPicker();
    }

    // Connects to the browser's Custom Tabs service right away on launch
    public final void bindCustomTabsService() {
        // Skips binding when a client is already connected.
        if (customTabsClient != null) {
            return;
        }
        serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                setCustomTabsClient(DrivePickerTrustedWebActivity.this, customTabsClient);
                // Warm-up and a new session happen before launching, so launchTrustedWebPicker
                // receives a non-null session.
                getCustomTabsClient(DrivePickerTrustedWebActivity.this).warmup(0L);
                setCustomTabsSession(DrivePickerTrustedWebActivity.this, getCustomTabsClient(DrivePickerTrustedWebActivity.this).newSession(null));
                // After recreation with launched set, the picker is not opened again; onResume
                // sends the request instead.
                if (!launched) {
                    launchPickerFromService(DrivePickerTrustedWebActivity.this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the client is cleared; the session field keeps its last value.
                setCustomTabsClient(DrivePickerTrustedWebActivity.this, null);
            }
        };

        // With a null package list, getPackageName selects a browser package that supports Custom
        // Tabs, preferring the default one.
        CustomTabsClient.bindCustomTabsService(this, CustomTabsClient.getPackageName(this, null), serviceConnection);
    }


    @Override
    public void onDestroy() {
        // Unbinds once and clears the fields, so the destroyed instance keeps no connection.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
            customTabsClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPostResponse(String response) {
        LogUtils.LOGV(LOG_TAG, "onPostResponse: "+response);

        //display error
        if(response == null){
            // A null response shows an error toast and closes the activity without setting a
            // result.
            String errorMsg = "There was an error selecting the file. Please try again.";
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();

            finish();
        } else {
            returnAttachmentAsResult(response);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume launched is still false, so no request is sent. Each resume after
        // the browser picker has opened sends the request again with the same id.
        if(launched){
            resendRequest();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("requestId", requestId);
        outState.putBoolean("launched", launched);
    }

    /**
     * If parsing throws, only a log line is written and no result is set, so the caller receives
     * the default RESULT_CANCELED when the activity finishes.
     */
    public void returnAttachmentAsResult(String response) {
        String attachmentJsonString = null;

        try{
            attachmentJsonString = DriveUtils.getAttachmentFromJson(response).toJsonString();
        } catch (Exception e){
            LogUtils.LOGV(LOG_TAG, "Error parsing attachment: " + e.getMessage());
        }

        if(attachmentJsonString != null) {
            Intent result = new Intent();
            result.putExtra(EXTRA_RESPONSE_DRIVE_ATTACHMENT, attachmentJsonString);
            setResult(RESULT_OK, result);
        }

        finish();
    }
}
