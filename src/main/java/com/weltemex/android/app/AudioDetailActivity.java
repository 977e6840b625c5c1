/*
 * Downloads an audio attachment, plays it in an external app and deletes the downloaded file
 * afterwards. onCreate decodes the attachment from a JSON intent extra and, unless a saved temp
 * path shows the download already finished, starts an AudioFetcherTask with the current account
 * and the error and progress views. playAudioFile records the file, exposes it through a
 * FileProvider content uri and starts a viewer with request code 2. When that request returns, the
 * file is deleted and the activity finishes. The file path is saved across recreation so the
 * deletion still happens.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.tasks.AudioFetcherTask;
import com.weltemex.android.app.util.LogUtils;

import java.io.File;

public class AudioDetailActivity extends BaseActivity {

    public static final String LOG_TAG = LogUtils.makeLogTag(AudioDetailActivity.class);

    public static final String EXTRA_IMAGE = "extra_image";
    protected static final int REQUEST_CODE_RESOLUTION = 1;

    public static final String AUDIO_ATTACHMENT = "audioAttachment";
    public static final String AUDIO_ITEM_KEY = "audioItemKey";
    public static final String BUNDLE_TEMP_PATH = "bundleTempPath";

    public GQAttachment attachment;
    public String itemKey;
    public TextView errorView;
    public FrameLayout frameLayout;
    public ProgressBar progressView;

    public File tempFile;
    public String tempPath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Request code 2 is the one playAudioFile uses; any other request code is ignored
            // here.
            case 2:
                // returned from the audio player
                if (tempFile != null)
                    tempFile.delete();
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        attachment = GQModel.fromJsonString(getIntent().getStringExtra(
                AUDIO_ATTACHMENT), GQAttachment.class);
        itemKey = getIntent().getStringExtra(AUDIO_ITEM_KEY);
        setContentView(R.layout.activity_audio_detail);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        errorView = (TextView) findViewById(R.id.errorView);
        progressView = (ProgressBar) findViewById(R.id.progressView);

        // When recreated after playback started, the fetch is not restarted. Only the temp file
        // path is restored, so the file can still be deleted when the player returns.
        if (savedInstanceState != null) {
            tempPath = savedInstanceState.getString(BUNDLE_TEMP_PATH);
            if (tempPath != null) {
                tempFile = new File(tempPath);
            } else {
                // download had not finished before recreation, start it again
                startAudioFetch();
            }
        } else {
            // first time created, start downloading attachment
            startAudioFetch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The path is only saved once a file is set, so a restored state without it means the
        // download never reached playback.
        if (tempFile != null) {
            tempPath = tempFile.getAbsolutePath();
            outState.putString(BUNDLE_TEMP_PATH, tempPath);
        }
        super.onSaveInstanceState(outState);
    }

    public void playAudioFile(File file) {
        // Stored before launching the player so onSaveInstanceState and the request-code-2 result
        // can reach the file.
        tempFile = file;
        // The authority string has to match a FileProvider declared for the app, and getUriForFile
        // throws IllegalArgumentException for a file outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                "com.weltemex.android.app.fileprovider",
                file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        // The read grant lets the player open the content uri; setFlags replaces any flags already
        // on the intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 2);
    }

    public final void startAudioFetch() {
        // Reads the current account at call time, so a restart after recreation uses whichever
        // account is current then.
        new AudioFetcherTask(AudioDetailActivity.this, WelteMexSharedPrefs.getCurrentAccount(getApplicationContext()), errorView, progressView, attachment, itemKey).execute();
    }

}
