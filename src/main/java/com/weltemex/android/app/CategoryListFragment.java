/*
 * Shows the categories in a drag-sortable list, filled by loader 32 from the category view in
 * ascending row order. onLoadFinished swaps each new cursor into the adapter. A content observer
 * on the category and queue tables forces that loader to reload, except while a row is being
 * dragged. When a drag ends, the adapter's cursor positions give the new display order, and any
 * change is passed as category keys to UpdateCategoryOrdersTask. Clicks are passed to the hosting
 * activity, context menu items open the edit screen or a delete dialog, and an "addedCategory"
 * local broadcast scrolls to the last row.
 */
package com.weltemex.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.adapters.WelteMexSortCursorAdapter;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.CategoryView;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.dialogs.DeleteCategoryDialog;
import com.weltemex.android.app.models.GQCategory;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.tasks.UpdateCategoryOrdersTask;
import com.weltemex.android.app.util.LogUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.ArrayList;

public class CategoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ContainerFragment, WelteMexSortCursorAdapter.OnItemDroppedListener {

   public static final String LOG_TAG = LogUtils.makeLogTag(CategoryListFragment.class);
   /**
    * Paired with TO_IDS by index, so category_name fills R.id.name and numQueues fills
    * R.id.numQueues; both arrays must keep the same length and order.
    */
   public static final String[] FROM_COLUMNS = new String[]{ "category_name", "numQueues" };
   public static final int[] TO_IDS = new int[]{ R.id.name, R.id.numQueues };

   public OnCategorySelectedListener listener;

   public WelteMexSortCursorAdapter categoryAdapter;
   public final ContentObserver contentObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
         // A queued change can arrive while no activity is attached; the method then does nothing
         // and leaves the loader alone.
         if (getActivity() == null) return;

         CategoryListFragment listFragment = CategoryListFragment.this;

         // Skip the requery while a category is being dragged
         if (categoryAdapter.isDragging()) return;

         // Id 32 must match the id passed to restartLoader in onCreate, or this lookup returns
         // null and no reload happens.
         Loader<Cursor> loader = listFragment.getLoaderManager().getLoader(32);
         if (loader != null) {
            loader.forceLoad();
         }
      }
   };

   public DragSortController dragController;
   public DragSortListView dragListView;

   public BroadcastReceiver addedCategoryReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Targets the last adapter row; with an empty adapter the position would be -1.
         getListView().smoothScrollToPosition(getListView().getAdapter().getCount() - 1);
      }
   };

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      categoryAdapter.swapCursor(cursor);
   }

   /**
    * The cursor must already be moved to a row; indexes 0 to 4 follow the order of
    * CategoryColumns.COLUMNS.
    */
   public static GQCategory categoryFromRow(Cursor cursor) {
      GQCategory category = new GQCategory();
      category.id = cursor.getInt(0);
      category.key = cursor.getString(1);
      category.name = cursor.getString(2);
      category.rowOrder = cursor.getInt(3);
      category.numQueues = cursor.getInt(4);
      return category;
   }

   /**
    * Projection for the loader; categoryFromRow and onItemDropped read columns by index (1 key, 3
    * row order), so reordering these names breaks both.
    */
   public interface CategoryColumns {
      public String[] COLUMNS = new String[]{
            "_id",
            "category_key",
            "category_name",
            "category_rowOrder",
            "numQueues"
      };
   }

   public class CategoryViewBinder implements SimpleDragSortCursorAdapter.ViewBinder {

      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
         // Returning false leaves every view to the adapter's own binding of FROM_COLUMNS to
         // TO_IDS.
         return false;
      }
   }

   public static WelteMexSortCursorAdapter getCategoryAdapter(CategoryListFragment fragment) {
      return fragment.categoryAdapter;
   }

   @Override
   public GQContainer getContainer() {
      // Returns a new, empty container each call; this fragment keeps no container state.
      GQContainer container = new GQContainer();
      return container;
   }

   @Override
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // The host must be a PanelActivity or the cast throws; in dual-pane mode the scrollbar moves
      // to the left edge.
      PanelActivity panelActivity = (PanelActivity) getActivity();
      if (panelActivity.isDualPane()) {
         getListView().setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
      }
      this.registerForContextMenu(getListView());

      // The layout's list must be a DragSortListView, otherwise this cast fails.
      this.dragListView = (DragSortListView) getListView();

      // One controller serves as both the float view manager and the touch listener, so drags
      // start on touch-down on the category_folder handle, with sorting on and removal off.
      this.dragController = new DragSortController(dragListView);
      dragController.setDragHandleId(R.id.category_folder);
      dragController.setRemoveEnabled(false);
      dragController.setSortEnabled(true);
      dragController.setBackgroundColor(Color.parseColor("#F8F9C7"));
      dragController.setDragInitMode(DragSortController.ON_DOWN);

      dragListView.setFloatViewManager(dragController);
      dragListView.setOnTouchListener(dragController);
      dragListView.setDragEnabled(true);
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      try {
         // Rethrows with a message that names the activity, so a host that doesn't implement the
         // listener fails early.
         listener = (OnCategorySelectedListener) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement OnCategorySelectedListener");
      }

      ContentResolver resolver = activity.getContentResolver();
      // Queue changes are watched too, because each row shows a numQueues count that depends on
      // the queue table.
      resolver.registerContentObserver(CategoryTable.CONTENT_URI, true, contentObserver);
      resolver.registerContentObserver(QueueTable.CONTENT_URI, true, contentObserver);
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
      // A drag can change the displayed order without changing the cursor, so the list position is
      // first mapped to a cursor position before the row is read.
      info.position = categoryAdapter.getCursorPosition(info.position);

      Cursor cursor = categoryAdapter.getCursor();
      cursor.moveToPosition(info.position);
      GQCategory category = categoryFromRow(cursor);
      switch (menuItem.getItemId()) {
         case R.id.edit_category:
            Intent editCategoryIntent = new Intent(getActivity().getApplicationContext(), EditCategoryActivity.class);
            editCategoryIntent.putExtra("categoryObj", category.toJsonString());
            startActivity(editCategoryIntent);
            return true;
         case R.id.delete_category:
            // The second argument is true only when the category still has queues.
            DeleteCategoryDialog dialog = DeleteCategoryDialog.newInstance(category, (category.numQueues != 0));
            dialog.show(getActivity().getSupportFragmentManager(), null);
            return true;
      }

      return super.onContextItemSelected(menuItem);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Results arrive later through onLoadFinished; the adapter starts with a null cursor until
      // then.
      getLoaderManager().restartLoader(32, null, this);

      categoryAdapter = new WelteMexSortCursorAdapter(this, getActivity().getApplicationContext(),
            R.layout.list_item_category, null, FROM_COLUMNS, TO_IDS, 0x0002);

      CategoryViewBinder categoryViewBinder = new CategoryViewBinder();
      categoryAdapter.setViewBinder(categoryViewBinder);
      setListAdapter(categoryAdapter);

      setHasOptionsMenu(true);
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // The header title is taken from the name view of the long-pressed row.
      TextView titleTextView = (TextView) (info.targetView.findViewById(R.id.name));
      menu.setHeaderTitle(titleTextView.getText().toString());

      Drawable icon = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.category_folder);
      // Tints the folder icon grey; SRC_ATOP keeps the icon's shape and replaces its colours.
      icon.setColorFilter(Color.parseColor("#CFCFCF"), PorterDuff.Mode.SRC_ATOP);
      menu.setHeaderIcon(icon);
      MenuInflater inflater = getActivity().getMenuInflater();
      inflater.inflate(R.menu.context_menu_category, menu);
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Sorting by row order keeps cursor order equal to the saved order, which onItemDropped
      // compares against.
      return new CursorLoader(getActivity(), CategoryView.CONTENT_URI, CategoryColumns.COLUMNS, null, null, "category_rowOrder asc");
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.fragment_category_list, menu);
   }

   @Override
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_category_list, null);

      return view;
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // A single unregister removes the observer from both the category and queue URIs registered
      // in onAttach.
      getActivity().getContentResolver().unregisterContentObserver(contentObserver);
   }

   @Override
   public void onItemDropped(int fromPosition, int toPosition) {
      // Cursor positions listed in the new display order. Example: rows with orders 1, 2, 3, after
      // dragging the first to the end, give [1, 2, 0]. The row at cursor 1 has order 2 but index 0
      // expects 1, so a change is found.
      ArrayList<Integer> cursorPositions = categoryAdapter.getCursorPositions();
      int cursorPositionsSize = cursorPositions.size();
      ArrayList<String> categoryKeyArrayList = new ArrayList<String>(cursorPositionsSize);

      // Only persist the new order if some category's row order actually changed
      boolean rowOrderChanged = false;
      Cursor cursor = categoryAdapter.getCursor();
      // The loop does not stop at the first change, because every key is needed to send the full
      // new order.
      for (int i = 0; i < cursorPositionsSize; i++) {
         cursor.moveToPosition(cursorPositions.get(i));
         categoryKeyArrayList.add(cursor.getString(1));
         int oldOrder = cursor.getInt(3);
         int newOrder = i + 1;
         if (oldOrder != newOrder) {
            rowOrderChanged = true;
         }
      }

      if (rowOrderChanged) {
         // The task gets one bundle holding all category keys in display order, under
         // "categoryArray".
         Bundle[] bundles = new Bundle[1];
         bundles[0] = new Bundle();
         bundles[0].putSerializable("categoryArray", categoryKeyArrayList);
         new UpdateCategoryOrdersTask(getActivity()).execute(bundles);
      }
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {
      // Same mapping as the context menu: the list position is translated to a cursor position
      // before reading the row.
      int cursorPos = categoryAdapter.getCursorPosition(position);

      Cursor cursor = categoryAdapter.getCursor();
      cursor.moveToPosition(cursorPos);

      GQCategory category = categoryFromRow(cursor);
      // Always asks for a refresh and passes no item key.
      listener.onCategorySelected(category, true, null);
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      // Drops the adapter's cursor when the loader resets, so the list holds no reference to data
      // the loader is releasing.
      categoryAdapter.swapCursor(null);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      switch (menuItem.getItemId()) {

         case R.id.menu_add_category:
            // Adding reuses the edit screen, giving it a freshly constructed GQCategory instead of
            // an existing row.
            GQCategory category = new GQCategory();
            Intent addCategoryIntent = new Intent(getActivity().getApplicationContext(), EditCategoryActivity.class);
            addCategoryIntent.putExtra("categoryObj", category.toJsonString());
            startActivity(addCategoryIntent);
            return true;
      }

      // Returning false leaves other menu items to other handlers.
      return false;
   }

   @Override
   public void onPause() {
      super.onPause();
      // Paired with onResume, so "addedCategory" broadcasts are received only while the fragment
      // is resumed.
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addedCategoryReceiver);
   }

   @Override
   public void onResume() {
      super.onResume();

      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(addedCategoryReceiver, new IntentFilter("addedCategory"));
   }

   public static interface OnCategorySelectedListener {
      public void onCategorySelected(GQCategory category, boolean doRefresh, String itemKey);
   }
}
