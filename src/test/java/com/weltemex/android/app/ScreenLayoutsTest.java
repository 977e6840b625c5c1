package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.weltemex.android.app.appwidget.BookmarkConfigActivity;
import com.weltemex.android.app.appwidget.ItemDialogActivity;
import com.weltemex.android.app.appwidget.ListConfigActivity;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.dialogs.AssignmentsDialog;
import com.weltemex.android.app.dialogs.CreateTaskDialog;
import com.weltemex.android.app.dialogs.GQDatePickerDialog;
import com.weltemex.android.app.dialogs.ProfileInfoDialog;
import com.weltemex.android.app.dialogs.RecurDialog;
import com.weltemex.android.app.dialogs.SaveFileDialog;
import com.weltemex.android.app.dialogs.TagsDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.tasks.TrashItemTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The activity and dialog layouts (issue 11): each screen is opened from its own class with the
 * extras its starter gives, so a missing id, a view of the wrong type or a wrong parent fails in
 * the screen's own code; the XML click handlers and the large-screen variant are driven too.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @After
    public void stopBackground() {
        background.shutdownNow();
    }

    @Before
    public void signIn() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        GQAccount account = new GQAccount("ann@example.com", "auth-1", "acct-1");
        account.databaseVersion = 10;
        // The one-time calendar prompt has been answered.
        account.settings_calendarPrompt = true;
        WelteMexSharedPrefs.saveAccount(context, account);
        WelteMexSharedPrefs.setCurrentAccountEmail(context, account.email);
        // The provider is made on first use (here, not on a loader's thread, which has no looper).
        ContentValues inbox = new ContentValues();
        inbox.put("key", "q0");
        inbox.put("name", "Inbox");
        inbox.put("inbox", 1);
        inbox.put("ownerAcctKey", account.key);
        context.getContentResolver().insert(QueueTable.CONTENT_URI, inbox);
        ContentValues assignments = new ContentValues();
        assignments.put("key", "sq0");
        assignments.put("name", "Assignments");
        assignments.put("type", SmartQueueTable.TYPE_ASSIGNMENTS);
        context.getContentResolver().insert(SmartQueueTable.CONTENT_URI, assignments);
        // MyQueuesActivity asks Firebase for a push token; FirebaseApp outlives each test.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(Class<T> cls, Object... extras) {
        return start(cls, intent(cls, extras), null);
    }

    /** Opens cls as recreated from savedState, a path that sends nothing to the server. */
    private <T extends Activity> T reopen(Class<T> cls, Bundle savedState, Object... extras) {
        return start(cls, intent(cls, extras), savedState);
    }

    /** Opens the activity that a click on view id of from starts, with the intent it built. */
    private Activity follow(Activity from, int id) throws ClassNotFoundException {
        from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        return start(cls, next, null);
    }

    /** An intent for cls with key/value extras (String, boolean or int values). */
    private Intent intent(Class<?> cls, Object... extras) {
        Intent intent = new Intent(context, cls);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) v);
            else if (v instanceof Integer) intent.putExtra((String) extras[i], (Integer) v);
            else intent.putExtra((String) extras[i], (String) v);
        }
        return intent;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent, Bundle savedState) {
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        T activity = (savedState == null ? c.setup() : c.setup(savedState)).get();
        idle();
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editScreensShowTheModelTheirListGives() {
        Object[][] cases = {
            {EditCategoryActivity.class, "categoryObj", "{\"key\":\"c1\",\"name\":\"Home\"}", "Home"},
            {EditFriendshipActivity.class, "friendshipObj", "{\"key\":\"f1\",\"alias\":\"Bob\"}", "Bob"},
            {EditSmartQueueActivity.class, "smartQueueObj", "{\"key\":\"s1\",\"name\":\"Due\",\"className\":\"red\"}", "Due"},
            {EditTagActivity.class, "tagObj", "{\"key\":\"t1\",\"name\":\"urgent\",\"className\":\"red\"}", "urgent"},
            {EditTeamActivity.class, "teamObj", "{\"key\":\"tm1\",\"name\":\"Ops\"}", "Ops"},
            {EditQueueActivity.class, "queueObj", "{\"key\":\"q1\",\"name\":\"Chores\",\"className\":\"red\",\"notes\":\"\"}", "Chores"},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Activity a = open((Class<Activity>) c[0], c[1], c[2]);
            assertEquals(((Class<?>) c[0]).getSimpleName(), c[3], text(a, R.id.txt_name));
        }
        // A team queue names its team and keeps the category row's place; a personal one drops
        // the team rows.
        Activity team = open(EditQueueActivity.class, "queueObj", "{\"key\":\"q2\",\"name\":\"Deploys\",\"teamKey\":\"tm1\"}",
                "teamObj", "{\"key\":\"tm1\",\"name\":\"Ops\"}");
        assertEquals("Ops", text(team, R.id.team_name));
        assertEquals(View.INVISIBLE, team.findViewById(R.id.spinner_category).getVisibility());
        Activity personal = open(EditQueueActivity.class, "queueObj", "{\"key\":\"q1\",\"name\":\"Chores\"}");
        assertEquals(View.GONE, personal.findViewById(R.id.team_name).getVisibility());
    }

    @Test
    public void screensOpenWithTheirStartersExtras() throws Exception {
        Activity addAccount = open(AddAccountActivity.class);
        Activity[] opened = {
            addAccount,
            open(AccountActivity.class),
            open(ResetAccountActivity.class, "email", "ann@example.com", "upgrade", true),
            open(CalendarAuthActivity.class, "email", "ann@example.com"),
            follow(addAccount, R.id.add_account_terms),
            // AttachFileActivity starts it on another host, which it refuses (SERVER.md 3.5).
            open(DrivePickerWebActivity.class, "loadUrl", "https://www.tasks.example/native/drive/picker?authKey=auth-1"),
            open(NewFeaturesActivity.class),
            open(AttachFileActivity.class, "bundleAction", 0),
            open(RecordAudioActivity.class),
            open(PhotoDetailActivity.class, "imageAttachmentList", "[{\"name\":\"a.png\",\"icon\":\"icon_11_image_list.png\"}]",
                    "selectedAttachment", 0, "itemKey", "i1"),
            open(EditItemActivity.class, "itemObj", "{\"description\":\"Buy milk\",\"ownerAcctKey\":\"acct-1\"}",
                    "scrollAfterCreation", false),
            open(ItemDialogActivity.class, "accountEmail", "ann@example.com", "cursorPosition", 0, "itemKey", "i1"),
            open(BookmarkConfigActivity.class, AppWidgetManager.EXTRA_APPWIDGET_ID, 7),
            open(ListConfigActivity.class, AppWidgetManager.EXTRA_APPWIDGET_ID, 8),
        };
        for (Activity a : opened) {
            assertFalse(a.getClass().getSimpleName(), a.isFinishing());
        }
        assertEquals(context.getString(R.string.reset_upgrading_text), text(opened[2], R.id.reset_status));
        assertEquals(View.INVISIBLE, opened[3].findViewById(R.id.calendarauth_continue_button).getVisibility());
        assertEquals("Create Widget", text(opened[13], R.id.button_finished));
        assertEquals(View.VISIBLE, opened[11].findViewById(R.id.item_pager_container).getVisibility());

        // The audio screen is opened as recreated, which skips the download.
        Activity audio = reopen(AudioDetailActivity.class, new Bundle(), "audioAttachment", "{\"name\":\"memo.m4a\"}", "audioItemKey", "i1");
        assertFalse(audio.isFinishing());
    }

    @Test
    public void xmlClickHandlersReachTheirActivities() {
        Bundle saved = new Bundle();
        saved.putBoolean("buyVisible", true);
        saved.putString("buyPath", "https://www.example.com/buy");
        Activity login = reopen(LoginActivity.class, saved, "token", "id-token");
        login.findViewById(R.id.login_buy_now_button).performClick();
        assertEquals("https://www.example.com/buy", shadowOf(login).getNextStartedActivity().getDataString());
        assertTrue(login.isFinishing());

        Activity calendar = open(CalendarAuthActivity.class, "email", "ann@example.com");
        calendar.findViewById(R.id.calendarauth_continue_button).performClick();
        assertTrue(calendar.isFinishing());

        Activity accounts = open(AccountActivity.class);
        View addButton = findButton(accounts.findViewById(android.R.id.content));
        addButton.performClick();
        assertEquals(AddAccountActivity.class.getName(),
                shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
        assertTrue(accounts.isFinishing());
    }

    private static View findButton(View v) {
        if (v instanceof android.widget.Button) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findButton(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static final Class<?>[] PANELS = {
        MyQueuesActivity.class, TeamQueuesActivity.class, SmartQueuesActivity.class,
        FriendQueuesActivity.class, TagsActivity.class, InboxActivity.class,
        AssignmentsActivity.class, TrashActivity.class, SearchActivity.class,
    };

    @Test
    public void panelsOpenSinglePaneOnPhones() {
        for (Class<?> cls : PANELS) {
            @SuppressWarnings("unchecked")
            PanelActivity panel = open((Class<PanelActivity>) cls);
            assertNull(cls.getSimpleName(), panel.sideContainer);
            assertNotNull(cls.getSimpleName(), panel.navigationDrawer);
            // The pager footer follows the comment editor through RelativeLayout parameters.
            panel.setPagerFooterHeight(40);
            assertEquals(40, panel.footerView.getLayoutParams().height);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreensAddTheSidePaneThatInboxAndTrashFold() {
        PanelActivity queues = open(MyQueuesActivity.class);
        assertNotNull(queues.sideContainer);
        assertTrue(queues.sideContainer.getLayoutParams().width > 0);
        for (Class<?> cls : new Class<?>[] {InboxActivity.class, AssignmentsActivity.class, TrashActivity.class}) {
            @SuppressWarnings("unchecked")
            PanelActivity panel = open((Class<PanelActivity>) cls);
            assertEquals(cls.getSimpleName(), 0, panel.sideContainer.getLayoutParams().width);
        }
        // On two panes the repeat-on boxes sit right.
        FragmentActivity edit = open(EditItemActivity.class, "itemObj", "{\"description\":\"Buy milk\"}");
        Dialog recur = showDialog(edit, RecurDialog.newInstance(null, java.util.Calendar.getInstance()));
        View days = recur.findViewById(R.id.repeatOn_container);
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) days.getLayoutParams()).gravity);
    }

    private static Dialog showDialog(FragmentActivity host, DialogFragment dialog) {
        dialog.show(host.getSupportFragmentManager(), null);
        host.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getDialog();
    }

    @Test
    public void editorFieldsOpenTheirDialogs() {
        EditItemActivity edit = open(EditItemActivity.class, "itemObj", "{\"description\":\"Buy milk\",\"ownerAcctKey\":\"acct-1\"}");
        Object[][] clicks = {
            {R.id.txt_date, GQDatePickerDialog.class, R.id.todayBtn},
            {R.id.txt_recur, RecurDialog.class, R.id.recur_summary_text},
            {R.id.tags_empty, TagsDialog.class, R.id.tag_list},
            {R.id.txt_assignments_add, AssignmentsDialog.class, R.id.assignee_list},
        };
        for (Object[] c : clicks) {
            edit.findViewById((Integer) c[0]).performClick();
            edit.getSupportFragmentManager().executePendingTransactions();
            idle();
            DialogFragment shown = null;
            for (androidx.fragment.app.Fragment f : edit.getSupportFragmentManager().getFragments()) {
                if (((Class<?>) c[1]).isInstance(f)) shown = (DialogFragment) f;
            }
            assertNotNull(((Class<?>) c[1]).getSimpleName(), shown);
            assertNotNull(shown.getDialog().findViewById((Integer) c[2]));
            shown.dismiss();
            idle();
        }

        PanelActivity panel = open(MyQueuesActivity.class);
        Dialog create = showDialog(panel, CreateTaskDialog.newInstance(null, "q1", "Chores", null, null, true, false));
        assertNotNull(create.findViewById(R.id.txt_new_task));
        Dialog profile = showDialog(panel, ProfileInfoDialog.newInstance("Ann", "", "ann@example.com", null));
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.name_view)).getText().toString());

        FragmentActivity attach = open(AttachFileActivity.class, "bundleAction", 0);
        Dialog save = showDialog(attach, SaveFileDialog.newInstance("memo.m4a"));
        assertNotNull(save.findViewById(R.id.txt_file_name));
    }

    @Test
    public void trashingFromTheWidgetDialogShowsItsSnackbar() throws Exception {
        FragmentActivity dialog = open(ItemDialogActivity.class, "accountEmail", "ann@example.com", "cursorPosition", 0);
        CoordinatorLayout top = dialog.findViewById(R.id.topCoordinatorLayout);
        int before = top.getChildCount();
        Bundle args = new Bundle();
        args.putString("key", "i1");
        args.putString(TrashItemTask.ITEM_OBJ, "{\"key\":\"i1\",\"description\":\"Buy milk\"}");
        TrashItemTask task = new TrashItemTask(dialog);
        task.execute(args);
        background.submit(() -> { }).get(5, TimeUnit.SECONDS);
        idle();
        assertEquals(before + 1, top.getChildCount());
        assertTrue(top.getChildAt(before) instanceof Snackbar.SnackbarLayout);
    }
}
