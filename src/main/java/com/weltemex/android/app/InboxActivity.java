/*
 * A PanelActivity screen that shows the current account's inbox. On creation it collapses the side
 * container, looks up the inbox key for the account and selects it as the task container on a
 * fresh start. It then opens the create-task dialog in text or voice mode when the launching
 * intent asks for it.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

public class InboxActivity extends PanelActivity implements PanelActivity.PagerContainer {

    public static final String TAG = LogUtils.makeLogTag(InboxActivity.class);
    public static final String TEXT_ADD_TASK = "textAddTask";
    public static final String VOICE_ADD_TASK = "voiceAddTask";
    public static final String LOCATE_ITEM = "locateItem";
    public static final String SELECT_COMPLETED = "selectCompleted";
    public String inboxKey;

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return it instead of the one that
        // first launched the activity.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        containerId = R.id.main_container;

        if(sideContainer!=null) {
            // Hide the side container
            ViewGroup.LayoutParams lp = sideContainer.getLayoutParams();
            // Setting the width to 0 hides the panel while leaving the view in the layout.
            lp.width = 0;
            sideContainer.setLayoutParams(lp);
        }



        GQAccount acc = WelteMexSharedPrefs.getCurrentAccount(this);
        inboxKey = ModelUtils.getInbox(getContentResolver(), acc).key;

        // Skipped when state is being restored, so a recreated activity does not select the inbox
        // a second time.
        if(savedInstanceState==null) {
            selectTaskContainer(inboxKey, 1, true, false, true, true, null, null);
        }

        // If intent has extra to add task, show dialog.
        if(getIntent().getBooleanExtra(TEXT_ADD_TASK, false)) {
            // The extra is removed before the dialog opens so that a later read of this same
            // intent does not open it again. The text flag is checked first, so it wins when both
            // flags are set.
            getIntent().removeExtra(TEXT_ADD_TASK);
            showCreateTaskDialog(false);
        }
        else if(getIntent().getBooleanExtra(VOICE_ADD_TASK, false)) {
            getIntent().removeExtra(VOICE_ADD_TASK);
            showCreateTaskDialog(true);
        }
    }

    @Override
    public int getPanelIndex() {return 7;}



}
