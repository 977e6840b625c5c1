/*
 * Defines the "searchhistory" table, which stores query text with a creation time and keeps one
 * row per distinct query. The constants give the provider URI, MIME types and column names.
 * onCreate builds the table, and onUpgrade only logs.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class SearchHistoryTable {
	public static final String LOG_TAG = LogUtils.makeLogTag(SearchHistoryTable.class);
	
	public static final String TABLE_NAME = "searchhistory";
	
	public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("searchhistory").build();
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.searchhistory";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.searchhistory";

	public static final String COLUMN_ID = "_id";
	/**
	 * UNIQUE ON CONFLICT REPLACE means that saving a query already present deletes the old row and
	 * inserts the new one, with its new dateCreated and _id.
	 */
	public static final String COLUMN_QUERY = "query";
	public static final String COLUMN_DATE_CREATED = "dateCreated";
	
	/**
	 * Returns path segment 1 as text. It throws IndexOutOfBoundsException when the URI has fewer
	 * than two segments.
	 */
	public static String getId(Uri queueUri) {		
		return queueUri.getPathSegments().get(1);
	}

	public static void onCreate(SQLiteDatabase db) {
		String sql =  
			"CREATE TABLE " + TABLE_NAME + " (" +
				COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    			COLUMN_QUERY + " TEXT UNIQUE ON CONFLICT REPLACE, " +
    			COLUMN_DATE_CREATED + " TEXT" +
    		")";
		db.execSQL(sql);		
	}
	
	/**
	 * Makes no schema change on any upgrade, so the table keeps the form onCreate gave it.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion + ".");
	}
}
