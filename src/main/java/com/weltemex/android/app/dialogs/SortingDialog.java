/*
 * Presents the sorting options as a single-choice list with the current sorting preselected, and
 * reports a changed choice together with the unchanged grouping. The settings arrive as JSON in
 * the arguments and are parsed into the groupSettings field. The tapped index updates that field,
 * which is then read back as strings for the listener.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.dialogs.SortGroupDialog.OnSortingGroupingSelectedListener;
import com.weltemex.android.app.models.GQGroupSettings;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.LogUtils;

public class SortingDialog extends DialogFragment {
	public static final String logTag = LogUtils.makeLogTag(SortingDialog.class);

	public static final String SORTING_DIALOG = "sortingDialog";	
	public OnSortingGroupingSelectedListener listener;
	/**
	 * Parsed again in every onCreateDialog and changed by the click handler.
	 */
	public GQGroupSettings groupSettings;
	
	
	
	public static SortingDialog newInstance(String title, GQGroupSettings groupSettings, OnSortingGroupingSelectedListener listener) {
		SortingDialog dialog = new SortingDialog();
		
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
		groupSettings = GQModel.fromJsonString(getArguments().getString("groupSettings"), GQGroupSettings.class);   
		// This is the current sorting's position in R.array.sorting_array; it marks the checked
		// row and is the baseline for detecting a change.
		final int checkedIndex = groupSettings.getSortingArrayIndex();
		
		LogUtils.LOGV(logTag, "CHECKED ITEM " + checkedIndex);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Joins the localized prefix and the caller's title with a space.
        builder.setTitle(getResources().getText(R.string.dialog_sorting_title).toString() + " " + title);
        builder.setSingleChoiceItems(R.array.sorting_array, checkedIndex, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tapping the already checked row, say index 2 when checkedIndex is 2, skips the
				// callback. Tapping index 0 instead sets the sorting from index 0 and passes both
				// strings to the listener.
				if(which != checkedIndex) {
					groupSettings.setSortingFromArrayIndex(which);
					
					String sorting = groupSettings.getSortingString();
					String grouping = groupSettings.getGroupingString();
					listener.onSortingGroupingSelected(sorting, grouping);
				}
				// A single-choice list does not close on tap, so the dialog is dismissed
				// explicitly in both branches.
				dismiss();
			}
		});
        
		return builder.create();
	}
	
	public void setListener(OnSortingGroupingSelectedListener listener) {
		this.listener = listener;
	}	
}
