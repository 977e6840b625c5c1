/*
 * Defines the SQLite view "queueview", one row per queue joined with its category, team,
 * accountteam, sharedqueue and friendship rows. The view adds an ordering key, a display container
 * name and a count of open top-level items. The alias constants must match the AS names in
 * onCreate. Queue columns come from QueueTable's qualified names. onUpgrade rebuilds the view only
 * for databases at version 8 or below.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class QueueView {
	public static final String LOG_TAG = LogUtils.makeLogTag(QueueView.class);
	
	public static final String TABLE_NAME = "queueview";
	
	public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("queueview").build();
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.queueview";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.queueview";

	/**
	 * Its buckets differ from ItemView's. Inbox queues get the fixed key '1_0000' and come first,
	 * then category (2), team (3), no friendship row order (4) and friendship (5). There is no
	 * owner bucket.
	 */
	public static final String GLOBAL_ROW_ORDER = "globalRowOrder";
	
	/**
	 * Is '' for an inbox queue with no sharedqueue row. Otherwise it is the category name, then
	 * the team name, then the queue's ownerEmail, taking the first that applies.
	 */
	public static final String CONTAINER_NAME = "containerName";
	
	/**
	 * Holds queue._id * 1000000000 + category._id. For example, queue 4 with category 2 gives
	 * 4000000002.
	 */
	public static final String COLUMN_ID = "_id";

	/**
	 * The "queue_" prefix keeps queue columns apart from joined columns with the same bare names,
	 * such as _id, key and name.
	 */
	public static final String QUEUE_COLUMN_ID = "queue__id"; 
	public static final String QUEUE_COLUMN_KEY = "queue_key";
	public static final String QUEUE_COLUMN_TEMP_KEY = "queue_tempKey";
	public static final String QUEUE_COLUMN_TEAM_KEY = "queue_teamKey";
	public static final String QUEUE_COLUMN_NAME = "queue_name";
	public static final String QUEUE_COLUMN_ROW_ORDER = "queue_rowOrder";
	public static final String QUEUE_COLUMN_CLASS_NAME = "queue_className";
	public static final String QUEUE_COLUMN_NOTES = "queue_notes";
	public static final String QUEUE_COLUMN_OWNER_ACCT_KEY = "queue_ownerAcctKey";
	public static final String QUEUE_COLUMN_OWNER_EMAIL = "queue_ownerEmail";
	public static final String QUEUE_COLUMN_INBOX = "queue_inbox";
	
	public static final String CATEGORY_COLUMN_ID = "category__id";
	public static final String CATEGORY_COLUMN_KEY = "category_key";
	public static final String CATEGORY_COLUMN_NAME = "category_name";
	public static final String CATEGORY_COLUMN_ROW_ORDER = "category_rowOrder";
	
	/**
	 * Counts items in this queue with completed = 0 and no parentItemKey, so subitems are
	 * excluded. ItemView's numOpen counts children instead.
	 */
	public static final String COLUMN_NUM_OPEN = "numOpen";
    
	public static final String TEAM_COLUMN_ID = "team__id";
	public static final String TEAM_COLUMN_KEY = "team_key";
	public static final String TEAM_COLUMN_NAME = "team_name";
    public static final String TEAM_COLUMN_DATE_CREATED = "team_dateCreated";
	public static final String TEAM_COLUMN_TAGS_LOCKED = "team_tagsLocked";
	public static final String TEAM_COLUMN_OWNER_ACCT_KEY = "team_ownerAcctKey";

	public static final String ACCOUNT_TEAM_COLUMN_ID = "accountteam__id";
	public static final String ACCOUNT_TEAM_COLUMN_KEY = "accountteam_key";
    public static final String ACCOUNT_TEAM_COLUMN_DATE_CREATED = "accountteam_dateCreated";
	public static final String ACCOUNT_TEAM_COLUMN_ROW_ORDER = "accountteam_rowOrder";
	public static final String ACCOUNT_TEAM_COLUMN_ACCESS = "accountteam_access";
	
	/**
	 * Is NULL when the queue has no sharedqueue row.
	 */
	public static final String SHARED_QUEUE_COLUMN_COLLABORATION = "sharedqueue_collaboration";
	
	/**
	 * Returns path segment 1 as text. It throws IndexOutOfBoundsException when the URI has fewer
	 * than two segments.
	 */
	public static String getId(Uri queueUri) {		
		return queueUri.getPathSegments().get(1);
	}
	
	/**
	 * In each CASE the first true WHEN wins, so an inbox queue that also has a category still gets
	 * '1_0000'. For category rowOrder 3 and queue rowOrder 12, padding gives '2_0003_0012'. Row
	 * orders above 9999 keep only their last four digits. The LEFT JOINs keep queues that have no
	 * category, team or share.
	 */
	public static void onCreate(SQLiteDatabase db) {
        // This view joins each queue with its category, team and sharing
        // data. It creates a composite globalRowOrder column to order the
        // queues and to group the queues by account and by owner.
		
		String sql = "CREATE VIEW " + TABLE_NAME + " AS " +
    		
            	// Create an index column to create a composite key using queue id and
            	// category id together
            	"SELECT " + 
            	"( " + QueueTable.FULL_COLUMN_ID + " * 1000000000) + category._id AS " + COLUMN_ID + ", " +
            	// Create the global row ordering used to order and group the queues
            	"CASE " +
            		"WHEN " + QueueTable.FULL_COLUMN_INBOX + " = 1 THEN " + 
            			"'1_0000' " + 
            	    	"WHEN category.rowOrder IS NOT NULL THEN " +
            	        	"'2_' || substr('0000' || category.rowOrder, -4, 4) || " +
            	        		"'_' || substr('0000' || " + QueueTable.FULL_COLUMN_ROW_ORDER + ", -4, 4) " +
            	    	"WHEN accountteam.rowOrder IS NOT NULL THEN " +
            	        	"'3_' || substr('0000' || accountteam.rowOrder, -4, 4) || " +
            	        		"'_' || substr('0000' || " + QueueTable.FULL_COLUMN_ROW_ORDER + ", -4, 4) " +
            	    	"WHEN friendship.rowOrder IS NULL THEN " +
            	        	"'4_' || " + QueueTable.FULL_COLUMN_KEY + " || substr('0000' || " + QueueTable.FULL_COLUMN_ROW_ORDER + ", -4, 4) " +
            	    	"ELSE " +
            	        	"'5_' || substr('0000' || friendship.rowOrder, -4, 4) || " +
            	        		"'_' || substr('0000' || sharedqueue.rowOrder, -4, 4) " +
            	        "END AS " + GLOBAL_ROW_ORDER + ", " +

                "CASE " +
	            	"WHEN " + QueueTable.FULL_COLUMN_INBOX + " = 1 AND " + 
	            			"sharedqueue.key IS NULL THEN '' " + 
	            	"WHEN category.key IS NOT NULL THEN category.name " + 
                    "WHEN team.name IS NOT NULL THEN team.name " +
                    "ELSE " + QueueTable.COLUMN_OWNER_EMAIL + " " + 
                "END AS " + CONTAINER_NAME + ", " +
            		
				QueueTable.FULL_COLUMN_ID + " AS " + QUEUE_COLUMN_ID + ", " +
				QueueTable.FULL_COLUMN_KEY + " AS " + QUEUE_COLUMN_KEY + ", " +
				QueueTable.FULL_COLUMN_TEAM_KEY + " AS " + QUEUE_COLUMN_TEAM_KEY + ", " +
				QueueTable.FULL_COLUMN_TEMP_KEY + " AS " + QUEUE_COLUMN_TEMP_KEY + ", " +
				QueueTable.FULL_COLUMN_NAME + " AS " + QUEUE_COLUMN_NAME + ", " +
				QueueTable.FULL_COLUMN_ROW_ORDER + " AS " + QUEUE_COLUMN_ROW_ORDER + ", " +
				QueueTable.FULL_COLUMN_CLASS_NAME + " AS " + QUEUE_COLUMN_CLASS_NAME + ", " +
				QueueTable.FULL_COLUMN_NOTES + " AS " + QUEUE_COLUMN_NOTES + ", " +
				QueueTable.FULL_COLUMN_OWNER_ACCT_KEY + " AS " + QUEUE_COLUMN_OWNER_ACCT_KEY + ", " +
                QueueTable.FULL_COLUMN_OWNER_EMAIL + " AS " + QUEUE_COLUMN_OWNER_EMAIL + ", " +
            	QueueTable.FULL_COLUMN_INBOX + " AS " + QUEUE_COLUMN_INBOX + ", " +
            	
            	"(SELECT COUNT(*) FROM item" + 
            		" WHERE item.queueKey = " + QueueTable.FULL_COLUMN_KEY +
            		" AND completed = 0" +
            		" AND parentItemKey IS NULL) AS " + COLUMN_NUM_OPEN + ", " +
            			
            	"category._id AS " + CATEGORY_COLUMN_ID + ", " +
            	"category.key AS " + CATEGORY_COLUMN_KEY + ", " +
            	"category.name AS " + CATEGORY_COLUMN_NAME + ", " +
            	"category.rowOrder AS " + CATEGORY_COLUMN_ROW_ORDER + ", " +
            	
            	"sharedqueue.collaboration AS " + SHARED_QUEUE_COLUMN_COLLABORATION + ", " + 
            	
            	"team._id AS " + TEAM_COLUMN_ID + ", " +
            	"team.key AS " + TEAM_COLUMN_KEY + ", " +
            	"team.dateCreated AS " + TEAM_COLUMN_DATE_CREATED + ", " +
            	"team.name AS " + TEAM_COLUMN_NAME + ", " +
            	"team.ownerAcctKey AS " + TEAM_COLUMN_OWNER_ACCT_KEY + ", " +
            	"team.tagsLocked AS " + TEAM_COLUMN_TAGS_LOCKED + ", " + 
            	
            	"accountteam._id AS " + ACCOUNT_TEAM_COLUMN_ID + ", " +
            	"accountteam.key AS " + ACCOUNT_TEAM_COLUMN_KEY + ", " +
            	"accountteam.dateCreated AS " + ACCOUNT_TEAM_COLUMN_DATE_CREATED + ", " +
            	"accountteam.access AS " + ACCOUNT_TEAM_COLUMN_ACCESS + ", " + 
            	"accountteam.rowOrder AS " + ACCOUNT_TEAM_COLUMN_ROW_ORDER + " " + 
        	"FROM " + QueueTable.TABLE_NAME + " " +
        		"LEFT JOIN category " +
    				"ON (" + QueueTable.FULL_COLUMN_CATEGORY_KEY + " = category.key) " +
            	"LEFT JOIN team " +
            		"ON (" + QueueTable.FULL_COLUMN_TEAM_KEY + " = team.key) " +
        		"LEFT JOIN accountteam " +
        			"ON (" + QueueTable.FULL_COLUMN_TEAM_KEY + " = accountteam.teamKey)  " + 
    			"LEFT JOIN sharedqueue " +
    				"ON (" + QueueTable.FULL_COLUMN_KEY + " = sharedqueue.queueKey) " +
    			"LEFT JOIN friendship " +
    				"ON (friendship.key = sharedqueue.friendshipKey) ";
		// SQLiteDatabase.execSQL throws SQLException if the view already exists or the SQL fails.
		db.execSQL(sql);
	}
	
	/**
	 * Unlike ItemView, the view is rebuilt only when oldVersion is 8 or below. Later upgrades
	 * leave the existing definition in place, so a change to onCreate needs a matching condition
	 * here.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.LOGI(LOG_TAG, "Upgrading view " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion + ".");

		if (oldVersion <= 8 ) {
        	String sql = 
				"DROP VIEW IF EXISTS " + TABLE_NAME;
        	db.execSQL(sql);
			
			onCreate(db);
		}
	}
}
