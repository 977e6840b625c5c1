/*
 * Runs GetDriveUploadFolderTask twice against the Drive replacement server. The first look-up must
 * create exactly one folder named FOLDER_NAME, and the second must return that same folder without
 * adding another. A single-thread executor replaces the AsyncTask executor, so each look-up waits
 * for the background work and then idles the main looper to deliver the listener's result.
 */
package com.weltemex.android.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.weltemex.android.app.BaseActivity;
import com.weltemex.server.DriveReplacement;
import com.weltemex.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The upload folder against the Drive replacement: made on the first look-up, found after.
 */
@RunWith(RobolectricTestRunner.class)
public class GetDriveUploadFolderTaskTest {
    private ExecutorService background;
    private DriveReplacement driveServer;

    @Before
    public void setUp() throws Exception {
        background = Executors.newSingleThreadExecutor();
        // AsyncTask work now runs on this one thread, which the test can wait on.
        ShadowPausedAsyncTask.overrideExecutor(background);
        driveServer = ReplacementServer.start().drive;
    }

    @After
    public void tearDown() {
        // Stops the worker thread so it does not outlive the test.
        background.shutdownNow();
    }

    /**
     * Collects the ids of every folder with the upload name. A duplicate folder would appear as a
     * second id.
     */
    private List<String> uploadFolderIds() {
        List<String> ids = new ArrayList<String>();
        for (DriveReplacement.DriveFile file : driveServer.files()) {
            if (file.name.equals(GetDriveUploadFolderTask.FOLDER_NAME) && file.mimeType.equals(DriveReplacement.FOLDER)) {
                ids.add(file.id);
            }
        }
        return ids;
    }

    private File lookUp(BaseActivity activity, Drive drive) throws Exception {
        // A one-element array lets the anonymous listener hand its result back to this method.
        final File[] found = new File[1];
        new GetDriveUploadFolderTask(activity, new GetDriveUploadFolderTask.GetDriveUploadFolderListener() {
            @Override
            public void onFolderFound(File folder) {
                found[0] = folder;
            }
        }, drive).execute();
        // On a single thread, an empty job runs only after the task's work has finished, so
        // waiting on it (up to 30 s) waits for the look-up.
        background.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // Idling delivers the posted result, so found[0] is set before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }

    @Test
    public void folderIsCreatedOnceThenFound() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The app's client with the credential left out: the replacement accepts any caller.
        Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setApplicationName("Tasklist").build();
        assertEquals(0, uploadFolderIds().size());

        File created = lookUp(activity, drive);
        // Comparing lists checks both that exactly one folder exists and that it is the one
        // returned.
        assertEquals(uploadFolderIds(), List.of(created.getId()));

        File found = lookUp(activity, drive);
        assertEquals(created.getId(), found.getId());
        assertEquals(1, uploadFolderIds().size());
    }
}
