/*
 * Drives the item editor end to end under Robolectric. Each test seeds data for the account built
 * in setUp and syncs it down. It then opens the editor from the inbox, either through the
 * quick-add dialog's neutral button or through a task's edit context item. After changing fields
 * and saving, it runs finishTasks and reads the stored item row back. The editor and shownDialog
 * helpers must run only after the inbox has started the editor, because they read the panel's next
 * started intent and the editor's own fragment manager.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.email;
import static com.weltemex.android.app.JobsFixture.finishTasks;
import static com.weltemex.android.app.JobsFixture.idle;
import static com.weltemex.android.app.JobsFixture.pickContextItem;
import static com.weltemex.android.app.JobsFixture.serverItem;
import static com.weltemex.android.app.JobsFixture.shown;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.inboxKey;
import static com.weltemex.server.ServerClients.key;
import static com.weltemex.server.ServerClients.paidAccount;
import static com.weltemex.server.ServerClients.seedItem;
import static com.weltemex.server.ServerClients.signInAndSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.server.Store;
import com.weltemex.server.ServerClients;
import org.robolectric.RuntimeEnvironment;
import android.app.Application;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The editor (EditItemActivity and its dialogs), reached from the quick-add dialog and from a
 * task's context menu, saving through the app's tasks to the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class EditItemJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = ServerClients.store();
    /**
     * The account as held by the server store; its key and email are written into seeded rows so
     * they belong to this account.
     */
    private Store.Account stored;
    /**
     * The app-side account returned by signInAndSync; its email is used to reach the stored
     * settings and to sync again after seeding.
     */
    private GQAccount account;
    private String inboxKey;

    /** A paid account stored on the replacement server, signed in and synced down. */
    @Before
    public void setUp() throws Exception {
        startProviders();
        stored = paidAccount(email("items"), "pro");
        // signInAndSync takes the stored email, so the account has to be created on the store
        // first.
        account = signInAndSync(stored.email);
        inboxKey = inboxKey(stored);
    }

    /** A second queue, in a category, for the editor's queue spinner. */
    private String seedQueue(String name) throws Exception {
        // The category is seeded under the stored account, and its key links the queue to it. The
        // queue is seeded with a null account argument and names its owner through ownerAcctKey
        // and ownerEmail instead. The returned queue key is what the editor test later matches
        // against the spinner cursor's queue_key column.
        JsonObject category = new JsonObject();
        category.addProperty("name", "Home");
        category.addProperty("order", 1);
        JsonObject queue = new JsonObject();
        queue.addProperty("name", name);
        queue.addProperty("order", 1);
        queue.addProperty("className", "gq-queue-bkgnd-2");
        queue.addProperty("notes", "");
        queue.addProperty("ownerAcctKey", stored.key);
        queue.addProperty("ownerEmail", stored.email);
        queue.addProperty("inbox", false);
        queue.addProperty("categoryKey", key(store.seed("categories", stored, category)));
        return key(store.seed("queues", null, queue));
    }

    /** The editor the given panel started. */
    private static EditItemActivity editor(PanelActivity panel) throws Exception {
        // Reads the intent the panel passed to startActivity and checks that it targets
        // EditItemActivity. The editor is then built from that same intent, so it receives the
        // panel's extras.
        Intent started = shadowOf(panel).getNextStartedActivity();
        assertEquals(EditItemActivity.class.getName(), started.getComponent().getClassName());
        EditItemActivity editor = Robolectric.buildActivity(EditItemActivity.class, started).setup().get();
        // the queue spinner's loader
        for (long end = System.currentTimeMillis() + 5000; editor.mQueueAdapter.getCursor() == null && System.currentTimeMillis() < end; ) {
            // Idles until the queue cursor arrives or five seconds pass. After the timeout the
            // editor is still returned, with a null cursor.
            idle();
        }
        return editor;
    }

    /**
     * Idles first so that a dialog fragment shown by the preceding click is attached. It then
     * returns the dialog of the first fragment of the given type in the editor's fragment manager,
     * and fails with an AssertionError naming the type when there is none.
     */
    private static Dialog shownDialog(EditItemActivity editor, Class<? extends DialogFragment> type) throws Exception {
        idle();
        for (androidx.fragment.app.Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return ((DialogFragment) f).getDialog();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Sets each editor field once and checks every one of them on the saved server row, covering
     * both the editor's views and its dialogs.
     */
    @Test
    public void aTaskCreatedInTheEditorKeepsEveryField() throws Exception {
        // reminders need calendar integration, which the server reports in the settings
        store.accountByEmail(account.email).settings.addProperty("calendarIntegration", true);
        // The extra queue gives the spinner a non-inbox choice, so the saved queueKey proves the
        // selection was used.
        String errands = seedQueue("Errands");
        JsonObject tag = new JsonObject();
        tag.addProperty("name", "home");
        tag.addProperty("className", "gq-tag-bkgnd-1");
        store.seed("tags", stored, tag);
        // Syncs again after the settings change and the seeded queue and tag, so the app already
        // has them when the editor opens.
        com.weltemex.server.ServerClients.sync(account.email, false, true);

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        shadowOf(inbox).clickMenuItem(R.id.menu_create_task);
        idle();
        AlertDialog quickAdd = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) quickAdd.findViewById(R.id.txt_new_task)).setText("Paint fence #outdoor");
        // The neutral button opens the full editor instead of creating the task at once. The
        // #outdoor marker is stripped from the name, as the next assertion shows, and comes back
        // in the saved tags.
        quickAdd.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        EditItemActivity editor = editor(inbox);
        idle();
        assertEquals("Paint fence", editor.nameText.getText().toString());

        editor.notesText.setText("Two coats");
        Cursor queues = editor.mQueueAdapter.getCursor();
        // Walks the spinner's cursor until queue_key equals the seeded queue's key, then uses that
        // cursor position as the spinner index. The loop stops only on a match, so the seeded
        // queue must be in the cursor.
        for (queues.moveToFirst(); !errands.equals(queues.getString(queues.getColumnIndexOrThrow("queue_key"))); queues.moveToNext()) { }
        editor.queueSpinner.setSelection(queues.getPosition());

        editor.dateText.performClick();
        // The date dialog's tomorrow button sets the due date to the next day, and the time dialog
        // then sets 17:30. The saved dueDate is therefore tomorrow's yyyy-MM-dd followed by
        // 17:30:00, with dueTime true.
        shownDialog(editor, com.weltemex.android.app.dialogs.GQDatePickerDialog.class).findViewById(R.id.tomorrowBtn).performClick();
        editor.timeText.performClick();
        TimePickerDialog time = (TimePickerDialog) shownDialog(editor, com.weltemex.android.app.dialogs.DueTimeDialog.class);
        time.updateTime(17, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Each spinner is set by finding the wanted string in its value list, so indexOf gives the
        // position; 90, alert and 30 come back as strings on the row.
        editor.durationSpinner.setSelection(editor.durationValues.indexOf("90"));
        editor.reminderCheckBox.performClick();
        editor.reminderTypeSpinner.setSelection(editor.reminderTypeValues.indexOf("alert"));
        editor.reminderAmountSpinner.setSelection(editor.reminderAmountValues.indexOf("30"));

        editor.recurText.performClick();
        AlertDialog recur = (AlertDialog) shownDialog(editor, com.weltemex.android.app.dialogs.RecurDialog.class);
        ((Spinner) recur.findViewById(R.id.spinner_freqPattern)).setSelection(1);
        idle();
        recur.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // EEEE is the full weekday name in the default locale. It must match both the summary text
        // and the repeatOn entry in the stored rule.
        String day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(tomorrow.getTime());
        assertEquals("Weekly on " + day, editor.recurText.getText().toString());

        editor.tagsEmpty.performClick();
        AlertDialog tags = (AlertDialog) shownDialog(editor, com.weltemex.android.app.dialogs.TagsDialog.class);
        ListView tagList = tags.findViewById(R.id.tag_list);
        for (long end = System.currentTimeMillis() + 5000; tagList.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; ) {
            // Waits up to five seconds for the tag list to load rows before clicking the first
            // one.
            idle();
        }
        // Row 0 is the only seeded tag, home. Together with outdoor from the quick-add text, the
        // saved tags become the array home, outdoor.
        tagList.performItemClick(tagList.getAdapter().getView(0, null, tagList), 0, 0);
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        editor.assignmentsAddButton.performClick();
        AlertDialog assign = (AlertDialog) shownDialog(editor, com.weltemex.android.app.dialogs.AssignmentsDialog.class);
        ((EditText) assign.findViewById(R.id.txt_new_assignment)).setText("bob@x.example");
        // Adds the typed address as an assignment; it is matched later in the assignments table by
        // item key and email.
        assign.findViewById(R.id.btn_create_assignment).performClick();

        // Saving finishes the editor at once. finishTasks runs before the server row is read.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertTrue(editor.isFinishing());
        finishTasks();

        JsonObject row = serverItem(stored, "Paint fence");
        assertNotNull(row);
        assertEquals("Two coats", row.get("notes").getAsString());
        assertEquals(errands, row.get("queueKey").getAsString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()) + " 17:30:00",
                row.get("dueDate").getAsString());
        assertTrue(row.get("dueTime").getAsBoolean());
        assertEquals("90", row.get("duration").getAsString());
        assertEquals("alert", row.get("reminderType").getAsString());
        assertEquals("30", row.get("reminderAmount").getAsString());
        // The recurrence rule is stored as a JSON string inside the row, so it is parsed again
        // before its fields are read.
        JsonObject rule = JsonParser.parseString(row.get("recurRule").getAsString()).getAsJsonObject();
        assertEquals("Weekly", rule.get("freqPattern").getAsString());
        assertEquals(day, rule.getAsJsonArray("repeatOn").get(0).getAsString());
        assertEquals("[\"home\",\"outdoor\"]", row.get("tags").getAsString());
        // Assignments live in their own table, linked by the item's key, so they are searched for
        // instead of read from the item row.
        assertTrue(store.rows("assignments").stream().anyMatch(a -> a.get("itemKey").getAsString().equals(key(row))
                && a.get("email").getAsString().equals("bob@x.example")));
    }

    /**
     * Shows that a changed name followed by back brings up the save-changes dialog. Its positive
     * button saves, finishes the editor, and the list then shows the new description.
     */
    @Test
    public void backWithChangesOffersToSaveThem() throws Exception {
        // The arguments after the account, queue, description and tags JSON are field name and
        // value pairs; here only the list position is set.
        String paint = seedItem(stored, inboxKey, "Paint", "[]", "position", "000000000000001");
        com.weltemex.server.ServerClients.sync(account.email, false, true);
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = (ItemListFragment) inbox.getSupportFragmentManager().findFragmentByTag("ITEM_FRAG");
        shown(fragment, "Paint");

        // Picks the edit entry from the first row's context menu, which makes the inbox start the
        // editor that editor() then builds.
        pickContextItem(inbox, R.id.edit_item, fragment.getListView(), 0);
        EditItemActivity editor = editor(inbox);
        idle();
        editor.nameText.setText("Paint the fence");
        editor.onBackPressed();
        AlertDialog save = (AlertDialog) shownDialog(editor, com.weltemex.android.app.dialogs.SaveChangesDialog.class);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        finishTasks();

        // The editor's name field is saved as the row's description.
        assertEquals("Paint the fence", store.row("items", paint).get("description").getAsString());
        assertEquals("Paint the fence", shown(fragment, "Paint the fence"));
    }

    /**
     * Edits made through the editor's callbacks must survive controller.recreate, which tears the
     * activity down and builds it again as a rotation does. The save that follows still carries
     * them.
     */
    @Test
    public void tagsAndDueDateEditedBeforeARotationAreSaved() throws Exception {
        // The item starts with a due date, so the test can see it replaced by the one set below.
        String paint = seedItem(stored, inboxKey, "Paint", "[]", "position", "000000000000001",
                "dueDate", "2027-01-05 00:00:00");
        com.weltemex.server.ServerClients.sync(account.email, false, true);
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment fragment = (ItemListFragment) inbox.getSupportFragmentManager().findFragmentByTag("ITEM_FRAG");
        shown(fragment, "Paint");
        pickContextItem(inbox, R.id.edit_item, fragment.getListView(), 0);
        // The controller is kept because recreate needs it; editor() returns only the activity.
        ActivityController<EditItemActivity> controller =
                Robolectric.buildActivity(EditItemActivity.class, shadowOf(inbox).getNextStartedActivity()).setup();
        idle();
        controller.get().onTagsSet(new ArrayList<>(Arrays.asList("home")));
        // Calendar months are zero-based, so FEBRUARY with day 3 is saved as 2027-02-03.
        controller.get().onDateChanged(2027, Calendar.FEBRUARY, 3);

        EditItemActivity editor = controller.recreate().get();
        idle();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        finishTasks();

        assertEquals("[\"home\"]", store.row("items", paint).get("tags").getAsString());
        // Only the first ten characters, the date part of the stored due date, are compared.
        assertEquals("2027-02-03", store.row("items", paint).get("dueDate").getAsString().substring(0, 10));
    }
}
