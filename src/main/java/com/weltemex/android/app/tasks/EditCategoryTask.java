/*
 * Renames a category in the background. The first bundle supplies a ContentValues under
 * CONTENT_VALUES and the row key under "key". The matching CategoryTable row is updated, the new
 * name is recorded as a categoryNameChange through ChangeHelper, and an account sync is requested.
 * The steps run in that order, so the change log entry and the sync request come after the local
 * write.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCategoryTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String CONTENT_VALUES = "contentValues";
	public static final String logTag = LogUtils.makeLogTag(EditCategoryTask.class);
	public Activity activity;
	
	public EditCategoryTask(FragmentActivity activity) {
		super(activity);
        this.activity = activity;	
	}
	
	@Override
	public Boolean doInBackground(Bundle... bundles){
		ContentResolver resolver = activity.getContentResolver();				
		ContentValues cv = bundles[0].getParcelable(CONTENT_VALUES);		
		String key = bundles[0].getString("key");
				
				
		resolver.update(CategoryTable.CONTENT_URI, cv, "key=?", new String[] {key});
		JSONObject contentValues = new JSONObject();
    	try{    	    
    		// putOpt skips a null value, so when cv holds no name the logged JSON object stays
    		// empty instead of holding a null entry.
    		contentValues.putOpt("name",cv.get("name")); 			
    	}catch(JSONException jsonException){
    		//ignore it
    	}
    	ChangeHelper.logChange(resolver,"Category",key,null,"categoryNameChange", contentValues, true);
		SyncUtils.syncAccount(activity,true,true);
		return true;
	}
	
	@Override
	public void onPostExecute(Boolean success) {
		
	}
}
