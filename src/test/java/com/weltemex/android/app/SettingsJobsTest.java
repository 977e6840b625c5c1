/*
 * Drives the settings-related screens end to end under Robolectric, against an in-process server
 * store reached through ServerClients. Before each test, signIn starts the content providers and
 * signs in a paid account. Screens are opened through open, which builds the activity, runs it
 * through setup and then idles so posted work and loaders finish before any assertion. tap clicks
 * a preference's row in the settings list, so the list's click handling runs rather than a direct
 * preference write. Results are read from shared preferences, the shortcut manager's shadow,
 * started intents, toasts, and the store's rows after ServerClients.runQueuedWork has uploaded
 * queued changes.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.email;
import static com.weltemex.android.app.JobsFixture.idle;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.paidAccount;
import static com.weltemex.server.ServerClients.signInAndSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltemex.android.app.appwidget.CreateTaskActivity;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.dialogs.CreateTaskDialog;
import com.weltemex.android.app.dialogs.GQDatePickerDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.service.ShortcutReceiver;
import com.weltemex.android.app.util.RatingUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings, shortcuts, web pages, what's new and the review request, each started where the
 * user or Android starts it, with accounts from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Server-side store shared with ServerClients; tests seed settings and changes into it before
     * a sync, or read uploaded rows from it afterwards.
     */
    private final Store store = ServerClients.store();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Account signed in before every test; its email and key link local rows, shared preferences
     * and the store's account.
     */
    private GQAccount account;

    @Before
    public void signIn() throws Exception {
        // Providers are started before signInAndSync, whose sync writes the account's data into
        // them.
        startProviders();
        account = signInAndSync(paidAccount(email("ann"), "pro").email);
    }

    /**
     * Builds the activity with the given intent, runs the full create, start and resume setup,
     * then idles the main looper so the returned activity is ready to assert on.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Shorthand for activities opened with a plain explicit intent that carries no extras.
     */
    private <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(app, cls));
    }

    /** Taps the settings row of the preference, as the user does in the settings list. */
    private static void tap(SettingsActivity settings, Preference preference) {
        // Rows are matched by identity against the adapter's items, so the preference must be the
        // same object the list shows, as findPreference returns it. A fresh row view is built for
        // performItemClick so the list's item-click path runs, then idle lets its effects settle.
        // If no row matches, for example for a key the screen does not list, an AssertionError
        // names the key.
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    private static CreateTaskDialog createTaskDialog(androidx.fragment.app.FragmentActivity activity) {
        // Returns the first CreateTaskDialog among the activity's support fragments, or null when
        // none is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CreateTaskDialog) return (CreateTaskDialog) f;
        }
        return null;
    }

    private void installSpeechRecognizer() {
        // Registers a fake activity for ACTION_RECOGNIZE_SPEECH in the shadow package manager, so
        // the app finds a speech recognizer; without it the voice path shows the "not supported"
        // toast, as the first test expects.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    }

    @Test
    public void settingsListEachAccountAndPinTaskShortcuts() throws Exception {
        // A second signed-in account gives the account category two rows.
        GQAccount second = signInAndSync(paidAccount(email("bob"), "pro").email);
        // Pin-shortcut support is switched on in the shadow so that the shortcut preferences can
        // pin.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
        SettingsActivity settings = open(SettingsActivity.class);

        // Each account row must open AccountSettingsActivity with an "email" extra equal to the
        // row's title, and together the rows must cover both signed-in emails in either order.
        PreferenceCategory rows = (PreferenceCategory) settings.findPreference(SettingsActivity.ACCOUNT_CATEGORY);
        assertEquals(2, rows.getPreferenceCount());
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < rows.getPreferenceCount(); i++) {
            Intent open = rows.getPreference(i).getIntent();
            assertEquals(AccountSettingsActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(rows.getPreference(i).getTitle().toString(), open.getStringExtra("email"));
            emails.add(open.getStringExtra("email"));
        }
        assertTrue(emails.contains(account.email) && emails.contains(second.email));

        // The two shortcut preferences pin a text and a voice create-task shortcut; only the first
        // label is checked because both share it.
        tap(settings, settings.findPreference(SettingsActivity.CREATE_SHORTCUT));
        tap(settings, settings.findPreference(SettingsActivity.VOICE_SHORTCUT));
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(2, pinned.size());
        assertEquals("Create Task", pinned.get(0).getShortLabel().toString());
        // The launcher fires the receiver's intent once the user accepts.
        ShortcutReceiver.getPinRequestAcceptedIntent(app).send();
        idle();
        // Idling lets the sent intent reach ShortcutReceiver, whose confirmation shows as the
        // latest toast.
        assertEquals("Shortcut created on homescreen", ShadowToast.getTextOfLatestToast());

        // The text shortcut opens the create-task dialog for the Inbox; the task is made.
        // Both are labelled "Create Task" under random ids, so the list's order is not theirs.
        int textIndex = pinned.get(0).getIntent().getBooleanExtra("textAddTask", false) ? 0 : 1;
        // Worked case: if pinned.get(0) lacks textAddTask, textIndex is 1, so the text shortcut is
        // read from index 1 and the voice shortcut from index 1 - 1 = 0.
        Intent text = pinned.get(textIndex).getIntent();
        assertTrue(text.getBooleanExtra("textAddTask", false));
        CreateTaskActivity add = open(CreateTaskActivity.class, text);
        // The dialog's task field is filled and its positive button pressed; the activity then
        // finishes, and runQueuedWork uploads the new item so that the store's items contain that
        // description.
        android.app.AlertDialog dialog = (android.app.AlertDialog) createTaskDialog(add).getDialog();
        ((TextView) dialog.findViewById(R.id.txt_new_task)).setText("Renew passport");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(add.isFinishing());
        ServerClients.runQueuedWork();
        assertTrue(store.rows("items").stream().anyMatch(i -> i.get("description").getAsString().equals("Renew passport")));

        // The voice shortcut on a device without speech recognition: the dialog says so.
        Intent voice = pinned.get(1 - textIndex).getIntent();
        // No recognizer is registered in this test, so opening the voice shortcut shows the toast,
        // leaves the dialog's microphone button disabled and starts no activity for result.
        assertTrue(voice.getBooleanExtra("voiceAddTask", false));
        CreateTaskActivity speak = open(CreateTaskActivity.class, voice);
        assertEquals("Sorry, speech recognition not supported!", ShadowToast.getTextOfLatestToast());
        assertFalse(createTaskDialog(speak).getDialog().findViewById(R.id.btn_microphone).isEnabled());
        assertNull(shadowOf(speak).getNextStartedActivityForResult());
    }

    @Test
    public void displaySettingsReachTheTaskLists() throws Exception {
        // Builds a newItem change for the account's Inbox queue in the upload format: the item
        // JSON is nested as a string in changeValue, and tags is itself a string holding an empty
        // array. Uploading it to the store and then syncing down, which must return "success",
        // puts "Buy milk" in the local Inbox before any screen opens.
        JsonObject item = new JsonObject();
        item.addProperty("tempKey", account.key + "-milk");
        item.addProperty("description", "Buy milk");
        item.addProperty("tags", "[]");
        JsonObject change = new JsonObject();
        change.addProperty("entityType", "Queue");
        change.addProperty("entityKey", com.weltemex.android.app.util.ModelUtils.getInbox(app.getContentResolver(), account).key);
        change.addProperty("changeType", "newItem");
        change.addProperty("changeValue", item.toString());
        change.addProperty("createdStamp", 1700000000);
        JsonArray changes = new JsonArray();
        changes.add(change);
        store.upload(store.accountByEmail(account.email), changes);
        assertEquals("success", ServerClients.sync(account.email, false, true));

        SettingsActivity settings = open(SettingsActivity.class);
        // Each tap flips a preference: small text reads back true and the tall row reads back
        // false from the default shared preferences. Voice input is flipped too and is used at the
        // end of the test.
        tap(settings, settings.findPreference("pref_key_task_small_text"));
        tap(settings, settings.findPreference("pref_key_task_row_tall"));
        tap(settings, settings.findPreference("pref_key_voice_input"));
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("pref_key_task_small_text", false));
        assertFalse(prefs.getBoolean("pref_key_task_row_tall", true));

        InboxActivity inbox = open(InboxActivity.class);
        // The Inbox's ItemListFragment is looked up among its fragments; its adapter fills
        // asynchronously.
        ItemListFragment list = null;
        for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
            if (f instanceof ItemListFragment) list = (ItemListFragment) f;
        }
        assertNotNull(list);
        // Idles every 20 ms until the adapter has a row, failing after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; list.getListAdapter().getCount() == 0; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
        // With tall rows off, tallRow is false and the small-text setting draws descriptions at 14
        // dp: on a density of 1.0 that is 14 px, on 2.0 it is 28 px, compared within 0.01.
        assertFalse(list.tallRow);
        ListView rows = list.getListView();
        View row = rows.getAdapter().getView(0, null, rows);
        TextView description = row.findViewById(R.id.item_description);
        assertEquals("Buy milk", description.getText().toString());
        assertEquals(14 * app.getResources().getDisplayMetrics().density, description.getTextSize(), 0.01);

        // With voice input on, the list's create-task button listens first.
        installSpeechRecognizer();
        // With a recognizer now registered, the create-task menu item's next activity started for
        // result is the speech recognizer.
        shadowOf(inbox).clickMenuItem(R.id.menu_create_task);
        idle();
        Intent listen = shadowOf(inbox).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
    }

    @Test
    public void calendarDatePickerSettingShowsACalendarForTheDueDate() throws Exception {
        // the editor's due date needs calendar integration, which the server reports in the settings
        store.accountByEmail(account.email).settings.addProperty("calendarIntegration", true);
        // The sync brings the server's calendarIntegration flag into the local account before the
        // settings screen opens.
        ServerClients.sync(account.email, false, true);
        SettingsActivity settings = open(SettingsActivity.class);
        // Turns on the calendar-style date selector that the due-date picker reads below.
        tap(settings, settings.findPreference("pref_key_calendar_selector"));

        InboxActivity inbox = open(InboxActivity.class);
        shadowOf(inbox).clickMenuItem(R.id.menu_create_task);
        idle();
        ((android.app.AlertDialog) createTaskDialog(inbox).getDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        // The create-task dialog's neutral button starts EditItemActivity; the started intent is
        // replayed here to open the editor.
        EditItemActivity editor = open(EditItemActivity.class, shadowOf(inbox).getNextStartedActivity());
        // Clicking the due date shows the picker fragment tagged dueDateDialog; with the setting
        // on, it shows the calendar view and hides the spinners.
        editor.dateText.performClick();
        idle();
        GQDatePickerDialog picker = (GQDatePickerDialog) editor.getSupportFragmentManager().findFragmentByTag("dueDateDialog");
        assertTrue(picker.datePicker.getCalendarViewShown());
        assertFalse(picker.datePicker.getSpinnersShown());
    }

    @Test
    public void termsAndPrivacyPagesCloseOnTheCloseAddress() throws Exception {
        AddAccountActivity addAccount = open(AddAccountActivity.class);
        // The privacy link starts WebActivity with the content-only privacy address in LOAD_URL;
        // the page then loads that same address into its WebView under the privacy title.
        addAccount.findViewById(R.id.add_account_privacy).performClick();
        Intent privacy = shadowOf(addAccount).getNextStartedActivity();
        assertEquals("https://www.taskapp.example/privacy?content-only=true", privacy.getStringExtra(WebActivity.LOAD_URL));
        WebActivity page = open(WebActivity.class, privacy);
        assertEquals(app.getString(R.string.title_web_privacy), page.getTitle().toString());
        assertEquals("https://www.taskapp.example/privacy?content-only=true", shadowOf(page.webView).getLastLoadedUrl());

        // An ordinary link stays in the page; a video link goes to the app that shows it.
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(page.webView, "https://www.taskapp.example/terms"));
        // shouldOverrideUrlLoading returns false when the WebView should load the link itself and
        // true when the app handles it; the video link is handed on as an ACTION_VIEW intent.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(page.webView, "https://www.youtube.com/watch?v=x1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
        // Handing off the video link leaves the page open; only the close address below finishes
        // it.
        assertFalse(page.isFinishing());
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(page.webView, "https://www.taskapp.example/native/close-web-activity"));
        assertTrue(page.isFinishing());

        // The calendar page's close address also turns calendar integration on.
        WebActivity calendar = open(WebActivity.class, new Intent(app, WebActivity.class)
                .putExtra(WebActivity.LOAD_URL, "https://www.taskapp.example/native/calendar"));
        // The calendar page's close address finishes the page and also sets
        // settings_calendarIntegration on the saved account, read back through
        // WelteMexSharedPrefs.
        assertTrue(calendar.webViewClient.shouldOverrideUrlLoading(calendar.webView,
                "https://www.taskapp.example/native/calendar-close-web-activity"));
        assertTrue(calendar.isFinishing());
        assertTrue(WelteMexSharedPrefs.getAccount(app, account.email).settings_calendarIntegration);
    }

    @Test
    public void whatsNewShowsItsPagesAndClosesToMyQueues() throws Exception {
        // An account whose data was last migrated at version 7 gets the Trash walkthrough.
        account.databaseVersion = 7;
        // Once the account is saved with that version, opening MainActivity starts
        // NewFeaturesActivity, read as the application's next started intent.
        WelteMexSharedPrefs.saveAccount(app, account);
        open(MainActivity.class);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NewFeaturesActivity.class.getName(), next.getComponent().getClassName());

        NewFeaturesActivity pager = open(NewFeaturesActivity.class, next);
        // The pager has five pages but four indicator circles; the fifth is the closing page that
        // ends the walkthrough, as the swipe case shows.
        assertEquals(5, pager.pager.getAdapter().getCount());
        assertEquals(4, pager.circlesLayout.getChildCount());
        // Each Next click moves one page, from 0 up to 3; on page 3 Done replaces Next, and Done
        // finishes the pager and starts MyQueuesActivity.
        for (int page = 1; page <= 3; page++) {
            pager.nextButton.performClick();
            idle();
            assertEquals(page, pager.pager.getCurrentItem());
        }
        assertEquals(View.VISIBLE, pager.doneButton.getVisibility());
        assertEquals(View.GONE, pager.nextButton.getVisibility());
        pager.doneButton.performClick();
        assertTrue(pager.isFinishing());
        assertEquals(MyQueuesActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());

        // Swiping on to the closing page closes it too.
        NewFeaturesActivity swiped = open(NewFeaturesActivity.class, next);
        // Jumping to page 4 without animation reaches the closing page; idling lets the
        // page-change handling finish the activity.
        swiped.pager.setCurrentItem(4, false);
        idle();
        assertTrue(swiped.isFinishing());
    }

    @Test
    public void reviewRequestWithoutPlayStoreLeavesMyQueuesRunning() throws Exception {
        // Six launch days so far: this launch is the seventh, which asks for a rating.
        SharedPreferences rating = app.getSharedPreferences(RatingUtils.PREF_NAME, 0);
        // Seeds the counters that RatingUtils reads: six launches so far, the last two days ago
        // and the first eight days ago, at 86400000 ms per day. commit writes synchronously, so
        // MyQueuesActivity sees the values when it is created.
        rating.edit().putInt(RatingUtils.PREF_TOTAL_LAUNCH_COUNT, 6)
                .putLong(RatingUtils.PREF_TIME_OF_LAST_LAUNCH, System.currentTimeMillis() - 2L * 86400000)
                .putLong(RatingUtils.PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH, System.currentTimeMillis() - 8L * 86400000).commit();
        MyQueuesActivity queues = open(MyQueuesActivity.class);
        // A non-null reviewManager shows that the review request was started.
        assertNotNull(queues.reviewManager);
        // Idles for five seconds of wall time so the request's background result can be delivered,
        // then advances the main looper by two more seconds.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // With no Play Store the request yields no reviewInfo, yet the screen keeps running and
        // the prompt is still counted once.
        assertNull(queues.reviewInfo);
        assertFalse(queues.isFinishing());
        assertEquals(1, rating.getInt(RatingUtils.PREF_TOTAL_PROMPTS_SHOWN, 0));
    }
}
