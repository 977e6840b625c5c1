/*
 * Keeps a full-text index of items in an fts3 virtual table, and defines the names, content URI
 * and MIME types used to reach it. onCreate builds the table and three triggers on item. After
 * creation, each insert, update and delete on item is mirrored here by SQLite itself, not by Java
 * code. parseSearchQuery normalises user text before it is matched, and getId reads a row id from
 * a request URI.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.weltemex.android.app.util.LogUtils;

public class SearchTable {
    public static final String LOG_TAG = LogUtils.makeLogTag(SearchTable.class);

    public static final String TABLE_NAME = "itemsearch";

    /** Unique Record key id column */
    public static final String COLUMN_ITEM_ID = "item_id";

    public static final String COLUMN_DESCRIPTION = "description";

    public static final String COLUMN_NOTES = "notes";
    
    public static final String COLUMN_TAGS = "tag";

    /**
     * Table-qualified name such as "itemsearch.item_id", for queries where a join would make the
     * bare column name ambiguous.
     */
    public static final String FULL_COLUMN_ITEM_ID = TABLE_NAME + "." + COLUMN_ITEM_ID;

    public static final String FULL_COLUMN_DESCRIPTION = TABLE_NAME + "." + COLUMN_DESCRIPTION;

    public static final String FULL_COLUMN_NOTES = TABLE_NAME + "." + COLUMN_NOTES;
    
    public static final String FULL_COLUMN_TAG = TABLE_NAME + "." + COLUMN_TAGS;
    
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("items")
            .appendPath("search").build();

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.itemsearch";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.itemsearch";

    
    public static final String TRIGGER_ITEM_SEARCH_INSERT = "item_search_insert";
    
    public static final String TRIGGER_ITEM_SEARCH_UPDATE = "item_search_update";
    
    public static final String TRIGGER_ITEM_SEARCH_DELETE = "item_search_delete";
    
    /**
     * Returns the path segment at index 1, so a path of items/42 yields "42". A URI with fewer
     * than two segments throws IndexOutOfBoundsException.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static String parseSearchQuery(String query) {
        // Trimming first makes the dash test look at the first visible character. The query must
        // then hold at least one character, or substring(0, 1) throws.
        String replaced = query.trim();
        String testChar = replaced.substring(0,  1);
        // Only the first dash is removed: "  -cats dogs " becomes "cats dogs", while "--x" becomes
        // "-x".
        if (TextUtils.equals(testChar, "-")) {
            replaced = replaced.replaceFirst("-", "");    
        }
        return replaced;
    }

    public static void onCreate(SQLiteDatabase db) {

        // The porter tokenizer stems words in both stored text and queries, so a search for
        // "running" also matches a stored "run".
        db.execSQL("CREATE VIRTUAL TABLE " + TABLE_NAME + " USING fts3(" 
                + COLUMN_DESCRIPTION + " TEXT," 
                + COLUMN_NOTES + " TEXT, "
                + COLUMN_TAGS + " TEXT, "
                + COLUMN_ITEM_ID + " TEXT NOT NULL REFERENCES item ( " 
                + "_id ) UNIQUE (" + COLUMN_ITEM_ID + ") ON CONFLICT REPLACE,"
                + "tokenize=porter)");
        

        // The item table must already exist, since SQLite rejects a trigger on a missing table.
        // The insert trigger copies the new item's _id, description, notes and tags, so each index
        // row carries its item's id.
        db.execSQL("CREATE TRIGGER " + TRIGGER_ITEM_SEARCH_INSERT + " AFTER INSERT ON item"
                + " BEGIN" 
                + " INSERT INTO " + TABLE_NAME + "(" 
                + COLUMN_ITEM_ID + ", "
                + COLUMN_DESCRIPTION + ", "
                + COLUMN_NOTES + ", "
                + COLUMN_TAGS + ")"  
                + "  VALUES(" 
                + "new._id, "
                + "new.description, "
                + "new.notes, "
                + "new.tags); "
                + "END;");    
        
        // Rewrites only the three text columns of the index row whose item_id equals the updated
        // item's old _id.
        db.execSQL("CREATE TRIGGER " + TRIGGER_ITEM_SEARCH_UPDATE + " AFTER UPDATE ON item"
                + " BEGIN" 
                + " UPDATE " + TABLE_NAME + " SET " 
                + COLUMN_DESCRIPTION + " = new.description, "
                + COLUMN_NOTES + " = new.notes, "
                + COLUMN_TAGS + " = new.tags"
                + " WHERE " + TABLE_NAME + "." + COLUMN_ITEM_ID +  " = old._id;" 
                + " END;"); 
        
        // Removes the index row of a deleted item, so searches stop returning it.
        db.execSQL("CREATE TRIGGER " + TRIGGER_ITEM_SEARCH_DELETE + " AFTER DELETE ON item"
                + " BEGIN " 
                + "DELETE FROM " + TABLE_NAME + " WHERE " 
                + TABLE_NAME + "." + COLUMN_ITEM_ID + " = old._id"
                + "; END;");             
    }

    /**
     * Only logs; the table and triggers are left unchanged for every version pair.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to "
                + newVersion + ".");

    }
}
