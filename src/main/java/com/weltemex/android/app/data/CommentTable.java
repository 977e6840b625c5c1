/*
 * Defines the comment table and the content URI and MIME types used to reach it. Each comment
 * stores its own key, an optional tempKey, the item and team keys it belongs to, the text, the
 * creation date and copies of the author's details. onUpgrade either rebuilds the table or adds
 * teamKey, depending on the stored version, so a maintainer changing columns must keep both
 * branches consistent with onCreate.
 */
package com.weltemex.android.app.data;

import static com.weltemex.android.app.util.LogUtils.LOGI;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class CommentTable {

    public static final String LOG_TAG = LogUtils.makeLogTag(CommentTable.class);

    /**
     * Path part for the Comments URI.
     */
    private static final String PATH_COMMENTS = "comments";

    /**
     * The MIME type of a directory of items.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.weltemex.comments";

    /**
     * The MIME type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.weltemex.comments";

    /**
     * The URI to access all The Comments.
     */
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon()
        .appendPath(PATH_COMMENTS).build();

    // Table name
    public static final String TABLE_NAME = "comment";

    public static final String COLUMN_ID = "_id";
    /**
     * key and tempKey are each UNIQUE with REPLACE, so a second row with the same value of either
     * one removes the first.
     */
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_TEMP_KEY = "tempKey";
    public static final String COLUMN_ITEM_KEY = "itemKey";
    public static final String COLUMN_TEAM_KEY = "teamKey";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_DATE_CREATED = "dateCreated";
    public static final String COLUMN_AUTHOR_EMAIL = "authorEmail";
    public static final String COLUMN_AUTHOR_FIRST_NAME = "authorFirstName";
    public static final String COLUMN_AUTHOR_LAST_NAME = "authorLastName";
    public static final String COLUMN_AUTHOR_PIC_URL = "authorPicUrl";

    /**
     * Table-qualified column names for SQL that reads this table together with others.
     */
    public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;
    public static final String FULL_COLUMN_KEY = TABLE_NAME + "." + COLUMN_KEY;
    public static final String FULL_COLUMN_TEMP_KEY = TABLE_NAME + "." + COLUMN_TEMP_KEY;
    public static final String FULL_COLUMN_ITEM_KEY = TABLE_NAME + "." + COLUMN_ITEM_KEY;
    public static final String FULL_COLUMN_TEAM_KEY = TABLE_NAME + "." + COLUMN_TEAM_KEY;
    public static final String FULL_COLUMN_CONTENT = TABLE_NAME + "." + COLUMN_CONTENT;
    public static final String FULL_COLUMN_DATE_CREATED = TABLE_NAME + "." + COLUMN_DATE_CREATED;
    public static final String FULL_COLUMN_AUTHOR_EMAIL = TABLE_NAME + "." + COLUMN_AUTHOR_EMAIL;
    public static final String FULL_COLUMN_AUTHOR_FIRST_NAME = TABLE_NAME + "."
        + COLUMN_AUTHOR_FIRST_NAME;
    public static final String FULL_COLUMN_AUTHOR_LAST_NAME = TABLE_NAME + "."
        + COLUMN_AUTHOR_LAST_NAME;
    public static final String FULL_COLUMN_AUTHOR_PIC_URL = TABLE_NAME + "." + COLUMN_AUTHOR_PIC_URL;

    /**
     * Returns path segment 1, for example "9" from "comments/9", and throws when the path has a
     * single segment.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** Create table comments */
    public static void onCreate(SQLiteDatabase db) {
        // dateCreated is declared TEXT, so ordering by it compares strings, not numbers.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, "
            + COLUMN_TEMP_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, "
            + COLUMN_ITEM_KEY + " TEXT, "
            + COLUMN_TEAM_KEY + " TEXT, "
            + COLUMN_CONTENT + " TEXT, "
            + COLUMN_DATE_CREATED + " TEXT, "
            + COLUMN_AUTHOR_EMAIL + " TEXT, "
            + COLUMN_AUTHOR_FIRST_NAME + " TEXT, "
            + COLUMN_AUTHOR_LAST_NAME + " TEXT, "
            + COLUMN_AUTHOR_PIC_URL + " TEXT "
            + ")");
    }

    /** Upgrade existing table. */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion
            + " to " + newVersion + ".");
        // Drops and recreates the table from the current onCreate, which discards every stored
        // comment. The recreated table already includes teamKey.
        if (oldVersion <= 6) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
        // The lower bound skips databases just rebuilt by the branch above, where teamKey already
        // exists and the ALTER would fail. Old version 5 takes only the rebuild, old version 8
        // takes only the ALTER, and versions 9 and 10 take neither.
        if (oldVersion > 6 && oldVersion <= 8) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TEAM_KEY + "  TEXT");
        }
    }
}
