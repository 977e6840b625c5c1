/*
 * Confirms deletion of one item, with wording and buttons chosen by its kind. Recurring items
 * offer deleting just this instance or the whole series. Other items show a different warning when
 * their open and completed counts are above zero. The caller prepares the bundle that
 * DeleteItemTask receives, and the dialog adds the team as ancestorKey and, for a series, the
 * deleteSeries flag.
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
import com.weltemex.android.app.tasks.DeleteItemTask;
import com.weltemex.android.app.util.LogUtils;

public class DeleteItemDialog extends DialogFragment {

  //logging
  public static final String deleteItemLogTag = LogUtils
      .makeLogTag(DeleteItemDialog.class);

  /**
   * The caller's bundle, read from the arguments; every button listener passes this same object to
   * DeleteItemTask.
   */
  public Bundle deleteBundle;

  public static DeleteItemDialog newInstance(GQItem itemObj, Bundle deleteBundle) {
    DeleteItemDialog frag = new DeleteItemDialog();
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

    // ancestorKey is added only for items that belong to a team.
    if (item.teamKey != null) {
      deleteBundle.putString("ancestorKey", item.teamKey);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(item.description);
    builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
    // A non-null recurRule marks a recurring item and selects the instance/series buttons.
    if (item.recurRule != null) {
      builder.setMessage(getResources().getText(R.string.dialog_delete_item_recur));
      builder.setNeutralButton(getResources().getText(R.string.dialog_delete_series),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The flag is put into the shared bundle just before the task starts; the instance
              // button sends the bundle without it.
              deleteBundle.putBoolean("deleteSeries", true);
              new DeleteItemTask(getActivity())
                .execute(deleteBundle);
            }
          });
      builder.setPositiveButton(getResources().getText(R.string.dialog_delete_instance),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              new DeleteItemTask(getActivity())
                .execute(deleteBundle);
            }
          });
    } else {
      // numOpen and numCompleted are strings parsed as integers; for example "2" and "1" sum to 3
      // and select the subtask warning, while "0" and "0" select the plain warning.
      if (Integer.parseInt(item.numOpen)
          + Integer.parseInt(item.numCompleted) > 0) {

        builder.setMessage(getResources().getText(R.string.dialog_delete_item_subtasks_warning));
      } else {
        builder.setMessage(getResources().getText(R.string.dialog_delete_item_warning));
      }
      builder.setPositiveButton(getResources().getText(R.string.dialog_delete),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              new DeleteItemTask(getActivity())
                .execute(deleteBundle);
            }
          });
    }

    builder.setIcon(R.drawable.ic_menu_delete);

    return builder.create();
  }
}
