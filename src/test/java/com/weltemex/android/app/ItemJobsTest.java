/*
 * Exercises a panel's task list under Robolectric against the server store, using an account set
 * up in setUp. Most tests seed items and sync them down, then start a panel activity. They act
 * through list rows, context menus, menu items, the details pager or a task dialog. Results are
 * checked in the local copy (local), the server row (store.row, serverItem) or the shown list
 * (shown). Store checks come after finishTasks, or, for trash, after a timed wait and
 * runQueuedWork. The create helper expects a task dialog to be the latest dialog shown.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.awaitTasks;
import static com.weltemex.android.app.JobsFixture.email;
import static com.weltemex.android.app.JobsFixture.finishTasks;
import static com.weltemex.android.app.JobsFixture.idle;
import static com.weltemex.android.app.JobsFixture.laidOutRow;
import static com.weltemex.android.app.JobsFixture.local;
import static com.weltemex.android.app.JobsFixture.openDetails;
import static com.weltemex.android.app.JobsFixture.pickContextItem;
import static com.weltemex.android.app.JobsFixture.serverItem;
import static com.weltemex.android.app.JobsFixture.shown;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.inboxKey;
import static com.weltemex.server.ServerClients.key;
import static com.weltemex.server.ServerClients.paidAccount;
import static com.weltemex.server.ServerClients.seedCompletedItem;
import static com.weltemex.server.ServerClients.seedItem;
import static com.weltemex.server.ServerClients.signInAndSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The task jobs of ItemListFragment and its menus, run in the panel that hosts it against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = ServerClients.store();
    private Store.Account stored;
    /**
     * The app-side account; its email is passed to every later sync and to the settings lookup.
     */
    private GQAccount account;
    private String inboxKey;

    /** A paid account stored on the replacement server, signed in and synced down. */
    @Before
    public void setUp() throws Exception {
        startProviders();
        stored = paidAccount(email("items"), "pro");
        account = signInAndSync(stored.email);
        inboxKey = inboxKey(stored);
    }

    /**
     * Finds the list by its ITEM_FRAG tag. The subtask lists opened later are looked up by
     * container id instead.
     */
    private static ItemListFragment list(PanelActivity activity) {
        return (ItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ITEM_FRAG");
    }

    /**
     * Reads the completed flag from the item's server row. The row and the field must both exist,
     * or the chained calls throw.
     */
    private boolean completedOnServer(String key) {
        return store.row("items", key).get("completed").getAsBoolean();
    }

    @Test
    public void listsActiveAndArchivedTasksOfAQueue() throws Exception {
        // Positions are fixed-width digit strings, so string order is list order: 000000000000001
        // sorts before 000000000000002.
        seedItem(stored, inboxKey, "Buy milk", "[]", "position", "000000000000001");
        seedItem(stored, inboxKey, "Call Bob", "[]", "position", "000000000000002");
        // A completed item stays out of the active list and appears only after the archived button
        // is pressed.
        seedCompletedItem(stored, inboxKey, "Paid rent");
        ServerClients.sync(account.email, false, true);

        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        // shown is given the expected descriptions joined by commas in list order, and its result
        // is compared with that same string.
        assertEquals("Buy milk,Call Bob", shown(fragment, "Buy milk,Call Bob"));

        fragment.getView().findViewById(R.id.itemDetails_archivedBtn).performClick();
        assertEquals("Paid rent", shown(fragment, "Paid rent"));
    }

    @Test
    public void detailsOfATappedTaskSwipeToTheNext() throws Exception {
        seedItem(stored, inboxKey, "Buy milk", "[]", "position", "000000000000001");
        seedItem(stored, inboxKey, "Call Bob", "[]", "position", "000000000000002");
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Buy milk,Call Bob");

        ListView listView = fragment.getListView();
        // Clicking row 0 opens the details pager. Its counter reads position of count: 1 of 2
        // here, and 2 of 2 after paging to index 1.
        listView.performItemClick(laidOutRow(fragment.getListView(), 0), 0, 0);
        idle();
        assertTrue(activity.isPagerContainerVisible());
        assertEquals("Buy milk", pageText(activity, R.id.itemDetails_description));
        assertEquals("1 of 2", ((TextView) activity.findViewById(R.id.itemDetails_counter)).getText().toString());

        activity.pager.setCurrentItem(1);
        idle();
        assertEquals("Call Bob", pageText(activity, R.id.itemDetails_description));
        assertEquals("2 of 2", ((TextView) activity.findViewById(R.id.itemDetails_counter)).getText().toString());
    }

    /** The text of a view of the pager's current page, once its loader has delivered. */
    private static String pageText(PanelActivity activity, int id) throws Exception {
        // instantiateItem on the current index returns that page's fragment. Its view is polled
        // for up to five seconds until the text is non-empty; if the page never lays out, view
        // stays null and the final read throws.
        ItemDetailsFragment page = (ItemDetailsFragment) activity.pagerAdapter.instantiateItem(activity.pager, activity.pager.getCurrentItem());
        TextView view = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            view = page.getView() == null ? null : page.getView().findViewById(id);
            if (view != null && view.getText().length() > 0) break;
            idle();
        }
        return view.getText().toString();
    }

    @Test
    public void checkingATaskCrossesItAndItsSubtasksOutAndUncheckingBringsThemBack() throws Exception {
        // The subtask points to its parent through parentItemKey and has its own position among
        // the parent's subtasks. Only Paint and the third task show at the top level.
        String p = seedItem(stored, inboxKey, "Paint", "[]", "position", "000000000000001");
        String s = seedItem(stored, inboxKey, "Buy brushes", "[]", "parentItemKey", p, "position", "000000000000001");
        seedItem(stored, inboxKey, "Call Bob", "[]", "position", "000000000000002");
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Paint,Call Bob");

        // Row 0 is the parent. Its checkbox crosses out both the parent and its subtask, locally
        // and on the server.
        laidOutRow(fragment.getListView(), 0).findViewById(R.id.item_checkbox).performClick();
        finishTasks();
        assertTrue(local(p).crossed);
        assertTrue(local(s).crossed);
        assertTrue(store.row("items", p).get("crossed").getAsBoolean());
        assertTrue(store.row("items", s).get("crossed").getAsBoolean());
        // crossed out, the task stays in the active list until archived
        assertEquals("Paint,Call Bob", shown(fragment, "Paint,Call Bob"));

        // A second click on the same checkbox clears crossed on both again.
        laidOutRow(fragment.getListView(), 0).findViewById(R.id.item_checkbox).performClick();
        finishTasks();
        assertFalse(local(p).crossed);
        assertFalse(local(s).crossed);
        assertFalse(store.row("items", p).get("crossed").getAsBoolean());
        assertFalse(store.row("items", s).get("crossed").getAsBoolean());
    }

    @Test
    public void archivingATaskCompletesItsSubtasksAndUncheckingItInTheArchiveReopensThem() throws Exception {
        String p = seedItem(stored, inboxKey, "Paint", "[]", "position", "000000000000001");
        String s = seedItem(stored, inboxKey, "Buy brushes", "[]", "parentItemKey", p, "position", "000000000000001");
        seedItem(stored, inboxKey, "Call Bob", "[]", "position", "000000000000002");
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Paint,Call Bob");

        // Archiving through the context menu marks both the parent and its subtask completed, and
        // the parent leaves the active list.
        pickContextItem(activity, R.id.archive_item, fragment.getListView(), 0);
        finishTasks();
        assertTrue(local(p).completed);
        assertTrue(local(s).completed);
        assertTrue(completedOnServer(p));
        assertTrue(completedOnServer(s));
        assertEquals("Call Bob", shown(fragment, "Call Bob"));

        fragment.getView().findViewById(R.id.itemDetails_archivedBtn).performClick();
        assertEquals("Paint", shown(fragment, "Paint"));
        // In the archived view the parent is row 0. Clicking its checkbox reopens both tasks, and
        // back in the active list it sorts after the other task.
        laidOutRow(fragment.getListView(), 0).findViewById(R.id.item_checkbox).performClick();
        finishTasks();
        assertFalse(local(p).completed);
        assertFalse(local(s).completed);
        assertFalse(completedOnServer(p));
        assertFalse(completedOnServer(s));
        fragment.getView().findViewById(R.id.itemDetails_activeBtn).performClick();
        assertEquals("Call Bob,Paint", shown(fragment, "Call Bob,Paint"));
    }

    @Test
    public void archiveCompletedArchivesTheCrossedTasksOfTheQueue() throws Exception {
        String a = seedItem(stored, inboxKey, "Buy milk", "[]", "position", "000000000000001");
        String b = seedItem(stored, inboxKey, "Call Bob", "[]", "position", "000000000000002");
        String c = seedItem(stored, inboxKey, "Paint", "[]", "position", "000000000000003");
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Buy milk,Call Bob,Paint");
        // Rows 0 and 2 are crossed and row 1 is not. Archive completed then completes exactly a
        // and c and leaves b active.
        laidOutRow(fragment.getListView(), 0).findViewById(R.id.item_checkbox).performClick();
        laidOutRow(fragment.getListView(), 2).findViewById(R.id.item_checkbox).performClick();
        finishTasks();

        shadowOf(activity).clickMenuItem(R.id.menu_archive_completed);
        finishTasks();

        assertTrue(completedOnServer(a));
        assertFalse(completedOnServer(b));
        assertTrue(completedOnServer(c));
        assertEquals("Call Bob", shown(fragment, "Call Bob"));
    }

    @Test
    public void aTaskDraggedToTheEndStaysAfterTheLast() throws Exception {
        String a = seedItem(stored, inboxKey, "Buy milk", "[]", "position", "000000000000001");
        String b = seedItem(stored, inboxKey, "Call Bob", "[]", "position", "000000000000002");
        String c = seedItem(stored, inboxKey, "Paint", "[]", "position", "000000000000003");
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Buy milk,Call Bob,Paint");

        // the drag-sort list hands the finished drag to its adapter
        fragment.itemAdapter.drop(0, 2);
        finishTasks();

        // Dropping row 0 at index 2, the last row, gives Buy milk a position string greater than
        // Paint's. The middle task's position stays below it.
        assertTrue(local(a).position.compareTo(local(c).position) > 0);
        String serverA = store.row("items", a).get("position").getAsString();
        assertTrue(serverA.compareTo(store.row("items", c).get("position").getAsString()) > 0);
        assertTrue(store.row("items", b).get("position").getAsString().compareTo(serverA) < 0);
        // A fresh sync brings the server positions back down, so the list order Call Bob, Paint,
        // Buy milk reflects the stored values.
        ServerClients.sync(account.email, false, true);
        assertEquals("Call Bob,Paint,Buy milk", shown(fragment, "Call Bob,Paint,Buy milk"));
    }

    @Test
    public void aSubtaskAddedFromTheMenuShowsUnderItsParentsBadge() throws Exception {
        String p = seedItem(stored, inboxKey, "Paint", "[]", "position", "000000000000001");
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Paint");

        // The add-subtask entry opens a task dialog; its positive button creates the subtask under
        // the task in row 0.
        pickContextItem(activity, R.id.add_subtask, fragment.getListView(), 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_new_task)).setText("Buy brushes");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();

        JsonObject sub = serverItem(stored, "Buy brushes");
        assertEquals(p, sub.get("parentItemKey").getAsString());
        shown(fragment, "Paint");
        TextView badge = laidOutRow(fragment.getListView(), 0).findViewById(R.id.item_numSubtasks);
        for (long end = System.currentTimeMillis() + 5000; !"1".contentEquals(badge.getText()) && System.currentTimeMillis() < end; ) {
            // The subtask count badge updates after its own load, so the row is fetched again each
            // round, for up to five seconds, until it reads 1.
            idle();
            badge = laidOutRow(fragment.getListView(), 0).findViewById(R.id.item_numSubtasks);
        }
        assertEquals("1", badge.getText().toString());

        // Clicking the badge puts an item list of containerType ITEM_CONTAINER into
        // main_container, listing the parent's subtasks.
        badge.performClick();
        idle();
        ItemListFragment subtasks = (ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals(ItemListFragment.ITEM_CONTAINER, subtasks.containerType);
        assertEquals("Buy brushes", shown(subtasks, "Buy brushes"));
    }

    @Test
    public void aTaskMadeASubtaskOfTheOneAboveIsPromotedBack() throws Exception {
        String a = seedItem(stored, inboxKey, "Paint", "[]", "position", "000000000000001");
        String b = seedItem(stored, inboxKey, "Buy brushes", "[]", "position", "000000000000002");
        seedItem(stored, inboxKey, "Call Bob", "[]", "position", "000000000000003");
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Paint,Buy brushes,Call Bob");

        // make_subtask on row 1 sets that task's parentItemKey to the task in row 0, which removes
        // it from the top level.
        pickContextItem(activity, R.id.make_subtask, fragment.getListView(), 1);
        finishTasks();
        assertEquals(a, local(b).parentItemKey);
        assertEquals(a, store.row("items", b).get("parentItemKey").getAsString());
        assertEquals("Paint,Call Bob", shown(fragment, "Paint,Call Bob"));

        laidOutRow(fragment.getListView(), 0).findViewById(R.id.item_numSubtasks).performClick();
        idle();
        ItemListFragment subtasks = (ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("Buy brushes", shown(subtasks, "Buy brushes"));
        // make_supertask clears parentItemKey locally and removes the field from the server row.
        // Popping the back stack returns to the top-level list, where the task is back in its old
        // place.
        pickContextItem(activity, R.id.make_supertask, subtasks.getListView(), 0);
        finishTasks();
        assertNull(local(b).parentItemKey);
        assertFalse(store.row("items", b).has("parentItemKey"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("Paint,Buy brushes,Call Bob", shown(list(activity), "Paint,Buy brushes,Call Bob"));
    }

    @Test
    public void aTrashedTaskComesBackWithTheSnackbarsUndo() throws Exception {
        String a = seedItem(stored, inboxKey, "Buy milk", "[]", "position", "000000000000001");
        seedItem(stored, inboxKey, "Call Bob", "[]", "position", "000000000000002");
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Buy milk,Call Bob");

        // After awaitTasks the trash shows in the local copy and the list, but not yet on the
        // server.
        pickContextItem(activity, R.id.trash_item, fragment.getListView(), 0);
        awaitTasks();
        idle();
        assertTrue(local(a).trashed);
        assertEquals("Call Bob", shown(fragment, "Call Bob"));
        // the trash goes up with the delayed sync, 5 s later
        Thread.sleep(5500);
        // Sleeping 5.5 s clears the 5 s delay with half a second to spare, and runQueuedWork then
        // lets the queued sync reach the store.
        ServerClients.runQueuedWork();
        assertTrue(store.row("items", a).get("trashed").getAsBoolean());

        // The undo action is found by the material library's snackbar_action id, so the snackbar
        // must still be showing after the wait.
        View undo = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(undo);
        undo.performClick();
        finishTasks();
        assertFalse(local(a).trashed);
        assertFalse(store.row("items", a).get("trashed").getAsBoolean());
        assertEquals("Buy milk,Call Bob", shown(fragment, "Buy milk,Call Bob"));
    }

    @Test
    public void aPinnedListOpensAgainThroughMainActivity() throws Exception {
        JsonObject category = new JsonObject();
        category.addProperty("name", "Home");
        category.addProperty("order", 1);
        String categoryKey = key(store.seed("categories", stored, category));
        JsonObject queue = new JsonObject();
        queue.addProperty("name", "Errands");
        queue.addProperty("order", 1);
        queue.addProperty("className", "gq-queue-bkgnd-2");
        queue.addProperty("notes", "");
        queue.addProperty("ownerAcctKey", stored.key);
        queue.addProperty("ownerEmail", stored.email);
        queue.addProperty("inbox", false);
        queue.addProperty("categoryKey", categoryKey);
        // The queue is seeded with a null account argument and links its owner and category
        // through its own fields.
        String queueKey = key(store.seed("queues", null, queue));
        ServerClients.sync(account.email, false, true);
        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        idle();
        activity.onQueueSelected(queueKey);
        idle();
        ItemListFragment fragment = list(activity);
        // An empty expected string means the new queue's list shows no tasks.
        shown(fragment, "");

        // Creating the shortcut pins exactly one shortcut, labelled with the queue name.
        shadowOf(activity).clickMenuItem(R.id.menu_create_shortcut);

        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Errands", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent();
        // The shortcut's intent launches MainActivity, which starts MyQueuesActivity. Building
        // that activity from the started intent reopens the same queue, which containerKey and the
        // header confirm.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        Intent target = shadowOf(main).getNextStartedActivity();
        assertEquals(MyQueuesActivity.class.getName(), target.getComponent().getClassName());
        MyQueuesActivity reopened = Robolectric.buildActivity(MyQueuesActivity.class, target).setup().get();
        idle();
        ItemListFragment again = list(reopened);
        assertNotNull(again);
        assertEquals(queueKey, again.containerKey);
        shown(again, "");
        assertEquals("Errands", again.headerName.getText().toString());
    }

    /** Types the text into the shown CreateTaskDialog and presses Create. */
    private static void create(String text) throws Exception {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.txt_new_task);
        // A null text leaves the field as the dialog filled it, which the voice test needs. The
        // positive button is pressed either way.
        if (text != null) {
            field.setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void quickAddTakesTagsDueDateTimeAndAssigneeOutOfTheText() throws Exception {
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "");

        shadowOf(activity).clickMenuItem(R.id.menu_create_task);
        // The markers are taken out of the text: #shop becomes the tag, ^tomorrow and ^5:30pm give
        // tomorrow at 17:30:00 with dueTime true, and the @ part becomes an assignment. What is
        // left, Buy milk, is the description. The saved duration here is 60.
        create("Buy milk #shop ^tomorrow ^5:30pm @bob@x.example");
        finishTasks();

        JsonObject row = serverItem(stored, "Buy milk");
        assertNotNull(row);
        assertEquals(inboxKey, row.get("queueKey").getAsString());
        assertEquals("[\"shop\"]", row.get("tags").getAsString());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()) + " 17:30:00",
                row.get("dueDate").getAsString());
        assertTrue(row.get("dueTime").getAsBoolean());
        assertEquals("60", row.get("duration").getAsString());
        assertTrue(store.rows("assignments").stream().anyMatch(a -> a.get("itemKey").getAsString().equals(key(row))
                && a.get("email").getAsString().equals("bob@x.example")));
        assertEquals("Buy milk", shown(fragment, "Buy milk"));
    }

    @Test
    public void aQuickAddedDateTaskTakesTheAccountsDurationAndOpens() throws Exception {
        // The account's defaultDateDuration of 2880 is what a task given only a date (^sat)
        // receives, as the saved duration shows.
        store.accountByEmail(account.email).settings.addProperty("defaultDateDuration", "2880");
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "");

        shadowOf(activity).clickMenuItem(R.id.menu_create_task);
        create("Defrost the freezer ^sat");
        finishTasks();

        assertEquals("2880", serverItem(stored, "Defrost the freezer").get("duration").getAsString());
        shown(fragment, "Defrost the freezer");
        // openDetails on row 0 shows the newly created task in the details view.
        assertEquals("Defrost the freezer", openDetails(activity, fragment, 0).item.description);
    }

    @Test
    public void voiceAddFillsTheDialogWithWhatTheRecogniserHeard() throws Exception {
        // Registers a recogniser activity so the package manager finds an activity for the speech
        // intent.
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.voice";
        recogniser.activityInfo.name = "com.example.voice.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        // The VOICE_ADD_TASK extra makes the inbox request speech input on start, which appears as
        // the next activity started for a result.
        Intent voice = new Intent(app, InboxActivity.class).putExtra(InboxActivity.VOICE_ADD_TASK, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class, voice).setup().get();
        idle();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("call mom", "tall mom")));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, heard);
        // Passes null so the dialog keeps the text the recogniser result put into it.
        create(null);
        finishTasks();

        assertNotNull(serverItem(stored, "Call mom"));
        assertEquals("Call mom", shown(list(activity), "Call mom"));
    }
}
