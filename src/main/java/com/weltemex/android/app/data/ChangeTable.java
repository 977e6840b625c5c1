/*
 * Defines the change table, which records entity edits ordered by createdStamp. It also supplies
 * two ContentResolver helpers: getChangeBatch reads up to ten of the oldest rows, and
 * deleteChanges removes rows by _id. Both helpers add the user's email as an "email" query
 * parameter on the content URI. A composite UNIQUE constraint keeps only the newest change per
 * entity type, entity key, change type and uniqueChange value. onUpgrade adds ancestorKey to
 * databases older than version 9.
 */
package com.weltemex.android.app.data;

import static com.weltemex.android.app.util.LogUtils.LOGI;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

public class ChangeTable {

    public static final String LOG_TAG = LogUtils.makeLogTag(ChangeTable.class);

    /**
     * Path part for the Changes URI.
     */
    private static final String PATH_CHANGES = "changes";

    /**
     * The MIME type of a directory of items.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.weltemex.changes";

    /**
     * The MIME type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.weltemex.changes";

    /**
     * The URI to access all Changes.
     */
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_CHANGES).build();

    // Table name
    public static final String TABLE_NAME = "change";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ENTITY_TYPE = "entityType";
    public static final String COLUMN_ENTITY_KEY = "entityKey";
    public static final String COLUMN_ANCESTOR_KEY = "ancestorKey";
    public static final String COLUMN_CHANGE_TYPE = "changeType";
    public static final String COLUMN_CHANGE_VALUE = "changeValue";
    public static final String COLUMN_CREATED_STAMP = "createdStamp";

    /**
     * Is not in getChangeBatch's projection. It only takes part in the UNIQUE constraint, where it
     * lets otherwise identical changes coexist when their values differ.
     */
    public static final String COLUMN_UNIQUE_CHANGE = "uniqueChange";

    /**
     * Returns path segment 1, so "changes/15" yields "15". It throws when that segment is missing.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** Create table changes */
    public static void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE means a new change with the same entityType, entityKey, changeType
        // and uniqueChange replaces the earlier row. The replacement gets a new _id and its own
        // createdStamp. If any of those four values is NULL, SQLite treats the rows as distinct
        // and nothing is replaced.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ENTITY_TYPE + " TEXT, "
                + COLUMN_ENTITY_KEY + " TEXT, "
                + COLUMN_ANCESTOR_KEY + " TEXT, "
                + COLUMN_CHANGE_TYPE + " TEXT, "
                + COLUMN_CHANGE_VALUE + " TEXT, "
                + COLUMN_CREATED_STAMP + " INTEGER, "
                + COLUMN_UNIQUE_CHANGE + " TEXT, "
                + "UNIQUE(" + COLUMN_ENTITY_TYPE + ", " + COLUMN_ENTITY_KEY + ", " + COLUMN_CHANGE_TYPE + ", " + COLUMN_UNIQUE_CHANGE + ") ON CONFLICT REPLACE"
                + ")");
    }

    /** Upgrade existing table. */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion + ".");
        // Databases at version 9 or later already have ancestorKey from onCreate. Running the
        // ALTER there would fail with a duplicate column error, which is why the guard is needed.
        if (oldVersion <= 8) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ANCESTOR_KEY + " " + " TEXT");
        }
    }

    /**
     * Builds the selection by joining the ids, so the list [4, 7] gives "_id in (4,7)". An empty
     * list gives "_id in ()", which SQLite accepts as matching nothing. Returns the row count the
     * provider reports.
     */
    public static int deleteChanges(Context context, String userEmail, ArrayList<Integer> changeIds) {
        final ContentResolver resolver = context.getContentResolver();
        final String where = "_id in (" + TextUtils.join(",", changeIds) + ")";

        return resolver.delete(
                CONTENT_URI.buildUpon().appendQueryParameter("email", userEmail).build(),
                where,
                null);
    }

    /**
     * Sends the batch size of 10 as a "limit" query parameter for the provider to apply. Rows are
     * sorted by createdStamp ascending, so the oldest changes come first. ContentResolver.query
     * may return null, and the caller must close a non-null cursor.
     */
    public static Cursor getChangeBatch(Context context, String mEmail) {
        final ContentResolver resolver = context.getContentResolver();

        final String[] projection = {
                ChangeTable.COLUMN_ID,
                ChangeTable.COLUMN_ENTITY_TYPE,
                ChangeTable.COLUMN_ENTITY_KEY,
                ChangeTable.COLUMN_ANCESTOR_KEY,
                ChangeTable.COLUMN_CHANGE_TYPE,
                ChangeTable.COLUMN_CHANGE_VALUE,
                ChangeTable.COLUMN_CREATED_STAMP
        };
        // Now fetch a batch to sync
        final Cursor cursor = resolver.query(
            ChangeTable.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", String.valueOf(10))
                .appendQueryParameter("email", mEmail)
                .build(),
            projection,
            null,
            null,
            ChangeTable.COLUMN_CREATED_STAMP + " ASC");

        return cursor;
    }

}
