/*
 * Downloads an attachment's audio on a background thread and hands it to AudioDetailActivity for
 * playback. doInBackground first posts to the server for metadata and takes fileExtension from the
 * JSON reply. It then opens a GET stream through openStream and copies it to disk with
 * saveAudioFile, which sets audioFile. onPostExecute plays that file on success if the host is an
 * AudioDetailActivity. Otherwise it deletes any partial file and turns the text view into an error
 * message that opens the attachment URL when tapped.
 */
package com.weltemex.android.app.tasks;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.AttachmentClickListener;
import com.weltemex.android.app.AudioDetailActivity;
import com.weltemex.android.app.gcm.ServerUtilities;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioFetcherTask extends ManagedAsyncTask<Integer, Void, Boolean> {
    public static final String logTag = LogUtils.makeLogTag(AudioFetcherTask.class);
    /**
     * Weak references let the views be collected if the screen goes away. Each get() may return
     * null, which onPostExecute checks before use.
     */
    public final WeakReference viewRef;
    public final WeakReference progressBarRef;
    public final GQAttachment attachment;
    public GQAccount account;
    /**
     * Set by saveAudioFile on the background thread and read in onPostExecute. It stays null if no
     * save was attempted.
     */
    public File audioFile;
    public String itemKey;

    public AudioFetcherTask(FragmentActivity activity, GQAccount account, TextView viewRef, ProgressBar progressBar, GQAttachment attachment, String itemKey) {
        super(activity, account.email);
        this.viewRef = new WeakReference(viewRef);
        this.progressBarRef = new WeakReference(progressBar);
        this.attachment = attachment;
        this.account = account;
        this.itemKey = itemKey;
    }

    @Override
    public Boolean doInBackground(Integer... args) {
        InputStream is = null;

        String authKey, fileId;
        LogUtils.LOGV(logTag, "Attachment " + attachment.toJsonString());
        authKey = account.authKey;
        fileId = attachment.id;

        if (fileId != null) {

            String serverUrl = "https://www.tasks-server.example/drive/tools";

            LogUtils.LOGV(logTag, "downloading from web0");

            // The first request is a POST with action getAudioUrl, and only its fileExtension
            // field is used afterwards. A null response, unparseable JSON or an I/O error each end
            // the task with false.
            ArrayList<Pair> postParameters = new ArrayList<Pair>();
            postParameters.add(new Pair("action", "getAudioUrl"));
            postParameters.add(new Pair("fileId", fileId));
            postParameters.add(new Pair("itemKey", itemKey));
            postParameters.add(new Pair("authKey", authKey));

            JSONObject jsonResponse = null;
            try {
                String response = ServerUtilities.post(serverUrl, postParameters);

                if (response != null) {
                    jsonResponse = new JSONObject(response);
                }
                if (jsonResponse == null) {
                    return false;
                }
                LogUtils.LOGV(logTag, "jsonResponse " + jsonResponse.toString());

            } catch (JSONException e1) {
                return false;
            } catch (IOException e) {
                return false;
            }

            String audioServer = "https://www.tasks-server.example/drive/tools";
            // The second request repeats authKey, fileId and itemKey as query parameters, this
            // time with action getAudioFile.
            String audioServerUrl = audioServer + "?authKey=" + authKey + "&action=getAudioFile&fileId=" + fileId + "&itemKey=" + itemKey;

            // optString yields an empty string when the reply has no fileExtension, so the saved
            // file name then ends with a bare dot.
            String fileExtension = jsonResponse.optString("fileExtension");

            try {
                is = openStream(audioServerUrl);
                if (is == null) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }

            // The stream is closed in finally whether saveAudioFile succeeds or not. A failure to
            // close is only printed.
            try {
                return saveAudioFile(is, fileExtension);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean result) {

        ProgressBar progressBarView = (ProgressBar) progressBarRef.get();
        if (progressBarView != null) {
            progressBarView.setVisibility(View.GONE);
        }
        // result is a boxed Boolean, so it is null-checked before the comparison. audioFile must
        // also be set, because a save that never started leaves it null.
        if (result != null && result == true && audioFile != null) {
            if (AudioDetailActivity.class.isInstance(getActivity())) {
                ((AudioDetailActivity) getActivity()).playAudioFile(audioFile);
            }

        } else {
            if (audioFile != null) {
                audioFile.delete();
            }
            final TextView textView = (TextView) viewRef.get();
            if (textView != null) {
                textView.setText("Unable to load...\r\n\r\n" + attachment.name + "\r\n\r\nTap to open in Google Drive");
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping opens the attachment URL with ACTION_VIEW. With no URL, a
                        // not-available dialog is shown instead.
                        if (attachment.url != null && !attachment.url.isEmpty()) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(attachment.url));
                            getActivity().startActivity(i);
                        } else {
                            AttachmentClickListener.showNotAvailableDialog(getActivity());
                        }
                    }
                });

            }
        }
    }

    // Given a URL string, initiate a fetch operation.
    // Returns the connection's input stream, or null if the request did not succeed.
    public final InputStream openStream(String urlString) throws IOException {
        // Any exception after the connection is opened is printed and yields null, including a
        // ClassCastException for a non-HTTP URL. Only URL parsing and openConnection failures
        // propagate as IOException.
        InputStream stream = null;
        URL url = new URL(urlString);
        URLConnection connection;
        connection = url.openConnection();
        // Casts to HttpURLConnection so we can obtain a response code.
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;

            httpConnection.setRequestMethod("GET");
            httpConnection.connect();

            // Only status 200 returns a stream. Any other code disconnects and leaves stream null,
            // which the caller treats as failure.
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Retrieves the input stream.
                stream = httpConnection.getInputStream();
            } else {
                httpConnection.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return stream;
    }

    public final boolean saveAudioFile(InputStream is, String fileExtension) {
        OutputStream outputStream = null;
        try {
            // Names follow Audio_yyyyMMdd_HHmmss plus the extension, at one-second resolution. Two
            // saves within the same second share a name, and the later one overwrites the earlier.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

            String fileName = "Audio_" + timeStamp + "." + fileExtension;
            String path =
                    getActivity().getExternalFilesDir(null).getAbsolutePath() + "/" + fileName;

            audioFile = new File(path);

            outputStream = new FileOutputStream(audioFile);

            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1024-byte chunks until read returns -1 at end of stream. Each write uses
            // the count actually read, since the last chunk is usually shorter.
            while ((read = is.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }

            return true;

        } catch (IOException e) {
            if (audioFile != null) {
                audioFile.delete();
            }
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }


    }

}
