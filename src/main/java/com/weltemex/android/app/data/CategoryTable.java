/*
 * Holds the schema constants for the category table, along with the content URI and MIME types a
 * content provider uses to expose it. onCreate builds the table in a new database. onUpgrade only
 * logs, so no version step changes this table. CategoryView builds its SQL from the FULL_COLUMN_
 * constants here, so renaming a column also changes that view's SQL.
 */
package com.weltemex.android.app.data;

import static com.weltemex.android.app.util.LogUtils.LOGI;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class CategoryTable {

    public static final String LOG_TAG = LogUtils.makeLogTag(CategoryTable.class);

    /**
     * Path part for the Categories URI.
     */
    private static final String PATH_CATEGORIES = "categories";

    /**
     * The MIME type of a directory of items.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.weltemex.categories";

    /**
     * The MIME type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.weltemex.categories";

    /**
     * The URI to access all The Categories.
     */
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon()
        .appendPath(PATH_CATEGORIES).build();

    // Table name
    public static final String TABLE_NAME = "category";

    /**
     * Android cursor adapters look up a column named "_id", so this name has to stay as it is.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_TEMP_KEY = "tempKey";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ROW_ORDER = "rowOrder";

    /**
     * Table-qualified forms such as "category._id" for SQL that reads more than one table, as the
     * correlated subquery in CategoryView does.
     */
    public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;
    public static final String FULL_COLUMN_KEY = TABLE_NAME + "." + COLUMN_KEY;
    public static final String FULL_COLUMN_TEMP_KEY = TABLE_NAME + "." + COLUMN_TEMP_KEY;
    public static final String FULL_COLUMN_NAME = TABLE_NAME + "." + COLUMN_NAME;
    public static final String FULL_COLUMN_ROW_ORDER = TABLE_NAME + "." + COLUMN_ROW_ORDER;

    /**
     * Returns the second path segment. For a URI whose path is "categories/42" it returns "42". It
     * does not check the first segment, and it throws IndexOutOfBoundsException when the path has
     * only one segment.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** Create table category */
    public static void onCreate(SQLiteDatabase db) {
        // With UNIQUE ON CONFLICT REPLACE, inserting a row whose key or tempKey matches an
        // existing row deletes that row first. The new row therefore gets a fresh AUTOINCREMENT
        // _id. SQLite treats NULLs in a UNIQUE column as distinct, so rows with no key never
        // replace each other.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, "
            + COLUMN_TEMP_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, "
            + COLUMN_NAME + " TEXT, "
            + COLUMN_ROW_ORDER + " INTEGER "
            + ")");
    }

    /** Upgrade existing table. */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, whatever the versions are.
        LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion
            + " to " + newVersion + ".");
    }
}
