/*
 * Asks whether a tag edit applies to this account only or to everyone, then runs an EditTagTask
 * with the caller's bundle and closes the host activity. newInstance places the tag JSON and the
 * bundle in the arguments. onCreateDialog reads the bundle back, and each scope button adds a
 * "scope" entry before starting the task. The tag is deserialized, but the dialog text comes only
 * from string resources.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQTag;
import com.weltemex.android.app.tasks.EditTagTask;
import com.weltemex.android.app.util.LogUtils;

public class EditTagDialog extends DialogFragment {
    public static final String logTag = LogUtils.makeLogTag(EditTagDialog.class);

    /**
     * Read from the arguments in onCreateDialog and changed by the scope buttons. It is null
     * before the dialog is built.
     */
    public Bundle editBundle;

    public static EditTagDialog newInstance(GQTag tag, Bundle editBundle) {
        EditTagDialog frag = new EditTagDialog();
        Bundle args = new Bundle();
        args.putString("tagObj", tag.toJsonString());
        args.putBundle("editBundle", editBundle);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        editBundle = getArguments().getBundle("editBundle");
        GQTag tag = GQModel.fromJsonString(getArguments().getString("tagObj"), GQTag.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getText(R.string.dialog_update_tag_title).toString());
        builder.setMessage(getResources().getText(R.string.dialog_update_tag_warning));

        builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
        builder.setPositiveButton(getResources().getText(R.string.dialog_scope_mine), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Mine maps to scope "account". The value is written before execute so that the
                // task sees it.
                getEditBundle(EditTagDialog.this).putString("scope", "account");
                new EditTagTask(getActivity()).execute(getEditBundle(EditTagDialog.this));
                // finish runs only after the task has been started, so only a confirmed edit
                // closes the activity. Cancel just dismisses the dialog and leaves the activity
                // open.
                getActivity().finish();
            }
        });
        builder.setNeutralButton(getResources().getText(R.string.dialog_scope_all), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // All maps to scope "all"; otherwise this path is the same as the Mine button.
                getEditBundle(EditTagDialog.this).putString("scope", "all");
                new EditTagTask(getActivity()).execute(getEditBundle(EditTagDialog.this));
                getActivity().finish();
            }
        });
        builder.setIcon(R.drawable.ic_menu_tag);

        return builder.create();
    }

    public static Bundle getEditBundle(EditTagDialog dialog) {
        return dialog.editBundle;
    }
}
