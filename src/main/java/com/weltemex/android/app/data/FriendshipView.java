/*
 * Creates a SQL view that returns each friendship row under "friendship_"-prefixed column names.
 * It adds a synthetic _id and numSharedQueues, the number of sharedqueue rows whose friendshipKey
 * equals the friendship's key. The view reads the friendship and sharedqueue tables, which
 * WelteMexDatabase.onCreate creates before the views. A content URI and MIME types expose it.
 * onUpgrade never recreates the view, so edits to its SQL reach only newly created databases.
 */
package com.weltemex.android.app.data;

import static com.weltemex.android.app.util.LogUtils.LOGI;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class FriendshipView {

    public static final String LOG_TAG = LogUtils.makeLogTag(FriendshipView.class);

    /**
     * Path part for the FriendshipViews URI.
     */
    private static final String PATH_FRIENDSHIPVIEWS = "friendshipview";

    /**
     * The MIME type of a directory of items.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.weltemex.friendshipview";

    /**
     * The MIME type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.weltemex.friendshipview";

    /**
     * The URI to access all FriendshipViews.
     */
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_FRIENDSHIPVIEWS).build();

    // View name
    public static final String TABLE_NAME = "friendshipview";

    /**
     * In the view this is friendship._id multiplied by 1000000000, so friendship 2 gets _id
     * 2000000000. That fits easily in SQLite's 64-bit integers.
     */
    public static final String COLUMN_ID = "_id";

    /**
     * Comes from a correlated COUNT(*) subquery, so a friendship without shared queues shows 0.
     */
    public static final String COLUMN_NUM_SHARED_QUEUES = "numSharedQueues";

    // These duplicate the columns in the FriendshipTable
    public static final String FRIENDSHIP_COLUMN_ID = FriendshipTable.TABLE_NAME + "_" + FriendshipTable.COLUMN_ID;
    /**
     * Each name is the table name, an underscore and the column, so this one is "friendship_key".
     * The prefix keeps these columns apart from the view's own _id.
     */
    public static final String FRIENDSHIP_COLUMN_KEY = FriendshipTable.TABLE_NAME + "_" + FriendshipTable.COLUMN_KEY;
    public static final String FRIENDSHIP_COLUMN_ALIAS = FriendshipTable.TABLE_NAME + "_" + FriendshipTable.COLUMN_ALIAS;
    public static final String FRIENDSHIP_COLUMN_ROW_ORDER = FriendshipTable.TABLE_NAME + "_" + FriendshipTable.COLUMN_ROW_ORDER;

    /**
     * Returns path segment 1, such as "4" from "friendshipview/4", and throws when the segment is
     * missing.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** Create view FriendshipViews */
    public static void onCreate(SQLiteDatabase db) {
        // Builds one view row per friendship row. The tempKey column is left out of the view.
        String viewSql = "CREATE VIEW " + TABLE_NAME + " AS SELECT " +
                "(" + FriendshipTable.FULL_COLUMN_ID + " * 1000000000)" + " AS " + COLUMN_ID + ", " +
                FriendshipTable.FULL_COLUMN_ID + " AS " + FRIENDSHIP_COLUMN_ID + ", " +
                FriendshipTable.FULL_COLUMN_KEY + " AS " + FRIENDSHIP_COLUMN_KEY + ", " +
                FriendshipTable.FULL_COLUMN_ALIAS + " AS " + FRIENDSHIP_COLUMN_ALIAS + ", " +
                FriendshipTable.FULL_COLUMN_ROW_ORDER + " AS " + FRIENDSHIP_COLUMN_ROW_ORDER + ", " +
                " (SELECT COUNT(*) FROM sharedqueue WHERE sharedqueue.friendshipKey = " + FriendshipTable.FULL_COLUMN_KEY +
                ") AS " + COLUMN_NUM_SHARED_QUEUES + " " +
                "FROM " + FriendshipTable.TABLE_NAME;

        // Fails if a view of this name already exists, so it runs only on a fresh database.
        db.execSQL(viewSql);
    }

    /** Upgrade existing view. */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so an existing database keeps its original view definition.
        LOGI(LOG_TAG, "Upgrading view " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion + ".");
    }

}
