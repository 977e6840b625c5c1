/*
 * Asks the user to confirm trashing an item, keeping the item as JSON and the caller's
 * deleteBundle in the arguments. A recurring item offers trashing one instance or the whole
 * series, and the series choice adds deleteSeries to that same bundle before TrashItemTask runs.
 * An item with open or completed subtasks gets a warning and a single trash button; any other item
 * gets only Cancel, so nothing is trashed from that dialog.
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
import com.weltemex.android.app.tasks.TrashItemTask;
import com.weltemex.android.app.util.LogUtils;

public class TrashItemDialog extends DialogFragment {

	public static final String TAG = LogUtils.makeLogTag(TrashItemDialog.class);

	public Bundle deleteBundle;

	public static TrashItemDialog newInstance(GQItem item, Bundle deleteBundle) {
		TrashItemDialog dialog = new TrashItemDialog();
		Bundle args = new Bundle();
		args.putString("itemObj", item.toJsonString());
		args.putBundle("deleteBundle", deleteBundle);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		deleteBundle = getArguments().getBundle("deleteBundle");
		GQItem item = GQModel.fromJsonString(getArguments().getString("itemObj"), GQItem.class);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(item.description);
		builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
		if (item.recurRule != null) {
			builder.setMessage(getResources().getText(R.string.dialog_trash_item_recur));
			builder.setNeutralButton(
					getResources().getText(R.string.dialog_trash_series),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Marks the shared bundle so the task trashes the series; the instance
							// button sends it without this key.
							deleteBundle.putBoolean("deleteSeries", true);
							new TrashItemTask(getActivity()).execute(deleteBundle);
						}
					});
			builder.setPositiveButton(
					getResources().getText(R.string.dialog_trash_instance),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							new TrashItemTask(getActivity()).execute(deleteBundle);
						}
					});
		} else if (Integer.parseInt(item.numOpen) + Integer.parseInt(item.numCompleted) > 0) {
			builder.setMessage(getResources().getText(R.string.dialog_trash_item_subtasks_warning));
			builder.setPositiveButton(
					getResources().getText(R.string.dialog_trash),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							new TrashItemTask(getActivity()).execute(deleteBundle);
						}
					});
		}
		AlertDialog dialog = builder.create();
		return dialog;
	}
}
