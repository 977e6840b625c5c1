/*
 * Updates a friendship row in the background. The FriendshipTable row matching the bundle's "key"
 * receives the ContentValues from the first bundle, the alias is recorded as a friendshipChange
 * with no ancestor key, and an account sync follows.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.FriendshipTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditFriendshipTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String CONTENT_VALUES = "contentValues";
	public static final String logTag = LogUtils.makeLogTag(EditFriendshipTask.class);
	public Activity activity;
	
	public EditFriendshipTask(FragmentActivity activity) {
		super(activity);
        this.activity = activity;	
	}
	
	@Override
	public Boolean doInBackground(Bundle... bundles){
		ContentResolver resolver = activity.getContentResolver();				
		ContentValues cv = bundles[0].getParcelable(CONTENT_VALUES);		
		String key = bundles[0].getString("key");
				
				
		resolver.update(FriendshipTable.CONTENT_URI, cv, "key=?", new String[] {key});
		JSONObject contentValues = new JSONObject();
    	try{    	    
    		// Only the alias is copied into the log; if cv lacks it, putOpt adds nothing and an
    		// empty JSON object is logged.
    		contentValues.putOpt("alias",cv.get("alias")); 			
    	}catch(JSONException jsonException){
    		//ignore it
    	}
    	ChangeHelper.logChange(resolver,"Friendship",key,null,"friendshipChange", contentValues, true);
			
		SyncUtils.syncAccount(activity,true,true);
		// The row count returned by update is not inspected, so this result does not reflect
		// whether any row matched the key.
		return true;
	}
	
	@Override
	public void onPostExecute(Boolean success) {
		
	}
}
