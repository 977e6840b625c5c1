/*
 * Opens a separate SQLite database file for each user email. On a new file, onCreate creates every
 * table and then every view. When the stored version is below DATABASE_VERSION, onUpgrade calls
 * each table's and view's own onUpgrade in the same order and then runs ANALYZE. Each per-class
 * onUpgrade decides from oldVersion alone which steps to apply. executeExplainQueryPlanStatement
 * is a standalone helper that logs every row of a query's result.
 */
package com.weltemex.android.app.data;

import static com.weltemex.android.app.util.LogUtils.LOGI;
import static com.weltemex.android.app.util.LogUtils.LOGV;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltemex.android.app.util.LogUtils;

public class WelteMexDatabase extends SQLiteOpenHelper {

    public static final String LOG_TAG = LogUtils.makeLogTag(WelteMexDatabase.class);

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version the
     * next time the database opens. Per-class guards such as "oldVersion <= 8" depend on these
     * numbers.
     */
    public static final int DATABASE_VERSION = 10;

    /**
     * The database file name comes from getDatabaseName, so each email opens its own file.
     */
    public WelteMexDatabase(Context context, String email) {
        super(context, getDatabaseName(email), null, DATABASE_VERSION);
    }

    /**
     * Runs the given statement (e.g. an 'EXPLAIN QUERY PLAN' query) and logs every row
     * of its result. If the statement contains selection arguments ("?"), their values
     * have to be supplied in selectionArgs.
     */
    public static void executeExplainQueryPlanStatement(SQLiteDatabase db, String query, String[] selectionArgs) {
        // If the statement returns no rows, the loop never runs and nothing is logged.
        Cursor queryPlan = db.rawQuery(query, selectionArgs);

        // Places the cursor before the first row so that the first moveToNext lands on row 0.
        queryPlan.moveToPosition(-1);
        while (queryPlan.moveToNext()) {
            LOGV("PLANNER", DatabaseUtils.dumpCurrentRowToString(queryPlan));
        }
        queryPlan.close();
    }

    /**
     * The file name embeds the email, as in "<email>.weltemex.db"; a null email yields
     * "null.weltemex.db".
     */
    public static String getDatabaseName(String email) {
        return email + ".weltemex.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables come first because the views created below read from them, for example the
        // category and queue tables in CategoryView.
        CategoryTable.onCreate(db);
        QueueTable.onCreate(db);
        ItemTable.onCreate(db);
        TagTable.onCreate(db);
        AssignmentTable.onCreate(db);
        AssigneeTable.onCreate(db);
        FriendshipTable.onCreate(db);
        SharedQueueTable.onCreate(db);
        SmartQueueTable.onCreate(db);
        ChangeTable.onCreate(db);
        SearchTable.onCreate(db);
        SearchHistoryTable.onCreate(db);
        DriveAttachmentTable.onCreate(db);
        CommentTable.onCreate(db);
        TeamTable.onCreate(db);
        AccountTeamTable.onCreate(db);
        CalendarSettingsTable.onCreate(db);
        // Views are created only after all tables exist.
        CategoryView.onCreate(db);
        QueueView.onCreate(db);
        ItemView.onCreate(db);
        TagView.onCreate(db);
        FriendshipView.onCreate(db);
        SharedQueueView.onCreate(db);
        AccountTeamView.onCreate(db);
        TagGroupView.onCreate(db);

        LOGI(LOG_TAG, "Created database");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every class receives the same oldVersion and newVersion and applies only the steps its
        // own guards select. SQLiteOpenHelper runs this method inside a transaction, so if any
        // step throws, the whole upgrade is rolled back and the stored version stays unchanged.
        CategoryTable.onUpgrade(db, oldVersion, newVersion);
        QueueTable.onUpgrade(db, oldVersion, newVersion);
        ItemTable.onUpgrade(db, oldVersion, newVersion);
        TagTable.onUpgrade(db, oldVersion, newVersion);
        AssignmentTable.onUpgrade(db, oldVersion, newVersion);
        AssigneeTable.onUpgrade(db, oldVersion, newVersion);
        FriendshipTable.onUpgrade(db, oldVersion, newVersion);
        SharedQueueTable.onUpgrade(db, oldVersion, newVersion);
        SmartQueueTable.onUpgrade(db, oldVersion, newVersion);
        ChangeTable.onUpgrade(db, oldVersion, newVersion);
        SearchTable.onUpgrade(db, oldVersion, newVersion);
        SearchHistoryTable.onUpgrade(db, oldVersion, newVersion);
        DriveAttachmentTable.onUpgrade(db, oldVersion, newVersion);
        CommentTable.onUpgrade(db, oldVersion, newVersion);
        TeamTable.onUpgrade(db, oldVersion, newVersion);
        AccountTeamTable.onUpgrade(db, oldVersion, newVersion);
        CalendarSettingsTable.onUpgrade(db, oldVersion, newVersion);
        CategoryView.onUpgrade(db, oldVersion, newVersion);
        QueueView.onUpgrade(db, oldVersion, newVersion);
        ItemView.onUpgrade(db, oldVersion, newVersion);
        TagView.onUpgrade(db, oldVersion, newVersion);
        FriendshipView.onUpgrade(db, oldVersion, newVersion);
        SharedQueueView.onUpgrade(db, oldVersion, newVersion);
        AccountTeamView.onUpgrade(db, oldVersion, newVersion);
        TagGroupView.onUpgrade(db, oldVersion, newVersion);

        // Refreshes the statistics on tables and indices used by the query planner
        db.execSQL("ANALYZE");

        // Logged only after every step, including ANALYZE, has finished without throwing.
        LOGI(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ".");
    }

}
