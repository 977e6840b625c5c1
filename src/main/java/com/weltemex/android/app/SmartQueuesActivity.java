/*
 * Hosts SmartQueueListFragment in the panel container and turns queue choices into
 * selectTaskContainer calls. On first creation it adds the list fragment under the tag
 * "SMART_QUEUE_LIST_FRAG" and passes the intent's selectedSmartQueue extra as the key to check.
 * Each onResume applies that extra unless it equals selectedKey. selectedKey is saved across
 * recreation and cleared by onNewIntent, so each new intent is applied once. Saved-search
 * responses from PostTask go to the fragment tagged "ITEM_FRAG".
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.util.LogUtils;

public class SmartQueuesActivity extends PanelActivity
        implements SmartQueueListFragment.OnSmartQueueSelectedListener,
        PanelActivity.PagerContainer,
        PostTask.OnPostResponseListener {

    //===================================================================================
    // Constants
    //===================================================================================

    public static final String TAG4 = LogUtils.makeLogTag(SmartQueuesActivity.class);
    public static final String SELECTED_SMART_QUEUE = "selectedSmartQueue";
    public static final String SELECTED_SMART_QUEUE_TYPE = "selectedSmartQueueType";

    //===================================================================================
    // Members
    //===================================================================================


    public String selectedKey;

    //===================================================================================
    // Container override
    //===================================================================================

    @Override
    public int getPanelIndex() {
        return 3;
    }

    //===================================================================================
    // Activity lifecycle override
    //===================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager manager = getSupportFragmentManager();
        String selectFrom = getIntent().getStringExtra(SELECTED_SMART_QUEUE);

        // Only on first creation; after recreation the fragment manager restores the list
        // fragment, so adding it again would duplicate it.
        if (savedInstanceState == null) {

            SmartQueueListFragment fragment = new SmartQueueListFragment();

            if (selectFrom != null) {

                Bundle args = new Bundle();
                args.putString(SmartQueueListFragment.BUNDLE_SELECTED_SMART_QUEUE_KEY, selectFrom);
                fragment.setArguments(args);
            }

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(containerId, fragment, "SMART_QUEUE_LIST_FRAG");
            transaction.commit();

        } else {
            // Restoring the applied key makes onResume skip the selection it already made before
            // recreation.
            selectedKey = savedInstanceState.getString("smartQueueKey");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onResume apply the new extras, even for the queue already
        // selected.
        setIntent(intent);
        selectedKey = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPostResponse(String response) {
        // When no item fragment is present, the response is dropped.
        ItemListFragment itemFrag = (ItemListFragment) getSupportFragmentManager().findFragmentByTag("ITEM_FRAG");
        if (itemFrag != null) {
            itemFrag.loadSavedSearchResults(response);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applySelectedSmartQueue(getIntent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("smartQueueKey", selectedKey);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSmartQueueSelected(String key, String type) {

        // Search queues open container type 6 and all others type 4. "true ^ isDualPane()" is the
        // negation of isDualPane, so in single-pane mode that argument is true.
        if ((TextUtils.equals(type, "search"))){
            selectTaskContainer(key, 6, false, true ^ isDualPane(), false, false, null, null);
        }else{
            selectTaskContainer(key, 4, false, true ^ isDualPane(), false, false, null, null);
        }
    }

    //===================================================================================
    // Apply selected queue
    //===================================================================================

    private void applySelectedSmartQueue(Intent intent) {

        // Reads the activity's current intent rather than the parameter; onNewIntent keeps that
        // intent up to date through setIntent.
        String selectFrom = getIntent().getStringExtra(SELECTED_SMART_QUEUE);
        // The type defaults to 4 when the extra is absent. Type 1 sets selectInbox, which is
        // passed in two argument slots.
        int type = getIntent().getIntExtra(SELECTED_SMART_QUEUE_TYPE, 4);

        if (selectFrom == null) {
            return;
        }

        if (TextUtils.equals(selectFrom, selectedKey)) {
            return;
        }

        boolean selectInbox = false;

        if (type == 1) {
            selectInbox = true;
        }

        // Recorded before dispatching, so a later onResume with the same intent returns at the
        // equality check above.
        selectedKey = selectFrom;

        selectTaskContainer(selectFrom, type, selectInbox, !isDualPane(), true, selectInbox, null, null);

        SmartQueueListFragment smartQueueListFrag = (SmartQueueListFragment) getSupportFragmentManager().findFragmentByTag("SMART_QUEUE_LIST_FRAG");

        // The list reloads and checks the same key, so the highlighted row matches the container
        // just selected.
        if (smartQueueListFrag != null) {
            smartQueueListFrag.reloadSmartQueues(selectFrom);
        }
    }
}
