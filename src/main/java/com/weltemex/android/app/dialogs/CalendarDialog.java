/*
 * Shows a prompt offering to turn on calendar integration for one account, in a first-time or a
 * reminder variant chosen by the type argument. newInstance stores the account as a JSON string
 * and the type in the fragment's arguments, and onCreateDialog reads both back to build the
 * dialog, so the account survives fragment recreation. The positive button in every variant passes
 * the rebuilt account to AccountSettingsActivity.activateCalendarIntegration.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.AccountSettingsActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.LogUtils;

public class CalendarDialog extends DialogFragment {
    public static final String LOG_TAG = LogUtils.makeLogTag(CalendarDialog.class);

    public static final int TYPE_FIRST_TIME = 1;
    public static final int TYPE_REMINDER = 2;

    public static CalendarDialog newInstance(GQAccount account, int type) {
        CalendarDialog dialog = new CalendarDialog();

        Bundle args = new Bundle();
        // account must be non-null, since toJsonString is called on it directly.
        args.putString("account", account.toJsonString());
        args.putInt("type", type);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int type = getArguments().getInt("type");
        final GQAccount account = GQModel.fromJsonString(getArguments().getString("account"),
                GQAccount.class);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // A type other than the two constants sets no title, message or negative button, leaving
        // only the activate button.
        if (type == TYPE_FIRST_TIME) {
            dialogBuilder.setTitle(this.getResources().getText(R.string.dialog_calendar_first_title));
            dialogBuilder.setMessage(this.getResources().getText(R.string.dialog_calendar_first_msg));
            // Declining the first-time prompt does not just close it: a second dialog with the
            // later message and a single OK button follows.
            dialogBuilder
                    .setNegativeButton(this.getResources().getText(R.string.dialog_not_now),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity());
                                    builder.setTitle(R.string.dialog_calendar_first_title);
                                    builder.setMessage(R.string.dialog_calendar_later_msg);
                                    builder.setPositiveButton(R.string.dialog_ok, null);
                                    builder.create().show();
                                }
                            });
        } else if (type == TYPE_REMINDER) {
            dialogBuilder.setTitle(this.getResources().getText(
                    R.string.dialog_calendar_reminder_title));
            dialogBuilder.setMessage(this.getResources()
                    .getText(R.string.dialog_calendar_reminder_msg));
            // In the reminder variant, cancel simply closes the dialog.
            dialogBuilder.setNegativeButton(this.getResources().getText(R.string.dialog_cancel),
                    null);
        }

        // Added after the branch so every type gets the activate button; the account it uses is
        // the one decoded from the arguments.
        dialogBuilder.setPositiveButton(this.getResources().getText(R.string.dialog_activate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountSettingsActivity.activateCalendarIntegration(getActivity(), account);
                    }
                });

        return dialogBuilder.create();
    }
}
