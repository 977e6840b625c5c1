/*
 * Tests ModelUtils against a WelteMexProvider registered with Robolectric and reached through the
 * application's ContentResolver. Each test adds queue and item rows with the helpers, then calls
 * the ModelUtils method under test and reads the resulting rows back. It covers quick-add parsing,
 * sort positions between neighbours, insert positions, the selections that bookmark sources
 * produce, tag text and renaming, and subtask trashing. Every test starts from a fresh account
 * saved as the current account in the shared prefs.
 */
package com.weltemex.android.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.ItemView;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.data.TeamTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * JUnit creates a new instance for each test, so changes to account settings in one test do not
 * carry over to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ContentResolver cr;
    /**
     * The account whose key fills the owner and account columns of every inserted row. Tests
     * change its settings directly.
     */
    private GQAccount account;

    @Before
    public void setUp() {
        // Registers the provider under its authority, so the ContentResolver sends queries on the
        // table CONTENT_URIs to it.
        Robolectric.setupContentProvider(WelteMexProvider.class, WelteMexProvider.CONTENT_AUTHORITY);
        account = new GQAccount("u@x.example", "auth", "acct1");
        // The account is saved and marked current in the shared prefs before any rows are
        // inserted.
        WelteMexSharedPrefs.saveAccount(context, account);
        WelteMexSharedPrefs.setCurrentAccountEmail(context, account.email);
        cr = context.getContentResolver();
    }

    /**
     * Inserts a queue owned by the test account. It is not an inbox, and it belongs to teamKey
     * when that is given or to no team when it is null.
     */
    private void addQueue(String key, String name, String teamKey) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("name", name);
        cv.put("teamKey", teamKey);
        cv.put("ownerAcctKey", account.key);
        cv.put("inbox", 0);
        cr.insert(QueueTable.CONTENT_URI, cv);
    }

    /**
     * Inserts an item owned by the test account. position is its sort string, parentKey makes it a
     * sub item, and tags is the stored JSON array text.
     */
    private void addItem(String key, String queueKey, String parentKey, String position,
                         boolean completed, String tags, String teamKey) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("accountKey", account.key);
        cv.put("queueKey", queueKey);
        cv.put("parentItemKey", parentKey);
        cv.put("position", position);
        cv.put("completed", completed);
        cv.put("owner", 1);
        cv.put("ownerAcctKey", account.key);
        cv.put("tags", tags);
        cv.put("teamKey", teamKey);
        cr.insert(ItemTable.CONTENT_URI, cv);
    }

    /**
     * Runs a selection produced by getSourceSelectionAndArgs, read from its "selection" and
     * "queryArgs" entries, against the item view. The keys come back sorted ascending so lists can
     * be compared directly.
     */
    private List<String> selectedKeys(Bundle selection) {
        Cursor c = cr.query(ItemView.CONTENT_URI, new String[]{ItemView.ITEM_COLUMN_KEY},
                selection.getString("selection"), selection.getStringArray("queryArgs"),
                ItemView.ITEM_COLUMN_KEY + " ASC");
        List<String> keys = new ArrayList<String>();
        while (c.moveToNext()) {
            keys.add(c.getString(0));
        }
        c.close();
        return keys;
    }

    /**
     * Returns the stored tags text of one item. The row must exist, because the result of
     * moveToFirst is not checked.
     */
    private String itemTags(String key) {
        Cursor c = cr.query(ItemTable.CONTENT_URI, new String[]{"tags"}, "key=?",
                new String[]{key}, null);
        c.moveToFirst();
        String tags = c.getString(0);
        c.close();
        return tags;
    }

    /**
     * The quick-add branches ItemJobsTest's quick add (tags, due date and time, an assignee) does
     * not take: a queue marker, markers that stay text, a date alone, empty text, quick add off.
     */
    @Test
    public void quickAddQueueMarkerAndTextThatStays() throws Exception {
        // The queue is named "Errands" but the text says "*errands", so the lookup matches queue
        // names regardless of case.
        addQueue("q1", "Errands", null);
        assertEquals("q1", ModelUtils.parseQuickAdd(account, null, "x *errands", context).queueKey);
        // a named queue is looked up only among the queues of the given team
        addQueue("q2", "Errands", "team1");
        // q1 and q2 share a name. With team1 given, the marker resolves to q2 only.
        assertEquals("q2", ModelUtils.parseQuickAdd(account, "team1", "x *Errands", context).queueKey);

        // an unknown queue, a bare number and an invalid address stay in the text; a date alone
        // has no time
        GQItem item = ModelUtils.parseQuickAdd(account, null, "Call *nowhere ^3 @bob ^2030-02-01", context);
        assertEquals("Call *nowhere ^3 @bob", item.description);
        assertNull(item.queueKey);
        assertNull(item.assignList);
        // A date with no time is stored at midnight, and dueTime is false.
        assertEquals("2030-02-01 00:00:00", item.dueDate);
        assertFalse(item.dueTime);

        item = ModelUtils.parseQuickAdd(account, null, "", context);
        assertEquals("", item.description);
        // An empty text still produces an empty JSON tag array, not null.
        assertEquals("[]", item.tags);
        assertNull(item.dueDate);

        // With quick add off, markers such as #book and ^today stay in the description unparsed.
        account.settings_quickAddDisabled = true;
        item = ModelUtils.parseQuickAdd(account, null, "Read #book ^today", context);
        assertEquals("Read #book ^today", item.description);
        assertEquals("[]", item.tags);
        assertNull(item.dueDate);
    }

    @Test
    public void positionsSortBetweenTheirNeighbours() {
        // Each pair is a previous and a next position. An empty string means there is no neighbour
        // on that side, and {"", ""} needs any value above "". Pairs such as {"a", "a!"} leave no
        // single character to fit between, so the result must grow longer.
        String[][] pairs = {
                {"a", "b"}, {"a", "c"}, {"m", "m0"}, {"a", "a!"}, {"az", "b"}, {"O", "OO"},
                {"", "a"}, {"", "!!"}, {"z", ""}, {"~~", ""}, {"", ""},
        };
        for (String[] pair : pairs) {
            String position = ModelUtils.getPosition(pair[0], pair[1]);
            assertTrue(pair[0] + " < " + position, pair[0].compareTo(position) < 0);
            // When next is empty there is no upper bound to check.
            if (!pair[1].isEmpty()) {
                assertTrue(position + " < " + pair[1], position.compareTo(pair[1]) < 0);
            }
        }
        // a next that does not sort after prev only leaves the lower bound
        assertTrue(ModelUtils.getPosition("b", "a").compareTo("b") > 0);

        // repeated drops at the top, at the bottom and between the same two neighbours stay
        // ordered
        String top = "m";
        String bottom = "m";
        String low = "a";
        // Each round places a value beyond the last result: above the old top, below the old
        // bottom, and between low and "b". The gaps keep shrinking, and 200 rounds check that the
        // values keep ordering correctly instead of colliding.
        for (int i = 0; i < 200; i++) {
            String newTop = ModelUtils.getPosition("", top);
            String newBottom = ModelUtils.getPosition(bottom, "");
            String between = ModelUtils.getPosition(low, "b");
            assertTrue(newTop.compareTo(top) < 0);
            assertTrue(newBottom.compareTo(bottom) > 0);
            assertTrue(between.compareTo(low) > 0 && between.compareTo("b") < 0);
            top = newTop;
            bottom = newBottom;
            low = between;
        }
    }

    @Test
    public void insertPositionFollowsTheInsertTopSetting() {
        // i1 and i2 are the only open top-level items of q1, at "f" and "p".
        addItem("i1", "q1", null, "f", false, "[]", null);
        addItem("i2", "q1", null, "p", false, "[]", null);
        // completed, trashed and sub items are not neighbours
        addItem("i3", "q1", null, "a", true, "[]", null);
        // i4, a sub item of i1 at "~", should not count as a neighbour.
        addItem("i4", "q1", "i1", "~", false, "[]", null);

        account.settings_insertTop = true;
        String top = ModelUtils.getInsertPosition(cr, account, "q1", 2).position;
        // The new value goes above the smallest open neighbour, "f". The completed i3 at "a" is
        // not a neighbour.
        assertTrue(top.compareTo("f") < 0);

        account.settings_insertTop = false;
        String bottom = ModelUtils.getInsertPosition(cr, account, "q1", 2).position;
        assertTrue(bottom.compareTo("p") > 0);
        // Staying below "~" shows that the sub item i4 was not treated as the last sibling.
        // Otherwise the bottom position would have to sort after it.
        assertTrue(bottom.compareTo("~") < 0);

        // under an item the siblings are its sub items; an empty list still gets a position
        assertTrue(ModelUtils.getInsertPosition(cr, account, "i1", 1).position.compareTo("~") > 0);
        // q9 has no items, so the result has no neighbours and still must not be empty.
        assertFalse(TextUtils.isEmpty(ModelUtils.getInsertPosition(cr, account, "q9", 2).position));
    }

    @Test
    public void bookmarkSelectionForEachSourceType() throws Exception {
        addQueue("q1", "Work", null);
        addQueue("q2", "Team work", "team1");
        ContentValues team = new ContentValues();
        team.put("key", "team1");
        team.put("name", "Team");
        cr.insert(TeamTable.CONTENT_URI, team);
        // The fixtures cover several cases. i1 is open and top-level with tags home and work, and
        // i2 is completed. i3 is a sub item with "workshop", which must not match the tag "work".
        // i4 is a team item in q2, assigned to the account.
        addItem("i1", "q1", null, "a", false, "[\"home\",\"work\"]", null);
        addItem("i2", "q1", null, "b", true, "[\"work\"]", null);
        addItem("i3", "q1", "i1", "c", false, "[\"workshop\"]", null);
        addItem("i4", "q2", null, "d", false, "[\"work\"]", "team1");
        ContentValues assignment = new ContentValues();
        assignment.put("key", "as1");
        assignment.put("itemKey", "i4");
        assignment.put("assigneeAcctKey", account.key);
        assignment.put("completed", 0);
        cr.insert(AssignmentTable.CONTENT_URI, assignment);

        // queues: top-level items of the queue, open or completed by filter
        assertEquals(Arrays.asList("i1"), selectedKeys(ModelUtils.getSourceSelectionAndArgs(
                cr, account, "My Queues", "q1", null, 0, null)));
        // With filter 1 the same queue yields only its completed item.
        assertEquals(Arrays.asList("i2"), selectedKeys(ModelUtils.getSourceSelectionAndArgs(
                cr, account, "Inbox", "q1", null, 1, null)));
        // tags: the exact tag, without a team or within the given team
        assertEquals(Arrays.asList("i1"), selectedKeys(ModelUtils.getSourceSelectionAndArgs(
                cr, account, "Tags", "work", null, 0, null)));
        assertEquals(Arrays.asList("i4"), selectedKeys(ModelUtils.getSourceSelectionAndArgs(
                cr, account, "Tags", "work", "team1", 0, null)));
        // assignments to this account
        assertEquals(Arrays.asList("i4"), selectedKeys(ModelUtils.getSourceSelectionAndArgs(
                cr, account, "Assignments", "assign1", null, 0, null)));
        // saved search: the keys the server returned, quoted or not
        assertEquals(Arrays.asList("i1", "i3"), selectedKeys(ModelUtils.getSourceSelectionAndArgs(
                cr, account, "Saved Search", "ss1", null, 0, "'i1', i3,'i2'")));
        assertEquals(0, selectedKeys(ModelUtils.getSourceSelectionAndArgs(
                cr, account, "Saved Search", "ss1", null, 0, "")).size());
        // smart queue: its tag and source filters, no team items without a team product
        ContentValues smart = new ContentValues();
        smart.put("key", "sq1");
        smart.put("name", "Work stuff");
        smart.put("tagJoinType", "AND");
        // The filters column holds a JSON array of strings, and each string is itself a JSON
        // object.
        smart.put("filters", new JSONArray()
                .put(new JSONObject().put("type", "tag").put("value", "work").put("query", "tag = work").toString())
                .put(new JSONObject().put("type", "sourceQueue").put("value", "q1").put("query", "queue = q1").toString())
                .toString());
        cr.insert(SmartQueueTable.CONTENT_URI, smart);
        // The tag filter and the source-queue filter combine to select only i1. i4 has the tag but
        // belongs to a team, i2 is completed, and i3's tag is "workshop".
        assertEquals(Arrays.asList("i1"), selectedKeys(ModelUtils.getSourceSelectionAndArgs(
                cr, account, "Smart Queues", "sq1", null, 0, null)));
        // an unknown type selects nothing
        assertEquals(0, selectedKeys(ModelUtils.getSourceSelectionAndArgs(
                cr, account, "Search Results", "milk", null, 0, null)).size());
    }

    @Test
    public void tagTextRoundTripAndRename() {
        ArrayList<String> tags = new ArrayList<String>(Arrays.asList("work", "a/b", "say \"hi\"", "Home"));
        // The expected order puts "Home" between "a/b" and "say", so sortTags ignores case. A
        // plain string compare would put "Home" first.
        ModelUtils.sortTags(tags);
        assertEquals(Arrays.asList("a/b", "Home", "say \"hi\"", "work"), tags);
        assertEquals(tags, ModelUtils.tagStringToArrayList(new JSONArray(tags).toString()));
        // Empty text and text that is not JSON both give an empty list instead of an exception.
        assertEquals(0, ModelUtils.tagStringToArrayList("").size());
        assertEquals(0, ModelUtils.tagStringToArrayList("not json").size());

        addItem("i1", "q1", null, "a", false, new JSONArray(tags).toString(), null);
        addItem("i2", "q1", null, "b", false, "[\"work\",\"workshop\"]", null);
        addItem("i3", "q1", null, "c", false, "[\"workshop\"]", null);
        addItem("i4", "q2", null, "d", false, "[\"work\"]", "team1");

        // The "account" scope with no team renames "work" in i1 and i2 only. "workshop" is not
        // touched, and neither is the team item i4.
        ModelUtils.updateItemTags(cr, "work", "job", "account", null);
        // After the rename, i1's tags are stored sorted again, with "job" between "Home" and
        // "say". The stored JSON shows the slash and quotes escaped.
        assertEquals("[\"a\\/b\",\"Home\",\"job\",\"say \\\"hi\\\"\"]", itemTags("i1"));
        assertEquals("[\"job\",\"workshop\"]", itemTags("i2"));
        assertEquals("[\"workshop\"]", itemTags("i3"));
        assertEquals("[\"work\"]", itemTags("i4"));

        // deleting a tag (no new name) with a slash and quotes in it
        ModelUtils.updateItemTags(cr, "say \"hi\"", null, "all", null);
        ModelUtils.updateItemTags(cr, "a/b", null, "all", null);
        assertEquals("[\"Home\",\"job\"]", itemTags("i1"));
        // Giving team1 lets the "account" scope reach the team item i4, whose only tag is removed.
        ModelUtils.updateItemTags(cr, "work", null, "account", "team1");
        assertEquals("[]", itemTags("i4"));
    }

    @Test
    public void subtaskKeysServeTheDeleteClauseAndTrash() {
        addItem("p", "q1", null, "a", false, "[]", null);
        // The apostrophe in this key checks that the returned keys still work as SQL literals when
        // the delete clause joins them unquoted.
        addItem("c'1", "q1", "p", "a", false, "[]", null);
        addItem("g", "q1", "c'1", "a", true, "[]", null);
        addItem("other", "q1", null, "b", false, "[]", null);

        ArrayList<String> keys = ModelUtils.getAllSubtaskKeys(cr, "p");
        // The two keys are the child c'1 and the completed grandchild g. p and "other" are
        // excluded.
        assertEquals(2, keys.size());

        ModelUtils.trashSubtasks(cr, keys);
        Cursor c = cr.query(ItemTable.CONTENT_URI, new String[]{"key", "restoreParentItemKey",
                "restoreQueueKey", "queueKey", "parentItemKey"}, "trashed=1", null, "key ASC");
        // Trashing sets trashed=1 on both subtasks.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("c'1", c.getString(0));
        // The item remembers its old parent and queue in the restore columns, and its live
        // queueKey and parentItemKey are cleared.
        assertEquals("p", c.getString(1));
        assertEquals("q1", c.getString(2));
        assertNull(c.getString(3));
        assertNull(c.getString(4));
        c.close();

        // DeleteItemTask joins the list straight into its SQL
        cr.delete(ItemTable.CONTENT_URI, "key IN ( " + TextUtils.join(",", keys) + " )", null);
        c = cr.query(ItemTable.CONTENT_URI, new String[]{"key"}, null, null, null);
        HashSet<String> left = new HashSet<String>();
        while (c.moveToNext()) {
            left.add(c.getString(0));
        }
        c.close();
        // Only the subtasks are deleted, which shows each key in the list is a valid literal
        // inside IN ( ).
        assertEquals(new HashSet<String>(Arrays.asList("p", "other")), left);
    }
}
