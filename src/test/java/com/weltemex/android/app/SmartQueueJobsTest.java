/*
 * Drives the smart-queue screens end to end under Robolectric against the test server store. Each
 * test seeds accounts, items and smart queues on the server with the ServerClients helpers, signs
 * in and syncs them down, and only then builds SmartQueuesActivity or AssignmentsActivity, so the
 * activity reads what the sync stored. The helpers poll with await rather than asserting at once
 * on lists that may still be loading, and shown sorts item names so expected lists can be written
 * alphabetically. Changes made on screen are checked through syncUntil with a condition on the
 * server row.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.await;
import static com.weltemex.android.app.JobsFixture.awaitFragment;
import static com.weltemex.android.app.JobsFixture.click;
import static com.weltemex.android.app.JobsFixture.column;
import static com.weltemex.android.app.JobsFixture.contextItem;
import static com.weltemex.android.app.JobsFixture.email;
import static com.weltemex.android.app.JobsFixture.fragment;
import static com.weltemex.android.app.JobsFixture.idle;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.inboxKey;
import static com.weltemex.server.ServerClients.paidAccount;
import static com.weltemex.server.ServerClients.row;
import static com.weltemex.server.ServerClients.seedItem;
import static com.weltemex.server.ServerClients.signInAndSync;
import static com.weltemex.server.ServerClients.store;
import static com.weltemex.server.ServerClients.syncUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltemex.android.app.dialogs.DeleteSmartQueueDialog;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Smart queues: opening one with its filters applied, saved searches the server
 * evaluates, renaming, recolouring, deleting and reordering smart queues, and the Assignments
 * panel. Smart queues come only from the server, so they are seeded there.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartQueueJobsTest {

    /**
     * Runs before every test, ahead of any seeding or sign-in, so each test starts the fixture's
     * providers afresh.
     */
    @Before
    public void setUp() {
        startProviders();
    }

    /** A filter as the server stores it: the JSON text of {query, type, value}. */
    static String filter(String type, String value, String query) {
        // row takes names and values in turn; e.g. filter("tag", "home", "tag = home") yields an
        // object whose type is tag, value home and query "tag = home", and the smart queue stores
        // its JSON text, not the object.
        JsonObject f = row("type", type, "value", value, "query", query);
        return f.toString();
    }

    /**
     * The class name follows the order, so order 2 gets gq-queue-bkgnd-2, and notes are always
     * empty. Filters arrive as JSON texts from filter, are gathered into an array of strings, and
     * that array is stored again as text; a search-type queue passes no filters and puts its words
     * in searchQuery.
     */
    static String seedSmartQueue(Store.Account account, String name, int order, String type, String tagJoinType,
            String searchQuery, String... filters) {
        JsonArray list = new JsonArray();
        for (String f : filters) {
            // Adding the text, not a parsed object, keeps each filter a string element inside the
            // stored array.
            list.add(f);
        }
        JsonObject smartQueue = row("name", name, "order", order, "className", "gq-queue-bkgnd-" + order, "notes", "",
                "type", type, "tagJoinType", tagJoinType, "filters", list.toString(), "searchQuery", searchQuery);
        // seed returns the stored row; its key is what onSmartQueueSelected and store.row look the
        // queue up by.
        return store().seed("smartQueues", account, smartQueue).get("key").getAsString();
    }

    static List<String> shown(ItemListFragment items) {
        // column may give null while the adapter has no data; null is passed through so a waiting
        // caller keeps polling instead of failing.
        List<String> shown = column(items.getListAdapter(), "item_description");
        return shown == null ? null : sorted(shown);
    }

    static List<String> sorted(List<String> list) {
        // Sorts a copy, so the list passed in keeps its order; an empty list comes back empty.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    static SmartQueueListFragment smartQueues(SmartQueuesActivity activity, int rows) {
        // Waits for the list fragment, then until its name column has exactly rows entries; column
        // is read twice because the first read may be null.
        SmartQueueListFragment list = awaitFragment(activity, SmartQueueListFragment.class);
        await("smart queues", () -> column(list.getListAdapter(), "name") != null
                && column(list.getListAdapter(), "name").size() == rows);
        return list;
    }

    /** The item list opened for a smart queue, once it shows the expected tasks. */
    static ItemListFragment awaitItems(SmartQueuesActivity activity, List<String> expected) {
        // The fragment is looked up on every poll, as it may not exist yet or may be replaced, and
        // the match is against sorted names, so expected must be alphabetical, e.g. Report then
        // Slides, not Slides then Report.
        await("the smart queue's tasks " + expected, () -> {
            ItemListFragment items = fragment(activity, ItemListFragment.class);
            return items != null && expected.equals(shown(items));
        });
        // Looked up again so the caller gets the fragment that matched, not one fetched before the
        // wait.
        return fragment(activity, ItemListFragment.class);
    }

    @Test
    public void aSmartQueueOpensWithTheTasksItsFiltersSelect() throws Exception {
        // Report has work, Slides has home and work, Call mom has home; the Work queue should
        // therefore show Report and Slides.
        Store.Account account = paidAccount(email("panel"), "pro");
        String inbox = inboxKey(account);
        seedItem(account, inbox, "Report", "[\"work\"]");
        seedItem(account, inbox, "Slides", "[\"home\",\"work\"]");
        seedItem(account, inbox, "Call mom", "[\"home\"]");
        seedSmartQueue(account, "Home", 1, "filter", "AND", "", filter("tag", "home", "tag = home"));
        seedSmartQueue(account, "Work", 2, "filter", "AND", "", filter("tag", "work", "tag = work"));
        signInAndSync(account.email);

        SmartQueuesActivity activity = Robolectric.buildActivity(SmartQueuesActivity.class).setup().get();
        // the account's Assignments smart queue belongs to the Assignments panel, not this list
        SmartQueueListFragment list = smartQueues(activity, 2);
        // Names are compared unsorted here, so this also checks the list follows the order values
        // 1 and 2.
        assertEquals(Arrays.asList("Home", "Work"), column(list.getListAdapter(), "name"));
        // Position 1 is Work, the second row.
        click(list.getListView(), 1);

        ItemListFragment items = awaitItems(activity, Arrays.asList("Report", "Slides"));
        // The header shows the smart queue's name, not its filter.
        assertEquals("Work", items.headerName.getText().toString());
    }

    /**
     * Gives noon on the day offset days from today as server date text, e.g. day(1) is tomorrow at
     * 12:00:00; Locale.US keeps the digits plain whatever the default locale, and the time part is
     * literal text in the pattern.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd 12:00:00", Locale.US).format(c.getTime());
    }

    @Test
    public void eachFilterTypeSelectsItsTasks() throws Exception {
        Store store = store();
        Store.Account me = paidAccount(email("panel"), "business");
        // The teammate's expiration is in epoch seconds, a day (86400 seconds) from now.
        Store.Account other = store.addAccount("teammate@jobs.example", "business", System.currentTimeMillis() / 1000 + 86400);
        String inbox = inboxKey(me);
        // The Work category holds me's Office queue; the Design team is owned by the teammate and
        // me joins it as a collaborator, so its Design work queue and items reach me through the
        // team.
        String category = store.seed("categories", me, row("name", "Work", "order", 1)).get("key").getAsString();
        String office = store.seed("queues", null, row("name", "Office", "order", 1, "categoryKey", category,
                "className", "gq-queue-bkgnd-1", "notes", "", "ownerAcctKey", me.key, "ownerEmail", me.email,
                "inbox", false)).get("key").getAsString();
        String team = store.seed("teams", null, row("name", "Design", "dateCreated", "2024-01-01 10:00:00",
                "ownerAcctKey", other.key, "tagsLocked", false)).get("key").getAsString();
        store.seed("accountTeams", me, row("teamKey", team, "access", "collaborator", "order", 1,
                "dateCreated", "2024-01-01 10:00:00"));
        String design = store.seed("queues", null, row("name", "Design work", "order", 1, "teamKey", team,
                "className", "gq-queue-bkgnd-1", "notes", "", "ownerAcctKey", other.key, "ownerEmail", other.email,
                "inbox", false)).get("key").getAsString();

        // Call mom is due tomorrow and Pay rent in ten days, so a due > 5 filter holds only Pay
        // rent; Slide notes is a subtask of Slides; Logo and Banner belong to the teammate in the
        // team queue.
        seedItem(me, inbox, "Call mom", "[\"home\"]", "dueDate", day(1));
        seedItem(me, inbox, "Pay rent", "[]", "dueDate", day(10));
        seedItem(me, office, "Report", "[\"work\"]");
        String slides = seedItem(me, office, "Slides", "[\"home\",\"work\"]");
        seedItem(me, office, "Slide notes", "[]", "parentItemKey", slides);
        String logo = seedItem(other, design, "Logo", "[\"work\"]", "teamKey", team);
        String banner = seedItem(other, design, "Banner", "[]", "teamKey", team);
        // Logo is assigned to me and Banner to the teammate, both by the teammate; so own+assigned
        // adds Logo to me's own five tasks, and assign = anyone gives both.
        for (Object[] a : new Object[][]{{logo, me}, {banner, other}}) {
            Store.Account assignee = (Store.Account) a[1];
            store.seed("assignments", null, row("itemKey", a[0], "email", assignee.email, "assigneeAcctKey", assignee.key,
                    "ownerAcctKey", other.key, "ownerEmail", other.email, "comment", "", "completed", false,
                    "dateCompleted", ""));
        }

        // Maps each smart queue's key to its expected sorted tasks; LinkedHashMap keeps seeding
        // order, which is also the order the queues are opened in below.
        Map<String, List<String>> expected = new LinkedHashMap<>();
        expected.put(seedSmartQueue(me, "next", 1, "filter", "AND", "", filter("next", "1", "next = 1")),
                Arrays.asList("Call mom", "Logo", "Report"));
        expected.put(seedSmartQueue(me, "queue", 2, "filter", "AND", "", filter("sourceQueue", office, "queue = Office")),
                Arrays.asList("Report", "Slide notes", "Slides"));
        expected.put(seedSmartQueue(me, "category", 3, "filter", "AND", "", filter("sourceCategory", category, "category = Work")),
                Arrays.asList("Report", "Slide notes", "Slides"));
        expected.put(seedSmartQueue(me, "team", 4, "filter", "AND", "", filter("sourceTeam", team, "team = Design")),
                Arrays.asList("Banner", "Logo"));
        expected.put(seedSmartQueue(me, "own", 5, "filter", "AND", "", filter("sourceOwn", "", "source = own")),
                Arrays.asList("Call mom", "Pay rent", "Report", "Slide notes", "Slides"));
        expected.put(seedSmartQueue(me, "own+assigned", 6, "filter", "AND", "", filter("sourceOwnAssign", "", "source = ownAssign")),
                Arrays.asList("Call mom", "Logo", "Pay rent", "Report", "Slide notes", "Slides"));
        expected.put(seedSmartQueue(me, "due later", 7, "filter", "AND", "", filter("date", "5", "due > 5")),
                Arrays.asList("Pay rent"));
        expected.put(seedSmartQueue(me, "assigned", 8, "filter", "AND", "", filter("assign", "anyone", "assign = anyone")),
                Arrays.asList("Banner", "Logo"));
        expected.put(seedSmartQueue(me, "assigned to", 9, "filter", "AND", "", filter("assign", other.email, "assign = x")),
                Arrays.asList("Banner"));
        // AND needs both tags, which only Slides has; OR takes either tag, giving Call mom, Logo,
        // Report and Slides.
        expected.put(seedSmartQueue(me, "both tags", 10, "filter", "AND", "",
                filter("tag", "home", "tag = home"), filter("tag", "work", "tag = work")), Arrays.asList("Slides"));
        expected.put(seedSmartQueue(me, "either tag", 11, "filter", "OR", "",
                filter("tag", "home", "tag = home"), filter("tag", "work", "tag = work")),
                Arrays.asList("Call mom", "Logo", "Report", "Slides"));
        // With OR-AND the expected rows are Pay rent, matched by the date filter, and Slides, the
        // one task with both tags; Call mom, with home alone, is left out.
        expected.put(seedSmartQueue(me, "date or tags", 12, "filter", "OR-AND", "", filter("date", "5", "due > 5"),
                filter("tag", "home", "tag = home"), filter("tag", "work", "tag = work")), Arrays.asList("Pay rent", "Slides"));
        // withoutTags has no filters and expects the three tasks seeded with an empty tag list.
        expected.put(seedSmartQueue(me, "untagged", 13, "filter", "withoutTags", ""),
                Arrays.asList("Banner", "Pay rent", "Slide notes"));
        signInAndSync(me.email);

        SmartQueuesActivity activity = Robolectric.buildActivity(SmartQueuesActivity.class).setup().get();
        // Waits until all 13 smart queues are listed before opening any.
        smartQueues(activity, expected.size());
        for (Map.Entry<String, List<String>> e : expected.entrySet()) {
            // Opens each queue by key through the activity's callback rather than by list
            // position.
            activity.onSmartQueueSelected(e.getKey(), "filter");
            // Waits for the fragment of this key first: the queue and category lists expect the
            // same three tasks, so without it the previous queue's list could satisfy awaitItems.
            await("the list of " + e.getKey(), () -> fragment(activity, ItemListFragment.class) != null
                    && e.getKey().equals(fragment(activity, ItemListFragment.class).containerKey));
            awaitItems(activity, e.getValue());
        }
    }

    @Test
    public void aSavedSearchIsEvaluatedByTheServerAndNeedsTheNetwork() throws Exception {
        Store.Account account = paidAccount(email("panel"), "pro");
        String inbox = inboxKey(account);
        seedItem(account, inbox, "Buy milk", "[]");
        seedItem(account, inbox, "Shake", "[\"milk\"]");
        seedItem(account, inbox, "Bread", "[]");
        // A search-type queue with no filters; the search text milk is expected to match Buy milk
        // by name and Shake by its tag, but not Bread.
        seedSmartQueue(account, "Milk", 1, "search", "AND", "milk");
        signInAndSync(account.email);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline half.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();

        // With no active network, opening the saved search must show the message instead of tasks.
        shadowOf(cm).setActiveNetworkInfo(null);
        SmartQueuesActivity activity = Robolectric.buildActivity(SmartQueuesActivity.class).setup().get();
        click(smartQueues(activity, 1).getListView(), 0);
        ItemListFragment offline = awaitFragment(activity, ItemListFragment.class);
        await("the offline message", () -> offline.savedSearchMessageView.getVisibility() == View.VISIBLE);
        assertEquals("Network connection required to view Saved Searches.",
                ((TextView) offline.savedSearchMessageView).getText().toString());
        // The item list itself is hidden while offline.
        assertEquals(View.GONE, offline.itemContainer.getVisibility());

        // With the network back, the test goes back to the list and reopens the queue so its tasks
        // are asked for again.
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        click(smartQueues(activity, 1).getListView(), 0);
        ItemListFragment items = awaitItems(activity, Arrays.asList("Buy milk", "Shake"));
        // The offline message is gone once results show.
        assertEquals(View.GONE, items.savedSearchMessageView.getVisibility());
        assertEquals("Milk", items.headerName.getText().toString());
    }

    @Test
    public void aSmartQueueIsRenamedAndRecoloured() throws Exception {
        Store store = store();
        Store.Account account = paidAccount(email("panel"), "pro");
        seedSmartQueue(account, "Home", 1, "filter", "AND", "", filter("tag", "home", "tag = home"));
        String work = seedSmartQueue(account, "Work", 2, "filter", "AND", "", filter("tag", "work", "tag = work"));
        signInAndSync(account.email);
        SmartQueuesActivity activity = Robolectric.buildActivity(SmartQueuesActivity.class).setup().get();
        SmartQueueListFragment list = smartQueues(activity, 2);

        // Position 1 is Work; the edit item starts EditSmartQueueActivity, which is built from the
        // intent the list activity started.
        list.onContextItemSelected(contextItem(R.id.edit_smart_queue, list.getListView(), 1));
        EditSmartQueueActivity editor = Robolectric.buildActivity(EditSmartQueueActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Work", editor.nameText.getText().toString());
        editor.nameText.setText("Office");
        // Selects the colour by its class name's index in the editor's list, so the test does not
        // hang on the spinner's order.
        editor.classSpinner.setSelection(editor.queueClasses.indexOf("gq-queue-bkgnd-9"));
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Saving finishes the editor at once.
        assertTrue(editor.isFinishing());

        // The list updates locally before the server is checked.
        await("the new name", () -> column(list.getListAdapter(), "name").equals(Arrays.asList("Home", "Office")));
        // Checks the server row by the key seedSmartQueue returned; the class name is asserted
        // only after the name has arrived.
        syncUntil("the change on the server", () -> store.row("smartQueues", work).get("name").getAsString().equals("Office"));
        assertEquals("gq-queue-bkgnd-9", store.row("smartQueues", work).get("className").getAsString());
    }

    @Test
    public void aSmartQueueIsDeletedAfterConfirming() throws Exception {
        Store store = store();
        Store.Account account = paidAccount(email("panel"), "pro");
        seedSmartQueue(account, "Home", 1, "filter", "AND", "", filter("tag", "home", "tag = home"));
        String work = seedSmartQueue(account, "Work", 2, "filter", "AND", "", filter("tag", "work", "tag = work"));
        signInAndSync(account.email);
        SmartQueuesActivity activity = Robolectric.buildActivity(SmartQueuesActivity.class).setup().get();
        SmartQueueListFragment list = smartQueues(activity, 2);

        // The delete item asks first; idle lets the confirmation dialog fragment be shown before
        // its button is pressed.
        list.onContextItemSelected(contextItem(R.id.delete_smart_queue, list.getListView(), 1));
        idle();
        ((AlertDialog) awaitFragment(activity, DeleteSmartQueueDialog.class).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The list drops Work locally; store.row returning null means the server row is gone.
        await("the list without it", () -> column(list.getListAdapter(), "name").equals(Arrays.asList("Home")));
        syncUntil("the delete on the server", () -> store.row("smartQueues", work) == null);
    }

    @Test
    public void smartQueuesAreReorderedByDragging() throws Exception {
        Store store = store();
        Store.Account account = paidAccount(email("panel"), "pro");
        String[] keys = {
                seedSmartQueue(account, "Home", 1, "filter", "AND", "", filter("tag", "home", "tag = home")),
                seedSmartQueue(account, "Work", 2, "filter", "AND", "", filter("tag", "work", "tag = work")),
                seedSmartQueue(account, "Later", 3, "filter", "AND", "", filter("date", "5", "due > 5"))};
        signInAndSync(account.email);
        SmartQueuesActivity activity = Robolectric.buildActivity(SmartQueuesActivity.class).setup().get();
        SmartQueueListFragment list = smartQueues(activity, 3);

        // the last row dropped on top
        list.adapter.drop(2, 0);

        // Dropping Later (order 3) on top renumbers all three from 1: Later 1, Home 2, Work 3,
        // which the server rows must show once the first has synced.
        await("the new order", () -> column(list.getListAdapter(), "name").equals(Arrays.asList("Later", "Home", "Work")));
        syncUntil("the order on the server", () -> store.row("smartQueues", keys[2]).get("order").getAsInt() == 1);
        assertEquals(2, store.row("smartQueues", keys[0]).get("order").getAsInt());
        assertEquals(3, store.row("smartQueues", keys[1]).get("order").getAsInt());
    }

    @Test
    public void theAssignmentsPanelShowsOpenTasksAssignedToMe() throws Exception {
        Store store = store();
        Store.Account me = paidAccount(email("panel"), "pro");
        // Expiration is in epoch seconds, here a day ahead.
        Store.Account boss = store.addAccount("boss@jobs.example", "pro", System.currentTimeMillis() / 1000 + 86400);
        String bossInbox = inboxKey(boss);
        String[] items = {seedItem(boss, bossInbox, "Write memo", "[]"), seedItem(boss, bossInbox, "Book room", "[]"),
                seedItem(boss, bossInbox, "Order lunch", "[]"), seedItem(boss, bossInbox, "Boss only", "[]")};
        // Each pair is an item key and its completed flag.
        Object[][] assignments = {{items[0], false}, {items[1], false}, {items[2], true}};
        for (Object[] a : assignments) {
            store.seed("assignments", null, row("itemKey", a[0], "email", me.email, "assigneeAcctKey", me.key,
                    "ownerAcctKey", boss.key, "ownerEmail", boss.email, "comment", "", "completed", a[1],
                    "dateCompleted", ""));
        }
        seedItem(me, inboxKey(me), "My own", "[]");
        signInAndSync(me.email);

        AssignmentsActivity activity = Robolectric.buildActivity(AssignmentsActivity.class).setup().get();
        ItemListFragment list = awaitFragment(activity, ItemListFragment.class);
        await("assigned tasks", () -> Arrays.asList("Book room", "Write memo").equals(shown(list)));
        // The list is opened as the assignments container, not as a queue.
        assertEquals(ItemListFragment.ASSIGNMENTS_CONTAINER, list.containerType);
    }
}
