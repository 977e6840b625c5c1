package com.weltemex.android.app.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.weltemex.server.DriveReplacement;
import com.weltemex.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's Drive jobs through the Drive client against the replacement's Drive endpoints. The
 * client is built as DriveUtils.createDriveService builds it, without the Google account
 * credential (Google Sign-In is not to be had here).
 */
@RunWith(RobolectricTestRunner.class)
public class DriveUploadTest {

    public static class UploadActivity extends FragmentActivity implements UploadFileToDriveTask.FileUploadedListener {
        File uploaded;

        @Override
        public void onFileUploaded(File uploadedFile) {
            uploaded = uploadedFile;
        }
    }

    @Test
    public void uploadFolderIsMadeAndFileGoesIntoIt() throws Exception {
        DriveReplacement driveStore = ReplacementServer.start().drive;
        Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null).setApplicationName("Tasklist").build();
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class).create().get();

        File folder = new GetDriveUploadFolderTask(activity, f -> { }, drive).doInBackground();
        assertEquals(DriveReplacement.FOLDER, driveStore.file(folder.getId()).mimeType);

        java.io.File local = java.io.File.createTempFile("note", ".txt");
        Files.write(local.toPath(), "hello drive".getBytes(StandardCharsets.UTF_8));
        UploadFileToDriveTask upload = new UploadFileToDriveTask(activity, drive, folder.getId(), "note.txt", "text/plain", local);
        upload.doInBackground();
        upload.onPostExecute(true);

        assertEquals("note.txt", activity.uploaded.getName());
        DriveReplacement.DriveFile stored = driveStore.file(activity.uploaded.getId());
        assertEquals("[" + folder.getId() + "]", stored.parents.toString());
        assertArrayEquals("hello drive".getBytes(StandardCharsets.UTF_8), stored.content);
    }
}
