package com.weltemex.android.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import com.weltemex.android.app.appwidget.BookmarkConfigActivity;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.QueueTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The spinners of the queue editor and the widget configuration show their rows in both the
 * selected view and the dropdown, with the ids their adapters bind.
 */
@RunWith(RobolectricTestRunner.class)
public class SpinnerRowsTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signInWithData() {
        FragmentListsTest.signIn(context);
        context.getContentResolver().insert(CategoryTable.CONTENT_URI, FragmentListsTest.CATEGORY);
        context.getContentResolver().insert(QueueTable.CONTENT_URI, FragmentListsTest.QUEUE);
        context.getContentResolver().insert(QueueTable.CONTENT_URI, FragmentListsTest.INBOX);
    }

    /** Both views of the spinner's first row hold the id and (when given) show the text. */
    void assertRow(View root, int spinnerId, int id, String shown) {
        Spinner spinner = root.findViewById(spinnerId);
        String name = context.getResources().getResourceEntryName(spinnerId);
        SpinnerAdapter adapter = spinner.getAdapter();
        for (long end = System.currentTimeMillis() + 5000;
                adapter.getCount() == 0 && System.currentTimeMillis() < end; adapter = spinner.getAdapter()) {
            JobsFixture.idle();
        }
        assertTrue(name + " rows", adapter.getCount() > 0);
        FrameLayout parent = new FrameLayout(context);
        for (View row : new View[] {adapter.getView(0, null, parent), adapter.getDropDownView(0, null, parent)}) {
            assertNotNull(name, row.findViewById(id));
            if (shown != null) {
                assertTrue(name + " shows " + shown, JobsFixture.showsText(row, shown));
            }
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
        Intent intent = new Intent(context, BookmarkConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        View root = Robolectric.buildActivity(BookmarkConfigActivity.class, intent).setup().get()
                .getWindow().getDecorView();
        JobsFixture.idle();
        assertRow(root, R.id.spinner_bookmark_account, R.id.spinner_row_text, FragmentListsTest.EMAIL);
        assertRow(root, R.id.spinner_bookmark_type, R.id.spinner_row_text, "My Queues");
        assertRow(root, R.id.spinner_bookmark_queues, R.id.spinner_category_name, "Errands");
        assertRow(root, R.id.spinner_bookmark_inbox, R.id.spinner_queue_box, "Inbox");
    }
}
