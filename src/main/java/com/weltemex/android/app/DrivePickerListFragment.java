/*
 * Shows the Drive items of one location as a list and reports taps to its host activity. The
 * location (folder id, team drive id and title) comes from saved state first, then from the
 * fragment arguments. A GetDriveFilesTask started by the host fills the list through
 * onFilesLoaded, appending to the same list the adapter reads. The host must implement
 * DrivePickerListener. The progress bar exists only after onCreateView, so a pending-loader flag
 * defers showing it until onStart.
 */
package com.weltemex.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.api.services.drive.model.File;
import com.weltemex.android.app.adapters.DriveFileAdapter;
import com.weltemex.android.app.tasks.GetDriveFilesTask;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

public class DrivePickerListFragment extends ListFragment implements GetDriveFilesTask.OnFilesLoadedListener {

    public static final String LOG_TAG = LogUtils.makeLogTag(DrivePickerListFragment.class);
    public DrivePickerListener listener;
    public DriveFileAdapter adapter;
    public ProgressBar progressBar;
    public View rootView;
    /**
     * Set by showLoaderWhenAvailable when the loader is requested before the view exists; cleared
     * and acted on once in onStart.
     */
    public boolean loaderPending = false;

    public static final String BUNDLE_FILE_LIST = "fileList";
    public static final String BUNDLE_CURRENT_FOLDER_ID = "currentFolderId";
    public static final String BUNDLE_CURRENT_TEAM_DRIVE_ID = "currentTeamDriveId";
    public static final String BUNDLE_LOCATION_NAME = "locationName";
    /**
     * Shared with the adapter, so calling notifyDataSetChanged after changing this list updates
     * the rows.
     */
    public ArrayList files = null;
    public String folderId;
    public String teamDriveId;
    public String locationName;

    public DrivePickerListFragment() {

    }

    public interface DrivePickerListener {
        public void onFileSelected(File file, String currentTeamDriveId);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time, with a message naming the activity, if the host does not
            // implement the listener.
            listener = (DrivePickerListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement DrivePickerListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.folderId = savedInstanceState.getString(BUNDLE_CURRENT_FOLDER_ID);
            this.teamDriveId = savedInstanceState.getString(BUNDLE_CURRENT_TEAM_DRIVE_ID);
            this.locationName = savedInstanceState.getString(BUNDLE_LOCATION_NAME);
            this.files = (ArrayList)savedInstanceState.getSerializable(BUNDLE_FILE_LIST);
        }else {
            files = new ArrayList<File>();
        }

        // Arguments override saved state, but a null folder or team drive id in them keeps the
        // saved value. The location name is always taken from the arguments, even when it is null.
        if (getArguments() != null) {
            String newFolderId = getArguments().getString(BUNDLE_CURRENT_FOLDER_ID);
            if (newFolderId != null) {
                this.folderId = newFolderId;
            }

            String newTeamDriveId = getArguments().getString(BUNDLE_CURRENT_TEAM_DRIVE_ID);
            if (newTeamDriveId != null) {
                this.teamDriveId = newTeamDriveId;
            }

            locationName = getArguments().getString(BUNDLE_LOCATION_NAME);
        }

        // The adapter receives the ids as they stand at this point; later folder changes reach it
        // through setFolderId.
        adapter = new DriveFileAdapter(getActivity(), files, this.teamDriveId, this.folderId);
        setListAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The bar starts hidden and becomes visible only through showLoader or the pending flag.
        rootView = inflater.inflate(R.layout.fragment_drive_file_list, null);
        progressBar = (ProgressBar)rootView.findViewById(R.id.drive_picker_progress_bar);
        hideLoader();

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Relies on list positions matching the order of files, which is the order the adapter
        // displays.
        File file = (File)files.get(position);
        listener.onFileSelected(file, teamDriveId);
    }

    @Override
    public void onFilesLoaded(String folderId, ArrayList<File> files) {
        // The folder id reported by the task replaces the requested one and is passed on to the
        // adapter.
        this.folderId = folderId;

        //update the adapter's folder, append the new files and call notifyDataSetChanged
        adapter.setFolderId(this.folderId);
        hideLoader();
        // If list of files is empty, create for the first time.
        if( this.files == null ){
            this.files = new ArrayList<File>();
        }
        if(files != null){
            // New items are appended, not swapped in. reloadFiles clears the list first so that a
            // refresh does not duplicate entries.
            this.files.addAll(files);
        }

        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        // The empty view is attached in onStart. When there are zero items it gets the text that
        // is shown in place of the list.
        if (this.files.size() == 0) {
            TextView emptyView = (TextView)getListView().getEmptyView();
            emptyView.setText("No files");
        }

    }

    public String getFolderId() {
        return this.folderId;
    }

    public String getTeamDriveId() {
        return this.teamDriveId;
    }

    public String getLocationName(){
        return this.locationName;
    }

    public void clearFiles(){
        this.files.clear();
        this.adapter.notifyDataSetChanged();
    }

    public void showLoader(){
        this.progressBar.setVisibility(View.VISIBLE);
    }

    public void showLoaderWhenAvailable(){
        this.loaderPending = true;
    }

    public void hideLoader(){
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume sets this location's name as the activity title.
        getActivity().setTitle(locationName);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the current directory
        outState.putString(BUNDLE_CURRENT_FOLDER_ID, this.folderId);
        outState.putString(BUNDLE_CURRENT_TEAM_DRIVE_ID, this.teamDriveId);
        outState.putString(BUNDLE_LOCATION_NAME, this.locationName);
        // The loaded items are saved too, so a recreated fragment shows them without waiting for a
        // new load.
        outState.putSerializable(BUNDLE_FILE_LIST, this.files);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView, so the progress bar exists by the time the deferred request is
        // honored.
        if(loaderPending) {
            loaderPending = false;
            showLoader();
        }

        getListView().setEmptyView(rootView.findViewById(R.id.empty_list_view));
    }
}
