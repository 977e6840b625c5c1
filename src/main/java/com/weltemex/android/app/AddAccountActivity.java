/*
 * Sign-in screen for adding an account, reached through either Google sign-in or a guest-mode
 * password. The Google route configures a client that requests an ID token, profile and email, and
 * signs out first. It reveals the sign-in button only after that sign-out completes. A click
 * starts the sign-in intent, whose result returns through onActivityResult to handleSignInResult.
 * That method passes the ID token to LoginActivity or shows a toast chosen by status code. Eight
 * taps on the logo open a password dialog, and its entry is posted to the server. onPostResponse
 * parses the reply and, when "success" is true, saves it through LoginActivity.saveAuthInfo and
 * opens ResetAccountActivity. Each resume checks connectivity and offers wireless settings when
 * offline.
 */
package com.weltemex.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAccountActivity extends BaseActivity
    implements
        PostTask.OnPostResponseListener {

    public static final String logTag = LogUtils.makeLogTag(AddAccountActivity.class);

    public GoogleSignInClient signInClient;
    public SignInButton signInButton;

    public TextView termsView;
    public TextView privacyView;
    public ImageView logoView;

    // used for Guest Mode activation
    public int logoTapCount;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_account);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        termsView = findViewById(R.id.add_account_terms);
        privacyView = findViewById(R.id.add_account_privacy);
        logoView =findViewById(R.id.add_account_logo);

        termsView.setOnClickListener(termsClickListener);
        privacyView.setOnClickListener(privacyClickListener);
        logoView.setOnClickListener(logoClickListener);

        // Configure sign-in for Google
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestProfile()
                .requestEmail()
                .build();

        // Build GoogleSignInClient
        signInClient = GoogleSignIn.getClient(this, gso);

        // Set up sign-in button
        signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(SignInButton.COLOR_AUTO);
        signInButton.setOnClickListener(signInClickListener);
        // The button stays hidden until signOutGoogle's completion callback shows it, so a sign-in
        // cannot start before the previous Google session is cleared.
        signInButton.setVisibility(View.INVISIBLE);

        // sign out just to make sure
        signOutGoogle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This request code must equal the one startSignInIntent passes to startActivityForResult.
        // Other results are left to the superclass call above.
        if (requestCode == 9001) {
            // Failures, including a cancelled picker, appear only when handleSignInResult calls
            // getResult on this task.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

    }

    @Override
    public void onResume () {
        super.onResume();

        // check online status, show dialog if needed
        if(!SyncUtils.isOnline(getApplicationContext())) {
            // This check runs on every resume, including the return from the Google sign-in
            // screen, so going offline in between shows the dialog then.
            showNotOnlineDialog();
        }

    }

    // ------- Google sign-in
    public final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {

            // getResult rethrows a failed task's ApiException, which moves control to the catch
            // block below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Log.d(logTag, "Signed in as " + account.getEmail());

            // Signed in successfully, continue login with the ID token
            Intent launchLogin = new Intent(getApplicationContext(), LoginActivity.class);
            // The ID token is present only because the options built in onCreate request it, and
            // it is handed on under "token".
            launchLogin.putExtra("token", account.getIdToken());
            // This activity is not finished here, so it stays beneath LoginActivity.
            startActivity(launchLogin);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            LogUtils.LOGV(logTag, "signInResult:failed code=" + e.getStatusCode());
            LogUtils.LOGV(logTag, "signInResult:failed" + e.toString());
            // show error to user
            int statusCode = e.getStatusCode();
            // Two specific status codes get fixed messages. Any other code is shown to the user as
            // a number, for example "Sign in error code 7".
            if (statusCode == 12501) {
                Toast.makeText(this, "You must pick an active account", Toast.LENGTH_LONG).show();
            } else if (statusCode == 12500) {
                Toast.makeText(this, "Sign in failed", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Sign in error code " + statusCode, Toast.LENGTH_LONG).show();
            }
        }
    }

    //***************************************************************
    // Click listeners
    //***************************************************************

    public View.OnClickListener signInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startSignInIntent();
        }
    };

    public View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // show terms page
            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            intent.putExtra("loadUrl", "https://www.taskapp.example/terms?content-only=true");
            intent.putExtra("title", getResources().getText(R.string.title_web_terms));
            startActivity(intent);
        }
    };

    public View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // show privacy page
            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            intent.putExtra("loadUrl", "https://www.taskapp.example/privacy?content-only=true");
            intent.putExtra("title", getResources().getText(R.string.title_web_privacy));
            startActivity(intent);
        }
    };

    public View.OnClickListener logoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The count is not reset by time, so eight taps spread over any period open the
            // dialog.
            ++logoTapCount;

            if(logoTapCount == 8){
                // tap on logo 8 times to show Guest Mode password dialog
                showGuestModePasswordDialog();
                // Resetting the count lets another eight taps reopen the dialog, so the sixteenth
                // tap opens it a second time.
                logoTapCount = 0;
            }

        }
    };

    // ------- Google sign-in methods

    public final void signOutGoogle() {
        // Passing the activity ties the listener to its lifecycle, so the library drops the
        // callback if the activity stops before sign-out completes.
        signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // show sign-in button once sign-out completes
                signInButton.setVisibility(View.VISIBLE);
            }
        });
    }

    public final void startSignInIntent() {
        Intent signInIntent = signInClient.getSignInIntent();
        // The result arrives in onActivityResult with this same request code.
        startActivityForResult(signInIntent, 9001);
    }

    // ------- Helper Methods

    public void showNotOnlineDialog () {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dialog_not_online_message).setTitle(R.string.dialog_not_online_title);

        // positive button
        builder.setPositiveButton(R.string.dialog_not_online_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
              finish();

              // launch wireless settings
              startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });

        // negative button
        builder.setNegativeButton(R.string.dialog_not_online_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // close this activity
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public final void showGuestModePasswordDialog () {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Guest Mode Password");

        final EditText passwordInput = new EditText(this);
        // Adding the password variation to the text class masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(passwordInput);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // hide sign-in button
                signInButton.setVisibility(View.INVISIBLE);

                // get password from dialog
                String password = passwordInput.getText().toString();

                // login to server
                // construct parameters
                ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                // The entered text is sent as a single form parameter named "password".
                params.add(new Pair<>("password", password));

                // start sign-in task
                Bundle urlBundle = new Bundle();
                urlBundle.putString("url", "https://www.taskapp.example/native/guest-mode");
                urlBundle.putSerializable("params", params);
                // This activity is the response listener, so the task reports back through
                // onPostResponse below.
                new PostTask(AddAccountActivity.this).execute(new Bundle[] { urlBundle });

                // close dialog
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPostResponse (String response) {

        // A null response is handled the same way as a rejected password.
        if(response == null){
            // Guest mode password click handler
            signInButton.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Password incorrect.", Toast.LENGTH_SHORT).show();

        } else {

            // try to convert response to JSON
            JSONObject json = null;
            // A parse failure leaves json null, so the null branch below also runs and shows the
            // button again.
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                Toast.makeText(this, "Error signing into Guest Mode", Toast.LENGTH_SHORT).show();
            }

            if (json == null) {

                // Guest mode password click handler
                signInButton.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Error signing into Guest Mode", Toast.LENGTH_SHORT).show();

            } else {

                // A missing "success" field counts as false, which sends control to the
                // incorrect-password branch.
                boolean success = json.optBoolean("success" , false);

                if(success){

                    // Guest mode password click handler

                    // store authorization information in WelteMexPreferences
                    LoginActivity.saveAuthInfo(json, this, getApplicationContext());

                    // close AddAccount page
                    finish();

                    // show reset page
                    Intent launchReset = new Intent(getApplicationContext(), ResetAccountActivity.class);
                    // ResetAccountActivity opens after this screen has finished, so pressing back
                    // from it does not return to the sign-in screen.
                    startActivity(launchReset);

                } else {
                    signInButton.setVisibility(View.VISIBLE);
                    Toast.makeText(this, "Password incorrect.", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

}
