/*
 * Defines the SQLite assignment table: its column names and qualified forms, the content URI and
 * MIME types used with WelteMexProvider, and its create and upgrade steps. Each row links an item
 * key to an assignee account and an owner, with a completion flag and date. Two composite indexes
 * cover lookups by item and by assignee.
 */
package com.weltemex.android.app.data;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltemex.android.app.util.LogUtils;

public class AssignmentTable {

    public static final String LOG_TAG = LogUtils.makeLogTag(AssignmentTable.class);

    public static final String TABLE_NAME = "assignment";


    // primary key
    public static final String COLUMN_ID = BaseColumns._ID;
    /**
     * Qualified forms such as "assignment.itemKey" keep names unambiguous when a query names other
     * tables with the same column names.
     */
    public static final String FULL_COLUMN_ID = TABLE_NAME+"."+COLUMN_ID;

    //column names
    public static final String COLUMN_KEY = "key";
    public static final String FULL_COLUMN_KEY = TABLE_NAME+"."+COLUMN_KEY;

    public static final String COLUMN_TEMP_KEY = "tempKey";
    public static final String FULL_COLUMN_TEMP_KEY = TABLE_NAME+"."+COLUMN_TEMP_KEY;

    public static final String COLUMN_EMAIL = "email";
    public static final String FULL_COLUMN_EMAIL = TABLE_NAME+"."+COLUMN_EMAIL;

    public static final String COLUMN_OWNER_ACCT_KEY = "ownerAcctKey";
    public static final String FULL_COLUMN_OWNER_ACCT_KEY = TABLE_NAME+"."+COLUMN_OWNER_ACCT_KEY;

    public static final String COLUMN_OWNER_EMAIL = "ownerEmail";
    public static final String FULL_COLUMN_OWNER_EMAIL = TABLE_NAME+"."+COLUMN_OWNER_EMAIL;

    public static final String COLUMN_ASSIGNEE_ACCT_KEY = "assigneeAcctKey";
    public static final String FULL_COLUMN_ASSIGNEE_ACCT_KEY = TABLE_NAME+"."+COLUMN_ASSIGNEE_ACCT_KEY;

    public static final String COLUMN_ITEM_KEY = "itemKey";
    public static final String FULL_COLUMN_ITEM_KEY = TABLE_NAME+"."+COLUMN_ITEM_KEY;

    public static final String COLUMN_COMMENT = "comment";
    public static final String FULL_COLUMN_COMMENT = TABLE_NAME+"."+COLUMN_COMMENT;

    public static final String COLUMN_COMPLETED = "completed";
    public static final String FULL_COLUMN_COMPLETED = TABLE_NAME+"."+COLUMN_COMPLETED;

    public static final String COLUMN_DATE_COMPLETED = "dateCompleted";
    public static final String FULL_COLUMN_DATE_COMPLETED = TABLE_NAME+"."+COLUMN_DATE_COMPLETED;


    //Helper function to get the item id given the URI
    public static String getId(Uri uri) {
        // Second path segment: for .../assignments/12 it returns "12"; a one-segment URI makes
        // get(1) throw IndexOutOfBoundsException.
        return uri.getPathSegments().get(1);
    }

    // Path for content paths
    private static final String PATH = "assignments";

    // Content URI

    /** The content:// style URL for this table */
    public static final Uri CONTENT_URI =
            WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();


    // Content type

    /** The mime type of a directory of items */
    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.weltemex.assignments";

    /** The mime type of a single item */
    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.weltemex.assignments";

    public static final String INDEX_NAME_1 = "AssignmentIndex1";
    public static final String INDEX_NAME_2 = "AssignmentIndex2";

    /** Create the table */
    public static void onCreate(SQLiteDatabase database) {
        // key and tempKey each replace an existing row holding the same value on insert, removing
        // that row and adding the new one with a new _id. SQLite lets several rows hold NULL in a
        // UNIQUE column, so rows without a tempKey don't clash. completed is 0 when an insert
        // omits it.
        database.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + COLUMN_KEY + " TEXT UNIQUE ON CONFLICT REPLACE"
                + ", " + COLUMN_TEMP_KEY + " TEXT UNIQUE ON CONFLICT REPLACE"
                + ", " + COLUMN_EMAIL + " TEXT"
                + ", " + COLUMN_OWNER_ACCT_KEY + " TEXT"
                + ", " + COLUMN_OWNER_EMAIL + " TEXT"
                + ", " + COLUMN_ASSIGNEE_ACCT_KEY + " TEXT"
                + ", " + COLUMN_ITEM_KEY + " TEXT"
                + ", " + COLUMN_COMMENT + " TEXT"
                + ", " + COLUMN_COMPLETED + " INTEGER DEFAULT 0"
                + ", " + COLUMN_DATE_COMPLETED + " TEXT"
                + " )");

        // Index 1 on (itemKey, assigneeAcctKey) serves filters on itemKey alone or on both; index
        // 2 on (assigneeAcctKey, completed) serves filters on an assignee alone or on an assignee
        // plus completion state. A filter on assigneeAcctKey alone can't use index 1, since that
        // column isn't its leading one.
        database.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" + COLUMN_ITEM_KEY + ", " + COLUMN_ASSIGNEE_ACCT_KEY + ")");
        database.execSQL("CREATE INDEX " + INDEX_NAME_2 + " ON " + TABLE_NAME + "(" + COLUMN_ASSIGNEE_ACCT_KEY + ", " + COLUMN_COMPLETED + ")");
    }

    /**
     * Upgrade the database from an older version of the database. Contains upgrade instructions from
     * each older version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        LogUtils.LOGI(LOG_TAG, "Upgrading table "+TABLE_NAME+" from version " +
                oldVersion + " to " + newVersion + ".");

        // Only the indexes change for version 4 and below: each is dropped if present and rebuilt
        // on the current columns, so stored rows are kept. Later versions need nothing here.
        if(oldVersion <= 4) {
            database.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME_1);
            database.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" + COLUMN_ITEM_KEY + ", " + COLUMN_ASSIGNEE_ACCT_KEY + ")");
            database.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME_2);
            database.execSQL("CREATE INDEX " + INDEX_NAME_2 + " ON " + TABLE_NAME + "(" + COLUMN_ASSIGNEE_ACCT_KEY + ", " + COLUMN_COMPLETED + ")");
        }
    }

}
