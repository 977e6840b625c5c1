/*
 * Hosts the team list and, once a team is chosen, replaces it with that team's queue list, keeping
 * the chosen team key and access level across recreation. An intent can name a team, a queue and
 * an item to locate. onResume reads these extras and opens the team, its queue and the item's
 * parent subtasks. Team taps from TeamListFragment and queue taps from QueueListFragment both come
 * back here through their listener interfaces.
 */
package com.weltemex.android.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weltemex.android.app.models.GQAccountTeam;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQTeam;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

public class TeamQueuesActivity extends PanelActivity implements
		QueueListFragment.OnQueueSelectedListener, 
		TeamListFragment.OnTeamSelectedListener,PanelActivity.PagerContainer {
	public static final String LOG_TAG = LogUtils.makeLogTag(TeamQueuesActivity.class);
	public static final String SELECTED_TEAM = "selectedTeam";
	public static final String SELECTED_QUEUE = "selectedQueue";
	public static final String LOCATE_ITEM = "locateItem";
	public static final String SELECTED_TEAM_NAME = "selectedTeamName";
	public static final String SELECT_COMPLETED = "selectCompleted";
	public String teamKey;
	public String teamAccess;
	@Override
	public int getPanelIndex() { return 2; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		// On recreation the fragment manager restores the existing fragments, so the team list is
		// added only on first creation.
		if (savedInstanceState == null) {
			Fragment teamFrag = new TeamListFragment();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(containerId, teamFrag, "TEAM_FRAG");
			transaction.commit();
		}
		else {
			teamKey = savedInstanceState.getString("teamKey");
			teamAccess = savedInstanceState.getString("teamAccess");
		}
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Replacing the stored intent lets onResume act on the extras of the newest intent.
		setIntent(newIntent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		selectTeamFromIntent(getIntent());
	}
	
	private void selectTeamFromIntent(Intent intent){
		// Extras are read from the activity's current intent.
		String selectedTeam = getIntent().getStringExtra(SELECTED_TEAM);
		String locateItem = getIntent().getStringExtra(LOCATE_ITEM);
		boolean selectCompleted = getIntent().getBooleanExtra(SELECT_COMPLETED, false);
		// Runs only when a team is named and differs from the one already open, so repeated
		// resumes with the same intent do nothing.
		if (selectedTeam != null && !TextUtils.equals(selectedTeam, teamKey)){
			teamKey = selectedTeam;
			String queueKey = getIntent().getStringExtra(SELECTED_QUEUE);
			// Removing the team extra keeps later resumes from reopening the team; the queue and
			// item extras stay on the intent.
			getIntent().removeExtra(SELECTED_TEAM);
			ContentResolver resolver = getApplicationContext().getContentResolver();
			GQTeam team = ModelUtils.getTeam(resolver, selectedTeam);
			GQAccountTeam accountTeam = ModelUtils.getAccountTeam(resolver, selectedTeam);
			boolean updateAuthorized = false;
			// With no account-team row, the user gets no queue update rights.
			if (accountTeam != null)
				updateAuthorized = accountTeam.updatingQueuesAuthorized();
			onTeamSelected(team, accountTeam, true, queueKey);
			selectTaskContainer(queueKey, 1, updateAuthorized, true, false, false, null, null, selectCompleted, teamKey);
			if (locateItem != null){
				// Opens each parent of the located item as a subtask, in the order getAllParents
				// returns them, passing 1 for completed parents and 0 otherwise.
				for (GQItem parent : ModelUtils.getAllParents(resolver, locateItem)){
					onSubtaskSelected(parent.key, parent.completed ? 1 : 0, updateAuthorized);
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate under the same keys.
		outState.putString("teamKey", teamKey);
		outState.putString("teamAccess", teamAccess);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onTeamSelected(GQTeam team, GQAccountTeam accountTeam, boolean animate, String queueKey) {
		LogUtils.LOGV(LOG_TAG, "team Selected: " + team.toJsonString());
		LogUtils.LOGV(LOG_TAG, "accountTeam Selected: " + (accountTeam != null ? accountTeam.toJsonString() : null));
		this.teamKey = team.key;
		// A null account-team leaves the access level null, which onQueueSelected treats as having
		// no update rights.
		this.teamAccess = accountTeam != null ? accountTeam.access : null;
		Fragment newFrag = new QueueListFragment();
		Bundle args = new Bundle();
		args.putString("teamKey", team.key);
		if (queueKey != null) args.putString("selectedQueueKey", queueKey);
		newFrag.setArguments(args);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (animate)
			transaction.setCustomAnimations(R.anim.slide_left_in,
				R.anim.slide_left_out, R.anim.slide_right_in,
				R.anim.slide_right_out);
		transaction.replace(containerId, newFrag, "QUEUE_FRAG");
		// Added to the back stack so Back returns to the team list.
		transaction.addToBackStack(null);
		transaction.commit();
		setPagerContainerVisibility(View.GONE);
	}

	@Override
	public void onQueueSelected(String queueKey) {
		LogUtils.LOGV(LOG_TAG, "mTeamAccess : " + teamAccess);
		// Only owner, manager or collaborator access grants update rights; any other value,
		// including null, passes false.
		selectTaskContainer(queueKey, 1, TextUtils.equals(teamAccess, "owner") || TextUtils.equals(teamAccess, "manager") || TextUtils.equals(teamAccess, "collaborator"), true, false, false, null, null, false, teamKey);
	}
}
