/*
 * Records a settings change for one account and forces a full sync of that account on a background
 * thread. Unlike the other tasks, it extends plain AsyncTask and accepts any Activity. It writes
 * no local table. The JSON string in NEW_VALUES becomes the change values, which are logged under
 * the "settings" action, and the sync is started for the account's email.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;

import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSettingsTask extends AsyncTask<Bundle, Void, Boolean> {

	public static final String logTag = LogUtils.makeLogTag(UpdateSettingsTask.class);
	
	//Parameters
	public static final String ACCOUNT = "account";
	/**
	 * NEW_VALUES must hold a JSON object string of the changed settings.
	 */
	public static final String NEW_VALUES = "values";
	
	public Activity activity;
	
    public UpdateSettingsTask(Activity activity) {
		this.activity = activity;
		
    }

	@Override
	public Boolean doInBackground(Bundle... params) {

        ContentResolver resolver = activity.getContentResolver();

		String values = params[0].getString(NEW_VALUES);
        // ACCOUNT must hold a GQAccount as a JSON string. Its email is used for logging and to
        // choose which account to sync.
        GQAccount account = GQModel.fromJsonString(params[0].getString(ACCOUNT), GQAccount.class);
        
        LogUtils.LOGV(logTag, "updating settings for " + account.email + " to " + values);
        
        //Log change to change table
        JSONObject changeValues = null;
        try {
			// If the string does not parse, the exception is swallowed, and changeValues stays
			// null when it is passed to logChange.
			changeValues = new JSONObject(values);
		} catch (JSONException e) {
		}

		// This overload receives the account object explicitly and files the change on the Account
		// entity using the literal key "accountKeyHere".
		ChangeHelper.logChange(resolver, account, "Account", "accountKeyHere", null, "settings", changeValues, true);
        
		//sync - force full sync
		SyncUtils.syncAccount(activity, account.email, true, true, false);
		
		return true;

	}

    
}
