/*
 * Edits a comment in the background. The first bundle carries the ContentValues, the comment key
 * and an ancestorKey. The CommentTable row with that key is updated, the new content is logged as
 * a commentChange with the ancestor key attached, and an account sync is requested.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.CommentTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCommentTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String CONTENT_VALUES = "contentValues";
	public static final String logTag = LogUtils.makeLogTag(EditCommentTask.class);
	public Activity activity;
	
	public EditCommentTask(FragmentActivity activity) {
		super(activity);
        this.activity = activity;	
	}
	
	@Override
	public Boolean doInBackground(Bundle... bundles){
		ContentResolver resolver = activity.getContentResolver();				
		ContentValues cv = bundles[0].getParcelable(CONTENT_VALUES);		
		String key = bundles[0].getString("key");
		// ancestorKey is only passed through to the change log; it plays no part in choosing which
		// row is updated.
		String ancestorKey = bundles[0].getString("ancestorKey");
						
		resolver.update(CommentTable.CONTENT_URI, cv, "key=?", new String[] {key});
		JSONObject contentValues = new JSONObject();
    	try{    	    
    		// Only content is logged; any other columns in cv are written to the table but do not
    		// appear in the change entry.
    		contentValues.putOpt("content",cv.get("content")); 			
    	}catch(JSONException jsonException){
    		//ignore it
    	}
    	ChangeHelper.logChange(resolver,"Comment",key,ancestorKey,"commentChange", contentValues,
    			               true);
			
		SyncUtils.syncAccount(activity,true,true);
		return true;
	}
	
	@Override
	public void onPostExecute(Boolean success) {
		
	}
}
