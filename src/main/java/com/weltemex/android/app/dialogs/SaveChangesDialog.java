/*
 * Asks whether edits should be saved before leaving the editor. Declining finishes the host
 * activity without saving, and confirming calls saveAndClose on the host, which must therefore be
 * an EditItemActivity.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.EditItemActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.util.LogUtils;

public class SaveChangesDialog extends DialogFragment {
	public static final String logTag = LogUtils.makeLogTag(SaveChangesDialog.class);
	/**
	 * No values are passed, but an empty bundle is still set, so getArguments returns a bundle
	 * rather than null.
	 */
	public static SaveChangesDialog newInstance() {
		SaveChangesDialog dialog = new SaveChangesDialog();
		
		Bundle args = new Bundle();        
		
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getText(R.string.dialog_save_changes_title));
        builder.setMessage(getResources().getText(R.string.dialog_save_changes_message));

        builder.setNegativeButton(getResources().getText(R.string.dialog_no_save), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Finishing the activity directly closes the editor without going through any save
				// path.
				getActivity().finish();
			}
		});
        
        // The cast below needs the host to be an EditItemActivity; any other host throws
        // ClassCastException when Save is pressed.
        builder.setPositiveButton(getResources().getText(R.string.dialog_save), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((EditItemActivity)getActivity()).saveAndClose();
			}
		});
                
		return builder.create();
	}
}
