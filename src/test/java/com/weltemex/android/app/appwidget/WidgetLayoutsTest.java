package com.weltemex.android.app.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.weltemex.android.app.FragmentListsTest;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.WidgetPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Each widget provider builds its layout through RemoteViews (which inflates only the view
 * classes RemoteViews allows) and binds every view it names; the list widget's rows come from
 * its RemoteViewsService.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetLayoutsTest {
    final Context context = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        FragmentListsTest.signIn(context);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Every update inflates the layout again from the RemoteViews.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    void bookmark(int widgetId, String type, String key, String title) {
        WidgetPrefs.setBookmarkAccount(context, widgetId, FragmentListsTest.EMAIL);
        WidgetPrefs.setBookmarkType(context, widgetId, type);
        WidgetPrefs.setBookmarkKey(context, widgetId, key);
        WidgetPrefs.setBookmarkTitle(context, widgetId, title);
        WidgetPrefs.setBookmarkMinorTitle(context, widgetId, "Queues");
        WidgetPrefs.setBookmarkColor(context, widgetId, 0xff3366cc);
    }

    static void assertClickable(View root, int... ids) {
        for (int id : ids) {
            assertTrue(root.getResources().getResourceEntryName(id), root.findViewById(id).hasOnClickListeners());
        }
    }

    @Test
    public void launcherWidgetOpensEachScreen() {
        View view = widgets.getViewFor(widgets.createWidget(WelteMexAppWidgetProvider.class, R.layout.widget_layout));
        assertClickable(view, R.id.widget_logo, R.id.widget_search, R.id.widget_add_voice, R.id.widget_add_text);
    }

    @Test
    public void bookmarkWidgetShowsItsBookmark() {
        // The first id ShadowAppWidgetManager hands out is 1.
        bookmark(1, "Inbox", "in1", "Inbox");
        View view = widgets.getViewFor(widgets.createWidget(BookmarkWidgetProvider.class, R.layout.widget_layout_bookmark));
        assertEquals("Inbox", ((TextView) view.findViewById(R.id.major_title)).getText().toString());
        assertEquals("Queues", ((TextView) view.findViewById(R.id.minor_title)).getText().toString());
        assertNotNull(view.findViewById(R.id.box));
        assertClickable(view, R.id.bookmark_container);
    }

    @Test
    public void listWidgetShowsRowsFromItsService() {
        context.getContentResolver().insert(QueueTable.CONTENT_URI, FragmentListsTest.INBOX);
        context.getContentResolver().insert(ItemTable.CONTENT_URI, FragmentListsTest.v("key", "i1", "queueKey", "in1",
                "description", "Buy milk", "position", 1, "completed", 0, "crossed", 0, "dateCreated", "2024-01-02 10:00:00"));
        bookmark(1, "Inbox", "in1", "Inbox");
        View view = widgets.getViewFor(widgets.createWidget(ListWidgetProvider.class, R.layout.widget_layout_list));
        assertClickable(view, R.id.list_title, R.id.list_add_task);
        assertNotNull(view.findViewById(R.id.list_view));
        assertNotNull(view.findViewById(R.id.empty_view));

        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(ListWidgetRemoteViewsService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        View row = factory.getViewAt(0).apply(context, new FrameLayout(context));
        assertEquals("Buy milk", ((TextView) row.findViewById(R.id.item_description)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.item_count)).getText().toString());
        for (int id : new int[] {R.id.item_box, R.id.item_dueDate, R.id.item_subtasks, R.id.item_container}) {
            assertNotNull(row.getResources().getResourceEntryName(id), row.findViewById(id));
        }
    }
}
