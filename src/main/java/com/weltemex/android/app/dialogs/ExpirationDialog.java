/*
 * Tells the current user that their account has expired, with wording chosen by product type. It
 * offers two ways onward: opening AccountActivity, or a subscription web page for the account's
 * email. The account comes from WelteMexSharedPrefs when the dialog is built. The dialog takes no
 * arguments, so newInstance only constructs the fragment.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.AccountActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;

public class ExpirationDialog extends DialogFragment {
    public static final String logTag = LogUtils.makeLogTag(ExpirationDialog.class);

    public static ExpirationDialog newInstance() {
        ExpirationDialog frag = new ExpirationDialog();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = "";
        String message = "";
        // TextUtils.equals accepts a null product. Any product other than "freeTrial", including
        // null, gets the full-license wording.
        if(TextUtils.equals(account.product, "freeTrial")) {
            title = getResources().getText(R.string.dialog_expiration_free_trial_title).toString();
            message = getResources().getText(R.string.dialog_expiration_free_trial_message).toString();
        } else {
            title = getResources().getText(R.string.dialog_expiration_full_title).toString();
            message = getResources().getText(R.string.dialog_expiration_full_message).toString();
        }
        // Both branches get the same tail: the chosen message, a space, the account email, a
        // space, then the shared expiration sentence.
        message += " " + account.email + " " + getResources().getText(R.string.dialog_expiration_message).toString();
        builder.setTitle(title);
        builder.setMessage(message);
        // The negative slot holds the Accounts action, so it opens AccountActivity instead of
        // cancelling. The dialog has no plain cancel button.
        builder.setNegativeButton(getResources().getText(R.string.dialog_accounts), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(getActivity().getApplicationContext(), AccountActivity.class));
            }
        });
        builder.setPositiveButton(getResources().getText(R.string.dialog_buy_license), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The account's email is appended to the query string so the page opens for the
                // expired account. The ACTION_VIEW intent goes to whichever app handles the URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tasks.example/subscriptions?email[]=" + account.email)));
            }
        });

        return builder.create();
    }
}
