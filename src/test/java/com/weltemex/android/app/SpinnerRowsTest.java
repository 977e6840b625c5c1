/*
 * Signs in a business account on the device and inserts a category, a queue and an inbox straight
 * into the content providers, then builds the queue editor and the bookmark widget configuration
 * and checks the first dropdown row of each spinner. assertRow waits for the spinner's adapter to
 * have rows, inflates row 0 as a dropdown view and looks for the bound id and, when given, the
 * shown text.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.values;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import com.weltemex.android.app.appwidget.BookmarkConfigActivity;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The dropdown rows of the queue editor's and the widget configuration's spinners (their own
 * layouts) hold the ids their adapters bind. The job tests pick spinner rows by position, which
 * lays out only the selected view; a dropdown is opened by no job test.
 */
@RunWith(RobolectricTestRunner.class)
public class SpinnerRowsTest {
    static final String EMAIL = "ann@example.com";
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signInWithData() {
        // Expiration here is in milliseconds, a day (86400000 ms) ahead, unlike the seconds the
        // server store takes; the account is saved before it is made current.
        GQAccount account = new GQAccount(EMAIL, "auth", "acct1");
        account.product = GQAccount.PRODUCT_BUSINESS;
        account.expiration = System.currentTimeMillis() + 86400000L;
        WelteMexSharedPrefs.saveAccount(context, account);
        WelteMexSharedPrefs.setCurrentAccountEmail(context, EMAIL);
        // Category c1 holds queue Errands; the inbox row has inbox 1, no category and rowOrder 0.
        context.getContentResolver().insert(CategoryTable.CONTENT_URI, values("key", "c1", "name", "Work", "rowOrder", 1));
        context.getContentResolver().insert(QueueTable.CONTENT_URI, values("key", "q1", "categoryKey", "c1",
                "name", "Errands", "rowOrder", 1, "className", "blue", "inbox", 0, "ownerAcctKey", "acct1"));
        context.getContentResolver().insert(QueueTable.CONTENT_URI, values("key", "in1", "name", "Inbox",
                "inbox", 1, "ownerAcctKey", "acct1", "rowOrder", 0, "className", "blue"));
    }

    /** The dropdown view of the spinner's first row holds the id and (when given) shows the text. */
    void assertRow(View root, int spinnerId, int id, String shown) {
        Spinner spinner = root.findViewById(spinnerId);
        String name = context.getResources().getResourceEntryName(spinnerId);
        SpinnerAdapter adapter = spinner.getAdapter();
        // Polls for up to 5000 ms, reading the adapter anew each pass since the spinner may be
        // given another one; if rows never come the loop ends and the assert below fails with the
        // spinner's name.
        for (long end = System.currentTimeMillis() + 5000;
                adapter.getCount() == 0 && System.currentTimeMillis() < end; adapter = spinner.getAdapter()) {
            JobsFixture.idle();
        }
        assertTrue(name + " rows", adapter.getCount() > 0);
        // No convertView and a fresh parent make the adapter inflate a new row from its dropdown
        // layout.
        View row = adapter.getDropDownView(0, null, new FrameLayout(context));
        assertNotNull(name, row.findViewById(id));
        if (shown != null) {
            assertTrue(name + " shows " + shown, JobsFixture.showsText(row, shown));
        }
    }

    @Test
    public void queueEditorSpinners() {
        View root = Robolectric.buildActivity(EditQueueActivity.class).setup().get().getWindow().getDecorView();
        JobsFixture.idle();
        assertRow(root, R.id.spinner_class, R.id.queueBox, null);
        assertRow(root, R.id.spinner_category, R.id.spinner_category_name, "Work");
    }

    @Test
    public void widgetConfigSpinners() {
        // Configures widget id 7 through the standard AppWidgetManager extra.
        Intent intent = new Intent(context, BookmarkConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        View root = Robolectric.buildActivity(BookmarkConfigActivity.class, intent).setup().get()
                .getWindow().getDecorView();
        JobsFixture.idle();
        assertRow(root, R.id.spinner_bookmark_account, R.id.spinner_row_text, EMAIL);
        assertRow(root, R.id.spinner_bookmark_type, R.id.spinner_row_text, "My Queues");
        assertRow(root, R.id.spinner_bookmark_queues, R.id.spinner_category_name, "Errands");
        assertRow(root, R.id.spinner_bookmark_inbox, R.id.spinner_queue_box, "Inbox");
    }
}
