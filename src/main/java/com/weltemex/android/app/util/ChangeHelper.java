/*
 * Inserts a row into the change table through a ContentResolver for each entity edit that callers
 * report. The constants name the entity kinds and change kinds that callers pass as entityType and
 * changeType. logChange fills the row's columns, stamps it with the current UTC time and marks it
 * either "replaceable" or with a per-call unique value. When an account is given, the change table
 * URI is first passed through WelteMexProvider.setAccount.
 */
package com.weltemex.android.app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.weltemex.android.app.data.ChangeTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.models.GQAccount;

import org.json.JSONObject;

public class ChangeHelper {
	/**
	 * Values for the entityType column; the stored text is the string on the right, not the
	 * constant's name.
	 */
	public static final String QUEUE_ENTITY = "Queue";
	public static final String ITEM_ENTITY = "Item";
	public static final String ACCOUNT_ENTITY = "Account";
	public static final String TEAM_ENTITY = "Team";
	public static final String CATEGORY_ENTITY = "Category";
	public static final String TAG_ENTITY = "Tag";
	public static final String SMART_QUEUE_ENTITY = "SmartQueue";
	public static final String FRIENDSHIP_ENTITY = "Friendship";
	public static final String ASSIGNMENT_ENTITY = "Assignment";
	public static final String COMMENT_ENTITY = "Comment";
	public static final String SHARED_QUEUE_ENTITY = "SharedQueue";
	/**
	 * Same text as the ancestorKey column name that logChange writes.
	 */
	public static final String ANCESTOR_KEY = "ancestorKey";
	/**
	 * Values for the changeType column, stored as the right-hand string, so
	 * TYPE_ASSIGNMENT_COMMENT_CHANGE is stored as assignCommentChange.
	 */
	public static final String TYPE_ITEM_CHANGE = "itemChange";
	public static final String TYPE_ITEM_REORDER = "itemReorder";
	public static final String TYPE_ITEM_DELETE = "itemDelete";
	public static final String TYPE_ITEM_DELETE_FOREVER = "itemDeleteForever";
	public static final String TYPE_ITEM_COMPLETE = "itemComplete";
	public static final String TYPE_ITEM_RESTORE = "itemRestore";
	public static final String TYPE_NEW_ITEM = "newItem";
	public static final String TYPE_NEW_ASSIGNMENT = "newAssignment";
	public static final String TYPE_NEW_TEAM_QUEUE = "newTeamQueue";
	public static final String TYPE_NEW_COMMENT = "newComment";
	public static final String TYPE_COMMENT_CHANGE = "commentChange";
	public static final String TYPE_COMMENT_DELETE = "commentDelete";
	public static final String TYPE_ASSIGNMENT_COMMENT_CHANGE = "assignCommentChange";
	public static final String TYPE_ASSIGNMENT_COMPLETE = "assignComplete";
	public static final String TYPE_ASSIGNMENT_REMOVE = "assignRemove";
	public static final String TYPE_ASSIGNMENT_DELETE = "assignDelete";
	public static final String TYPE_QUEUE_CHANGE = "queueChange";
	public static final String TYPE_QUEUE_DELETE = "queueDelete";
	public static final String TYPE_TAG_CHANGE = "tagChange";
	public static final String TYPE_TAG_DELETE = "tagDelete";
	public static final String TYPE_NEW_TAG = "newTag";
	public static final String TYPE_TEAM_NAME_CHANGE = "teamNameChange";
	public static final String TYPE_CATEGORY_NAME_CHANGE = "categoryNameChange";
	public static final String TYPE_CATEGORY_REORDER = "categoryReorder";
	public static final String TYPE_CATEGORY_DELETE = "categoryDelete";
	public static final String TYPE_NEW_CATEGORY = "newCategory";
	public static final String TYPE_QUEUE_REORDER = "queueReorder";
	public static final String TYPE_TEAM_QUEUE_REORDER = "teamQueueReorder";
	public static final String TYPE_NEW_QUEUE = "newQueue";
	public static final String TYPE_SMART_QUEUE_CHANGE = "smartQueueChange";
	public static final String TYPE_SMART_QUEUE_DELETE = "smartQueueDelete";
	public static final String TYPE_FRIENDSHIP_CHANGE = "friendshipChange";
	public static final String TYPE_ACCOUNT_TEAM_REORDER = "accountTeamReorder";
	public static final String TYPE_FRIENDSHIP_REORDER = "friendshipReorder";
	/**
	 * Unlike most other change types, this value has no "Change" suffix; it is stored as settings.
	 */
	public static final String TYPE_SETTINGS_CHANGE = "settings";
	public static final String TYPE_SMART_QUEUE_REORDER = "smartQueueReorder";
	public static final String TYPE_SHARED_QUEUE_REORDER = "sharedQueueReorder";
	public static final String TYPE_ITEM_UPDATE_PARENT = "itemUpdateParent";
	public static final String TYPE_ITEM_ADD_ATTACHMENT = "itemAddAttachment";

	/**
	 * Passes a null account to the full overload, so the target URI is whatever
	 * WelteMexProvider.setAccount returns for null.
	 */
	public static Uri logChange(ContentResolver contentResolver, String entityType,
	                            String entityKey, String ancestorKey,
	                            String changeType, JSONObject changeValue, boolean replaceable) {
		return logChange(contentResolver, null, entityType, entityKey, ancestorKey, changeType, changeValue, replaceable);
	}

	/**
	 * Returns the URI that the provider's insert gives back. changeValue must not be null, because
	 * its toString is called to build the row.
	 */
	public static Uri logChange(ContentResolver contentResolver, GQAccount account, String entityType,
	                                 String entityKey, String ancestorKey,
	                                 String changeType, JSONObject changeValue, boolean replaceable) {
		ContentValues values = new ContentValues();
        values.put("entityType", entityType);
        values.put("entityKey", entityKey);
        values.put("ancestorKey", ancestorKey);
        values.put("changeType", changeType);
        // The JSON is stored as text, so readers of this column must parse it again.
        values.put("changeValue", changeValue.toString());
        values.put("createdStamp", ModelUtils.getUTCNowStamp());
		// Every replaceable change carries the same uniqueChange text, so this column cannot tell
		// replaceable rows apart.
		if (replaceable)
			values.put("uniqueChange", "replaceable");
		else {
			// Builds a per-call value from the time in milliseconds and a whole number from 0 to
			// 9999999. Because random is a double, a time of 123456 and a draw of 42 produce
			// "123456-42.0".
			long unixTime = System.currentTimeMillis();
			double random = Math.floor(Math.random() * 10000000);
			values.put("uniqueChange", unixTime + "-" + random);
		}
        // setAccount decides which account's change table receives the row before the insert runs.
        return contentResolver.insert(WelteMexProvider.setAccount(ChangeTable.CONTENT_URI, account), values);
	}

}
