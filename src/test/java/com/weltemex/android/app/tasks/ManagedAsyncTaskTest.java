/*
 * Tests ManagedAsyncTask's delivery rules with a subclass that records the thread of each step and
 * the result delivered. Work must run off the main thread and the result must arrive on the main
 * looper. While the activity is stopped with its state saved, results wait, and both reach
 * onPostExecute once the activity is resumed. A single-thread executor stands in for the AsyncTask
 * executor so each run can be awaited before the main looper is idled.
 */
package com.weltemex.android.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ManagedAsyncTaskTest {
    private ExecutorService background;

    /** Records the thread of each step and the result that reached onPostExecute. */
    static class RecordingTask extends ManagedAsyncTask<Bundle, Void, String> {
        /**
         * These fields are written by the worker and main threads and read by the test only after
         * its waits.
         */
        Thread workThread;
        Thread postThread;
        String delivered;

        RecordingTask(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public String doInBackground(Bundle... params) {
            workThread = Thread.currentThread();
            // The result is the bundle's "value" string, which is what onPostExecute should
            // receive.
            return params[0].getString("value");
        }

        @Override
        public void onPostExecute(String result) {
            postThread = Thread.currentThread();
            delivered = result;
        }
    }

    @Before
    public void setUp() {
        // Each test gets its own worker thread, and it is shut down afterwards.
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        background.shutdownNow();
    }

    private RecordingTask runToMainLooper(BaseActivity activity, String value) throws Exception {
        RecordingTask task = new RecordingTask(activity);
        Bundle b = new Bundle();
        b.putString("value", value);
        task.execute(b);
        // Once the work has run, its result is queued on the main looper.
        background.submit(() -> { }).get(5, TimeUnit.SECONDS);
        // Idling runs whatever delivery the task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    @Test
    public void resultReachesMainLooperAndWaitsWhileActivityIsNotReady() throws Exception {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();

        RecordingTask ready = runToMainLooper(controller.get(), "now");
        assertEquals("now", ready.delivered);
        // The work ran off the main thread, and the result was delivered on it.
        assertNotSame(Looper.getMainLooper().getThread(), ready.workThread);
        assertSame(Looper.getMainLooper().getThread(), ready.postThread);

        // The work finishes while the activity is stopped with its state saved.
        controller.pause().stop().saveInstanceState(new Bundle());
        RecordingTask first = runToMainLooper(controller.get(), "first");
        RecordingTask second = runToMainLooper(controller.get(), "second");
        // Both tasks finished their work, but neither result was delivered while the activity was
        // stopped.
        assertNull(first.delivered);
        assertNull(second.delivered);

        controller.restart().start().resume().postResume();
        // Resuming the activity delivers both waiting results, still on the main thread.
        assertEquals("first", first.delivered);
        assertEquals("second", second.delivered);
        assertSame(Looper.getMainLooper().getThread(), second.postThread);
    }
}
