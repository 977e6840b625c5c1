package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonObject;
import com.mobeta.android.dslv.DragSortListView;
import com.weltemex.android.app.data.ChangeTable;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The app side of the job tests (the server side is com.weltemex.server.ServerClients): the host's
 * start-up steps Robolectric leaves out, screens opened and closed, waiting for the app's tasks and
 * loaders, and what a list shows and how a user works it (taps, context menus, drag and drop).
 */
public final class JobsFixture {

    private JobsFixture() {
    }

    /**
     * The manifest's content providers, started on the main thread as a device starts them with the
     * app's process (AppStart.startProviders). Robolectric would make each on first use, which can be
     * a loader's thread, where WelteMexProvider.onCreate can't make its Handler. Firebase's init
     * provider among them initialises Firebase, which the panels reach.
     */
    static void startProviders() {
        try {
            AppStart.startProviders(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A fresh e-mail, so tests sharing the server's store never meet. */
    static String email(String name) {
        return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@x.example";
    }

    /**
     * A paid account stored by test code and signed in; the rows seed puts on the server come
     * down with the first sync.
     */
    static Store.Account signInAndDownload(String email, Consumer<Store.Account> seed) throws Exception {
        return signInAndDownload(email, "pro", seed);
    }

    static Store.Account signInAndDownload(String email, String product, Consumer<Store.Account> seed) throws Exception {
        Store.Account account = ServerClients.paidAccount(email, product);
        seed.accept(account);
        ServerClients.signInAndSync(email);
        return account;
    }

    // ------------------------------------------------------------ screens

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** A screen started as Android starts it (setup: create, start, resume, visible). */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Ends the screens the test opened, as leaving them would: their loaders stop, so no load
     * still running in the background lands in a later test.
     */
    public static void closeScreens() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = opened.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
        awaitTasks();
    }

    // ------------------------------------------------------------ waiting

    static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (loaders and tasks deliver there) until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * Waits until AsyncTask's serial executor (ManagedAsyncTask, PostTask) has run what was given
     * to it, then delivers the results on the main thread; twice, for tasks started by results.
     */
    static void awaitTasks() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the started tasks finish and runs the syncs they asked for, until no change is left to upload. */
    static void finishTasks() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            awaitTasks();
            ServerClients.runQueuedWork();
            awaitTasks();
            try (Cursor c = query(ChangeTable.CONTENT_URI, null)) {
                if (c.getCount() == 0) {
                    break;
                }
            }
        }
    }

    // ------------------------------------------------------------ fragments and lists

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = type.cast(f);
            }
        }
        return found;
    }

    static <T extends Fragment> T awaitFragment(FragmentActivity activity, Class<T> type) {
        await(type.getSimpleName(), () -> fragment(activity, type) != null);
        return fragment(activity, type);
    }

    /** The list fragment of that class in the activity, once its loader has delivered rows. */
    static <T extends ListFragment> T loadedList(FragmentActivity activity, Class<T> type, int rows) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed() && f.getView() != null) {
                    ListAdapter adapter = ((ListFragment) f).getListAdapter();
                    if (adapter != null && adapter.getCount() == rows) {
                        return type.cast(f);
                    }
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " with " + rows + " rows");
    }

    /** The open list of the panel, loaded with n rows, all laid out. */
    static ItemListFragment itemList(FragmentActivity panel, int rows) {
        ItemListFragment list = awaitFragment(panel, ItemListFragment.class);
        await(rows + " task rows", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == rows
                && list.getListView().getChildCount() >= rows);
        return list;
    }

    /** A tap on a task row: the details pager shows its ItemDetailsFragment once the item loaded. */
    static ItemDetailsFragment openDetails(FragmentActivity panel, ItemListFragment list, int position) {
        click(list.getListView(), position);
        await("details", () -> {
            ItemDetailsFragment d = fragment(panel, ItemDetailsFragment.class);
            return d != null && d.item != null;
        });
        return fragment(panel, ItemDetailsFragment.class);
    }

    /** The descriptions the task list shows, comma-separated, once they are the expected ones (or after 5 s). */
    static String shown(ItemListFragment fragment, String expected) {
        String text = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            ListAdapter adapter = fragment.getListAdapter();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < adapter.getCount(); i++) {
                TextView d = adapter.getView(i, null, fragment.getListView()).findViewById(R.id.item_description);
                b.append(i == 0 ? "" : ",").append(d.getText());
            }
            text = b.toString();
            if (text.equals(expected)) {
                break;
            }
        }
        return text;
    }

    /** The row the list shows at the position, once laid out in the list. */
    static View laidOutRow(ListView list, int position) {
        for (long end = System.currentTimeMillis() + 5000;
                list.getChildCount() <= position && System.currentTimeMillis() < end; ) {
            idle();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The values of a column over the rows of a cursor adapter (null while it has no cursor). */
    static List<String> column(ListAdapter adapter, String column) {
        Cursor cursor;
        try {
            // androidx's and the drag-sort library's cursor adapters both have getCursor()
            cursor = (Cursor) adapter.getClass().getMethod("getCursor").invoke(adapter);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        List<String> values = new ArrayList<>();
        int index = cursor.getColumnIndexOrThrow(column);
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            values.add(cursor.getString(index));
        }
        return values;
    }

    static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ what a user does to a list

    /** A tap on a list row, as ListView delivers it. */
    static void click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        assertNotNull(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Menu item of a list's context menu, picked on the row at that position. */
    static MenuItem contextItem(int id, ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position));
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Picks a context menu item as the activity passes it on to its fragments. */
    static void pickContextItem(FragmentActivity activity, int id, ListView list, int position) {
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(id, list, position)));
        idle();
    }

    /**
     * A long press on a shown row: the list builds the context menu (its fragment's
     * onCreateContextMenu) and the window shows it as a dialog; the item with the id is chosen.
     */
    static void longPressAndChoose(ListView list, int position, int itemId) {
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " shown", child);
        assertTrue(list.showContextMenuForChild(child));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("context menu has no item " + itemId);
    }

    /** The drag-sort list's drop of the row at from onto to, as the list reports a finished drag. */
    static void dragAndDrop(ListView list, int from, int to) {
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list, "mDropListener");
        drop.drop(from, to);
    }

    // ------------------------------------------------------------ the app's database

    /** Content values from name/value pairs, each value as its text. */
    static ContentValues values(Object... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return values;
    }

    static Cursor query(Uri uri, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        assertNotNull(c);
        return c;
    }

    static GQItem local(String key) {
        return ModelUtils.getItem(RuntimeEnvironment.getApplication().getContentResolver(), key);
    }

    /** The single logged change of that type, as {entityType, entityKey, ancestorKey, changeValue}. */
    static String[] loggedChange(String changeType) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChangeTable.CONTENT_URI,
                new String[] {"entityType", "entityKey", "ancestorKey", "changeValue"}, "changeType=?",
                new String[] {changeType}, null)) {
            assertEquals(changeType, 1, c.getCount());
            c.moveToFirst();
            return new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        }
    }

    /** The server's row of the owner's task with the description, or null. */
    static JsonObject serverItem(Store.Account owner, String description) {
        return ServerClients.store().rows("items").stream().filter(i -> i.get("ownerAcctKey").getAsString().equals(owner.key)
                && i.get("description").getAsString().equals(description)).findFirst().orElse(null);
    }
}
