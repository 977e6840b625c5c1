/*
 * Defines the SQLite view "itemview" and the column names its rows are read by. Each item row is
 * joined with its parent item, queue, category, team, accountteam, sharedqueue and friendship
 * rows, and derived columns for ordering, grouping, counts and permissions are added. The alias
 * constants match the AS names in onCreate, so a change to one must be made in the other. Queue
 * columns come from QueueTable's constants, so this view follows that table's naming. onUpgrade
 * drops the view and calls onCreate to rebuild it.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class ItemView {
	public static final String LOG_TAG = LogUtils.makeLogTag(ItemView.class);
	
	public static final String TABLE_NAME = "itemview";
	
	/**
	 * Item URIs built under this path carry the row id as path segment 1, which is what getId
	 * reads.
	 */
	public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("itemview").build();
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.itemview";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.itemview";
	
	/**
	 * Text key whose first character picks a bucket: 1 for queues with a category row order, 2 for
	 * items with owner = 1, 3 for team queues with an accountteam row order, 4 when there is no
	 * friendship row order, and 5 otherwise. Row orders are zero-padded to four digits, so string
	 * order matches numeric order for values up to 9999.
	 */
	public static final String GLOBAL_ROW_ORDER = "globalRowOrder";
	
	/**
	 * Written into both tag columns in place of an empty tag list '[]'. As the highest BMP code
	 * point, it compares after typical tag text under SQLite's default binary collation.
	 */
	public static final String TAG_SENTINEL = "\uffff";
	
	/**
	 * Written into the date grouping and sorting columns in place of a NULL or empty date. A
	 * string of nines compares after date text whose first digit is lower than 9.
	 */
	public static final String DATE_SENTINEL = "999999999999999";
	
	/**
	 * Holds the text of the first tag, or the sentinel for '[]'. For tags '["work","home"]',
	 * SUBSTR(tags, 3) is 'work","home"]' and the first '"' is at position 5, so SUBSTR(..., 1, 4)
	 * gives 'work'.
	 */
	public static final String COLUMN_TAGS_GROUPING = "tagsGrouping";

	/**
	 * Holds the whole tags text, or the sentinel when the list is '[]', so untagged items sort
	 * together.
	 */
	public static final String COLUMN_TAGS_SORTING = "tagsSorting";

	/**
	 * Holds the first ten characters of dueDate, so "YYYY-MM-DDThh:mm" becomes "YYYY-MM-DD" and
	 * items due on one day group together. NULL and '' both map to the sentinel.
	 */
	public static final String COLUMN_DUE_DATE_GROUPING = "dueDateGrouping";

	/**
	 * Holds the full dueDate text, so items within one day also order by time. NULL and '' map to
	 * the sentinel.
	 */
	public static final String COLUMN_DUE_DATE_SORTING = "dueDateSorting";

	/**
	 * Holds dateTrashed after datetime(..., 'localtime'), cut to its first ten characters, so
	 * grouping is by the device's local day rather than the stored value's day.
	 */
	public static final String COLUMN_DATE_TRASHED_GROUPING = "dateTrashedGrouping";

	/**
	 * Filled by a scalar subquery on assignment that matches the item key and this row's account
	 * as assignee. It is NULL when no assignment row matches.
	 */
	public static final String COLUMN_ASSIGNMENT_OWNER_KEY = "assignmentOwnerKey";
	
	/**
	 * Counts child items whose parentItemKey equals this item's key and whose completed is 0. It
	 * is 0 when there are none.
	 */
	public static final String COLUMN_NUM_OPEN = "numOpen";

	/**
	 * Counts children with completed = 1. Children with any other completed value are counted in
	 * neither count.
	 */
	public static final String COLUMN_NUM_COMPLETED = "numCompleted";

	/**
	 * Is 1 only when the queue has no sharedqueue collaboration value, the owner account differs
	 * from the item's account, and the item has no team. A NULL ownerAcctKey makes the != test
	 * NULL, so the value falls to 0.
	 */
	public static final String COLUMN_ASSIGNMENT_ONLY = "assignmentOnly";
	
	/**
	 * Is 1 when the item's owner account is its own account. Otherwise it takes
	 * sharedqueue.collaboration, or 0 when no shared row supplies it.
	 */
	public static final String COLUMN_EDITING_ALLOWED = "editingAllowed";


	/**
	 * Holds item._id * 1000000000 + queue._id. For example, item 3 in queue 7 gives 3000000007.
	 * The pair stays distinct while queue ids are below 1000000000.
	 */
	public static final String COLUMN_ID = "_id";

	/**
	 * The "item_" prefix keeps item columns apart from joined columns with the same bare names,
	 * such as key and _id in the queue, team and parent tables.
	 */
	public static final String ITEM_COLUMN_ID = "item__id"; 
	public static final String ITEM_COLUMN_KEY = "item_key";
	public static final String ITEM_COLUMN_TEMP_KEY = "item_tempKey";
	public static final String ITEM_COLUMN_ACCOUNT_KEY = "item_accountKey";
	public static final String ITEM_COLUMN_TEAM_KEY = "item_teamKey";
	public static final String ITEM_COLUMN_QUEUE_KEY = "item_queueKey";
	public static final String ITEM_COLUMN_DESCRIPTION = "item_description";
	public static final String ITEM_COLUMN_NOTES = "item_notes";
	public static final String ITEM_COLUMN_PARENT_ITEM_KEY = "item_parentItemKey";
	public static final String ITEM_COLUMN_DUE_DATE = "item_dueDate";
	public static final String ITEM_COLUMN_DUE_TIME = "item_dueTime";
	public static final String ITEM_COLUMN_REMINDER_AMOUNT = "item_reminderAmount";
	public static final String ITEM_COLUMN_REMINDER_TYPE = "item_reminderType";
	public static final String ITEM_COLUMN_DATE_CREATED = "item_dateCreated";
	public static final String ITEM_COLUMN_COMPLETED = "item_completed";
	public static final String ITEM_COLUMN_DATE_COMPLETED = "item_dateCompleted";
	public static final String ITEM_COLUMN_OWNER = "item_owner";
	public static final String ITEM_COLUMN_OWNER_ACCT_KEY = "item_ownerAcctKey";
	public static final String ITEM_COLUMN_OWNER_EMAIL = "item_ownerEmail";
	public static final String ITEM_COLUMN_POSITION = "item_position";
	public static final String ITEM_COLUMN_DURATION = "item_duration";
	public static final String ITEM_COLUMN_CROSSED = "item_crossed";
	public static final String ITEM_COLUMN_TAGS = "item_tags";
	public static final String ITEM_COLUMN_RECUR_RULE = "item_recurRule";
	public static final String ITEM_COLUMN_ATTACHMENTS = "item_attachments";
	public static final String ITEM_COLUMN_NUM_COMMENTS = "item_numComments";
	public static final String ITEM_COLUMN_RESTORE_QUEUE_KEY = "item_restoreQueueKey";
	public static final String ITEM_COLUMN_RESTORE_PARENT_ITEM_KEY = "item_restoreParentItemKey";
	public static final String ITEM_COLUMN_TRASHED = "item_trashed";
	public static final String ITEM_COLUMN_DATE_TRASHED = "item_dateTrashed";
	public static final String ITEM_COLUMN_TRASH_UNAUTHORIZED = "item_trashUnauthorized";
	
	
	/**
	 * Comes from accountteam, matched on the queue's teamKey. It is NULL for queues with no team
	 * or no accountteam row.
	 */
	public static final String ACCOUNT_TEAM_COLUMN_KEY = "accountteam_key";
	public static final String ACCOUNT_TEAM_COLUMN_ROW_ORDER = "accountteam_rowOrder";
	public static final String ACCOUNT_TEAM_COLUMN_ACCESS = "accountteam_access";
	
	public static final String TEAM_COLUMN_KEY = "team_key";
	public static final String TEAM_COLUMN_NAME = "team_name";
	public static final String TEAM_COLUMN_TAGS_LOCKED = "team_tagsLocked";
	
	/**
	 * Is the description of the item whose key equals this item's parentItemKey. It is NULL for
	 * top-level items.
	 */
	public static final String PARENT_COLUMN_DESCRIPTION = "parent_description";
	
	/**
	 * Is the alias for the self-join of the item table. Without it, the parent's columns could not
	 * be told apart from the child's.
	 */
	public static final String PARENT_ITEM_TABLE = "parent";
	
	/**
	 * Comes from category, matched through the queue's categoryKey rather than any item column.
	 */
	public static final String CATEGORY_COLUMN_KEY = "category_key";
	public static final String CATEGORY_COLUMN_NAME = "category_name";
	
    /**
     * Is taken from QueueTable's table-qualified names, so these aliases follow that table's
     * column names.
     */
    public static final String QUEUE_COLUMN_KEY = "queue_key";
    public static final String QUEUE_COLUMN_NAME = "queue_name";
	public static final String QUEUE_COLUMN_ROW_ORDER = "queue_rowOrder";
	public static final String QUEUE_COLUMN_CLASS_NAME = "queue_className";
	
	public static String getId(Uri itemUri) {		
		return itemUri.getPathSegments().get(1);
	}
	
	/**
	 * Every join is a LEFT JOIN, so each item appears even without a parent, queue, category, team
	 * or share, with those columns NULL. In each CASE the first true WHEN wins, so a category row
	 * order outranks owner = 1. For category rowOrder 2 and queue rowOrder 15, substr('0000' ||
	 * 15, -4, 4) gives '0015' and the key is '1_0002_0015'. Row orders above 9999 keep only their
	 * last four digits. Bucket 4 puts the queue key straight before the padded order, with no
	 * separator.
	 */
	public static void onCreate(SQLiteDatabase db) {
        // This view joins items with their parent item, queue, category, team
        // and sharing data. It creates a composite globalRowOrder column to
        // order the queues and to group the queues by account and by owner.
		
		String sql = "CREATE VIEW " + TABLE_NAME + " AS " +
    		
            	// Create an index column to create a composite key using item id and
            	// queue id together
            	"SELECT " + 
            	"( item._id * 1000000000) + " + QueueTable.FULL_COLUMN_ID + " AS " + COLUMN_ID + ", " +
            	// Create the global row ordering used to order and group the queues
            	"CASE " +
            	    "WHEN category.rowOrder IS NOT NULL THEN " +
            	        "'1_' || substr('0000' || category.rowOrder, -4, 4) || " +
            	        	"'_' || substr('0000' || " + QueueTable.FULL_COLUMN_ROW_ORDER + ", -4, 4) " +
            	    "WHEN item.owner = 1 THEN " +
            		    "'2_' || substr('0000' || " + QueueTable.FULL_COLUMN_ROW_ORDER + ", -4, 4) " +
            	    "WHEN accountteam.rowOrder IS NOT NULL THEN " +
            	        "'3_' || substr('0000' || accountteam.rowOrder, -4, 4) || " +
            	        	"'_' || substr('0000' || " + QueueTable.FULL_COLUMN_ROW_ORDER + ", -4, 4) " +
            	    "WHEN friendship.rowOrder IS NULL THEN " +
            	        "'4_' || " + QueueTable.FULL_COLUMN_KEY + " || substr('0000' || " + QueueTable.FULL_COLUMN_ROW_ORDER + ", -4, 4) " +
            	    "ELSE " +
            	        "'5_' || substr('0000' || friendship.rowOrder, -4, 4) || " +
            	        	"'_' || substr('0000' || sharedqueue.rowOrder, -4, 4) " +
            	        "END AS " + GLOBAL_ROW_ORDER + ", " +

            	"item._id AS " + ITEM_COLUMN_ID + ", " +
            	"item.key AS " + ITEM_COLUMN_KEY + ", " +
            	"item.tempKey AS " + ITEM_COLUMN_TEMP_KEY + ", " +
            	"item.accountKey AS " + ITEM_COLUMN_ACCOUNT_KEY + ", " +
            	"item.teamKey AS " + ITEM_COLUMN_TEAM_KEY + ", " +
            	"item.description AS " + ITEM_COLUMN_DESCRIPTION + ", " +
            	"item.queueKey AS " + ITEM_COLUMN_QUEUE_KEY + ", " +
            	"item.notes AS " + ITEM_COLUMN_NOTES + ", " +
            	"item.dueDate AS " + ITEM_COLUMN_DUE_DATE + ", " +
            	"item.dueTime AS " + ITEM_COLUMN_DUE_TIME + ", " +
            	"item.reminderAmount AS " + ITEM_COLUMN_REMINDER_AMOUNT + ", " +
            	"item.reminderType AS " + ITEM_COLUMN_REMINDER_TYPE + ", " +
            	"item.dateCreated AS " + ITEM_COLUMN_DATE_CREATED + ", " +
            	"item.completed AS " + ITEM_COLUMN_COMPLETED + ", " +
            	"item.dateCompleted AS " + ITEM_COLUMN_DATE_COMPLETED + ", " +
            	"item.parentItemKey AS " + ITEM_COLUMN_PARENT_ITEM_KEY + ", " +
            	"item.owner AS " + ITEM_COLUMN_OWNER + ", " +
            	"item.ownerAcctKey AS " + ITEM_COLUMN_OWNER_ACCT_KEY + ", " +
            	"item.ownerEmail AS " + ITEM_COLUMN_OWNER_EMAIL + ", " +
            	"item.position AS " + ITEM_COLUMN_POSITION + ", " +
            	"item.duration AS " + ITEM_COLUMN_DURATION + ", " +
            	"item.crossed AS " + ITEM_COLUMN_CROSSED + ", " +
            	"item.tags AS " + ITEM_COLUMN_TAGS + ", " +
            	"item.recurRule AS " + ITEM_COLUMN_RECUR_RULE + ", " +
            	"item.attachments AS " + ITEM_COLUMN_ATTACHMENTS + ", " +
            	"item.numComments AS " + ITEM_COLUMN_NUM_COMMENTS + ", " +
            	"item.restoreQueueKey AS " + ITEM_COLUMN_RESTORE_QUEUE_KEY + ", " +
            	"item.restoreParentItemKey AS " + ITEM_COLUMN_RESTORE_PARENT_ITEM_KEY + ", " +
            	"item.trashed AS " + ITEM_COLUMN_TRASHED + ", " +
            	"item.dateTrashed AS " + ITEM_COLUMN_DATE_TRASHED + ", " +
            	"item.trashUnauthorized AS " + ITEM_COLUMN_TRASH_UNAUTHORIZED + ", " +

                "CASE " +
                    "WHEN item.tags = '[]' THEN '" + TAG_SENTINEL + "' " +
                    "ELSE item.tags " +
                "END AS " + COLUMN_TAGS_SORTING + ", " +
            	
                "CASE " +
                    "WHEN item.tags = '[]' THEN '" + TAG_SENTINEL + "' " +
                    "ELSE SUBSTR(" +
                    	"SUBSTR(item.tags, 3), " +
                    	"1, " +
                    	"INSTR((SUBSTR(item.tags, 3)), '\"') - 1) " +
                "END AS " + COLUMN_TAGS_GROUPING + ", " +
            	
                "CASE " +
                	"WHEN item.dueDate IS NULL THEN '" + DATE_SENTINEL + "' " +
                	"WHEN item.dueDate = '' THEN '" + DATE_SENTINEL + "' " +
                	"ELSE substr(item.dueDate, 1, 10) " +
                "END AS " + COLUMN_DUE_DATE_GROUPING + ", " +
            	
                "CASE " +
            		"WHEN item.dueDate IS NULL THEN '" + DATE_SENTINEL + "' " +
                	"WHEN item.dueDate = '' THEN '" + DATE_SENTINEL + "' " +
                	"ELSE item.dueDate " +
                "END AS " + COLUMN_DUE_DATE_SORTING + ", " +

                "CASE " +
            		"WHEN item.dateTrashed IS NULL THEN '" + DATE_SENTINEL + "' " +
                	"WHEN item.dateTrashed = '' THEN '" + DATE_SENTINEL + "' " +
                	"ELSE substr(datetime(item.dateTrashed, 'localtime'), 1, 10) " +
                	
                "END AS " + COLUMN_DATE_TRASHED_GROUPING + ", " +

            	// Determine if the editing is allowed and if the assignment indicator is used
                "CASE " + 
            		"WHEN item.ownerAcctKey = item.accountKey THEN 1  " + 
                	"WHEN sharedqueue.collaboration IS NULL THEN 0  " + 
                	"ELSE sharedqueue.collaboration " + 
                "END AS " + COLUMN_EDITING_ALLOWED + ", " +

                "CASE " + 
                   	"WHEN sharedqueue.collaboration IS NULL AND " +
            			"item.ownerAcctKey != item.accountKey AND " + 
                   		"item.teamKey IS NULL " +
                    "THEN 1 ELSE 0 " +
                "END AS " + COLUMN_ASSIGNMENT_ONLY + ", " +
                
                "parent.description AS " + PARENT_COLUMN_DESCRIPTION + ", " +
                
            	"(SELECT COUNT(*) FROM item AS item1 " + 
            		" WHERE item1.parentItemKey = item.key" +
            		" AND item1.completed = 0) AS " + COLUMN_NUM_OPEN + ", " +

            	"(SELECT COUNT(*) FROM item AS item2 " + 
            		" WHERE item2.parentItemKey = item.key" +
            		" AND item2.completed = 1) AS " + COLUMN_NUM_COMPLETED + ", " +

            	"(SELECT ownerAcctKey FROM assignment WHERE " +
            		"itemKey = item.key AND " +
            		"assigneeAcctKey = item.accountKey) AS " + COLUMN_ASSIGNMENT_OWNER_KEY + ", " +
            	
            	"team.key AS " + TEAM_COLUMN_KEY + ", " +
            	"team.name AS " + TEAM_COLUMN_NAME + ", " +
            	"team.tagsLocked AS " + TEAM_COLUMN_TAGS_LOCKED + ", " + 
            	
            	"accountteam.key AS " + ACCOUNT_TEAM_COLUMN_KEY + ", " +
            	"accountteam.rowOrder AS " + ACCOUNT_TEAM_COLUMN_ROW_ORDER + ", " + 
            	"accountteam.access AS " + ACCOUNT_TEAM_COLUMN_ACCESS + ", " + 

            	"category.key AS " + CATEGORY_COLUMN_KEY + ", " +
            	"category.name AS " + CATEGORY_COLUMN_NAME + ", " + 

            	QueueTable.FULL_COLUMN_KEY + " AS " + QUEUE_COLUMN_KEY + ", " +
            	QueueTable.FULL_COLUMN_NAME + " AS " + QUEUE_COLUMN_NAME + ", " + 
            	QueueTable.FULL_COLUMN_ROW_ORDER + " AS " + QUEUE_COLUMN_ROW_ORDER + ", " + 
            	QueueTable.FULL_COLUMN_CLASS_NAME + " AS " + QUEUE_COLUMN_CLASS_NAME + " " +
        	"FROM item " +
        		"LEFT JOIN item AS " + PARENT_ITEM_TABLE + " " +
    				"ON ( parent.key = item.parentItemKey)  " +
        		"LEFT JOIN " + QueueTable.TABLE_NAME + " " +
        			"ON (item.queueKey = " + QueueTable.FULL_COLUMN_KEY + ")  " +
        		"LEFT JOIN category " +
    				"ON (" + QueueTable.FULL_COLUMN_CATEGORY_KEY + " = category.key)  " +
        		"LEFT JOIN team " +
        			"ON (" + QueueTable.FULL_COLUMN_TEAM_KEY + " = team.key)  " +
        		"LEFT JOIN accountteam " +
        			"ON (" + QueueTable.FULL_COLUMN_TEAM_KEY + " = accountteam.teamKey)  " + 
        		"LEFT JOIN sharedqueue " +
        			"ON (item.queueKey = sharedqueue.queueKey)  " +
        		"LEFT JOIN friendship " +
        			"ON (friendship.key = sharedqueue.friendshipKey) ";
		// The whole view is one statement. SQLiteDatabase.execSQL throws SQLException if it fails,
		// for example when the view already exists.
		db.execSQL(sql);
	}
	
	/**
	 * Rebuilds the view on every upgrade, whatever the version numbers, so the stored definition
	 * always matches onCreate.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.LOGI(LOG_TAG, "Upgrading view " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion + ".");
		
		// The view must be dropped first because CREATE VIEW fails when the name exists. IF EXISTS
		// keeps this from failing when the view is absent.
		db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME);
		
		onCreate(db);
	}
}
