/*
 * Defines a SQL view that lists each sharedqueue row together with its queue, its friendship and a
 * count of open items, plus the prefixed column names callers use to read it. Columns get a table
 * prefix such as queue_ or friendship_, so values from the three tables do not collide in one
 * cursor. onCreate needs the sharedqueue, queue, friendship and item tables to exist, and
 * onUpgrade leaves the view as it was created.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class SharedQueueView {
    public static final String LOG_TAG = LogUtils.makeLogTag(SharedQueueView.class);

    public static final String TABLE_NAME = "sharedqueueview";    

    public static final String COLUMN_ID = "_id";
    
    public static final String QUEUE_COLUMN_ID = "queue__id";
    
    public static final String QUEUE_COLUMN_KEY = "queue_key";
    
    public static final String QUEUE_COLUMN_NAME = "queue_name";
    
    public static final String QUEUE_COLUMN_CLASS_NAME = "queue_className";
    
    public static final String QUEUE_COLUMN_NOTES = "queue_notes";
    
    public static final String QUEUE_COLUMN_OWNER_ACCT_KEY = "queue_ownerAcctKey";
    
    public static final String QUEUE_COLUMN_OWNER_EMAIL = "queue_ownerEmail";
    
    public static final String SHARED_QUEUE_COLUMN_ID = "sharedqueue__id";
    
    public static final String SHARED_QUEUE_COLUMN_KEY = "sharedqueue_key";
    
    public static final String SHARED_QUEUE_COLUMN_COLLABORATION = "sharedqueue_collaboration";
    
    public static final String SHARED_QUEUE_COLUMN_ROW_ORDER = "sharedqueue_rowOrder";

    public static final String FRIENDSHIP_COLUMN_ID = "friendship__id";
    
    public static final String FRIENDSHIP_COLUMN_KEY = "friendship_key";
        
    public static final String FRIENDSHIP_COLUMN_ALIAS = "friendship_alias";
    
    public static final String FRIENDSHIP_COLUMN_ROW_ORDER = "friendship_rowOrder";

    /**
     * Number of open top-level items in the row's queue, computed per row by a subquery in the
     * view.
     */
    public static final String COLUMN_NUM_OPEN = "numOpen";
    
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("sharedqueueview")
            .build();

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.sharedqueueview";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.sharedqueueview";

    /**
     * Returns path segment 1, e.g. "12" for a path of sharedqueueview/12, and throws when the URI
     * has fewer than two segments.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static void onCreate(SQLiteDatabase db) {
        // _id is sharedqueue._id * 1000000000 + queue._id, so ids 3 and 7 give 3000000007. This
        // stays distinct per pair while queue._id is below one billion, and it is NULL when no
        // queue matches. numOpen counts items of the queue with completed = 0 and no
        // parentItemKey. An unmatched queue gives 0, since comparing with a NULL key is never
        // true. The LEFT JOINs keep every sharedqueue row even when its queue or friendship is
        // absent, leaving those columns NULL.
        db.execSQL("CREATE VIEW " + TABLE_NAME + " AS " + 
                "SELECT ( " + SharedQueueTable.FULL_COLUMN_ID + " * 1000000000) + " 
                + "queue._id AS " + COLUMN_ID + ", "
                + SharedQueueTable.FULL_COLUMN_ID + " AS " + SHARED_QUEUE_COLUMN_ID + ", "
                + SharedQueueTable.FULL_COLUMN_KEY + " AS " + SHARED_QUEUE_COLUMN_KEY + ", "
                + SharedQueueTable.FULL_COLUMN_COLLABORATION + " AS " + SHARED_QUEUE_COLUMN_COLLABORATION + ", "
                + SharedQueueTable.FULL_COLUMN_ROW_ORDER + " AS " + SHARED_QUEUE_COLUMN_ROW_ORDER + ", "
                + "queue._id AS " + QUEUE_COLUMN_ID + ", "
                + "queue.key AS " + QUEUE_COLUMN_KEY + ", "
                + "queue.name AS " + QUEUE_COLUMN_NAME + ", "
                + "queue.className AS " + QUEUE_COLUMN_CLASS_NAME + ", "
                + "queue.notes AS " + QUEUE_COLUMN_NOTES + ", "
                + "queue.ownerAcctKey AS " + QUEUE_COLUMN_OWNER_ACCT_KEY + ", "
                + "queue.ownerEmail AS " + QUEUE_COLUMN_OWNER_EMAIL + ", "   
                + "(SELECT COUNT(*) FROM item WHERE " 
                + "item.queueKey = queue.key AND "
                + "completed = 0 AND "
                + "parentItemKey IS NULL) AS " + COLUMN_NUM_OPEN + ", "
                + "friendship._id AS " + FRIENDSHIP_COLUMN_ID + ", "
                + "friendship.key AS " + FRIENDSHIP_COLUMN_KEY + ", "
                + "friendship.alias AS " + FRIENDSHIP_COLUMN_ALIAS + ", "
                + "friendship.rowOrder AS " + FRIENDSHIP_COLUMN_ROW_ORDER + " "               
                + "FROM " + SharedQueueTable.TABLE_NAME + " LEFT JOIN queue" 
                + " ON (" + SharedQueueTable.FULL_COLUMN_QUEUE_KEY + " = "
                + "queue.key) LEFT JOIN friendship" 
                + " ON (" + SharedQueueTable.FULL_COLUMN_FRIENDSHIP_KEY + " = "
                + "friendship.key) ");

    }

    /**
     * Only logs; the view is not dropped or rebuilt, so it keeps the definition it was created
     * with.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading view " + TABLE_NAME + " from version " + oldVersion + " to "
                + newVersion + ".");
    }
}
