/*
 * Tests that a PostTask whose request cannot connect still calls its response listener, passing
 * null. The test activity records each callback in two fields. The post helper builds the task's
 * argument bundle, runs the task, and drains the main looper before reading the recorded reply.
 */
package com.weltemex.android.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * PostTask when the request fails: its listener still hears, with null. (Its answered requests
 * run in the job tests, e.g. SmartQueueJobsTest's saved search.)
 */
@RunWith(RobolectricTestRunner.class)
public class PostTaskTest {

    /**
     * A minimal Activity that serves as the task's listener. It stores whether onPostResponse ran
     * and what it received.
     */
    public static class ReplyActivity extends Activity implements PostTask.OnPostResponseListener {
        /**
         * A separate flag is needed because reply starts out null, so a null reply alone cannot
         * show that the callback ran.
         */
        boolean answered;
        String reply;

        @Override
        public void onPostResponse(String result) {
            answered = true;
            reply = result;
        }
    }

    /**
     * Sends params to url through a new PostTask and returns what the listener received. If the
     * listener was never called, the return value is null.
     */
    private static String post(ReplyActivity activity, String url, ArrayList<Pair<String, String>> params) throws Exception {
        Bundle b = new Bundle();
        b.putString(PostTask.URL, url);
        b.putSerializable(PostTask.PARAMS, params);
        // get() blocks the test until the task's background work has finished.
        new PostTask(activity).execute(b).get();
        // Idling runs everything queued on the paused main looper, so a callback posted there
        // reaches the activity before reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.reply;
    }

    @Test
    public void failedConnectionReachesListenerAsNull() throws Exception {
        // The activity has to be created through Robolectric so the task receives a real Activity
        // instance as its listener.
        ReplyActivity activity = Robolectric.buildActivity(ReplyActivity.class).create().get();
        // The replacement host, on a port nothing listens on.
        assertNull(post(activity, "https://www.tasklist.example:444/native/savedSearch/x", new ArrayList<>()));
        // This assertion separates a failed request delivered as null from a listener that was
        // never called.
        assertEquals(true, activity.answered);
    }
}
