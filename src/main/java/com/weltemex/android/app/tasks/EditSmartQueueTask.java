/*
 * Edits a smart queue in the background. The first bundle's ContentValues are written to the
 * SmartQueueTable row whose key matches the bundle's "key". The name, className, sorting and
 * grouping are then logged as a smartQueueChange with no ancestor key, and an account sync is
 * requested.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSmartQueueTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String CONTENT_VALUES = "contentValues";
	public static final String logTag = LogUtils.makeLogTag(EditSmartQueueTask.class);
	public Activity activity;
	
	public EditSmartQueueTask(FragmentActivity activity) {
		super(activity);
        this.activity = activity;	
	}
	
	@Override
	public Boolean doInBackground(Bundle... bundles){
		ContentResolver resolver = activity.getContentResolver();				
		ContentValues cv = bundles[0].getParcelable(CONTENT_VALUES);		
		String key = bundles[0].getString("key");
				
				
		// The local write happens first; the change log and the sync request follow it regardless
		// of how many rows matched.
		resolver.update(SmartQueueTable.CONTENT_URI, cv, "key=?", new String[] {key});
		JSONObject contentValues = new JSONObject();
    	try{    	    
    		// Fields absent from cv are left out of the logged JSON, so a rename alone logs just
    		// the name.
    		contentValues.putOpt("name",cv.get("name")); 			
    		contentValues.putOpt("className",cv.get("className"));
    		contentValues.putOpt("sorting",cv.get("sorting"));
    		contentValues.putOpt("grouping",cv.get("grouping"));
    	}catch(JSONException jsonException){
    		//ignore it
    	}
    	ChangeHelper.logChange(resolver,"SmartQueue",key,null,"smartQueueChange",
    			               contentValues, true);
			
		SyncUtils.syncAccount(activity,true,true);
		return true;
	}
	
	@Override
	public void onPostExecute(Boolean success) {
		
	}
}
