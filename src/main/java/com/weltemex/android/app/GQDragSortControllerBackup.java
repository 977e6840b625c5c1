/*
 * A DragSortController subclass that keeps its own reference to the list view and forwards every
 * constructor and touch event to the superclass unchanged, so it behaves as DragSortController
 * does.
 */
package com.weltemex.android.app;

import android.view.MotionEvent;
import android.view.View;

import com.weltemex.android.app.util.LogUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class GQDragSortControllerBackup extends DragSortController{

	public static final String TAG = LogUtils.makeLogTag(GQDragSortControllerBackup.class);
	public DragSortListView listView;
	public long startTime = 0;
	public int dragPosition = 0;

	public GQDragSortControllerBackup(DragSortListView listView) {
		super(listView);
		this.listView = listView;
	}
	public GQDragSortControllerBackup(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode){
		super(listView, dragHandleId, dragInitMode, removeMode);
		this.listView = listView;
	}
	public GQDragSortControllerBackup(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode, int clickRemoveId){
		super(listView, dragHandleId, dragInitMode, removeMode, clickRemoveId);
		this.listView = listView;
	}
	
	
	/**
	 * Touches are passed straight through, with the superclass's result returned as is.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event){
		return super.onTouch(view, event);
	}
	

}
