/*
 * Shows a single-button alert whose title and message come from string resources and explain that
 * teams are not available.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.util.LogUtils;

public class TeamsNotAllowedDialog extends DialogFragment {

	public static final String TAG = LogUtils.makeLogTag(TeamsNotAllowedDialog.class);

	public static TeamsNotAllowedDialog newInstance() {
		return new TeamsNotAllowedDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		WelteMexSharedPrefs
				.getCurrentAccount(getActivity().getApplicationContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.dialog_no_teams_title));
		builder.setMessage(getResources().getString(R.string.dialog_no_teams_message));
		// A null listener means OK only closes the dialog.
		builder.setPositiveButton(getResources().getText(R.string.dialog_ok), null);
		AlertDialog dialog = builder.create();
		return dialog;
	}
}
