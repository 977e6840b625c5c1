/*
 * Shows an about screen whose terms and privacy text views each open WebActivity with a page
 * address under "loadUrl" and a string-resource title under "title". The listener fields are
 * initialized before onCreate runs, so they already exist when onCreate attaches them to the
 * looked-up views. A separate listener and showLicensesDialog build an alert dialog around an
 * inflated licenses layout that has a single OK button.
 */
package com.weltemex.android.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.weltemex.android.app.util.LogUtils;

public class AboutActivity extends BaseActivity {

    public static final String logTag = LogUtils.makeLogTag(AboutActivity.class);

    public TextView termsView;
    public TextView privacyView;

    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or both lookups return null
        // and setting their listeners throws.
        setContentView(R.layout.activity_about);
        termsView = (TextView) findViewById(R.id.about_terms);
        privacyView = (TextView) findViewById(R.id.about_privacy);
        termsView.setOnClickListener(termsClickListener);
        privacyView.setOnClickListener(privacyClickListener);

    }

    @Override
    public void onResume () {
        super.onResume();
    }

    //***************************************************************
    // Click listeners
    //***************************************************************

    public View.OnClickListener licensesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showLicensesDialog();
        }
    };

    public View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // show terms page
            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            // The extra keys and values here match the terms listener in AddAccountActivity, so
            // any change to how this page is launched has to be made in both places.
            intent.putExtra("loadUrl", "https://www.taskapp.example/terms?content-only=true");
            intent.putExtra("title", getResources().getText(R.string.title_web_terms));
            startActivity(intent);
        }
    };

    public View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // show privacy page
            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            intent.putExtra("loadUrl", "https://www.taskapp.example/privacy?content-only=true");
            intent.putExtra("title", getResources().getText(R.string.title_web_privacy));
            startActivity(intent);
        }
    };

    public void showLicensesDialog () {
        // show dialog with license text
        LayoutInflater inflater = this.getLayoutInflater();
        // The parent is null and attachToRoot is false because the AlertDialog supplies the
        // container for this view.
        final View licenses = inflater.inflate(R.layout.dialog_licenses, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(licenses).setTitle(R.string.dialog_licenses_title);
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton(R.string.dialog_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
