/*
 * Asks the user to confirm deleting a queue and, on confirmation, starts a DeleteQueueTask with
 * the caller's bundle. newInstance packs the queue as JSON and the bundle into the fragment
 * arguments, and onCreateDialog unpacks both, so they come back after the fragment is recreated.
 * The queue supplies only the dialog title, and the task receives the bundle as passed in, with
 * nothing added.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQQueue;
import com.weltemex.android.app.tasks.DeleteQueueTask;
import com.weltemex.android.app.util.LogUtils;

public class DeleteQueueDialog extends DialogFragment {
    public static final String logTag = LogUtils.makeLogTag(DeleteQueueDialog.class);

    /**
     * Set from the arguments in onCreateDialog and read by the Delete button through
     * getDeleteBundle, so it is null until the dialog has been built.
     */
    public Bundle deleteBundle;

    public static DeleteQueueDialog newInstance(GQQueue queue, Bundle deleteBundle) {
        DeleteQueueDialog frag = new DeleteQueueDialog();
        Bundle args = new Bundle();
        args.putString("queueObj", queue.toJsonString());
        args.putBundle("deleteBundle", deleteBundle);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        deleteBundle = getArguments().getBundle("deleteBundle");
        GQQueue queue = GQModel.fromJsonString(getArguments().getString("queueObj"), GQQueue.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(queue.name);
        builder.setMessage(getResources().getText(R.string.dialog_delete_queue_warning));
        // Cancel has no listener, so tapping it only closes the dialog and deletes nothing.
        builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
        builder.setPositiveButton(getResources().getText(R.string.dialog_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                new DeleteQueueTask(getActivity()).execute(getDeleteBundle(DeleteQueueDialog.this));
            }
        });
        builder.setIcon(R.drawable.ic_menu_delete);

        return builder.create();
    }

    public static Bundle getDeleteBundle(DeleteQueueDialog dialog) {
        return dialog.deleteBundle;
    }
}
