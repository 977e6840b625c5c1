/*
 * Confirms deletion of one account, identified by its email. On Delete it removes the account
 * locally, picks a new current account and sends a deletion request to the server. It then starts
 * removal of the account's local data and restarts the app at an account screen. The account
 * object is read before it leaves shared preferences, because both background tasks need its
 * authKey and JSON afterwards. Both tasks are started before the activity switch.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.AccountActivity;
import com.weltemex.android.app.AddAccountActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.tasks.RemoveAccountTask;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

public class DeleteAccountDialog extends DialogFragment {

  //logging
  public static final String deleteAccountLogTag = LogUtils
      .makeLogTag(DeleteAccountDialog.class);

  /**
   * The email is the only argument; it becomes the title and identifies the account in shared
   * preferences.
   */
  public static DeleteAccountDialog newInstance(
      String email) {
    DeleteAccountDialog frag = new DeleteAccountDialog();
    Bundle args = new Bundle();
    args.putString("email", email);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final String email = getArguments().getString("email");

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(email);
    builder.setMessage(getResources().getText(R.string.dialog_delete_account_warning));

    // With a null listener, Cancel only closes the dialog.
    builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);

    builder.setPositiveButton(getResources().getText(R.string.dialog_delete),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            //removes the chosen account from SharedPrefs
            Context context = getActivity().getApplicationContext();
            // Looked up before removeAccount below, since after that the account can no longer be
            // found by this email.
            GQAccount account = WelteMexSharedPrefs.getAccount(context, email);
            
            // Remove from local account list
            WelteMexSharedPrefs.removeAccount(context, email);
            // The first remaining account becomes current; with none left, the current email is
            // set to the empty string.
            ArrayList<String> accts = WelteMexSharedPrefs.getAccountList(context);
            if (accts.size() > 0) {
              String firstEmail = accts.get(0);
              WelteMexSharedPrefs.setCurrentAccountEmail(context, firstEmail);
            } else {
              WelteMexSharedPrefs.setCurrentAccountEmail(context, "");
            }

            // Remove cloud account
            // Start the async task
            ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            Pair<String, String> akp =
                new Pair<String, String>("authKey", account.authKey);
            params.add(akp);
            Pair<String, String> actionp =
                new Pair<String, String>("action", "sendEmail");
            params.add(actionp);
            Bundle postBundle = new Bundle();
            postBundle.putString("url", "https://www.app.example/delete-account");
            postBundle.putSerializable("params", params);
            new PostTask(getActivity()).execute(postBundle);

            // Remove the account's local data
            Bundle removeBundle = new Bundle();
            // RemoveAccountTask gets the whole serialized account, stored under the "email" key.
            removeBundle.putString("email", account.toJsonString());
            new RemoveAccountTask(getActivity())
                .execute(removeBundle);

            //start account activity
            Intent i;
            // With no accounts left the user goes to the add-account screen, otherwise to the
            // account list; CLEAR_TASK plus NEW_TASK replaces the back stack so no earlier screen
            // stays reachable.
            ArrayList<String> accountList = WelteMexSharedPrefs.getAccountList(context);
            if (accountList.isEmpty()) {
              i = new Intent(context, AddAccountActivity.class);
            } else {
              i = new Intent(context, AccountActivity.class);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
          }
        });

    builder.setIcon(R.drawable.ic_menu_delete);

    return builder.create();
  }

}
