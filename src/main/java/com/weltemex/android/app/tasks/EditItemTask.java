/*
 * Applies an edit to an item in the background and keeps dependent data in step. When the edit
 * moves the item to another queue, it broadcasts a local "reloadPager" intent, computes a position
 * in the target queue for the current account, and moves the subtasks along. Attachments that have
 * a drive id but no id are registered in DriveAttachmentTable. The ItemTable row is then updated,
 * the edited fields are logged as an itemChange under the ancestor key, and an account sync is
 * requested.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.DriveAttachmentTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditItemTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String CONTENT_VALUES = "contentValues";
	public static final String logTag = LogUtils.makeLogTag(EditItemTask.class);
	public Activity activity;
	
	public EditItemTask(FragmentActivity activity) {
		super(activity);
        this.activity = activity;	
	}
	
	@Override
	public Boolean doInBackground(Bundle... bundles){
		ContentResolver resolver = activity.getContentResolver();				
		ContentValues cv = bundles[0].getParcelable(CONTENT_VALUES);		
		String key = bundles[0].getString("key");
		String ancestorKey = bundles[0].getString("ancestorKey");
		// The account is read from shared preferences only to compute the insert position in the
		// target queue.
		GQAccount account = WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());
		if(cv.containsKey("queueKey")){
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("reloadPager"));
			String queueKey = cv.getAsString("queueKey");
			// The position is put into cv before the update below, so the item's move and its new
			// place in the queue are written in the same update.
			cv.put("position", ModelUtils.getInsertPosition(resolver,account,queueKey,2).position);
			ModelUtils.changeSubtasksQueue(resolver,key,queueKey);
		}		
		
		// The attachments value is read as a JSON string; a null or empty one skips the attachment
		// scan entirely.
		String attachmentsJsonString =  (String) cv.get("attachments");
		if(attachmentsJsonString != null && !attachmentsJsonString.isEmpty()){
			for(GQAttachment attachment : GQAttachment.listFromJsonString((attachmentsJsonString))){
				//attachments without an id that carry a drive id are recorded as drive attachments
				if(attachment.id == null || attachment.id.isEmpty()){
					if(attachment.driveId != null && !attachment.driveId.isEmpty()){
						DriveAttachmentTable.addAttachment(resolver,key,attachment.driveId);
					}	
				}				
			}
		}
			
		resolver.update(ItemTable.CONTENT_URI, cv, "key=?", new String[] {key});
		JSONObject contentValues = new JSONObject();
    	try{    	    
    		// Each field is logged only when cv holds a non-null value for it, so a partial edit
    		// logs only the fields it changed.
    		contentValues.putOpt("description",cv.get("description"));
            contentValues.putOpt("notes",cv.get("notes"));
    		contentValues.putOpt("queueKey",cv.get("queueKey"));
    		contentValues.putOpt("dueDate",cv.get("dueDate"));
    		contentValues.putOpt("dueTime",cv.get("dueTime"));
    		contentValues.putOpt("reminderType",cv.get("reminderType"));
    		contentValues.putOpt("reminderAmount",cv.get("reminderAmount"));
    		contentValues.putOpt("duration",cv.get("duration"));
    		contentValues.putOpt("tags",cv.get("tags"));
    		contentValues.putOpt("recurRule",cv.get("recurRule"));
    		contentValues.putOpt("attachments",cv.get("attachments"));
    		
    	}catch(JSONException jsonException){
    		//ignore it
    	}
    	ChangeHelper.logChange(resolver,"Item",key,ancestorKey,"itemChange", contentValues, true);
			
		SyncUtils.syncAccount(activity,true,true);
		return true;
	}
	
	@Override
	public void onPostExecute(Boolean success) {
		
	}
}
