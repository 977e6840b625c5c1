/*
 * Edits a queue in the background. When the edit assigns a category, a row order for the queue
 * inside that category is computed first and added to the values. The QueueTable row with the
 * bundle's key is then updated. Its name, className, notes and categoryKey are logged as a
 * queueChange under the ancestor key, and an account sync is requested.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditQueueTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String CONTENT_VALUES = "contentValues";
	public static final String logTag = LogUtils.makeLogTag(EditQueueTask.class);
	public Activity activity;
	
	public EditQueueTask(FragmentActivity activity) {
		super(activity);
        this.activity = activity;	
	}
	
	@Override
	public Boolean doInBackground(Bundle... bundles){
		ContentResolver resolver = activity.getContentResolver();				
		ContentValues cv = bundles[0].getParcelable(CONTENT_VALUES);		
		String key = bundles[0].getString("key");
		String ancestorKey = bundles[0].getString("ancestorKey");
		
		// Without a categoryKey the queue keeps its existing rowOrder, since nothing else here
		// sets that column.
		if(cv.containsKey("categoryKey")){
			int rowOrder = ModelUtils.getCategoryInsertRowOrder(resolver,cv.getAsString("categoryKey"));
			// Adding rowOrder to cv makes the category move and the new ordering a single update
			// of the row.
			cv.put("rowOrder", rowOrder);
		}
				
		resolver.update(QueueTable.CONTENT_URI, cv, "key=?", new String[] {key});
		JSONObject contentValues = new JSONObject();
    	try{    	    
    		contentValues.putOpt("name",cv.get("name")); 			
    		contentValues.putOpt("className",cv.get("className"));
    		contentValues.putOpt("notes",cv.get("notes"));
    		contentValues.putOpt("categoryKey",cv.get("categoryKey"));
    	}catch(JSONException jsonException){
    		//ignore it
    	}
    	ChangeHelper.logChange(resolver,"Queue",key,ancestorKey,"queueChange",
    			               contentValues, true);
			
		SyncUtils.syncAccount(activity,true,true);
		return true;
	}
	
	@Override
	public void onPostExecute(Boolean success) {
		
	}
}
