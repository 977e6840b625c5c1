/*
 * Opens single screens and dialogs under Robolectric and checks the views their layouts provide.
 * Before each test, a stored account is made current and given an inbox queue and an assignments
 * smart queue. A screen is then built through open or reopen, which put key/value extras into an
 * intent, run the activity through setup and drain the main looper. AsyncTask work goes to one
 * background thread, so a test can wait for a task by submitting an empty job and then idling the
 * main looper to deliver its result. Tests assert on view text, started intents, finishing state,
 * layout parameters and children added to a coordinator layout.
 */
package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import com.weltemex.android.app.appwidget.ItemDialogActivity;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.dialogs.RecurDialog;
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
 * The layouts no job test reaches: the reset screen's upgrade variant (nothing in the app starts
 * it), XML click handlers no job taps (and LoginActivity recreated with its buy offer), the pager
 * footer the comment editor resizes, the large-screen variant and the widget dialog's snackbar.
 * Each screen is opened from its own class with the extras its starter gives, so a missing id, a
 * view of the wrong type or a wrong parent fails in the screen's own code. (Every other screen and
 * dialog opens in its job test.)
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {
    /**
     * The Robolectric application, used for prefs, the content resolver and intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A single thread runs jobs in submission order, so an empty job submitted after a task
     * finishes only after the task's background work has finished.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @After
    public void stopBackground() {
        // shutdownNow interrupts any job still running, so leftover work cannot reach the next
        // test.
        background.shutdownNow();
    }

    @Before
    public void signIn() {
        // Must come before any screen starts a task, so that every doInBackground runs on the
        // executor above.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Providers must be up before the inserts below go through the content resolver.
        JobsFixture.startProviders();
        GQAccount account = new GQAccount("ann@example.com", "auth-1", "acct-1");
        account.databaseVersion = 10;
        // The one-time calendar prompt has been answered.
        account.settings_calendarPrompt = true;
        // Saved first and then made current, so screens that look up the current account email
        // find this one.
        WelteMexSharedPrefs.saveAccount(context, account);
        WelteMexSharedPrefs.setCurrentAccountEmail(context, account.email);
        // An inbox queue owned by the account, plus an assignments smart queue, so that the panel
        // screens have rows to open with.
        context.getContentResolver().insert(QueueTable.CONTENT_URI,
                JobsFixture.values("key", "q0", "name", "Inbox", "inbox", 1, "ownerAcctKey", account.key));
        context.getContentResolver().insert(SmartQueueTable.CONTENT_URI,
                JobsFixture.values("key", "sq0", "name", "Assignments", "type", SmartQueueTable.TYPE_ASSIGNMENTS));
    }

    /**
     * Runs everything queued on the main looper; it is called after setup, dialog shows and
     * background results, so posted work lands before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(Class<T> cls, Object... extras) {
        // A fresh start with no saved state.
        return start(cls, intent(cls, extras), null);
    }

    /** Opens cls as recreated from savedState, a path that sends nothing to the server. */
    private <T extends Activity> T reopen(Class<T> cls, Bundle savedState, Object... extras) {
        return start(cls, intent(cls, extras), savedState);
    }

    /** An intent for cls with key/value extras (String, boolean or int values). */
    private Intent intent(Class<?> cls, Object... extras) {
        // Extras come as alternating key and value, for example ("upgrade", true) puts a boolean.
        // An odd count throws at extras[i + 1], and any value that is neither Boolean nor Integer
        // is cast to String.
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
        // The Bundle overload of setup hands savedState to creation and restore, as on a recreated
        // activity.
        T activity = (savedState == null ? c.setup() : c.setup(savedState)).get();
        idle();
        return activity;
    }

    private static String text(Activity a, int id) {
        // A missing id or a view that is not a TextView throws here, failing in the screen's own
        // layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void resetForAnUpgradeSaysSo() {
        // With upgrade true the reset screen must stay open and show the upgrading text.
        Activity reset = open(ResetAccountActivity.class, "email", "ann@example.com", "upgrade", true);
        assertFalse(reset.isFinishing());
        assertEquals(context.getString(R.string.reset_upgrading_text), text(reset, R.id.reset_status));
    }

    @Test
    public void xmlClickHandlersReachTheirActivities() {
        // The restored state shows the buy button with its path, so the click is tested without a
        // server round trip; the started intent's data must equal that path.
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
        // No id is used for the add button; findButton returns the first Button in depth-first
        // order under the content view.
        View addButton = findButton(accounts.findViewById(android.R.id.content));
        addButton.performClick();
        assertEquals(AddAccountActivity.class.getName(),
                shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
        assertTrue(accounts.isFinishing());
    }

    /**
     * Depth-first, children in index order; it returns null when there is no Button, and the
     * performClick above would then throw.
     */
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

    @Test
    public void pagerFooterFollowsTheCommentEditorOnPhones() {
        PanelActivity panel = open(InboxActivity.class);
        // The default configuration is a phone, so there is no side pane.
        assertNull(panel.sideContainer);
        // Every panel's main_layout holds the pager; its footer follows the comment editor
        // through RelativeLayout parameters.
        panel.setPagerFooterHeight(40);
        // The footer's layout height must take exactly the value passed, 40 here.
        assertEquals(40, panel.footerView.getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreensAddTheSidePaneThatInboxAndTrashFold() {
        // sw600dp selects the large-screen layouts, where the queues panel has a side container
        // with a positive width.
        PanelActivity queues = open(MyQueuesActivity.class);
        assertNotNull(queues.sideContainer);
        assertTrue(queues.sideContainer.getLayoutParams().width > 0);
        // Inbox, assignments and trash keep the side container but at width 0; the class name
        // labels a failing case.
        for (Class<?> cls : new Class<?>[] {InboxActivity.class, AssignmentsActivity.class, TrashActivity.class}) {
            // The array holds Class<?>, so the cast is unchecked; each class listed is used as a
            // PanelActivity.
            @SuppressWarnings("unchecked")
            PanelActivity panel = open((Class<PanelActivity>) cls);
            assertEquals(cls.getSimpleName(), 0, panel.sideContainer.getLayoutParams().width);
        }
        // On two panes the repeat-on boxes sit right.
        FragmentActivity edit = open(EditItemActivity.class, "itemObj", "{\"description\":\"Buy milk\"}");
        Dialog recur = showDialog(edit, RecurDialog.newInstance(null, java.util.Calendar.getInstance()));
        View days = recur.findViewById(R.id.repeatOn_container);
        // The cast fails if the container's parent is not a LinearLayout; its gravity must be
        // RIGHT in this configuration.
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) days.getLayoutParams()).gravity);
    }

    private static Dialog showDialog(FragmentActivity host, DialogFragment dialog) {
        // show only queues a transaction; executePendingTransactions runs it now so getDialog is
        // set, and idle drains the posted show.
        dialog.show(host.getSupportFragmentManager(), null);
        host.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getDialog();
    }

    @Test
    public void trashingFromTheWidgetDialogShowsItsSnackbar() throws Exception {
        // The account email and cursor position 0 open the widget dialog on the first row.
        FragmentActivity dialog = open(ItemDialogActivity.class, "accountEmail", "ann@example.com", "cursorPosition", 0);
        CoordinatorLayout top = dialog.findViewById(R.id.topCoordinatorLayout);
        // Counted before the task, so exactly one added child, the snackbar, can be detected.
        int before = top.getChildCount();
        Bundle args = new Bundle();
        args.putString("key", "i1");
        args.putString(TrashItemTask.ITEM_OBJ, "{\"key\":\"i1\",\"description\":\"Buy milk\"}");
        TrashItemTask task = new TrashItemTask(dialog);
        task.execute(args);
        // With one thread, this empty job finishes only after the task's background work; the wait
        // is bounded at 5 seconds, and idle then delivers the result on the main looper.
        background.submit(() -> { }).get(5, TimeUnit.SECONDS);
        idle();
        assertEquals(before + 1, top.getChildCount());
        // The new child sits at the old count's index, so it was appended last.
        assertTrue(top.getChildAt(before) instanceof Snackbar.SnackbarLayout);
    }
}
