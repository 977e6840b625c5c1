/*
 * Confirms deletion of a smart queue and, when the user taps Delete, runs a DeleteSmartQueueTask
 * on the bundle the caller supplied. newInstance stores the smart queue as a JSON string and the
 * bundle in the fragment arguments, and onCreateDialog reads them back, which lets the dialog be
 * rebuilt after recreation. Only the smart queue's name is used, as the title, and the bundle
 * reaches the task unchanged.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQSmartQueue;
import com.weltemex.android.app.tasks.DeleteSmartQueueTask;
import com.weltemex.android.app.util.LogUtils;

public class DeleteSmartQueueDialog extends DialogFragment {
    public static final String logTag = LogUtils.makeLogTag(DeleteSmartQueueDialog.class);

    /**
     * Filled from the arguments when the dialog is created and handed to the task on Delete. It is
     * null before onCreateDialog runs.
     */
    public Bundle deleteBundle;

    public static DeleteSmartQueueDialog newInstance(GQSmartQueue smartQueue, Bundle deleteBundle) {
        DeleteSmartQueueDialog frag = new DeleteSmartQueueDialog();
        Bundle args = new Bundle();
        args.putString("smartQueueObj", smartQueue.toJsonString());
        args.putBundle("deleteBundle", deleteBundle);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        deleteBundle = getArguments().getBundle("deleteBundle");
        GQSmartQueue smartQueue = GQModel.fromJsonString(getArguments().getString("smartQueueObj"), GQSmartQueue.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(smartQueue.name);
        builder.setMessage(getResources().getText(R.string.dialog_delete_smart_queue_warning));
        // A null listener means Cancel just dismisses the dialog and no task is started.
        builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
        builder.setPositiveButton(getResources().getText(R.string.dialog_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                new DeleteSmartQueueTask(getActivity()).execute(getDeleteBundle(DeleteSmartQueueDialog.this));
            }
        });
        builder.setIcon(R.drawable.ic_menu_delete);

        return builder.create();
    }

    public static Bundle getDeleteBundle(DeleteSmartQueueDialog dialog) {
        return dialog.deleteBundle;
    }
}
