/*
 * Sends an HTTP POST off the main thread and hands the reply body to the activity that created the
 * task. The constructor casts that activity to OnPostResponseListener. doInBackground reads the
 * URL and the parameter list from the Bundle under URL and PARAMS, and stores the server's reply
 * in the response field. onPostExecute runs on the UI thread and passes either that field or null
 * to the listener.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.weltemex.android.app.gcm.ServerUtilities;
import com.weltemex.android.app.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Post task that is executed in a separate thread.
 */
public class PostTask extends AsyncTask<Bundle, Void, Boolean> {
    public static final String TAG = LogUtils.makeLogTag(PostTask.class);
    public static final String URL = "url";
    public static final String PARAMS = "params";

    public OnPostResponseListener listener = null;
    public String response;

    @Override
    public Boolean doInBackground(Bundle... args) {
        String url;

        Bundle params = args[0];
        // The parameter list is read as a Serializable under PARAMS and passed unchanged to
        // ServerUtilities.post.
        ArrayList postparams = (ArrayList) params.getSerializable(PARAMS);
        url = params.getString(URL);

        try {
            response = ServerUtilities.post(url, postparams);
            return Boolean.TRUE;
        } catch (IOException e) {
            // An IOException is logged and turned into FALSE, so the listener receives null rather
            // than a stale or partial response.
            LogUtils.LOGV(TAG, "Trouble posting to " + url, e);
            return Boolean.FALSE;
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result) {
            listener.onPostResponse(response);
        }
        else {
            listener.onPostResponse(null);
        }
    }

    @SuppressWarnings("unused")
    public PostTask(Activity activity) {
        try {
            // If the activity does not implement the listener, the cast fails and is rethrown with
            // a message naming the activity, so construction itself fails.
            listener = (OnPostResponseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onPostResponse");
        }
    }

    /**
     * OnPostResponseListener - Interface for receiving HTTP Post responses.
     */
    public interface OnPostResponseListener {

        /**
         * Called when the sending of the HTTP Post has returned a response.
         */
        void onPostResponse(String result);
    }
}
