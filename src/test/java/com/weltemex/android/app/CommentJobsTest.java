/*
 * Robolectric tests for the comment work on a task opened in the details pager of InboxActivity,
 * with accounts, tasks, comments and shares seeded on the fake server from ServerClients. Each
 * test seeds server data first and signs in with a sync to bring it into the app. It then opens
 * the only Inbox task's details and acts through the details fragment or the ItemCommentFragment
 * screen. After that it polls with await or syncUntil until the result shows in the list or in the
 * server store. tearDown closes the screens and empties AccountsCache, so the next test starts
 * without them.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.await;
import static com.weltemex.android.app.JobsFixture.awaitTasks;
import static com.weltemex.android.app.JobsFixture.closeScreens;
import static com.weltemex.android.app.JobsFixture.email;
import static com.weltemex.android.app.JobsFixture.fragment;
import static com.weltemex.android.app.JobsFixture.itemList;
import static com.weltemex.android.app.JobsFixture.longPressAndChoose;
import static com.weltemex.android.app.JobsFixture.open;
import static com.weltemex.android.app.JobsFixture.openDetails;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.inboxKey;
import static com.weltemex.server.ServerClients.paidAccount;
import static com.weltemex.server.ServerClients.seedComment;
import static com.weltemex.server.ServerClients.seedFriendship;
import static com.weltemex.server.ServerClients.seedItem;
import static com.weltemex.server.ServerClients.seedSharedQueue;
import static com.weltemex.server.ServerClients.signInAndSync;
import static com.weltemex.server.ServerClients.store;
import static com.weltemex.server.ServerClients.str;
import static com.weltemex.server.ServerClients.syncUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltemex.android.app.adapters.MentionSuggestionAdapter;
import com.weltemex.android.app.cache.AccountsCache;
import com.weltemex.android.app.dialogs.ProfileInfoDialog;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Jobs of a task's comments, from the details pager of the Inbox panel; the people
 * with access come from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {
    /**
     * Gives the tests a content resolver for reading local task counts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        startProviders();
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed before the cache is cleared.
        closeScreens();
        AccountsCache.getInstance().clearAll();
    }

    /** The only task of the account's Inbox, opened in the details pager. */
    private ItemDetailsFragment inboxTaskDetails(String email) throws Exception {
        // Sign-in and sync come first so the task is already local; itemList waits for exactly one
        // row, and position 0 is opened.
        signInAndSync(email);
        InboxActivity panel = open(InboxActivity.class);
        return openDetails(panel, itemList(panel, 1), 0);
    }

    private static void waitForComments(ItemDetailsFragment details, int shown) throws Exception {
        // Both the adapter count and the laid-out children are checked, plus one child for the
        // header row that the list shows before the comments, so the rows can be read as soon as
        // this returns.
        await(shown + " comments shown", () -> details.commentAdapter.getCount() == shown
                && details.commentsListView.getChildCount() >= shown + 1);
    }

    /** The text the comment row at the adapter position shows. */
    private static String shownComment(ItemDetailsFragment details, int position) {
        ListView list = details.commentsListView;
        // Turns an adapter position into a child index, because getChildAt counts only laid-out
        // rows: with one header and first visible position 0, comment 0 is child 1.
        View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.comment_content)).getText().toString();
    }

    /** The comment screen the details fragment adds over the pager. */
    private static ItemCommentFragment commentScreen(ItemDetailsFragment details) throws Exception {
        // Waits until the fragment is attached under its tag and its edit field exists.
        await("comment screen", () -> {
            ItemCommentFragment c = (ItemCommentFragment) details.getActivity().getSupportFragmentManager()
                    .findFragmentByTag("COMMENT_FRAG");
            return c != null && c.editField != null;
        });
        // A user takes a moment before typing: the screen's delayed keyboard request runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Looked up again because the value inside the await lambda cannot be returned from it.
        return (ItemCommentFragment) details.getActivity().getSupportFragmentManager().findFragmentByTag("COMMENT_FRAG");
    }

    @Test
    public void readCommentsThenShowPrevious() throws Exception {
        Store.Account me = paidAccount(email("me"), "full");
        // The seeded count of 5 is what the label reads, separately from the comment rows.
        String item = seedItem(me, inboxKey(me), "Plan trip", "[]", "position", "000000000000001", "numComments", 5);
        for (int i = 1; i <= 5; i++) {
            // The timestamps rise with i, so note 5 is the newest.
            seedComment(item, me, "note " + i, "2024-01-0" + i + " 10:00:00");
        }
        ItemDetailsFragment details = inboxTaskDetails(me.email);

        // The newest three first, oldest of them on top, with the button for the rest.
        waitForComments(details, 3);
        // The three newest are notes 3 to 5, and the oldest of them, note 3, is at position 0.
        assertEquals("note 3", shownComment(details, 0));
        // The label takes the task's count, in upper case with a plural.
        assertEquals("5 COMMENTS", details.commentsLabel.getText().toString());
        assertEquals(View.VISIBLE, details.showPreviousButton.getVisibility());

        details.showPreviousButton.performClick();
        waitForComments(details, 5);
        // Once all five are shown, note 1 is at the top and the button is gone.
        assertEquals("note 1", shownComment(details, 0));
        assertEquals(View.GONE, details.showPreviousButton.getVisibility());
    }

    @Test
    public void addCommentWithMention() throws Exception {
        Store.Account me = paidAccount(email("me"), "full");
        Store.Account bea = paidAccount(email("bea"), "full");
        bea.firstName = "Bea";
        String inbox = inboxKey(me);
        String item = seedItem(me, inbox, "Paint fence", "[]", "position", "000000000000001");
        // Bea sees the task through my Inbox, shared with her.
        seedSharedQueue(seedFriendship(bea, "Me", 1), inbox, true, 1);
        ItemDetailsFragment details = inboxTaskDetails(me.email);

        details.addCommentButton.performClick();
        ItemCommentFragment screen = commentScreen(details);
        // Types "Ask", puts the cursor after it, taps the @ button, and then types "be" as the
        // search text.
        screen.editField.getText().append("Ask");
        screen.editField.setSelection(3);
        screen.atButton.performClick();
        screen.editField.getText().append("be");
        awaitTasks();
        MentionSuggestionAdapter suggestions = screen.mentionAdapter;
        // The search narrows the suggestions to Bea alone.
        await("Bea suggested", () -> suggestions.getItemCount() == 1);
        // The test makes and binds the first row holder itself and clicks it to pick Bea.
        MentionSuggestionAdapter.ViewHolder row = suggestions.createViewHolder(screen.mentionList, 0);
        suggestions.bindViewHolder(row, 0);
        row.itemView.performClick();
        screen.editField.getText().append("about paint");
        screen.sendButton.performClick();
        awaitTasks();

        // The task counts the comment at once, before any sync.
        assertEquals(1, ModelUtils.getItem(app.getContentResolver(), item).numComments);
        // syncUntil keeps syncing until exactly one comment for the task is on the server.
        syncUntil("comment", () -> commentsOf(item) == 1);
        JsonObject uploaded = store().rows("comments").stream()
                .filter(c -> str(c, "itemKey").equals(item)).findFirst().get();
        // The server gets the mention as "@" followed by the email.
        assertEquals("Ask @" + bea.email + " about paint", uploaded.get("content").getAsString());
        assertEquals(me.email, uploaded.get("authorEmail").getAsString());
        assertEquals(1, store().row("items", item).get("numComments").getAsInt());
    }

    private long commentsOf(String itemKey) {
        return store().rows("comments").stream().filter(c -> str(c, "itemKey").equals(itemKey)).count();
    }

    @Test
    public void editThenDeleteOwnComment() throws Exception {
        Store.Account me = paidAccount(email("me"), "full");
        String item = seedItem(me, inboxKey(me), "Fix bike", "[]", "position", "000000000000001", "numComments", 1);
        String comment = seedComment(item, me, "Need a pump", "2024-01-02 10:00:00");
        ItemDetailsFragment details = inboxTaskDetails(me.email);
        waitForComments(details, 1);

        // Position 1 is the first comment, after the header.
        longPressAndChoose(details.commentsListView, 1, ItemDetailsFragment.MENU_EDIT_COMMENT);
        ItemCommentFragment screen = commentScreen(details);
        assertEquals("Need a pump", screen.editField.getText().toString());
        screen.editField.getText().append(" and tyres");
        screen.sendButton.performClick();
        awaitTasks();
        // Waits for the edited text on the server before the exact check.
        syncUntil("edited", () -> store().row("comments", comment).get("content").getAsString().endsWith("tyres"));
        assertEquals("Need a pump and tyres", store().row("comments", comment).get("content").getAsString());

        // Waits for the list to show the edited row, so the delete long press acts on the updated
        // comment.
        await("edited comment shown", () -> details.commentsListView.getChildCount() >= 2
                && shownComment(details, 0).endsWith("tyres"));
        longPressAndChoose(details.commentsListView, 1, ItemDetailsFragment.MENU_DELETE_COMMENT);
        awaitTasks();
        syncUntil("deleted", () -> store().row("comments", comment) == null);
        // Deleting the only comment takes the server's count back to 0.
        assertEquals(0, store().row("items", item).get("numComments").getAsInt());
    }

    @Test
    public void viewCommenterProfile() throws Exception {
        Store.Account me = paidAccount(email("me"), "full");
        Store.Account bea = paidAccount(email("bea"), "full");
        bea.firstName = "Bea";
        bea.lastName = "Stone";
        String inbox = inboxKey(me);
        String item = seedItem(me, inbox, "Paint fence", "[]", "position", "000000000000001", "numComments", 1);
        seedComment(item, bea, "Which colour?", "2024-01-02 10:00:00");
        ItemDetailsFragment details = inboxTaskDetails(me.email);
        waitForComments(details, 1);

        // Child 1 is the first comment row after the header; its profile view opens the dialog.
        details.commentsListView.getChildAt(1).findViewById(R.id.comment_profile).performClick();
        await("profile dialog", () -> fragment(details.getActivity(), ProfileInfoDialog.class) != null);
        ProfileInfoDialog profile = fragment(details.getActivity(), ProfileInfoDialog.class);
        assertEquals("Bea Stone", profile.nameView.getText().toString());
        assertEquals(bea.email, profile.emailView.getText().toString());
        assertTrue(profile.getDialog().isShowing());
    }

    @Test
    public void mentionShowsTheNameAndIsEditedAsSpanButUploadedAsEmail() throws Exception {
        Store.Account me = paidAccount(email("me"), "full");
        Store.Account bea = paidAccount(email("bea"), "full");
        bea.firstName = "Bea";
        String inbox = inboxKey(me);
        String item = seedItem(me, inbox, "Paint fence", "[]", "position", "000000000000001", "numComments", 1);
        seedSharedQueue(seedFriendship(bea, "Me", 1), inbox, true, 1);
        String comment = seedComment(item, me, "Ask @" + bea.email + " now", "2024-01-02 10:00:00");
        ItemDetailsFragment details = inboxTaskDetails(me.email);
        waitForComments(details, 1);
        // The list shows the mention by Bea's first name, although the stored text holds her
        // email.
        await("mention by name", () -> "Ask @Bea now".equals(shownComment(details, 0)));

        longPressAndChoose(details.commentsListView, 1, ItemDetailsFragment.MENU_EDIT_COMMENT);
        ItemCommentFragment screen = commentScreen(details);
        // In the editor the mention comes back as one GQMentionSpan that covers "@Bea" and keeps
        // the email.
        await("mention span", () -> screen.editField.getText().getSpans(0, screen.editField.length(), GQMentionSpan.class).length == 1);
        Editable text = screen.editField.getText();
        GQMentionSpan span = text.getSpans(0, text.length(), GQMentionSpan.class)[0];
        assertEquals(bea.email, span.getEmail());
        assertEquals("@Bea", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        text.append("please");
        screen.sendButton.performClick();
        awaitTasks();

        syncUntil("edited", () -> store().row("comments", comment).get("content").getAsString().endsWith("please"));
        // On upload the span is written back as the email and the rest of the text is kept as
        // typed.
        assertEquals("Ask @" + bea.email + " now please", store().row("comments", comment).get("content").getAsString());
    }

    @Test
    public void commentFromAnotherAccountArrivesWithTheTaskCount() throws Exception {
        Store.Account me = paidAccount(email("me"), "full");
        Store.Account bea = paidAccount(email("bea"), "full");
        String inbox = inboxKey(me);
        String item = seedItem(me, inbox, "Paint fence", "[]", "position", "000000000000001", "numComments", 1);
        seedSharedQueue(seedFriendship(bea, "Me", 1), inbox, true, 1);
        seedComment(item, me, "Bought paint", "2024-01-02 10:00:00");
        ItemDetailsFragment details = inboxTaskDetails(me.email);
        waitForComments(details, 1);
        assertEquals("1 COMMENT", details.commentsLabel.getText().toString());

        // Bea's own app uploads a comment; mine syncs down.
        JsonObject change = new JsonObject();
        change.addProperty("entityType", "Item");
        change.addProperty("entityKey", item);
        change.addProperty("changeType", "newComment");
        change.addProperty("changeValue", "{\"tempKey\":\"tmp-bea-1\",\"content\":\"Done!\"}");
        JsonArray changes = new JsonArray();
        changes.add(change);
        // Goes into the store as Bea's upload, without passing through this app.
        store().upload(bea, changes);
        // Then my account syncs down, bringing the comment and the new count.
        ServerClients.sync(me.email, false, true);

        waitForComments(details, 2);
        await("count label", () -> "2 COMMENTS".equals(details.commentsLabel.getText().toString()));
        // Bea's comment comes after mine, at position 1.
        assertEquals("Done!", shownComment(details, 1));
        // The local task count follows the server's count of 2.
        assertEquals(2, ModelUtils.getItem(app.getContentResolver(), item).numComments);
    }
}
