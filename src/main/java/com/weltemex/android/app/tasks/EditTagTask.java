/*
 * Renames or edits a tag in the background and carries the new name over to items. The new name
 * comes from the "name" entry of the ContentValues. When that name is non-empty, an escaped form
 * is stored alongside it, the TagTable row is updated, and items carrying the old tag are
 * rewritten within the given scope and team. The edit is then logged as a tagChange. If the caller
 * set broadcastChange, a local CHANGED_TAG broadcast carries the new name before an account sync
 * is requested.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;
import com.weltemex.android.app.util.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTagTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String CONTENT_VALUES = "contentValues";
	public static final String logTag = LogUtils.makeLogTag(EditTagTask.class);
	public static final String NEW_TAG = "newTag";
	public static final String CHANGED_TAG = "changedTag";
	public static final String OLD_TAG = "oldTag";
	public static final String SCOPE = "scope";
	public static final String BROADCAST_CHANGE = "broadcastChange";
	public Activity activity;
	public LocalBroadcastManager broadcastManager;
	/**
	 * Set only when a non-empty new name arrives and the caller asked for a broadcast; this flag
	 * decides whether CHANGED_TAG is sent.
	 */
	public boolean tagChanged = false;
	public String newTagName = "";
	
	public EditTagTask(FragmentActivity activity) {
		super(activity);
        this.activity = activity;
        broadcastManager = LocalBroadcastManager.getInstance(activity.getApplicationContext());
	}
	
	@Override
	public Boolean doInBackground(Bundle... bundles){
		ContentResolver resolver = activity.getContentResolver();				
		ContentValues cv = bundles[0].getParcelable(CONTENT_VALUES);		
		String key = bundles[0].getString("key");
		String oldTag = bundles[0].getString(OLD_TAG);
		String newTag = (String) cv.get("name");
		String teamKey = (String) cv.get("teamKey");
		String ancestorKey = bundles[0].getString("ancestorKey");
		String scope = bundles[0].getString(SCOPE);
		boolean broadcastChange = bundles[0].getBoolean(BROADCAST_CHANGE);
		
		if(!TextUtils.isEmpty(newTag)){
			String escapedTag = UIUtils.escapeTag(newTag);
			// escapedName is added to cv before the update, so both forms of the name are written
			// in one step.
			cv.put("escapedName",escapedTag);
		}
		
		
		resolver.update(TagTable.CONTENT_URI, cv, "key=?", new String[] {key});
		if(!TextUtils.isEmpty(newTag)){
			if(broadcastChange){
				tagChanged = true;
			}	
			newTagName = newTag;
			// Runs after the tag row is updated and replaces oldTag with newTag on the items
			// selected by scope and teamKey.
			ModelUtils.updateItemTags(resolver,oldTag,newTag,scope,teamKey);
		}
		
		JSONObject contentValues = new JSONObject();
    	try{    	    
    		contentValues.putOpt("name",cv.get("name")); 			
    		contentValues.putOpt("className",cv.get("className"));
    		contentValues.putOpt("sorting",cv.get("sorting"));
    		contentValues.putOpt("grouping",cv.get("grouping"));
    		// scope is taken from the bundle rather than from cv, so it is logged whether or not
    		// cv carries it.
    		contentValues.putOpt(SCOPE,scope);
    	}catch(JSONException jsonException){
    		//ignore it
    	}
    	ChangeHelper.logChange(resolver,"Tag",key,ancestorKey,"tagChange", contentValues, true);			
    	
    	if(tagChanged){
    		LogUtils.LOGV(logTag, "TAG CHANGED SENDING BROADCAST");
    		Intent intent = new Intent(CHANGED_TAG);
    		intent.putExtra(NEW_TAG, newTagName);
    		broadcastManager.sendBroadcast(intent);
    	}
		SyncUtils.syncAccount(activity,true,true);
		return true;
	}
	
	@Override
	public void onPostExecute(Boolean success) {
		
	}
}
