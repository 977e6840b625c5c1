/*
 * Hosts a friendship list and, when a friendship is picked, swaps it for that friendship's
 * shared-queue list, then opens a task container for a chosen shared queue. Intent extras can
 * preselect a friendship, a shared queue, a queue and an item. On every resume, selectFromIntent
 * replays those selections in order: friendship, then queue, then the parents of the item.
 * selectedFriendshipKey is the shared state: it is saved across recreation and compared with the
 * extra, so a friendship already shown is not selected again. onNewIntent stores each new intent
 * so the following onResume acts on it.
 */
package com.weltemex.android.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.weltemex.android.app.data.SharedQueueView;
import com.weltemex.android.app.models.GQFriendship;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

public class FriendQueuesActivity extends PanelActivity implements SharedQueueListFragment.OnSharedQueueSelectedListener,
		FriendshipListFragment.OnFriendshipSelectedListener, PanelActivity.PagerContainer {
	/**
	 * Intent extra keys read by selectFromIntent. None of the others is used unless
	 * SELECTED_FRIENDSHIP is present and differs from the current key.
	 */
	public static final String SELECTED_SHARED_QUEUE = "selectedSharedQueue";
	public static final String SELECTED_FRIENDSHIP = "selectedFriendship";
	public static final String SELECTED_FRIENDSHIP_ALIAS = "selectedFriendshipAlias";
	public static final String SELECTED_QUEUE = "selectedQueue";
	public static final String LOCATE_ITEM = "locateItem";
	public static final String SELECT_COMPLETED = "selectCompleted";
	public static final String TAG2 = LogUtils.makeLogTag(FriendQueuesActivity.class);

	/**
	 * Key of the friendship whose shared queues are shown. It is restored from "friendshipKey" in
	 * onCreate.
	 */
	public String selectedFriendshipKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager lfm = getSupportFragmentManager();

		// The list fragment is added only on first creation, because on recreation the fragment
		// manager restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			Fragment frag = new FriendshipListFragment();
			FragmentTransaction ft = lfm.beginTransaction();
			ft.add(containerId, frag, "FRIENDSHIP_FRAG");
			ft.commit();
		} else {
			selectedFriendshipKey = savedInstanceState.getString("friendshipKey");
		}
	}
	
    public final void selectFromIntent(Intent _intent) {
    	String fKey = this.getIntent().getStringExtra(SELECTED_FRIENDSHIP);
		String itemToLocate = this.getIntent().getStringExtra(LOCATE_ITEM);
		boolean selectCompleted = this.getIntent().getBooleanExtra(SELECT_COMPLETED, false);

		// Does nothing when the extra is absent or names the friendship already selected.
		if (fKey != null && !fKey.equals(selectedFriendshipKey)) {
			selectedFriendshipKey = fKey;
			// handled once, so a friendship the user picks later is not replaced on return
			getIntent().removeExtra(SELECTED_FRIENDSHIP);

			String selectedQueueKey = this.getIntent().getStringExtra(SELECTED_QUEUE);
			String selectedSharedQueueKey = this.getIntent().getStringExtra(SELECTED_SHARED_QUEUE);
			String friendshipAlias = this.getIntent().getStringExtra(SELECTED_FRIENDSHIP_ALIAS);

			// Only the key and the alias are filled, which is all the intent carries.
			GQFriendship friendship = new GQFriendship();
			friendship.key = fKey;
			friendship.alias = friendshipAlias;

			ContentResolver cr = this.getApplicationContext().getContentResolver();
			boolean collaboration = false;

			String[] projection = {"sharedqueue_collaboration"};
			String[] selectionArgs = {selectedSharedQueueKey};

			// Reads the collaboration flag for the shared queue. A null cursor, no matching row or
			// any value other than 1 leaves collaboration false.
			Cursor cur = cr.query(SharedQueueView.CONTENT_URI, projection,
					"sharedqueue_key =?", selectionArgs, null);

			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				if (cur.getInt(0) == 1) {
					collaboration = true;
				}
			}
			if (cur != null) {
				cur.close();
			}

			// Shows the shared-queue list without a slide animation and passes the shared queue
			// key along so that queue can be marked.
			onFriendshipSelected(friendship, false, selectedSharedQueueKey);

			selectTaskContainer(selectedQueueKey, 1, collaboration, true, true, false, selectedSharedQueueKey,
					selectedFriendshipKey, selectCompleted, null);

			// The item is located only after its queue is open, so its parents can be selected
			// inside it.
			if (itemToLocate != null) {
				// traverse the item's path and select all its parents
				for (GQItem itemP : ModelUtils.getAllParents(cr, itemToLocate)) {
					// Each parent is selected in the order getAllParents returns, with its
					// completed flag passed as 1 or 0.
					onSubtaskSelected(itemP.key, itemP.completed ? 1 : 0, true);
				}

			}
		}

    }

	@Override
	public int getPanelIndex() {
		return 4;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume runs after onNewIntent, so replacing the intent here is what lets
		// selectFromIntent see the new extras.
		this.setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		selectFromIntent(this.getIntent());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// This key must match the one read back in onCreate.
		outState.putString("friendshipKey", selectedFriendshipKey);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onFriendshipSelected(GQFriendship friendship, boolean animate, String toSelectSharedQueue) {
		selectedFriendshipKey = friendship.key;

		SharedQueueListFragment fragment = new SharedQueueListFragment();

		Bundle args = new Bundle();

		Gson gson = new Gson();
		// The friendship travels to the fragment as JSON under "currentCategory", so every field
		// GQFriendship holds is passed, not just the key.
		String friendshipStr = gson.toJson(friendship);
		args.putString("currentCategory", friendshipStr);

		if (toSelectSharedQueue != null) {
			args.putString("selectedQueueKey", toSelectSharedQueue);
		}

		fragment.setArguments(args);

		FragmentManager lfm = getSupportFragmentManager();
		FragmentTransaction transaction = lfm.beginTransaction();

		if (animate) {
			// The last two animations play when the back stack is popped, sliding the friendship
			// list back in.
			transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in,
					R.anim.slide_right_out);
		}

		transaction.replace(containerId, fragment, "SHARED_QUEUE_FRAG");
		// Because of the back stack entry, Back returns to the friendship list instead of leaving
		// the activity.
		transaction.addToBackStack(null);
		transaction.commit();

		setPagerContainerVisibility(View.GONE);

	}
	
	@Override
	public void onSharedQueueSelected(String sharedQueueKey, boolean collaboration, String selectedFriendShipKey) {
		selectTaskContainer(sharedQueueKey, 1, collaboration, true, false, false, selectedFriendShipKey, selectedFriendshipKey);
	}

}
