/*
 * Renames a team in the background. The TeamTable row matching the bundle's "key" is updated with
 * the first bundle's ContentValues, the new name is logged as a teamNameChange, and an account
 * sync is requested.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.TeamTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTeamTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String CONTENT_VALUES = "contentValues";
	public static final String logTag = LogUtils.makeLogTag(EditTeamTask.class);
	public Activity activity;
	
	public EditTeamTask(FragmentActivity activity) {
		super(activity);
        this.activity = activity;	
	}
	
	@Override
	public Boolean doInBackground(Bundle... bundles){
		ContentResolver resolver = activity.getContentResolver();				
		ContentValues cv = bundles[0].getParcelable(CONTENT_VALUES);		
		String key = bundles[0].getString("key");
				
				
		resolver.update(TeamTable.CONTENT_URI, cv, "key=?", new String[] {key});
		JSONObject contentValues = new JSONObject();
    	try{    	    
    		// Only name is logged; any other columns in cv are stored but are absent from the
    		// change entry.
    		contentValues.putOpt("name",cv.get("name")); 			
    	}catch(JSONException jsonException){
    		//ignore it
    	}
    	// The team key fills both the key and the ancestor-key arguments, where the other edit
    	// tasks pass null or a bundle-supplied ancestorKey.
    	ChangeHelper.logChange(resolver,"Team",key,key,"teamNameChange", contentValues, true);
		SyncUtils.syncAccount(activity,true,true);
		return true;
	}
	
	@Override
	public void onPostExecute(Boolean success) {
		
	}
}
