/*
 * Offers a two-entry menu that leads to either a grouping dialog or a sorting dialog for the same
 * group settings. The settings are stored as JSON in the arguments and parsed back in
 * onCreateDialog. They are then handed, with the title and the listener, to whichever follow-up
 * dialog is picked, and that dialog reports the result through OnSortingGroupingSelectedListener.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQGroupSettings;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.LogUtils;

public class SortGroupDialog extends DialogFragment {
	public static final String logTag = LogUtils.makeLogTag(SortGroupDialog.class);
	
	public static final String SORTING_GROUPING_DIALOG = "sortingGroupingDialog";
	
	public OnSortingGroupingSelectedListener listener;
	
	/**
	 * Receives the sorting and grouping strings after the user changes one of them.
	 */
	public interface OnSortingGroupingSelectedListener {
	    public void onSortingGroupingSelected(String sorting, String grouping);
	}
	
	/**
	 * The title and the JSON form of the settings fit in a Bundle, but the listener is an
	 * arbitrary object, so it is kept in a field through setListener.
	 */
	public static SortGroupDialog newInstance(String title, GQGroupSettings groupSettings, OnSortingGroupingSelectedListener listener) {
		SortGroupDialog dialog = new SortGroupDialog();
		
		Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("groupSettings", groupSettings.toJsonString());
        
		dialog.setArguments(args);
		dialog.setListener(listener);
		
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String title = getArguments().getString("title");
		final GQGroupSettings groupSettings = GQModel.fromJsonString(getArguments().getString("groupSettings"), GQGroupSettings.class);     
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setItems(R.array.sort_group_array, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 opens grouping and index 1 opens sorting, so the order of
				// R.array.sort_group_array must match; any other index does nothing.
				switch(which) {
				case 0:
					// Each follow-up dialog gets the same title, settings and listener and is
					// shown through the activity's support fragment manager.
					GroupingDialog.newInstance(title, groupSettings, listener).show(getActivity().getSupportFragmentManager(), 
							"groupingDialog");
					break;
				case 1:
					SortingDialog.newInstance(title, groupSettings, listener).show(getActivity().getSupportFragmentManager(), 
							SortingDialog.SORTING_DIALOG);
					break;
				}
			}
		});
        
		return builder.create();
	}

	public void setListener(OnSortingGroupingSelectedListener listener) {
		this.listener = listener;
	}	
}
