/*
 * Shows a confirmation dialog for resetting the account identified by an email address. Confirming
 * starts ResetAccountActivity with that email as the "email" extra, and cancelling only closes the
 * dialog.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.ResetAccountActivity;
import com.weltemex.android.app.util.LogUtils;

public class ResetAccountDialog extends DialogFragment {
	public static final String logTag = LogUtils.makeLogTag(ResetAccountDialog.class);

	/**
	 * The email goes into the fragment arguments rather than a field, so it is still there when
	 * the framework recreates the fragment; onCreateDialog reads it back under the same "email"
	 * key.
	 */
	public static ResetAccountDialog newInstance(String email) {
		ResetAccountDialog dialog = new ResetAccountDialog();
		
		Bundle args = new Bundle();
		args.putString("email", email);
		
		dialog.setArguments(args);
		
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String email = getArguments().getString("email");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The email itself is the title, so the user sees which account the reset applies to.
		builder.setTitle(email);	
		
		builder.setMessage(getResources().getText(R.string.dialog_reset_account_warning));
        builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
		builder.setPositiveButton(getResources().getText(R.string.dialog_reset), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                // The application context only builds the explicit intent; the fragment's
                // startActivity launches it through the host activity.
                Context ctx = getActivity().getApplicationContext();
                Intent intent = new Intent(ctx, ResetAccountActivity.class);

                intent.putExtra("email", email);
                
                startActivity(intent);
			}       	
        });

        builder.setIcon(R.drawable.ic_menu_delete);

		
		return builder.create();
	}
}
