/*
 * Serves a per-account SQLite database to the app through Android's content resolver. A static
 * UriMatcher turns each URI under the authority into a match code, and query, insert, bulkInsert,
 * update, delete and applyBatch switch on that code to pick a table or view name. Each data
 * operation first resolves a WelteMexDatabase helper through getDatabase, using the uri's email
 * query parameter or, when absent, the current account from shared preferences; helpers are cached
 * per email in the databases map. Writes notify observers of the written uri and call
 * scheduleWidgetUpdate, which merges bursts of changes into one delayed widget broadcast through
 * the handler created in onCreate. Writes to the tag table also call rebuildAncestorTags, which
 * reads the tags back through this provider's own query and stores a per-team name-to-class map on
 * the current account.
 */
package com.weltemex.android.app.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Expose the contents of the WelteMex database.
 */
public class WelteMexProvider extends ContentProvider {
    /**
     * Both the UriMatcher patterns and BASE_CONTENT_URI are built from this value, so it must
     * equal the authority the provider is registered under; a URI with any other authority matches
     * nothing and falls to each switch's default.
     */
    public static final String CONTENT_AUTHORITY = "com.weltemex.android.app.data.gqueuesprovider";

    /**
     * Query parameter carrying an account email. getDatabase uses it to choose which account's
     * database a call reads or writes, and setAccount is what adds it to a uri.
     */
    public static final String PARAM_EMAIL = "email";
    /**
     * Read only by query, where its raw string is handed to SQLiteQueryBuilder as the LIMIT
     * clause; when the parameter is absent the value is null and no limit applies.
     */
    public static final String PARAM_LIMIT = "limit";

    public static final String LOG_TAG = LogUtils.makeLogTag(WelteMexProvider.class);

    /**
     * Columns read from the tag table when rebuilding the ancestor tag map
     */
    public interface TeamProjection {
        /**
         * Order is significant because rebuildAncestorTags reads the cursor by index: tag name at
         * 0, class name at 1, team key at 2. Reordering entries changes which value becomes a map
         * key and which becomes a map value.
         */
        String[] columns = {
                "name",      // 0
                "className", // 1
                "teamKey",   // 2
        };
    }

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /** URI matcher used to recognize URIs sent by apps. */
    public static final UriMatcher URI_MATCHER = buildUriMatcher();

    /**
     * Contains a WelteMexDatabase for each user account
     */
    public HashMap databases = new HashMap<String, WelteMexDatabase>();

    // handler for posting the delayed widget content update broadcast
    public Handler handler;
    /**
     * True from the moment scheduleWidgetUpdate posts a broadcast until that broadcast's runnable
     * starts running; while it is true, further scheduling requests are dropped.
     */
    public boolean broadcastPending = false;

    /**
     * Passing this URI to update runs SQLite's ANALYZE on the resolved account's database instead
     * of changing any rows.
     */
    public static final Uri ANALYZE_CONTENT_URI =
            WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("analyze").build();

    // match codes for the supported URIs
    private static final int CATEGORIES = 100;
    /**
     * Each item-level code is its collection code plus one, e.g. CATEGORIES 100 and CATEGORY_IDS
     * 101. The values are only compared in switches, so any distinct ints work as long as
     * buildUriMatcher and every switch agree.
     */
    private static final int CATEGORY_IDS = 101;
    private static final int QUEUES = 200;
    private static final int QUEUE_IDS = 201;
    private static final int ITEMS = 300;
    private static final int ITEM_IDS = 301;
    /**
     * ITEM_SEARCH has no numeric id form. It is read through a join in query and deleted from
     * directly in delete, but insert, bulkInsert and update reject it.
     */
    private static final int ITEM_SEARCH = 302;
    private static final int TAGS = 400;
    private static final int TAG_IDS = 401;
    private static final int ASSIGNMENTS = 500;
    private static final int ASSIGNMENT_IDS = 501;
    private static final int ASSIGNEES = 600;
    private static final int ASSIGNEE_IDS = 601;
    private static final int FRIENDSHIPS = 700;
    private static final int FRIENDSHIP_IDS = 701;
    private static final int SHAREDQUEUES = 800;
    private static final int SHAREDQUEUE_IDS = 801;
    private static final int SMARTQUEUES = 900;
    private static final int SMARTQUEUE_IDS = 901;
    private static final int CHANGES = 1000;
    private static final int CHANGE_IDS = 1001;
    private static final int SEARCHHISTORY = 1700;
    private static final int SEARCHHISTORY_IDS = 1701;
    private static final int DRIVEATTACHMENTS = 1800;
    private static final int DRIVEATTACHMENT_IDS = 1801;
    private static final int COMMENTS = 2000;
    private static final int COMMENT_IDS = 2001;
    private static final int TEAMS = 2100;
    private static final int TEAM_IDS = 2101;
    private static final int ACCOUNTTEAMS = 2200;
    private static final int ACCOUNTTEAM_IDS = 2201;
    private static final int CALENDARSETTINGS = 2300;
    private static final int CALENDARSETTINGS_IDS = 2301;
    /**
     * Only update handles this code; query, insert, bulkInsert, delete and getType all throw for
     * it.
     */
    private static final int ANALYZE = 1900;

    /**
     * View codes are handled only by query and getType. Insert, bulkInsert, update and delete
     * treat them as unknown and throw, so view URIs are read-only through this provider.
     */
    private static final int CATEGORY_VIEW = 1100;
    private static final int CATEGORY_VIEW_IDS = 1101;
    private static final int QUEUE_VIEW = 1200;
    private static final int QUEUE_VIEW_IDS = 1201;
    private static final int ITEM_VIEW = 1300;
    private static final int ITEM_VIEW_IDS = 1301;
    private static final int TAG_VIEW = 1400;
    private static final int TAG_VIEW_IDS = 1401;
    private static final int FRIENDSHIP_VIEW = 1500;
    private static final int FRIENDSHIP_VIEW_IDS = 1501;
    private static final int SHAREDQUEUE_VIEW = 1600;
    private static final int SHAREDQUEUE_VIEW_IDS = 1601;
    private static final int ACCOUNTTEAM_VIEW = 2400;
    private static final int ACCOUNTTEAM_VIEW_IDS = 2401;
    private static final int TAGGROUP_VIEW = 2500;
    private static final int TAGGROUP_VIEW_IDS = 2501;


    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link ContentProvider}.
     */
    public static UriMatcher buildUriMatcher() {
        // NO_MATCH is returned for the bare root URI and for any path not added below, and each
        // switch maps that to its default exception.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = CONTENT_AUTHORITY;

        matcher.addURI(authority, "categories", CATEGORIES);
        // The # wildcard matches only a numeric segment, so categories/42 yields CATEGORY_IDS
        // while categories/abc yields no match.
        matcher.addURI(authority, "categories/#", CATEGORY_IDS);

        matcher.addURI(authority, "queues", QUEUES);
        matcher.addURI(authority, "queues/#", QUEUE_IDS);

        matcher.addURI(authority, "items", ITEMS);
        matcher.addURI(authority, "items/#", ITEM_IDS);
        // Because # accepts digits only, the literal items/search is never captured by items/# and
        // always resolves to ITEM_SEARCH.
        matcher.addURI(authority, "items/search", ITEM_SEARCH);

        matcher.addURI(authority, "tags", TAGS);
        matcher.addURI(authority, "tags/#", TAG_IDS);

        matcher.addURI(authority, "assignments", ASSIGNMENTS);
        matcher.addURI(authority, "assignments/#", ASSIGNMENT_IDS);

        matcher.addURI(authority, "assignees", ASSIGNEES);
        matcher.addURI(authority, "assignees/#", ASSIGNEE_IDS);

        matcher.addURI(authority, "friendships", FRIENDSHIPS);
        matcher.addURI(authority, "friendships/#", FRIENDSHIP_IDS);

        matcher.addURI(authority, "sharedqueues", SHAREDQUEUES);
        matcher.addURI(authority, "sharedqueues/#", SHAREDQUEUE_IDS);

        matcher.addURI(authority, "smartqueues", SMARTQUEUES);
        matcher.addURI(authority, "smartqueues/#", SMARTQUEUE_IDS);

        matcher.addURI(authority, "changes", CHANGES);
        matcher.addURI(authority, "changes/#", CHANGE_IDS);

        matcher.addURI(authority, "searchhistory", SEARCHHISTORY);
        matcher.addURI(authority, "searchhistory/#", SEARCHHISTORY_IDS);

        matcher.addURI(authority, "driveattachments", DRIVEATTACHMENTS);
        matcher.addURI(authority, "driveattachments/#", DRIVEATTACHMENT_IDS);

        matcher.addURI(authority, "comments", COMMENTS);
        matcher.addURI(authority, "comments/#", COMMENT_IDS);

        matcher.addURI(authority, "teams", TEAMS);
        matcher.addURI(authority, "teams/#", TEAM_IDS);

        matcher.addURI(authority, "accountteams", ACCOUNTTEAMS);
        matcher.addURI(authority, "accountteams/#", ACCOUNTTEAM_IDS);

        matcher.addURI(authority, "calendarsettings", CALENDARSETTINGS);
        matcher.addURI(authority, "calendarsettings/#", CALENDARSETTINGS_IDS);

        // analyze has no /# form; only the bare path is recognized.
        matcher.addURI(authority, "analyze", ANALYZE);

        // View paths mirror the table paths with a view suffix; query reads them from the objects
        // named categoryview, queueview and so on.
        matcher.addURI(authority, "categoryview", CATEGORY_VIEW);
        matcher.addURI(authority, "categoryview/#", CATEGORY_VIEW_IDS);

        matcher.addURI(authority, "queueview", QUEUE_VIEW);
        matcher.addURI(authority, "queueview/#", QUEUE_VIEW_IDS);

        matcher.addURI(authority, "itemview", ITEM_VIEW);
        matcher.addURI(authority, "itemview/#", ITEM_VIEW_IDS);

        matcher.addURI(authority, "tagview", TAG_VIEW);
        matcher.addURI(authority, "tagview/#", TAG_VIEW_IDS);

        matcher.addURI(authority, "friendshipview", FRIENDSHIP_VIEW);
        matcher.addURI(authority, "friendshipview/#", FRIENDSHIP_VIEW_IDS);

        matcher.addURI(authority, "sharedqueueview", SHAREDQUEUE_VIEW);
        matcher.addURI(authority, "sharedqueueview/#", SHAREDQUEUE_VIEW_IDS);

        matcher.addURI(authority, "accountteamview", ACCOUNTTEAM_VIEW);
        matcher.addURI(authority, "accountteamview/#", ACCOUNTTEAM_VIEW_IDS);

        matcher.addURI(authority, "taggroupview", TAGGROUP_VIEW);
        matcher.addURI(authority, "taggroupview/#", TAGGROUP_VIEW_IDS);

        return matcher;
    }

    /**
     * Runs before any other provider call. Creating the Handler here binds it to the thread
     * running onCreate, so delayed widget broadcasts run on that thread's looper. Returning true
     * reports a successful start; no database helper exists until the first data call reaches
     * getDatabase.
     */
    @Override
    public boolean onCreate() {
        // Handler used to post the delayed widget content update broadcast
        handler = new Handler();
        return true;
    }


    /**
     * Adds the account's email as the email query parameter so the provider resolves that
     * account's database, e.g. .../items becomes .../items?email=<account email>. With a null
     * account the uri is returned unchanged, and getDatabase then falls back to the current
     * account.
     */
    public static Uri setAccount(Uri uri, GQAccount account)
    {
        if (account != null)
            return uri.buildUpon().appendQueryParameter(PARAM_EMAIL, account.email).build();
        else
            return uri;
    }

    @Override
    public String getType(Uri uri) {
        // Maps each match code to a MIME type. Collection codes give a vnd.android.cursor.dir type
        // and id codes a vnd.android.cursor.item type, each with a vendor subtype named after the
        // path. Any code without a case, including ANALYZE and NO_MATCH, throws.
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case CATEGORIES:
                return "vnd.android.cursor.dir/vnd.weltemex.categories";
            case CATEGORY_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.categories";
            case QUEUES:
                return "vnd.android.cursor.dir/vnd.weltemex.queues";
            case QUEUE_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.queues";
            case FRIENDSHIPS:
                return "vnd.android.cursor.dir/vnd.weltemex.friendships";
            case FRIENDSHIP_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.friendships";
            case SHAREDQUEUES:
                return "vnd.android.cursor.dir/vnd.weltemex.sharedqueues";
            case SHAREDQUEUE_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.sharedqueues";
            case ITEMS:
                return "vnd.android.cursor.dir/vnd.weltemex.items";
            case ITEM_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.items";
            case ITEM_SEARCH:
                // Search results report the same directory type as plain items, so a search cursor
                // cannot be told apart from an item list by MIME type alone.
                return "vnd.android.cursor.dir/vnd.weltemex.items";
            case TAGS:
                return "vnd.android.cursor.dir/vnd.weltemex.tags";
            case TAG_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.tags";
            case ASSIGNMENTS:
                return "vnd.android.cursor.dir/vnd.weltemex.assignments";
            case ASSIGNMENT_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.assignments";
            case ASSIGNEES:
                return "vnd.android.cursor.dir/vnd.weltemex.assignees";
            case ASSIGNEE_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.assignees";
            case SMARTQUEUES:
                return "vnd.android.cursor.dir/vnd.weltemex.smartqueues";
            case SMARTQUEUE_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.smartqueues";
            case CHANGES:
                return "vnd.android.cursor.dir/vnd.weltemex.changes";
            case CHANGE_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.changes";
            case SEARCHHISTORY:
                return "vnd.android.cursor.dir/vnd.weltemex.searchhistory";
            case SEARCHHISTORY_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.searchhistory";
            case DRIVEATTACHMENTS:
                return "vnd.android.cursor.dir/vnd.weltemex.driveattachments";
            case DRIVEATTACHMENT_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.driveattachments";
            case COMMENTS:
                return "vnd.android.cursor.dir/vnd.weltemex.comments";
            case COMMENT_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.comments";
            case TEAMS:
                return "vnd.android.cursor.dir/vnd.weltemex.teams";
            case TEAM_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.teams";
            case ACCOUNTTEAMS:
                return "vnd.android.cursor.dir/vnd.weltemex.accountteams";
            case ACCOUNTTEAM_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.accountteams";
            case CALENDARSETTINGS:
                return "vnd.android.cursor.dir/vnd.weltemex.calendarsettings";
            case CALENDARSETTINGS_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.calendarsettings";
            case CATEGORY_VIEW:
                return "vnd.android.cursor.dir/vnd.weltemex.categoryview";
            case CATEGORY_VIEW_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.categoryview";
            case QUEUE_VIEW:
                return "vnd.android.cursor.dir/vnd.weltemex.queueview";
            case QUEUE_VIEW_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.queueview";
            case ITEM_VIEW:
                return "vnd.android.cursor.dir/vnd.weltemex.itemview";
            case ITEM_VIEW_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.itemview";
            case TAG_VIEW:
                return "vnd.android.cursor.dir/vnd.weltemex.tagview";
            case TAG_VIEW_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.tagview";
            case FRIENDSHIP_VIEW:
                return "vnd.android.cursor.dir/vnd.weltemex.friendshipview";
            case FRIENDSHIP_VIEW_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.friendshipview";
            case SHAREDQUEUE_VIEW:
                return "vnd.android.cursor.dir/vnd.weltemex.sharedqueueview";
            case SHAREDQUEUE_VIEW_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.sharedqueueview";
            case ACCOUNTTEAM_VIEW:
                return "vnd.android.cursor.dir/vnd.weltemex.accountteamview";
            case ACCOUNTTEAM_VIEW_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.accountteamview";
            case TAGGROUP_VIEW:
                return "vnd.android.cursor.dir/vnd.weltemex.taggroupview";
            case TAGGROUP_VIEW_IDS:
                return "vnd.android.cursor.item/vnd.weltemex.taggroupview";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The email query parameter picks the database; without it the current account's database
        // is used, and with neither, getDatabase throws before anything is written.
        final WelteMexDatabase dbHelper = getDatabase(uri.getQueryParameter(PARAM_EMAIL));
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        long newItemId;

        // Only collection URIs are accepted. An id URI such as items/7, a view URI, items/search
        // or analyze falls to the default and throws.
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case CHANGES:
                // insertOrThrow raises SQLException when SQLite reports an error such as a
                // constraint violation, so a failing row ends the call with that exception.
                newItemId = db.insertOrThrow("change", null, values);
                break;
            case CATEGORIES:
                newItemId = db.insertOrThrow("category", null, values);
                break;
            case QUEUES:
                newItemId = db.insertOrThrow("queue", null, values);
                break;
            case FRIENDSHIPS:
                newItemId = db.insertOrThrow("friendship", null, values);
                break;
            case SHAREDQUEUES:
                newItemId = db.insertOrThrow("sharedqueue", null, values);
                break;
            case ITEMS:
                newItemId = db.insertOrThrow("item", null, values);
                break;
            case ASSIGNMENTS:
                newItemId = db.insertOrThrow("assignment", null, values);
                break;
            case ASSIGNEES:
                newItemId = db.insertOrThrow("assignee", null, values);
                break;
            case TAGS:
                newItemId = db.insertOrThrow("tag", null, values);
                // The tag map is rebuilt right after the single insert, so the account's ancestor
                // map already includes the new tag when insert returns.
                rebuildAncestorTags();
                break;
            case SMARTQUEUES:
                newItemId = db.insertOrThrow("smartqueue", null, values);
                break;
            case SEARCHHISTORY:
                newItemId = db.insertOrThrow("searchhistory", null, values);
                break;
            case DRIVEATTACHMENTS:
                // The table name here is the plural driveattachments, the same as its path, while
                // most other tables use the singular form of the path, e.g. categories to
                // category.
                newItemId = db.insertOrThrow("driveattachments", null, values);
                break;
            case COMMENTS:
                newItemId = db.insertOrThrow("comment", null, values);
                break;
            case TEAMS:
                newItemId = db.insertOrThrow("team", null, values);
                break;
            case ACCOUNTTEAMS:
                newItemId = db.insertOrThrow("accountteam", null, values);
                break;
            case CALENDARSETTINGS:
                newItemId = db.insertOrThrow("calendarsettings", null, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // A non-positive row id is treated as a failure even when no exception was raised.
        if (newItemId <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // withAppendedId adds the new row id as a path segment and keeps the query parameters,
        // e.g. items?email=x with id 57 gives items/57?email=x.
        Uri newUri = ContentUris.withAppendedId(uri, newItemId);
        // Observers are notified on the collection uri, not on the new row's uri. Cursors from
        // query register for descendants, so a list cursor on items is refreshed. The false
        // argument turns off sync-to-network for this change.
        getContext().getContentResolver().notifyChange(uri, null, false);
        // Runs after the notification; the widget broadcast itself fires at least 500 ms later, or
        // joins one already pending.
        scheduleWidgetUpdate();
        return newUri;
    }

    /**
     * Assigns the flag on the given provider and returns the new value. The posted runnable calls
     * it to reopen scheduling before it sends its broadcast.
     */
    public static boolean setBroadcastPending(WelteMexProvider welteMexProvider, boolean broadcastPending) {
        return welteMexProvider.broadcastPending = broadcastPending;
    }

    /**
     * Schedule a widget content update broadcast 500 ms from now.  Calls made
     * while a broadcast is already pending are coalesced into that one.
     */
    public final void scheduleWidgetUpdate() {
        // Example: writes at 0 ms, 100 ms and 300 ms set the flag once and post one runnable. That
        // runnable runs near 500 ms and sends a single broadcast, and a write at 600 ms starts a
        // new cycle.
        if (!broadcastPending) {
            broadcastPending = true;
            // postDelayed queues the runnable on the handler's looper thread, so the broadcast is
            // sent from that thread after at least 500 ms, not from the thread that made the
            // write.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before sending, so a write that arrives while this
                    // broadcast is going out schedules another one instead of being absorbed by
                    // this one.
                    setBroadcastPending(WelteMexProvider.this, false);
                    final Intent intent = new Intent();
                    // An explicit package limits delivery to receivers in that app package.
                    intent.setPackage("com.weltemex.android.app");
                    intent.setAction("com.weltemex.android.app.appwidget.contentupdate");
                    getContext().sendBroadcast(intent);
                }
            }, 500);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Rows all go to one table chosen by match code. This method accepts fewer codes than
        // insert and rejects changes, searchhistory, driveattachments, every id URI and every
        // view.
        final WelteMexDatabase dbHelper = getDatabase(uri.getQueryParameter(PARAM_EMAIL));
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String tableName;
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case CATEGORIES:
                tableName = "category";
                break;
            case QUEUES:
                tableName = "queue";
                break;
            case FRIENDSHIPS:
                tableName = "friendship";
                break;
            case SHAREDQUEUES:
                tableName = "sharedqueue";
                break;
            case ITEMS:
                tableName = "item";
                break;
            case ASSIGNMENTS:
                tableName = "assignment";
                break;
            case ASSIGNEES:
                tableName = "assignee";
                break;
            case TAGS:
                tableName = "tag";
                break;
            case SMARTQUEUES:
                tableName = "smartqueue";
                break;
            case COMMENTS:
                tableName = "comment";
                break;
            case TEAMS:
                tableName = "team";
                break;
            case ACCOUNTTEAMS:
                tableName = "accountteam";
                break;
            case CALENDARSETTINGS:
                tableName = "calendarsettings";
                break;
            default:
                throw new UnsupportedOperationException("unsupported uri: " + uri);
        }

        // numInserted is assigned only after the commit is marked, so when any row throws, the
        // method exits by exception and returns no count.
        int numInserted = 0;
        // All rows share one transaction. An exception from any row leaves
        // setTransactionSuccessful uncalled, so endTransaction in finally rolls back every row of
        // the call. Example: with 3 values and the second violating a constraint, no rows are kept
        // and the SQLException reaches the caller.
        db.beginTransaction();
        try {
            // An empty array skips the loop, commits an empty transaction and returns 0, and the
            // notifications are still sent.
            for (ContentValues cv : values) {
                // getWritableDatabase returns the helper's already-open database, the same one db
                // refers to, so each insert falls inside the open transaction.
                long newItemId =
                        dbHelper.getWritableDatabase().insertOrThrow(tableName, null, cv);
                // Same non-positive row id check as insert; throwing here also discards the rows
                // already inserted in this call.
                if (newItemId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            db.setTransactionSuccessful();
            // The two-argument notifyChange form asks for sync-to-network, while the second
            // notification after the transaction passes false.
            getContext().getContentResolver().notifyChange(uri, null);
            scheduleWidgetUpdate();
            numInserted = values.length;
        } finally {
            db.endTransaction();
        }

        // rebuild ancestor tags after tags have been possibly modified
        if (match == TAGS) {
            // Runs after endTransaction so its query reads the committed tag rows; it is not
            // reached when the bulk insert threw.
            rebuildAncestorTags();
        }

        getContext().getContentResolver().notifyChange(uri, null, false);
        // The pending flag set by the call inside the try usually makes this second request a
        // no-op; it schedules again only if that broadcast has already started.
        scheduleWidgetUpdate();

        return numInserted;
    }

    /**
     * Rebuild the current account's tag map (tag name to class name, grouped by
     * team key) from the tag table and save the account.
     */
    public final void rebuildAncestorTags() {
        // Reads the current account from shared preferences. The method always dereferences it
        // when storing the map, so a current account must exist; the TAGS branch of delete checks
        // this before calling.
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getContext());

        // Calls this provider's own query method directly, not through the resolver, with no
        // selection, so every tag row is read. An email parameter on the URI, if present, picks
        // the database; otherwise getDatabase uses the current account.
        Cursor c = query(TagTable.CONTENT_URI, TeamProjection.columns, null, null, null);

        // The outer key is a team key and the inner map goes from tag name to class name.
        HashMap<String, HashMap<String, String>> ancestors = new HashMap<String, HashMap<String, String>>();

        while (c.moveToNext()) {
            String teamKey = c.getString(2);
            // Tags without a team key are filed under the account's own key, so personal tags sit
            // beside team tags in the one map.
            if (teamKey == null)
                teamKey = account.key;

            // Example: rows (work, A, null), (home, B, null) and (ops, C, t1) give {account key:
            // {work: A, home: B}, t1: {ops: C}}. A repeated name within one team keeps the class
            // name from the last row read.
            HashMap<String, String> teamAncestors = ancestors.get(teamKey);
            if (teamAncestors == null) {
                teamAncestors = new HashMap<String, String>();
            }

            teamAncestors.put(c.getString(0), c.getString(1));
            // Storing the inner map under its team key is what adds a newly created map on a
            // team's first row.
            ancestors.put(teamKey, teamAncestors);
        }
        // The cursor is closed before saving. With no tag rows the loop never runs, and an empty
        // map replaces the old one.
        c.close();

        // The whole map is replaced rather than merged, so tags removed from the table disappear
        // from the saved account.
        account.ancestorTagMap = ancestors;
        WelteMexSharedPrefs.saveAccount(getContext(), account);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final WelteMexDatabase dbHelper = getDatabase(uri.getQueryParameter(PARAM_EMAIL));
        // Database resolution works as in insert: the uri's email, else the current account, else
        // an exception before any write.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int rowsUpdated = 0;
        // Collection codes pass the caller's selection straight through, and id codes prefix it
        // with an _id condition taken from the uri. TAGS and TAG_IDS also rebuild the tag map, and
        // ANALYZE returns early; searchhistory, items/search and views throw.
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case CHANGES:
                // With a null selection every row of the table is updated, since
                // SQLiteDatabase.update treats a null where clause as no filter.
                rowsUpdated = db.update("change", values, selection, selectionArgs);
                break;
            case CHANGE_IDS:
                // Builds "_id=<id>" and appends the caller's selection with AND. If
                // ChangeTable.getId returns 12 and the selection is "synced=0", the WHERE clause
                // is "_id=12 AND synced=0". No parentheses are added, so "_id=12 AND a=1 OR b=2"
                // groups by SQL precedence as "(_id=12 AND a=1) OR b=2".
                StringBuilder selectionToUse =
                        new StringBuilder(BaseColumns._ID + "=" + ChangeTable.getId(uri));
                // An empty or null selection leaves only the id condition, so at most that one row
                // is updated.
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "change", values, selectionToUse.toString(), selectionArgs);
                break;
            case CATEGORIES:
                rowsUpdated =
                        db.update("category", values, selection, selectionArgs);
                break;
            case CATEGORY_IDS:
                // selectionToUse is declared in the CHANGE_IDS case. Java switch scope lets later
                // cases reuse the name, and each case assigns it before use.
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + CategoryTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "category", values, selectionToUse.toString(), selectionArgs);
                break;
            case QUEUES:
                rowsUpdated =
                        db.update("queue", values, selection, selectionArgs);
                break;
            case QUEUE_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + QueueTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "queue", values, selectionToUse.toString(), selectionArgs);
                break;
            case FRIENDSHIPS:
                rowsUpdated =
                        db.update("friendship", values, selection, selectionArgs);
                break;
            case FRIENDSHIP_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + FriendshipTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "friendship", values, selectionToUse.toString(), selectionArgs);
                break;
            case SHAREDQUEUES:
                rowsUpdated = db.update("sharedqueue", values, selection, selectionArgs);
                break;
            case SHAREDQUEUE_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + SharedQueueTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "sharedqueue", values, selectionToUse.toString(), selectionArgs);
                break;
            case ITEMS:
                rowsUpdated =
                        db.update("item", values, selection, selectionArgs);
                break;
            case ITEM_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID + "=" + ItemTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "item", values, selectionToUse.toString(), selectionArgs);
                break;
            case SMARTQUEUES:
                rowsUpdated = db
                        .update("smartqueue", values, selection, selectionArgs);
                break;
            case SMARTQUEUE_IDS:
                selectionToUse = new StringBuilder(BaseColumns._ID
                        + "=" + SmartQueueTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update("smartqueue", values, selectionToUse.toString(), selectionArgs);
                break;
            case ASSIGNMENTS:
                rowsUpdated = db
                        .update("assignment", values, selection, selectionArgs);
                break;
            case ASSIGNMENT_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + AssignmentTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update("assignment", values, selectionToUse.toString(), selectionArgs);
                break;
            case ASSIGNEES:
                rowsUpdated = db.update("assignee", values, selection, selectionArgs);
                break;
            case ASSIGNEE_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + AssigneeTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update("assignee", values, selectionToUse.toString(), selectionArgs);
                break;
            case TAGS:
                rowsUpdated =
                        db.update("tag", values, selection, selectionArgs);
                // The tag map is rebuilt no matter how many rows changed, including zero.
                rebuildAncestorTags();
                break;
            case TAG_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + TagTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "tag", values, selectionToUse.toString(), selectionArgs);
                // Also rebuilds when the id matched no row.
                rebuildAncestorTags();
                break;
            case DRIVEATTACHMENTS:
                rowsUpdated =
                        db.update("driveattachments", values, selection, selectionArgs);
                break;
            case DRIVEATTACHMENT_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + DriveAttachmentTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "driveattachments", values, selectionToUse.toString(), selectionArgs);
                break;
            case COMMENTS:
                rowsUpdated =
                        db.update("comment", values, selection, selectionArgs);
                break;
            case COMMENT_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + CommentTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "comment", values, selectionToUse.toString(), selectionArgs);
                break;
            case TEAMS:
                rowsUpdated =
                        db.update("team", values, selection, selectionArgs);
                break;
            case TEAM_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID + "=" + TeamTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "team", values, selectionToUse.toString(), selectionArgs);
                break;
            case ACCOUNTTEAMS:
                rowsUpdated =
                        db.update("accountteam", values, selection, selectionArgs);
                break;
            case ACCOUNTTEAM_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + AccountTeamTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "accountteam", values, selectionToUse.toString(), selectionArgs);
                break;
            case CALENDARSETTINGS:
                rowsUpdated =
                        db.update("calendarsettings", values, selection, selectionArgs);
                break;
            case CALENDARSETTINGS_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID + "=" + CalendarSettingsTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsUpdated = db.update(
                        "calendarsettings", values, selectionToUse.toString(), selectionArgs);
                break;
            // Runs SQLite's ANALYZE, which gathers table and index statistics for the query
            // planner. Values and selection are ignored, and the early return skips change
            // notification and widget scheduling.
            case ANALYZE:
                db.execSQL("ANALYZE");
                return 0;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notification and widget scheduling happen even when rowsUpdated is 0.
        getContext().getContentResolver().notifyChange(uri, null, false);
        scheduleWidgetUpdate();
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final WelteMexDatabase dbHelper = getDatabase(uri.getQueryParameter(PARAM_EMAIL));
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int rowsDeleted = 0;

        // Uses the same table mapping as update, plus searchhistory and items/search, which update
        // does not handle; view codes and analyze throw.
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case CHANGES:
                // A null selection deletes every row of the change table.
                rowsDeleted =
                        db.delete("change", selection, selectionArgs);
                break;
            case CHANGE_IDS:
                StringBuilder selectionToUse =
                        new StringBuilder(BaseColumns._ID + "=" + ChangeTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "change", selectionToUse.toString(), selectionArgs);
                break;
            case CATEGORIES:
                rowsDeleted =
                        db.delete("category", selection, selectionArgs);
                break;
            case CATEGORY_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID + "=" + CategoryTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "category", selectionToUse.toString(), selectionArgs);
                break;
            case QUEUES:
                rowsDeleted =
                        db.delete("queue", selection, selectionArgs);
                break;
            case QUEUE_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + QueueTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "queue", selectionToUse.toString(), selectionArgs);
                break;
            case FRIENDSHIPS:
                rowsDeleted =
                        db.delete("friendship", selection, selectionArgs);
                break;
            case FRIENDSHIP_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + FriendshipTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "friendship", selectionToUse.toString(), selectionArgs);
                break;
            case SHAREDQUEUES:
                rowsDeleted =
                        db.delete("sharedqueue", selection, selectionArgs);
                break;
            case SHAREDQUEUE_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + SharedQueueTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "sharedqueue", selectionToUse.toString(), selectionArgs);
                break;
            case ITEMS:
                rowsDeleted =
                        db.delete("item", selection, selectionArgs);
                break;
            case ITEM_SEARCH:
                // Deletes rows of itemsearch only; the itemview side of the search join used in
                // query is untouched.
                rowsDeleted =
                        db.delete("itemsearch", selection, selectionArgs);
                break;
            case ITEM_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID + "=" + ItemTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "item", selectionToUse.toString(), selectionArgs);
                break;
            case SMARTQUEUES:
                rowsDeleted = db
                        .delete("smartqueue", selection, selectionArgs);
                break;
            case SMARTQUEUE_IDS:
                selectionToUse = new StringBuilder(BaseColumns._ID
                        + "=" + SmartQueueTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete("smartqueue", selectionToUse.toString(), selectionArgs);
                break;
            case ASSIGNMENTS:
                rowsDeleted = db
                        .delete("assignment", selection, selectionArgs);
                break;
            case ASSIGNMENT_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + AssignmentTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete("assignment", selectionToUse.toString(), selectionArgs);
                break;
            case ASSIGNEES:
                rowsDeleted = db.delete("assignee", selection, selectionArgs);
                break;
            case ASSIGNEE_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + AssigneeTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete("assignee", selectionToUse.toString(), selectionArgs);
                break;
            case TAGS:
                // The matching tag rows are removed before the rebuild, so the rebuilt map no
                // longer lists them.
                rowsDeleted =
                        db.delete("tag", selection, selectionArgs);
                // the last account's removal leaves no current account whose map is rebuilt
                if (!TextUtils.isEmpty(WelteMexSharedPrefs.getCurrentAccountEmail(getContext())))
                    rebuildAncestorTags();
                break;
            case TAG_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + TagTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "tag", selectionToUse.toString(), selectionArgs);
                // Rebuilds unconditionally, so deleting by tag id requires a current account to
                // exist.
                rebuildAncestorTags();
                break;
            case SEARCHHISTORY:
                rowsDeleted =
                        db.delete("searchhistory", selection, selectionArgs);
                break;
            case SEARCHHISTORY_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + SearchHistoryTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "searchhistory", selectionToUse.toString(), selectionArgs);
                break;
            case DRIVEATTACHMENTS:
                rowsDeleted =
                        db.delete("driveattachments", selection, selectionArgs);
                break;
            case DRIVEATTACHMENT_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + DriveAttachmentTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "driveattachments", selectionToUse.toString(), selectionArgs);
                break;
            case COMMENTS:
                rowsDeleted =
                        db.delete("comment", selection, selectionArgs);
                break;
            case COMMENT_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID + "=" + CommentTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "comment", selectionToUse.toString(), selectionArgs);
                break;
            case TEAMS:
                rowsDeleted =
                        db.delete("team", selection, selectionArgs);
                break;
            case TEAM_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID + "=" + TeamTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "team", selectionToUse.toString(), selectionArgs);
                break;
            case ACCOUNTTEAMS:
                rowsDeleted =
                        db.delete("accountteam", selection, selectionArgs);
                break;
            case ACCOUNTTEAM_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID
                                + "=" + AccountTeamTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "accountteam", selectionToUse.toString(), selectionArgs);
                break;
            case CALENDARSETTINGS:
                rowsDeleted =
                        db.delete("calendarsettings", selection, selectionArgs);
                break;
            case CALENDARSETTINGS_IDS:
                selectionToUse =
                        new StringBuilder(BaseColumns._ID + "=" + CalendarSettingsTable.getId(uri));
                if (!TextUtils.isEmpty(selection)) {
                    selectionToUse.append(" AND " + selection);
                }

                rowsDeleted = db.delete(
                        "calendarsettings", selectionToUse.toString(), selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notification and widget scheduling run even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null, false);
        scheduleWidgetUpdate();
        return rowsDeleted;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        // The transaction is opened on the current account's database, because getDatabase(null)
        // ignores any email on the operations' URIs. Each operation still resolves its own
        // database from its uri inside insert, update or delete.
        final WelteMexDatabase welteMexDatabase = getDatabase(null);
        final SQLiteDatabase db = welteMexDatabase.getWritableDatabase();
        // Only the keys matter, as a set of distinct URIs; the empty-string values are never read.
        final HashMap<Uri, String> notified = new HashMap<Uri, String>();
        db.beginTransaction();
        try {
            final int opCount = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[opCount];
            // Each operation also sends its own notification inside insert, update or delete; the
            // deduplicated notifications in finally come in addition to those.
            for (int i = 0; i < opCount; i++) {
                ContentProviderOperation operation = operations.get(i);

                // Collect each distinct URI so it is notified once after the batch
                notified.put(operation.getUri(), "");

                // apply dispatches to this provider's insert, update, delete or query and may read
                // earlier entries for back-references, which is why the partly filled results
                // array and the current index are passed.
                results[i] = operation.apply(this, results, i);
            }
            // Reached only if every operation applied without throwing. An exception from any of
            // them skips this line, and endTransaction rolls back what ran on this database.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // The finally block notifies and schedules the widget even when the batch failed and
            // was rolled back.
            db.endTransaction();
            Set<Uri> set = notified.keySet();
            Iterator<Uri> it = set.iterator();
            // Example: ten operations on items and two on tags notify items and tags once each
            // here.
            while (it.hasNext()) {
                getContext().getContentResolver().notifyChange(it.next(), null, false);
            }
            scheduleWidgetUpdate();
        }
    }

    /**
     * Get a database for a given account.
     *
     * @param account Account email to get database for.
     * @return WelteMexDatabase for the account.
     */
    public final synchronized WelteMexDatabase getDatabase(String account) {
        // fall back to the current account; fail if there is none
        if (account == null)
            account = WelteMexSharedPrefs.getCurrentAccountEmail(getContext());

        // Reached with an empty value when neither the uri nor shared preferences name an account;
        // every data operation that needs a database then fails here.
        if (TextUtils.isEmpty(account))
            throw new IllegalArgumentException("No account specified for database");

        // One WelteMexDatabase is cached per email for the life of the provider. Entries are never
        // removed, so switching between accounts reuses the same helpers.
        if (databases.containsKey(account)) {
            // The field is a raw HashMap, hence the cast. The method is synchronized on the
            // provider, so two concurrent first calls for one email create a single helper.
            return (WelteMexDatabase) databases.get(account);
        } else {
            // The email string is the key exactly as given, so differently cased spellings of one
            // address get separate helpers.
            WelteMexDatabase newDatabase = new WelteMexDatabase(getContext(), account);
            databases.put(account, newDatabase);
            return newDatabase;
        }
    }

    /**
     * query database to perform the provided operations
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Both values come from the uri's query string. limit stays null when absent, which
        // SQLiteQueryBuilder treats as no LIMIT clause.
        String limit = uri.getQueryParameter(PARAM_LIMIT);
        String accountEmail = uri.getQueryParameter(PARAM_EMAIL);

        final int match = URI_MATCHER.match(uri);
        TextUtils.isEmpty(accountEmail);

        // getDatabase throws IllegalArgumentException here when no email is available, before any
        // query is built.
        final WelteMexDatabase welteMexDatabase = getDatabase(accountEmail);
        final SQLiteDatabase db = welteMexDatabase.getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (match) {
            case CATEGORIES:
                qb.setTables("category");
                break;
            case CATEGORY_IDS:
                qb.setTables("category");
                // appendWhere sets the builder's own WHERE part. SQLiteQueryBuilder wraps it and
                // the caller's selection in separate parentheses joined with AND, e.g. (_id=5) AND
                // (title LIKE ?), so the caller's OR clauses cannot widen an id lookup.
                qb.appendWhere(BaseColumns._ID + "=" + CategoryTable.getId(uri));
                break;
            case QUEUES:
                qb.setTables("queue");
                break;
            case QUEUE_IDS:
                qb.setTables("queue");
                qb.appendWhere(BaseColumns._ID + "=" + QueueTable.getId(uri));
                break;
            case FRIENDSHIPS:
                qb.setTables("friendship");
                break;
            case FRIENDSHIP_IDS:
                qb.setTables("friendship");
                qb.appendWhere(BaseColumns._ID + "=" + FriendshipTable.getId(uri));
                break;
            case SHAREDQUEUES:
                qb.setTables("sharedqueue");
                break;
            case SHAREDQUEUE_IDS:
                qb.setTables("sharedqueue");
                qb.appendWhere(BaseColumns._ID + "=" + SharedQueueTable.getId(uri));
                break;
            case ITEMS:
                qb.setTables("item");
                break;
            case ITEM_IDS:
                qb.setTables("item");
                qb.appendWhere(BaseColumns._ID + "=" + ItemTable.getId(uri));
                break;
            case ITEM_SEARCH:
                // Joins each search row to itemview by matching itemsearch.item_id against the
                // item__id column. LEFT OUTER keeps search rows with no matching item, returning
                // nulls for the itemview columns, and projection names must resolve across both
                // sources.
                qb.setTables("itemsearch LEFT OUTER JOIN itemview ON itemsearch.item_id = item__id");
                break;
            case TAGS:
                qb.setTables("tag");
                break;
            case TAG_IDS:
                qb.setTables("tag");
                qb.appendWhere(BaseColumns._ID + "=" + TagTable.getId(uri));
                break;
            case ASSIGNMENTS:
                qb.setTables("assignment");
                break;
            case ASSIGNMENT_IDS:
                qb.setTables("assignment");
                qb.appendWhere(BaseColumns._ID + "=" + AssignmentTable.getId(uri));
                break;
            case ASSIGNEES:
                qb.setTables("assignee");
                break;
            case ASSIGNEE_IDS:
                qb.setTables("assignee");
                qb.appendWhere(BaseColumns._ID + "=" + AssigneeTable.getId(uri));
                break;
            case SMARTQUEUES:
                qb.setTables("smartqueue");
                break;
            case SMARTQUEUE_IDS:
                qb.setTables("smartqueue");
                qb.appendWhere(BaseColumns._ID + "=" + SmartQueueTable.getId(uri));
                break;
            case CHANGES:
                qb.setTables("change");
                break;
            case CHANGE_IDS:
                qb.setTables("change");
                qb.appendWhere(BaseColumns._ID + "=" + ChangeTable.getId(uri));
                break;
            case CATEGORY_VIEW:
                qb.setTables("categoryview");
                break;
            case CATEGORY_VIEW_IDS:
                qb.setTables("categoryview");
                qb.appendWhere(BaseColumns._ID + "=" + CategoryView.getId(uri));
                break;
            case QUEUE_VIEW:
                qb.setTables("queueview");
                break;
            case QUEUE_VIEW_IDS:
                qb.setTables("queueview");
                qb.appendWhere(BaseColumns._ID + "=" + QueueView.getId(uri));
                break;
            case ITEM_VIEW:
                qb.setTables("itemview");
                break;
            case ITEM_VIEW_IDS:
                qb.setTables("itemview");
                qb.appendWhere(BaseColumns._ID + "=" + ItemView.getId(uri));
                break;
            case TAG_VIEW:
                qb.setTables("tagview");
                break;
            case TAG_VIEW_IDS:
                qb.setTables("tagview");
                qb.appendWhere(BaseColumns._ID + "=" + TagView.getId(uri));
                break;
            case FRIENDSHIP_VIEW:
                qb.setTables("friendshipview");
                break;
            case FRIENDSHIP_VIEW_IDS:
                qb.setTables("friendshipview");
                qb.appendWhere(BaseColumns._ID + "=" + FriendshipView.getId(uri));
                break;
            case SHAREDQUEUE_VIEW:
                qb.setTables("sharedqueueview");
                break;
            case SHAREDQUEUE_VIEW_IDS:
                qb.setTables("sharedqueueview");
                qb.appendWhere(BaseColumns._ID + "=" + SharedQueueView.getId(uri));
                break;
            case SEARCHHISTORY:
                qb.setTables("searchhistory");
                break;
            case SEARCHHISTORY_IDS:
                qb.setTables("searchhistory");
                qb.appendWhere(BaseColumns._ID + "=" + SearchHistoryTable.getId(uri));
                break;
            case DRIVEATTACHMENTS:
                qb.setTables("driveattachments");
                break;
            case DRIVEATTACHMENT_IDS:
                qb.setTables("driveattachments");
                qb.appendWhere(BaseColumns._ID + "=" + DriveAttachmentTable.getId(uri));
                break;
            case COMMENTS:
                qb.setTables("comment");
                break;
            case COMMENT_IDS:
                qb.setTables("comment");
                qb.appendWhere(BaseColumns._ID + "=" + CommentTable.getId(uri));
                break;
            case TEAMS:
                qb.setTables("team");
                break;
            case TEAM_IDS:
                qb.setTables("team");
                qb.appendWhere(BaseColumns._ID + "=" + TeamTable.getId(uri));
                break;
            case ACCOUNTTEAMS:
                qb.setTables("accountteam");
                break;
            case ACCOUNTTEAM_IDS:
                qb.setTables("accountteam");
                qb.appendWhere(BaseColumns._ID + "=" + AccountTeamTable.getId(uri));
                break;
            case CALENDARSETTINGS:
                qb.setTables("calendarsettings");
                break;
            case CALENDARSETTINGS_IDS:
                qb.setTables("calendarsettings");
                qb.appendWhere(BaseColumns._ID + "=" + CalendarSettingsTable.getId(uri));
                break;
            case ACCOUNTTEAM_VIEW:
                qb.setTables("accountteamview");
                break;
            case ACCOUNTTEAM_VIEW_IDS:
                qb.setTables("accountteamview");
                qb.appendWhere(BaseColumns._ID + "=" + AccountTeamView.getId(uri));
                break;
            case TAGGROUP_VIEW:
                qb.setTables("taggroupview");
                break;
            case TAGGROUP_VIEW_IDS:
                qb.setTables("taggroupview");
                qb.appendWhere(BaseColumns._ID + "=" + TagGroupView.getId(uri));
                break;
            default:
                // Unlike the write methods, an unknown URI here raises IllegalArgumentException;
                // analyze also ends up here.
                throw new IllegalArgumentException("Unknown URI");
        }

        // groupBy and having are not exposed, so both are passed as null, while sortOrder and the
        // limit string go straight into the SQL.
        final Cursor ret =
                qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
        // The cursor watches the exact request uri including descendants, so notifyChange on that
        // uri or on a row below it marks the cursor for requery. No write method here notifies a
        // view uri, so a cursor on a view is not told about writes to the tables behind it.
        ret.setNotificationUri(getContext().getContentResolver(), uri);
        return ret;
    }
}
