/*
 * Confirms and carries out removal of one account identified by its email. On confirmation, the
 * handler reads the account record and deletes it from shared preferences. It then makes the first
 * remaining account current, or stores an empty email when none remain, and passes the removed
 * account as JSON to RemoveAccountTask. Finally it restarts the app in a fresh task, on the
 * account screen or, when no account is left, on the add-account screen.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.AccountActivity;
import com.weltemex.android.app.AddAccountActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.tasks.RemoveAccountTask;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

/**
 * Dialog for removing an account
 */
public class RemoveAccountDialog extends DialogFragment {

    public static final String TAG = LogUtils.makeLogTag(RemoveAccountDialog.class);

    public static RemoveAccountDialog newInstance(String email) {
        RemoveAccountDialog f = new RemoveAccountDialog();

        // Supply the account email as an argument.
        Bundle args = new Bundle();

        args.putString("email", email);

        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Declared final so the click handler below can use it.
        final String email = getArguments().getString("email");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(email);

        builder.setMessage(getResources().getText(R.string.dialog_remove_account_warning));

        builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
        builder.setPositiveButton(getResources().getText(R.string.dialog_remove), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Context applicationContext = getActivity().getApplicationContext();
                // Read before removeAccount, so the record can still be handed to
                // RemoveAccountTask after it is gone from the preferences.
                GQModel account = WelteMexSharedPrefs.getAccount(applicationContext, email);

                WelteMexSharedPrefs.removeAccount(applicationContext, email);

                ArrayList<String> accountList = WelteMexSharedPrefs.getAccountList(applicationContext);
                // For example, if the remaining list is [a, c], account a becomes current.
                if(accountList.size() > 0) {
                    // set first email in list to be current profile
                    WelteMexSharedPrefs.setCurrentAccountEmail(applicationContext, accountList.get(0));
                } else {
                    // reset current pref to zero len string
                    WelteMexSharedPrefs.setCurrentAccountEmail(applicationContext, "");
                }

                Bundle args = new Bundle();
                // The key is "email", but the value is the whole account serialized as JSON.
                args.putString("email", account.toJsonString());

                RemoveAccountTask removeAccountTask = new RemoveAccountTask(getActivity());
                removeAccountTask.execute(args);


                Intent intent ;
                // The list is read again after removal, so an empty result sends the user to add
                // an account.
                if(WelteMexSharedPrefs.getAccountList(applicationContext).isEmpty()) {
                    intent = new Intent(applicationContext, AddAccountActivity.class);
                } else {
                    intent = new Intent(applicationContext, AccountActivity.class);
                }

                // Combined with NEW_TASK, CLEAR_TASK finishes the existing task's activities
                // before the target starts, so Back cannot return to earlier screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

            }
        });
        builder.setIcon(R.drawable.ic_menu_delete);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
