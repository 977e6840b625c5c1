/*
 * Tests tag jobs under Robolectric against the test server store: browsing tag groups, tagging in
 * the item editor and in quick add, and adding, renaming, deleting and grouping tags. Each test
 * seeds on the server, signs in and syncs, builds the activity, drives it through fragments,
 * dialogs and menu items, then checks the local lists or provider rows and, with syncUntil, the
 * server rows. tagsNamed counts only rows tied to the account, so team tags and duplicates can be
 * told apart.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.await;
import static com.weltemex.android.app.JobsFixture.awaitFragment;
import static com.weltemex.android.app.JobsFixture.click;
import static com.weltemex.android.app.JobsFixture.column;
import static com.weltemex.android.app.JobsFixture.contextItem;
import static com.weltemex.android.app.JobsFixture.email;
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
import android.database.Cursor;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.dialogs.DeleteTagDialog;
import com.weltemex.android.app.dialogs.EditTagDialog;
import com.weltemex.android.app.dialogs.GroupingDialog;
import com.weltemex.android.app.dialogs.SortGroupDialog;
import com.weltemex.android.app.dialogs.TagsDialog;

import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Tags: browsing tag groups to a tag's tasks, tagging a task in the editor, adding,
 * renaming, recolouring and deleting tags, and a tag list's sorting and grouping, each from the
 * screen a user reaches it by and synced with the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {

    @Before
    public void setUp() {
        // Starts the fixture's providers before each test seeds and signs in.
        startProviders();
    }

    /** A team the account owns, with a queue; returns {teamKey, queueKey}. */
    static String[] seedTeam(Store.Account account, String name) throws Exception {
        Store store = ServerClients.store();
        // The team row is seeded with no account and tied by teamKey; only the accountTeams row is
        // seeded under the account, with access owner.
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
        Store.Account account = paidAccount(email("panel"), "business");
        String[] team = seedTeam(account, "Design");
        // the account has no tags of its own: the team's group is the only one
        store.seed("tags", null, row("name", "home", "className", "gq-queue-bkgnd-3", "teamKey", team[0]));
        store.seed("tags", null, row("name", "print", "className", "gq-queue-bkgnd-4", "teamKey", team[0]));
        // Poster has home, Flyer home and print, Logo print, so the home tag should list Poster
        // and Flyer.
        seedItem(account, team[1], "Poster", "[\"home\"]", "teamKey", team[0]);
        seedItem(account, team[1], "Flyer", "[\"home\",\"print\"]", "teamKey", team[0]);
        seedItem(account, team[1], "Logo", "[\"print\"]", "teamKey", team[0]);
        signInAndSync(account.email);

        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class).setup().get();
        TagGroupsListFragment groups = awaitFragment(activity, TagGroupsListFragment.class);
        await("tag groups", () -> column(groups.getListAdapter(), "groupName") != null);
        List<String> names = column(groups.getListAdapter(), "groupName");
        // Only the Design group appears.
        assertEquals(Arrays.asList("Design"), names);

        click(groups.getListView(), 0);
        TagListFragment tags = awaitFragment(activity, TagListFragment.class);
        await("team tags", () -> column(tags.getListAdapter(), "tag_name") != null);
        // Compared unsorted, so this also checks the tag order.
        assertEquals(Arrays.asList("home", "print"), column(tags.getListAdapter(), "tag_name"));

        // Opens home, the first tag.
        click(tags.getListView(), 0);
        ItemListFragment items = awaitFragment(activity, ItemListFragment.class);
        await("tagged tasks", () -> column(items.getListAdapter(), "item_description") != null);
        // Compared unsorted: Poster and Flyer in the order they were seeded.
        assertEquals(Arrays.asList("Poster", "Flyer"), column(items.getListAdapter(), "item_description"));
    }

    static String tagsOf(String itemKey) {
        // Returns the server item's tags as JSON text, e.g. ["errand","home"].
        return store().row("items", itemKey).get("tags").getAsString();
    }

    static long tagsNamed(Store.Account account, String name) {
        // Counts server tags with this name whose _acct is the account's key; team tags without
        // _acct don't count, so 1 means one personal tag and 0 none.
        return store().rows("tags").stream().filter(t -> t.has("_acct") && t.get("_acct").getAsString().equals(account.key)
                && t.get("name").getAsString().equals(name)).count();
    }

    @Test
    public void taskIsTaggedInTheEditorWithAnOldAndANewTag() throws Exception {
        Store store = ServerClients.store();
        Store.Account account = paidAccount(email("panel"), "pro");
        // One personal tag exists before the editor opens; the dialog should list it alone.
        store.seed("tags", account, row("name", "home", "className", "gq-queue-bkgnd-2"));
        String milk = seedItem(account, inboxKey(account), "Buy milk", "[]");
        signInAndSync(account.email);

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ItemListFragment items = awaitFragment(inbox, ItemListFragment.class);
        await("inbox", () -> column(items.getListAdapter(), "item_description") != null);
        // Edits the only inbox task, Buy milk; the editor is built from the intent the inbox
        // started.
        items.onContextItemSelected(contextItem(R.id.edit_item, items.getListView(), 0));
        EditItemActivity editor = Robolectric.buildActivity(EditItemActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();

        // With no tags the empty tag view opens the tags dialog; idle lets the dialog fragment
        // appear.
        editor.tagsEmpty.performClick();
        idle();
        TagsDialog dialog = awaitFragment(editor, TagsDialog.class);
        await("tags in the dialog", () -> column(dialog.cursorAdapter, "name") != null
                && column(dialog.cursorAdapter, "name").size() == 1);
        // Clicks the first row, home, with a view taken from the list's adapter, ticking the
        // existing tag.
        dialog.tagList.performItemClick(dialog.tagList.getAdapter().getView(0, null, dialog.tagList), 0, 0);
        dialog.newTagField.setText("errand");
        // Creating errand adds a second row, awaited before the next step.
        dialog.createTagButton.performClick();
        await("the new tag", () -> column(dialog.cursorAdapter, "name").size() == 2);
        // typing a tag that exists makes no second one
        dialog.newTagField.setText("home");
        dialog.createTagButton.performClick();
        idle();
        // Confirms the dialog, then saves the item.
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        // The server item holds both names in this order and errand exists once as a personal tag;
        // home still counts one, so the retyped name made no copy.
        syncUntil("the tags on the server", () -> tagsOf(milk).equals("[\"errand\",\"home\"]")
                && tagsNamed(account, "errand") == 1);
        assertEquals(1, tagsNamed(account, "home"));
    }

    /** The personal tag list, after a sync-down: the one group goes straight to its tags. */
    static TagListFragment personalTags(TagsActivity activity, int rows) {
        TagListFragment tags = awaitFragment(activity, TagListFragment.class);
        // Waits until exactly rows tags show; column may be null at first.
        await("tags", () -> column(tags.getListAdapter(), "tag_name") != null
                && column(tags.getListAdapter(), "tag_name").size() == rows);
        return tags;
    }

    static AlertDialog alert(FragmentActivity activity, Class<? extends DialogFragment> type) {
        // Casts the dialog fragment's dialog, found after waiting, to AlertDialog so its buttons
        // can be pressed.
        return (AlertDialog) awaitFragment(activity, type).getDialog();
    }

    static String localTags(Store.Account account, String itemKey) {
        // Reads the tags column of the local item row with this key as JSON text;
        // try-with-resources closes the cursor.
        try (Cursor c = query(ItemTable.CONTENT_URI, "key=?", itemKey)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("tags"));
        }
    }

    @Test
    public void aNewTagTypedInQuickAddIsListedInTags() throws Exception {
        Store.Account account = paidAccount(email("panel"), "pro");
        signInAndSync(account.email);
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // Quick add opens a dialog, taken below as the latest one shown.
        shadowOf(inbox).clickMenuItem(R.id.menu_create_task);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_new_task)).setText("Mow the lawn #garden");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The uploaded task makes one personal garden tag on the server.
        syncUntil("the new tag on the server", () -> tagsNamed(account, "garden") == 1);

        // A further sync brings that tag row down so the Tags screen lists it.
        ServerClients.sync(account.email, false, true);
        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class).setup().get();
        assertEquals(Arrays.asList("garden"), column(personalTags(activity, 1).getListAdapter(), "tag_name"));
    }

    /** The server makes an item's unknown tag names into tags of the item's team, once. */
    @Test
    public void aTeamItemsNewTagBecomesATeamTag() throws Exception {
        Store store = ServerClients.store();
        Store.Account account = paidAccount(email("panel"), "business");
        String[] team = seedTeam(account, "Launch");
        // A team item with no tags, changed twice below.
        String poster = seedItem(account, team[1], "Poster", "[]", "teamKey", team[0]);
        // Uploads the same tag change twice with createdStamp one apart; the server must make
        // launch a team tag only the first time.
        for (int i = 0; i < 2; i++) {
            com.google.gson.JsonArray changes = new com.google.gson.JsonArray();
            // changeValue is JSON text of an object whose tags value is itself JSON text.
            changes.add(row("entityType", "Item", "entityKey", poster, "changeType", "itemChange",
                    "changeValue", row("tags", "[\"launch\"]").toString(), "createdStamp", 1700000000 + i));
            store.upload(account, changes);
        }
        // One launch tag for the team, none under the account.
        assertEquals(1, store.rows("tags").stream().filter(t -> t.has("teamKey") && t.get("teamKey").getAsString().equals(team[0])
                && t.get("name").getAsString().equals("launch")).count());
        assertEquals(0, tagsNamed(account, "launch"));
    }

    @Test
    public void tagIsAddedFromTheTagListAndAnExistingNameIsRefused() throws Exception {
        Store store = ServerClients.store();
        Store.Account account = paidAccount(email("panel"), "pro");
        store.seed("tags", account, row("name", "home", "className", "gq-queue-bkgnd-2"));
        signInAndSync(account.email);
        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class).setup().get();
        TagListFragment tags = personalTags(activity, 1);

        // garden is new; home exists, so its save is refused with a toast, yet the editor still
        // finishes.
        for (String name : new String[]{"garden", "home"}) {
            tags.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_tag));
            EditTagActivity editor = Robolectric.buildActivity(EditTagActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            editor.nameText.setText(name);
            editor.classSpinner.setSelection(editor.queueClasses.indexOf("gq-queue-bkgnd-5"));
            shadowOf(editor).clickMenuItem(R.id.menu_save);
            assertTrue(editor.isFinishing());
        }

        await("the refusal", () -> "Tag already exists: home".equals(ShadowToast.getTextOfLatestToast()));
        await("the new tag in the list", () -> column(tags.getListAdapter(), "tag_name").equals(Arrays.asList("garden", "home")));
        syncUntil("the new tag on the server", () -> tagsNamed(account, "garden") == 1);
        // The tag made on the device is expected to be the only account row with a tempKey, so it
        // is the one whose class is checked.
        assertEquals("gq-queue-bkgnd-5", store.rows("tags").stream().filter(t -> t.has("tempKey")
                && t.get("_acct").getAsString().equals(account.key)).findFirst().get().get("className").getAsString());
        // home was not duplicated.
        assertEquals(1, tagsNamed(account, "home"));
    }

    @Test
    public void renamingAndRecolouringATagForMyTasksRewritesTheirTags() throws Exception {
        Store store = ServerClients.store();
        Store.Account account = paidAccount(email("panel"), "pro");
        // Keeps the key of home to read the renamed row later; Water plants holds both tags.
        String tag = store.seed("tags", account, row("name", "home", "className", "gq-queue-bkgnd-2")).get("key").getAsString();
        store.seed("tags", account, row("name", "garden", "className", "gq-queue-bkgnd-2"));
        String milk = seedItem(account, inboxKey(account), "Buy milk", "[\"home\"]");
        String plants = seedItem(account, inboxKey(account), "Water plants", "[\"garden\",\"home\"]");
        signInAndSync(account.email);
        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class).setup().get();
        TagListFragment tags = personalTags(activity, 2);

        // Position 1 is home, as the tag list shows garden first.
        tags.onContextItemSelected(contextItem(R.id.edit_tag, tags.getListView(), 1));
        EditTagActivity editor = Robolectric.buildActivity(EditTagActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        editor.nameText.setText("house");
        editor.classSpinner.setSelection(editor.queueClasses.indexOf("gq-queue-bkgnd-7"));
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // a personal tag's rename asks whose tasks it reaches
        assertFalse(editor.isFinishing());
        // The positive button confirms, after which the editor finishes.
        alert(editor, EditTagDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());

        await("the renamed tag", () -> column(tags.getListAdapter(), "tag_name").equals(Arrays.asList("garden", "house")));
        // Local rows are rewritten first: Water plants becomes garden and house, Buy milk house
        // alone.
        await("the local tasks", () -> localTags(account, plants).equals("[\"garden\",\"house\"]"));
        assertEquals("[\"house\"]", localTags(account, milk));
        // Then on the server, where the tag row keeps its key with the new name and class.
        syncUntil("the rename on the server", () -> tagsOf(plants).equals("[\"garden\",\"house\"]"));
        assertEquals("[\"house\"]", tagsOf(milk));
        assertEquals("house", store.row("tags", tag).get("name").getAsString());
        assertEquals("gq-queue-bkgnd-7", store.row("tags", tag).get("className").getAsString());
    }

    @Test
    public void deletingATagForEveryoneTakesItOffTheTasks() throws Exception {
        Store store = ServerClients.store();
        Store.Account account = paidAccount(email("panel"), "pro");
        String tag = store.seed("tags", account, row("name", "home", "className", "gq-queue-bkgnd-2")).get("key").getAsString();
        store.seed("tags", account, row("name", "garden", "className", "gq-queue-bkgnd-2"));
        String milk = seedItem(account, inboxKey(account), "Buy milk", "[\"home\"]");
        String plants = seedItem(account, inboxKey(account), "Water plants", "[\"garden\",\"home\"]");
        signInAndSync(account.email);
        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class).setup().get();
        TagListFragment tags = personalTags(activity, 2);

        // Deletes home at position 1; the neutral choice of the confirmation is the one that takes
        // the tag off the tasks, as the checks below show.
        tags.onContextItemSelected(contextItem(R.id.delete_tag, tags.getListView(), 1));
        alert(activity, DeleteTagDialog.class).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        await("the tag gone", () -> column(tags.getListAdapter(), "tag_name").equals(Arrays.asList("garden")));
        await("the local tasks", () -> localTags(account, plants).equals("[\"garden\"]"));
        // Buy milk, which had only home, ends with an empty list.
        assertEquals("[]", localTags(account, milk));
        // store.row returns null once the tag row is gone from the server.
        syncUntil("the delete on the server", () -> store.row("tags", tag) == null);
        assertEquals("[\"garden\"]", tagsOf(plants));
        assertEquals("[]", tagsOf(milk));
    }

    @Test
    public void aTagListIsGroupedByTagFromItsHeaderMenu() throws Exception {
        Store store = ServerClients.store();
        Store.Account account = paidAccount(email("panel"), "pro");
        // Only home is a tag row; shop and garden appear on items alone, so the tag list has one
        // row.
        String tag = store.seed("tags", account, row("name", "home", "className", "gq-queue-bkgnd-2")).get("key").getAsString();
        seedItem(account, inboxKey(account), "Buy milk", "[\"home\",\"shop\"]", "dueDate", "2024-03-01 00:00:00");
        seedItem(account, inboxKey(account), "Water plants", "[\"garden\",\"home\"]", "dueDate", "2024-03-02 00:00:00");
        signInAndSync(account.email);
        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class).setup().get();
        // Opening home lists both tasks.
        click(personalTags(activity, 1).getListView(), 0);
        ItemListFragment items = awaitFragment(activity, ItemListFragment.class);
        await("tagged tasks", () -> column(items.getListAdapter(), "item_description") != null
                && column(items.getListAdapter(), "item_description").size() == 2);
        // by due date at first
        assertEquals(Arrays.asList("Buy milk", "Water plants"), column(items.getListAdapter(), "item_description"));

        // The header menu opens the sort-and-group dialog; item 0 leads to the grouping dialog,
        // where item 4 is chosen, the grouping by tag checked below.
        items.headerMenuButton.performClick();
        idle();
        shadowOf(alert(activity, SortGroupDialog.class)).clickOnItem(0);
        idle();
        shadowOf(alert(activity, GroupingDialog.class)).clickOnItem(4);

        // grouped by first tag: "garden" before "home"
        await("the grouped list", () -> column(items.getListAdapter(), "item_description")
                .equals(Arrays.asList("Water plants", "Buy milk")));
        // The grouping is stored on the tag row on the server, with the value 0tag.
        syncUntil("the grouping on the server", () -> store.row("tags", tag).has("grouping"));
        assertEquals("0tag", store.row("tags", tag).get("grouping").getAsString());
    }
}
