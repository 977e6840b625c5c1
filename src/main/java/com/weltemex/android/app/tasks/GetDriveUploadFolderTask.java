package com.weltemex.android.app.tasks;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.weltemex.android.app.util.LogUtils;

import java.io.IOException;

/**
 * Finds the Drive folder that attachments are uploaded into, creating it in My Drive when it does
 * not exist yet, and hands it to the listener.
 */
public class GetDriveUploadFolderTask extends ManagedAsyncTask<Bundle, Void, File> {
    public static final String TAG = LogUtils.makeLogTag(GetDriveUploadFolderTask.class);
    /**
     * The app's name in Drive (DriveUtils.createDriveService) and for camera photos (DCIM).
     */
    public static final String FOLDER_NAME = "Tasklist";
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    public interface GetDriveUploadFolderListener {
        public void onFolderFound(File folder);
    }

    public GetDriveUploadFolderListener listener;
    public Drive drive;

    public GetDriveUploadFolderTask(FragmentActivity activity, GetDriveUploadFolderListener listener, Drive drive) {
        super(activity);
        this.listener = listener;
        this.drive = drive;
    }

    @Override
    public File doInBackground(Bundle... params) {
        try {
            FileList folders = drive.files().list()
                    .setQ("name = '" + FOLDER_NAME + "' and mimeType = '" + FOLDER_MIME_TYPE + "' and trashed = false")
                    .setSpaces("drive")
                    .setFields("files(id, name)")
                    .execute();
            if (!folders.getFiles().isEmpty()) {
                return folders.getFiles().get(0);
            }

            File folder = new File().setName(FOLDER_NAME).setMimeType(FOLDER_MIME_TYPE);
            return drive.files().create(folder).setFields("id, name").execute();
        } catch (IOException e) {
            LogUtils.LOGV(TAG, "Upload folder not found: " + e.toString());
            return null;
        }
    }

    @Override
    public void onPostExecute(File folder) {
        // Without a folder there is nothing to upload into, so the listener is not called.
        if (folder != null) {
            listener.onFolderFound(folder);
        }
    }
}
