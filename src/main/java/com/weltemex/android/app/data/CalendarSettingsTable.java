/*
 * Defines the SQLite table of calendar settings, each row holding one key and grouped by
 * ancestorKey. It also holds the column names and qualified names, plus the content URI and MIME
 * types used with WelteMexProvider. onCreate builds the table and an index on ancestorKey;
 * onUpgrade drops and rebuilds both for databases at version 8 or below.
 */
package com.weltemex.android.app.data;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltemex.android.app.util.LogUtils;

public class CalendarSettingsTable {

    public static final String LOG_TAG = LogUtils.makeLogTag(CalendarSettingsTable.class);

    public static final String TABLE_NAME = "calendarsettings";


    // primary key
    public static final String COLUMN_ID = BaseColumns._ID;
    /**
     * Qualified forms such as "calendarsettings.ancestorKey" keep columns distinct in queries that
     * name several tables.
     */
    public static final String FULL_COLUMN_ID = TABLE_NAME+"."+COLUMN_ID;

    //column names
    public static final String COLUMN_KEY = "key";
    public static final String FULL_COLUMN_KEY = TABLE_NAME+"."+COLUMN_KEY;

    public static final String COLUMN_DATE_CREATED = "dateCreated";
    public static final String FULL_COLUMN_DATE_CREATED = TABLE_NAME+"."+COLUMN_DATE_CREATED;

    public static final String COLUMN_ANCESTOR_KEY = "ancestorKey";
    public static final String FULL_COLUMN_ANCESTOR_KEY = TABLE_NAME+"."+COLUMN_ANCESTOR_KEY;

    public static final String COLUMN_CALENDAR_INTEGRATION = "calendarIntegration";
    public static final String FULL_COLUMN_CALENDAR_INTEGRATION = TABLE_NAME+"."+COLUMN_CALENDAR_INTEGRATION;

    public static final String COLUMN_DEFAULT_DATE_DURATION = "defaultDateDuration";
    public static final String FULL_COLUMN_DEFAULT_DATE_DURATION = TABLE_NAME+"."+COLUMN_DEFAULT_DATE_DURATION;

    public static final String COLUMN_DEFAULT_TIME_DURATION = "defaultTimeDuration";
    public static final String FULL_COLUMN_DEFAULT_TIME_DURATION = TABLE_NAME+"."+COLUMN_DEFAULT_TIME_DURATION;

    public static final String COLUMN_DEFAULT_REMINDER_TYPE = "defaultReminderType";
    public static final String FULL_COLUMN_DEFAULT_REMINDER_TYPE = TABLE_NAME+"."+COLUMN_DEFAULT_REMINDER_TYPE;

    public static final String COLUMN_DEFAULT_REMINDER_AMOUNT = "defaultReminderAmount";
    public static final String FULL_COLUMN_DEFAULT_REMINDER_AMOUNT = TABLE_NAME+"."+COLUMN_DEFAULT_REMINDER_AMOUNT;

    //Helper function to get the item id given the URI
    public static String getId(Uri uri) {
        // Returns the second path segment, "4" for .../calendarsettings/4; with a single segment,
        // get(1) throws IndexOutOfBoundsException.
        return uri.getPathSegments().get(1);
    }

    // Path for content paths
    private static final String PATH = "calendarsettings";

    // Content URI

    /** The content:// style URL for this table */
    public static final Uri CONTENT_URI =
            WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    // Content type

    /** The mime type of a directory of items */
    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.weltemex.calendarsettings";

    /** The mime type of a single item */
    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.weltemex.calendarsettings";

    /**
     * SQLite index names are unique across the whole database, so this name must not match any
     * other table's index.
     */
    public static final String INDEX_NAME_1 = "CalendarSettingsTableIndex1";

    /** Create the table */
    public static void onCreate(SQLiteDatabase database) {
        // Inserting a row whose key already exists replaces the old row instead of failing.
        // calendarIntegration is INTEGER, while the durations and the reminder type and amount are
        // TEXT columns.
        database.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + COLUMN_KEY + " TEXT UNIQUE ON CONFLICT REPLACE"
                + ", " + COLUMN_DATE_CREATED + " TEXT"
                + ", " + COLUMN_ANCESTOR_KEY + " TEXT"
                + ", " + COLUMN_CALENDAR_INTEGRATION + " INTEGER"
                + ", " + COLUMN_DEFAULT_DATE_DURATION + " TEXT"
                + ", " + COLUMN_DEFAULT_TIME_DURATION + " TEXT"
                + ", " + COLUMN_DEFAULT_REMINDER_TYPE + " TEXT"
                + ", " + COLUMN_DEFAULT_REMINDER_AMOUNT + " TEXT"
                + ")");

        // Lets lookups of settings by ancestorKey avoid a full table scan.
        database.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" + COLUMN_ANCESTOR_KEY + ")");
    }

    /**
     * Upgrade the database from an older version of the database. Contains upgrade instructions from
     * each older version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        LogUtils.LOGI(LOG_TAG, "Upgrading table "+TABLE_NAME+" from version " +
                oldVersion + " to " + newVersion + ".");

        // For version 8 or below the table is dropped and recreated, so every stored setting is
        // discarded. Dropping the table also removes its index, which onCreate and the next two
        // statements rebuild, ending with one index on ancestorKey.
        if(oldVersion <= 8) {
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
            //recreate
            onCreate(database);
            database.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME_1);
            database.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" + COLUMN_ANCESTOR_KEY + ")");
        }
    }

}
