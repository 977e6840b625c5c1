/*
 * Toggles an item between done and not done, together with its subitems, on a background thread.
 * doInBackground decodes the item, loads its assignments, and then either restores a completed
 * item or calls handleItemComplete. handleItemComplete picks crossing (or uncrossing) or
 * completing, based on the archive flag and the account's settings_oneStep. Each path updates the
 * item and its descendants through recursive cursor walks, logs one "itemComplete" change, and
 * requests a sync. The resolver field is taken once in the constructor and is shared by every
 * helper.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.ChangeHelper;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateItemCompleteTask extends ManagedAsyncTask<Bundle, Void, Boolean> {

	public static final String logTag = LogUtils.makeLogTag(UpdateItemCompleteTask.class);
	
	//Parameters
	public static final String ITEM_OBJ = "itemObj";
	/**
	 * When ARCHIVE is true, the complete path is always used, whatever the one-step setting is.
	 */
	public static final String ARCHIVE = "archive";
	public static final String CONTENT_VALUES = "contentValues";
	
	public Activity activity;
	public ContentResolver resolver;
	
    public UpdateItemCompleteTask(FragmentActivity activity) {
        super(activity);
		this.activity = activity;
		this.resolver = activity.getContentResolver();
    }


	@Override
	public Boolean doInBackground(Bundle... params) {

		GQItem item = GQModel.fromJsonString(params[0].getString(ITEM_OBJ), GQItem.class);
		// Bundle.getBoolean returns false when ARCHIVE is absent.
		boolean archive = params[0].getBoolean(ARCHIVE);
		String ancestorKey = params[0].getString("ancestorKey");
		
		//Get item assignments
		item.assignList = ModelUtils.getItemAssignList(resolver, item.key);
		
		//A completed item is uncompleted and given a new position, otherwise it is completed or crossed
		if (item.completed) {
			uncompleteItem(item, ancestorKey);
		} else {
			handleItemComplete(item, archive, ancestorKey);
		}
		
		return true;
	}


	/**
	 * Completing sets completed, clears position and recurRule, and stamps dateCompleted. The same
	 * timestamp is then passed down, so the whole subtree shares one completion time.
	 */
	public final void markItemCompleted(GQItem item) {

		//Update completedDate
		String dateCompleted = ModelUtils.getUTCNow();

		ContentValues values = new ContentValues();
		values.put("completed", true);
		values.putNull("position");
		values.put("dateCompleted", dateCompleted);
		values.putNull("recurRule");
		String selection = "key=?";
		String[] selectionArgs = {item.key};
		resolver.update(ItemTable.CONTENT_URI, values, selection, selectionArgs);

		markSubItemsCompleted(item.key, dateCompleted);

	}


	/**
	 * Depth first: each child key from column 0 is updated and then its own children are processed
	 * before the next sibling. The recursion ends at items with no children. Unlike the top item,
	 * descendants keep their recurRule.
	 */
	public final void markSubItemsCompleted(String key, String completedDate) {
		//Mark all subitems as checked and remove from queue
		Cursor c = ModelUtils.getSubItemKeys(resolver, key, 1);
		
		ContentValues values = new ContentValues();
				
		while(c.moveToNext()) {
			String[] selectionArgs = {c.getString(0)};
			values.clear();
			values.put("completed", true);
			values.putNull("position");
			values.put("dateCompleted", completedDate );

			String selection = "key=?";
			resolver.update(ItemTable.CONTENT_URI, values, selection, selectionArgs);
			
			markSubItemsCompleted(selectionArgs[0], completedDate);
		}
		// Every recursion level opens its own cursor and closes it here after its loop.
		c.close();
		
	}


	/**
	 * Crossing sets crossed and dateCompleted and clears recurRule. It leaves completed and
	 * position unchanged, so a crossed item keeps its place.
	 */
	public final void markItemCrossed(GQItem item) {

		//Update completedDate
		String dateCompleted = ModelUtils.getUTCNow();

		ContentValues values = new ContentValues();
		values.put("crossed", true);
		values.put("dateCompleted", dateCompleted);
		values.putNull("recurRule");
		String selection = "key=?";
		String[] selectionArgs = {item.key};
		resolver.update(ItemTable.CONTENT_URI, values, selection, selectionArgs);

		markSubItemsCrossed(item.key, dateCompleted);

	}


	/**
	 * Works the same way as markSubItemsCrossed's completed counterpart, walking the subtree depth
	 * first with one shared timestamp and setting only crossed and dateCompleted.
	 */
	public final void markSubItemsCrossed(String key, String completedDate) {
		//Mark all subitems as crossed out
		Cursor c = ModelUtils.getSubItemKeys(resolver, key, 1);
		
		ContentValues values = new ContentValues();
				
		while(c.moveToNext()) {
			String[] selectionArgs = {c.getString(0)};
			values.clear();
			values.put("crossed", true);
			values.put("dateCompleted", completedDate );

			String selection = "key=?";
			resolver.update(ItemTable.CONTENT_URI, values, selection, selectionArgs);
			
			markSubItemsCrossed(selectionArgs[0], completedDate);
		}
		c.close();
		
	}


	public final void handleItemComplete(GQItem item, boolean archive, String ancestorKey) {
		JSONObject changeValues = new JSONObject();
		GQAccount currentAccount = WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());

		LogUtils.LOGV(logTag, "ONE STEP:" + currentAccount.settings_oneStep);
		
		//Unless archiving, the item is crossed out instead of completed when the one-step setting is "none",
		//or when it is "top" and the item is a subitem
		if (!archive && (TextUtils.equals(currentAccount.settings_oneStep, "none") || (TextUtils.equals(currentAccount.settings_oneStep, "top") && item.parentItemKey != null))){
			// On the cross path this works as a toggle: an item that is already crossed is
			// uncrossed instead.
			if (item.crossed) {
				uncrossItem(item);
				
				try {
					// completed and generateRepeating are sent as the strings "True" and "False",
					// while crossed is a JSON boolean.
					changeValues.putOpt("completed", "False");
					changeValues.putOpt("crossed", true);
					changeValues.putOpt("generateRepeating", "True");
				} catch (JSONException e) {
				}
				ChangeHelper.logChange(resolver, "Item", item.key, ancestorKey, "itemComplete", changeValues, true);
				
			} else {
				markItemCrossed(item);
				
				//logChange
				try {
					changeValues.putOpt("completed", "True");
					changeValues.putOpt("crossed", true);
					changeValues.putOpt("generateRepeating", "True");
				} catch (JSONException e) {
				}
				ChangeHelper.logChange(resolver, "Item", item.key, ancestorKey, "itemComplete", changeValues, true);
			}
			
			
		} else {
			// Completion is logged with crossed false, which tells the receiver this was a full
			// complete and not a cross-out.
			markItemCompleted(item);
				
			//logChange
			try {
				changeValues.putOpt("completed", "True");
				changeValues.putOpt("crossed", false);
				changeValues.putOpt("generateRepeating", "True");
			} catch (JSONException e) {
			}
			ChangeHelper.logChange(resolver, "Item", item.key, ancestorKey, "itemComplete", changeValues, true);

		}
		//Sync account
		SyncUtils.syncAccount(activity, true, true);
	}


	/**
	 * Restores the item and its ancestors and descendants to not done with fresh positions. The
	 * logged change omits generateRepeating.
	 */
	public final void uncompleteItem(GQItem item, String ancestorKey) {

		//move item to the end of the queue
		restoreItemPosition(item);
		
		//logChange
		JSONObject changeValues = new JSONObject();
		try {
			changeValues.putOpt("completed", "False");
			changeValues.putOpt("crossed", false);
		} catch (JSONException e) {
		}
		ChangeHelper.logChange(resolver, "Item", item.key, ancestorKey, "itemComplete", changeValues, true);
		
		//Sync account
		SyncUtils.syncAccount(activity, true, true);
	}


    /**
     * The current account is read once and passed to both recursions that compute positions.
     */
    public final void restoreItemPosition(GQItem item) {
    	GQAccount currentAccount = WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());
    	
    	restoreItemAndParents(item, currentAccount);
    	
    	restoreSubItems(item.key, currentAccount);
    }


    /**
     * Walks upward: the item and each ancestor in turn are set to not crossed and not completed,
     * with dateCompleted cleared and a new position. The walk stops when a fetched parent is null.
     */
    public final void restoreItemAndParents(GQItem item, GQAccount currentAccount) {
    	if (item == null)
    		return;
    	
    	//Get next position
    	GQItem pos = null;
    	// A top-level item takes its position from its queue key with mode 2, and a subitem takes
    	// its position from its parent key with mode 1.
    	if (item.parentItemKey == null) {
    		//Append to directly beneath queue 
    		pos = ModelUtils.getInsertPosition(resolver, currentAccount, item.queueKey, 2);
    	
    	} else {
    		pos = ModelUtils.getInsertPosition(resolver, currentAccount, item.parentItemKey, 1);
    	}
    	
		//move item's position to the end of the list
		String position = pos.position;
		
		//Mark item as uncompleted and change sequence
		ContentValues values = new ContentValues();
		values.put("crossed", false);
		values.put("completed", false);
		values.put("position", position);
		values.putNull("dateCompleted");
		String selection = "key=?";
		String[] selectionArgs = {item.key};
		resolver.update(ItemTable.CONTENT_URI, values, selection, selectionArgs);

		// For a top-level item this looks up a null key, and the recursion relies on the null
		// check above to end.
		GQItem parentItem = ModelUtils.getItem(resolver, item.parentItemKey);

		//loop thru all parents and restore
		restoreItemAndParents(parentItem, currentAccount);
    }

    
	/**
	 * Depth first over the subtree: each child is set to not done and given a position under its
	 * parent key, and then its own children are handled.
	 */
	public final void restoreSubItems(String key, GQAccount currentAccount) {

		//Mark all subitems as uncompleted and give them a new position
		Cursor c = ModelUtils.getSubItemKeys(resolver, key, 3);

		ContentValues values = new ContentValues();

		while(c.moveToNext()) {
			// The insert position is requested again on each pass, after the previous sibling's
			// update has been written.
			GQItem pos = ModelUtils.getInsertPosition(resolver, currentAccount, key, 1);

			//move item's position to the end of the list
			String position = pos.position;

			String[] selectionArgs = { c.getString(0) };
			values.clear();
			values.put("crossed", false);
			values.put("completed", false);
			values.put("position", position);
			values.putNull("dateCompleted");
			String selection = "key=?";
			resolver.update(ItemTable.CONTENT_URI, values, selection, selectionArgs);

			//Loop thru subitems recursively
			restoreSubItems(selectionArgs[0], currentAccount);
		}
		c.close();
	}
    
    
	/**
	 * Uncrossing touches only crossed and dateCompleted, on the item, all of its ancestors and its
	 * subtree. Positions are left as they are.
	 */
	public final void uncrossItem(GQItem item) {
		uncrossItemAndParents(item);
		uncrossSubItems(item.key);
	}


	/**
	 * The recursion climbs through parentItemKey and ends when the fetched parent is null.
	 */
	public final void uncrossItemAndParents(GQItem item) {
    	if (item == null)
    		return;
    	
		//Mark item as uncrossed
		ContentValues values = new ContentValues();
		values.put("crossed", false);
		values.putNull("dateCompleted");
		String selection = "key=?";
		String[] selectionArgs = {item.key};
		resolver.update(ItemTable.CONTENT_URI, values, selection, selectionArgs);

		//Get parent
		GQItem parentItem = ModelUtils.getItem(resolver, item.parentItemKey);

		//loop thru all parents and uncross
		uncrossItemAndParents(parentItem);
		
	}
    
    
	/**
	 * Mode 2 is used to select the child keys, and each child is uncrossed before its own children
	 * are handled.
	 */
	public final void uncrossSubItems(String key) {
		//Mark all crossed subitems as uncrossed
		Cursor c = ModelUtils.getSubItemKeys(resolver, key, 2);

		ContentValues values = new ContentValues();

		while(c.moveToNext()) {
			String[] selectionArgs = { c.getString(0) };
			values.clear();
			values.put("crossed", false);
			values.putNull("dateCompleted");
			String selection = "key=?";
			resolver.update(ItemTable.CONTENT_URI, values, selection, selectionArgs);

			//Loop thru subitems recursively
			uncrossSubItems(selectionArgs[0]);
		}
		c.close();
	}

	

}
