package com.weltemex.android.app.data;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltemex.android.app.util.LogUtils;

/**
 * Schema and content URI constants for assignee rows.
 */
public class AssigneeTable {

    public static final String LOG_TAG = LogUtils.makeLogTag(AssigneeTable.class);

    public static final String TABLE_NAME = "assignee";


    // primary key
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String FULL_COLUMN_ID = TABLE_NAME+"."+COLUMN_ID;

    //column names
    public static final String COLUMN_KEY = "key";
    public static final String FULL_COLUMN_KEY = TABLE_NAME+"."+COLUMN_KEY;

    public static final String COLUMN_TEMP_KEY = "tempKey";
    public static final String FULL_COLUMN_TEMP_KEY = TABLE_NAME+"."+COLUMN_TEMP_KEY;

    public static final String COLUMN_ASSIGNEE_ACCT_KEY = "assigneeAcctKey";
    public static final String FULL_COLUMN_ASSIGNEE_ACCT_KEY = TABLE_NAME+"."+COLUMN_ASSIGNEE_ACCT_KEY;

    public static final String COLUMN_EMAIL = "email";
    public static final String FULL_COLUMN_EMAIL = TABLE_NAME+"."+COLUMN_EMAIL;

    public static final String COLUMN_FILTER_NAME = "filterName";
    public static final String FULL_COLUMN_FILTER_NAME = TABLE_NAME+"."+COLUMN_FILTER_NAME;

    //Helper function to get the item id given the URI
    public static String getId(Uri uri) {
        // Expects a path of the form assignees/<id>. A URI with fewer than two segments throws
        // IndexOutOfBoundsException.
        return uri.getPathSegments().get(1);
    }

    // Path for content paths
    private static final String PATH = "assignees";

    // Content URI

    /** The content:// style URL for this table */
    public static final Uri CONTENT_URI =
            WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();


    // Content type

    /** The mime type of a directory of items */
    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.weltemex.assignees";

    /** The mime type of a single item */
    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.weltemex.assignees";

    /** Create the table */
    public static void onCreate(SQLiteDatabase database) {
        // Both key and tempKey replace on conflict. An insert whose key matches one row and whose
        // tempKey matches another deletes both rows. UNIQUE allows many NULLs, so rows with a null
        // tempKey or key never clash on that column.
        database.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + COLUMN_KEY + " TEXT UNIQUE ON CONFLICT REPLACE"
                + ", " + COLUMN_TEMP_KEY + " TEXT UNIQUE ON CONFLICT REPLACE"
                + ", " + COLUMN_ASSIGNEE_ACCT_KEY + " TEXT"
                + ", " + COLUMN_EMAIL + " TEXT"
                + ", " + COLUMN_FILTER_NAME + " TEXT"
                + " )");
    }

    /**
     * Upgrade the database from an older version of the database. Contains upgrade instructions from
     * each older version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // There are no schema steps for this table, so tables from any older version are kept
        // exactly as they are.
        LogUtils.LOGI(LOG_TAG, "Upgrading table "+TABLE_NAME+" from version " +
                oldVersion + " to " + newVersion + ".");

    }

}
