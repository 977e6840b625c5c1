/*
 * Tests the friends and shared-queues panel, FriendQueuesActivity, with every friendship, queue
 * and item seeded in the server store and brought down by signInAndSync. Clicking a friend in
 * FriendshipListFragment opens SharedQueueListFragment, and clicking a shared queue opens an
 * ItemListFragment bound to the friend's queue. Each step waits through JobsFixture helpers such
 * as awaitFragment and waitForRows, because the lists fill asynchronously. Changes made in the
 * panel, such as an alias or an order, are checked in the store only after awaitTasks and
 * syncUntil have pushed them up. closeScreens runs after every test.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.await;
import static com.weltemex.android.app.JobsFixture.awaitFragment;
import static com.weltemex.android.app.JobsFixture.awaitTasks;
import static com.weltemex.android.app.JobsFixture.click;
import static com.weltemex.android.app.JobsFixture.closeScreens;
import static com.weltemex.android.app.JobsFixture.email;
import static com.weltemex.android.app.JobsFixture.itemList;
import static com.weltemex.android.app.JobsFixture.longPressAndChoose;
import static com.weltemex.android.app.JobsFixture.open;
import static com.weltemex.android.app.JobsFixture.openDetails;
import static com.weltemex.android.app.JobsFixture.showsText;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.paidAccount;
import static com.weltemex.server.ServerClients.seedFriendship;
import static com.weltemex.server.ServerClients.seedItem;
import static com.weltemex.server.ServerClients.seedQueue;
import static com.weltemex.server.ServerClients.seedSharedQueue;
import static com.weltemex.server.ServerClients.signInAndSync;
import static com.weltemex.server.ServerClients.store;
import static com.weltemex.server.ServerClients.syncUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs of the "Shared with me" panel: friendships and shared queues come only from
 * the server's sync; the friend's queues and tasks are the friend's own.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        startProviders();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the screens a test opened, so none of them carries over into the next test.
        closeScreens();
    }

    private static void waitForRows(ListView list, int rows) throws Exception {
        // Waits until the adapter reports the expected count and the ListView has laid out as many
        // child views, so getChildAt and click on those positions reach real rows.
        await(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows
                && list.getChildCount() == rows);
    }

    @Test
    public void browseFriendsToSharedQueuesToTasks() throws Exception {
        // Sam owns the queue and its item, while the friendship is seeded on my account; the true
        // argument to seedSharedQueue shares the queue with collaboration, which the last
        // assertion reads as editingAllowed.
        Store.Account sam = paidAccount(email("sam"), "full");
        Store.Account me = paidAccount(email("me"), "full");
        String queue = seedQueue(sam, null, "Garden", 1);
        seedItem(sam, queue, "Cut hedge", "[]", "position", "000000000000001");
        seedSharedQueue(seedFriendship(me, "Sam", 1), queue, true, 1);
        signInAndSync(me.email);

        FriendQueuesActivity panel = open(FriendQueuesActivity.class);
        FriendshipListFragment friends = awaitFragment(panel, FriendshipListFragment.class);
        waitForRows(friends.getListView(), 1);
        click(friends.getListView(), 0);
        SharedQueueListFragment shared = awaitFragment(panel, SharedQueueListFragment.class);
        waitForRows(shared.getListView(), 1);
        click(shared.getListView(), 0);

        ItemListFragment items = itemList(panel, 1);
        assertTrue(showsText(items.getListView().getChildAt(0), "Cut hedge"));
        // The list is bound to Sam's queue key itself, not to a queue under my account.
        assertEquals(queue, items.containerKey);
        // The queue is shared with collaboration: its tasks may be changed.
        assertTrue(items.editingAllowed);
    }

    @Test
    public void renameFriendAliasFromContextMenu() throws Exception {
        Store.Account me = paidAccount(email("me"), "full");
        // Only the friendship is seeded; its key picks the store row whose alias the edit changes.
        String friendship = seedFriendship(me, "Sam", 1);
        signInAndSync(me.email);
        FriendQueuesActivity panel = open(FriendQueuesActivity.class);
        FriendshipListFragment friends = awaitFragment(panel, FriendshipListFragment.class);
        waitForRows(friends.getListView(), 1);

        // Choosing edit_friendship from the row's context menu starts EditFriendshipActivity,
        // which opens from that intent with the current alias already filled in.
        longPressAndChoose(friends.getListView(), 0, R.id.edit_friendship);
        Intent edit = shadowOf(panel).getNextStartedActivity();
        EditFriendshipActivity editor = open(EditFriendshipActivity.class, edit);
        assertEquals("Sam", editor.aliasText.getText().toString());
        editor.aliasText.setText("Samuel (neighbour)");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // awaitTasks lets the local save finish; syncUntil then repeats the sync until the store's
        // alias starts with "Samuel", after which the exact value and the list row are checked.
        awaitTasks();
        syncUntil("alias", () -> store().row("friendships", friendship).get("alias").getAsString().startsWith("Samuel"));

        assertEquals("Samuel (neighbour)", store().row("friendships", friendship).get("alias").getAsString());
        await("list shows the alias", () -> showsText(friends.getListView().getChildAt(0), "Samuel (neighbour)"));
    }

    @Test
    public void reorderFriendsAndTheirSharedQueues() throws Exception {
        Store.Account sam = paidAccount(email("sam"), "full");
        Store.Account me = paidAccount(email("me"), "full");
        String samFriendship = seedFriendship(me, "Sam", 1);
        String kimFriendship = seedFriendship(me, "Kim", 2);
        String garden = seedSharedQueue(samFriendship, seedQueue(sam, null, "Garden", 1), false, 1);
        String kitchen = seedSharedQueue(samFriendship, seedQueue(sam, null, "Kitchen", 1), false, 2);
        signInAndSync(me.email);
        FriendQueuesActivity panel = open(FriendQueuesActivity.class);
        FriendshipListFragment friends = awaitFragment(panel, FriendshipListFragment.class);
        waitForRows(friends.getListView(), 2);

        // Kim dragged above Sam.
        friends.adapter.drop(1, 0);
        awaitTasks();
        syncUntil("friend order", () -> store().row("friendships", kimFriendship).get("order").getAsInt() == 1);
        assertEquals(2, store().row("friendships", samFriendship).get("order").getAsInt());

        // After the reorder Sam is row 1, so clicking row 1 opens Sam's shared queues.
        await("Sam second", () -> showsText(friends.getListView().getChildAt(1), "Sam"));
        click(friends.getListView(), 1);
        SharedQueueListFragment shared = awaitFragment(panel, SharedQueueListFragment.class);
        waitForRows(shared.getListView(), 2);
        // Kitchen dragged above Garden.
        shared.mAdapter.drop(1, 0);
        awaitTasks();
        syncUntil("shared queue order", () -> store().row("sharedQueues", kitchen).get("order").getAsInt() == 1);
        assertEquals(2, store().row("sharedQueues", garden).get("order").getAsInt());
    }

    @Test
    public void sharedQueueWithoutCollaborationIsReadOnly() throws Exception {
        Store.Account sam = paidAccount(email("sam"), "full");
        Store.Account me = paidAccount(email("me"), "full");
        String queue = seedQueue(sam, null, "Garden", 1);
        seedItem(sam, queue, "Cut hedge", "[]", "position", "000000000000001");
        // The false argument shares the queue without collaboration, so my side gets read-only
        // access.
        seedSharedQueue(seedFriendship(me, "Sam", 1), queue, false, 1);
        signInAndSync(me.email);
        FriendQueuesActivity panel = open(FriendQueuesActivity.class);
        FriendshipListFragment friends = awaitFragment(panel, FriendshipListFragment.class);
        waitForRows(friends.getListView(), 1);
        click(friends.getListView(), 0);
        SharedQueueListFragment shared = awaitFragment(panel, SharedQueueListFragment.class);
        waitForRows(shared.getListView(), 1);
        click(shared.getListView(), 0);

        ItemListFragment items = itemList(panel, 1);
        assertFalse(items.editingAllowed);
        // No task menu (edit, trash, subtasks...) on a long press.
        ListView list = items.getListView();
        // showContextMenuForChild returns false because no menu is shown for a read-only task.
        assertFalse(list.showContextMenuForChild(list.getChildAt(0)));
        // The task's details also refuse changes: its item is not editable and its checkbox cannot
        // be clicked.
        ItemDetailsFragment details = openDetails(panel, items, 0);
        assertFalse(details.item.editingAllowed);
        assertFalse(details.checkbox.isClickable());
        // Idling builds the options menu, which must then lack the edit-item entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(panel).getOptionsMenu().findItem(R.id.menu_edit_item));
    }
}
