/*
 * Warns about an SSL error and lets the user either go back or continue, reporting the choice to
 * the host activity as a boolean through SslErrorListener. The error's primary code and
 * certificate text are copied into the arguments when the instance is made. The host is cast to
 * the listener when the dialog is built.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.util.LogUtils;

public class SslErrorDialog extends DialogFragment {
	public static final String logTag = LogUtils.makeLogTag(SslErrorDialog.class);
	
	public interface SslErrorListener {
	    public void onSslErrorContinue(boolean continued);
	}
	
	public SslErrorListener listener;
	
	/**
	 * Only the primary error code and the certificate's string form are kept, because they fit in
	 * a Bundle; both error and its certificate must be non-null here.
	 */
	public static SslErrorDialog newInstance(SslError error) {
		SslErrorDialog dialog = new SslErrorDialog();
		
		Bundle args = new Bundle();      
		args.putInt("sslErrorCode", error.getPrimaryError());
		args.putString("sslErrorCertificate", error.getCertificate().toString());
        
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int primaryError = getArguments().getInt("sslErrorCode");
		final String certificate = getArguments().getString("sslErrorCertificate");		   
		
		// The host activity must implement SslErrorListener, or this cast throws
		// ClassCastException while the dialog is being built.
		listener = (SslErrorListener) getActivity();
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getText(R.string.dialog_ssl_error_title));                          
                
        builder.setMessage(getResources().getText(R.string.dialog_ssl_error_message));
        
        builder.setNegativeButton(getResources().getText(R.string.dialog_go_back), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Go back reports false, and Continue below reports true.
				listener.onSslErrorContinue(false);
			}
		});
        
        builder.setPositiveButton(getResources().getText(R.string.dialog_continue), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onSslErrorContinue(true);
			}
		});
                
		return builder.create();
	}
}
