/*
 * Defines the "queue" table, its index and its column names, in bare and "queue."-qualified forms.
 * The qualified forms are used by join SQL such as ItemView and QueueView, where several joined
 * tables share column names. onCreate builds the current schema. onUpgrade adds the teamKey column
 * and its index to databases at version 8 or below.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class QueueTable {
	public static final String LOG_TAG = LogUtils.makeLogTag(QueueTable.class);
	
	public static final String TABLE_NAME = "queue";
	
	public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("queues").build();
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.queues";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.queues";
	
	/**
	 * Indexes teamKey, the column both views use to join queues to team and accountteam. onUpgrade
	 * refers to it by the literal name, so a rename must change both places.
	 */
	public static final String INDEX_NAME_1 = "QueueTableIndex1";
	
	public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_TEMP_KEY = "tempKey";
    public static final String COLUMN_CATEGORY_KEY = "categoryKey";
    public static final String COLUMN_TEAM_KEY = "teamKey";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ROW_ORDER = "rowOrder";
    public static final String COLUMN_CLASS_NAME = "className";
    public static final String COLUMN_NOTES = "notes";
    public static final String COLUMN_OWNER_ACCT_KEY = "ownerAcctKey";
    public static final String COLUMN_OWNER_EMAIL = "ownerEmail";
    public static final String COLUMN_INBOX = "inbox";
    
    /**
     * Qualifying with the table name lets join queries name queue columns without ambiguity, since
     * item, team and category also have key and _id.
     */
    public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;
    public static final String FULL_COLUMN_KEY = TABLE_NAME + "." + COLUMN_KEY;
    public static final String FULL_COLUMN_TEMP_KEY = TABLE_NAME + "." + COLUMN_TEMP_KEY;
    public static final String FULL_COLUMN_CATEGORY_KEY = TABLE_NAME + "." + COLUMN_CATEGORY_KEY;
    public static final String FULL_COLUMN_TEAM_KEY = TABLE_NAME + "." + COLUMN_TEAM_KEY;
    public static final String FULL_COLUMN_NAME = TABLE_NAME + "." + COLUMN_NAME;
    public static final String FULL_COLUMN_ROW_ORDER = TABLE_NAME + "." + COLUMN_ROW_ORDER;
    public static final String FULL_COLUMN_CLASS_NAME = TABLE_NAME + "." + COLUMN_CLASS_NAME;
    public static final String FULL_COLUMN_NOTES = TABLE_NAME + "." + COLUMN_NOTES;
    public static final String FULL_COLUMN_OWNER_ACCT_KEY = TABLE_NAME + "." + COLUMN_OWNER_ACCT_KEY;
    public static final String FULL_COLUMN_OWNER_EMAIL = TABLE_NAME + "." + COLUMN_OWNER_EMAIL;
    public static final String FULL_COLUMN_INBOX = TABLE_NAME + "." + COLUMN_INBOX;
    
	
	/**
	 * Returns path segment 1 as text, so .../queues/5 yields "5". It throws
	 * IndexOutOfBoundsException when the URI has fewer than two segments.
	 */
	public static String getId(Uri queueUri) {		
		return queueUri.getPathSegments().get(1);
	}
	
	/**
	 * key and tempKey are each UNIQUE ON CONFLICT REPLACE, so inserting a duplicate deletes the
	 * old row and inserts the new one, which gets a fresh _id. NULL values never conflict, so many
	 * rows may lack a tempKey.
	 */
	public static void onCreate(SQLiteDatabase db) {
		String sql =  
			"CREATE TABLE " + TABLE_NAME + " (" +
				COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    			COLUMN_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, " +
				COLUMN_TEMP_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, " + 
    			COLUMN_CATEGORY_KEY + " TEXT, " +
   			    COLUMN_TEAM_KEY + " TEXT, " +
    			COLUMN_NAME + " TEXT, " +
    			COLUMN_ROW_ORDER + " INTEGER, " +
    			COLUMN_CLASS_NAME + " TEXT, " +
    			COLUMN_NOTES + " TEXT, " +
    			COLUMN_OWNER_ACCT_KEY + " TEXT, " + 
    			COLUMN_OWNER_EMAIL + " TEXT, " + 
    			COLUMN_INBOX + " INTEGER " + 
    		")";
		db.execSQL(sql);
		
		sql =  
			"CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" + COLUMN_TEAM_KEY + ")";
		// The index is created after the table because it needs the teamKey column to exist.
		db.execSQL(sql);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion + ".");
        
        // Only databases at version 8 or below run this block. ALTER TABLE ADD COLUMN fails if the
        // column already exists, so the block must not run for newer schemas.
        if (oldVersion <= 8) {
        	String sql = 
    			"ALTER TABLE " + TABLE_NAME + 
				" ADD COLUMN " + COLUMN_TEAM_KEY + "  TEXT";
        	db.execSQL(sql);

			sql =  
				"DROP INDEX IF EXISTS QueueTableIndex1";
			// Dropping with IF EXISTS lets the following CREATE INDEX succeed whether or not an
			// index of that name is present.
			db.execSQL(sql);
			sql =  
				"CREATE INDEX QueueTableIndex1 ON " + TABLE_NAME + "(" + COLUMN_TEAM_KEY + ")";
			db.execSQL(sql);
        }
	}
}
