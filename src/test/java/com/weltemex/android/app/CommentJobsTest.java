package com.weltemex.android.app;

import static com.weltemex.android.app.SocialJobsFixture.email;
import static com.weltemex.android.app.SocialJobsFixture.str;
import static com.weltemex.android.app.SocialJobsFixture.fragment;
import static com.weltemex.android.app.SocialJobsFixture.itemList;
import static com.weltemex.android.app.SocialJobsFixture.longPressAndChoose;
import static com.weltemex.android.app.SocialJobsFixture.openDetails;
import static com.weltemex.android.app.SocialJobsFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.time.Duration;

/**
 * Jobs of a task's comments (JOBS.md 1.11), from the details pager of the Inbox panel; the people
 * with access come from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {
    private SocialJobsFixture f;

    @Before
    public void setUp() throws Exception {
        f = new SocialJobsFixture();
    }

    @After
    public void tearDown() throws Exception {
        f.close();
        AccountsCache.getInstance().clearAll();
    }

    /** The only task of the account's Inbox, opened in the details pager. */
    private ItemDetailsFragment inboxTaskDetails(String email) throws Exception {
        f.signInAndSync(email);
        InboxActivity panel = f.open(InboxActivity.class);
        return openDetails(panel, itemList(panel, 1), 0);
    }

    private static void waitForComments(ItemDetailsFragment details, int shown) throws Exception {
        waitFor(shown + " comments shown", () -> details.commentAdapter.getCount() == shown
                && details.commentsListView.getChildCount() >= shown + 1);
    }

    /** The text the comment row at the adapter position shows. */
    private static String shownComment(ItemDetailsFragment details, int position) {
        ListView list = details.commentsListView;
        View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.comment_content)).getText().toString();
    }

    /** The comment screen the details fragment adds over the pager. */
    private static ItemCommentFragment commentScreen(ItemDetailsFragment details) throws Exception {
        waitFor("comment screen", () -> {
            ItemCommentFragment c = (ItemCommentFragment) details.getActivity().getSupportFragmentManager()
                    .findFragmentByTag("COMMENT_FRAG");
            return c != null && c.editField != null;
        });
        // A user takes a moment before typing: the screen's delayed keyboard request runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return (ItemCommentFragment) details.getActivity().getSupportFragmentManager().findFragmentByTag("COMMENT_FRAG");
    }

    @Test
    public void readCommentsThenShowPrevious() throws Exception {
        Store.Account me = f.account(email("me"), "full");
        String item = f.item(me, f.inbox(me), null, "Plan trip", "000000000000001", 5);
        for (int i = 1; i <= 5; i++) {
            f.comment(item, me, "note " + i, "2024-01-0" + i + " 10:00:00");
        }
        ItemDetailsFragment details = inboxTaskDetails(me.email);

        // The newest three first, oldest of them on top, with the button for the rest.
        waitForComments(details, 3);
        assertEquals("note 3", shownComment(details, 0));
        assertEquals("5 COMMENTS", details.commentsLabel.getText().toString());
        assertEquals(View.VISIBLE, details.showPreviousButton.getVisibility());

        details.showPreviousButton.performClick();
        waitForComments(details, 5);
        assertEquals("note 1", shownComment(details, 0));
        assertEquals(View.GONE, details.showPreviousButton.getVisibility());
    }

    @Test
    public void addCommentWithMention() throws Exception {
        Store.Account me = f.account(email("me"), "full");
        Store.Account bea = f.account(email("bea"), "full");
        bea.firstName = "Bea";
        String inbox = f.inbox(me);
        String item = f.item(me, inbox, null, "Paint fence", "000000000000001");
        // Bea sees the task through my Inbox, shared with her.
        f.sharedQueue(f.friendship(bea, "Me", 1), inbox, true, 1);
        ItemDetailsFragment details = inboxTaskDetails(me.email);

        details.addCommentButton.performClick();
        ItemCommentFragment screen = commentScreen(details);
        screen.editField.getText().append("Ask");
        screen.editField.setSelection(3);
        screen.atButton.performClick();
        screen.editField.getText().append("be");
        f.settle();
        MentionSuggestionAdapter suggestions = screen.mentionAdapter;
        waitFor("Bea suggested", () -> suggestions.getItemCount() == 1);
        MentionSuggestionAdapter.ViewHolder row = suggestions.createViewHolder(screen.mentionList, 0);
        suggestions.bindViewHolder(row, 0);
        row.itemView.performClick();
        screen.editField.getText().append("about paint");
        screen.sendButton.performClick();
        f.settle();

        // The task counts the comment at once, before any sync.
        assertEquals(1, ModelUtils.getItem(f.app.getContentResolver(), item).numComments);
        f.syncUntil("comment", () -> commentsOf(item) == 1);
        JsonObject uploaded = f.store.rows("comments").stream()
                .filter(c -> str(c, "itemKey").equals(item)).findFirst().get();
        assertEquals("Ask @" + bea.email + " about paint", uploaded.get("content").getAsString());
        assertEquals(me.email, uploaded.get("authorEmail").getAsString());
        assertEquals(1, f.store.row("items", item).get("numComments").getAsInt());
    }

    private long commentsOf(String itemKey) {
        return f.store.rows("comments").stream().filter(c -> str(c, "itemKey").equals(itemKey)).count();
    }

    @Test
    public void editThenDeleteOwnComment() throws Exception {
        Store.Account me = f.account(email("me"), "full");
        String item = f.item(me, f.inbox(me), null, "Fix bike", "000000000000001", 1);
        String comment = f.comment(item, me, "Need a pump", "2024-01-02 10:00:00");
        ItemDetailsFragment details = inboxTaskDetails(me.email);
        waitForComments(details, 1);

        longPressAndChoose(details.commentsListView, 1, ItemDetailsFragment.MENU_EDIT_COMMENT);
        ItemCommentFragment screen = commentScreen(details);
        assertEquals("Need a pump", screen.editField.getText().toString());
        screen.editField.getText().append(" and tyres");
        screen.sendButton.performClick();
        f.settle();
        f.syncUntil("edited", () -> f.store.row("comments", comment).get("content").getAsString().endsWith("tyres"));
        assertEquals("Need a pump and tyres", f.store.row("comments", comment).get("content").getAsString());

        waitFor("edited comment shown", () -> details.commentsListView.getChildCount() >= 2
                && shownComment(details, 0).endsWith("tyres"));
        longPressAndChoose(details.commentsListView, 1, ItemDetailsFragment.MENU_DELETE_COMMENT);
        f.settle();
        f.syncUntil("deleted", () -> f.store.row("comments", comment) == null);
        assertEquals(0, f.store.row("items", item).get("numComments").getAsInt());
    }

    @Test
    public void viewCommenterProfile() throws Exception {
        Store.Account me = f.account(email("me"), "full");
        Store.Account bea = f.account(email("bea"), "full");
        bea.firstName = "Bea";
        bea.lastName = "Stone";
        String inbox = f.inbox(me);
        String item = f.item(me, inbox, null, "Paint fence", "000000000000001", 1);
        f.comment(item, bea, "Which colour?", "2024-01-02 10:00:00");
        ItemDetailsFragment details = inboxTaskDetails(me.email);
        waitForComments(details, 1);

        details.commentsListView.getChildAt(1).findViewById(R.id.comment_profile).performClick();
        waitFor("profile dialog", () -> fragment(details.getActivity(), ProfileInfoDialog.class) != null);
        ProfileInfoDialog profile = fragment(details.getActivity(), ProfileInfoDialog.class);
        assertEquals("Bea Stone", profile.nameView.getText().toString());
        assertEquals(bea.email, profile.emailView.getText().toString());
        assertTrue(profile.getDialog().isShowing());
    }

    @Test
    public void mentionShowsTheNameAndIsEditedAsSpanButUploadedAsEmail() throws Exception {
        Store.Account me = f.account(email("me"), "full");
        Store.Account bea = f.account(email("bea"), "full");
        bea.firstName = "Bea";
        String inbox = f.inbox(me);
        String item = f.item(me, inbox, null, "Paint fence", "000000000000001", 1);
        f.sharedQueue(f.friendship(bea, "Me", 1), inbox, true, 1);
        String comment = f.comment(item, me, "Ask @" + bea.email + " now", "2024-01-02 10:00:00");
        ItemDetailsFragment details = inboxTaskDetails(me.email);
        waitForComments(details, 1);
        waitFor("mention by name", () -> "Ask @Bea now".equals(shownComment(details, 0)));

        longPressAndChoose(details.commentsListView, 1, ItemDetailsFragment.MENU_EDIT_COMMENT);
        ItemCommentFragment screen = commentScreen(details);
        waitFor("mention span", () -> screen.editField.getText().getSpans(0, screen.editField.length(), GQMentionSpan.class).length == 1);
        Editable text = screen.editField.getText();
        GQMentionSpan span = text.getSpans(0, text.length(), GQMentionSpan.class)[0];
        assertEquals(bea.email, span.getEmail());
        assertEquals("@Bea", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        text.append("please");
        screen.sendButton.performClick();
        f.settle();

        f.syncUntil("edited", () -> f.store.row("comments", comment).get("content").getAsString().endsWith("please"));
        assertEquals("Ask @" + bea.email + " now please", f.store.row("comments", comment).get("content").getAsString());
    }

    @Test
    public void commentFromAnotherAccountArrivesWithTheTaskCount() throws Exception {
        Store.Account me = f.account(email("me"), "full");
        Store.Account bea = f.account(email("bea"), "full");
        String inbox = f.inbox(me);
        String item = f.item(me, inbox, null, "Paint fence", "000000000000001", 1);
        f.sharedQueue(f.friendship(bea, "Me", 1), inbox, true, 1);
        f.comment(item, me, "Bought paint", "2024-01-02 10:00:00");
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
        f.store.upload(bea, changes);
        ServerClients.sync(me.email, false, true);

        waitForComments(details, 2);
        waitFor("count label", () -> "2 COMMENTS".equals(details.commentsLabel.getText().toString()));
        assertEquals("Done!", shownComment(details, 1));
        assertEquals(2, ModelUtils.getItem(f.app.getContentResolver(), item).numComments);
    }
}
