/*
 * Prompts for a file name before an upload. The field is prefilled with a suggested name, fully
 * selected and shown with the keyboard so typing replaces it at once. The host context must
 * implement SaveFileDialogListener: onAttach binds it, and the two button listeners forward the
 * outcome to it, the positive one with the input's current text. The view, input and dialog are
 * kept in public fields set in onCreateDialog, which the listeners read later.
 */
package com.weltemex.android.app.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.util.LogUtils;

public class SaveFileDialog extends DialogFragment {
	public static final String logTag = LogUtils.makeLogTag(SaveFileDialog.class);
	
	public AlertDialog dialog;	
	public EditText fileNameInput;	
	
	public View view;	
	
	public String fileName;
	public SaveFileDialogListener listener;
	
	/**
	 * The suggested name travels in the arguments under "fileName" and is written into the input
	 * when the dialog is built.
	 */
	public static SaveFileDialog newInstance(String savedName) {
		SaveFileDialog dialog = new SaveFileDialog();
		
		Bundle args = new Bundle();
        args.putString("fileName", savedName);
		
		dialog.setArguments(args);
		
		return dialog;
	}
	
	/**
	 * The positive callback receives the typed name, which may be empty; the negative callback
	 * receives only the dialog.
	 */
	public interface SaveFileDialogListener {
	    public void onSaveFileDialogPositiveClick(DialogFragment dialog, String name);
	    public void onSaveFileDialogNegativeClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Casting at attach time makes a host without the interface fail at once rather than on
		// the first button press, and the rethrown exception names the host.
		try {
			listener = (SaveFileDialogListener) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement SaveFileDialogListener");
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		fileName = getArguments().getString("fileName");	
		
		// The layout is inflated without a parent because AlertDialog supplies the container
		// through setView.
		view = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_attachment, null, false);
		fileNameInput = (EditText) view.findViewById(R.id.txt_file_name);
		fileNameInput.setText(fileName);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.saveFileDialog);

		builder.setView(view);
		
		builder.setTitle(getResources().getText(R.string.dialog_new_attachment_title));		
		
        builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), negativeClickListener);
		builder.setPositiveButton(getResources().getText(R.string.dialog_upload_file), positiveClickListener);
		
		dialog = builder.create();
		
		fileNameInput.requestFocus();
        // Asks the window to show the keyboard when it gains focus; onShow also requests it
        // explicitly once the dialog is visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// Selecting the whole text, for example 0 to 12 for "document.pdf", lets the first
				// keystroke replace the suggested name.
				fileNameInput.setSelection(0, fileNameInput.getText().length());
				fileNameInput.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.showSoftInput(fileNameInput, 1);				
			}
        	
        });
        
		return dialog;
	}
	
	/**
	 * The listeners are fields so onCreateDialog can hand them to the builder; both rely on
	 * onAttach having set listener and onCreateDialog having set fileNameInput.
	 */
	public DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Context myContexet = getActivity().getApplicationContext();
			WelteMexSharedPrefs.getCurrentAccount(myContexet);
			
            // The text is read at click time, so edits made after the dialog appeared are
            // included; no trimming or validation happens here.
            String fn = fileNameInput.getText().toString();
            listener.onSaveFileDialogPositiveClick(SaveFileDialog.this, fn);			
		}
    };
    
    public DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			listener.onSaveFileDialogNegativeClick(SaveFileDialog.this);
		}
    };
}
