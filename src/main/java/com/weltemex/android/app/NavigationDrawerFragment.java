/*
 * Presents a navigation drawer list and reports picks to the host activity. onAttach casts the
 * host to NavigationDrawerCallbacks and registers a content observer on the item and assignment
 * tables, which refreshes the adapter on each change until onDetach. onCreateView builds the list
 * with an account-email header, labels and icons; the host must then call setUp, which binds the
 * drawer to the action bar through an ActionBarDrawerToggle that several callbacks depend on.
 * currentPosition, the checked row, is shared by selectItem, setSelectedNavigationItem and
 * onCreateView and survives recreation through saved state.
 */
package com.weltemex.android.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.weltemex.android.app.adapters.NavDrawerAdapter;
import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    public static final String logTag = LogUtils.makeLogTag(NavigationDrawerFragment.class);

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Set true in onCreate only when saved state exists.
     */
    public boolean restoredFromState;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    public NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    public ActionBarDrawerToggle drawerToggle;

    public DrawerLayout drawerLayout;
    public ListView drawerListView;
    public View drawerView;

    /**
     * Row to show as checked; ListView positions count the header added in onCreateView, so 0 is
     * the header row.
     */
    public int currentPosition = 0;

    public NavDrawerAdapter adapter;

    /**
     * Built with a Handler at field initialisation, so changes arrive on the looper of the thread
     * that creates the fragment; they are ignored while detached or before onCreateView has made
     * the adapter.
     */
    public final ContentObserver drawerObserver =
            new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    if (getActivity() == null) {
                        return;
                    }

                    if (adapter == null) {
                        return;
                    }

                    adapter.notifyDataSetChanged();
                }
            };

    public NavigationDrawerFragment() {
    }

    /**
     * False until setUp has supplied the drawer layout.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Casts the host to AppCompatActivity, so any other host throws ClassCastException here.
     */
    public final ActionBar getActionBarCompat() {
        AppCompatActivity activity = ((AppCompatActivity) getActivity());

        return activity.getSupportActionBar();
    }

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Enables the options-menu callbacks below, which adjust the action bar while the drawer is
     * open.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host without the interface fails at attach with a clear message instead of later at
        // the first selection.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

        ContentResolver resolver = activity.getContentResolver();
        // The true flag also delivers changes to URIs beneath each table URI.
        resolver.registerContentObserver(ItemTable.CONTENT_URI, true, drawerObserver);
        resolver.registerContentObserver(AssignmentTable.CONTENT_URI, true, drawerObserver);
    }

    /**
     * drawerToggle exists only after setUp, so the host must call setUp before configuration
     * changes reach here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the checked row before onCreateView applies it.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            restoredFromState = true;
        }
    }

    /**
     * While the drawer is open the action bar shows the app name instead of the activity's own
     * title.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (drawerLayout != null && isDrawerOpen()) {
            restoreActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // The header shows the current account's email.
        GQAccount currentAccount = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());

        View header = inflater.inflate(R.layout.navigation_header, null);
        TextView emailTextView = (TextView) header.findViewById(R.id.email);
        emailTextView.setText(currentAccount.email);
        drawerListView.addHeaderView(header);

        String[] labels = getResources().getStringArray(R.array.navigation_array);

        // Clicks go through selectItem with the list position, header row included.
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        TypedArray items = getResources().obtainTypedArray(R.array.navigation_icon_array);
        // The adapter is given the action bar's themed context, the label array and the icon
        // array.
        adapter = new NavDrawerAdapter(getActionBarCompat().getThemedContext(), android.R.layout.simple_list_item_activated_1, labels, items);

        drawerListView.setAdapter(adapter);
        drawerListView.setItemChecked(currentPosition, true);

        return drawerListView;
    }

    /**
     * Stops observer updates once the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;

        ContentResolver resolver = getActivity().getContentResolver();
        resolver.unregisterContentObserver(drawerObserver);
    }

    /**
     * The toggle consumes the home button to open or close the drawer; other items fall through to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the menu while the drawer is open; after it closes, the invalidation in the toggle
     * rebuilds the activity's menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (drawerLayout != null && isDrawerOpen()) {
            menu.clear();
        }
    }

    /**
     * Stores the checked row that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Kept so isDrawerOpen and selectItem can query and close this fragment's drawer view.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                NavigationDrawerFragment.this.drawerLayout,         /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The toggle may report drawer events after the fragment was removed, when
                // getActivity() would be null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Registering the toggle as listener keeps its icon in step with the drawer's slide and
        // open state.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Updates the checked row without notifying the callbacks; before the view exists the position
     * is only stored and applied in onCreateView.
     */
    public void setSelectedNavigationItem(int position) {
        this.currentPosition = position;

        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
    }

    /**
     * Stores the position, tells the host, marks the row, then closes the drawer; each step after
     * the first is skipped when its target is not yet set.
     */
    public final void selectItem(int position) {
        currentPosition = position;
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Called from onCreateOptionsMenu while the drawer is open.
     */
    public final void restoreActionBar() {
        ActionBar actionBar = getActionBarCompat();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name);
    }
}
