/*
 * Asks whether to delete a category, or, when the caller passes denied, only explains that its
 * queues must be deleted first. The category travels through the fragment arguments as JSON and is
 * rebuilt with GQModel.fromJsonString in onCreateDialog. Only the confirm path starts
 * DeleteCategoryTask, keyed by the category key.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQCategory;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.tasks.DeleteCategoryTask;
import com.weltemex.android.app.util.LogUtils;

public class DeleteCategoryDialog extends DialogFragment {

  //logging
  public static final String deleteCategoryLogTag = LogUtils
      .makeLogTag(DeleteCategoryDialog.class);

  /**
   * The caller decides the denied flag; this dialog does not check for queues itself.
   */
  public static DeleteCategoryDialog newInstance(GQCategory category, boolean denied) {
    DeleteCategoryDialog frag = new DeleteCategoryDialog();
    Bundle args = new Bundle();
    args.putString("categoryObj", category.toJsonString());
    args.putBoolean("denied", denied);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    String categoryJson = getArguments().getString("categoryObj");
    boolean denied = getArguments().getBoolean("denied");

    final GQCategory category = (GQCategory)GQModel.fromJsonString(categoryJson, GQCategory.class);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Denied path: a single OK button with no listener, so the dialog only informs.
    if (denied) {
	    builder.setTitle(category.name);
	    builder.setMessage("There are still queues in this category.\r\nYou must delete them first before deleting this category.");
	    
	    builder.setPositiveButton(getResources().getText(R.string.dialog_ok), null);
	    
	    Drawable itemIcon;
	    // The folder icon is tinted with a fixed color using SRC_ATOP, which paints the color over
	    // the drawable's opaque pixels.
	    int color = Color.parseColor("#CFCFCF");
	    // should probably use Drawable.mutate()
	    itemIcon = getActivity().getApplicationContext().getResources()
	        .getDrawable(R.drawable.category_folder);
		itemIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		builder.setIcon(itemIcon);
    } else {

	    builder.setTitle(category.name);
	    builder.setMessage("Delete this category?  This cannot be undone.");
	
	    builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
	
	    builder.setPositiveButton(getResources().getText(R.string.dialog_delete),
	        new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	
	            // DeleteCategoryTask receives only the category key.
	            Bundle delBundle = new Bundle();
	            delBundle.putString("key", category.key);
	            new DeleteCategoryTask(getActivity())
		            .execute(delBundle);
	          }
	        });
	
	    builder.setIcon(R.drawable.ic_menu_delete);
    }
    
    return builder.create();
  }

}
