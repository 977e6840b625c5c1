package com.weltemex.android.app.tasks;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.DriveList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.weltemex.android.app.util.DriveCache;
import com.weltemex.android.app.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists one Drive location for the picker. With no folder the location is the top level: a "My
 * Drive" entry followed by the shared (team) drives, marked by the icon links the picker checks.
 * Otherwise it lists the folder's untrashed children, inside the team drive when one is given.
 * Lists come from the DriveCache unless reload is set.
 */
public class GetDriveFilesTask extends ManagedAsyncTask<Bundle, Void, ArrayList<File>> {
    public static final String TAG = LogUtils.makeLogTag(GetDriveFilesTask.class);

    public interface OnFilesLoadedListener {
        public void onFilesLoaded(String folderId, ArrayList<File> files);
    }

    public OnFilesLoadedListener listener;
    public Drive drive;
    public String teamDriveId;
    public String folderId;
    /**
     * The page to start from; null starts at the first. All later pages are read too.
     */
    public String pageToken;
    public boolean reload;
    public DriveCache driveCache;

    public GetDriveFilesTask(FragmentActivity activity, OnFilesLoadedListener listener, Drive drive,
                             String teamDriveId, String folderId, String pageToken, boolean reload,
                             DriveCache driveCache) {
        super(activity);
        this.listener = listener;
        this.drive = drive;
        this.teamDriveId = teamDriveId;
        this.folderId = folderId;
        this.pageToken = pageToken;
        this.reload = reload;
        this.driveCache = driveCache;
    }

    @Override
    public ArrayList<File> doInBackground(Bundle... params) {
        String cacheKey = teamDriveId + "/" + folderId;

        // The cache keeps the first list stored for a key, so a reload empties it first.
        if (reload) {
            driveCache.clearCache();
        }
        ArrayList<File> files = driveCache.getFilesFromMemCache(cacheKey);
        if (files != null) {
            return files;
        }

        files = new ArrayList<File>();
        String nextPageToken = pageToken;
        try {
            if (folderId == null) {
                files.add(new File().setName("My Drive").setIconLink("my_drive_icon"));
                do {
                    DriveList driveList = drive.drives().list()
                            .setFields("nextPageToken, drives(id, name)")
                            .setPageToken(nextPageToken)
                            .execute();
                    for (com.google.api.services.drive.model.Drive teamDrive : driveList.getDrives()) {
                        files.add(new File().setId(teamDrive.getId()).setName(teamDrive.getName())
                                .setIconLink("team_drive_icon"));
                    }
                    nextPageToken = driveList.getNextPageToken();
                } while (nextPageToken != null);
            } else {
                do {
                    Drive.Files.List request = drive.files().list()
                            .setQ("'" + folderId + "' in parents and trashed = false")
                            .setOrderBy("folder, name")
                            .setFields("nextPageToken, files(id, name, mimeType, iconLink, webViewLink)")
                            .setPageToken(nextPageToken);
                    if (teamDriveId != null) {
                        request.setCorpora("drive").setDriveId(teamDriveId)
                                .setIncludeItemsFromAllDrives(true).setSupportsAllDrives(true);
                    }
                    FileList fileList = request.execute();
                    files.addAll(fileList.getFiles());
                    nextPageToken = fileList.getNextPageToken();
                } while (nextPageToken != null);
            }
        } catch (IOException e) {
            LogUtils.LOGV(TAG, "Drive files not loaded: " + e.toString());
            return null;
        }

        driveCache.addFilesToCache(cacheKey, files);
        return files;
    }

    @Override
    public void onPostExecute(ArrayList<File> files) {
        // A failed load reports no files.
        listener.onFilesLoaded(folderId, files);
    }
}
