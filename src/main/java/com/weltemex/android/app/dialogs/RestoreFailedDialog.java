/*
 * Shows a fixed notice that a restore failed, with title and text taken from string resources and
 * a single OK button.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.util.LogUtils;

public class RestoreFailedDialog extends DialogFragment {
	public static final String logTag = LogUtils.makeLogTag(RestoreFailedDialog.class);
	public static RestoreFailedDialog newInstance(Bundle b) {
		RestoreFailedDialog dialog = new RestoreFailedDialog();
		
		Bundle args = new Bundle();
		
		dialog.setArguments(args);
		
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getText(R.string.dialog_restore_failed_title));	
		
		builder.setMessage(getResources().getText(R.string.dialog_restore_failed_text));
        // With a null click listener, OK just dismisses the dialog and triggers no callback.
        builder.setPositiveButton(getResources().getText(R.string.dialog_ok), null);	

		return builder.create();
	}
}
