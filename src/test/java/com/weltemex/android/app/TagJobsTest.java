package com.weltemex.android.app;

import static com.weltemex.android.app.PanelJobs.await;
import static com.weltemex.android.app.PanelJobs.click;
import static com.weltemex.android.app.PanelJobs.awaitFragment;
import static com.weltemex.android.app.PanelJobs.column;
import static com.weltemex.android.app.PanelJobs.row;
import static com.weltemex.android.app.PanelJobs.seedItem;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.weltemex.android.app.dialogs.TagsDialog;

import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Tags (JOBS.md 1.5): browsing tag groups to a tag's tasks, tagging a task in the editor, adding,
 * renaming, recolouring and deleting tags, and a tag list's sorting and grouping, each from the
 * screen a user reaches it by and synced with the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {

    /** A team the account owns, with a queue; returns {teamKey, queueKey}. */
    static String[] seedTeam(Store.Account account, String name) throws Exception {
        Store store = ServerClients.store();
        String team = store.seed("teams", null, row("name", name, "dateCreated", "2024-01-01 10:00:00",
                "ownerAcctKey", account.key, "tagsLocked", false)).get("key").getAsString();
        store.seed("accountTeams", account, row("teamKey", team, "access", "owner", "order", 1,
                "dateCreated", "2024-01-01 10:00:00"));
        String queue = store.seed("queues", null, row("name", name + " work", "order", 1, "teamKey", team,
                "className", "gq-queue-bkgnd-1", "notes", "", "ownerAcctKey", account.key,
                "ownerEmail", account.email, "inbox", false)).get("key").getAsString();
        return new String[]{team, queue};
    }

    @Test
    public void tagGroupsLeadToTheTasksOfATeamTag() throws Exception {
        Store store = ServerClients.store();
        Store.Account account = PanelJobs.signedIn("business");
        String[] team = seedTeam(account, "Design");
        store.seed("tags", account, row("name", "home", "className", "gq-queue-bkgnd-2"));
        store.seed("tags", null, row("name", "home", "className", "gq-queue-bkgnd-3", "teamKey", team[0]));
        store.seed("tags", null, row("name", "print", "className", "gq-queue-bkgnd-4", "teamKey", team[0]));
        seedItem(account, PanelJobs.inboxKey(account), "Buy milk", "[\"home\"]");
        seedItem(account, team[1], "Poster", "[\"home\"]", "teamKey", team[0]);
        seedItem(account, team[1], "Flyer", "[\"home\",\"print\"]", "teamKey", team[0]);
        seedItem(account, team[1], "Logo", "[\"print\"]", "teamKey", team[0]);
        PanelJobs.syncDown(account);

        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class).setup().get();
        TagGroupsListFragment groups = awaitFragment(activity, TagGroupsListFragment.class);
        await("tag groups", () -> column(groups.getListAdapter(), "groupName") != null);
        List<String> names = column(groups.getListAdapter(), "groupName");
        assertEquals(Arrays.asList("My Tags", "Design"), names);

        click(groups, 1);
        TagListFragment tags = awaitFragment(activity, TagListFragment.class);
        await("team tags", () -> column(tags.getListAdapter(), "tag_name") != null);
        assertEquals(Arrays.asList("home", "print"), column(tags.getListAdapter(), "tag_name"));

        click(tags, 0);
        ItemListFragment items = awaitFragment(activity, ItemListFragment.class);
        await("tagged tasks", () -> column(items.getListAdapter(), "item_description") != null);
        assertEquals(Arrays.asList("Poster", "Flyer"), column(items.getListAdapter(), "item_description"));
    }

    static String tagsOf(String itemKey) throws Exception {
        return ServerClients.store().row("items", itemKey).get("tags").getAsString();
    }

    static long tagsNamed(Store.Account account, String name) throws Exception {
        return ServerClients.store().rows("tags").stream().filter(t -> t.get("name").getAsString().equals(name)).count();
    }

    @Test
    public void taskIsTaggedInTheEditorWithAnOldAndANewTag() throws Exception {
        Store store = ServerClients.store();
        Store.Account account = PanelJobs.signedIn("pro");
        store.seed("tags", account, row("name", "home", "className", "gq-queue-bkgnd-2"));
        String milk = seedItem(account, PanelJobs.inboxKey(account), "Buy milk", "[]");
        PanelJobs.syncDown(account);

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment items = awaitFragment(inbox, ItemListFragment.class);
        await("inbox", () -> column(items.getListAdapter(), "item_description") != null);
        items.onContextItemSelected(PanelJobs.contextItem(items, R.id.edit_item, 0));
        EditItemActivity editor = Robolectric.buildActivity(EditItemActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();

        editor.tagsEmpty.performClick();
        PanelJobs.idle();
        TagsDialog dialog = awaitFragment(editor, TagsDialog.class);
        await("tags in the dialog", () -> column(dialog.cursorAdapter, "name") != null
                && column(dialog.cursorAdapter, "name").size() == 1);
        dialog.tagList.performItemClick(dialog.tagList.getAdapter().getView(0, null, dialog.tagList), 0, 0);
        dialog.newTagField.setText("errand");
        dialog.createTagButton.performClick();
        await("the new tag", () -> column(dialog.cursorAdapter, "name").size() == 2);
        // typing a tag that exists makes no second one
        dialog.newTagField.setText("home");
        dialog.createTagButton.performClick();
        PanelJobs.idle();
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PanelJobs.idle();
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        PanelJobs.syncUntil("the tags on the server", () -> {
            try {
                return tagsOf(milk).equals("[\"errand\",\"home\"]") && tagsNamed(account, "errand") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, tagsNamed(account, "home"));
    }
}
