/*
 * Defines the SQLite schema for the item table and the names other code uses to reach it: bare and
 * table-qualified column names, the content URI and the MIME types. onCreate builds the newest
 * schema and its two composite indexes in one pass. onUpgrade brings an older database to the same
 * shape by applying version steps in ascending order. The two paths must stay in step, so a column
 * added in onCreate also needs an ALTER step in onUpgrade, and the other way round. getId reads a
 * row id back out of an item URI.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

import java.util.List;

/**
 *  Helper for accessing the Item table
 */
public class ItemTable {
	/**
	 * Tag passed to LogUtils in onUpgrade.
	 */
	public static final String LOG_TAG = LogUtils.makeLogTag(ItemTable.class);
	
	public static final String TABLE_NAME = "item";
	/**
	 * Index over parentItemKey, completed and trashed. Under SQLite's leftmost-prefix rule, a
	 * query filtering on parentItemKey alone, or on it plus the following columns in order, can
	 * use it.
	 */
	public static final String INDEX_NAME_1 = "ItemIndex1";
	/**
	 * Index over queueKey, parentItemKey, completed and trashed, for queries that filter by queue
	 * first. A filter on parentItemKey without queueKey cannot lead with this index and relies on
	 * INDEX_NAME_1 instead.
	 */
	public static final String INDEX_NAME_2 = "ItemIndex2";

	// columns
	public static final String COLUMN_ID = "_id";
	/**
	 * Rows are matched by this text key. Because onCreate declares it UNIQUE ON CONFLICT REPLACE,
	 * inserting a row with an existing key deletes the old row first, so the new row gets a fresh
	 * _id.
	 */
	public static final String COLUMN_KEY = "key";
	/**
	 * Also unique with replace. SQLite treats NULLs as distinct here, so any number of rows may
	 * leave this column null without conflicting.
	 */
	public static final String COLUMN_TEMP_KEY = "tempKey";
	public static final String COLUMN_ACCOUNT_KEY = "accountKey";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_QUEUE_KEY = "queueKey";		
	public static final String COLUMN_TEAM_KEY = "teamKey";
	public static final String COLUMN_NOTES = "notes";
	public static final String COLUMN_DUE_DATE = "dueDate";
	public static final String COLUMN_DUE_TIME = "dueTime";
	public static final String COLUMN_REMINDER_AMOUNT = "reminderAmount";
	public static final String COLUMN_REMINDER_TYPE = "reminderType";
	public static final String COLUMN_DATE_CREATED = "dateCreated";
	public static final String COLUMN_COMPLETED = "completed";
	public static final String COLUMN_DATE_COMPLETED = "dateCompleted";		
	public static final String COLUMN_PARENT_ITEM_KEY = "parentItemKey";
	public static final String COLUMN_OWNER = "owner";
	public static final String COLUMN_OWNER_ACCT_KEY = "ownerAcctKey";
	public static final String COLUMN_OWNER_EMAIL = "ownerEmail";
	public static final String COLUMN_POSITION = "position";
	public static final String COLUMN_DURATION = "duration";
	public static final String COLUMN_CROSSED = "crossed";
	public static final String COLUMN_TAGS = "tags";
	public static final String COLUMN_RECUR_RULE = "recurRule";
	public static final String COLUMN_ATTACHMENTS = "attachments";
	public static final String COLUMN_NUM_COMMENTS = "numComments";
	public static final String COLUMN_RESTORE_QUEUE_KEY = "restoreQueueKey";		
	public static final String COLUMN_RESTORE_PARENT_ITEM_KEY = "restoreParentItemKey";
	public static final String COLUMN_TRASHED = "trashed";
	public static final String COLUMN_DATE_TRASHED = "dateTrashed";
	public static final String COLUMN_TRASH_UNAUTHORIZED = "trashUnauthorized";

	// Full column names (prefixed by table name)
	public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;
	public static final String FULL_COLUMN_KEY = TABLE_NAME + "." + COLUMN_KEY;
	public static final String FULL_COLUMN_TEMP_KEY = TABLE_NAME + "." + COLUMN_TEMP_KEY;
	public static final String FULL_COLUMN_ACCOUNT_KEY = TABLE_NAME + "." + COLUMN_ACCOUNT_KEY;	
	public static final String FULL_COLUMN_DESCRIPTION = TABLE_NAME + "." + COLUMN_DESCRIPTION;
	public static final String FULL_COLUMN_QUEUE_KEY = TABLE_NAME + "." + COLUMN_QUEUE_KEY;		
	public static final String FULL_COLUMN_TEAM_KEY = TABLE_NAME + "." + COLUMN_TEAM_KEY;
	public static final String FULL_COLUMN_NOTES = TABLE_NAME + "." + COLUMN_NOTES;
	public static final String FULL_COLUMN_DUE_DATE = TABLE_NAME + "." + COLUMN_DUE_DATE;
	public static final String FULL_COLUMN_DUE_TIME = TABLE_NAME + "." + COLUMN_DUE_TIME;
	public static final String FULL_COLUMN_REMINDER_AMOUNT = TABLE_NAME + "." + COLUMN_REMINDER_AMOUNT;
	public static final String FULL_COLUMN_REMINDER_TYPE = TABLE_NAME + "." + COLUMN_REMINDER_TYPE;
	public static final String FULL_COLUMN_DATE_CREATED = TABLE_NAME + "." + COLUMN_DATE_CREATED;
	public static final String FULL_COLUMN_COMPLETED = TABLE_NAME + "." + COLUMN_COMPLETED;
	public static final String FULL_COLUMN_DATE_COMPLETED = TABLE_NAME + "." + COLUMN_DATE_COMPLETED;		
	public static final String FULL_COLUMN_PARENT_ITEM_KEY = TABLE_NAME + "." + COLUMN_PARENT_ITEM_KEY;
	public static final String FULL_COLUMN_OWNER = TABLE_NAME + "." + COLUMN_OWNER;
	public static final String FULL_COLUMN_OWNER_ACCT_KEY = TABLE_NAME + "." + COLUMN_OWNER_ACCT_KEY;
	public static final String FULL_COLUMN_OWNER_EMAIL = TABLE_NAME + "." + COLUMN_OWNER_EMAIL;
	public static final String FULL_COLUMN_POSITION = TABLE_NAME + "." + COLUMN_POSITION;
	public static final String FULL_COLUMN_DURATION = TABLE_NAME + "." + COLUMN_DURATION;
	public static final String FULL_COLUMN_CROSSED = TABLE_NAME + "." + COLUMN_CROSSED;
	public static final String FULL_COLUMN_TAGS = TABLE_NAME + "." + COLUMN_TAGS;
	public static final String FULL_COLUMN_RECUR_RULE = TABLE_NAME + "." + COLUMN_RECUR_RULE;
	public static final String FULL_COLUMN_ATTACHMENTS = TABLE_NAME + "." + COLUMN_ATTACHMENTS;
	public static final String FULL_COLUMN_NUM_COMMENTS = TABLE_NAME + "." + COLUMN_NUM_COMMENTS;	
	public static final String FULL_COLUMN_RESTORE_QUEUE_KEY = TABLE_NAME + "." + COLUMN_RESTORE_QUEUE_KEY;	
	public static final String FULL_COLUMN_RESTORE_PARENT_ITEM_KEY = TABLE_NAME + "." + COLUMN_RESTORE_PARENT_ITEM_KEY;	
	public static final String FULL_COLUMN_TRASHED = TABLE_NAME + "." + COLUMN_TRASHED;
	public static final String FULL_COLUMN_DATE_TRASHED = TABLE_NAME + "." + COLUMN_DATE_TRASHED;
	public static final String FULL_COLUMN_TRASH_UNAUTHORIZED = TABLE_NAME + "." + COLUMN_TRASH_UNAUTHORIZED;

	// URI stuff
	public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("items").build();
	/**
	 * MIME types following Android's cursor convention: dir for a set of item rows, item for a
	 * single row.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.items";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.items";
	
	/**
	 * Returns the second path segment, so a URI whose path is items/42 gives "42". A URI with
	 * fewer than two segments makes List.get throw IndexOutOfBoundsException. The id comes back as
	 * a string, so callers convert it if they need a number.
	 */
	public static String getId(Uri uri) {
		List<String> pathSegments = uri.getPathSegments();
		return pathSegments.get(1);
	}

	/**
	 * Creates the full current schema for a fresh database. Keys, dates and most values are TEXT,
	 * while flags and counters are INTEGER DEFAULT 0, so rows inserted without them read as 0.
	 */
	public static void onCreate(SQLiteDatabase database) {
		StringBuilder buf = new StringBuilder();
				
		// Column order here differs from an upgraded database, where ALTER TABLE appends columns
		// such as teamKey at the end. Cursor columns must therefore be looked up by name, not by
		// position.
		buf.append("CREATE TABLE ").append(TABLE_NAME).append("(");
		// AUTOINCREMENT stops SQLite from reusing the id of a deleted row, which matters because
		// REPLACE on key conflicts deletes rows.
		buf.append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buf.append(COLUMN_KEY).append(" TEXT UNIQUE ON CONFLICT REPLACE, ");
		buf.append(COLUMN_TEMP_KEY).append(" TEXT UNIQUE ON CONFLICT REPLACE, ");
		buf.append(COLUMN_ACCOUNT_KEY).append(" TEXT, ");
		buf.append(COLUMN_DESCRIPTION).append(" TEXT, ");
		buf.append(COLUMN_QUEUE_KEY).append(" TEXT, ");
		buf.append(COLUMN_TEAM_KEY).append(" TEXT, ");
		buf.append(COLUMN_NOTES).append(" TEXT, ");
		buf.append(COLUMN_DUE_DATE).append(" TEXT, ");
		buf.append(COLUMN_DUE_TIME).append(" INTEGER DEFAULT 0, ");
		buf.append(COLUMN_REMINDER_AMOUNT).append(" TEXT, ");
		buf.append(COLUMN_REMINDER_TYPE).append(" TEXT, ");
		buf.append(COLUMN_DATE_CREATED).append(" TEXT, ");
		buf.append(COLUMN_COMPLETED).append(" INTEGER DEFAULT 0, ");
		buf.append(COLUMN_DATE_COMPLETED).append(" TEXT, ");		
		buf.append(COLUMN_PARENT_ITEM_KEY).append(" TEXT, ");
		buf.append(COLUMN_OWNER).append(" INTEGER DEFAULT 0, ");
		buf.append(COLUMN_OWNER_ACCT_KEY).append(" TEXT, ");
		buf.append(COLUMN_OWNER_EMAIL).append(" TEXT, ");
		buf.append(COLUMN_POSITION).append(" TEXT, ");
		buf.append(COLUMN_DURATION).append(" TEXT, ");
		buf.append(COLUMN_CROSSED).append(" INTEGER DEFAULT 0, ");
		buf.append(COLUMN_TAGS).append(" TEXT, ");
		buf.append(COLUMN_RECUR_RULE).append(" TEXT, ");
		buf.append(COLUMN_ATTACHMENTS).append(" TEXT, ");
		buf.append(COLUMN_NUM_COMMENTS).append(" INTEGER DEFAULT 0, ");
		buf.append(COLUMN_RESTORE_QUEUE_KEY).append(" TEXT, ");
		buf.append(COLUMN_RESTORE_PARENT_ITEM_KEY).append(" TEXT, ");
		buf.append(COLUMN_TRASHED).append(" INTEGER DEFAULT 0, ");
		buf.append(COLUMN_DATE_TRASHED).append(" TEXT, ");
		buf.append(COLUMN_TRASH_UNAUTHORIZED).append(" INTEGER DEFAULT 0 )");
		
		// The table must exist before the indexes below can be created on it.
		database.execSQL(buf.toString());
		
		// setup indexes
		database.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" + 
				COLUMN_PARENT_ITEM_KEY + ", " + 
				COLUMN_COMPLETED + ", " +
				COLUMN_TRASHED + ")");
		database.execSQL("CREATE INDEX " + INDEX_NAME_2 + " ON " + TABLE_NAME + "(" + 
				COLUMN_QUEUE_KEY + ", " + 
				COLUMN_PARENT_ITEM_KEY + ", " + 
				COLUMN_COMPLETED + ", " +
				COLUMN_TRASHED + ")");
		
	}
	
	/**
	 * Steps are cumulative: each block runs when the starting version is at or below the one just
	 * before its target, so every later step is applied in order. For example, oldVersion 6 skips
	 * the first two blocks and runs the blocks for versions 7, 8 and 9. newVersion is only logged.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		LogUtils.LOGI(LOG_TAG, "Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion + ".");

		// ----- now perform upgrades one version at a time
		// upgrade to version 3
		if (oldVersion == 2) {
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ATTACHMENTS + " TEXT");
			oldVersion++;
		}
		
		// upgrade to version 5
		if (oldVersion <= 4) {
			// The index is dropped first so that CREATE INDEX does not fail on an existing name.
			// Any database taking this block also takes the version 8 block, which rebuilds this
			// index again with trashed added.
			database.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME_1);
			database.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" + 
					COLUMN_PARENT_ITEM_KEY + ", " + 
					COLUMN_COMPLETED + ")");
		}
		
		// upgrade to version 7
		if (oldVersion <= 6) {
			// Existing rows take the DEFAULT 0, matching what onCreate gives new rows.
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NUM_COMMENTS + "  INTEGER DEFAULT 0");
		}
		
		// upgrade to version 8
		if (oldVersion <= 7) {
			// Adds the restore and trash columns. INDEX_NAME_1 is then rebuilt to include trashed,
			// giving the same three-column form that onCreate creates.
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_RESTORE_QUEUE_KEY + "  TEXT");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_RESTORE_PARENT_ITEM_KEY + "  TEXT");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TRASHED + "  INTEGER DEFAULT 0");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DATE_TRASHED + "  TEXT");
			database.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME_1);
			database.execSQL("CREATE INDEX " + INDEX_NAME_1 + " ON " + TABLE_NAME + "(" + 
					COLUMN_PARENT_ITEM_KEY + ", " + 
					COLUMN_COMPLETED + ", " +
					COLUMN_TRASHED + ")");
		}
		
		// upgrade to version 9
		if (oldVersion <= 8) {
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TEAM_KEY + "  TEXT");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TRASH_UNAUTHORIZED + "  INTEGER DEFAULT 0");
			// INDEX_NAME_2 is dropped and created only in this block, so databases coming from
			// version 8 or lower end up with the four-column form that onCreate builds.
			database.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME_2);
			database.execSQL("CREATE INDEX " + INDEX_NAME_2 + " ON " + TABLE_NAME + "(" + 
					COLUMN_QUEUE_KEY + ", " + 
					COLUMN_PARENT_ITEM_KEY + ", " + 
					COLUMN_COMPLETED + ", " +
					COLUMN_TRASHED + ")");
		}
	}
	
}
