/*
 * Shows an author's name, email and profile picture in an alert dialog with a custom layout.
 * newInstance packs the four strings into the fragment arguments. onCreateDialog reads them back,
 * inflates the layout and fills the two text views. It then asks RemoteImageUtil to load the
 * picture from its URL into the image view, using a rounded-bitmap cache obtained from the
 * activity's fragment manager.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.RemoteImageUtil;
import com.weltemex.android.app.util.RoundedBitmapDrawableCache;

/**
 * Dialog for displaying an author's name, email and profile picture
 */
public class ProfileInfoDialog extends DialogFragment {

    public static final String TAG = LogUtils.makeLogTag(ProfileInfoDialog.class);

    /**
     * Assigned in onCreateDialog, so this and the view fields below are null until that runs.
     */
    public AlertDialog dialog;

    public View dialogView;

    public TextView nameView;

    public TextView emailView;

    public ImageView profileImageView;

    public static ProfileInfoDialog newInstance(String firstName,
                                                String lastName,
                                                String email,
                                                String picUrl) {

        ProfileInfoDialog f = new ProfileInfoDialog();
        Bundle data = new Bundle();
        data.putString("authorFirstName", firstName);
        data.putString("authorLastName", lastName);
        data.putString("authorEmail", email);
        data.putString("authorPicUrl", picUrl);

        f.setArguments(data);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());

        Bundle data = getArguments();
        String authorFirstName = data.getString("authorFirstName");
        String authorLastName = data.getString("authorLastName");
        String authorEmail = data.getString("authorEmail");
        String authorPicUrl = data.getString("authorPicUrl");

        // build custom view
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_profile_info, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        dialog = builder.create();

        nameView = (TextView)dialogView.findViewById(R.id.name_view);
        emailView = (TextView)dialogView.findViewById(R.id.email_view);
        profileImageView = (ImageView)dialogView.findViewById(R.id.profile_view);

        // A null or empty last name gives the first name alone, which may itself be null. A null
        // first name gives the last name. Otherwise both are joined by a space, so an empty first
        // name with last name "Lee" yields " Lee".
        String name;
        if(authorLastName == null || authorLastName.isEmpty()) {
            name = authorFirstName;
        } else if(authorFirstName == null) {
            name = authorLastName;
        } else {
            name = authorFirstName + " " + authorLastName;
        }
        nameView.setText(name);

        emailView.setText(authorEmail);

        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The cache comes from the activity's fragment manager and is passed with the target view
        // and URL to the image loader.
        RoundedBitmapDrawableCache cache = RoundedBitmapDrawableCache.getInstance(fragmentManager);
        RemoteImageUtil.getProfileImageForUrl(getActivity(), cache, profileImageView, authorPicUrl);

        return dialog;
    }


}
