/*
 * Defines the friendship table and the content URI and MIME types that expose it. Each row holds a
 * key, an optional tempKey, an alias and a rowOrder. FriendshipView builds its SQL from the
 * FULL_COLUMN_ constants here, so renaming a column also changes that view. onUpgrade only logs.
 */
package com.weltemex.android.app.data;

import static com.weltemex.android.app.util.LogUtils.LOGI;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class FriendshipTable {

    public static final String LOG_TAG = LogUtils.makeLogTag(FriendshipTable.class);

    /**
     * Path part for the Friendships URI.
     */
    private static final String PATH_FRIENDSHIPS = "friendships";

    /**
     * The MIME type of a directory of items.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.weltemex.friendships";

    /**
     * The MIME type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.weltemex.friendships";

    /**
     * The URI to access all The Friendships.
     */
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_FRIENDSHIPS).build();

    // Table name
    public static final String TABLE_NAME = "friendship";

    /**
     * Keeps the "_id" name that Android cursor adapters look up.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_TEMP_KEY = "tempKey";
    public static final String COLUMN_ALIAS = "alias";
    public static final String COLUMN_ROW_ORDER = "rowOrder";

    /**
     * Table-qualified names such as "friendship.key", used in FriendshipView's subquery so the key
     * column there is unambiguous.
     */
    public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;
    public static final String FULL_COLUMN_KEY = TABLE_NAME + "." + COLUMN_KEY;
    public static final String FULL_COLUMN_TEMP_KEY = TABLE_NAME + "." + COLUMN_TEMP_KEY;
    public static final String FULL_COLUMN_ALIAS = TABLE_NAME + "." + COLUMN_ALIAS;
    public static final String FULL_COLUMN_ROW_ORDER = TABLE_NAME + "." + COLUMN_ROW_ORDER;

    /**
     * Returns path segment 1, so "friendships/12" yields "12". It throws when that segment is
     * absent.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** Create table friendship */
    public static void onCreate(SQLiteDatabase db) {
        // key and tempKey are each UNIQUE with REPLACE, so a row arriving with an existing key
        // deletes the old row and takes a new _id. NULL keys do not collide.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                        + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, "
                        + COLUMN_TEMP_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, "
                        + COLUMN_ALIAS + " TEXT, "
                        + COLUMN_ROW_ORDER + " INTEGER "
                        + ")"
        );
    }

    /** Upgrade existing table. */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so the table's columns are the same at every version.
        LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion + ".");
    }
}
