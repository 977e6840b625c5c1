/*
 * Shows the current account's assignments queue in the main container of a panel screen, with the
 * side container collapsed to zero width. onCreate looks up the assignments queue for the account
 * stored in shared prefs and keeps its key in a public field. On a fresh start it asks the
 * PanelActivity base to select that queue's task container; a recreated screen skips that call.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

public class AssignmentsActivity extends PanelActivity implements
        PanelActivity.PagerContainer {

    public static final String LOG_TAG = LogUtils.makeLogTag(AssignmentsActivity.class);
    public String assignmentsQueueKey;

    @Override
    public int getPanelIndex() {
        return 8;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        containerId = R.id.main_container;

        // The layout may have no side container, so the width change is guarded; width 0 keeps the
        // view but gives it no space.
        if (sideContainer != null) {
            // hide the side container
            ViewGroup.LayoutParams layoutParams = sideContainer.getLayoutParams();
            layoutParams.width = 0;
            sideContainer.setLayoutParams(layoutParams);
        }


        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(this);
        assignmentsQueueKey = ModelUtils.getAssignmentsQueue(getContentResolver(), account).key;

        if (savedInstanceState == null) {
            selectTaskContainer(assignmentsQueueKey, 5, false, false, true, false, null, null);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see the newest one rather than the
        // launching one.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
