/*
 * Robolectric tests that drive the category screen of MyQueuesActivity through its options menu,
 * row context menu and drag-sort list, then check three places in turn: the local category table,
 * the change logged for upload, and the fake server's rows. Each test seeds categories for an
 * account with signInAndDownload, builds the activity, acts, and calls awaitTasks before reading
 * tables so background saves have finished. Local assertions always come before
 * ServerClients.runQueuedWork and server assertions after it, because only that call moves the
 * logged change to the server. The helpers query the content provider directly, so table checks do
 * not depend on what the list shows.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.awaitTasks;
import static com.weltemex.android.app.JobsFixture.dragAndDrop;
import static com.weltemex.android.app.JobsFixture.loadedList;
import static com.weltemex.android.app.JobsFixture.loggedChange;
import static com.weltemex.android.app.JobsFixture.pickContextItem;
import static com.weltemex.android.app.JobsFixture.signInAndDownload;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.android.app.JobsFixture.text;
import static com.weltemex.server.ServerClients.seed;
import static com.weltemex.server.ServerClients.seedQueue;
import static com.weltemex.server.ServerClients.serverRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.ChangeTable;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The category jobs of My Queues (CategoryListFragment's options and context menus, its drag-sort
 * list): the local table, the logged change, and the server's rows after the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest {
    /**
     * Used only by the helper queries, which read the tables without going through any screen.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        // Runs before every test, so the provider queries and the activity both start with the
        // fixture's providers in place.
        startProviders();
    }

    /**
     * setup() takes the activity through its whole start-up lifecycle; loadedList then waits for
     * the category list, where the argument is the expected row count, e.g. 1 after seeding only
     * Work.
     */
    private MyQueuesActivity myQueues(int categories) {
        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        loadedList(activity, CategoryListFragment.class, categories);
        return activity;
    }

    private ListView categoryList(MyQueuesActivity activity, int rows) {
        // Called again after a sync with the new expected count, so the test reads the list only
        // once it has reloaded.
        return loadedList(activity, CategoryListFragment.class, rows).getListView();
    }

    /** The editor the activity started, with the name typed and saved. */
    private void saveInEditor(MyQueuesActivity from, String name, String shownFirst) throws Exception {
        // The caller's menu click must already have started the editor, because this consumes the
        // next started intent and fails on any other activity. shownFirst is the prefilled name:
        // empty for a new category, the old name for a rename.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(EditCategoryActivity.class.getName(), intent.getComponent().getClassName());
        EditCategoryActivity editor = Robolectric.buildActivity(EditCategoryActivity.class, intent).setup().get();
        assertEquals(shownFirst, editor.nameEditText.getText().toString());
        editor.nameEditText.setText(name);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Saving must finish the editor; awaitTasks then lets the background save land before the
        // caller reads the table.
        assertTrue(editor.isFinishing());
        awaitTasks();
    }

    /** Local categories as "name:rowOrder", in row order. */
    private List<String> localCategories() {
        List<String> rows = new ArrayList<>();
        // Sorting by rowOrder makes the list order match display order, e.g. Work at 1 and Home at
        // 2 give "Work:1", "Home:2"; try-with-resources closes the cursor.
        try (Cursor c = cr.query(CategoryTable.CONTENT_URI, new String[] {"name", "rowOrder"}, null, null, "rowOrder")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + ":" + c.getInt(1));
            }
        }
        return rows;
    }

    private String localKey(String name) {
        try (Cursor c = cr.query(CategoryTable.CONTENT_URI, new String[] {"key"}, "name=?", new String[] {name}, null)) {
            // Returns null when no row has the name, and the first match when several do.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void addCategoryFromTheOptionsMenu() throws Exception {
        signInAndDownload("addcat@x.example", a -> seed("categories", a, "name", "Work", "order", 1));
        MyQueuesActivity activity = myQueues(1);

        shadowOf(activity).clickMenuItem(R.id.menu_add_category);
        saveInEditor(activity, "Home", "");

        // The new category goes after the highest existing order: Work holds 1, so Home gets 2.
        assertEquals(List.of("Work:1", "Home:2"), localCategories());
        String tempKey = localKey("Home");
        // Until the sync, the local row carries a key made on the device, and the logged change
        // repeats it so the server row can be matched later.
        assertTrue(ModelUtils.isTempKey(tempKey));
        // In these tests the logged change reads as entity type at index 0, entity key at 1 and
        // the JSON value at 3; a new category is logged against Account.
        String[] change = loggedChange("newCategory");
        assertEquals("Account", change[0]);
        JSONObject value = new JSONObject(change[3]);
        assertEquals(tempKey, value.getString("tempKey"));
        assertEquals("Home", value.getString("name"));

        ServerClients.runQueuedWork();

        // The server row is found by the temp key that was uploaded, which shows the change
        // reached the server unchanged.
        JsonObject stored = serverRow("categories", "tempKey", tempKey);
        assertEquals("Home", stored.get("name").getAsString());
        assertEquals(2, stored.get("order").getAsInt());
        // The download brought the server's key in place of the temp key; the list shows both.
        assertEquals(stored.get("key").getAsString(), localKey("Home"));
        // Waits for the list to reload with two rows; position 1 is the new category, below Work.
        ListView list = categoryList(activity, 2);
        assertEquals("Home", text(list, 1, R.id.name));
    }

    @Test
    public void renameCategoryFromItsContextMenu() throws Exception {
        // A one-element array lets the seeding lambda hand back the key, because a lambda cannot
        // assign a local variable.
        String[] work = new String[1];
        signInAndDownload("renamecat@x.example", a -> {
            work[0] = seed("categories", a, "name", "Work", "order", 1);
            seed("categories", a, "name", "Home", "order", 2);
        });
        MyQueuesActivity activity = myQueues(2);

        // Row 0 is Work, the category being renamed.
        pickContextItem(activity, R.id.edit_category, categoryList(activity, 2), 0);
        saveInEditor(activity, "Office", "Work");

        // A rename leaves rowOrder as it was.
        assertEquals(List.of("Office:1", "Home:2"), localCategories());
        String[] change = loggedChange("categoryNameChange");
        assertEquals("Category", change[0]);
        // Unlike a new category, the change names the category by its server key.
        assertEquals(work[0], change[1]);
        assertEquals("Office", new JSONObject(change[3]).getString("name"));

        ServerClients.runQueuedWork();

        assertEquals("Office", ServerClients.store().row("categories", work[0]).get("name").getAsString());
        assertEquals("Office", text(categoryList(activity, 2), 0, R.id.name));
    }

    @Test
    public void deleteCategoryIsRefusedWhileItHoldsQueues() throws Exception {
        String[] keys = new String[2];
        signInAndDownload("deletecat@x.example", a -> {
            keys[0] = seed("categories", a, "name", "Work", "order", 1);
            keys[1] = seed("categories", a, "name", "Old", "order", 2);
            // Gives Work a queue, so only Old can be deleted.
            seedQueue(a, keys[0], "Errands", 1);
        });
        MyQueuesActivity activity = myQueues(2);

        // Work still holds a queue: the dialog only says so.
        pickContextItem(activity, R.id.delete_category, categoryList(activity, 2), 0);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(refusal).getMessage().toString().startsWith("There are still queues in this category."));
        // The refusal has no visible negative button; the positive one only closes it, and the
        // table stays as it was.
        assertFalse(refusal.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTasks();
        assertEquals(List.of("Work:1", "Old:2"), localCategories());

        // Old is empty: confirmed, it goes.
        pickContextItem(activity, R.id.delete_category, categoryList(activity, 2), 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Compared exactly, including the double space after the question mark.
        assertEquals("Delete this category?  This cannot be undone.", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTasks();

        assertEquals(List.of("Work:1"), localCategories());
        String[] change = loggedChange("categoryDelete");
        // The delete is logged against Old's server key.
        assertEquals(keys[1], change[1]);

        ServerClients.runQueuedWork();

        assertNull(ServerClients.store().row("categories", keys[1]));
        assertEquals("Work", ServerClients.store().row("categories", keys[0]).get("name").getAsString());
        // Checks through loadedList that the list comes back with one row after the sync.
        categoryList(activity, 1);
    }

    @Test
    public void reorderCategoriesByDrag() throws Exception {
        String[] keys = new String[3];
        signInAndDownload("reordercat@x.example", a -> {
            keys[0] = seed("categories", a, "name", "A", "order", 1);
            keys[1] = seed("categories", a, "name", "B", "order", 2);
            keys[2] = seed("categories", a, "name", "C", "order", 3);
        });
        MyQueuesActivity activity = myQueues(3);

        // A row dropped back where it was changes no order: nothing is saved or logged.
        dragAndDrop(categoryList(activity, 3), 1, 1);
        awaitTasks();
        // Any change at all would fail this, so it also proves that seeding and download logged
        // none.
        try (Cursor c = cr.query(ChangeTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        // Dragging C from position 2 to the top gives C, A, B, which are renumbered 1 to 3.
        dragAndDrop(categoryList(activity, 3), 2, 0);
        awaitTasks();

        assertEquals(List.of("C:1", "A:2", "B:3"), localCategories());
        // The change lists every key in the new order rather than only the moved row: C's key,
        // then A's, then B's.
        assertEquals("{\"catKeys\":[\"" + keys[2] + "\",\"" + keys[0] + "\",\"" + keys[1] + "\"]}",
                loggedChange("categoryReorder")[3]);

        ServerClients.runQueuedWork();

        Store store = ServerClients.store();
        // After the sync the server holds the same 1 to 3 orders as the local table.
        assertEquals(1, store.row("categories", keys[2]).get("order").getAsInt());
        assertEquals(2, store.row("categories", keys[0]).get("order").getAsInt());
        assertEquals(3, store.row("categories", keys[1]).get("order").getAsInt());
        ListView list = categoryList(activity, 3);
        // The reloaded list shows C first and B last.
        assertEquals("C", text(list, 0, R.id.name));
        assertEquals("B", text(list, 2, R.id.name));
    }
}
