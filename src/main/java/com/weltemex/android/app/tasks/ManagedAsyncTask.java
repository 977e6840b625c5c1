package com.weltemex.android.app.tasks;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

/**
 * A task managed by the activity that starts it. doInBackground runs off the main thread like an
 * AsyncTask's; its result goes to onPostExecute on the main thread through the activity's
 * TaskManager, so a result that finishes while the activity is paused waits for it to resume.
 */
public abstract class ManagedAsyncTask<Params, Progress, Result> {
    public final FragmentActivity activity;
    public String accountEmail;

    public ManagedAsyncTask(FragmentActivity activity) {
        this.activity = activity;
    }

    public ManagedAsyncTask(FragmentActivity activity, String accountEmail) {
        this(activity);
        this.accountEmail = accountEmail;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    /**
     * Runs on AsyncTask's serial executor, so tasks run one at a time in the order started.
     */
    @SafeVarargs
    public final void execute(Params... params) {
        new AsyncTask<Params, Progress, Result>() {
            @Override
            protected Result doInBackground(Params... args) {
                return ManagedAsyncTask.this.doInBackground(args);
            }

            @Override
            protected void onPostExecute(final Result result) {
                ((TaskManager) activity).runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        ManagedAsyncTask.this.onPostExecute(result);
                    }
                });
            }
        }.execute(params);
    }
}
