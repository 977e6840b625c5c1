package com.weltemex.android.app;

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
import android.database.Cursor;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.ListAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.weltemex.android.app.data.ChangeTable;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The task jobs of ItemListFragment and its menus, run in the panel that hosts it against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest extends ItemJobsFixture {
    @Test
    public void listsActiveAndArchivedTasksOfAQueue() throws Exception {
        seedItem("Buy milk", null, "000000000000001", false);
        seedItem("Call Bob", null, "000000000000002", false);
        seedItem("Paid rent", null, null, true);
        ServerClients.sync(account.email, false, true);

        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        assertEquals("Buy milk,Call Bob", shown(fragment, "Buy milk,Call Bob"));

        fragment.getView().findViewById(R.id.itemDetails_archivedBtn).performClick();
        assertEquals("Paid rent", shown(fragment, "Paid rent"));
    }

    @Test
    public void detailsOfATappedTaskSwipeToTheNext() throws Exception {
        seedItem("Buy milk", null, "000000000000001", false);
        seedItem("Call Bob", null, "000000000000002", false);
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Buy milk,Call Bob");

        ListView listView = fragment.getListView();
        listView.performItemClick(row(fragment, 0), 0, 0);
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
        String p = key(seedItem("Paint", null, "000000000000001", false));
        String s = key(seedItem("Buy brushes", p, "000000000000001", false));
        seedItem("Call Bob", null, "000000000000002", false);
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Paint,Call Bob");

        row(fragment, 0).findViewById(R.id.item_checkbox).performClick();
        finishTasks();
        assertTrue(local(p).crossed);
        assertTrue(local(s).crossed);
        assertTrue(store.row("items", p).get("crossed").getAsBoolean());
        assertTrue(store.row("items", s).get("crossed").getAsBoolean());
        // crossed out, the task stays in the active list until archived
        assertEquals("Paint,Call Bob", shown(fragment, "Paint,Call Bob"));

        row(fragment, 0).findViewById(R.id.item_checkbox).performClick();
        finishTasks();
        assertFalse(local(p).crossed);
        assertFalse(local(s).crossed);
        assertFalse(store.row("items", p).get("crossed").getAsBoolean());
        assertFalse(store.row("items", s).get("crossed").getAsBoolean());
    }

    @Test
    public void archivingATaskCompletesItsSubtasksAndUncheckingItInTheArchiveReopensThem() throws Exception {
        String p = key(seedItem("Paint", null, "000000000000001", false));
        String s = key(seedItem("Buy brushes", p, "000000000000001", false));
        seedItem("Call Bob", null, "000000000000002", false);
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Paint,Call Bob");

        contextMenu(activity, fragment, 0, R.id.archive_item);
        finishTasks();
        assertTrue(local(p).completed);
        assertTrue(local(s).completed);
        assertTrue(completedOnServer(p));
        assertTrue(completedOnServer(s));
        assertEquals("Call Bob", shown(fragment, "Call Bob"));

        fragment.getView().findViewById(R.id.itemDetails_archivedBtn).performClick();
        assertEquals("Paint", shown(fragment, "Paint"));
        row(fragment, 0).findViewById(R.id.item_checkbox).performClick();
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
        String a = key(seedItem("Buy milk", null, "000000000000001", false));
        String b = key(seedItem("Call Bob", null, "000000000000002", false));
        String c = key(seedItem("Paint", null, "000000000000003", false));
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Buy milk,Call Bob,Paint");
        row(fragment, 0).findViewById(R.id.item_checkbox).performClick();
        row(fragment, 2).findViewById(R.id.item_checkbox).performClick();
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
        String a = key(seedItem("Buy milk", null, "000000000000001", false));
        String b = key(seedItem("Call Bob", null, "000000000000002", false));
        String c = key(seedItem("Paint", null, "000000000000003", false));
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Buy milk,Call Bob,Paint");

        // the drag-sort list hands the finished drag to its adapter
        fragment.itemAdapter.drop(0, 2);
        finishTasks();

        assertTrue(local(a).position.compareTo(local(c).position) > 0);
        String serverA = store.row("items", a).get("position").getAsString();
        assertTrue(serverA.compareTo(store.row("items", c).get("position").getAsString()) > 0);
        assertTrue(store.row("items", b).get("position").getAsString().compareTo(serverA) < 0);
        ServerClients.sync(account.email, false, true);
        assertEquals("Call Bob,Paint,Buy milk", shown(fragment, "Call Bob,Paint,Buy milk"));
    }

    @Test
    public void aSubtaskAddedFromTheMenuShowsUnderItsParentsBadge() throws Exception {
        String p = key(seedItem("Paint", null, "000000000000001", false));
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Paint");

        contextMenu(activity, fragment, 0, R.id.add_subtask);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_new_task)).setText("Buy brushes");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();

        JsonObject sub = serverItem("Buy brushes");
        assertEquals(p, sub.get("parentItemKey").getAsString());
        shown(fragment, "Paint");
        TextView badge = row(fragment, 0).findViewById(R.id.item_numSubtasks);
        for (long end = System.currentTimeMillis() + 5000; !"1".contentEquals(badge.getText()) && System.currentTimeMillis() < end; ) {
            idle();
            badge = row(fragment, 0).findViewById(R.id.item_numSubtasks);
        }
        assertEquals("1", badge.getText().toString());

        badge.performClick();
        idle();
        ItemListFragment subtasks = (ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals(ItemListFragment.ITEM_CONTAINER, subtasks.containerType);
        assertEquals("Buy brushes", shown(subtasks, "Buy brushes"));
    }

    @Test
    public void aTaskMadeASubtaskOfTheOneAboveIsPromotedBack() throws Exception {
        String a = key(seedItem("Paint", null, "000000000000001", false));
        String b = key(seedItem("Buy brushes", null, "000000000000002", false));
        seedItem("Call Bob", null, "000000000000003", false);
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Paint,Buy brushes,Call Bob");

        contextMenu(activity, fragment, 1, R.id.make_subtask);
        finishTasks();
        assertEquals(a, local(b).parentItemKey);
        assertEquals(a, store.row("items", b).get("parentItemKey").getAsString());
        assertEquals("Paint,Call Bob", shown(fragment, "Paint,Call Bob"));

        row(fragment, 0).findViewById(R.id.item_numSubtasks).performClick();
        idle();
        ItemListFragment subtasks = (ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("Buy brushes", shown(subtasks, "Buy brushes"));
        contextMenu(activity, subtasks, 0, R.id.make_supertask);
        finishTasks();
        assertNull(local(b).parentItemKey);
        assertFalse(store.row("items", b).has("parentItemKey"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("Paint,Buy brushes,Call Bob", shown(list(activity), "Paint,Buy brushes,Call Bob"));
    }

    @Test
    public void aTrashedTaskComesBackWithTheSnackbarsUndo() throws Exception {
        String a = key(seedItem("Buy milk", null, "000000000000001", false));
        seedItem("Call Bob", null, "000000000000002", false);
        ServerClients.sync(account.email, false, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = list(activity);
        shown(fragment, "Buy milk,Call Bob");

        contextMenu(activity, fragment, 0, R.id.trash_item);
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        idle();
        assertTrue(local(a).trashed);
        assertEquals("Call Bob", shown(fragment, "Call Bob"));
        // the trash goes up with the delayed sync, 5 s later
        Thread.sleep(5500);
        ServerClients.runQueuedWork();
        assertTrue(store.row("items", a).get("trashed").getAsBoolean());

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
        String queueKey = key(store.seed("queues", null, queue));
        ServerClients.sync(account.email, false, true);
        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        idle();
        activity.onQueueSelected(queueKey);
        idle();
        ItemListFragment fragment = list(activity);
        shown(fragment, "");

        shadowOf(activity).clickMenuItem(R.id.menu_create_shortcut);

        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Errands", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent();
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
        create("Buy milk #shop ^tomorrow ^5pm @bob@x.example");
        finishTasks();

        JsonObject row = serverItem("Buy milk");
        assertNotNull(row);
        assertEquals(inboxKey, row.get("queueKey").getAsString());
        assertEquals("[\"shop\"]", row.get("tags").getAsString());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()) + " 17:00:00",
                row.get("dueDate").getAsString());
        assertTrue(row.get("dueTime").getAsBoolean());
        assertTrue(store.rows("assignments").stream().anyMatch(a -> a.get("itemKey").getAsString().equals(key(row))
                && a.get("email").getAsString().equals("bob@x.example")));
        assertEquals("Buy milk", shown(fragment, "Buy milk"));
    }

    @Test
    public void voiceAddFillsTheDialogWithWhatTheRecogniserHeard() throws Exception {
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.voice";
        recogniser.activityInfo.name = "com.example.voice.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        Intent voice = new Intent(app, InboxActivity.class).putExtra(InboxActivity.VOICE_ADD_TASK, true);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class, voice).setup().get();
        idle();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("call mom", "tall mom")));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, heard);
        create(null);
        finishTasks();

        assertNotNull(serverItem("Call mom"));
        assertEquals("Call mom", shown(list(activity), "Call mom"));
    }
}
