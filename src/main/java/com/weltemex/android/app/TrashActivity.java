/*
 * Shows the trash task container in the main container and collapses the side container to zero
 * width when the layout has one. The trash is opened on first creation and again on every resume.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.weltemex.android.app.util.LogUtils;

public class TrashActivity extends PanelActivity implements PanelActivity.PagerContainer {
	public static final String LOG_TAG = LogUtils.makeLogTag(TrashActivity.class);
	@Override
	public int getPanelIndex() { return 9; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        containerId = R.id.main_container;
        View side = this.sideContainer;
        if (side != null){
        	ViewGroup.LayoutParams mParams = side.getLayoutParams();
        	// Zero width hides the side panel while keeping it in the layout.
        	mParams.width = 0;
        	this.sideContainer.setLayoutParams(mParams);
        }
        if (savedInstanceState == null) {
        	selectTaskContainer("trashKey", 9, false, false, true, false, null, null);
		}
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		setIntent(newIntent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The intent is not read; the trash container is selected on every resume.
		selectTrashFromIntent(getIntent());
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void selectTrashFromIntent(Intent intent){
		selectTaskContainer("trashKey", 9, false, false, true, false, null, null);
	}
}
