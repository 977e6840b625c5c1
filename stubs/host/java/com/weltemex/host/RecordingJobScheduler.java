// Stand-in for the host's job scheduler running enqueued work (Robolectric's keeps no work items and runs none).
package com.weltemex.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's job scheduler, keeping the work the app enqueues (JobIntentService.enqueueWork) so
 * that ServerClients.runQueuedWork can run it as the system would. Registered for every test in
 * robolectric.properties.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    public static final List<Object[]> queued = new ArrayList<>();

    @Override
    @Implementation(minSdk = 26)
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queued) {
            queued.add(new Object[] {job.getService(), work.getIntent()});
        }
        return super.enqueue(job, work);
    }

    @Resetter
    public static void reset() {
        synchronized (queued) {
            queued.clear();
        }
    }
}
