/*
 * Defines a SQL view that lists tag groups: one row for tags without a team key and one row per
 * team key, each with its name, access, row order, tag count and section. The view unites tags
 * grouped by team key with accountteam rows, so a team appears even when it has no tags. onCreate
 * needs the tag, team and accountteam tables, and onUpgrade drops and rebuilds the view on every
 * upgrade.
 */
package com.weltemex.android.app.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltemex.android.app.util.LogUtils;

public class TagGroupView {
    public static final String LOG_TAG = LogUtils.makeLogTag(TagGroupView.class);

    public static final String TABLE_NAME = "taggroupview";

    public static final String COLUMN_ID = "_id";

    public static final String TEAM_COLUMN_KEY = "team_key";

    public static final String TEAM_COLUMN_ID = "team__id";

    public static final String TEAM_COLUMN_DATE_CREATED = "team_dateCreated";

    public static final String TEAM_COLUMN_NAME = "team_name";

    public static final String TEAM_COLUMN_OWNER_ACCT_KEY = "team_ownerAcctKey";

    public static final String TEAM_COLUMN_TAGS_LOCKED = "team_tagsLocked";

    public static final String ACCOUNT_TEAM_COLUMN_ACCESS = "accountteam_access";

    /**
     * The team's name, or "My Tags" when there is none, as for tags whose teamKey is NULL.
     */
    public static final String COLUMN_GROUP_NAME = "groupName";

    public static final String COLUMN_ROW_ORDER = "rowOrder";

    /**
     * Count of non-NULL tag keys in the group; 0 for a team that has an accountteam row but no
     * tags.
     */
    public static final String COLUMN_NUM_TAGS = "numTags";

    /**
     * 1 when an accountteam row matches the group's team key, otherwise 0, which splits the groups
     * into two sections.
     */
    public static final String COLUMN_SECTION = "section";

    public static final Uri CONTENT_URI = WelteMexProvider.BASE_CONTENT_URI.buildUpon().appendPath("taggroupview")
            .build();

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.weltemex.taggroupview";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.weltemex.taggroupview";

    /**
     * Returns path segment 1, e.g. "9" for a path of taggroupview/9, and throws when the URI has
     * fewer than two segments.
     */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static void onCreate(SQLiteDatabase db) {
        // The first select groups tags by tag.teamKey, so tags with NULL teamKey form one "My
        // Tags" row with rowOrder 0, section 0 and a NULL _id, because no accountteam row matches
        // them. The second select starts from accountteam, so teams without tags still appear,
        // with numTags 0 since COUNT skips NULL keys. _id is accountteam._id * 1000000000, so 4
        // gives 4000000000. UNION drops rows that are identical in every column. ORDER BY rowOrder
        // sorts the combined result, with a NULL rowOrder read as 0.
        db.execSQL("CREATE VIEW " + TABLE_NAME + " AS SELECT ( accountteam._id"
                + " * 1000000000) AS " + COLUMN_ID + ", team.key AS "
                + TEAM_COLUMN_KEY + ", " 
                + "team._id AS " + TEAM_COLUMN_ID + ", " 
                + "team.key AS " + TEAM_COLUMN_KEY + ", " 
                + "team.dateCreated AS " + TEAM_COLUMN_DATE_CREATED + ", " 
                + "team.name AS " + TEAM_COLUMN_NAME + ", " 
                + "team.ownerAcctKey AS " + TEAM_COLUMN_OWNER_ACCT_KEY + ", "
                + "team.tagsLocked AS " + TEAM_COLUMN_TAGS_LOCKED + ", "
                + "accountteam.access AS " + ACCOUNT_TEAM_COLUMN_ACCESS + ", "
                + "CASE WHEN team.name IS NULL THEN '"
                + "My Tags' ELSE team.name END AS " 
                + COLUMN_GROUP_NAME + ", "
                + "CASE WHEN accountteam.rowOrder IS NULL THEN 0 ELSE "
                + "accountteam.rowOrder END AS " + COLUMN_ROW_ORDER + ", "
                + "COUNT(" + TagTable.FULL_COLUMN_KEY + ") AS " 
                + COLUMN_NUM_TAGS + ", "
                + "CASE WHEN accountteam.teamKey IS NULL THEN 0 ELSE 1 END AS " + COLUMN_SECTION + ", "
                + "team.tagsLocked AS " + TEAM_COLUMN_TAGS_LOCKED
                + " FROM " + TagTable.TABLE_NAME + " LEFT JOIN team" 
                + " ON (team.key = " + TagTable.FULL_COLUMN_TEAM_KEY + ") "
                + "LEFT JOIN accountteam ON (" 
                + "accountteam.teamKey = " + TagTable.FULL_COLUMN_TEAM_KEY 
                + ") " 
                + "GROUP BY " + TagTable.FULL_COLUMN_TEAM_KEY            
                + " UNION SELECT ( accountteam._id * 1000000000) AS " + COLUMN_ID 
                + ", " 
                + "team.key AS " + TEAM_COLUMN_KEY + ", " 
                + "team._id AS " + TEAM_COLUMN_ID + ", " 
                + "team.key AS " + TEAM_COLUMN_KEY + ", " 
                + "team.dateCreated AS " + TEAM_COLUMN_DATE_CREATED + ", " 
                + "team.name AS "
                + TEAM_COLUMN_NAME + ", " 
                + "team.ownerAcctKey AS " + TEAM_COLUMN_OWNER_ACCT_KEY + ", " 
                + "team.tagsLocked AS " + TEAM_COLUMN_TAGS_LOCKED + ", "
                + "accountteam.access AS " + ACCOUNT_TEAM_COLUMN_ACCESS + ", "
                + "CASE WHEN team.name IS NULL THEN 'My Tags" 
                + "' ELSE "
                + "team.name END AS " + COLUMN_GROUP_NAME + ", "
                + "CASE WHEN accountteam.rowOrder IS NULL THEN 0 ELSE "
                + "accountteam.rowOrder END AS " + COLUMN_ROW_ORDER + ", "
                + "COUNT(" + TagTable.FULL_COLUMN_KEY + ") AS " 
                + COLUMN_NUM_TAGS + ", "
                + "CASE WHEN accountteam.teamKey IS NULL THEN 0 ELSE 1 END AS " + COLUMN_SECTION + ", "
                + "team.tagsLocked AS " + TEAM_COLUMN_TAGS_LOCKED
                + " FROM " 
                + "accountteam LEFT JOIN team" 
                + " ON (team.key = accountteam.teamKey) "
                + "LEFT JOIN " + TagTable.TABLE_NAME + " ON (" 
                + TagTable.FULL_COLUMN_TEAM_KEY + " = accountteam.teamKey" 
                + ") " 
                + "GROUP BY accountteam.teamKey"
                + " ORDER BY " + COLUMN_ROW_ORDER);

    }

    /**
     * The drop comes first because CREATE VIEW fails when the name already exists, and it runs for
     * every version pair. The view reads tag.teamKey, so it can only be rebuilt once that column
     * exists.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(LOG_TAG, "Upgrading view " + TABLE_NAME + " from version " + oldVersion + " to "
                + newVersion + ".");
        db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

}
