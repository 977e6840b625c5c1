/*
 * Defines an SQLite view that pairs each account-team row with its team row and a count of that
 * team's queues. It also holds the view's column aliases, content URI and MIME types. onCreate
 * builds the view from CREATE_VIEW, and onUpgrade rebuilds it for databases at version 8 or below.
 */
package com.weltemex.android.app.data;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltemex.android.app.util.LogUtils;

public class AccountTeamView {

    public static final String LOG_TAG = LogUtils.makeLogTag(AccountTeamView.class);

    public static final String TABLE_NAME = "accountteamview";

    // primary key
    public static final String COLUMN_ID = BaseColumns._ID;

    //column names; prefixed with the source table name
    public static final String ACCOUNT_TEAM_COLUMN_ID = "accountteam_" + BaseColumns._ID;
    /**
     * Each alias is prefixed with its source table, so accountteam and team columns can share one
     * cursor; "accountteam_" plus "_id" gives "accountteam__id".
     */
    public static final String ACCOUNT_TEAM_COLUMN_KEY = "accountteam_" + AccountTeamTable.COLUMN_KEY;
    public static final String ACCOUNT_TEAM_COLUMN_DATE_CREATED = "accountteam_" + AccountTeamTable.COLUMN_DATE_CREATED;
    public static final String ACCOUNT_TEAM_COLUMN_ROW_ORDER = "accountteam_" + AccountTeamTable.COLUMN_ROW_ORDER;
    public static final String ACCOUNT_TEAM_COLUMN_ACCESS = "accountteam_" + AccountTeamTable.COLUMN_ACCESS;

    public static final String TEAM_COLUMN_ID = "team_" + BaseColumns._ID;
    public static final String TEAM_COLUMN_KEY = "team_key";
    public static final String TEAM_COLUMN_DATE_CREATED = "team_dateCreated";
    public static final String TEAM_COLUMN_NAME = "team_name";
    public static final String TEAM_COLUMN_TAGS_LOCKED = "team_tagsLocked";
    public static final String TEAM_COLUMN_OWNER_ACCT_KEY = "team_ownerAcctKey";

    public static final String COLUMN_NUM_QUEUES = "numQueues";


    //Helper function to get the item id given the URI
    public static String getId(Uri uri) {
        // Second path segment, e.g. "9" for .../accountteamview/9; a single segment makes get(1)
        // throw IndexOutOfBoundsException.
        return uri.getPathSegments().get(1);
    }

    // Path for content paths
    private static final String PATH = "accountteamview";

    // Content URI

    /** The content:// style URL for this table */
    public static final Uri CONTENT_URI =
            WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    // Content type

    /** The mime type of a directory of items */
    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.weltemex.accountteamview";

    /** The mime type of a single item */
    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.weltemex.accountteamview";

    /**
     * Each row's _id combines both ids as accountteam _id times 1000000000 plus team _id, so ids 3
     * and 42 give 3000000042. The LEFT JOIN keeps account-team rows with no matching team, and
     * their team columns and combined _id are NULL. numQueues counts queue rows whose teamKey
     * equals this row's teamKey; it is computed on each query, and a NULL teamKey matches nothing
     * and counts 0.
     */
    private static final String CREATE_VIEW = "CREATE VIEW " + TABLE_NAME + " AS SELECT "
            +"( accountteam."+AccountTeamTable.COLUMN_ID+" * 1000000000) + team._id AS "+COLUMN_ID+", "

            +"accountteam."+AccountTeamTable.COLUMN_ID+" AS "+ACCOUNT_TEAM_COLUMN_ID+", "
            +"accountteam."+AccountTeamTable.COLUMN_KEY+" AS "+ACCOUNT_TEAM_COLUMN_KEY+", "
            +"accountteam."+AccountTeamTable.COLUMN_DATE_CREATED+" AS "+ACCOUNT_TEAM_COLUMN_DATE_CREATED+", "
            +"accountteam."+AccountTeamTable.COLUMN_ACCESS+" AS "+ACCOUNT_TEAM_COLUMN_ACCESS+", "
            +"accountteam."+AccountTeamTable.COLUMN_ROW_ORDER+" AS "+ACCOUNT_TEAM_COLUMN_ROW_ORDER+", "

            +"(SELECT COUNT(*) FROM queue WHERE queue.teamKey = accountteam."+AccountTeamTable.COLUMN_TEAM_KEY+") AS "+COLUMN_NUM_QUEUES+", "

            +"team._id AS "+TEAM_COLUMN_ID+", "
            +"team.key AS "+TEAM_COLUMN_KEY+", "
            +"team.dateCreated AS "+TEAM_COLUMN_DATE_CREATED+", "
            +"team.name AS "+TEAM_COLUMN_NAME+", "
            +"team.ownerAcctKey AS "+TEAM_COLUMN_OWNER_ACCT_KEY+", "
            +"team.tagsLocked AS "+TEAM_COLUMN_TAGS_LOCKED+" "
            // FROM
            +"FROM "+AccountTeamTable.TABLE_NAME+" "

            +"LEFT JOIN team ON (accountteam."+AccountTeamTable.COLUMN_TEAM_KEY+" = team.key)"
            ;

    /** Create the view */
    public static void onCreate(SQLiteDatabase database) {

        database.execSQL(CREATE_VIEW);
    }

    /**
     * Upgrade the database from an older version of the database. Contains upgrade instructions from
     * each older version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        LogUtils.LOGI(LOG_TAG, "Upgrading view "+TABLE_NAME+" from version " +
                oldVersion + " to " + newVersion + ".");

        // A view stores no rows, so dropping and recreating it for version 8 and below loses no
        // data and applies the current definition.
        if(oldVersion <= 8) {
            database.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }
}
