package com.weltemex.android.app;

import static com.weltemex.android.app.SocialJobsFixture.email;
import static com.weltemex.android.app.SocialJobsFixture.itemList;
import static com.weltemex.android.app.SocialJobsFixture.longPressAndChoose;
import static com.weltemex.android.app.SocialJobsFixture.openDetails;
import static com.weltemex.android.app.SocialJobsFixture.tapRow;
import static com.weltemex.android.app.SocialJobsFixture.waitFor;
import static com.weltemex.android.app.SocialJobsFixture.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs of the "Shared with me" panel (JOBS.md 1.10): friendships and shared queues come only from
 * the server's sync; the friend's queues and tasks are the friend's own.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    private SocialJobsFixture f;

    @Before
    public void setUp() throws Exception {
        f = new SocialJobsFixture();
    }

    @After
    public void tearDown() throws Exception {
        f.close();
    }

    private static void waitForRows(ListView list, int rows) throws Exception {
        waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows
                && list.getChildCount() == rows);
    }

    @Test
    public void browseFriendsToSharedQueuesToTasks() throws Exception {
        Store.Account sam = f.account(email("sam"), "full");
        Store.Account me = f.account(email("me"), "full");
        String queue = f.queue(sam, "Garden");
        f.item(sam, queue, null, "Cut hedge", "000000000000001");
        f.sharedQueue(f.friendship(me, "Sam", 1), queue, true, 1);
        f.signInAndSync(me.email);

        FriendQueuesActivity panel = f.open(FriendQueuesActivity.class);
        FriendshipListFragment friends = waitForFragment(panel, FriendshipListFragment.class);
        waitForRows(friends.getListView(), 1);
        tapRow(friends.getListView(), 0);
        SharedQueueListFragment shared = waitForFragment(panel, SharedQueueListFragment.class);
        waitForRows(shared.getListView(), 1);
        tapRow(shared.getListView(), 0);

        ItemListFragment items = itemList(panel, 1);
        assertTrue(FragmentListsTest.showsText(items.getListView().getChildAt(0), "Cut hedge"));
        assertEquals(queue, items.containerKey);
        // The queue is shared with collaboration: its tasks may be changed.
        assertTrue(items.editingAllowed);
    }

    @Test
    public void renameFriendAliasFromContextMenu() throws Exception {
        Store.Account me = f.account(email("me"), "full");
        String friendship = f.friendship(me, "Sam", 1);
        f.signInAndSync(me.email);
        FriendQueuesActivity panel = f.open(FriendQueuesActivity.class);
        FriendshipListFragment friends = waitForFragment(panel, FriendshipListFragment.class);
        waitForRows(friends.getListView(), 1);

        longPressAndChoose(friends.getListView(), 0, R.id.edit_friendship);
        Intent edit = shadowOf(panel).getNextStartedActivity();
        EditFriendshipActivity editor = f.open(EditFriendshipActivity.class, edit);
        assertEquals("Sam", editor.aliasText.getText().toString());
        editor.aliasText.setText("Samuel (neighbour)");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        f.settle();
        f.syncUntil("alias", () -> f.store.row("friendships", friendship).get("alias").getAsString().startsWith("Samuel"));

        assertEquals("Samuel (neighbour)", f.store.row("friendships", friendship).get("alias").getAsString());
        waitFor("list shows the alias", () -> FragmentListsTest.showsText(friends.getListView().getChildAt(0), "Samuel (neighbour)"));
    }

    @Test
    public void reorderFriendsAndTheirSharedQueues() throws Exception {
        Store.Account sam = f.account(email("sam"), "full");
        Store.Account me = f.account(email("me"), "full");
        String samFriendship = f.friendship(me, "Sam", 1);
        String kimFriendship = f.friendship(me, "Kim", 2);
        String garden = f.sharedQueue(samFriendship, f.queue(sam, "Garden"), false, 1);
        String kitchen = f.sharedQueue(samFriendship, f.queue(sam, "Kitchen"), false, 2);
        f.signInAndSync(me.email);
        FriendQueuesActivity panel = f.open(FriendQueuesActivity.class);
        FriendshipListFragment friends = waitForFragment(panel, FriendshipListFragment.class);
        waitForRows(friends.getListView(), 2);

        // Kim dragged above Sam.
        friends.adapter.drop(1, 0);
        f.settle();
        f.syncUntil("friend order", () -> f.store.row("friendships", kimFriendship).get("order").getAsInt() == 1);
        assertEquals(2, f.store.row("friendships", samFriendship).get("order").getAsInt());

        waitFor("Sam second", () -> FragmentListsTest.showsText(friends.getListView().getChildAt(1), "Sam"));
        tapRow(friends.getListView(), 1);
        SharedQueueListFragment shared = waitForFragment(panel, SharedQueueListFragment.class);
        waitForRows(shared.getListView(), 2);
        // Kitchen dragged above Garden.
        shared.mAdapter.drop(1, 0);
        f.settle();
        f.syncUntil("shared queue order", () -> f.store.row("sharedQueues", kitchen).get("order").getAsInt() == 1);
        assertEquals(2, f.store.row("sharedQueues", garden).get("order").getAsInt());
    }

    @Test
    public void sharedQueueWithoutCollaborationIsReadOnly() throws Exception {
        Store.Account sam = f.account(email("sam"), "full");
        Store.Account me = f.account(email("me"), "full");
        String queue = f.queue(sam, "Garden");
        f.item(sam, queue, null, "Cut hedge", "000000000000001");
        f.sharedQueue(f.friendship(me, "Sam", 1), queue, false, 1);
        f.signInAndSync(me.email);
        FriendQueuesActivity panel = f.open(FriendQueuesActivity.class);
        FriendshipListFragment friends = waitForFragment(panel, FriendshipListFragment.class);
        waitForRows(friends.getListView(), 1);
        tapRow(friends.getListView(), 0);
        SharedQueueListFragment shared = waitForFragment(panel, SharedQueueListFragment.class);
        waitForRows(shared.getListView(), 1);
        tapRow(shared.getListView(), 0);

        ItemListFragment items = itemList(panel, 1);
        assertFalse(items.editingAllowed);
        // No task menu (edit, trash, subtasks...) on a long press.
        ListView list = items.getListView();
        assertFalse(list.showContextMenuForChild(list.getChildAt(0)));
        ItemDetailsFragment details = openDetails(panel, items, 0);
        assertFalse(details.item.editingAllowed);
        assertFalse(details.checkbox.isClickable());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(panel).getOptionsMenu().findItem(R.id.menu_edit_item));
    }
}
