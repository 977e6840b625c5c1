/*
 * Robolectric tests that seed a fake server store with paid accounts, teams, memberships, queues,
 * tasks and assignments, then sign one account in and drive the team, inbox and assignments
 * panels. Each test follows the same order: seed through the server helpers, call signInAndSync so
 * the first sync brings those rows to the device, open an activity, and wait for its fragments and
 * list rows. It then acts on the screen, and runs awaitTasks and syncUntil before it reads server
 * rows. setUp calls startProviders before each test and tearDown calls closeScreens after it. The
 * private helpers wrap the waits and lookups that several tests share.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.await;
import static com.weltemex.android.app.JobsFixture.awaitFragment;
import static com.weltemex.android.app.JobsFixture.awaitTasks;
import static com.weltemex.android.app.JobsFixture.click;
import static com.weltemex.android.app.JobsFixture.closeScreens;
import static com.weltemex.android.app.JobsFixture.email;
import static com.weltemex.android.app.JobsFixture.fragment;
import static com.weltemex.android.app.JobsFixture.itemList;
import static com.weltemex.android.app.JobsFixture.longPressAndChoose;
import static com.weltemex.android.app.JobsFixture.open;
import static com.weltemex.android.app.JobsFixture.openDetails;
import static com.weltemex.android.app.JobsFixture.showsText;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.inboxKey;
import static com.weltemex.server.ServerClients.paidAccount;
import static com.weltemex.server.ServerClients.row;
import static com.weltemex.server.ServerClients.seedAssignment;
import static com.weltemex.server.ServerClients.seedItem;
import static com.weltemex.server.ServerClients.seedMember;
import static com.weltemex.server.ServerClients.seedQueue;
import static com.weltemex.server.ServerClients.seedTeam;
import static com.weltemex.server.ServerClients.signInAndSync;
import static com.weltemex.server.ServerClients.store;
import static com.weltemex.server.ServerClients.str;
import static com.weltemex.server.ServerClients.syncUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.weltemex.android.app.dialogs.AssignmentsDialog;
import com.weltemex.android.app.dialogs.TeamsNotAllowedDialog;

import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Jobs of the team panel: team, membership and queue rows come from the server's
 * sync; the account is a paid business one, which opens the team gate.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamJobsTest {
    /**
     * The Robolectric application, used for its content resolver when reading the local team and
     * as the context of the deep-link intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        startProviders();
    }

    @After
    public void tearDown() throws Exception {
        closeScreens();
    }

    @Test
    public void browseTeamsToQueuesToTasks() throws Exception {
        Store.Account boss = paidAccount(email("boss"), "business");
        Store.Account me = paidAccount(email("me"), "business");
        // The boss owns the team and the signed-in account joins it as a collaborator; the queue
        // and task carry the team key so that they belong to that team.
        String team = seedTeam(boss, "Design");
        seedMember(boss, team, "owner", 1);
        seedMember(me, team, "collaborator", 1);
        String queue = seedQueue(boss, null, "Sprint", 1, "teamKey", team, "className", "gq-queue-bkgnd-2");
        seedItem(boss, queue, "Draw logo", "[]", "position", "000000000000001", "teamKey", team);
        signInAndSync(me.email);

        TeamQueuesActivity activity = open(TeamQueuesActivity.class);
        TeamListFragment teams = awaitFragment(activity, TeamListFragment.class);
        // Clicking position 0 before the row is loaded would hit an empty list, so the test waits
        // for exactly one team row first.
        await("team row", () -> teams.getListAdapter().getCount() == 1);
        click(teams.getListView(), 0);

        QueueListFragment queues = awaitFragment(activity, QueueListFragment.class);
        // The queue fragment's adapter can still be null while its data loads, hence the null
        // check before counting.
        await("queue row", () -> queues.getListAdapter() != null && queues.getListAdapter().getCount() == 1);
        click(queues.getListView(), 0);

        ItemListFragment items = awaitFragment(activity, ItemListFragment.class);
        await("task row", () -> items.getListAdapter() != null && items.getListAdapter().getCount() == 1);
        // Row 0's view is built straight from the adapter, so its text is checked without relying
        // on what the ListView has laid out.
        assertTrue(showsText(items.getListView().getAdapter().getView(0, null, items.getListView()), "Draw logo"));
        // A collaborator may change the team's tasks.
        assertTrue(items.editingAllowed);
        // The team key picked on the first screen has to reach the task list through the queue
        // screen.
        assertEquals(team, items.teamKey);
    }

    /** The team list of the panel, loaded with the account's teams. */
    private TeamListFragment teamList(TeamQueuesActivity activity, int teams) throws Exception {
        // Waits for the adapter count and also for the list's child views, because callers
        // long-press or fetch rows with getChildAt, which only works once the rows are laid out.
        TeamListFragment list = awaitFragment(activity, TeamListFragment.class);
        await("team rows", () -> list.getListAdapter().getCount() == teams && list.getListView().getChildCount() == teams);
        return list;
    }

    @Test
    public void renameTeamFromItsContextMenu() throws Exception {
        Store.Account me = paidAccount(email("owner"), "business");
        String team = seedTeam(me, "Design");
        seedMember(me, team, "owner", 1);
        signInAndSync(me.email);
        TeamQueuesActivity panel = open(TeamQueuesActivity.class);

        // The edit_team choice starts EditTeamActivity instead of editing in place, so the test
        // takes the started intent from the shadow and opens it itself.
        longPressAndChoose(teamList(panel, 1).getListView(), 0, R.id.edit_team);
        Intent edit = shadowOf(panel).getNextStartedActivity();
        assertEquals(EditTeamActivity.class.getName(), edit.getComponent().getClassName());
        EditTeamActivity editor = open(EditTeamActivity.class, edit);
        assertEquals("Design", editor.nameText.getText().toString());
        editor.nameText.setText("Design & Print");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Saving runs as a background task: awaitTasks lets it write locally, and syncUntil keeps
        // syncing until the server row holds the new name.
        awaitTasks();
        syncUntil("team renamed", () -> "Design & Print".equals(store().row("teams", team).get("name").getAsString()));

        assertEquals("Design & Print", store().row("teams", team).get("name").getAsString());
        // The local provider, read through the application's resolver, must carry the new name as
        // well.
        assertEquals("Design & Print", ModelUtils.getTeam(app.getContentResolver(), team).name);
    }

    @Test
    public void reorderTeamsByDragging() throws Exception {
        Store.Account me = paidAccount(email("member"), "business");
        String first = seedTeam(me, "Alpha");
        String second = seedTeam(me, "Beta");
        String firstMembership = seedMember(me, first, "owner", 1);
        // Alpha's membership has order 1 and Beta's has order 2, so Alpha starts as row 0.
        String secondMembership = seedMember(me, second, "commenter", 2);
        signInAndSync(me.email);
        TeamQueuesActivity panel = open(TeamQueuesActivity.class);
        TeamListFragment teams = teamList(panel, 2);

        // The drag-sort list ends a drag of the first row below the second with drop(0, 1).
        teams.adapter.drop(0, 1);
        awaitTasks();
        // Moving row 0 below row 1 swaps the two order values: Alpha's membership becomes 2 and
        // Beta's becomes 1, which is checked on the server below.
        syncUntil("team order", () -> store().row("accountTeams", firstMembership).get("order").getAsInt() == 2);

        assertEquals(2, store().row("accountTeams", firstMembership).get("order").getAsInt());
        assertEquals(1, store().row("accountTeams", secondMembership).get("order").getAsInt());
        // After the reload the cursor's first row must be Beta, so the list is re-sorted from the
        // new order values.
        await("reloaded list", () -> teams.adapter.getCursor().moveToFirst()
                && "Beta".equals(TeamListFragment.teamFromRow(teams.adapter.getCursor()).name));
    }

    @Test
    public void assignTaskInEditorToKnownAssigneeAndNewEmail() throws Exception {
        Store.Account me = paidAccount(email("lead"), "business");
        Store.Account ann = paidAccount(email("ann"), "full");
        String item = seedItem(me, inboxKey(me), "Call supplier", "[]", "position", "000000000000001");
        // The assignees row is stored under the lead's account and links Ann's e-mail to her
        // account key, which makes her a known assignee in the dialog.
        store().seed("assignees", me, row("email", ann.email, "assigneeAcctKey", ann.key, "filterName", "Ann"));
        signInAndSync(me.email);
        InboxActivity panel = open(InboxActivity.class);
        longPressAndChoose(itemList(panel, 1).getListView(), 0, R.id.edit_item);
        EditItemActivity editor = open(EditItemActivity.class, shadowOf(panel).getNextStartedActivity());
        // The test waits for the queue spinner's cursor so the editor has finished loading before
        // the assignments dialog opens.
        await("queue spinner", () -> editor.mQueueAdapter.getCursor() != null);

        // An existing assignee is picked from the list.
        AssignmentsDialog dialog = openAssignments(editor);
        await("assignees", () -> dialog.adapter.getCount() == 1);
        click(dialog.assigneeList, 0);
        // A typed address the code does not take as an e-mail is refused; a good one is taken.
        AssignmentsDialog second = openAssignments(editor);
        second.emailInput.setText("not an email");
        second.createButton.performClick();
        // The toast quotes the rejected input, and the dialog stays open so the user can correct
        // the address.
        assertEquals("Invalid Email: not an email", ShadowToast.getTextOfLatestToast());
        assertTrue(second.getDialog().isShowing());
        second.emailInput.setText("New.Person@x.example");
        second.createButton.performClick();
        assertEquals(new HashSet<>(Arrays.asList(ann.email, "new.person@x.example")), editor.mCurrentAssignments.keySet());

        shadowOf(editor).clickMenuItem(R.id.menu_save);
        awaitTasks();
        syncUntil("two assignments", () -> assignmentsOf(item).size() == 2);

        Map<String, String> assigned = assignmentsOf(item);
        assertEquals(ann.key, assigned.get(ann.email));
        // The new address has no account, so its server row carries an empty assignee account key,
        // while Ann's row carries her key.
        assertEquals("", assigned.get("new.person@x.example"));
    }

    /**
     * Each call clicks the add button and so opens a new dialog; it waits until the fragment
     * exists with a showing dialog, then looks the fragment up again to return it.
     */
    private AssignmentsDialog openAssignments(EditItemActivity editor) throws Exception {
        editor.assignmentsAddButton.performClick();
        await("assignments dialog", () -> {
            AssignmentsDialog d = fragment(editor, AssignmentsDialog.class);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return fragment(editor, AssignmentsDialog.class);
    }

    /** E-mail to assignee account key of the item's assignments on the server. */
    private Map<String, String> assignmentsOf(String itemKey) {
        // Scans every server assignment row and keeps those of the item; if two rows share an
        // e-mail, the later row overwrites the earlier one in the map.
        Map<String, String> assigned = new HashMap<>();
        for (JsonObject a : store().rows("assignments")) {
            if (str(a, "itemKey").equals(itemKey)) {
                assigned.put(a.get("email").getAsString(), a.get("assigneeAcctKey").getAsString());
            }
        }
        return assigned;
    }

    /** The account's only assigned task, opened from the Assignments panel. */
    private ItemDetailsFragment assignedTaskDetails(Store.Account me) throws Exception {
        // The account must have exactly one assigned task, because itemList waits for one row and
        // openDetails opens row 0.
        signInAndSync(me.email);
        AssignmentsActivity panel = open(AssignmentsActivity.class);
        ItemDetailsFragment details = openDetails(panel, itemList(panel, 1), 0);
        // Callers use the details menu or checkbox next, and these act on the account's
        // assignment, so the test waits until it is loaded.
        await("my assignment", () -> details.myAssignment != null);
        return details;
    }

    @Test
    public void removeMyAssignmentFromDetailsMenu() throws Exception {
        Store.Account boss = paidAccount(email("boss"), "full");
        Store.Account me = paidAccount(email("helper"), "full");
        String item = seedItem(boss, inboxKey(boss), "Check invoices", "[]", "position", "000000000000001");
        // The boss's inbox task is assigned to the helper, which puts it in the helper's
        // Assignments panel.
        String assignment = seedAssignment(item, boss, me);
        ItemDetailsFragment details = assignedTaskDetails(me);
        AssignmentsActivity panel = (AssignmentsActivity) details.getActivity();
        // Idling the main looper lets the activity build its options menu before the test looks
        // for the delete entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(panel).getOptionsMenu().findItem(R.id.menu_delete_assignment));

        shadowOf(panel).clickMenuItem(R.id.menu_delete_assignment);
        awaitTasks();
        syncUntil("assignment removed", () -> store().row("assignments", assignment) == null);

        // Only the assignment row goes: the task itself is still on the server exactly once.
        assertEquals(1, store().rows("items").stream().filter(i -> str(i, "key").equals(item)).count());
    }

    @Test
    public void completeAssignmentFromDetailsCheckbox() throws Exception {
        Store.Account boss = paidAccount(email("boss"), "full");
        Store.Account me = paidAccount(email("helper"), "full");
        String item = seedItem(boss, inboxKey(boss), "Sign contract", "[]", "position", "000000000000001");
        String assignment = seedAssignment(item, boss, me);
        ItemDetailsFragment details = assignedTaskDetails(me);

        // For an assigned task, the checkbox completes the assignment and leaves the task open.
        // The task's completed flag stays false and the assignment gets a completion date.
        details.checkbox.performClick();
        awaitTasks();
        syncUntil("assignment completed", () -> store().row("assignments", assignment).get("completed").getAsBoolean());

        assertFalse(store().row("items", item).get("completed").getAsBoolean());
        assertFalse(store().row("assignments", assignment).get("dateCompleted").getAsString().isEmpty());
    }

    @Test
    public void teamGateKeepsTeamsShutWithoutBusinessProduct() throws Exception {
        Store.Account boss = paidAccount(email("boss"), "business");
        // This account has the full product, not business, while it is still a collaborator of the
        // boss's team.
        Store.Account me = paidAccount(email("solo"), "full");
        String team = seedTeam(boss, "Design");
        seedMember(me, team, "collaborator", 1);
        seedQueue(boss, null, "Sprint", 1, "teamKey", team, "className", "gq-queue-bkgnd-2");
        signInAndSync(me.email);
        TeamQueuesActivity panel = open(TeamQueuesActivity.class);

        click(teamList(panel, 1).getListView(), 0);
        await("gate dialog", () -> fragment(panel, TeamsNotAllowedDialog.class) != null);
        // The gate dialog replaces navigation, so no queue list fragment is ever added.
        assertNull(fragment(panel, QueueListFragment.class));
    }

    /**
     * The account is a member of five teams, one per access level. Owner, manager and
     * collaborator change tasks; a completer only completes them; a commenter only comments;
     * only the owner renames the team.
     */
    @Test
    public void rightsFollowTheTeamAccessLevel() throws Exception {
        Store.Account boss = paidAccount(email("boss"), "business");
        Store.Account me = paidAccount(email("member"), "business");
        String[] levels = {"owner", "manager", "collaborator", "completer", "commenter"};
        String[] teams = new String[levels.length];
        String[] queues = new String[levels.length];
        for (int i = 0; i < levels.length; i++) {
            teams[i] = seedTeam(boss, "Team " + levels[i]);
            // Membership order i + 1 puts the teams in the same order as levels, and the checks
            // below rely on row i being levels[i].
            seedMember(me, teams[i], levels[i], i + 1);
            queues[i] = seedQueue(boss, null, "Queue " + levels[i], 1, "teamKey", teams[i], "className", "gq-queue-bkgnd-2");
            seedItem(boss, queues[i], "Task " + levels[i], "[]", "position", "000000000000001", "teamKey", teams[i]);
        }
        signInAndSync(me.email);

        TeamQueuesActivity panel = open(TeamQueuesActivity.class);
        ListView teamRows = teamList(panel, levels.length).getListView();
        for (int i = 0; i < levels.length; i++) {
            // The context menu opens only on the owner's row, at index 0; for the other four
            // levels showContextMenuForChild returns false.
            assertEquals(levels[i], i == 0, teamRows.showContextMenuForChild(teamRows.getChildAt(i)));
        }

        for (int i = 0; i < levels.length; i++) {
            // A bookmark or notification opens the team's queue in the panel.
            Intent open = new Intent(app, TeamQueuesActivity.class)
                    .putExtra(TeamQueuesActivity.SELECTED_TEAM, teams[i])
                    .putExtra(TeamQueuesActivity.SELECTED_QUEUE, queues[i]);
            // Each pass opens a new panel straight at the team's queue through the two extras,
            // without clicking through the team list.
            TeamQueuesActivity queuePanel = open(TeamQueuesActivity.class, open);
            ItemListFragment items = itemList(queuePanel, 1);
            ItemDetailsFragment details = openDetails(queuePanel, items, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // Indexes 0 to 2 (owner, manager, collaborator) may change tasks; completer and
            // commenter may not.
            boolean changes = i < 3;
            assertEquals(levels[i], changes, items.editingAllowed);
            assertEquals(levels[i], changes, shadowOf(queuePanel).getOptionsMenu().findItem(R.id.menu_edit_item) != null);
            // Indexes 0 to 3 may click the checkbox, so a completer can complete a task and only
            // the commenter cannot. Every level still sees the add-comment button.
            assertEquals(levels[i], i < 4, details.checkbox.isClickable());
            assertEquals(levels[i], View.VISIBLE, details.addCommentButton.getVisibility());
        }
    }
}
