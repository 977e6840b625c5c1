/*
 * Edits the settings of the account whose email arrives in the EMAIL extra, using a preference
 * screen with two checkboxes that mirror fields of the stored account. onResume reloads the
 * account, copies its values into the checkboxes and only then registers the shared-preference
 * listener. onPause unregisters it, so changes are handled only while the screen is in the
 * foreground. A changed insert-top box is written to the account, saved and sent to the server
 * through UpdateSettingsTask. When the calendar box is checked it launches CalendarAuthActivity,
 * and when it is unchecked a delete request is posted and the flag is cleared.
 */
package com.weltemex.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.tasks.UpdateSettingsTask;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        PostTask.OnPostResponseListener {

    public static final String logTag = LogUtils.makeLogTag(AccountSettingsActivity.class);

    public final static String EMAIL = "email";

    public GQAccount account;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.account_preferences);

        // get email of account being edited
        String email = getIntent().getStringExtra(AccountSettingsActivity.EMAIL);

        // set title of settings page to the users email
        this.setTitle(email);

        // get account being edited
        account = WelteMexSharedPrefs.getAccount(getApplicationContext(), email);

    }

    @Override
    public void onPause () {
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume () {
        super.onResume();

        // get GQAccount being edited
        // (necessary because user might have updated its values)
        if(account != null) {
            // The copy read in onCreate may be out of date once another screen has saved this
            // account, so it is read again on each resume.
            account = WelteMexSharedPrefs.getAccount(getApplicationContext(), account.email);
        }

        // set default values for "insert_top" (GQAccount)
        CheckBoxPreference insertTop = (CheckBoxPreference) this.findPreference("pref_key_insert_top");
        // setChecked runs before the listener is registered below. These programmatic updates
        // therefore do not reach onSharedPreferenceChanged and are not sent to the server.
        insertTop.setChecked(account.settings_insertTop);

        // set default value for Calendar Integration
        CheckBoxPreference calendarIntegration = (CheckBoxPreference) this.findPreference("pref_key_calendar_integration");
        calendarIntegration.setChecked(account.settings_calendarIntegration);

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);


    }

    @Override
    public void onStart(){
        super.onStart();

    }

    @Override
    public void onStop(){
        super.onStop();

    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key){

        // user has changed a setting - propagate the change

        JSONObject jsonSettings = new JSONObject();
        try {

            // TextUtils.equals returns false instead of throwing when key is null.
            if (TextUtils.equals(key, "pref_key_insert_top")) {

                CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
                // When this callback fires, the checkbox already holds its new value, so that
                // value is copied into the account.
                account.settings_insertTop = pref.isChecked();

                // put settings in json object
                jsonSettings.putOpt("insertTop", account.settings_insertTop);

                // save them in shared prefs
                WelteMexSharedPrefs.saveAccount(getApplicationContext(), account);

                // and push to server
                Bundle settingsBundle = new Bundle();
                // The task receives the changed values as JSON such as {"insertTop":true} under
                // "values" and the whole serialized account under "account".
                settingsBundle.putString("values", jsonSettings.toString());
                settingsBundle.putString("account", account.toJsonString());
                new UpdateSettingsTask(this).execute(new Bundle [] { settingsBundle });

            } else if (TextUtils.equals(key, "pref_key_calendar_integration")) {

                CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);

                // In this class only the unchecked branch clears settings_calendarIntegration. The
                // checked branch just starts CalendarAuthActivity.
                if(pref.isChecked()){
                    // activate calendar integration
                    activateCalendarIntegration(this, account);
                } else {
                    // deactivate calendar integration
                    deactivateCalendarIntegration(this, account);
                }
            }

        } catch (JSONException e) {
        }
    }

    @Override
    public void onPostResponse (String response) {
        // do nothing
    }

    //***************************************************************
    // *** Calendar integration *** //

    public static void activateCalendarIntegration (Activity activity, GQAccount account) {
        // launch CalendarAuthActivity and allow it to authorize with Google...
        Intent launchCalendarAuth = new Intent(activity.getApplicationContext(), CalendarAuthActivity.class);
        // CalendarAuthActivity gets the account only through its email under the "email" key.
        launchCalendarAuth.putExtra("email", account.email);
        activity.startActivity(launchCalendarAuth);

    }

    public void deactivateCalendarIntegration (Context context, GQAccount account) {

        ArrayList<Pair<String, String>> params = new ArrayList<>();
        // The request carries two form parameters: action=delete and the account's authKey.
        params.add(new Pair("action", "delete"));
        params.add(new Pair("authKey", account.authKey));

        // delete integration off of server
        Bundle urlBundle = new Bundle();
        urlBundle.putString("url", "https://www.taskapp.example/calendar");
        urlBundle.putSerializable("params", params);
        // The post runs asynchronously and its reply goes to onPostResponse, so the local flag
        // below is cleared without waiting for the server's answer.
        new PostTask(this).execute(new Bundle[] {urlBundle});

        // update account prefs
        this.account.settings_calendarIntegration = false;
        // Saving the cleared flag makes the next onResume reload show the box unchecked.
        WelteMexSharedPrefs.saveAccount(getApplicationContext(), this.account);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_calendar_deactivate_title);
        builder.setMessage(R.string.dialog_calendar_deactivate_msg);
        builder.setPositiveButton(R.string.dialog_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
