/*
 * Robolectric tests that seed server rows for a new account, sign it in and sync, then drive the
 * real screens: My Queues' category, queue and task lists, the Inbox panel, and every row of the
 * navigation drawer. Seeding happens inside the lambda given to signInAndDownload, so the rows
 * exist before the first sync brings them down. Each test then builds its activity and passes
 * loadedList the row count the list must reach before it reads rows. The drawer test walks a table
 * of row positions and checks either the intent a click started or what the Intercom client was
 * asked to present.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.click;
import static com.weltemex.android.app.JobsFixture.idle;
import static com.weltemex.android.app.JobsFixture.loadedList;
import static com.weltemex.android.app.JobsFixture.showsText;
import static com.weltemex.android.app.JobsFixture.signInAndDownload;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.android.app.JobsFixture.text;
import static com.weltemex.server.ServerClients.inboxKey;
import static com.weltemex.server.ServerClients.seed;
import static com.weltemex.server.ServerClients.seedCompletedItem;
import static com.weltemex.server.ServerClients.seedItem;
import static com.weltemex.server.ServerClients.seedQueue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.IntercomContent;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * My Queues and the Inbox as a user reaches them: rows the server holds come down with the first
 * sync and are browsed category → queues → a queue's tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class MyQueuesJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;

    @Before
    public void setUp() {
        store = ServerClients.store();
        // Providers are started before each test, so they are running before signInAndDownload
        // syncs and before any activity is built.
        startProviders();
    }

    @Test
    public void browseCategoriesThenQueuesThenAQueuesTasks() throws Exception {
        // An array lets the lambda, which may only capture effectively final locals, hand the
        // Errands queue key back out; only slot 0 is used.
        String[] keys = new String[2];
        signInAndDownload("browse@x.example", a -> {
            // Categories list by their order value, not by seeding: Home is seeded first with
            // order 2 and Work with order 1, so Work is expected at row 0.
            String home = seed("categories", a, "name", "Home", "order", 2);
            String work = seed("categories", a, "name", "Work", "order", 1);
            // The last argument is the queue's order: Errands (1) lists before Reports (2), and
            // with Garden going to Home, Work's queue count is 2.
            seedQueue(a, work, "Reports", 2);
            keys[0] = seedQueue(a, work, "Errands", 1);
            seedQueue(a, home, "Garden", 1);
            // Both tasks go in Errands with an empty tag list, which gives Errands the open count
            // 2 checked below.
            seedItem(a, keys[0], "Buy milk", "[]");
            seedItem(a, keys[0], "Post letter", "[]");
        });

        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        // The category list must reach two rows, Work and Home, before it is read.
        CategoryListFragment categories = loadedList(activity, CategoryListFragment.class, 2);
        ListView list = categories.getListView();
        assertEquals("Work", text(list, 0, R.id.name));
        assertEquals("2", text(list, 0, R.id.numQueues));
        assertEquals("Home", text(list, 1, R.id.name));

        // Clicking a category shows its queues in the same activity, so the queue list is looked
        // up by fragment class on that activity.
        click(list, 0);
        QueueListFragment queues = loadedList(activity, QueueListFragment.class, 2);
        // The header names the category that was opened.
        assertEquals("Work", queues.headerName.getText().toString());
        list = queues.getListView();
        assertEquals("Errands", text(list, 0, R.id.queue_name));
        assertEquals("2", text(list, 0, R.id.numOpen));
        assertEquals("Reports", text(list, 1, R.id.queue_name));

        // Row 0 is Errands by its order; the task list's containerKey argument must be the key
        // captured in keys[0].
        click(list, 0);
        ItemListFragment items = loadedList(activity, ItemListFragment.class, 2);
        assertEquals(keys[0], items.getArguments().getString("containerKey"));
        // Each row is checked through a view built by the adapter, so the assertion does not
        // depend on the list having been laid out.
        assertTrue(showsText(items.getListView().getAdapter().getView(0, null, items.getListView()), "Buy milk"));
        assertTrue(showsText(items.getListView().getAdapter().getView(1, null, items.getListView()), "Post letter"));
    }

    @Test
    public void inboxOpensWithItsTasksAndItsOpenCountInTheDrawer() throws Exception {
        // No queue is seeded because inboxKey finds the account's existing Inbox; the completed
        // task Filed is there so the list and the drawer count can be seen to leave it out, giving
        // 2 and not 3.
        Store.Account account = signInAndDownload("inbox@x.example", a -> {
            String inbox = inboxKey(a);
            seedItem(a, inbox, "Call Sam", "[]");
            seedItem(a, inbox, "Pay rent", "[]");
            seedCompletedItem(a, inbox, "Filed");
        });

        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment items = loadedList(activity, ItemListFragment.class, 2);
        // The activity's inboxKey must equal the key the server store gives for the same account,
        // and the inboxQueue argument tells the fragment it lists the Inbox.
        assertEquals(inboxKey(account), activity.inboxKey);
        assertTrue(items.getArguments().getBoolean("inboxQueue"));
        ListView list = items.getListView();
        assertTrue(showsText(list.getAdapter().getView(0, null, list), "Call Sam"));
        assertTrue(showsText(list.getAdapter().getView(1, null, list), "Pay rent"));

        // Drawer row 7 (the header is row 0) is the Inbox, checked, with its open count.
        ListView drawer = activity.navigationDrawer.drawerListView;
        assertEquals(PanelActivity.INBOX_INDEX, drawer.getCheckedItemPosition());
        // The same INBOX_INDEX indexes the adapter row whose rowText and rowNumOpen views are
        // read.
        assertEquals("Inbox", text(drawer, PanelActivity.INBOX_INDEX, R.id.rowText));
        assertEquals("2", text(drawer, PanelActivity.INBOX_INDEX, R.id.rowNumOpen));
    }

    /** Drawer row → the activity it opens ({panel class, on top of the current one}), or what Intercom shows. */
    private static final Object[][] DRAWER_ROWS = {
        {2, TeamQueuesActivity.class, false}, {3, SmartQueuesActivity.class, false},
        {4, FriendQueuesActivity.class, false}, {5, TagsActivity.class, false}, {7, InboxActivity.class, false},
        {8, AssignmentsActivity.class, false}, {9, TrashActivity.class, false}, {15, SearchActivity.class, false},
        {11, AccountActivity.class, true}, {12, SettingsActivity.class, true},
        {13, "help", null}, {14, "messenger", null},
        // My Queues is the panel shown; the separators open nothing.
        {1, null, null}, {6, null, null}, {10, null, null},
    };

    @Test
    public void drawerRowsOpenTheirPanels() throws Exception {
        // An account with no seeded rows is enough, since only the drawer is used.
        signInAndDownload("drawer@x.example", a -> { });
        MyQueuesActivity activity = Robolectric.buildActivity(MyQueuesActivity.class).setup().get();
        ListView drawer = activity.navigationDrawer.drawerListView;
        // My Queues opens with its own row checked, which is why row 1 is in the table as opening
        // nothing.
        assertEquals(PanelActivity.MY_QUEUES_INDEX, drawer.getCheckedItemPosition());

        for (Object[] row : DRAWER_ROWS) {
            int position = (Integer) row[0];
            // Clearing presented before each click keeps a row that presents nothing from passing
            // on what an earlier row presented.
            Intercom.client().presented = null;
            // The click passes a view freshly built for that row, with the position used as both
            // position and id.
            drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
            // Runs 200 ms of the main looper's posted work, so a launch posted with a delay within
            // that time has happened before the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // getNextStartedActivity takes the intent off Robolectric's queue, so each row sees
            // only what its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            String name = "row " + position;
            if (row[1] instanceof Class) {
                assertEquals(name, ((Class<?>) row[1]).getName(), started.getComponent().getClassName());
                // Panel rows must carry all three of new-task, clear-task and no-animation; rows
                // marked true (Account, Settings) open on top and must carry none of them. Masking
                // with panelFlags ignores any other flag.
                int panelFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
                assertEquals(name, (Boolean) row[2] ? 0 : panelFlags, started.getFlags() & panelFlags);
                // Only PanelActivity subclasses have a drawer and a panel index to check; the
                // others are judged by the intent alone.
                if (PanelActivity.class.isAssignableFrom((Class<?>) row[1])) {
                    // The panel opens with its own row checked in its drawer.
                    PanelActivity panel = (PanelActivity) Robolectric.buildActivity(((Class<?>) row[1]).asSubclass(PanelActivity.class), started).setup().get();
                    // Lets the panel's queued startup work finish before its index and checked row
                    // are read.
                    idle();
                    // A panel's index equals its drawer row: row 15 opens SearchActivity, which
                    // must report 15 and have row 15 checked.
                    assertEquals(name, position, panel.getPanelIndex());
                    assertEquals(name, position, panel.navigationDrawer.drawerListView.getCheckedItemPosition());
                }
            } else {
                // Rows without a class start no activity: help and messenger show through
                // Intercom, and My Queues and the separators show nothing, so presented stays
                // null.
                assertEquals(name, null, started);
                Object presented = Intercom.client().presented;
                if ("help".equals(row[1])) {
                    // Help must present help-center collections holding exactly the one id listed.
                    assertEquals(name, Arrays.asList("2994442"), ((IntercomContent.HelpCenterCollections) presented).ids);
                } else {
                    // Messenger must present the string "messenger"; for the rows with null it
                    // must still be null after the reset.
                    assertEquals(name, row[1], presented);
                }
            }
        }
    }
}
