/*
 * Tests MakeSubtaskTask and MakeSupertaskTask on four items in queue q1, with A1 under A. Each
 * test checks the moved item's new parent, its queue and where its position string sorts among its
 * siblings. It also checks the single itemUpdateParent change logged for it, whose parent value
 * must follow the latest move. Tasks run on a single-thread executor that the helper waits on, and
 * the main looper is idled afterwards. Items and changes are read back through the registered
 * WelteMexProvider.
 */
package com.weltemex.android.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.weltemex.android.app.BaseActivity;
import com.weltemex.android.app.data.ChangeTable;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.util.ModelUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The context-menu moves of ItemListFragment on queue q1:
 * A (a) with subtask A1 (m), then B (b), then C (c).
 */
@RunWith(RobolectricTestRunner.class)
public class MakeSubtaskTaskTest {
    private BaseActivity activity;
    private ContentResolver cr;
    private ExecutorService background;

    @Before
    public void setUp() {
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Registers the provider under its authority, so the resolver's inserts and queries reach
        // it.
        Robolectric.setupContentProvider(WelteMexProvider.class, WelteMexProvider.CONTENT_AUTHORITY);
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The account key acct1 matches the accountKey given to every item below, and the account
        // is made current.
        GQAccount account = new GQAccount("u@x.example", "auth", "acct1");
        WelteMexSharedPrefs.saveAccount(activity, account);
        WelteMexSharedPrefs.setCurrentAccountEmail(activity, account.email);
        cr = activity.getContentResolver();

        // Positions are compared as strings: "a" < "b" < "c" at the top level, and A1 sits under A
        // at "m".
        addItem("A", null, "a");
        addItem("A1", "A", "m");
        addItem("B", null, "b");
        addItem("C", null, "c");
    }

    @After
    public void tearDown() {
        background.shutdownNow();
    }

    private void addItem(String key, String parentKey, String position) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("accountKey", "acct1");
        cv.put("queueKey", "q1");
        cv.put("parentItemKey", parentKey);
        cv.put("position", position);
        cv.put("completed", false);
        // Every item is created with owner 1 and completed false.
        cv.put("owner", 1);
        cr.insert(ItemTable.CONTENT_URI, cv);
    }

    /**
     * Passes parentKey, itemKey and the fixed ancestorKey "team1". It then waits for the
     * background step and idles the main looper, so the move and its change are done when this
     * returns.
     */
    private void run(ManagedAsyncTask<Bundle, Void, Boolean> task, String parentKey, String itemKey) throws Exception {
        Bundle args = new Bundle();
        args.putString("parentKey", parentKey);
        args.putString("itemKey", itemKey);
        args.putString("ancestorKey", "team1");
        task.execute(args);
        background.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The change values logged for the item, asserting it is the only itemUpdateParent row. */
    private JSONObject loggedParentChange(String itemKey) throws Exception {
        Cursor c = cr.query(ChangeTable.CONTENT_URI, new String[] {"entityType", "ancestorKey", "changeValue"},
                "entityKey=? AND changeType=?", new String[] {itemKey, "itemUpdateParent"}, null);
        // A count of exactly one is what proves a later parent change replaced an earlier one
        // rather than adding a row.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Item", c.getString(0));
        assertEquals("team1", c.getString(1));
        JSONObject value = new JSONObject(c.getString(2));
        c.close();
        return value;
    }

    @Test
    public void subtaskGoesUnderTheItemAboveAndSupertaskBackAfterItsParent() throws Exception {
        // Makes B a subtask of A, the item above it.
        run(new MakeSubtaskTask(activity), "A", "B");

        GQItem b = ModelUtils.getItem(cr, "B");
        assertEquals("A", b.parentItemKey);
        assertEquals("q1", b.queueKey);
        // last of A's subtasks, since the account inserts at the bottom
        assertTrue(b.position.compareTo("m") > 0);
        assertEquals("A", loggedParentChange("B").getString("parentItemKey"));

        // Moves B back out of A, with A passed as its former parent.
        run(new MakeSupertaskTask(activity), "A", "B");

        b = ModelUtils.getItem(cr, "B");
        assertNull(b.parentItemKey);
        assertEquals("q1", b.queueKey);
        // right after its former parent, before C
        assertTrue(b.position.compareTo("a") > 0 && b.position.compareTo("c") < 0);
        // the earlier parent change is replaced by the new one, naming no parent
        assertTrue(loggedParentChange("B").isNull("parentItemKey"));
    }

    @Test
    public void supertaskOfANestedSubtaskTakesTheGrandparent() throws Exception {
        // A1x is nested under A1, using the same "m" position string as A1, but under a different
        // parent.
        addItem("A1x", "A1", "m");

        run(new MakeSupertaskTask(activity), "A1", "A1x");

        GQItem moved = ModelUtils.getItem(cr, "A1x");
        assertEquals("A", moved.parentItemKey);
        // Sorting after "m" places A1x after A1 among A's subtasks.
        assertTrue(moved.position.compareTo("m") > 0);
        assertEquals("A", loggedParentChange("A1x").getString("parentItemKey"));
    }
}
