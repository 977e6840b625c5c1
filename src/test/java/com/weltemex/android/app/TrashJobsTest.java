/*
 * Robolectric tests of the trash panel: they seed trashed tasks on the server store, sign in and
 * sync, and open TrashActivity, waiting until its list matches the expected descriptions. The
 * tests then restore a task and follow the Locate action, delete a task forever after the dialog,
 * or check that team content stays hidden without a team product. The package-visible static
 * helpers trashed, openTrash, list and localItem hold the seeding and waiting steps. Server state
 * is read only after syncUntil has carried the local change up.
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
import static com.weltemex.android.app.JobsFixture.query;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.inboxKey;
import static com.weltemex.server.ServerClients.paidAccount;
import static com.weltemex.server.ServerClients.row;
import static com.weltemex.server.ServerClients.seedItem;
import static com.weltemex.server.ServerClients.signInAndSync;
import static com.weltemex.server.ServerClients.store;
import static com.weltemex.server.ServerClients.syncUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.dialogs.DeleteItemForeverDialog;
import com.weltemex.android.app.dialogs.TeamsNotAllowedDialog;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Trash: viewing it, restoring a task and locating it, deleting one forever, and
 * the team gate that keeps team content from an account without a team product.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashJobsTest {

    @Before
    public void setUp() {
        startProviders();
    }

    /**
     * Builds the field pairs trashed=true, a fixed trash date, restoreQueueKey and an empty
     * position, then appends any extra pairs such as teamKey. The item is seeded with an empty
     * container key, so restoreQueueKey alone says where a restore sends it. For example,
     * trashed(a, office, "Report") gives restoreQueueKey=office.
     */
    static String trashed(Store.Account owner, String queueKey, String description, Object... extra) throws Exception {
        List<Object> fields = new ArrayList<>(Arrays.asList("trashed", true, "dateTrashed", "2024-01-03 10:00:00",
                "restoreQueueKey", queueKey, "position", ""));
        fields.addAll(Arrays.asList(extra));
        return seedItem(owner, "", description, "[]", fields.toArray());
    }

    static TrashActivity openTrash(List<String> expected) {
        TrashActivity activity = Robolectric.buildActivity(TrashActivity.class).setup().get();
        ItemListFragment items = awaitFragment(activity, ItemListFragment.class);
        // A null column means the list has not loaded yet. The shown descriptions are copied and
        // sorted before comparing, so callers must pass the expected list already sorted, e.g.
        // ["Memo", "Report"].
        await("the trash " + expected, () -> {
            List<String> shown = column(items.getListAdapter(), "item_description");
            if (shown == null) {
                return false;
            }
            shown = new ArrayList<>(shown);
            Collections.sort(shown);
            return shown.equals(expected);
        });
        return activity;
    }

    static ItemListFragment list(TrashActivity activity) {
        return fragment(activity, ItemListFragment.class);
    }

    static boolean localItem(String key) {
        // This is true only when exactly one local row has the key; try-with-resources closes the
        // cursor.
        try (Cursor c = query(ItemTable.CONTENT_URI, "key=?", key)) {
            return c.getCount() == 1;
        }
    }

    @Test
    public void theTrashShowsTrashedTasksOfTheTeamsToo() throws Exception {
        Store.Account account = paidAccount(email("panel"), "business");
        String inbox = inboxKey(account);
        // The returned array is used here as the team key at index 0 and a team queue at index 1.
        String[] team = TagJobsTest.seedTeam(account, "Design");
        trashed(account, inbox, "Old note");
        trashed(account, team[1], "Old poster", "teamKey", team[0]);
        // An untrashed task in the same inbox must stay out of the trash list.
        seedItem(account, inbox, "Buy milk", "[]");
        signInAndSync(account.email);

        TrashActivity activity = openTrash(Arrays.asList("Old note", "Old poster"));
        // The business product lets the team's trashed task appear next to the personal one.
        assertEquals(activity.getString(R.string.trash_header), list(activity).headerName.getText().toString());
    }

    @Test
    public void aRestoredTaskGoesBackToItsQueueAndIsLocatedThere() throws Exception {
        Store store = store();
        Store.Account account = paidAccount(email("panel"), "pro");
        // A category and a non-inbox Office queue are seeded directly, so the restored task has a
        // distinct queue to go back to.
        String category = store.seed("categories", account, row("name", "Work", "order", 1)).get("key").getAsString();
        String office = store.seed("queues", null, row("name", "Office", "order", 1, "categoryKey", category,
                "className", "gq-queue-bkgnd-1", "notes", "", "ownerAcctKey", account.key, "ownerEmail", account.email,
                "inbox", false)).get("key").getAsString();
        seedItem(account, office, "Slides", "[]");
        String report = trashed(account, office, "Report");
        trashed(account, office, "Memo");
        signInAndSync(account.email);
        TrashActivity activity = openTrash(Arrays.asList("Memo", "Report"));
        ItemListFragment items = list(activity);
        // The position is read from the loaded column, so the test does not assume the order of
        // the trash rows.
        int position = column(items.getListAdapter(), "item_description").indexOf("Report");

        // The fragment's context handler is called with a built menu item instead of a long-press.
        items.onContextItemSelected(contextItem(R.id.restore_item, items.getListView(), position));

        await("the trash without it", () -> column(list(activity).getListAdapter(), "item_description")
                .equals(Arrays.asList("Memo")));
        // After a restore, a snackbar offers Locate; its intent must name the task as locateItem
        // and the Office queue as selectedQueue.
        View locate = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.snackbar_action_locate), ((android.widget.TextView) locate).getText().toString());
        locate.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyQueuesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(report, intent.getStringExtra("locateItem"));
        assertEquals(office, intent.getStringExtra("selectedQueue"));

        MyQueuesActivity queues = Robolectric.buildActivity(MyQueuesActivity.class, intent).setup().get();
        await("the task in its queue", () -> {
            ItemListFragment queue = fragment(queues, ItemListFragment.class);
            return queue != null && office.equals(queue.containerKey) && column(queue.getListAdapter(), "item_description") != null
                    && column(queue.getListAdapter(), "item_description").contains("Report");
        });
        // On the server the task ends untrashed and back in the Office queue.
        syncUntil("the restore on the server", () -> !store.row("items", report).get("trashed").getAsBoolean());
        assertEquals(office, store.row("items", report).get("queueKey").getAsString());
    }

    @Test
    public void aTaskIsDeletedForeverAfterConfirming() throws Exception {
        Store store = store();
        Store.Account account = paidAccount(email("panel"), "pro");
        String inbox = inboxKey(account);
        String note = trashed(account, inbox, "Old note");
        String list = trashed(account, inbox, "Old list");
        signInAndSync(account.email);
        TrashActivity activity = openTrash(Arrays.asList("Old list", "Old note"));
        ItemListFragment items = list(activity);
        int position = column(items.getListAdapter(), "item_description").indexOf("Old note");

        items.onContextItemSelected(contextItem(R.id.delete_item_forever, items.getListView(), position));
        // Idling lets the confirmation dialog fragment show before its positive button is pressed.
        idle();
        ((AlertDialog) awaitFragment(activity, DeleteItemForeverDialog.class).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("the trash without it", () -> column(list(activity).getListAdapter(), "item_description")
                .equals(Arrays.asList("Old list")));
        // The local row is gone before any sync, and only afterwards does the server row
        // disappear; the other trashed task stays trashed.
        assertFalse(localItem(note));
        syncUntil("the delete on the server", () -> store.row("items", note) == null);
        assertTrue(store.row("items", list).get("trashed").getAsBoolean());
    }

    @Test
    public void withoutATeamProductTeamContentIsKeptBack() throws Exception {
        // With only the pro product, the team's trashed poster is kept out of the trash list.
        Store.Account account = paidAccount(email("panel"), "pro");
        String inbox = inboxKey(account);
        String[] team = TagJobsTest.seedTeam(account, "Design");
        trashed(account, inbox, "Old note");
        trashed(account, team[1], "Old poster", "teamKey", team[0]);
        signInAndSync(account.email);

        openTrash(Arrays.asList("Old note"));

        TeamQueuesActivity teams = Robolectric.buildActivity(TeamQueuesActivity.class).setup().get();
        TeamListFragment list = awaitFragment(teams, TeamListFragment.class);
        // The team itself is still listed as one row, but clicking it opens the gate dialog and no
        // queue list.
        await("the team list", () -> column(list.getListAdapter(), "team_name") != null
                && column(list.getListAdapter(), "team_name").size() == 1);
        click(list.getListView(), 0);
        awaitFragment(teams, TeamsNotAllowedDialog.class);
        assertEquals(null, fragment(teams, QueueListFragment.class));
    }
}
