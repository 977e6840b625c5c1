/*
 * Defines the schema and names for the smartqueue table. It stores named, ordered rows whose
 * filters, grouping, sorting, search query and default filter are kept as plain text. onCreate
 * creates this one table with no index, and onUpgrade only logs, so no upgrade step alters it.
 * getId reads a row id from a request URI, and the FULL_COLUMN_ names qualify each column with the
 * table name for use in joins.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class SmartQueueTable {
    public static final String LOG_TAG = LogUtils.makeLogTag(SmartQueueTable.class);
    
    public static final String TABLE_NAME = "smartqueue";
    
    public static final String COLUMN_ID = "_id";
    
    public static final String COLUMN_KEY = "key";
    
    public static final String COLUMN_TEMP_KEY = "tempKey";    
    
    public static final String COLUMN_NAME = "name";
    
    public static final String COLUMN_ROW_ORDER = "rowOrder";
    
    public static final String COLUMN_CLASS_NAME = "className";   
    
    public static final String COLUMN_NOTES = "notes";
    
    public static final String COLUMN_TAG_JOIN_TYPE = "tagJoinType";
    
    public static final String COLUMN_TYPE = "type";
    
    public static final String COLUMN_FILTERS = "filters";
    
    public static final String COLUMN_GROUPING = "grouping";
    
    public static final String COLUMN_SORTING = "sorting";
    
    public static final String COLUMN_SEARCH_QUERY = "searchQuery";
    
    public static final String COLUMN_DEFAULT_FILTER = "defaultFilter";
    
    public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;

    public static final String FULL_COLUMN_KEY = TABLE_NAME + "." + COLUMN_KEY;

    public static final String FULL_COLUMN_TEMP_KEY = TABLE_NAME + "." + COLUMN_TEMP_KEY;   
    
    public static final String FULL_COLUMN_NAME = TABLE_NAME + "." + COLUMN_NAME;    
        
    public static final String FULL_COLUMN_ROW_ORDER = TABLE_NAME + "." + COLUMN_ROW_ORDER;
    
    public static final String FULL_COLUMN_CLASS_NAME = TABLE_NAME + "." + COLUMN_CLASS_NAME;
    
    public static final String FULL_COLUMN_NOTES = TABLE_NAME + "." + COLUMN_NOTES;
    
    public static final String FULL_COLUMN_TAG_JOIN_TYPE = TABLE_NAME + "." + COLUMN_TAG_JOIN_TYPE;
    
    public static final String FULL_COLUMN_TYPE = TABLE_NAME + "." + COLUMN_TYPE;    
    
    public static final String FULL_COLUMN_FILTERS = TABLE_NAME + "." + COLUMN_FILTERS;
    
    public static final String FULL_COLUMN_GROUPING = TABLE_NAME + "." + COLUMN_GROUPING;
    
    public static final String FULL_COLUMN_SORTING = TABLE_NAME + "." + COLUMN_SORTING;
    
    public static final String FULL_COLUMN_SEARCH_QUERY = TABLE_NAME + "." + COLUMN_SEARCH_QUERY;
    
    public static final String FULL_COLUMN_DEFAULT_FILTER = TABLE_NAME + "." + COLUMN_DEFAULT_FILTER;
    
    /**
     * Rows are reached under the path "smartqueues" on the provider's base URI. CONTENT_TYPE and
     * CONTENT_ITEM_TYPE follow Android's vnd.android.cursor dir and item forms, for many rows and
     * for one row.
     */
    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("smartqueues").build();

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.smartqueues";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.smartqueues";
    
    public static final String TYPE_SAVED_SEARCH = "search"; 
    
    public static final String TYPE_ASSIGNMENTS = "assignments"; 

    /**
     * Returns path segment 1, so a path of smartqueues/3 yields "3". A URI with only one segment
     * throws IndexOutOfBoundsException.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static void onCreate(SQLiteDatabase db) {
        // key and tempKey are UNIQUE ON CONFLICT REPLACE, so inserting a row with an existing key
        // removes the old row and stores the new one under a new AUTOINCREMENT _id. NULL keys
        // never clash, so many rows may lack a key or tempKey. Filter, grouping, sorting and
        // search settings are stored as TEXT, so their format is set by whatever code writes them.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_KEY
                + " TEXT UNIQUE ON CONFLICT REPLACE, " + COLUMN_TEMP_KEY + " TEXT UNIQUE ON CONFLICT REPLACE, " + COLUMN_NAME + " TEXT, " 
                + COLUMN_ROW_ORDER + " INTEGER, " + COLUMN_CLASS_NAME + " TEXT, " 
                + COLUMN_NOTES + " TEXT, "
                + COLUMN_TAG_JOIN_TYPE + " TEXT, " 
                + COLUMN_TYPE + " TEXT, "
                + COLUMN_FILTERS + " TEXT, "
                + COLUMN_GROUPING + " TEXT, "
                + COLUMN_SORTING + " TEXT, "
                + COLUMN_SEARCH_QUERY + " TEXT, " 
                + COLUMN_DEFAULT_FILTER + " TEXT "
                + ")");
    }    

    /**
     * Only logs; no ALTER or rebuild runs for any version pair, so a database created earlier
     * keeps its original columns.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to "
                + newVersion + ".");
    }    
}
