/*
 * Builds a bare BaseActivity with a saved current account, fills the accounts cache for one item,
 * and attaches ItemCommentFragment for that item. It then drives the comment field through the "@"
 * button, typed text, suggestion rows and key events. AsyncTasks run on one background thread set
 * up in setUp, and settle waits for that thread and idles the main looper so results reach the
 * views before each assertion. tearDown stops the thread and empties the singleton cache so no
 * test sees another test's accounts.
 */
package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.weltemex.android.app.adapters.MentionSuggestionAdapter;
import com.weltemex.android.app.cache.AccountsCache;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQMentionUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Typing "@" in a new comment lists the accounts with access to the item, "all" first and the
 * rest by name; more letters filter the list, and a tapped row becomes a mention span.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionSuggestionsTest {
    /**
     * Single thread on which Robolectric's paused AsyncTask shadow runs tasks.
     */
    private ExecutorService background;

    @Before
    public void setUp() {
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        background.shutdownNow();
        AccountsCache.getInstance().clearAll();
    }

    /**
     * Cached entry for one account: a name and an empty picture URL.
     */
    private static HashMap<String, String> person(String name) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("name", name);
        values.put("picUrl", "");
        return values;
    }

    /**
     * The empty task queues behind every earlier task on the single thread, so its completion
     * means those tasks have finished; idling the main looper then delivers their results. It
     * fails with a TimeoutException after five seconds.
     */
    private void settle() throws Exception {
        background.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The comment field of item1, whose accounts with access are Al, Bea and "all". */
    private ItemCommentFragment openComments() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        GQAccount account = new GQAccount("u@x.example", "auth", "acct1");
        WelteMexSharedPrefs.saveAccount(activity, account);
        WelteMexSharedPrefs.setCurrentAccountEmail(activity, account.email);

        // the accounts with access, as AccountsFetcherTask caches them after a fetch
        HashMap<String, HashMap<String, String>> accounts = new HashMap<String, HashMap<String, String>>();
        // Inserted unsorted; the order asserted later comes from the fragment, not from this map.
        accounts.put("bea@x.example", person("Bea"));
        accounts.put("all", person("Everyone"));
        accounts.put("al@x.example", person("Al"));
        AccountsCache.getInstance().put("item1", accounts);

        // commitNow attaches the fragment at once, so its views exist when settle runs.
        ItemCommentFragment fragment = ItemCommentFragment.newInstance(null, "item1", null, "");
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        settle();
        return fragment;
    }

    @Test
    public void atSignListsAccountsThenTappedRowBecomesMention() throws Exception {
        ItemCommentFragment fragment = openComments();
        // After settle the card lists all three entries: the all entry first, then the others by
        // name.
        fragment.atButton.performClick();
        settle();
        MentionSuggestionAdapter adapter = fragment.mentionAdapter;
        assertEquals(View.VISIBLE, fragment.mentionCardView.getVisibility());
        assertEquals(3, adapter.getItemCount());
        assertEquals("all", adapter.users.get(0).getEmail());
        assertEquals("Al", adapter.users.get(1).getName());
        assertEquals("Bea", adapter.users.get(2).getName());

        Editable text = fragment.editField.getText();
        // Letters inserted at the cursor after the "@" narrow the list to the one entry they
        // match.
        text.insert(fragment.editField.getSelectionStart(), "be");
        settle();
        assertEquals(1, adapter.getItemCount());
        GQMentionUser bea = adapter.users.get(0);
        assertEquals("bea@x.example", bea.getEmail());

        // Creates and binds row 0 directly, without a layout pass, to read its name and email
        // views.
        MentionSuggestionAdapter.ViewHolder row = adapter.createViewHolder(fragment.mentionList, 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("Bea", row.nameView.getText().toString());
        assertEquals("bea@x.example", row.emailView.getText().toString());

        // Tapping replaces the "@" and the typed letters with "@", the name and a space. A span
        // over the first four characters carries the email, and the card closes.
        row.itemView.performClick();
        assertEquals("@Bea ", fragment.editField.getText().toString());
        GQMentionSpan[] spans = fragment.editField.getText().getSpans(0, 4, GQMentionSpan.class);
        assertEquals(1, spans.length);
        assertEquals("bea@x.example", spans[0].getEmail());
        assertEquals(View.GONE, fragment.mentionCardView.getVisibility());
    }

    @Test
    public void mentionsStayWholeAndAQueryEndsWithItsAtSign() throws Exception {
        ItemCommentFragment fragment = openComments();
        GQEditText field = fragment.editField;
        Editable text = field.getText();
        fragment.atButton.performClick();
        settle();
        MentionSuggestionAdapter.ViewHolder row = fragment.mentionAdapter.createViewHolder(fragment.mentionList, 0);
        // Row 2 of the sorted list is the entry mentioned in the first test, so the mention fills
        // the first five characters again; appending four letters makes nine.
        fragment.mentionAdapter.bindViewHolder(row, 2);
        row.itemView.performClick();
        text.append("word");
        assertEquals("@Bea word", text.toString());

        // A selection may start or end at a mention's edge.
        field.setSelection(0, 9);
        assertEquals(0, field.getSelectionStart());
        assertEquals(9, field.getSelectionEnd());
        // Backspace on a selected word goes to the word, not to the mention before it.
        field.setSelection(5, 9);
        // The delete key goes through the field's input connection, as a keyboard would send it.
        field.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(text.toString().startsWith("@Bea "));
        // Text typed over a selected mention takes its place.
        text.replace(0, 5, "Hi ");
        assertTrue(text.toString().startsWith("Hi "));
        // Replacing the mention together with its trailing space leaves no span behind.
        assertEquals(0, text.getSpans(0, text.length(), GQMentionSpan.class).length);

        // Deleting a range that covers an open query's "@" ends the query.
        fragment.atButton.performClick();
        settle();
        assertEquals(View.VISIBLE, fragment.mentionCardView.getVisibility());
        text.delete(1, 4);
        assertEquals(View.GONE, fragment.mentionCardView.getVisibility());
    }
}
