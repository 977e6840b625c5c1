/*
 * Robolectric tests of adding, editing, moving, deleting and drag-reordering queues in My Queues
 * and Team Queues. Each test seeds categories or teams with their queues on the server, signs in
 * and downloads, drives the screens and the queue editor, then checks three things in order: the
 * local queue table, the change logged for upload, and the server rows after
 * ServerClients.runQueuedWork, ending with the list as it reloads. The helpers share the keys
 * array filled during seeding, and tearDown closes the screens.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.awaitTasks;
import static com.weltemex.android.app.JobsFixture.click;
import static com.weltemex.android.app.JobsFixture.closeScreens;
import static com.weltemex.android.app.JobsFixture.dragAndDrop;
import static com.weltemex.android.app.JobsFixture.idle;
import static com.weltemex.android.app.JobsFixture.loadedList;
import static com.weltemex.android.app.JobsFixture.loggedChange;
import static com.weltemex.android.app.JobsFixture.open;
import static com.weltemex.android.app.JobsFixture.pickContextItem;
import static com.weltemex.android.app.JobsFixture.signInAndDownload;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.android.app.JobsFixture.text;
import static com.weltemex.server.ServerClients.seed;
import static com.weltemex.server.ServerClients.seedItem;
import static com.weltemex.server.ServerClients.seedQueue;
import static com.weltemex.server.ServerClients.serverRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue jobs of My Queues and Team Queues (QueueListFragment's options and context menus, its
 * drag-sort list, EditQueueActivity): the local table, the logged change, and the server's rows
 * after the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueJobsTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Filled by the seeding helpers: for My Queues slots 0 to 5 are Work, Home, Errands, Reports,
     * Archive, Garden; for teams they are Design, Support, Sprint, Backlog, Tickets, Escalations.
     */
    private final String[] keys = new String[6];

    @Before
    public void setUp() {
        startProviders();
    }

    /** No loader of these screens may still be loading when the next test starts. */
    @After
    public void tearDown() throws Exception {
        closeScreens();
    }

    /** Work (Errands with two tasks, Reports, Archive) and Home (Garden). */
    private void workAndHome(String email) throws Exception {
        signInAndDownload(email, a -> {
            // The order values fix the expected rows: Work before Home, and Errands, Reports,
            // Archive as 1, 2, 3, so a queue added to Work or moved into Home is numbered after
            // the existing ones.
            keys[0] = seed("categories", a, "name", "Work", "order", 1);
            keys[1] = seed("categories", a, "name", "Home", "order", 2);
            keys[2] = seedQueue(a, keys[0], "Errands", 1);
            keys[3] = seedQueue(a, keys[0], "Reports", 2);
            keys[4] = seedQueue(a, keys[0], "Archive", 3);
            keys[5] = seedQueue(a, keys[1], "Garden", 1);
            // Both tasks are in Errands, so deleting Errands must remove them too.
            seedItem(a, keys[2], "Buy milk", "[]");
            seedItem(a, keys[2], "Post letter", "[]");
        });
    }

    /** My Queues with the category Work opened. */
    private MyQueuesActivity workQueues() {
        MyQueuesActivity activity = open(MyQueuesActivity.class);
        // The category list must reach two rows before Work, row 0, is clicked.
        click(loadedList(activity, CategoryListFragment.class, 2).getListView(), 0);
        return activity;
    }

    private ListView queueList(FragmentActivity activity, int rows) {
        // rows is the count the queue list must reach before its ListView is returned.
        return loadedList(activity, QueueListFragment.class, rows).getListView();
    }

    /** The queue editor the activity started, once its category spinner has loaded. */
    private EditQueueActivity editor(FragmentActivity from) {
        // The editor is built from the intent the activity started, so it knows which queue or
        // parent it edits.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(EditQueueActivity.class.getName(), intent.getComponent().getClassName());
        EditQueueActivity editor = open(EditQueueActivity.class, intent);
        // Polls for up to 5 s until the category spinner's adapter has rows; a null adapter ends
        // the wait at once.
        for (long end = System.currentTimeMillis() + 5000;
                editor.categoryAdapter != null && editor.categoryAdapter.getCount() == 0 && System.currentTimeMillis() < end; ) {
            idle();
        }
        return editor;
    }

    private void save(EditQueueActivity editor) throws Exception {
        // Saving must finish the editor; awaitTasks then lets background work finish before the
        // tables are read.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertTrue(editor.isFinishing());
        awaitTasks();
    }

    /** Local queues of the category or team as "name:rowOrder", in row order. */
    private List<String> localQueues(String field, String key) {
        List<String> rows = new ArrayList<>();
        // Filters on the given column, categoryKey or teamKey, and sorts by rowOrder; each row
        // reads like "Errands:1".
        try (Cursor c = cr.query(QueueTable.CONTENT_URI, new String[] {"name", "rowOrder"}, field + "=?",
                new String[] {key}, "rowOrder")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + ":" + c.getInt(1));
            }
        }
        return rows;
    }

    private Cursor localQueue(String name) {
        // Callers read the columns by index in this order: key 0, categoryKey 1, teamKey 2, notes
        // 3, className 4, ownerAcctKey 5.
        Cursor c = cr.query(QueueTable.CONTENT_URI, new String[] {"key", "categoryKey", "teamKey", "notes", "className",
                "ownerAcctKey"}, "name=?", new String[] {name}, null);
        // The cursor is left on the first match and the caller must close it; the assertion fails
        // if no queue has the name.
        assertTrue(name, c.moveToFirst());
        return c;
    }

    @Test
    public void addQueueWithNameNotesColourAndCategory() throws Exception {
        workAndHome("addqueue@x.example");
        MyQueuesActivity activity = workQueues();
        // Waits for Work's three queues before the menu is used.
        queueList(activity, 3);

        shadowOf(activity).clickMenuItem(R.id.menu_add_queue);
        EditQueueActivity editor = editor(activity);
        // A new queue is offered the category the list shows.
        assertEquals(0, editor.categorySpinner.getSelectedItemPosition());
        editor.nameText.setText("Invoices");
        editor.notesText.setText("Q1 & Q2");
        // The colour is read from the editor's queue class list at the chosen index, 4, so the
        // stored className can be compared with it.
        editor.classSpinner.setSelection(4);
        String colour = (String) editor.queueClasses.get(4);
        save(editor);

        // The new queue is appended after the three existing ones as rowOrder 4.
        assertEquals(List.of("Errands:1", "Reports:2", "Archive:3", "Invoices:4"), localQueues("categoryKey", keys[0]));
        String tempKey;
        try (Cursor c = localQueue("Invoices")) {
            tempKey = c.getString(0);
            // Until the sync the queue has only a temporary key.
            assertTrue(ModelUtils.isTempKey(tempKey));
            // Notes are stored with the ampersand escaped as &amp;, both locally and in the logged
            // change.
            assertEquals("Q1 &amp; Q2", c.getString(3));
            assertEquals(colour, c.getString(4));
        }
        // loggedChange returns the logged change's fields by index: 0 a type name, 1 and 2 keys, 3
        // the JSON value.
        String[] change = loggedChange("newQueue");
        assertEquals("Category", change[0]);
        assertEquals(keys[0], change[1]);
        JSONObject value = new JSONObject(change[3]);
        // The value carries the temporary key, by which the server's row is found again after the
        // sync.
        assertEquals(tempKey, value.getString("tempKey"));
        assertEquals("Invoices", value.getString("name"));
        assertEquals(colour, value.getString("className"));
        assertEquals("Q1 &amp; Q2", value.getString("notes"));

        // Runs the queued work against the server store.
        ServerClients.runQueuedWork();

        // The server row keeps the temporary key, which is how the test finds it; its order 4
        // matches the local rowOrder.
        JsonObject stored = serverRow("queues", "tempKey", tempKey);
        assertEquals("Invoices", stored.get("name").getAsString());
        assertEquals(keys[0], stored.get("categoryKey").getAsString());
        assertEquals(colour, stored.get("className").getAsString());
        assertEquals(4, stored.get("order").getAsInt());
        // After the sync the local row holds the server's key instead of the temporary one.
        try (Cursor c = localQueue("Invoices")) {
            assertEquals(stored.get("key").getAsString(), c.getString(0));
        }
        // The reloaded list has four rows, with Invoices last at index 3.
        assertEquals("Invoices", text(queueList(activity, 4), 3, R.id.queue_name));
    }

    @Test
    public void editQueueAndMoveItToAnotherCategory() throws Exception {
        workAndHome("editqueue@x.example");
        MyQueuesActivity activity = workQueues();

        // Opens the context menu on row 1, Reports, and picks edit.
        pickContextItem(activity, R.id.edit_queue, queueList(activity, 3), 1);
        EditQueueActivity editor = editor(activity);
        assertEquals("Reports", editor.nameText.getText().toString());
        // Spinner position 0 is Work, the queue's current category; setting 1 below moves it to
        // Home.
        assertEquals(0, editor.categorySpinner.getSelectedItemPosition());
        editor.nameText.setText("Monthly reports");
        editor.notesText.setText("due 5th");
        editor.categorySpinner.setSelection(1);
        save(editor);

        // It goes last in Home.
        assertEquals(List.of("Garden:1", "Monthly reports:2"), localQueues("categoryKey", keys[1]));
        // An edit is logged against the queue itself under Reports' key, and the new category
        // travels in the value.
        String[] change = loggedChange("queueChange");
        assertEquals("Queue", change[0]);
        assertEquals(keys[3], change[1]);
        JSONObject value = new JSONObject(change[3]);
        assertEquals("Monthly reports", value.getString("name"));
        assertEquals("due 5th", value.getString("notes"));
        assertEquals(keys[1], value.getString("categoryKey"));

        ServerClients.runQueuedWork();

        JsonObject stored = ServerClients.store().row("queues", keys[3]);
        assertEquals("Monthly reports", stored.get("name").getAsString());
        assertEquals("due 5th", stored.get("notes").getAsString());
        assertEquals(keys[1], stored.get("categoryKey").getAsString());
        // On the server too the moved queue follows Garden with order 2.
        assertEquals(2, stored.get("order").getAsInt());
        // The list still showing Work must now lack Reports.
        ListView list = queueList(activity, 2);
        assertEquals("Errands", text(list, 0, R.id.queue_name));
        assertEquals("Archive", text(list, 1, R.id.queue_name));
    }

    @Test
    public void deleteQueueWithItsTasks() throws Exception {
        workAndHome("deletequeue@x.example");
        MyQueuesActivity activity = workQueues();

        // Deleting row 0, Errands, first asks for confirmation in a dialog titled with the queue's
        // name.
        pickContextItem(activity, R.id.delete_queue, queueList(activity, 3), 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Errands", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTasks();

        // The queues left are numbered again from 1.
        assertEquals(List.of("Reports:1", "Archive:2"), localQueues("categoryKey", keys[0]));
        // Errands' local tasks go with it: no item row still names its key.
        try (Cursor c = cr.query(ItemTable.CONTENT_URI, new String[] {"key"}, "queueKey=?", new String[] {keys[2]}, null)) {
            assertEquals(0, c.getCount());
        }
        // The delete is logged with the queue's key in field 1.
        assertEquals(keys[2], loggedChange("queueDelete")[1]);

        ServerClients.runQueuedWork();

        // After the sync the server holds neither the queue nor any item of it, while Reports
        // remains.
        assertNull(ServerClients.store().row("queues", keys[2]));
        assertNull(serverRow("items", "queueKey", keys[2]));
        assertNotNull(ServerClients.store().row("queues", keys[3]));
        // The list must settle at two rows.
        queueList(activity, 2);
    }

    @Test
    public void reorderQueuesByDrag() throws Exception {
        workAndHome("reorderqueue@x.example");
        MyQueuesActivity activity = workQueues();

        // Dragging row 0, Errands, to row 2 puts it below Reports and Archive.
        dragAndDrop(queueList(activity, 3), 0, 2);
        awaitTasks();

        assertEquals(List.of("Reports:1", "Archive:2", "Errands:3"), localQueues("categoryKey", keys[0]));
        String[] change = loggedChange("queueReorder");
        assertEquals(keys[0], change[1]);
        // The logged value lists every queue key of Work in its new order, Reports, Archive,
        // Errands, and field 1 holds the category key.
        assertEquals("{\"queueKeys\":[\"" + keys[3] + "\",\"" + keys[4] + "\",\"" + keys[2] + "\"]}", change[3]);

        ServerClients.runQueuedWork();

        Store store = ServerClients.store();
        // The server numbers the queues 1, 2, 3 in the order of that list.
        assertEquals(1, store.row("queues", keys[3]).get("order").getAsInt());
        assertEquals(2, store.row("queues", keys[4]).get("order").getAsInt());
        assertEquals(3, store.row("queues", keys[2]).get("order").getAsInt());
        assertEquals("Errands", text(queueList(activity, 3), 2, R.id.queue_name));
    }

    /** Design (the account is a manager: may add and order queues) and Support (a collaborator: may not). */
    private TeamQueuesActivity teams(String email) throws Exception {
        // Business plan: the account manages Design, which it owns, and is only a collaborator in
        // Support, whose owner is empty.
        signInAndDownload(email, "business", a -> {
            keys[0] = seed("teams", null, "name", "Design", "ownerAcctKey", a.key, "dateCreated", "2024-01-01 10:00:00",
                    "tagsLocked", false);
            keys[1] = seed("teams", null, "name", "Support", "ownerAcctKey", "", "dateCreated", "2024-01-01 10:00:00",
                    "tagsLocked", false);
            seed("accountTeams", a, "teamKey", keys[0], "access", "manager", "order", 1, "dateCreated", "2024-01-01 10:00:00");
            seed("accountTeams", a, "teamKey", keys[1], "access", "collaborator", "order", 2, "dateCreated", "2024-01-01 10:00:00");
            // Each team has two queues ordered 1 and 2, so a new team queue becomes 3.
            keys[2] = seed("queues", null, "name", "Sprint", "order", 1, "teamKey", keys[0], "className", "gq-queue-bkgnd-3",
                    "ownerAcctKey", a.key, "ownerEmail", a.email, "inbox", false);
            keys[3] = seed("queues", null, "name", "Backlog", "order", 2, "teamKey", keys[0], "className", "gq-queue-bkgnd-3",
                    "ownerAcctKey", a.key, "ownerEmail", a.email, "inbox", false);
            keys[4] = seed("queues", null, "name", "Tickets", "order", 1, "teamKey", keys[1], "className", "gq-queue-bkgnd-3",
                    "ownerAcctKey", "", "ownerEmail", "", "inbox", false);
            keys[5] = seed("queues", null, "name", "Escalations", "order", 2, "teamKey", keys[1], "className", "gq-queue-bkgnd-3",
                    "ownerAcctKey", "", "ownerEmail", "", "inbox", false);
        });
        TeamQueuesActivity activity = open(TeamQueuesActivity.class);
        // Waits until both teams are listed before returning.
        loadedList(activity, TeamListFragment.class, 2);
        return activity;
    }

    /** Opens the team at that row of the team list; its queue list once loaded. */
    private QueueListFragment openTeam(TeamQueuesActivity activity, int row) {
        // Team rows follow the accountTeams order, Design at row 0 and Support at row 1.
        click(loadedList(activity, TeamListFragment.class, 2).getListView(), row);
        QueueListFragment queues = loadedList(activity, QueueListFragment.class, 2);
        // Waits up to 5 s for the fragment's accountTeam to be set, since the add and drag checks
        // are made only after that.
        for (long end = System.currentTimeMillis() + 5000; queues.accountTeam == null && System.currentTimeMillis() < end; ) {
            idle();
        }
        return queues;
    }

    /** Whether the options menu the panel prepares offers "add queue". */
    private static boolean offersAddQueue(FragmentActivity activity) {
        // A new menu goes through the same create and prepare panel calls the framework makes, so
        // the result reflects the menu as prepared for the fragment shown.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(R.id.menu_add_queue) != null;
    }

    @Test
    public void addTeamQueueOnlyWhereTheTeamRightsAllow() throws Exception {
        TeamQueuesActivity activity = teams("addteamqueue@x.example");

        // A collaborator neither adds nor orders queues.
        QueueListFragment support = openTeam(activity, 1);
        assertEquals("Support", support.headerName.getText().toString());
        assertFalse(offersAddQueue(activity));
        // A collaborator's list does not allow dragging.
        assertFalse(support.dragListView.isDragEnabled());
        // Returns to the team list so Design can be opened from it.
        activity.getSupportFragmentManager().popBackStackImmediate();

        QueueListFragment design = openTeam(activity, 0);
        assertEquals("Design", design.headerName.getText().toString());
        assertTrue(offersAddQueue(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_add_queue);
        EditQueueActivity editor = editor(activity);
        // A team queue shows its team instead of a category.
        assertEquals("Design", editor.teamName.getText().toString());
        assertEquals(View.INVISIBLE, editor.categorySpinner.getVisibility());
        editor.nameText.setText("Release");
        save(editor);

        // The new queue is numbered 3, after Sprint and Backlog.
        assertEquals(List.of("Sprint:1", "Backlog:2", "Release:3"), localQueues("teamKey", keys[0]));
        String tempKey;
        try (Cursor c = localQueue("Release")) {
            tempKey = c.getString(0);
        }
        // For a team queue both key fields, 1 and 2, hold the team's key.
        String[] change = loggedChange("newTeamQueue");
        assertEquals("Team", change[0]);
        assertEquals(keys[0], change[1]);
        assertEquals(keys[0], change[2]);
        assertEquals(tempKey, new JSONObject(change[3]).getString("tempKey"));

        ServerClients.runQueuedWork();

        JsonObject stored = serverRow("queues", "tempKey", tempKey);
        assertEquals("Release", stored.get("name").getAsString());
        assertEquals(keys[0], stored.get("teamKey").getAsString());
        assertEquals(3, stored.get("order").getAsInt());
        // The reloaded Design list has three rows, with Release last.
        assertEquals("Release", text(loadedList(activity, QueueListFragment.class, 3).getListView(), 2, R.id.queue_name));
    }

    @Test
    public void reorderTeamQueuesByDrag() throws Exception {
        TeamQueuesActivity activity = teams("reorderteamqueue@x.example");
        QueueListFragment design = openTeam(activity, 0);
        // A manager's list allows dragging.
        assertTrue(design.dragListView.isDragEnabled());

        // Dragging Backlog from row 1 to row 0 puts it first.
        dragAndDrop(design.getListView(), 1, 0);
        awaitTasks();

        assertEquals(List.of("Backlog:1", "Sprint:2"), localQueues("teamKey", keys[0]));
        String[] change = loggedChange("teamQueueReorder");
        assertEquals("Team", change[0]);
        assertEquals(keys[0], change[1]);
        // Only Design's queue keys appear, in their new order.
        assertEquals("{\"queueKeys\":[\"" + keys[3] + "\",\"" + keys[2] + "\"]}", change[3]);

        ServerClients.runQueuedWork();

        assertEquals(1, ServerClients.store().row("queues", keys[3]).get("order").getAsInt());
        assertEquals(2, ServerClients.store().row("queues", keys[2]).get("order").getAsInt());
        // The Design list reloads with Backlog first.
        assertEquals("Backlog", text(queueList(activity, 2), 0, R.id.queue_name));
    }
}
