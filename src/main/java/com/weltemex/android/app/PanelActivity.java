/*
 * Base screen for the app's navigation panels: it hosts an item list in the main container, a
 * swipeable details pager over it, the navigation drawer and the options menu. Each subclass
 * returns its drawer position from getPanelIndex, which marks the drawer entry and decides whether
 * subtasks may be created. List fragments call back through onTaskSelected, which gives the pager
 * a cursor and shows it, and through onSubtaskSelected, which pushes a new list onto the back
 * stack. onResume registers the sync and size-change receivers and onPause unregisters them, so
 * they only run while the screen is in the foreground. pagerPosition and backStackEntry are saved
 * in onSaveInstanceState and restored in onCreate.
 */
package com.weltemex.android.app;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.dialogs.CreateTaskDialog;
import com.weltemex.android.app.dialogs.ExpirationDialog;
import com.weltemex.android.app.dialogs.FreeTrialDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.IntercomContent;

import java.util.Arrays;

/**
 * Abstract because getPanelIndex must come from each concrete panel; it receives the item list and
 * navigation drawer callbacks itself.
 */
public abstract class PanelActivity extends BaseActivity
    implements ItemListFragment.OnSubtaskSelectedListener,
    		   ItemListFragment.OnTaskSelectedListener,
    		   NavigationDrawerFragment.NavigationDrawerCallbacks {	
	public static final String TAG = LogUtils.makeLogTag(PanelActivity.class);

	/**
	 * Drawer positions. openPanel maps each one to a target, and getPanelIndex returns one of
	 * them; positions with no case here, such as 0, 6 or 10, start nothing.
	 */
	public static final int MY_QUEUES_INDEX = 1;
	public static final int TEAM_QUEUES_INDEX = 2;
	public static final int SMART_QUEUES_INDEX = 3;
	public static final int FRIEND_QUEUES_INDEX = 4;
	public static final int TAGS_INDEX = 5;
	public static final int INBOX_INDEX = 7;
	public static final int ASSIGNMENTS_INDEX = 8;
	public static final int TRASH_INDEX = 9;
	public static final int ACCOUNTS_INDEX = 11;
	public static final int SETTINGS_INDEX = 12;
	public static final int HELP_INDEX = 13;
	public static final int SUPPORT_INDEX = 14;
	public static final int SEARCH_RESULTS_INDEX = 15;

	public TextView counterText;
	public TextView prevText;
	public TextView nextText;
	/**
	 * Set in onCreate to side_container in dual pane and to main_container otherwise.
	 */
	public int containerId;
	public View pagerContainer;
	public GQViewPager pager;
	public ItemDetailsPagerAdapter pagerAdapter;
	public SyncResponseReceiver syncReceiver;
	public IntentFilter syncIntentFilter;
	public View mainContainer;
	public View sideContainer;
	public View mainBackground;

	/**
	 * True only when the layout has side_container. It decides whether list changes first pop back
	 * to backStackEntry, and whether the slide animations are left out.
	 */
	protected boolean mIsDualPane = false;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	public NavigationDrawerFragment navigationDrawer;

	public Menu optionsMenu;

	public MenuItem searchMenuItem;

	public CharSequence title;

	public Handler navigationHandler;

	public View footerView;

	public boolean newIntentReceived = false;

	/**
	 * Id returned by the commit of the last list change that went on the back stack, or -1 if
	 * there has been none. In dual pane the next selection pops back to this entry and removes it
	 * too, so lists do not pile up.
	 */
	public int backStackEntry = -1;

	/**
	 * Same as the full overload, with showCompleted false and no team key.
	 */
	public void selectTaskContainer(
			String containerKey, int containerType, boolean editingAllowed, boolean doAnimation,
			boolean immediate, boolean inboxQueue, String sharedKey, String friendKey) {
		this.selectTaskContainer(
				containerKey, containerType, editingAllowed, doAnimation, immediate,
				inboxQueue, sharedKey, friendKey, false, null);
	}
	
	/**
	 * Puts a new ItemListFragment, built from these arguments, into main_container and hides the
	 * pager. An empty key only pops to backStackEntry (in dual pane) and keeps the current list.
	 * Example on a phone with key "q1", doAnimation true and immediate false: the slide animations
	 * are set, the change goes on the back stack, and its id becomes backStackEntry. With
	 * doAnimation false the change is not stacked and backStackEntry keeps its old value.
	 */
	public void selectTaskContainer(
			String containerKey, int containerType, boolean editingAllowed, boolean doAnimation,
			boolean immediate, boolean inboxQueue, String sharedKey, String friendKey, boolean showCompleted, String teamKey) {

		if (TextUtils.isEmpty(containerKey)) {
			FragmentManager fm = getSupportFragmentManager();
			if (mIsDualPane) {
				if (backStackEntry != -1)
					fm.popBackStackImmediate(backStackEntry,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			return;
		}
		
		ItemListFragment itemListFragment = new ItemListFragment();
        Bundle args = new Bundle();
        args.putString("containerKey", containerKey);
        args.putInt("containerType", containerType);
        args.putBoolean("editingAllowed", editingAllowed);        
        args.putBoolean("inboxQueue", inboxQueue);
        args.putString("sharedKey", sharedKey);
        args.putString("friendKey", friendKey);
        args.putString("teamKey", teamKey);
        
		// "completed" is only added when it is wanted, so otherwise the fragment finds no such
		// key.
		if (showCompleted)
        	args.putInt("completed", 1);
		itemListFragment.setArguments(args);
		
		
		FragmentManager fm = getSupportFragmentManager();
		// Hides the placeholder background behind the list; resetBkgnd shows it again.
		mainBackground.setVisibility(View.GONE);
		
		// Popping before the new transaction makes the new list replace the previous selection
		// instead of stacking on top of it.
		if (mIsDualPane) {
			if (backStackEntry != -1)
				fm.popBackStackImmediate(backStackEntry,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		
		FragmentTransaction ft = fm.beginTransaction();
		// Slide animations are used only in single pane, for an animated and not immediate change.
		if (!mIsDualPane && doAnimation && !immediate) {
	    	ft.setCustomAnimations( R.anim.slide_left_in, R.anim.slide_left_out, 
	    			R.anim.slide_right_in, R.anim.slide_right_out);
		}
	
		ft.replace(R.id.main_container, itemListFragment,"ITEM_FRAG");
		// Only animated changes go on the back stack, so Back returns to the previous list; the id
		// from commit is kept for the next dual-pane pop.
		if (doAnimation) {
			ft.addToBackStack(null);
			backStackEntry = ft.commit();
		}
		else
			ft.commit();
		setPagerContainerVisibility(View.GONE);
	}


	/**
	 * Builds the layout, drawer, pager and sync filter. This must run before onResume, which uses
	 * navigationDrawer, syncReceiver and syncIntentFilter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Zero transitions stop the entering animation, which matches the NO_ANIMATION flag set in
        // openPanel.
        overridePendingTransition(0,0);

		setContentView(R.layout.main_layout);
		
		sideContainer = findViewById(R.id.side_container);
		mainContainer = findViewById(R.id.main_container);
		mainBackground = mainContainer.findViewById(R.id.main_bkgnd);
		
		navigationDrawer = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        title = getTitle();
        
        // Set up the drawer.
        navigationDrawer.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));     
               
        navigationHandler = new Handler();
		
        if (sideContainer != null) {
            // The side container view is only present in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mIsDualPane = true;
            containerId = R.id.side_container;
        } else {
        	containerId = R.id.main_container;
        }
		
		FragmentManager fm = getSupportFragmentManager();
				
		  pagerContainer = findViewById(R.id.item_pager_container);
	      pager = (GQViewPager) findViewById(R.id.item_pager);
	      counterText = (TextView)findViewById(R.id.itemDetails_counter);
	      prevText = (TextView) findViewById(R.id.itemDetails_prev);
	      nextText = (TextView) findViewById(R.id.itemDetails_next);
	      footerView = findViewById(R.id.itemDetails_footer);
	      // Keeps pagerPosition equal to the page shown, so saved state and reloads go back to it.
	      pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					pagerPosition = position;
					updatePageIndicator(position);
				}
			});
	      
	      // The adapter starts with no cursor and container type -1; onTaskSelected or
	      // setPagerCursor supplies data later.
	      pagerAdapter = new ItemDetailsPagerAdapter(fm, null, -1);
	      pager.setAdapter(pagerAdapter);

		syncIntentFilter = new IntentFilter(SyncResponseReceiver.ACTION_RESP);
        syncIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        syncReceiver = new SyncResponseReceiver();
        
        // Only the visibility, back stack id and position are restored here; the pager gets its
        // cursor again through setPagerCursor or onTaskSelected.
        if (savedInstanceState != null) {
        	if (savedInstanceState.getBoolean("pagerVisible"))
        		setPagerContainerVisibility(View.VISIBLE);
        	backStackEntry = savedInstanceState.getInt("backstackEntry");
        	pagerPosition = savedInstanceState.getInt("pagerPosition");
        	LogUtils.LOGV(TAG,"mPagePostion in onCreate " + pagerPosition);
        } else {
        	// check for a create task request in the launching intent
        	if (getIntent().getBooleanExtra("gqBookmarkNewTask", false)) {
        		// Done only on a fresh start, so a recreated screen does not open the create task
        		// dialog a second time.
        		scheduleCreateTask();
        	}
        			
		}
	}

	
	/**
	 * Opens the create task dialog without voice input.
	 */
	public Runnable createTaskRunnable = new Runnable() {
		
		@Override
		public void run() {
			showCreateTaskDialog(false);						
		}
	};
	
	/**
	 * Removing any pending run first leaves at most one queued, so several calls within 500 ms
	 * open a single dialog.
	 */
	public final void scheduleCreateTask() {
		delayHandler.removeCallbacks(createTaskRunnable);
		delayHandler.postDelayed(createTaskRunnable, 500);
	}
	
	/**
	 * Marks this panel in the drawer, clears any sync spinner left from before the pause, starts
	 * listening again and checks the account.
	 */
	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
		
        navigationDrawer.setSelectedNavigationItem(getPanelIndex());
        
		setRefreshActionButtonState(false);
		// RECEIVER_NOT_EXPORTED limits the sync broadcast to senders within this app.
		registerReceiver(syncReceiver, syncIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		checkAccountExpiration();
		
		LocalBroadcastManager.getInstance(this).registerReceiver(
	               sizeChangedReceiver,
	               new IntentFilter("onSizeChanged"));
	}

	/**
	 * Records whether the screen was brought forward with REORDER_TO_FRONT instead of being
	 * started again.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			newIntentReceived = true;
		}
	}
	
	public boolean isDualPane() {
		return mIsDualPane;
	}
	
	public void resetBkgnd() {
		mainBackground.setVisibility(View.VISIBLE);
	}
	
	public abstract int getPanelIndex();
	
	/**
	 * Undoes the registrations made in onResume. Dismissing both dialogs and clearing the fields
	 * lets checkAccountExpiration show them again on the next resume.
	 */
	@Override
	public void onPause() {
		unregisterReceiver(syncReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(sizeChangedReceiver);
		
		if (expirationDialog != null) {
			expirationDialog.dismiss();
			expirationDialog = null;
		}
		if (freeTrialDialog != null) {
			freeTrialDialog.dismiss();
			freeTrialDialog = null;
			
			// clear the free trial flag so the dialog is not shown again
			GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());
			account.freeTrialStarted = false;
			WelteMexSharedPrefs.saveAccount(getApplicationContext(), account);
		}
		super.onPause();
	}

	/**
	 * Selecting the current panel does nothing; any other panel opens after 200 ms on
	 * navigationHandler.
	 */
	@Override
	public void onNavigationDrawerItemSelected(final int position) {
		if (position == getPanelIndex())
			return;
		
		navigationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
        		openPanel(position);
        	}
        }, 200);
	}
	
	/**
	 * Main panels start in a new, cleared task with no animation and replace the current screen.
	 * Accounts and settings are started on top, so Back returns here. Help and support open
	 * content from the Intercom messaging library and return. Every start goes through the
	 * startActivity override below.
	 */
	public final void openPanel(int position) {
		Intent intent = null;
		switch(position) {
	    	case TEAM_QUEUES_INDEX:
	    		intent = new Intent(getApplicationContext(), TeamQueuesActivity.class);
	    		break;
	    	case SMART_QUEUES_INDEX:
	    		intent = new Intent(getApplicationContext(), SmartQueuesActivity.class);
	    		break;
	    	case FRIEND_QUEUES_INDEX:
	    		intent = new Intent(getApplicationContext(), FriendQueuesActivity.class);
	    		break;
			case SEARCH_RESULTS_INDEX:
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				break;
	    	case TAGS_INDEX:
	    		intent = new Intent(getApplicationContext(), TagsActivity.class);
	    		break;
			case MY_QUEUES_INDEX:
				intent = new Intent(getApplicationContext(), MyQueuesActivity.class);
				break;
			case INBOX_INDEX:
				intent = new Intent(getApplicationContext(), InboxActivity.class);
				break;
			case ACCOUNTS_INDEX:
				intent = new Intent(getApplicationContext(), AccountActivity.class);
				// Returns before the flags below are set, so this screen stays under the new one.
				startActivity(intent);
				return;
			case SETTINGS_INDEX:
				intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
				return;
			case ASSIGNMENTS_INDEX:
				intent = new Intent(getApplicationContext(), AssignmentsActivity.class);
				break;
			case TRASH_INDEX:
				intent = new Intent(getApplicationContext(), TrashActivity.class);
				break;
			case HELP_INDEX:
				Intercom.client().presentContent(new IntercomContent.HelpCenterCollections(Arrays.asList("2994442")));
				return;
			case SUPPORT_INDEX:
				Intercom.client().present();
				return;
		}
		// Null here means the position matched no case, so nothing is started.
		if (intent != null) {
			// start the panel in a fresh task without animation
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
	        overridePendingTransition(0,0);		
		}	
	}
	
	/**
	 * Back closes the open pager first, unless a comment fragment is showing; otherwise the
	 * default pops the back stack or finishes.
	 */
	@Override
	public void onBackPressed() {
		
		if (pagerContainer.getVisibility() == View.VISIBLE && !ItemDetailsFragment.commentFragmentVisible(this)) {
			setPagerContainerVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	public void restoreActionBar() {
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		
		actionBar.setTitle(title);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	/**
	 * Runs for sync-result broadcasts while the screen is resumed. It stops the spinner and checks
	 * the account again, since the sync may have changed its product or expiration.
	 */
	public class SyncResponseReceiver extends BroadcastReceiver {
		public static final String ACTION_RESP = "com.weltemex.android.app.intent.action.MESSAGE_PROCESSED";
	   @Override
	   public void onReceive(Context context, Intent intent) {
		   setRefreshActionButtonState(false);
		   callCheckAccountExpiration(PanelActivity.this);
	   }
	}
	
	
	/**
	 * The panel menu and search item are built only while the drawer is closed. With the drawer
	 * open, only the superclass menu is built, and optionsMenu and searchMenuItem keep their
	 * earlier values.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // When the drawer is closed, menus and searchMenuItem are replaced on every rebuild, which
        // setPagerContainerVisibility triggers.
        if (!navigationDrawer.isDrawerOpen()) {
        	super.onCreateOptionsMenu(menu);
    		optionsMenu = menu;
    		getMenuInflater().inflate(R.menu.activity_panel, menu);
    		SearchView searchView = new SearchView(getSupportActionBar()
    											   .getThemedContext());
    		searchView.setQueryHint(getResources().getString(R.string.search_hint_internal));

    		searchMenuItem = menu.add("Search");    
    		searchMenuItem.setIcon(R.drawable.ic_action_search);
    		
    		MenuItemCompat.setActionView(searchMenuItem, searchView);
    		MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
 
    		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    		// Submitting collapses the search view. Returning false lets SearchView do its default
    		// handling and send the query to this activity's searchable config.
    		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    			@Override
    			public boolean onQueryTextSubmit(String s) {
    				// Collapsing puts the search item back to its icon after a query is submitted.
    				MenuItemCompat.collapseActionView(searchMenuItem);   				
    				return false;
    			}

    	
    			public boolean onQueryTextChange(String newText) {
    				return false;
    			}
    		});    		
            
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Saves the pager visibility, the back stack id and the current page for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("pagerVisible", pagerContainer.getVisibility() == View.VISIBLE);
		outState.putInt("backstackEntry",backStackEntry);
		outState.putInt("pagerPosition", pager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

	
	/**
	 * Unknown items return false so other handlers can take them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {	   
	        case R.id.menu_create_task:
	        	showCreateTaskDialog(WelteMexSharedPrefs.useVoiceInput(getApplicationContext()));
	        	return true;
	        case R.id.menu_sync:
	        	// The spinner is shown before the sync starts; SyncResponseReceiver clears it when
	        	// the result arrives.
	        	setRefreshActionButtonState(true);
	        	SyncUtils.syncAccount(
	        			this,WelteMexSharedPrefs.getCurrentAccountEmail(getApplicationContext()), true, true, true);
	        	return true;
	        default:
	            return false;
	    }
					
	}
	
	
	/**
	 * Does nothing until the menu exists, or if the sync item is absent.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
		if (optionsMenu == null) {
			return;
		}
		
		final MenuItem refreshItem = optionsMenu.findItem(R.id.menu_sync);
		if (refreshItem != null) {
			if (refreshing) {
				// Puts a progress layout in place of the sync icon; null gives the icon back.
				MenuItemCompat.setActionView(refreshItem,R.layout.actionbar_indeterminate_progress);
			} else {
				MenuItemCompat.setActionView(refreshItem, null);
			}
		}
	}
	
	
	/**
	 * Takes queue and parent details from the fragment in main_container. When there is no such
	 * fragment, or its container is not collaborative, an empty GQContainer is used, so the keys
	 * passed on are those of a new container.
	 */
	public void showCreateTaskDialog(boolean useVoiceInput) {
		String teamKey = null;
		String queueKey = null;
		String queueName = null;
		boolean allowSubtask = true;
		GQContainer container = null;
		String parentItemDescription = null;
		
		ContainerFragment containerFragment = (ContainerFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
		GQContainer gqContainer = new GQContainer();
		if (containerFragment != null) {
			gqContainer = containerFragment.getContainer();
		}
		
		container = gqContainer;
		
		// collaboration is read from gqContainer, which is a new GQContainer when no fragment was
		// found.
		if (!container.collaboration) {
			// use an empty container when the current one is not collaborative
			container = new GQContainer();
		}
		
		teamKey = container.teamKey;
		queueKey = container.queueKey;
		queueName = container.queueName;
		
		// Subtasks are turned off on the smart queues and tags panels.
		allowSubtask = !((getPanelIndex() == SMART_QUEUES_INDEX) || (getPanelIndex() == TAGS_INDEX));
		
		parentItemDescription = container.parentItemDescription;
		
		CreateTaskDialog.newInstance(
                teamKey,
                queueKey,
                queueName,
                container.parentItemKey,
                parentItemDescription,
                allowSubtask,
                useVoiceInput).show(getSupportFragmentManager(), null);               
	}
	
	/**
	 * Example: position 0 with 5 pages shows "1 of 5", hides prev and shows next; position 4 shows
	 * "5 of 5" and hides next. With one page both arrows are hidden.
	 */
	public final void updatePageIndicator(int position) {
		counterText.setText((position + 1) + " of " + pager.getAdapter().getCount());
		if (position == 0)
			prevText.setVisibility(View.INVISIBLE);
		else
			prevText.setVisibility(View.VISIBLE);
		
		if (position == pager.getAdapter().getCount() - 1)
			nextText.setVisibility(View.INVISIBLE);
		else
			nextText.setVisibility(View.VISIBLE);
	}
	
	public static final String RELOAD_PAGER = "reloadPager";
	
	/**
	 * Set from outside through setReloadPagerFlag and cleared at the start of reloadPager.
	 */
	public boolean reloadPagerFlag = false;
	

	/**
	 * Handles local "onSizeChanged" broadcasts from the comment edit text. The footer takes the
	 * reported height while a comment fragment is showing, and otherwise goes back to
	 * WRAP_CONTENT.
	 */
	public BroadcastReceiver sizeChangedReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	    	  String action = intent.getAction();
	    	  LogUtils.LOGV(getLogTag(),"Received broadcast:" + action);
	    	  String source = intent.getStringExtra("source");
	    	  if ((TextUtils.equals(action, "onSizeChanged") && TextUtils.equals(source, "commentEditText"))) {
	    		  // A broadcast without newHeight gives 0.
	    		  int height = intent.getIntExtra("newHeight", 0);
	    		  if (ItemDetailsFragment.commentFragmentVisible(PanelActivity.this)) {
	    		 	  setPagerFooterHeight(height);
	    		  } else {
	    		 	  setPagerFooterHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
	    		  }
	    	  }
	      }
	};
	
	/**
	 * The footer must sit in a RelativeLayout, because its params are cast to
	 * RelativeLayout.LayoutParams.
	 */
	public void setPagerFooterHeight(int height) {		
	      LogUtils.LOGV(TAG,"SETTING PAGER FOOTER HEIGHT TO " + height);
	      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerView.getLayoutParams();
	      params.height= height;
	      footerView.setLayoutParams(params);
	 }
	
	/**
	 * Puts the cursor of the chosen list into the pager and opens it at the tapped row, without
	 * animation.
	 */
	@Override
	  public void onTaskSelected(String name, Cursor result, int pos, int containerType) {
	      // Set up ViewPager and backing adapter
	      pagerAdapter.swapCursor(result);
	      // Setting the adapter again makes the pager rebuild its pages for the new cursor.
	      pager.setAdapter(pagerAdapter);
	      pagerPosition = pos;
	      pager.setCurrentItem(pos,false);
	      updatePageIndicator(pagerPosition);
	      setPagerContainerVisibility(View.VISIBLE);	
	  }
	
	public void setPagerContainerType(int containerType) {
		pagerAdapter.setContainerType(containerType);
	}
	
	/**
	 * Applies pagerPosition, restored or kept from swipes, to a new cursor without reopening the
	 * pager.
	 */
	public void setPagerCursor(Cursor cursor) {
		pagerAdapter.swapCursor(cursor);
		pager.setCurrentItem(pagerPosition,false);
		updatePageIndicator(pagerPosition);
	}
	

	
	/**
	 * Always puts the subtask list on the back stack with animation, but does not record it in
	 * backStackEntry. If it was added after that entry, a later dual-pane pop to the entry removes
	 * it too.
	 */
	@Override
	public void onSubtaskSelected(String containerKey, int showCompleted, boolean editingAllowed) {
		setPagerContainerVisibility(View.GONE);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		ItemListFragment itemListFragment = new ItemListFragment();
	    Bundle args = new Bundle();
	    args.putString("containerKey", containerKey);
	    // Always container type 2, whatever type the parent list had.
	    args.putInt("containerType", 2);
	    args.putInt("completed", showCompleted);  
	    args.putBoolean("editingAllowed", editingAllowed);        
		itemListFragment.setArguments(args);
    	
    	ft.setCustomAnimations( R.anim.slide_left_in, R.anim.slide_left_out, 
    			R.anim.slide_right_in, R.anim.slide_right_out);
		ft.replace(R.id.main_container, itemListFragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Works only after onCreateOptionsMenu has set searchMenuItem.
	 */
	public void activateSearch() {
		MenuItemCompat.expandActionView(searchMenuItem);
	}

	/**
	 * Invalidating makes the options menu rebuild on every visibility change.
	 */
	public void setPagerContainerVisibility(int visibility) {
		pagerContainer.setVisibility(visibility);
		supportInvalidateOptionsMenu();
	}

	/**
	 * Pops the back stack down to and including the entry at position, or the last entry when
	 * later ones were popped already. Entry ids are never reused, so the pop goes by the id of the
	 * entry standing there now. A negative position (a list added with no entry of its own) pops
	 * the whole stack.
	 */
	public final void popBackStackFrom(int position) {
		FragmentManager fm = getSupportFragmentManager();
		// Example with 3 entries: position 5 becomes min(5, 2) = 2, and only the last entry is
		// popped; position 1 pops entries 1 and 2.
		fm.popBackStackImmediate(position < 0 ? position : fm.getBackStackEntryAt(Math.min(position,
				fm.getBackStackEntryCount() - 1)).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public boolean isPagerContainerVisible() {
		return pagerContainer.getVisibility() == View.VISIBLE;
	}

	public void setReloadPagerFlag(boolean shouldReload) {
		reloadPagerFlag = shouldReload;
	}
		
	public boolean isReloadPagerFlagSet() {
		return reloadPagerFlag;
	}
	
	/**
	 * Always false for this activity.
	 */
	public boolean isHomeScreenWidget() {
		return false;
	}
	
	public void setPagingEnabled(boolean enabled) {
		pager.setPagingEnabled(enabled);
	}
	
	/**
	 * Clears the flag, does nothing while the pager is hidden, and hides the pager if the new
	 * cursor is empty. Otherwise it rebinds after 100 ms on the main looper.
	 */
	public void reloadPager(final Cursor newCursor, final int containerType) {
		reloadPagerFlag = false;
		if (!isPagerContainerVisible()) {
			return; // nothing to do if pager container is not visible
		}
		
		// count is read now and used in the delayed runnable for clamping.
		final int count = newCursor.getCount();
		if (count == 0) {
			setPagerContainerVisibility(View.GONE);
			return;
		}
		
		// The handler is on the main looper, so the pager is changed on the UI thread.
		Handler handler = new Handler(Looper.getMainLooper());

		handler.postDelayed(new Runnable() {
			public void run() {
				
				
				// The cursor may be closed during the delay; if so the pager is left as it was.
				if (newCursor == null || newCursor.isClosed()) {
					LogUtils.LOGV(getLogTag(),"CURSOR IS NULL OR CLOSED");
					return;
				}
				pagerAdapter.swapCursor(newCursor);
				
				pager.setAdapter(pagerAdapter);
				// Keeps the page in range when rows were removed. Example: count 3 and
				// pagerPosition 5 give 2, shown as "3 of 3".
				if (pagerPosition >= count)
					pagerPosition = count - 1;
				
				pager.setCurrentItem(pagerPosition, false);
	
				updatePageIndicator(pagerPosition);
				setPagerContainerVisibility(View.VISIBLE);
			}
		}, 100);			
	}
	
	/**
	 * Index of the page shown. Swipes, taps, saved state and reloads update it.
	 */
	public int pagerPosition;
	
	public ExpirationDialog expirationDialog = null;
	public FreeTrialDialog freeTrialDialog = null;
	
	/**
	 * If there is no account or no product, nothing is shown. A product other than "lite" whose
	 * expiration is at or after now counts as valid: any expiration dialog is closed, and a
	 * started free trial is shown once. Lite or expired accounts start a sync and get a
	 * non-cancelable expiration dialog, unless one is already open.
	 */
	public final void checkAccountExpiration() {
		try {
			GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());
			if (account == null || account.product == null || TextUtils.isEmpty(account.product)) {
				return;
			}
        	// The comparison uses >=, so an expiration equal to the current stamp still counts as
        	// valid.
        	if (!TextUtils.equals(account.product, "lite") &&
        			account.expiration >= ModelUtils.getUTCNowStamp()) {
        		if (expirationDialog != null) {
        			expirationDialog.dismiss();
        			expirationDialog = null;
        		}
        		if (account.freeTrialStarted && freeTrialDialog == null) {
        			// clear this out so it only gets shown once
        			account.freeTrialStarted = false;
        			WelteMexSharedPrefs.saveAccount(getApplicationContext(), account);
        			freeTrialDialog = FreeTrialDialog.newInstance();
        			freeTrialDialog.show(getSupportFragmentManager(), null);	
        		}
        	} else {
        		// Since the field is kept, later checks do not open a second dialog or start
        		// another sync until onPause or a valid check clears it.
        		if (expirationDialog == null) {
    				SyncUtils.syncAccount(
    						PanelActivity.this,account.email, true, true,true);
    				expirationDialog = ExpirationDialog.newInstance();
    				expirationDialog.setCancelable(false);
    				expirationDialog.show(getSupportFragmentManager(), null);
        		}
        	}
		} catch (Exception e) {
			// failures while checking the account are ignored
		}
	}
	

	
	/**
	 * Static entry points that pass the call on to the given activity.
	 */
	public static void callCheckAccountExpiration(PanelActivity receiver) {
		receiver.checkAccountExpiration();
	}
	
	public static String getLogTag() {
		return TAG;
	}
	
	public static void callOpenPanel(PanelActivity receiver, int panel) {
		receiver.openPanel(panel);
	}
	
	public static void callUpdatePageIndicator(PanelActivity receiver, int pos) {
		receiver.updatePageIndicator(pos);
	}

	/**
	 * Created when the activity is constructed, so it posts to that thread's looper, the one
	 * scheduleCreateTask relies on.
	 */
	public Handler delayHandler = new Handler();

    /**
     * Every start from this activity goes through here, openPanel's included.
     */
    @Override
    public void startActivity(Intent i) {

        try {
            // When the resolved component has this dispatcher's short class name, the component is
            // cleared so the system resolves the intent again from its action and data.
            if (i.getComponent() != null &&
                    TextUtils.equals(".HtcLinkifyDispatcherActivity", i.getComponent().getShortClassName())) {
                i.setComponent(null);
            }
            super.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // If nothing can handle the intent, it is retried through a system chooser.
            i = Intent.createChooser(i, null);
            super.startActivity(i);
        }
    }

    /**
     * Pager operations that PanelActivity provides as public methods with these signatures.
     */
    public interface PagerContainer {
        boolean isHomeScreenWidget();

        boolean isPagerContainerVisible();

        boolean isReloadPagerFlagSet();

        void reloadPager(Cursor cursor, int containerType);

        void setPagerContainerType(int containerType);

        void setPagerContainerVisibility(int visibility);

        void setPagerCursor(Cursor cursor);

        void setPagingEnabled(boolean enabled);

        void setReloadPagerFlag(boolean shouldReload);
    }
}
