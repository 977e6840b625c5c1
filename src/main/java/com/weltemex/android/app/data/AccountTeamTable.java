/*
 * Defines the SQLite table linking accounts to teams: its column names, the content URI and MIME
 * types used with WelteMexProvider, and its create and upgrade steps. onCreate builds the table
 * and two indexes; onUpgrade rebuilds everything from scratch for databases at version 8 or below.
 */
package com.weltemex.android.app.data;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltemex.android.app.util.LogUtils;

public class AccountTeamTable {

    public static final String LOG_TAG = LogUtils.makeLogTag(AccountTeamTable.class);

    public static final String TABLE_NAME = "accountteam";


    // primary key
    public static final String COLUMN_ID = BaseColumns._ID;
    /**
     * Table-qualified names such as "accountteam._id" keep columns unambiguous in queries that
     * name several tables.
     */
    public static final String FULL_COLUMN_ID = TABLE_NAME+"."+COLUMN_ID;

    //column names
    public static final String COLUMN_KEY = "key";
    public static final String FULL_COLUMN_KEY = TABLE_NAME+"."+COLUMN_KEY;

    public static final String COLUMN_DATE_CREATED = "dateCreated";
    public static final String FULL_COLUMN_DATE_CREATED = TABLE_NAME+"."+COLUMN_DATE_CREATED;

    public static final String COLUMN_ROW_ORDER = "rowOrder";
    public static final String FULL_COLUMN_ROW_ORDER = TABLE_NAME+"."+COLUMN_ROW_ORDER;

    public static final String COLUMN_ACCESS = "access";
    public static final String FULL_COLUMN_ACCESS = TABLE_NAME+"."+COLUMN_ACCESS;

    public static final String COLUMN_TEAM_KEY = "teamKey";
    public static final String FULL_COLUMN_TEAM_KEY = TABLE_NAME+"."+COLUMN_TEAM_KEY;


    //Helper function to get the item id given the URI
    public static String getId(Uri uri) {
        // Returns the second path segment: for .../accountteams/5 it is "5"; a URI with only one
        // segment makes get(1) throw IndexOutOfBoundsException.
        return uri.getPathSegments().get(1);
    }

    // Path for content paths
    private static final String PATH = "accountteams";

    // Content URI

    /** The content:// style URL for this table */
    public static final Uri CONTENT_URI =
            WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();


    // Content type

    /** The mime type of a directory of items */
    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.weltemex.accountteams";

    /** The mime type of a single item */
    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.weltemex.accountteams";

    public static final String INDEX_NAME_1 = "AccountTableIndex1";
    public static final String INDEX_NAME_2 = "AccountTableIndex2";

    /** Create the table */
    public static void onCreate(SQLiteDatabase database) {
        // key is UNIQUE ON CONFLICT REPLACE, so inserting a row whose key already exists deletes
        // the old row and inserts the new one under a fresh _id; AUTOINCREMENT keeps ids from
        // being reused.
        database.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + COLUMN_KEY + " TEXT UNIQUE ON CONFLICT REPLACE"
                + ", " + COLUMN_DATE_CREATED + " TEXT"
                + ", " + COLUMN_ACCESS + " TEXT"
                + ", " + COLUMN_TEAM_KEY + " TEXT"
                + ", " + COLUMN_ROW_ORDER + " INTEGER"
                + " )");

        // Index 1 serves lookups by teamKey and index 2 serves ordering or filtering by rowOrder.
        database.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" + COLUMN_TEAM_KEY + ")");
        database.execSQL("CREATE INDEX " + INDEX_NAME_2 + " ON " + TABLE_NAME + "(" + COLUMN_ROW_ORDER + ")");
    }

    /**
     * Upgrade the database from an older version of the database. Contains upgrade instructions from
     * each older version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        LogUtils.LOGI(LOG_TAG, "Upgrading table "+TABLE_NAME+" from version " +
                oldVersion + " to " + newVersion + ".");

        // For version 8 and below the table is dropped and recreated, which discards every stored
        // row; later versions are left as they are. The index statements after onCreate drop the
        // indexes it just made and build them again, ending in the same state.
        if(oldVersion <= 8) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            //recreate
            onCreate(database);

            database.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME_1);
            database.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" + COLUMN_TEAM_KEY + ")");
            database.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME_2);
            database.execSQL("CREATE INDEX " + INDEX_NAME_2 + " ON " + TABLE_NAME + "(" + COLUMN_ROW_ORDER + ")");
        }
    }

}
