/*
 * Robolectric tests that drive the app's home-screen widgets the way a launcher would, against a
 * shared store reached through ServerClients. Each test adds a fresh paid account, signs it in and
 * syncs it. Helpers upload change batches to the store as that account and sync them down. A
 * widget is created through the ShadowAppWidgetManager and then configured, either by its
 * configuration screen or by writing WidgetPrefs and calling ListWidgetReceiver.updateWidget.
 * bindList plays the launcher's part for list widgets and registers a refresh runnable in the
 * static WidgetHost.bound map, keyed by widget id. Taps fire the widgets' PendingIntents, the
 * started intent is read back, and ServerClients.runQueuedWork pushes local edits so the store
 * rows can be checked.
 */
package com.weltemex.android.app.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltemex.android.app.InboxActivity;
import com.weltemex.android.app.JobsFixture;
import com.weltemex.android.app.MainActivity;
import com.weltemex.android.app.MyQueuesActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.SearchActivity;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.WidgetPrefs;
import com.weltemex.android.app.dialogs.CreateTaskDialog;
import com.weltemex.host.WidgetHost;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The home-screen widgets' jobs as the launcher runs them, against the replacement
 * server: the quick-action buttons, the bookmark and list widgets with their configuration
 * screens, the list widget's rows, title count, refresh, "+" button and row dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class WidgetJobsTest {
    /**
     * One store for the whole class, set in startServer; rows of earlier tests stay in it, so
     * lookups filter by the current account's key or by temp keys built from it.
     */
    private static Store store;
    /**
     * Bumped in every setup; together with System.nanoTime it keeps each test's email distinct in
     * the shared store.
     */
    private static int accounts;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned in every setup, because each test runs against a new application.
     */
    private ShadowAppWidgetManager widgets;
    private Store.Account account;
    /**
     * Key of the account's inbox, taken as the first queue row the store lists as owned by the new
     * account.
     */
    private String inbox;

    @BeforeClass
    public static void startServer() throws Exception {
        // Created once and shared by every test; per-test isolation comes from a new account, not
        // a new store.
        store = ServerClients.store();
    }

    @Before
    public void signInPaidAccount() throws Exception {
        // Firebase instances from the previous test's application are dropped, so the default app
        // is initialized against this test's application.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // The receiver holder lives for the process; each test has a new application.
        WidgetListener.instance = null;
        // WidgetHost keeps these maps in static fields; without clearing, a widget id in this test
        // could find a binding or service intent left by an earlier test.
        WidgetHost.bound.clear();
        WidgetHost.listServices.clear();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The plan expiry is in epoch seconds: milliseconds divided by 1000, plus 86400, gives one
        // day from now.
        account = store.addAccount("widget" + (++accounts) + "." + System.nanoTime() + "@w.example", "pro",
                System.currentTimeMillis() / 1000 + 86400);
        // Optional.get() throws if the store has no queue owned by the new account, so setup fails
        // here rather than inside a test.
        inbox = store.rows("queues").stream().filter(q -> q.get("ownerAcctKey").getAsString().equals(account.key))
                .findFirst().get().get("key").getAsString();
        // Every test starts signed in and fully synced; a sync result other than "success" fails
        // the setup.
        ServerClients.signIn(account.email);
        assertEquals("success", ServerClients.sync(account.email, false, true));
    }

    /** The screens a test opened end, so that no load of theirs lands in a later test. */
    @After
    public void closeScreens() throws Exception {
        JobsFixture.closeScreens();
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject change(String entityType, String entityKey, String changeType, JsonObject value) {
        // Builds one entry of an upload batch; the payload goes in as a JSON string, not a nested
        // object.
        JsonObject change = new JsonObject();
        change.addProperty("entityType", entityType);
        change.addProperty("entityKey", entityKey);
        change.addProperty("changeType", changeType);
        change.addProperty("changeValue", value.toString());
        // The stamp is the same for every change, so the order within a batch comes only from the
        // array order.
        change.addProperty("createdStamp", 1700000000);
        return change;
    }

    /**
     * Takes alternating keys and values, for example value("a", "1", "b", "2") gives
     * {"a":"1","b":"2"}; an odd count throws at kv[i + 1], and every value is stored as a string,
     * so tags "[]" is text.
     */
    private static JsonObject value(String... kv) {
        JsonObject v = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            v.addProperty(kv[i], kv[i + 1]);
        }
        return v;
    }

    /** Tasks put into a queue on the server (by another client), then synced down. */
    private void serverTasks(String queueKey, String... descriptions) throws Exception {
        // One newItem change per description; the temp key ends in the description, so two equal
        // descriptions share a temp key.
        JsonArray changes = new JsonArray();
        for (String d : descriptions) {
            changes.add(change("Queue", queueKey, "newItem", value("tempKey", account.key + "-t-" + d, "description", d, "tags", "[]")));
        }
        // The upload is made as the account, as another client would, and the sync that follows
        // brings the items into the local tables.
        store.upload(account, changes);
        assertEquals("success", ServerClients.sync(account.email, false, true));
    }

    /** A category "Work" with the queues named, on the server; returns their keys. */
    private List<String> serverQueues(String... names) throws Exception {
        JsonArray changes = new JsonArray();
        // The category has no entity key yet; the queue changes that follow refer to it by its
        // temp key in the same batch.
        changes.add(change("Category", "", "newCategory", value("tempKey", account.key + "-c-work", "name", "Work")));
        for (String n : names) {
            changes.add(change("Category", account.key + "-c-work", "newQueue", value("tempKey", account.key + "-q-" + n, "name", n, "className", "gq-queue-bkgnd-2", "notes", "")));
        }
        // No sync happens here, so callers sync before the device can see the new queues.
        store.upload(account, changes);
        // Keys come back in the order of names, so the caller's index 1 is the second name given.
        List<String> keys = new ArrayList<>();
        for (String n : names) {
            keys.add(serverKey("queues", account.key + "-q-" + n));
        }
        return keys;
    }

    /**
     * Finds the server-assigned key of the row uploaded under tempKey; it throws if no row has
     * that temp key.
     */
    private String serverKey(String table, String tempKey) throws Exception {
        return store.rows(table).stream().filter(r -> r.has("tempKey") && r.get("tempKey").getAsString().equals(tempKey))
                .findFirst().get().get("key").getAsString();
    }

    /**
     * Only the first item of this account with that description is returned, or null when there is
     * none.
     */
    private JsonObject serverItem(String description) throws Exception {
        return store.rows("items").stream().filter(r -> r.get("description").getAsString().equals(description)
                && r.get("ownerAcctKey").getAsString().equals(account.key)).findFirst().orElse(null);
    }

    /**
     * Runs everything posted to the paused main looper, so that handlers, loaders and posted
     * clicks complete.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds and idles the looper between checks, so results
        // posted back to the main thread by background work can land.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            // Fails with the given message once the deadline has passed without the condition
            // turning true.
            assertTrue(what, System.currentTimeMillis() < end);
            idle();
        }
        // A last idle flushes whatever the step that satisfied the condition posted.
        idle();
    }

    private boolean localTask(String description, String queueKey, int completed) {
        try (Cursor c = app.getContentResolver().query(ItemTable.CONTENT_URI, new String[]{"key"},
                "description=? AND queueKey=? AND completed=?", new String[]{description, queueKey, String.valueOf(completed)}, null)) {
            // True only for exactly one matching row, so a duplicated task also fails; completed
            // is passed as 0 or 1.
            return c.getCount() == 1;
        }
    }

    /** Taps the view of the widget (or row) and returns the activity intent its PendingIntent started. */
    private Intent tap(View root, int id) {
        // The click fires the view's PendingIntent, and idling lets the resulting start run before
        // the intent is read back.
        root.findViewById(id).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so each tap reads its own start;
        // it gives null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Idling after the open lets loads posted during creation finish before the caller
        // inspects the screen.
        T activity = JobsFixture.open(cls, intent);
        idle();
        return activity;
    }

    private static CreateTaskDialog createTaskDialog(FragmentActivity activity) {
        // Gives the first CreateTaskDialog among the fragments, or null when none is shown, in
        // which case callers throw on getDialog.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CreateTaskDialog) return (CreateTaskDialog) f;
        }
        return null;
    }

    /** Types the text into the shown create-task dialog and presses Create. */
    private static void create(FragmentActivity activity, String text) {
        AlertDialog dialog = (AlertDialog) createTaskDialog(activity).getDialog();
        // With null the field keeps the text the dialog already holds, as after a voice result.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.txt_new_task)).setText(text);
        }
        // The positive button is Create; idling lets the task's save and the activity's reaction
        // run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The configuration screen opened by the host for widget id, as it opens it. */
    private <T extends BaseConfigActivity> T configure(Class<T> cls, int id) throws Exception {
        // Opened with the configure action and the widget id extra, as a launcher opens it after
        // placing a widget.
        T config = open(cls, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, cls)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Either list's cursor being set is taken to mean the screen's loads have come back.
        waitFor("the queue lists load", () -> config.queuesAdapter.getCursor() != null || config.inboxAdapter.getCursor() != null);
        return config;
    }

    private static void select(android.widget.Spinner spinner, int position) {
        // The idle runs the selection callback, which switches the visible container and the
        // lists.
        spinner.setSelection(position);
        idle();
    }

    /**
     * The home screen binds the list's RemoteViewsService through the intent the widget gave the
     * list, asks the factory for its data and lays out its rows in the widget's list, marked as
     * collection items as the host's adapter marks them.
     */
    private RemoteViewsService.RemoteViewsFactory bindList(int widgetId) {
        // The service intent comes from WidgetHost.listServices, so the widget's views must have
        // been updated before this call, by its configuration screen or by updateWidget.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(ListWidgetRemoteViewsService.class)
                .onGetViewFactory(WidgetHost.listServices.get(widgetId));
        factory.onCreate();
        // The list inside the widget view the manager shadow holds for this id.
        ListView list = widgets.getViewFor(widgetId).findViewById(R.id.list_view);
        BaseAdapter rows = new BaseAdapter() {
            @Override public int getCount() { return factory.getCount(); }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // Marks each row as a collection child, as a launcher's adapter does, so click
                // handlers set on the row behave as they do in a widget list.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        };
        list.setAdapter(rows);
        // The refresh reloads the factory, notifies the adapter, and lays the list out again; it
        // is stored under the widget id in WidgetHost.bound and run once here for the first load.
        WidgetHost.bound.put(widgetId, () -> {
            factory.onDataSetChanged();
            rows.notifyDataSetChanged();
            // ListView only makes child views when it is measured and laid out; row() reads those
            // children, so without this step it would find none.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        });
        WidgetHost.bound.get(widgetId).run();
        idle();
        return factory;
    }

    /** The row the widget's list shows at position. */
    private View row(int widgetId, int position) {
        // getChildAt counts the laid-out children, so position matches the adapter position only
        // while the list sits at its top inside the 800-pixel height.
        return ((ListView) widgets.getViewFor(widgetId).findViewById(R.id.list_view)).getChildAt(position);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void quickActionWidgetOpensTheAppAndAddsByTextAndVoice() throws Exception {
        // createWidget returns the new widget's id, and getViewFor gives the views the provider
        // applied to it.
        View widget = widgets.getViewFor(widgets.createWidget(WelteMexAppWidgetProvider.class, R.layout.widget_layout));
        assertEquals(MainActivity.class.getName(), tap(widget, R.id.widget_logo).getComponent().getClassName());
        Intent search = tap(widget, R.id.widget_search);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search button asks the search screen to open with search already active.
        assertTrue(search.getBooleanExtra(SearchActivity.ACTIVATE_SEARCH, false));

        // The text-add button starts the inbox screen with the create dialog showing; "Buy milk"
        // is typed and created.
        InboxActivity textAdd = open(InboxActivity.class, tap(widget, R.id.widget_add_text));
        create(textAdd, "Buy milk");

        // A speech recognizer is installed; the voice button's dialog starts it and takes its words.
        ResolveInfo recognizer = new ResolveInfo();
        // Without a resolvable recognizer activity, the voice button would have nothing to start.
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        InboxActivity voiceAdd = open(InboxActivity.class, tap(widget, R.id.widget_add_voice));
        Intent listen = shadowOf(voiceAdd).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        // Two candidates are returned; the stored task is "Call mom", the first candidate with a
        // capital letter, and the second is not used.
        shadowOf(voiceAdd).receiveResult(listen, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("call mom", "call tom"))));
        idle();
        create(voiceAdd, null);

        // Pushes the locally created tasks to the store, where both must sit in the account's
        // inbox.
        ServerClients.runQueuedWork();
        for (String task : new String[]{"Buy milk", "Call mom"}) {
            JsonObject stored = serverItem(task);
            assertNotNull(task, stored);
            assertEquals(inbox, stored.get("queueKey").getAsString());
        }
    }

    @Test
    public void bookmarkWidgetStoresTheChosenQueueAndOpensIt() throws Exception {
        // The two queues live in category "Work"; the sync that follows brings them to the device.
        List<String> queues = serverQueues("Errands", "Garden");
        assertEquals("success", ServerClients.sync(account.email, false, true));
        int id = widgets.createWidget(BookmarkWidgetProvider.class, R.layout.widget_layout_bookmark);

        // A list type with nothing in it: the screen asks for a list and stays.
        BookmarkConfigActivity config = configure(BookmarkConfigActivity.class, id);
        // The team-queues type is chosen while the account has no team queues, so Finished has
        // nothing to save.
        select(config.typeSpinner, config.typeList.indexOf(BaseConfigActivity.TYPE_TEAM_QUEUES));
        assertEquals(View.VISIBLE, config.teamQueuesContainer.getVisibility());
        config.mFinishedButton.performClick();
        assertEquals(app.getString(R.string.bookmark_no_queue), ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());

        select(config.typeSpinner, config.typeList.indexOf(BaseConfigActivity.TYPE_MY_QUEUES));
        // Only the two new queues are listed, in upload order, so position 1 is "Garden".
        assertEquals(2, config.queuesAdapter.getCount());
        select(config.queuesSpinner, 1);
        config.mFinishedButton.performClick();
        assertTrue(config.isFinishing());
        // The result carries the widget id back, which is how the host learns the configuration is
        // done.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The bookmark prefs are keyed by widget id: account email, type name and queue key.
        assertEquals(account.email, WidgetPrefs.getBookmarkAccount(app, id));
        assertEquals("My Queues", WidgetPrefs.getBookmarkType(app, id));
        assertEquals(queues.get(1), WidgetPrefs.getBookmarkKey(app, id));

        View widget = widgets.getViewFor(id);
        assertNotNull(widget.findViewById(R.id.box));
        // The major title shows the queue name and the minor title its category name.
        assertEquals("Garden", text(widget, R.id.major_title));
        assertEquals("Work", text(widget, R.id.minor_title));
        Intent click = tap(widget, R.id.bookmark_container);
        assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
        // The main screen forwards to the queue screen with the bookmarked queue key in
        // "selectedQueue".
        open(MainActivity.class, click);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MyQueuesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(queues.get(1), opened.getStringExtra("selectedQueue"));
    }

    @Test
    public void listWidgetShowsItsQueueWithTheCountInItsTitle() throws Exception {
        // Two tasks in the inbox, in this order.
        serverTasks(inbox, "Buy milk", "Call mom");
        int id = widgets.createWidget(ListWidgetProvider.class, R.layout.widget_layout_list);
        ListConfigActivity config = configure(ListConfigActivity.class, id);
        // The inbox type needs no queue choice, and it is saved under the type name "Inbox".
        select(config.typeSpinner, config.typeList.indexOf(BaseConfigActivity.TYPE_INBOX));
        config.mFinishedButton.performClick();
        assertTrue(config.isFinishing());
        assertEquals("Inbox", WidgetPrefs.getBookmarkType(app, id));

        RemoteViewsService.RemoteViewsFactory rows = bindList(id);
        assertEquals(2, rows.getCount());
        View first = row(id, 0);
        View second = row(id, 1);
        assertEquals("Buy milk", text(first, R.id.item_description));
        // The count field holds the 1-based row number, so the second row shows "2".
        assertEquals("1", text(first, R.id.item_count));
        // RemoteViews skips a view the layout lacks: the row has every view the service binds.
        for (int bound : new int[] {R.id.item_box, R.id.item_dueDate, R.id.item_subtasks}) assertNotNull(first.findViewById(bound));
        assertEquals("Call mom", text(second, R.id.item_description));
        assertEquals("2", text(second, R.id.item_count));
        // The count broadcast reached the receiver, which wrote it into the title.
        assertEquals("Inbox   2", text(widgets.getViewFor(id), R.id.list_title));
    }

    @Test
    public void listWidgetRefreshesOnTheDailyAlarm() throws Exception {
        serverTasks(inbox, "Buy milk");
        int id = widgets.createWidget(ListWidgetProvider.class, R.layout.widget_layout_list);
        // The bookmark is written straight into the prefs, skipping the configuration screen;
        // updateWidget then applies the views and records the service intent that bindList needs.
        WidgetPrefs.setBookmarkAccount(app, id, account.email);
        WidgetPrefs.setBookmarkType(app, id, "Inbox");
        WidgetPrefs.setBookmarkKey(app, id, inbox);
        ListWidgetReceiver.updateWidget(app, AppWidgetManager.getInstance(app), id);
        RemoteViewsService.RemoteViewsFactory rows = bindList(id);
        assertEquals(1, rows.getCount());

        // The second task reaches local storage, but the bound factory still reports one row until
        // something refreshes it.
        serverTasks(inbox, "Call mom");
        ListWidgetReceiver.scheduleWidgetAlarm(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getNextScheduledAlarm();
        // The receiver schedules a repeating alarm with a period of one day.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        // Sending the alarm's PendingIntent runs what the alarm would run, which reloads the list
        // to two rows and writes the new count into the title.
        daily.operation.send();
        idle();
        assertEquals(2, rows.getCount());
        assertEquals("Inbox   2", text(widgets.getViewFor(id), R.id.list_title));
    }

    @Test
    public void savedSearchWidgetListsTheServersMatchesOrSaysItNeedsTheNetwork() throws Exception {
        // Of the three tasks, "Buy milk" and "Milk the cow" contain "milk" ignoring case; "Call
        // mom" does not.
        serverTasks(inbox, "Buy milk", "Call mom", "Milk the cow");
        // The smart queue is seeded straight into the store and synced down; sorting "0name"
        // orders the matches by name, which puts "Buy milk" first.
        JsonObject search = new JsonObject();
        search.addProperty("name", "Milk");
        search.addProperty("type", "search");
        search.addProperty("searchQuery", "milk");
        search.addProperty("className", "gq-queue-bkgnd-3");
        search.addProperty("order", 1);
        search.addProperty("grouping", "");
        search.addProperty("sorting", "0name");
        store.seed("smartQueues", account, search);
        assertEquals("success", ServerClients.sync(account.email, false, true));

        int id = widgets.createWidget(ListWidgetProvider.class, R.layout.widget_layout_list);
        ListConfigActivity config = configure(ListConfigActivity.class, id);
        select(config.typeSpinner, config.typeList.indexOf(BaseConfigActivity.TYPE_SMART_QUEUES));
        // The smart-queue list loads on its own, after the other lists, so it is awaited
        // separately.
        waitFor("smart queues load", () -> config.smartQueuesAdapter.getCount() == 1);
        config.mFinishedButton.performClick();
        // A smart queue of type "search" is stored as a saved search.
        assertEquals("Saved Search", WidgetPrefs.getBookmarkType(app, id));

        RemoteViewsService.RemoteViewsFactory rows = bindList(id);
        // Both matches are listed by name, and the title gets the count just as a queue title
        // does.
        assertEquals(2, rows.getCount());
        assertEquals("Buy milk", text(row(id, 0), R.id.item_description));
        assertEquals("Milk the cow", text(row(id, 1), R.id.item_description));
        assertEquals("Milk   2", text(widgets.getViewFor(id), R.id.list_title));

        // No network: every connection goes to a proxy nobody listens on.
        System.setProperty("https.proxyHost", "127.0.0.1");
        // The properties only redirect connections opened while the refresh runs; the finally
        // block clears them even if the refresh throws, so later server calls in the same JVM are
        // not redirected.
        System.setProperty("https.proxyPort", "9");
        try {
            rows.onDataSetChanged();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        idle();
        // With the search unreachable, the list is empty and hidden, a message takes its place,
        // and the title drops its count.
        assertEquals(0, rows.getCount());
        View widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.list_saved_search).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.list_view).getVisibility());
        assertTrue(text(widget, R.id.list_saved_search).startsWith("Network connection required"));
        assertEquals("Milk", text(widget, R.id.list_title));
    }

    @Test
    public void addButtonCreatesATaskInTheWidgetsQueue() throws Exception {
        // The queue exists only on the server until this sync brings it down.
        String errands = serverQueues("Errands").get(0);
        assertEquals("success", ServerClients.sync(account.email, false, true));
        int id = widgets.createWidget(ListWidgetProvider.class, R.layout.widget_layout_list);
        WidgetPrefs.setBookmarkAccount(app, id, account.email);
        WidgetPrefs.setBookmarkType(app, id, "My Queues");
        WidgetPrefs.setBookmarkKey(app, id, errands);
        // The update gives the widget its "+" button intent, which carries the bookmarked queue.
        ListWidgetReceiver.updateWidget(app, AppWidgetManager.getInstance(app), id);

        // The "+" button starts the create-task screen, which shows its dialog right away.
        CreateTaskActivity add = open(CreateTaskActivity.class, tap(widgets.getViewFor(id), R.id.list_add_task));
        AlertDialog dialog = (AlertDialog) createTaskDialog(add).getDialog();
        assertTrue(dialog.isShowing());
        create(add, "Paint the fence");
        // After Create the screen finishes, and the save completes in the background, so the local
        // row is polled for.
        assertTrue(add.isFinishing());
        waitFor("the task is stored", () -> localTask("Paint the fence", errands, 0));

        ServerClients.runQueuedWork();
        // The task reaches the store in the widget's queue, not in the inbox.
        assertEquals(errands, serverItem("Paint the fence").get("queueKey").getAsString());
    }

    @Test
    public void tappedRowOpensTheTaskWhereItIsCompleted() throws Exception {
        // The account completes top-level tasks in one step (with "none" a tap crosses them out).
        account.settings.addProperty("oneStep", "top");
        // The setting is changed before this sync, so the device picks it up along with the tasks.
        serverTasks(inbox, "Buy milk", "Call mom");
        int id = widgets.createWidget(ListWidgetProvider.class, R.layout.widget_layout_list);
        WidgetPrefs.setBookmarkAccount(app, id, account.email);
        WidgetPrefs.setBookmarkType(app, id, "Inbox");
        WidgetPrefs.setBookmarkKey(app, id, inbox);
        ListWidgetReceiver.updateWidget(app, AppWidgetManager.getInstance(app), id);
        RemoteViewsService.RemoteViewsFactory rows = bindList(id);

        // The list's item click sends its template filled in by the tapped row.
        ListView list = widgets.getViewFor(id).findViewById(R.id.list_view);
        // Clicks the second row at position 1, id 1; the list's click template, filled in by that
        // row, starts the item screen.
        list.performItemClick(row(id, 1), 1, 1);
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ItemDialogActivity.class.getName(), opened.getComponent().getClassName());
        ItemDialogActivity dialog = open(ItemDialogActivity.class, opened);
        // The counter gives the tapped position within the widget's list: the second of two.
        assertEquals("2 of 2", text(dialog, R.id.itemDetails_counter));
        // The pager's page is created after the screen opens, so its description view is awaited.
        waitFor("the task's page", () -> dialog.findViewById(R.id.itemDetails_description) != null);
        assertEquals("Call mom", findShownDescription(dialog));

        // With one-step completion for top-level tasks, the checkbox completes the task; only
        // "Call mom" may end up completed, locally and on the store.
        clickShownCheckbox(dialog);
        waitFor("the task is completed", () -> localTask("Call mom", inbox, 1));
        ServerClients.runQueuedWork();
        assertTrue(serverItem("Call mom").get("completed").getAsBoolean());
        assertFalse(serverItem("Buy milk").get("completed").getAsBoolean());
    }

    /**
     * The widget's rows per source type, beyond the selection ModelUtils makes: queue lists number
     * their rows; tag lists (like smart queues and saved searches) sort and group by the
     * bookmark's settings, a header row opening each group.
     */
    @Test
    public void rowsAreNumberedForQueuesAndGroupedForTags() throws Exception {
        // Queues "Errands" and "Garden"; the second field of each task below is an index into this
        // list.
        List<String> queues = serverQueues("Errands", "Garden");
        JsonArray changes = new JsonArray();
        // "Post letter" goes to Errands; the other three go to Garden, in this order; all carry
        // the tag "home".
        String[][] tasks = {{"Weed beds", "1"}, {"Buy seeds", "1"}, {"Post letter", "0"}, {"Fix gate", "1"}};
        for (String[] t : tasks) {
            changes.add(change("Queue", queues.get(Integer.parseInt(t[1])), "newItem",
                    value("tempKey", account.key + "-" + t[0], "description", t[0], "tags", "[\"home\"]")));
        }
        store.upload(account, changes);
        assertEquals("success", ServerClients.sync(account.email, false, true));

        int garden = widgets.createWidget(ListWidgetProvider.class, R.layout.widget_layout_list);
        int home = widgets.createWidget(ListWidgetProvider.class, R.layout.widget_layout_list);
        // Each row holds widget id, type, key, grouping and sorting; the Garden bookmark leaves
        // grouping and sorting empty, and the tag bookmark groups by queue and sorts by name.
        Object[][] bookmarks = {{garden, "My Queues", queues.get(1), "", ""}, {home, "Tags", "home", "0queue", "0name"}};
        for (Object[] b : bookmarks) {
            int id = (Integer) b[0];
            WidgetPrefs.setBookmarkAccount(app, id, account.email);
            WidgetPrefs.setBookmarkType(app, id, (String) b[1]);
            WidgetPrefs.setBookmarkKey(app, id, (String) b[2]);
            WidgetPrefs.setBookmarkGrouping(app, id, (String) b[3]);
            WidgetPrefs.setBookmarkSorting(app, id, (String) b[4]);
            ListWidgetReceiver.updateWidget(app, AppWidgetManager.getInstance(app), id);
        }

        // Queue order, numbered, no headers.
        RemoteViewsService.RemoteViewsFactory gardenRows = bindList(garden);
        // The Garden rows keep upload order and are numbered 1 to 3, with no header view in any of
        // them.
        assertEquals(3, gardenRows.getCount());
        String[] inQueue = {"Weed beds", "Buy seeds", "Fix gate"};
        for (int i = 0; i < inQueue.length; i++) {
            assertEquals(inQueue[i], text(row(garden, i), R.id.item_description));
            assertEquals(String.valueOf(i + 1), text(row(garden, i), R.id.item_count));
            assertNull(row(garden, i).findViewById(R.id.category_name));
        }

        // By queue, then by name; a header where the queue changes.
        RemoteViewsService.RemoteViewsFactory homeRows = bindList(home);
        // All four tagged tasks appear: Errands first, then Garden sorted by name (Buy seeds, Fix
        // gate, Weed beds). A header names category and queue on the first row of each group, and
        // tag rows leave the count empty.
        assertEquals(4, homeRows.getCount());
        String[][] grouped = {{"Post letter", "Work :: Errands"}, {"Buy seeds", "Work :: Garden"}, {"Fix gate", null}, {"Weed beds", null}};
        for (int i = 0; i < grouped.length; i++) {
            View r = row(home, i);
            assertEquals(grouped[i][0], text(r, R.id.item_description));
            assertEquals("", text(r, R.id.item_count));
            if (grouped[i][1] == null) {
                assertNull(r.findViewById(R.id.category_name));
            } else {
                assertEquals(grouped[i][1], text(r, R.id.category_name));
            }
        }
    }

    /**
     * The same reading as the view helper, but from an activity's window.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The description on the pager's current page. */
    private static String findShownDescription(ItemDialogActivity dialog) {
        // Reads from the current page, since the pager also holds neighbouring pages with their
        // own description views.
        return ((TextView) currentPage(dialog).findViewById(R.id.itemDetails_description)).getText().toString();
    }

    private static void clickShownCheckbox(ItemDialogActivity dialog) {
        // Idling lets the click's completion run before the caller polls for it.
        currentPage(dialog).findViewById(R.id.itemDetails_checkbox).performClick();
        idle();
    }

    private static View currentPage(ItemDialogActivity dialog) {
        // Asks the adapter for the fragment at the pager's current position; its view is null
        // until the page has been created.
        Fragment page = (Fragment) dialog.pagerAdapter.instantiateItem(dialog.pager, dialog.pager.getCurrentItem());
        return page.getView();
    }
}
