/*
 * Lets the user browse Google Drive natively and pick one file, returning it to the caller as a
 * JSON attachment. Each location is shown by its own DrivePickerListFragment, added on top of the
 * previous one. showPickerFragment builds that fragment and starts a GetDriveFilesTask that fills
 * it. Taps come back through onFileSelected and onFolderSelected, which either push a deeper list
 * or end the activity with the picked file. The Drive service is built from the signed-in account,
 * which is carried in the intent and in saved state.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.weltemex.android.app.adapters.DriveFileAdapter;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.tasks.GetDriveFilesTask;
import com.weltemex.android.app.util.DriveCache;
import com.weltemex.android.app.util.DriveUtils;
import com.weltemex.android.app.util.LogUtils;

import java.util.List;

public class DrivePickerActivity extends BaseActivity implements DrivePickerListFragment.DrivePickerListener, DriveFileAdapter.OnFolderSelectedListener {

    public static final String LOG_TAG = LogUtils.makeLogTag(DrivePickerActivity.class);
    /**
     * Key used both for the intent extra that carries the signed-in account and for saving that
     * account in instance state, so it survives recreation.
     */
    public static final String BUNDLE_GOOGLE_ACCOUNT = "googleAccount";

    public static final String EXTRA_RESPONSE_DRIVE_ATTACHMENT = "responseDriveFile";
    public Drive driveService;
    public GoogleSignInAccount googleAccount;

    /**
     * Static route to getVisibleFragment, used by the back-stack listener registered in onCreate.
     */
    public static Fragment getVisibleFragmentOf(DrivePickerActivity activity) {
        return activity.getVisibleFragment();
    }

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_picker);

        // On recreation the fragment manager restores the lists itself, so only the account and
        // Drive service are rebuilt. A fresh start also adds the root list, which is kept off the
        // back stack so that Back from it leaves the activity.
        if (savedInstanceState != null) {
            googleAccount = savedInstanceState.getParcelable(BUNDLE_GOOGLE_ACCOUNT);
            driveService = DriveUtils.createDriveService(this, googleAccount);
        } else {
            googleAccount = getIntent().getParcelableExtra(BUNDLE_GOOGLE_ACCOUNT);
            driveService = DriveUtils.createDriveService(this, googleAccount);
            showPickerFragment("Select from Google Drive", null, null, false);
        }

        // After every push or pop the title is set from the topmost visible list, because a pop
        // uncovers an earlier fragment whose location name the bar no longer shows.
        getSupportFragmentManager().addOnBackStackChangedListener(
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    DrivePickerListFragment pickerFragment = (DrivePickerListFragment)getVisibleFragmentOf(DrivePickerActivity.this);
                    DrivePickerActivity.this.setTitle(pickerFragment.getLocationName());
                }
            });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_drive_picker, menu);
        return true;
    }

    @Override
    public void onFileSelected(File file, String teamDriveId) {
        LogUtils.LOGV(LOG_TAG, "selected File" + file.getName());
        // The two marker icon links stand for the My Drive entry and for a team drive entry. My
        // Drive opens folder "root" with no team drive filter, while a team drive uses its own id
        // as both the team drive filter and the folder filter.
        if(file.getIconLink() == "my_drive_icon") {
            showPickerFragment("My Drive", null, "root", true);
        } else if(file.getIconLink() == "team_drive_icon") {
            showPickerFragment(file.getName(), file.getId(), file.getId(), true);
        } else if(file.getIconLink().contains("folder") && teamDriveId != null) {
            onFolderSelected(file, teamDriveId);
        } else {
            Intent result = new Intent();
            GQModel attachment = DriveUtils.getAttachmentFromFile(file);
            result.putExtra(EXTRA_RESPONSE_DRIVE_ATTACHMENT, attachment.toJsonString());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest one.
        setIntent(intent);
    }

    @Override
    public void onFolderSelected(File file, String teamDriveId) {
        showPickerFragment(file.getName(), teamDriveId, file.getId(), true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the account so that onCreate can rebuild the Drive service after recreation.
        outState.putParcelable(BUNDLE_GOOGLE_ACCOUNT, googleAccount);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                reloadFiles();
                return true;

            default:
                return false;
        }
    }

    // Returns the topmost visible fragment, or the bottom one if none is visible
    public final Fragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        Fragment fragment = null;
        // Walks from the last-added fragment downward. With an empty fragment list the loop never
        // runs and null is returned.
        for(int i = fragments.size(); i > 0; i--){
            fragment = fragments.get(i - 1);
            if(fragment.isVisible())
                break;
        }
        return fragment;
    }

    /**
     * Refreshes the current list in place. It clears the items and shows the spinner at once,
     * since the view already exists by now. It then reloads the same team drive and folder,
     * passing true where showPickerFragment passes false.
     */
    public final void reloadFiles() {
        DrivePickerListFragment pickerFrag = (DrivePickerListFragment)getVisibleFragment();

        pickerFrag.clearFiles();

        pickerFrag.showLoader();

        String parentTeamDriveId = pickerFrag.getTeamDriveId();
        String parentFolderId = pickerFrag.getFolderId();
        DriveCache driveCache = DriveCache.getInstance(getSupportFragmentManager());
        GetDriveFilesTask task = new GetDriveFilesTask(this, pickerFrag, driveService, parentTeamDriveId, parentFolderId, null, true, driveCache);
        task.execute(new Bundle[0]);
    }

    /**
     * Pushes a new list for one location and starts loading it. A null folder id leaves the
     * fragment's folder unset, and addToBackStack is false only for the root list.
     */
    public final void showPickerFragment(String locationName, String filterByTeamDriveId, String filterByFolderId, boolean addToBackStack) {
        final FragmentManager fm = getSupportFragmentManager();
        DrivePickerListFragment pickerFragment = new DrivePickerListFragment();

        Bundle args = new Bundle();
        args.putString(DrivePickerListFragment.BUNDLE_CURRENT_FOLDER_ID, filterByFolderId);
        args.putString(DrivePickerListFragment.BUNDLE_CURRENT_TEAM_DRIVE_ID, filterByTeamDriveId);
        args.putString(DrivePickerListFragment.BUNDLE_LOCATION_NAME, locationName);
        pickerFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Enter and exit slide left when going deeper; the pop pair slides right when Back returns
        // to the previous list.
        fragmentTransaction.setCustomAnimations(
            R.anim.slide_left_in, R.anim.slide_left_out,
            R.anim.slide_right_in, R.anim.slide_right_out);

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        // The fragment is added rather than replaced, so earlier lists stay in the container
        // beneath it and getVisibleFragment picks the newest visible one.
        fragmentTransaction.add(R.id.picker_container, pickerFragment);
        fragmentTransaction.commit();

        // commit runs later, so the fragment has no view or progress bar yet. Setting the flag
        // makes onStart show the loader instead.
        pickerFragment.showLoaderWhenAvailable();

        DriveCache driveCache = DriveCache.getInstance(getSupportFragmentManager());
        // The task reports back through this fragment's onFilesLoaded.
        GetDriveFilesTask task = new GetDriveFilesTask(this, pickerFragment, driveService, filterByTeamDriveId, filterByFolderId, null, false, driveCache);
        task.execute(new Bundle[0]);
    }

}
