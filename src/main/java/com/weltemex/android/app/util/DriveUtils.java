/*
 * Helpers for Google Drive attachments. One builds a Drive client for a signed-in account, limited
 * to the DRIVE_FILE scope. Others build GQAttachment objects from a Drive File, from a JSON
 * string, or from a name, URL and id. Icon names come from the MIME type through Config.mimeIcons,
 * with a generic icon as the fallback. Two methods post form parameters to the app's server
 * through PostTask, and a stream helper copies bytes from one stream to another.
 */
package com.weltemex.android.app.util;

import static com.weltemex.android.app.util.LogUtils.LOGV;
import static com.weltemex.android.app.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.core.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.weltemex.android.app.Config;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.tasks.PostTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveUtils {

    public static final String LOG_TAG = makeLogTag(DriveUtils.class);

    /**
     * Icon image to display next to default file icon corresponding to the file's MIME type.
     */
    public static final String EMAIL_ICON = "icon_10_email_list.png";
    public static final String FOLDER_ICON = "icon_11_collection_list.png";
    public static final String IMAGE_ICON = "icon_11_image_list.png";
    public static final String VIDEO_ICON = "icon_11_video_list.png";
    public static final String AUDIO_ICON = "icon_10_audio_list.png";

    /**
     * Helper method to stream contents of one Stream to another Stream.
     *
     * @param input  The input stream.
     * @param output The output stream.
     * @throws IOException
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Uses a 1024-byte buffer and writes only the len bytes each read returned, so a short
        // last read writes no stale bytes. The loop ends when read returns -1; neither stream is
        // flushed or closed here.
        byte[] b = new byte[1024];
        int len;
        while ((len = input.read(b)) != -1) {
            output.write(b, 0, len);
        }
    }

    public static Drive createDriveService(Context context, GoogleSignInAccount googleSignInAccount) {

        // The credential asks only for the DRIVE_FILE scope, so the client it builds works within
        // that scope.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(googleSignInAccount.getAccount());
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setApplicationName("Tasklist")
                    .build();

    }

    /**
     * The returned attachment always has the generic icon. The icon request is handed to PostTask,
     * and this method neither waits for it nor reads its answer.
     */
    public static GQAttachment getAttachment(Activity activity, String fileName, String url, String id) {
        GQAttachment gqAttachment = new GQAttachment();
        gqAttachment.id = id;
        gqAttachment.name = fileName;
        gqAttachment.url = url;
        gqAttachment.icon = "icon_10_generic_list.png";
        /*
        Ask the server for the attachment's icon
         */
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(activity.getApplicationContext());
        // Needs a current account, because its authKey is read directly.
        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("authKey", account.authKey));
        params.add(new Pair("action", "getFileIcon"));
        params.add(new Pair("resourceId", id));
        Bundle data = new Bundle();
        data.putString("url", "https://www.tasklist.example/drive/tools");
        // The cast works because the list is an ArrayList, which is Serializable; the List type
        // alone is not.
        data.putSerializable("params", (Serializable) params);
        new PostTask(activity).execute(data);
        return gqAttachment;
    }

    /**
     * Both id and driveId take the Drive file id. The file's MIME type must not be null, because
     * getIconString calls startsWith on it.
     */
    public static GQAttachment getAttachmentFromFile(File file) {
        GQAttachment gqAttachment = new GQAttachment();
        gqAttachment.id = file.getId();
        gqAttachment.name = file.getName();
        gqAttachment.url = file.getWebViewLink();
        gqAttachment.icon = getIconString(file.getMimeType());
        gqAttachment.driveId = file.getId();
        return gqAttachment;
    }

    /**
     * getString throws JSONException when id, icon, name or url is missing. driveId is copied from
     * id rather than read from the JSON.
     */
    public static GQAttachment getAttachmentFromJson(String attachmentJsonString) throws JSONException {
        LOGV(LOG_TAG, "attachmentJsonString: " + attachmentJsonString);
        JSONObject attachmentJson = new JSONObject(attachmentJsonString);
        GQAttachment gqAttachment = new GQAttachment();
        gqAttachment.id = attachmentJson.getString("id");
        gqAttachment.driveId = gqAttachment.id;
        gqAttachment.icon = attachmentJson.getString("icon");
        gqAttachment.name = attachmentJson.getString("name");
        gqAttachment.url = attachmentJson.getString("url");
        return gqAttachment;
    }

    /**
     * Sends the Drive auth code together with the account's authKey. Nothing is returned, and the
     * post's result is not read here.
     */
    public static void sendDriveAuthToServer(Activity activity, GQAccount account, String driveAuthCode) {
        LOGV(LOG_TAG, "sendDriveAuthToServer");
        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("authCode", driveAuthCode));
        params.add(new Pair("authKey", account.authKey));
        Bundle data = new Bundle();
        data.putString("url", "https://www.tasklist.example/native/drive/activate");
        data.putSerializable("params", (Serializable) params);
        new PostTask(activity).execute(data);
    }

    /**
     * The MIME type is first reduced to a key, then the key is looked up in Config.mimeIcons.
     * Prefixes are tested in order, and text types share the "file" key with unmatched types.
     */
    public static String getIconString(String mimeType) {
        String iconKey;
        if (mimeType.startsWith("image")) {
            iconKey = "image";
        } else if (mimeType.startsWith("audio")) {
            iconKey = "audio";
        } else if (mimeType.startsWith("video")) {
            iconKey = "video";
        } else if (mimeType.startsWith("text")) {
            iconKey = "file";
        } else if (mimeType.startsWith("application/pdf")) {
            iconKey = "pdf";
        } else if (mimeType.startsWith("application/x-compressed")) {
            iconKey = "zip";
        } else if (mimeType.startsWith("application/vnd.google-apps.")) {
            // Strips the 28-character prefix, so application/vnd.google-apps.document gives the
            // key "document".
            iconKey = mimeType.substring(28);
        } else if (mimeType.startsWith("application/vnd.openxmlformats-officedocument.")) {
            // Strips the 46-character prefix, so
            // application/vnd.openxmlformats-officedocument.wordprocessingml.document gives the
            // key "wordprocessingml.document".
            iconKey = mimeType.substring(46);
        } else {
            iconKey = "file";
        }

        // Any key that is not in the map, including any Drive subtype, falls back to the generic
        // icon.
        if (Config.mimeIcons.containsKey(iconKey))
            return Config.mimeIcons.get(iconKey);
        else
            return "icon_10_generic_list.png";
    }
}
