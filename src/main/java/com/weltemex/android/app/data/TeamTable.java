/*
 * Defines the SQLite schema for the team table and the content-provider constants used to address
 * it: column names, their table-qualified forms, MIME types and the content URI. onCreate builds
 * the table, and onUpgrade rebuilds it from scratch for old enough schema versions, so callers use
 * only these static members and never an instance.
 */
package com.weltemex.android.app.data;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

/**
 * Table housing the Team information.
 */
public class TeamTable {
    public static final String LOG_TAG = LogUtils.makeLogTag(TeamTable.class);

    public static final String TABLE_NAME = "team";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_DATE_CREATED = "dateCreated";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_OWNER_ACCT_KEY = "ownerAcctKey";
    public static final String COLUMN_TAGS_LOCKED = "tagsLocked";

    /**
     * Qualified forms such as team._id let queries that join other tables name this table's
     * columns without ambiguity.
     */
    public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;
    public static final String FULL_COLUMN_KEY = TABLE_NAME + "." + COLUMN_KEY;
    public static final String FULL_COLUMN_DATE_CREATED = TABLE_NAME + "."
            + COLUMN_DATE_CREATED;
    public static final String FULL_COLUMN_NAME = TABLE_NAME + "." + COLUMN_NAME;
    public static final String FULL_COLUMN_OWNER_ACCT_KEY = TABLE_NAME + "."
            + COLUMN_OWNER_ACCT_KEY;
    public static final String FULL_COLUMN_TAGS_LOCKED = TABLE_NAME + "."
            + COLUMN_TAGS_LOCKED;

    /**
     * The directory type describes a cursor of many teams and the item type a single team, both
     * under the same vendor subtype.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.weltemex.teams";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.weltemex.teams";

    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath("teams").build();

    /**
     * Returns the second path segment as a string; for a URI whose path is /teams/42 that is 42,
     * and a URI with fewer than two segments throws IndexOutOfBoundsException.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static void onCreate(SQLiteDatabase db) {
        // Because key is UNIQUE ON CONFLICT REPLACE, inserting a row whose key already exists
        // deletes the old row and inserts the new one, which then receives a fresh _id from
        // AUTOINCREMENT.
        db.execSQL("CREATE TABLE " + TABLE_NAME
                + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, "
                + COLUMN_DATE_CREATED + " TEXT, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_OWNER_ACCT_KEY + " TEXT, "
                + COLUMN_TAGS_LOCKED + " INTEGER "
                + ")");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to "
                + newVersion + ".");

        // Any upgrade from version 8 or lower drops the table with all its rows and recreates it
        // empty; from version 9 onward nothing changes here.
        if (oldVersion <= 8) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
