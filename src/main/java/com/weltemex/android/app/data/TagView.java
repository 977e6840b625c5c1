/*
 * Defines a SQL view with one row per tag, showing its team's name as the group name and a count
 * of open items carrying that tag. It joins tag to team by team key and computes the count with a
 * correlated subquery over item. onUpgrade drops and rebuilds the view on every upgrade.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class TagView {
    public static final String LOG_TAG = LogUtils.makeLogTag(TagView.class);

    public static final String TABLE_NAME = "tagview";

    public static final String COLUMN_ID = "_id";

    public static final String TAG_COLUMN_ID = "tag__id";
    
    public static final String TAG_COLUMN_KEY = "tag_key";

    public static final String TAG_COLUMN_NAME = "tag_name";
    
    public static final String TAG_COLUMN_GROUPING = "tag_grouping";
    
    public static final String TAG_COLUMN_SORTING = "tag_sorting";
    
    public static final String TAG_COLUMN_CLASS_NAME = "tag_className";
    
    public static final String TAG_COLUMN_TEAM_KEY = "tag_teamKey";
    
    public static final String COLUMN_GROUP_NAME = "groupName";

    public static final String COLUMN_NUM_ITEMS = "numItems";

    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("tagview").build();

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.tagview";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.tagview";

    /**
     * Returns path segment 1, e.g. "8" for a path of tagview/8, and throws when the URI has fewer
     * than two segments.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static void onCreate(SQLiteDatabase db) {
        // _id is tag._id * 1000000000, so 5 gives 5000000000. numItems counts items with completed
        // = 0 and trashed = 0 whose tags text holds the escaped name inside double quotes:
        // escapedName work matches a tags value containing "work". The CASE keeps teams apart. A
        // tag with NULL teamKey counts only items with NULL teamKey; otherwise the item's teamKey
        // must equal the tag's. SQLite LIKE ignores ASCII case, so "Work" in tags matches too.
        db.execSQL("CREATE VIEW " + TABLE_NAME + " AS SELECT ( " 
                + TagTable.FULL_COLUMN_ID + " * 1000000000) AS " + COLUMN_ID + ", " 
                + TagTable.FULL_COLUMN_ID + " AS " + TAG_COLUMN_ID + ", "
                + TagTable.FULL_COLUMN_KEY + " AS " + TAG_COLUMN_KEY + ", " 
                + TagTable.FULL_COLUMN_NAME + " AS " + TAG_COLUMN_NAME + ", " 
                + TagTable.FULL_COLUMN_GROUPING + " AS " + TAG_COLUMN_GROUPING + ",  "
                + TagTable.FULL_COLUMN_SORTING + " AS " + TAG_COLUMN_SORTING + ",  "
                + TagTable.FULL_COLUMN_CLASS_NAME + " AS " + TAG_COLUMN_CLASS_NAME + ",  "
                + TagTable.FULL_COLUMN_TEAM_KEY + " AS " + TAG_COLUMN_TEAM_KEY + ",  "
                + "CASE WHEN team.name IS NULL THEN 'My Tags' ELSE " 
                + "team.name END AS " + COLUMN_GROUP_NAME + ", " 
                + "(SELECT COUNT(*) FROM item WHERE item.tags LIKE '%\"' || " 
                + TagTable.FULL_COLUMN_ESCAPED_NAME + " || '\"%' AND completed = "
                + "0 AND CASE WHEN " + TagTable.FULL_COLUMN_TEAM_KEY + " IS NULL THEN " 
                + "teamKey IS NULL ELSE teamKey = " 
                + TagTable.FULL_COLUMN_TEAM_KEY + " END AND trashed = 0) AS " + COLUMN_NUM_ITEMS
                + " FROM " + TagTable.TABLE_NAME + " LEFT JOIN " 
                + "team ON (team.key = " + TagTable.FULL_COLUMN_TEAM_KEY + ") ");

    }

    /**
     * The drop comes first because CREATE VIEW fails if the view exists. It runs for every version
     * pair, so the view always takes the current definition.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading view " + TABLE_NAME + " from version " + oldVersion + " to "
                + newVersion + ".");
        db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
