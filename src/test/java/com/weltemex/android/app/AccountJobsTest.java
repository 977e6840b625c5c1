/*
 * Runs the account jobs through the app's real screens under Robolectric, checking both the local
 * side (shared prefs, provider tables) and the server's Store after each one. One Store is fetched
 * before the first test and shared by all of them, so each test uses its own email to keep its
 * accounts apart. The helpers are meant to be chained: signedIn puts a synced account on the
 * device, openAccounts shows the Accounts list, contextMenu long-presses a row and taps an item,
 * and confirm answers the confirmation dialog. The main looper is idled after every UI step, and
 * awaitTasks or syncUntil waits for background work before anything is asserted.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.awaitTasks;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.syncUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.weltemex.android.app.data.CommentTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SearchHistoryTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.host.SignInStandIn;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The account jobs a user reaches from the sign-in screen and the Accounts screen, against the
 * replacement server (only accounts test code stores as paid sign in).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Static and filled once in startServer, so accounts added by earlier tests stay in it for
     * later ones.
     */
    private static Store store;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test; every account the tests add or check lives in this store.
        store = ServerClients.store();
    }

    @Before
    public void setUp() {
        // Runs before every test, ahead of all content resolver use in the test body.
        startProviders();
    }

    /** Names of the queues in the account's local database. */
    static List<String> queueNames(GQAccount account) {
        // Empty when the account has no local queues, which is how the remove and delete tests
        // show that an account's data is gone.
        List<String> names = new ArrayList<>();
        // Only the name column is read, sorted by name, so the list is alphabetical;
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                WelteMexProvider.setAccount(QueueTable.CONTENT_URI, account), new String[]{"name"}, null, null, "name")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** A paid account on the server, signed in and downloaded; the last one signed in is current. */
    private GQAccount signedIn(String email) throws Exception {
        // Paid level "full", with an expiry in epoch seconds 30 days ahead: now/1000 + 30 × 86400
        // = now/1000 + 2,592,000.
        store.addAccount(email, "full", System.currentTimeMillis() / 1000 + 30L * 86400);
        ServerClients.signIn(email);
        // A full upload and download must report "success"; otherwise the test fails here, before
        // any screen opens.
        assertEquals("success", ServerClients.sync(email, true, true));
        // The copy the app keeps in shared prefs after the sync, which is what the screens read.
        return WelteMexSharedPrefs.getAccount(app, email);
    }

    private static int rowOf(AccountActivity activity, String email) {
        // Scans the fragment's account list in order; an email that is not in the list runs past
        // its end and get throws.
        int position = 0;
        while (!((GQAccount) activity.listFragment.accounts.get(position)).email.equals(email)) {
            position++;
        }
        // Callers use this index both as the adapter position and as the child index in the
        // ListView.
        return position;
    }

    private AccountActivity openAccounts() {
        // setup() takes the activity through create, start and resume, so the list fragment and
        // its rows exist before any tap.
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    /** What a long-press on the account's row does (showContextMenuForChild), then a tap on the menu item. */
    private void contextMenu(AccountActivity activity, String email, int itemId) {
        ListView list = activity.listFragment.getListView();
        View row = list.getChildAt(rowOf(activity, email));
        // Fails when the list shows no menu for the row.
        assertTrue(list.showContextMenuForChild(row));
        // The menu opens on the main looper, so it has to be idled before the dialog can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric shows the context menu as an AlertDialog whose list items are the MenuItems,
        // hence both casts.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // Idling afterwards lets the item's handler run, for example by opening a
                // confirmation dialog.
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item in the menu has the requested id.
        throw new AssertionError("no context menu item " + itemId);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guestModePasswordDialogAfterEightLogoTapsAnswersARefusedPassword() throws Exception {
        AddAccountActivity activity = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        View logo = activity.findViewById(R.id.add_account_logo);

        // Two refused passwords, empty and "wrong"; each pass repeats the same seven-then-one
        // taps, so in both passes the eighth tap, not the seventh, opens the dialog.
        for (String password : new String[]{"", "wrong"}) {
            for (int i = 0; i < 7; i++) {
                logo.performClick();
            }
            // Also passes when no dialog has been shown at all, since getLatestDialog is then
            // null.
            assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            logo.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The dialog's field is found by walking its view tree, not by an id.
            findEditText(dialog.getWindow().getDecorView()).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for the background password check before the toast is read.
            awaitTasks();

            // Using the password as the assertion message shows which pass failed.
            assertEquals(password, "Password incorrect.", ShadowToast.getTextOfLatestToast());
            // A refused password leaves the sign-in button shown and adds no account.
            assertEquals(View.VISIBLE, activity.signInButton.getVisibility());
            assertTrue(WelteMexSharedPrefs.getAccountList(app).isEmpty());
        }
    }

    /**
     * Depth-first search that returns the first EditText it meets, or null when the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tappingAnAccountMakesItCurrentAndDownloadsIt() throws Exception {
        // Expires one day ahead; this account is only signed in, not synced, so it has no local
        // queues until the tap downloads it.
        Store.Account other = store.addAccount("switch-to@x.example", "full", System.currentTimeMillis() / 1000 + 86400);
        GQAccount fresh = ServerClients.signIn(other.email);
        // Signed in last, so this account is current when Accounts opens and the tap has to switch
        // away from it.
        signedIn("switch-from@x.example");
        AccountActivity activity = openAccounts();
        ListView list = activity.listFragment.getListView();
        int position = rowOf(activity, other.email);

        // The position is also passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Syncs repeatedly until the tapped account has at least one local queue.
        syncUntil("the switched-to account downloaded", () -> !queueNames(fresh).isEmpty());

        assertEquals(other.email, WelteMexSharedPrefs.getCurrentAccountEmail(app));
        Intent myQueues = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyQueuesActivity.class.getName(), myQueues.getComponent().getClassName());
        // Accounts closes once My Queues is started.
        assertTrue(activity.isFinishing());
        // Only the server's Inbox came down.
        assertEquals(Arrays.asList("Inbox"), queueNames(fresh));
    }

    @Test
    public void resetReloadsTheAccountFromTheServerAndOpensMyQueues() throws Exception {
        GQAccount account = signedIn("reset@x.example");
        // A local queue and comment the server does not have; after the reset only the Inbox and
        // no comments remain, showing the data was reloaded from the server and not merged.
        app.getContentResolver().insert(WelteMexProvider.setAccount(QueueTable.CONTENT_URI, account),
                JobsFixture.values("key", "local1", "name", "Stale", "rowOrder", 5, "inbox", 0));
        app.getContentResolver().insert(WelteMexProvider.setAccount(CommentTable.CONTENT_URI, account),
                JobsFixture.values("key", "local2", "itemKey", "local3", "content", "Stale"));
        AccountActivity accounts = openAccounts();

        contextMenu(accounts, account.email, R.id.account_reset);
        confirm();
        // Confirming the reset starts ResetAccountActivity, which is built here from that intent.
        Intent reset = shadowOf(accounts).getNextStartedActivity();
        assertEquals(ResetAccountActivity.class.getName(), reset.getComponent().getClassName());
        ResetAccountActivity activity = Robolectric.buildActivity(ResetAccountActivity.class, reset).setup().get();
        awaitTasks();
        // Waits until the reset screen closes itself.
        syncUntil("the reset finished", () -> activity.isFinishing());

        assertEquals(Arrays.asList("Inbox"), queueNames(account));
        assertEquals(0, JobsFixture.query(WelteMexProvider.setAccount(CommentTable.CONTENT_URI, account), null).getCount());
        assertEquals(MyQueuesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removeAccountDropsItAndItsDataAndKeepsTheOther() throws Exception {
        GQAccount kept = signedIn("keep@x.example");
        // Signed in last, so the removed account is current; afterwards the kept one must take its
        // place.
        GQAccount removed = signedIn("remove@x.example");
        AccountActivity accounts = openAccounts();

        contextMenu(accounts, removed.email, R.id.account_remove);
        confirm();
        awaitTasks();

        assertEquals(Arrays.asList(kept.email), WelteMexSharedPrefs.getAccountList(app));
        assertEquals(kept.email, WelteMexSharedPrefs.getCurrentAccountEmail(app));
        assertEquals(Arrays.asList(), queueNames(removed));
        assertEquals(Arrays.asList("Inbox"), queueNames(kept));
        Intent next = shadowOf(accounts).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        // Masking with the two flags lets other flags vary while requiring both, which restarts
        // the task at Accounts.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        // Remove only clears the device; unlike the delete test, the server is not asked to delete
        // the account.
        assertFalse(store.accountByEmail(removed.email).deleteRequested);
    }

    @Test
    public void removingTheLastAccountLeadsToSignIn() throws Exception {
        GQAccount only = signedIn("last@x.example");
        // A search history row, so that emptying that table is checked too.
        ContentValues search = new ContentValues();
        search.put(SearchHistoryTable.COLUMN_QUERY, "milk");
        app.getContentResolver().insert(WelteMexProvider.setAccount(SearchHistoryTable.CONTENT_URI, only), search);
        AccountActivity accounts = openAccounts();

        contextMenu(accounts, only.email, R.id.account_remove);
        confirm();
        awaitTasks();

        assertTrue(WelteMexSharedPrefs.getAccountList(app).isEmpty());
        // With no accounts left, the current email is the empty string.
        assertEquals("", WelteMexSharedPrefs.getCurrentAccountEmail(app));
        // each of its tables is emptied, the search history last
        try (Cursor c = app.getContentResolver().query(
                WelteMexProvider.setAccount(SearchHistoryTable.CONTENT_URI, only), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(AddAccountActivity.class.getName(),
                shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountAsksTheServerAndRemovesItFromTheDevice() throws Exception {
        GQAccount account = signedIn("delete@x.example");
        AccountActivity accounts = openAccounts();

        contextMenu(accounts, account.email, R.id.account_delete);
        confirm();
        awaitTasks();

        // Delete, unlike remove, sets deleteRequested on the server's account.
        assertTrue(store.accountByEmail(account.email).deleteRequested);
        assertTrue(WelteMexSharedPrefs.getAccountList(app).isEmpty());
        assertEquals(Arrays.asList(), queueNames(account));
    }

    // ---------------------------------------------------------------- per-account settings

    private AccountSettingsActivity openSettings(AccountActivity accounts, String email) {
        // Settings opens straight from its menu item, with no confirmation.
        contextMenu(accounts, email, R.id.account_settings);
        Intent intent = shadowOf(accounts).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get();
    }

    /** A tap on the preference's row, as PreferenceActivity lists them. */
    private static void tapPreference(AccountSettingsActivity activity, String key) {
        // In a PreferenceActivity list the adapter items are the Preference objects themselves, so
        // rows are matched by their key.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.preference.Preference) list.getAdapter().getItem(i)).getKey().equals(key)) {
                // getView builds a row for the click, so the preference need not be on screen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Reached only when no row has that key.
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void insertAtTopIsSavedAndSyncedAsASettingsChange() throws Exception {
        GQAccount account = signedIn("top@x.example");
        AccountSettingsActivity settings = openSettings(openAccounts(), account.email);

        // One tap turns the setting on.
        tapPreference(settings, "pref_key_insert_top");
        awaitTasks();
        // Syncs until the server's settings show insertTop as true.
        syncUntil("insertTop on the server", () -> store.accountByEmail(account.email).settings.get("insertTop").getAsBoolean());

        assertTrue(WelteMexSharedPrefs.getAccount(app, account.email).settings_insertTop);
        assertTrue(store.accountByEmail(account.email).settings.get("insertTop").getAsBoolean());
    }

    @Test
    public void calendarIntegrationOnAuthorizesWithGoogleAndActivatesOnTheServer() throws Exception {
        GQAccount account = signedIn("calendar-on@x.example");
        AccountSettingsActivity settings = openSettings(openAccounts(), account.email);

        tapPreference(settings, "pref_key_calendar_integration");
        // Turning the integration on opens CalendarAuthActivity first.
        Intent auth = shadowOf(settings).getNextStartedActivity();
        assertEquals(CalendarAuthActivity.class.getName(), auth.getComponent().getClassName());
        CalendarAuthActivity activity = Robolectric.buildActivity(CalendarAuthActivity.class, auth).setup().get();
        // The person picks the account and grants calendar access: Google Sign-In's result.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // CalendarAuthActivity starts the sign-in for a result; this answers it with RESULT_OK for
        // the test account.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, SignInStandIn.result(account.email));
        awaitTasks();

        assertEquals("Integration Activated", activity.titleView.getText().toString());
        // The auth code from the sign-in result is what reaches the server's account.
        assertEquals("auth-code-" + account.email, store.accountByEmail(account.email).calendarAuthCode);
        assertTrue(WelteMexSharedPrefs.getAccount(app, account.email).settings_calendarIntegration);
    }

    @Test
    public void calendarIntegrationOffDeletesItOnTheServer() throws Exception {
        GQAccount account = signedIn("calendar-off@x.example");
        // Integration is already on, both on the server and in the saved local account, so the tap
        // turns it off.
        store.setCalendar(store.accountByEmail(account.email), "code-0");
        account.settings_calendarIntegration = true;
        // Saving makes the settings screen read the account with the integration on.
        WelteMexSharedPrefs.saveAccount(app, account);
        AccountSettingsActivity settings = openSettings(openAccounts(), account.email);

        // Turning it off needs no sign-in; the change goes straight to the server.
        tapPreference(settings, "pref_key_calendar_integration");
        awaitTasks();

        assertFalse(store.accountByEmail(account.email).settings.get("calendarIntegration").getAsBoolean());
        assertFalse(WelteMexSharedPrefs.getAccount(app, account.email).settings_calendarIntegration);
        // The last dialog shown is the deactivation notice.
        assertEquals(app.getString(R.string.dialog_calendar_deactivate_title),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
