/*
 * Defines the schema and names for the sharedqueue table, where each row ties a queue key to a
 * friendship key with a collaboration value and a row order. onCreate builds the table and an
 * index on queueKey. onUpgrade rebuilds that index for databases from version 4 or earlier.
 * SharedQueueView joins this table to queue and friendship through these two key columns.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class SharedQueueTable {
    public static final String LOG_TAG = LogUtils.makeLogTag(SharedQueueTable.class);

    public static final String TABLE_NAME = "sharedqueue";    

    /** Row id column. */
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_KEY = "key";
    
    public static final String COLUMN_TEMP_KEY = "tempKey";
    
    public static final String COLUMN_FRIENDSHIP_KEY = "friendshipKey";
    
    public static final String COLUMN_QUEUE_KEY = "queueKey"; 

    public static final String COLUMN_COLLABORATION = "collaboration";
    
    public static final String COLUMN_ROW_ORDER = "rowOrder";    

    public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;

    public static final String FULL_COLUMN_KEY = TABLE_NAME + "." + COLUMN_KEY;    

    public static final String FULL_COLUMN_TEMP_KEY = TABLE_NAME + "." + COLUMN_TEMP_KEY;  
    
    public static final String FULL_COLUMN_FRIENDSHIP_KEY = TABLE_NAME + "." + COLUMN_FRIENDSHIP_KEY;
    
    public static final String FULL_COLUMN_QUEUE_KEY = TABLE_NAME + "." + COLUMN_QUEUE_KEY;
    
    public static final String FULL_COLUMN_COLLABORATION = TABLE_NAME + "." + COLUMN_COLLABORATION;
    
    public static final String FULL_COLUMN_ROW_ORDER = TABLE_NAME + "." + COLUMN_ROW_ORDER;
    
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("sharedqueues")
            .build();

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.sharedqueues";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.sharedqueues";

    public static final String INDEX_NAME_1 = "SharedIndex1";

    /**
     * Returns path segment 1, so a path of sharedqueues/7 yields "7". A URI with only one segment
     * throws IndexOutOfBoundsException.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values from being reused after deletes. key and tempKey are
        // UNIQUE ON CONFLICT REPLACE, so inserting a row whose key matches an existing one deletes
        // the old row and stores the new one under a fresh _id. Rows with NULL keys never conflict
        // with each other.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_KEY
                + " TEXT UNIQUE ON CONFLICT REPLACE, " + COLUMN_TEMP_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, " 
                + COLUMN_FRIENDSHIP_KEY + " TEXT, " 
                + COLUMN_QUEUE_KEY + " TEXT, " + COLUMN_COLLABORATION + " INTEGER, "
                + COLUMN_ROW_ORDER + " INTEGER )");

        // Serves lookups by queueKey, including the join on queue.key in SharedQueueView.
        db.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" 
                + COLUMN_QUEUE_KEY + ")");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to "
                + newVersion + ".");
        // DROP INDEX IF EXISTS lets the rebuild run whether or not the older database already had
        // the index.
        if (oldVersion <= 4) {           
            db.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME_1 );
            db.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" 
                    + COLUMN_QUEUE_KEY + ")");
        }          
    }
}
