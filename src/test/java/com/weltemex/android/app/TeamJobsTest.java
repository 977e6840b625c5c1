package com.weltemex.android.app;

import static com.weltemex.android.app.SocialJobsFixture.email;
import static com.weltemex.android.app.SocialJobsFixture.str;
import static com.weltemex.android.app.SocialJobsFixture.fragment;
import static com.weltemex.android.app.SocialJobsFixture.itemList;
import static com.weltemex.android.app.SocialJobsFixture.openDetails;
import static com.weltemex.android.app.SocialJobsFixture.row;
import static com.weltemex.android.app.SocialJobsFixture.longPressAndChoose;
import static com.weltemex.android.app.SocialJobsFixture.tapRow;
import static com.weltemex.android.app.SocialJobsFixture.waitFor;
import static com.weltemex.android.app.SocialJobsFixture.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.weltemex.android.app.dialogs.AssignmentsDialog;
import com.weltemex.android.app.dialogs.TeamsNotAllowedDialog;

import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Jobs of the team panel (JOBS.md 1.9): team, membership and queue rows come from the server's
 * sync; the account is a paid business one, which opens the team gate.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamJobsTest {
    private SocialJobsFixture f;

    @Before
    public void setUp() throws Exception {
        f = new SocialJobsFixture();
    }

    @After
    public void tearDown() throws Exception {
        f.close();
    }

    @Test
    public void browseTeamsToQueuesToTasks() throws Exception {
        Store.Account boss = f.account(email("boss"), "business");
        Store.Account me = f.account(email("me"), "business");
        String team = f.team(boss, "Design");
        f.member(boss, team, "owner", 1);
        f.member(me, team, "collaborator", 1);
        String queue = f.teamQueue(boss, team, "Sprint");
        f.item(boss, queue, team, "Draw logo", "000000000000001");
        f.signInAndSync(me.email);

        TeamQueuesActivity activity = f.open(TeamQueuesActivity.class);
        TeamListFragment teams = waitForFragment(activity, TeamListFragment.class);
        waitFor("team row", () -> teams.getListAdapter().getCount() == 1);
        tapRow(teams.getListView(), 0);

        QueueListFragment queues = waitForFragment(activity, QueueListFragment.class);
        waitFor("queue row", () -> queues.getListAdapter() != null && queues.getListAdapter().getCount() == 1);
        tapRow(queues.getListView(), 0);

        ItemListFragment items = waitForFragment(activity, ItemListFragment.class);
        waitFor("task row", () -> items.getListAdapter() != null && items.getListAdapter().getCount() == 1);
        assertTrue(FragmentListsTest.showsText(items.getListView().getAdapter().getView(0, null, items.getListView()), "Draw logo"));
        // A collaborator may change the team's tasks.
        assertTrue(items.editingAllowed);
        assertEquals(team, items.teamKey);
    }

    /** The team list of the panel, loaded with the account's teams. */
    private TeamListFragment teamList(TeamQueuesActivity activity, int teams) throws Exception {
        TeamListFragment list = waitForFragment(activity, TeamListFragment.class);
        waitFor("team rows", () -> list.getListAdapter().getCount() == teams && list.getListView().getChildCount() == teams);
        return list;
    }

    @Test
    public void renameTeamFromItsContextMenu() throws Exception {
        Store.Account me = f.account(email("owner"), "business");
        String team = f.team(me, "Design");
        f.member(me, team, "owner", 1);
        f.signInAndSync(me.email);
        TeamQueuesActivity panel = f.open(TeamQueuesActivity.class);

        longPressAndChoose(teamList(panel, 1).getListView(), 0, R.id.edit_team);
        Intent edit = shadowOf(panel).getNextStartedActivity();
        assertEquals(EditTeamActivity.class.getName(), edit.getComponent().getClassName());
        EditTeamActivity editor = f.open(EditTeamActivity.class, edit);
        assertEquals("Design", editor.nameText.getText().toString());
        editor.nameText.setText("Design & Print");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        f.settle();
        f.syncUntil("team renamed", () -> "Design & Print".equals(f.store.row("teams", team).get("name").getAsString()));

        assertEquals("Design & Print", f.store.row("teams", team).get("name").getAsString());
        assertEquals("Design & Print", ModelUtils.getTeam(f.app.getContentResolver(), team).name);
    }

    @Test
    public void reorderTeamsByDragging() throws Exception {
        Store.Account me = f.account(email("member"), "business");
        String first = f.team(me, "Alpha");
        String second = f.team(me, "Beta");
        String firstMembership = f.member(me, first, "owner", 1);
        String secondMembership = f.member(me, second, "commenter", 2);
        f.signInAndSync(me.email);
        TeamQueuesActivity panel = f.open(TeamQueuesActivity.class);
        TeamListFragment teams = teamList(panel, 2);

        // The drag-sort list ends a drag of the first row below the second with drop(0, 1).
        teams.adapter.drop(0, 1);
        f.settle();
        f.syncUntil("team order", () -> f.store.row("accountTeams", firstMembership).get("order").getAsInt() == 2);

        assertEquals(2, f.store.row("accountTeams", firstMembership).get("order").getAsInt());
        assertEquals(1, f.store.row("accountTeams", secondMembership).get("order").getAsInt());
        waitFor("reloaded list", () -> teams.adapter.getCursor().moveToFirst()
                && "Beta".equals(TeamListFragment.teamFromRow(teams.adapter.getCursor()).name));
    }

    @Test
    public void assignTaskInEditorToKnownAssigneeAndNewEmail() throws Exception {
        Store.Account me = f.account(email("lead"), "business");
        Store.Account ann = f.account(email("ann"), "full");
        String item = f.item(me, f.inbox(me), null, "Call supplier", "000000000000001");
        f.store.seed("assignees", me, row("email", ann.email, "assigneeAcctKey", ann.key, "filterName", "Ann"));
        f.signInAndSync(me.email);
        InboxActivity panel = f.open(InboxActivity.class);
        longPressAndChoose(itemList(panel, 1).getListView(), 0, R.id.edit_item);
        EditItemActivity editor = f.open(EditItemActivity.class, shadowOf(panel).getNextStartedActivity());
        waitFor("queue spinner", () -> editor.mQueueAdapter.getCursor() != null);

        // An existing assignee is picked from the list.
        AssignmentsDialog dialog = openAssignments(editor);
        waitFor("assignees", () -> dialog.adapter.getCount() == 1);
        tapRow(dialog.assigneeList, 0);
        // A typed address the code does not take as an e-mail is refused; a good one is taken.
        AssignmentsDialog second = openAssignments(editor);
        second.emailInput.setText("not an email");
        second.createButton.performClick();
        assertEquals("Invalid Email: not an email", ShadowToast.getTextOfLatestToast());
        assertTrue(second.getDialog().isShowing());
        second.emailInput.setText("New.Person@x.example");
        second.createButton.performClick();
        assertEquals(new HashSet<>(Arrays.asList(ann.email, "new.person@x.example")), editor.mCurrentAssignments.keySet());

        shadowOf(editor).clickMenuItem(R.id.menu_save);
        f.settle();
        f.syncUntil("two assignments", () -> assignmentsOf(item).size() == 2);

        Map<String, String> assigned = assignmentsOf(item);
        assertEquals(ann.key, assigned.get(ann.email));
        assertEquals("", assigned.get("new.person@x.example"));
    }

    private AssignmentsDialog openAssignments(EditItemActivity editor) throws Exception {
        editor.assignmentsAddButton.performClick();
        waitFor("assignments dialog", () -> {
            AssignmentsDialog d = fragment(editor, AssignmentsDialog.class);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return fragment(editor, AssignmentsDialog.class);
    }

    /** E-mail to assignee account key of the item's assignments on the server. */
    private Map<String, String> assignmentsOf(String itemKey) {
        Map<String, String> assigned = new HashMap<>();
        for (JsonObject a : f.store.rows("assignments")) {
            if (str(a, "itemKey").equals(itemKey)) {
                assigned.put(a.get("email").getAsString(), a.get("assigneeAcctKey").getAsString());
            }
        }
        return assigned;
    }

    /** The account's only assigned task, opened from the Assignments panel. */
    private ItemDetailsFragment assignedTaskDetails(Store.Account me) throws Exception {
        f.signInAndSync(me.email);
        AssignmentsActivity panel = f.open(AssignmentsActivity.class);
        ItemDetailsFragment details = openDetails(panel, itemList(panel, 1), 0);
        waitFor("my assignment", () -> details.myAssignment != null);
        return details;
    }

    @Test
    public void removeMyAssignmentFromDetailsMenu() throws Exception {
        Store.Account boss = f.account(email("boss"), "full");
        Store.Account me = f.account(email("helper"), "full");
        String item = f.item(boss, f.inbox(boss), null, "Check invoices", "000000000000001");
        String assignment = f.assignment(item, boss, me);
        ItemDetailsFragment details = assignedTaskDetails(me);
        AssignmentsActivity panel = (AssignmentsActivity) details.getActivity();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(panel).getOptionsMenu().findItem(R.id.menu_delete_assignment));

        shadowOf(panel).clickMenuItem(R.id.menu_delete_assignment);
        f.settle();
        f.syncUntil("assignment removed", () -> f.store.row("assignments", assignment) == null);

        assertEquals(1, f.store.rows("items").stream().filter(i -> str(i, "key").equals(item)).count());
    }

    @Test
    public void completeAssignmentFromDetailsCheckbox() throws Exception {
        Store.Account boss = f.account(email("boss"), "full");
        Store.Account me = f.account(email("helper"), "full");
        String item = f.item(boss, f.inbox(boss), null, "Sign contract", "000000000000001");
        String assignment = f.assignment(item, boss, me);
        ItemDetailsFragment details = assignedTaskDetails(me);

        details.checkbox.performClick();
        f.settle();
        f.syncUntil("assignment completed", () -> f.store.row("assignments", assignment).get("completed").getAsBoolean());

        assertFalse(f.store.row("items", item).get("completed").getAsBoolean());
        assertFalse(f.store.row("assignments", assignment).get("dateCompleted").getAsString().isEmpty());
    }

    @Test
    public void teamGateKeepsTeamsShutWithoutBusinessProduct() throws Exception {
        Store.Account boss = f.account(email("boss"), "business");
        Store.Account me = f.account(email("solo"), "full");
        String team = f.team(boss, "Design");
        f.member(me, team, "collaborator", 1);
        f.teamQueue(boss, team, "Sprint");
        f.signInAndSync(me.email);
        TeamQueuesActivity panel = f.open(TeamQueuesActivity.class);

        tapRow(teamList(panel, 1).getListView(), 0);
        waitFor("gate dialog", () -> fragment(panel, TeamsNotAllowedDialog.class) != null);
        assertNull(fragment(panel, QueueListFragment.class));
    }

    /**
     * The account is a member of five teams, one per access level. Owner, manager and
     * collaborator change tasks; a completer only completes them; a commenter only comments;
     * only the owner renames the team.
     */
    @Test
    public void rightsFollowTheTeamAccessLevel() throws Exception {
        Store.Account boss = f.account(email("boss"), "business");
        Store.Account me = f.account(email("member"), "business");
        String[] levels = {"owner", "manager", "collaborator", "completer", "commenter"};
        String[] teams = new String[levels.length];
        String[] queues = new String[levels.length];
        for (int i = 0; i < levels.length; i++) {
            teams[i] = f.team(boss, "Team " + levels[i]);
            f.member(me, teams[i], levels[i], i + 1);
            queues[i] = f.teamQueue(boss, teams[i], "Queue " + levels[i]);
            f.item(boss, queues[i], teams[i], "Task " + levels[i], "000000000000001");
        }
        f.signInAndSync(me.email);

        TeamQueuesActivity panel = f.open(TeamQueuesActivity.class);
        ListView teamRows = teamList(panel, levels.length).getListView();
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], i == 0, teamRows.showContextMenuForChild(teamRows.getChildAt(i)));
        }

        for (int i = 0; i < levels.length; i++) {
            // A bookmark or notification opens the team's queue in the panel.
            Intent open = new Intent(f.app, TeamQueuesActivity.class)
                    .putExtra(TeamQueuesActivity.SELECTED_TEAM, teams[i])
                    .putExtra(TeamQueuesActivity.SELECTED_QUEUE, queues[i]);
            TeamQueuesActivity queuePanel = f.open(TeamQueuesActivity.class, open);
            ItemListFragment items = itemList(queuePanel, 1);
            ItemDetailsFragment details = openDetails(queuePanel, items, 0);
            shadowOf(Looper.getMainLooper()).idle();
            boolean changes = i < 3;
            assertEquals(levels[i], changes, items.editingAllowed);
            assertEquals(levels[i], changes, shadowOf(queuePanel).getOptionsMenu().findItem(R.id.menu_edit_item) != null);
            assertEquals(levels[i], i < 4, details.checkbox.isClickable());
            assertEquals(levels[i], View.VISIBLE, details.addCommentButton.getVisibility());
        }
    }
}
