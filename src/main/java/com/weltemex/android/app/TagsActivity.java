/*
 * Hosts the tag screens in PanelActivity's container: first a team picker when the account allows
 * teams, otherwise the personal tag list directly. Choosing a team replaces the container with a
 * TagListFragment tagged TAG_FRAG, and the team key is kept for later calls to
 * selectTaskContainer. Row taps, the list's SELECT_FIRST broadcast and a tag named in the
 * launching intent all lead to selectTaskContainer.
 */
package com.weltemex.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;

/**
 * Activity that shows the tag lists
 * 
 */
public class TagsActivity extends PanelActivity implements TagGroupsListFragment.OnTagGroupSelectedListener,
		TagListFragment.OnTagSelectedListener, PanelActivity.PagerContainer {
	
	@SuppressWarnings("unused")
	private static final String logTag = LogUtils.makeLogTag(TagsActivity.class);
	public static final String SELECTED_TAG = "selectedTag";
	public static final String SELECTED_TEAM = "selectedTeam";

	private String teamKey;
	
	@Override
	public int getPanelIndex() {
		return 5;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		String selectedTag = getIntent().getStringExtra(SELECTED_TAG);

		// Only on a fresh start; after recreation the fragment manager restores the fragments
		// itself, so only teamKey needs restoring.
		if (savedInstanceState == null) {
			// Don't create if teams not allowed
			GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());
			if (!account.teamsAllowed()) {
				// Opens the personal list with no animation and no back stack entry, then returns
				// before the team picker is added.
				onTagGroupSelected(null, false, null, false);
				return;	
			}
			
			TagGroupsListFragment tagGrpFrag = new TagGroupsListFragment();
			
			// Add teams & accounts panel
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(containerId, tagGrpFrag, "TAG_GROUP_FRAG");
			ft.commit();
		}
		else {
			teamKey = savedInstanceState.getString("teamKey");
		}
	}

	private BroadcastReceiver selectFirstReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String tagKey = intent.getStringExtra(TagListFragment.TAG_KEY);

			if (TextUtils.equals(action, TagListFragment.SELECT_FIRST)) {
				selectTaskContainer(tagKey, 3, false, false, false, false, null, null, false,
						teamKey);
			}
		}
	};
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets onResume apply the new intent's selection.
		setIntent(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (teamKey != null) {
			outState.putString("teamKey", teamKey);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(TagsActivity.this).unregisterReceiver(selectFirstReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so SELECT_FIRST sent while paused is not received. The
		// intent's selected tag is removed once handled, so it is applied only once.
		LocalBroadcastManager.getInstance(TagsActivity.this).registerReceiver(selectFirstReceiver,
				new IntentFilter(TagListFragment.SELECT_FIRST));

		// Handle intent with selection
		handleSelectionIntent(getIntent());
	}

	private void handleSelectionIntent(Intent intent) {
		String selectedTag = getIntent().getStringExtra(SELECTED_TAG);
		String selectedTeam = getIntent().getStringExtra(SELECTED_TEAM);
		
		if (selectedTag != null) {
			// Removing the extra keeps a later onResume from opening the same tag again.
			getIntent().removeExtra(SELECTED_TAG);
			// Show the team's tag list, then the selected tag
			onTagGroupSelected(selectedTeam, true, null, true);
			selectTaskContainer(selectedTag, 3, false, true, false, false, null, null, false, selectedTeam);
			
			// A fragment found under TAG_FRAG is reloaded so that the selected tag is checked.
			TagListFragment frag = (TagListFragment) getSupportFragmentManager().findFragmentByTag("TAG_FRAG");
			if (frag != null) {
				frag.reloadTags(selectedTag);
			}
		}
	}

	@Override
	public void onTagGroupSelected(String teamKey, boolean animations, String selectedTag, boolean addToBackStack) {
		TagListFragment tagListFragment = new TagListFragment();
		// Kept so that later tag selections open within this team.
		this.teamKey = teamKey;
		// With no team key the fragment gets no arguments and lists the tags that have no team.
		if (teamKey != null) {
			Bundle args = new Bundle();
			args.putString(TagListFragment.BUNDLE_SELECTED_TEAM_KEY, teamKey);
			tagListFragment.setArguments(args);
		}
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (animations)
			ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
		// Tagged TAG_FRAG so handleSelectionIntent can find the list.
		ft.replace(containerId, tagListFragment, "TAG_FRAG");
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
		setPagerContainerVisibility(View.GONE);
	}

	@Override
	public void onTagSelected(String tagKey) {
		// Load with selected tag
		selectTaskContainer(tagKey, 3, false, !isDualPane(), false, false, null, null, false, teamKey);
	}
}
