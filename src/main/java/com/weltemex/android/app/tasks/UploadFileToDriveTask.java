/*
 * Uploads one local file to Google Drive into a given parent folder and hands the created file's
 * metadata back to the starting activity. The constructor stores the Drive client, target folder,
 * name, MIME type and local file, and takes the activity itself as the listener. doInBackground
 * runs uploadFile, which builds the metadata and content, switches to resumable upload, limits the
 * returned fields and stores the result in uploadedFile. onPostExecute then passes uploadedFile to
 * the listener on the main thread.
 */
package com.weltemex.android.app.tasks;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.weltemex.android.app.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadFileToDriveTask extends ManagedAsyncTask<Bundle, Void, Boolean> {
    public static final String TAG = LogUtils.makeLogTag(UploadFileToDriveTask.class);

    public Activity activity;

    public interface FileUploadedListener {
        public void onFileUploaded(File uploadedFile);
    }

    public FileUploadedListener listener = null;
    public Drive drive = null;

    public java.io.File localFile = null;

    public String parentFolderId;
    public String fileName;
    public String mimeType;
    /**
     * Set only when the create call returns; stays null if the upload throws.
     */
    public File uploadedFile;

    public UploadFileToDriveTask(FragmentActivity activity, Drive drive, String parentFolderId, String fileName, String mimeType, java.io.File localFile) {
        super(activity);
        this.activity = activity;
        // The activity must implement FileUploadedListener, or this cast throws ClassCastException
        // when the task is constructed.
        this.listener = (UploadFileToDriveTask.FileUploadedListener) activity;
        this.drive = drive;
        this.parentFolderId = parentFolderId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.localFile = localFile;
    }

    @Override
    public Boolean doInBackground(Bundle... params) {
        try {
            uploadFile();
        } catch (IOException e) {
            // An IOException is logged and turns into a false result; other exceptions are not
            // caught here.
            LogUtils.LOGV(TAG,"This is the error " + e.toString());
            return false;
        }

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Called for success and failure alike; after a failure uploadedFile is null, so the
        // listener must accept null.
        listener.onFileUploaded(uploadedFile);
    }

    public final void uploadFile() throws IOException {
        // Create a new File resource
        File fileMetadata = new File();
        fileMetadata.setName(this.fileName);
        // Set the parent folder.
        List<String> parents = new ArrayList<String>();
        // A single parent, so the file is created in exactly the folder whose id was given.
        parents.add(parentFolderId);
        fileMetadata.setParents(parents);

        FileContent mediaContent = new FileContent(this.mimeType, this.localFile);

        Drive.Files.Create createFile = this.drive.files().create(fileMetadata,mediaContent);

        MediaHttpUploader uploader = createFile.getMediaHttpUploader();
        // With direct upload disabled, MediaHttpUploader uses the resumable upload protocol and
        // sends the content in chunks.
        uploader.setDirectUploadEnabled(false);

        // Only these fields are requested, so only id, kind, mimeType, name, webViewLink and
        // webContentLink are filled in on uploadedFile.
        createFile.setFields("id, kind, mimeType, name, webViewLink, webContentLink");

        // Blocks until the upload finishes, so it must run off the main thread, as it does from
        // doInBackground.
        uploadedFile = createFile.execute();
    }
}
