/*
 * Defines the schema and names for the tag table. Each tag has a key, a temporary key, an optional
 * team key, a name, grouping and sorting text, and an escaped name. onCreate builds the table and
 * an index on teamKey, and onUpgrade adds both to databases from version 8 or earlier. TagView and
 * TagGroupView read these columns through the FULL_COLUMN_ names.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class TagTable {
    public static final String LOG_TAG = LogUtils.makeLogTag(TagTable.class);

    public static final String TABLE_NAME = "tag";

    /** Row id column. */
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_KEY = "key";
    
    public static final String COLUMN_TEMP_KEY = "tempKey";

    public static final String COLUMN_NAME = "name";
    
    public static final String COLUMN_GROUPING = "grouping";
    
    public static final String COLUMN_SORTING = "sorting";
    
    public static final String COLUMN_CLASS_NAME = "className";
    
    /**
     * TagView wraps this value in double quotes and matches it against item.tags to count a tag's
     * open items.
     */
    public static final String COLUMN_ESCAPED_NAME = "escapedName";
    
    /**
     * NULL for tags with no team; both views list such tags under "My Tags".
     */
    public static final String COLUMN_TEAM_KEY = "teamKey";

    public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;

    public static final String FULL_COLUMN_KEY = TABLE_NAME + "." + COLUMN_KEY;
    
    public static final String FULL_COLUMN_TEMP_KEY = TABLE_NAME + "." + COLUMN_TEMP_KEY;    

    public static final String FULL_COLUMN_NAME = TABLE_NAME + "." + COLUMN_NAME;

    public static final String FULL_COLUMN_GROUPING = TABLE_NAME + "." + COLUMN_GROUPING;
    
    public static final String FULL_COLUMN_SORTING = TABLE_NAME + "." + COLUMN_SORTING;
    
    public static final String FULL_COLUMN_CLASS_NAME = TABLE_NAME + "." + COLUMN_CLASS_NAME;
    
    public static final String FULL_COLUMN_ESCAPED_NAME = TABLE_NAME + "." + COLUMN_ESCAPED_NAME;
    
    public static final String FULL_COLUMN_TEAM_KEY = TABLE_NAME + "." + COLUMN_TEAM_KEY;
    

    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("tags").build();

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.tags";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.tags";

    public static final String INDEX_NAME_1 = "TagTableIndex1";

    /**
     * Returns path segment 1, so a path of tags/5 yields "5". A URI with only one segment throws
     * IndexOutOfBoundsException.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static void onCreate(SQLiteDatabase db) {
        // UNIQUE ON CONFLICT REPLACE on key and tempKey means an insert with an existing key
        // replaces the old row, and the replacement gets a new AUTOINCREMENT _id. NULL keys do not
        // conflict.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_KEY
                + " TEXT UNIQUE ON CONFLICT REPLACE, " + COLUMN_TEMP_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, " 
                + COLUMN_TEAM_KEY + " TEXT, "
                + COLUMN_NAME + " TEXT, " + COLUMN_GROUPING + " TEXT, " + COLUMN_SORTING + " TEXT, " 
                + COLUMN_CLASS_NAME + " TEXT, " + COLUMN_ESCAPED_NAME + " TEXT " + ")");

        // Supports the joins and grouping on teamKey done in TagView and TagGroupView.
        db.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "("
                + COLUMN_TEAM_KEY + ")");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to "
                + newVersion + ".");
        if (oldVersion <= 8) {
            // ADD COLUMN fails if teamKey already exists, so this step relies on tables from
            // version 8 or earlier lacking it. Existing tags get a NULL teamKey, which places them
            // under "My Tags".
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TEAM_KEY + "  TEXT");
            // IF EXISTS lets the rebuild run whether or not the index was there before.
            db.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME_1);
            db.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "("
                    + COLUMN_TEAM_KEY + ")");
        }
    }
}
