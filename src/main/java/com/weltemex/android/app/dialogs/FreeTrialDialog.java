/*
 * Shows a one-button notice that the current account is on a free trial and names its expiration
 * date. The account is read from WelteMexSharedPrefs when the dialog is built, and OK has no
 * listener, so it only closes the dialog.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;

public class FreeTrialDialog extends DialogFragment {
    public static final String logTag = LogUtils.makeLogTag(FreeTrialDialog.class);

    public static FreeTrialDialog newInstance() {
        FreeTrialDialog frag = new FreeTrialDialog();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dialog_free_trial_title));
        // The message is the trial text, a space, the formatted expiration, then a period and a
        // CRLF line break.
        builder.setMessage(getResources().getString(R.string.dialog_free_trial_message) + " " + account.getExpirationFormatted() + ".\r\n");
        builder.setPositiveButton(getResources().getText(R.string.dialog_ok), null);

        return builder.create();
    }
}
