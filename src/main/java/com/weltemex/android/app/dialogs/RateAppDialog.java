/*
 * Asks the user to rate the app and records when the prompt should stop appearing. The positive
 * button opens the app's store page through a market URI and, if that launch works, tells
 * RatingUtils not to show the prompt again. The optional neutral button records the same choice
 * without opening the store. The negative button only closes the dialog.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.RatingUtils;

/**
 * Dialog informing user that they can rate the app on the Play Store
 */
public class RateAppDialog extends DialogFragment {
    public static final String TAG = LogUtils.makeLogTag(RateAppDialog.class);

    public static RateAppDialog newInstance() {
        return new RateAppDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dialog_rate_app_title));
        builder.setMessage(getResources().getString(R.string.dialog_rate_app_message));
        builder.setPositiveButton(getResources().getText(R.string.dialog_rate_yes), positiveListener);
        builder.setNegativeButton(getResources().getText(R.string.dialog_dismiss), null);
        // The stop-reminding button appears only when RatingUtils allows it for this activity.
        if(RatingUtils.showDoNotRemindButton(getActivity())) {
            builder.setNeutralButton(getResources().getText(R.string.dialog_rate_stop), neutralListener);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * Field initializers run when the fragment is constructed, so this and neutralListener are
     * already set when onCreateDialog passes them to the builder.
     */
    public DialogInterface.OnClickListener positiveListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                        // Reached only when startActivity returns without throwing, so a failed
                        // launch leaves the prompt enabled.
                        RatingUtils.setDontShowRatingPrompt(getActivity());
                    } catch (ActivityNotFoundException anfe) {
                        // ActivityNotFoundException means nothing on the device handles market
                        // URIs, so the user sees a short toast instead.
                        Toast.makeText(getActivity(), "Could not launch Play Store!", Toast.LENGTH_SHORT).show();
                    }

                }
            };


    public DialogInterface.OnClickListener neutralListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    RatingUtils.setDontShowRatingPrompt(getActivity());
                }
            };

}
