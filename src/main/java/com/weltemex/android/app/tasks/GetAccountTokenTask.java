/*
 * Fetches an OAuth token for a named account and scope through GoogleAuthUtil, then hands it to
 * the hosting AuthorizeAccountActivity through authorizeWithToken. On any failure, fetchToken
 * passes the exception to the activity's handleException and returns null, so doInBackground
 * returns false. The activity given to the constructor must be an AuthorizeAccountActivity,
 * because every callback casts to that type.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.weltemex.android.app.AuthorizeAccountActivity;
import com.weltemex.android.app.util.LogUtils;

import java.io.IOException;

public class GetAccountTokenTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
	public static final String logTag = LogUtils.makeLogTag(GetAccountTokenTask.class);
	public Activity activity;
	public String scope;
	public String accountName;
	
	public GetAccountTokenTask(FragmentActivity activity,String accountName, String scope) {
		super(activity);
        this.activity = activity;
        this.scope = scope;
        this.accountName = accountName;
	}
	
	@Override
	public Boolean doInBackground(Bundle... bundles){
		String
	      token = fetchToken();
	    if (token != null) {
	      ((AuthorizeAccountActivity)activity).authorizeWithToken(token);
	      return true;
	    }
	    return false;
	}
	
	@Override
	public void onPostExecute(Boolean success) {
		
	}
	
	/**
	   * Requests an authentication token. On failure the exception is handed
	   * to the parent activity and null is returned.
	   */
	  public final String fetchToken() {
	    try {
	      return GoogleAuthUtil.getToken(activity, accountName, scope);
	    } catch (UserRecoverableAuthException userRecoverableException) {
	      ((AuthorizeAccountActivity)activity).handleException(userRecoverableException);
	    } catch (GoogleAuthException fatalException) {
	      LogUtils.LOGV(logTag, "Unrecoverable error " + fatalException.getMessage());
	      ((AuthorizeAccountActivity)activity).handleException(fatalException);
	    } catch (IOException e) {
	      LogUtils.LOGV(logTag, "Following Error occurred, please try again. " + e.getMessage());
	      ((AuthorizeAccountActivity)activity).handleException(e);
	    }
	    // Reached only after one of the three catch branches has reported the failure to the
	    // activity.
	    return null;
	  }
}
