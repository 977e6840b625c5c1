/*
 * Stores pairs of an item key and a drive id. addAttachment inserts a pair, getDriveAttachments
 * reads all pairs sorted by key, and deleteDriveAttachments removes rows by _id. All three go
 * through a ContentResolver on this table's content URI. The INDEX_ constants give fixed column
 * positions that match the projection getDriveAttachments builds. A UNIQUE constraint on the pair
 * means inserting the same pair twice leaves a single row.
 */
package com.weltemex.android.app.data;

import static com.weltemex.android.app.util.LogUtils.LOGI;
import static com.weltemex.android.app.util.LogUtils.LOGV;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

public class DriveAttachmentTable {

    public static final String LOG_TAG = LogUtils.makeLogTag(DriveAttachmentTable.class);

    /**
     * Path part for the DriveAttachments URI.
     */
    private static final String PATH_ATTACHMENTS = "driveattachments";

    /**
     * The MIME type of a directory of items.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.weltemex.driveattachments";

    /**
     * The MIME type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.weltemex.driveattachments";

    /**
     * The URI to Drive Attachments.
     */
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_ATTACHMENTS).build();

    // Table name
    public static final String TABLE_NAME = "driveattachments";

    public static final String COLUMN_ID = "_id";
    /**
     * The SQL column is named "key", even though the constant says item key.
     */
    public static final String COLUMN_ITEM_KEY = "key";
    public static final String COLUMN_DRIVE_ID = "driveId";

    /**
     * Cursor positions that hold only for the projection in getDriveAttachments: 0 is _id, 1 is
     * key and 2 is driveId. Reordering that projection shifts these positions.
     */
    public static final int INDEX_COLUMN_ID = 0;
    public static final int INDEX_ITEM_KEY = 1;
    public static final int INDEX_DRIVE_ID = 2;


    /**
     * Returns path segment 1, such as "3" from "driveattachments/3", and throws when the segment
     * is missing.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** Create table driveattachments */
    public static void onCreate(SQLiteDatabase db) {
        // With the composite UNIQUE constraint, inserting an existing (key, driveId) pair replaces
        // the old row under a new _id. One key can still have several drive ids.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ITEM_KEY + " TEXT, "
                + COLUMN_DRIVE_ID + " TEXT, "
                + "UNIQUE(" + COLUMN_ITEM_KEY + ", " + COLUMN_DRIVE_ID + ") ON CONFLICT REPLACE"
                + ")");
    }

    /** Upgrade existing table. */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion + ".");
    }

    /**
     * The URI returned by insert is discarded, so the caller never learns the new row's id.
     */
    public static void addAttachment(ContentResolver resolver, String key, String driveId) {
        ContentValues cv = new ContentValues();
        LOGV(LOG_TAG, "adding Attachment :::: " + driveId);
        cv.put(COLUMN_ITEM_KEY, key);
        cv.put(COLUMN_DRIVE_ID, driveId);
        resolver.insert(CONTENT_URI, cv);
    }

    /**
     * Joins the ids into the selection, so [2, 5] gives "_id in (2,5)". An empty list matches
     * nothing. Returns the number of rows the provider reports as deleted.
     */
    public static int deleteDriveAttachments(Context context, String userEmail, ArrayList<Integer> dbIds) {
        final ContentResolver resolver = context.getContentResolver();
        final String where = "_id in (" + TextUtils.join(",", dbIds) + ")";

        return resolver.delete(
                CONTENT_URI.buildUpon().appendQueryParameter("email", userEmail).build(),
                where,
                null);
    }

    /**
     * Returns every row for the user sorted by key ascending, with columns at the INDEX_
     * positions. The result may be null, and the caller must close a non-null cursor.
     */
    public static Cursor getDriveAttachments(Context context, String mEmail) {
        final ContentResolver resolver = context.getContentResolver();

        final String[] projection = {
                COLUMN_ID,
                COLUMN_ITEM_KEY,
                COLUMN_DRIVE_ID
        };
        final Cursor cursor = resolver.query(
                CONTENT_URI.buildUpon()
                        .appendQueryParameter("email", mEmail)
                        .build(),
                projection,
                null,
                null,
                DriveAttachmentTable.COLUMN_ITEM_KEY + " ASC");

        return cursor;
    }
}
