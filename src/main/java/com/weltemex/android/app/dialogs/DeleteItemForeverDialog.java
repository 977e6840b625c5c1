/*
 * Asks for a last confirmation before permanently deleting an item, and on Delete runs
 * DeleteItemForeverTask with the caller's bundle. The item arrives as JSON in the arguments and
 * supplies the title and, for team items, the ancestorKey added to that bundle.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.tasks.DeleteItemForeverTask;
import com.weltemex.android.app.util.LogUtils;

public class DeleteItemForeverDialog extends DialogFragment {

  //logging
  public static final String deleteItemForeverLogTag = LogUtils
      .makeLogTag(DeleteItemForeverDialog.class);

  /**
   * Read from the arguments in onCreateDialog and passed as-is by the Delete listener.
   */
  public Bundle deleteBundle;

  public static DeleteItemForeverDialog newInstance(GQItem itemObj, Bundle deleteBundle) {
    DeleteItemForeverDialog frag = new DeleteItemForeverDialog();
    Bundle args = new Bundle();
    args.putString("itemObj", itemObj.toJsonString());
    args.putBundle("deleteBundle", deleteBundle);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    //gets the data sent over in the arguments
    deleteBundle = getArguments().getBundle("deleteBundle");
    String itemJson = getArguments().getString("itemObj");

    final GQItem item = (GQItem)GQModel.fromJsonString(itemJson, GQItem.class);
    // Team items get their team key added to the caller's bundle as ancestorKey before the task
    // can run.
    if (item.teamKey != null) {
      deleteBundle.putString("ancestorKey", item.teamKey);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(item.description);
    builder.setMessage(getResources().getText(R.string.dialog_delete_item_forever_warning));

    // Cancel has no listener and only closes the dialog.
    builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);

    builder.setPositiveButton(getResources().getText(R.string.dialog_delete),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            new DeleteItemForeverTask(getActivity())
              .execute(deleteBundle);
          }
        });

    return builder.create();
  }
}
