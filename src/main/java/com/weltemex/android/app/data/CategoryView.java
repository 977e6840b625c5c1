/*
 * Creates a SQL view that returns each category row under "category_"-prefixed column names. It
 * adds a synthetic _id and numQueues, the number of queue rows whose categoryKey equals the
 * category's key. The view reads both the category and queue tables, which
 * WelteMexDatabase.onCreate creates before any view. A content URI and MIME types expose the view.
 * onUpgrade never recreates the view, so edits to the SQL here reach only databases created
 * afterwards.
 */
package com.weltemex.android.app.data;

import static com.weltemex.android.app.util.LogUtils.LOGI;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class CategoryView {

    public static final String LOG_TAG = LogUtils.makeLogTag(CategoryView.class);

    /**
     * Path part for the CategoryViews URI.
     */
    private static final String PATH_CATEGORYVIEWS = "categoryview";

    /**
     * The MIME type of a directory of items.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.weltemex.categoryview";

    /**
     * The MIME type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.weltemex.categoryview";

    /**
     * The URI to access all CategoryViews.
     */
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORYVIEWS).build();

    // View name
    public static final String TABLE_NAME = "categoryview";

    /**
     * In the view this is category._id multiplied by 1000000000. Category 3 gets _id 3000000000.
     * SQLite integers are 64-bit, so this product does not overflow for any realistic id.
     */
    public static final String COLUMN_ID = "_id";

    /**
     * Comes from a correlated COUNT(*) subquery, so a category with no matching queue rows shows
     * 0, not NULL.
     */
    public static final String COLUMN_NUM_QUEUES = "numQueues";

    // These duplicate the columns in the CategoryTable
    public static final String CATEGORY_COLUMN_ID = CategoryTable.TABLE_NAME + "_" + CategoryTable.COLUMN_ID;
    /**
     * Each name is the table name, an underscore and the column, so this one is "category_key".
     * The prefix keeps the view's own _id apart from the category's _id.
     */
    public static final String CATEGORY_COLUMN_KEY = CategoryTable.TABLE_NAME + "_" + CategoryTable.COLUMN_KEY;
    public static final String CATEGORY_COLUMN_NAME = CategoryTable.TABLE_NAME + "_" + CategoryTable.COLUMN_NAME;
    public static final String CATEGORY_COLUMN_ROW_ORDER = CategoryTable.TABLE_NAME + "_" + CategoryTable.COLUMN_ROW_ORDER;

    /**
     * Same rule as the table's getId: it returns path segment 1, for example "7" from
     * "categoryview/7", and throws if that segment is absent.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** Create view CategoryViews */
    public static void onCreate(SQLiteDatabase db) {
        // Builds one view row per category row. The tempKey column is not carried into the view.
        String viewSql = "CREATE VIEW " + TABLE_NAME + " AS SELECT " +
                "(" + CategoryTable.FULL_COLUMN_ID + " * 1000000000)" + " AS " + COLUMN_ID + ", " +
                CategoryTable.FULL_COLUMN_ID + " AS " + CATEGORY_COLUMN_ID + ", " +
                CategoryTable.FULL_COLUMN_KEY + " AS " + CATEGORY_COLUMN_KEY + ", " +
                CategoryTable.FULL_COLUMN_NAME + " AS " + CATEGORY_COLUMN_NAME + ", " +
                CategoryTable.FULL_COLUMN_ROW_ORDER + " AS " + CATEGORY_COLUMN_ROW_ORDER + ", " +
                " (SELECT COUNT(*) FROM queue WHERE queue.categoryKey = " + CategoryTable.FULL_COLUMN_KEY +
                ") AS " + COLUMN_NUM_QUEUES + " " +
                "FROM " + CategoryTable.TABLE_NAME;

        // Fails if a view of this name already exists, so it is only safe on a fresh database.
        db.execSQL(viewSql);
    }

    /** Upgrade existing view. */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so an existing database keeps the view definition it was created with.
        LOGI(LOG_TAG, "Upgrading view " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion + ".");
    }

}
