/*
 * Lets the user attach a file to Google Drive from the camera, the photo picker, a web Drive
 * picker, an audio recording or a path passed in the intent, and returns the attachment as JSON
 * under ATTACHMENT_JSON. A fresh start first requests Google sign-in. The sign-in result builds
 * the Drive service, and dispatchAction then routes on currentAction. Each local source ends in
 * the save action: a Drive folder id is fetched once and stored on the account, a dialog asks for
 * the file name, and an upload task reports back through onFileUploaded. The web picker's JSON is
 * passed back unchanged with no upload from here. currentAction and the file fields are kept in
 * the saved state so a recreated activity resumes at the same step.
 */
package com.weltemex.android.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.dialogs.SaveFileDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.tasks.GetDriveUploadFolderTask;
import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.tasks.UploadFileToDriveTask;
import com.weltemex.android.app.util.DriveUtils;
import com.weltemex.android.app.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the listener for the save dialog, the folder lookup task, the upload task and PostTask,
 * so their results come back into this activity's state.
 */
public class AttachFileActivity extends BaseActivity
        implements SaveFileDialog.SaveFileDialogListener,
        UploadFileToDriveTask.FileUploadedListener,
        GetDriveUploadFolderTask.GetDriveUploadFolderListener,
        PostTask.OnPostResponseListener {

    /**
     * Values of currentAction, chosen in dispatchAction. Values 1 to 7 arrive in the BUNDLE_ACTION
     * extra, and 9 and 10 are also set here after a denied permission. Some values double as
     * request codes: 4 for the recorder, 9 for the read-permission request and 10 for sign-in.
     */
    public static final int ACTION_SELECT_FROM_GALLERY = 1;
    public static final int ACTION_SELECT_FROM_CAMERA = 2;
    public static final int ACTION_SELECT_FROM_DRIVE = 3;
    public static final int ACTION_SELECT_FROM_MICROPHONE = 4;
    public static final int ACTION_SELECT_USING_STREAM = 5;
    public static final int ACTION_SELECT_USING_RESOURCE_ID = 6;
    public static final int ACTION_SAVE_TO_DRIVE = 7;

    /**
     * Permission request codes, matched in onRequestPermissionsResult: 7 asks for write storage
     * before the camera and 8 asks for the microphone. They travel only through the permission
     * callback, so 7 never meets ACTION_SAVE_TO_DRIVE in the action switch.
     */
    private static final int PERMISSION_STORAGE = 7;
    private static final int PERMISSION_RECORD_AUDIO = 8;
    public static final int ACTION_SHOW_STORAGE_PERMISSION_DENIED = 9;
    public static final int ACTION_SHOW_RECORD_PERMISSION_DENIED = 10;

    // Request codes for activity results
    private static final int REQUEST_PICK_IMAGE = 2;
    private static final int REQUEST_IMAGE_CAPTURE = 3;
    private static final int REQUEST_DRIVE_PICKER = 5;

    public static final String PROCESSING_ATTACHMENT = "processingAttachment";
    /**
     * Intent and saved-state keys. The intent carries the file path under BUNDLE_STREAM_PATH, but
     * the saved state stores it under BUNDLE_FILE_PATH; both end up in currentFilePath.
     */
    public static final String BUNDLE_ACTION = "bundleAction";
    public static final String BUNDLE_FILE_PATH = "bundleBitmapPath";
    public static final String BUNDLE_STREAM_PATH = "bundleStreamPath";
    public static final String BUNDLE_STREAM_MIME_TYPE = "bundleStreamMimeType";
    public static final String BUNDLE_INTERNAL_IMAGE = "bundleInternalImage";
    public static final String BUNDLE_INTERNAL_AUDIO = "bundleInternalAudio";
    public static final String BUNDLE_STREAM_RESOURCE_ID = "bundleStreamResourceId";
    public static final String BUNDLE_GOOGLE_ACCOUNT = "googleAccount";

    /**
     * Result extra holding the attachment JSON, set both after an upload and when the web picker
     * returns.
     */
    public static final String ATTACHMENT_JSON = "attachmentJson";
    private static final String SAVE_FILE_DIALOG_TAG = "saveFileDialog";

    /**
     * Step to run next. Each source rewrites it to ACTION_SAVE_TO_DRIVE once its file is ready,
     * and it is saved so onCreate can resume the step.
     */
    public int currentAction;
    public String mimeType;
    /**
     * Set for camera and picker images, which skip the read-permission check. isInternalAudio
     * marks a recording made here, and its local file is deleted after a successful upload.
     */
    public boolean isInternalImage = false;
    public boolean isInternalAudio = false;
    public GQAccount gqAccount;
    /**
     * Absolute path of the file to upload, set by createPhotoUri, the picker copy, the recorder
     * result, an image pick or the intent.
     */
    public String currentFilePath;
    public String currentFileName;
    public String streamResourceId;
    /**
     * Built from the signed-in account in handleSignInResult, or in onCreate on restore; the
     * folder lookup and the upload both use it.
     */
    public Drive driveService;
    public GoogleSignInAccount googleAccount;
    /**
     * The cache copy made from a picker URI; isTempFile says it must be deleted once the upload
     * succeeds. Both are saved so a restored activity still cleans up.
     */
    public File tempFile = null;
    public boolean isTempFile = false;
    public static final String BUNDLE_IS_TEMP_FILE = "bundleIsTempFile";
    public static final String BUNDLE_TEMP_FILE_PATH = "budnleTempFilePath";

    public ProgressDialog progressDialog;
    /**
     * Launcher for the system photo picker; its result, or null, goes to onMediaSelected.
     */
    public ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher;

    /**
     * MIME types listed by group: Drive-native types, office formats, images, plain and rich text,
     * CSV, audio, video, then PDF and generic binary.
     */
    public static final String[] MIME_TYPES = {
            "application/vnd.google-apps.audio", "application/vnd.google-apps.document",
            "application/vnd.google-apps.drawing", "application/vnd.google-apps.file",
            "application/vnd.google-apps.form", "application/vnd.google-apps.folder",
            "application/vnd.google-apps.fusiontable", "application/vnd.google-apps.photo",
            "application/vnd.google-apps.presentation", "application/vnd.google-apps.script",
            "application/vnd.google-apps.spreadsheet", "application/vnd.google-apps.unknown",
            "application/vnd.google-apps.video",

            "application/vnd.ms-excel", "application/vnd.ms-powerpoint",
            "application/msword", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
            "application/vnd.openxmlformats-officedocument.presentationml.template",
            "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.presentationml.slide",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.template",

            "image/jpeg",
            "image/bmp", "image/gif", "image/png",
            "image/jpeg", "image/vnd.adobe.photoshop",
            "image/photoshop", "image/x-photoshop",
            "image/psd", "application/photoshop",
            "application/psd",

            "application/rtf", "text/plain", "text/richtext",
            "application/x-rtf", "text/html",

            "text/csv",

            "audio/aiff", "audio/mpeg", "audio/mpeg3",
            "audio/wav", "audio/x-wav",

            "video/mpeg", "video/mp4",

            "application/pdf", "application/octet-stream", "application/x-compressed"
    };

    /**
     * Copies the whole stream into directory/gqTempPhoto.jpg and returns that file. The name is
     * fixed, so each call overwrites the previous copy. A null stream gives null and creates no
     * file. The input stream is not closed here; the caller owns it.
     */
    public static File copyStreamToFile(InputStream inputStream, File outputFile) throws IOException {
        if (inputStream != null) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            File file = createTemporaryFile(outputFile);
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // read returns -1 only at end of stream. Each pass writes just the bytesRead
                // filled bytes, so a final read of 100 bytes writes 100, not 8192.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
            } finally {
                // A failure to close is only printed, so it cannot replace an exception thrown by
                // the copy loop.
                try {
                    outputStream.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return file;
        } else {
            return null;
        }
    }

    /**
     * Builds only the File object; nothing exists on disk until a stream writes to it.
     */
    public static File createTemporaryFile(File directory) {
        String imageFileName = "gqTempPhoto.jpg";
        File file = new File(directory,imageFileName);
        return file;
    }

    /**
     * Runs the folder lookup with the current Drive service, so sign-in must have built it. The
     * result arrives in onFolderFound, which stores the id and resumes saving.
     */
    public final void fetchDriveUploadFolder() {
        GetDriveUploadFolderTask task = new GetDriveUploadFolderTask(this,this,driveService);
        task.execute();
    }

    public final String getDisplayName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // The cursor is closed in finally even when reading the column throws.
                if(cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    /**
     * Routes the current step to its handler. Any other value, such as 0 from a missing intent
     * extra or ACTION_SELECT_USING_RESOURCE_ID, does nothing.
     */
    public final void dispatchAction() {
        LogUtils.LOGV("AttachFileActivity", "mCurrentAction" + currentAction);
        switch (this.currentAction) {
            case ACTION_SELECT_FROM_CAMERA:
                checkWritePermissionAndCapture();
                break;
            case ACTION_SELECT_FROM_GALLERY:
                launchGalleryPicker();
                break;
            case ACTION_SELECT_FROM_DRIVE:
                openDrivePicker();
                break;
            case ACTION_SELECT_FROM_MICROPHONE:
                startMicrophoneSelection();
                break;
            case ACTION_SELECT_USING_STREAM:
                useExistingFile();
                break;
            // Every source reaches this case once its file is ready; the permission check decides
            // whether saving can start now or must wait for a grant.
            case ACTION_SAVE_TO_DRIVE:
                checkReadPermissionAndSave();
                break;
            case ACTION_SHOW_RECORD_PERMISSION_DENIED:
                showRecordPermissionDeniedDialog();
                break;
            case ACTION_SHOW_STORAGE_PERMISSION_DENIED:
                showStoragePermissionDeniedDialog();
                break;
        }
    }

    /**
     * On success, keeps the account for saved state, sends a fresh server auth code once, builds
     * the Drive service and starts the pending action. On ApiException it only logs, so nothing is
     * dispatched and the activity stays open.
     */
    public final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            googleAccount = account;
            Log.d("AttachFileActivity", "Signed in as " + account.getEmail());

            String authCode = account.getServerAuthCode();
            LogUtils.LOGV("AttachFileActivity", "authCode received: " + (authCode != null && !authCode.isEmpty()));

            // A code is present only when requestSignIn asked for one. After sending it, the flag
            // is persisted on the account so later sign-ins stop asking.
            if (authCode != null && !authCode.isEmpty()) {
                DriveUtils.sendDriveAuthToServer(this, gqAccount, authCode);
                gqAccount.sentDriveAuthToServers = true;
                WelteMexSharedPrefs.saveAccount(getApplicationContext(), gqAccount);
            }

            // driveService must be set before dispatching, because the folder lookup and the
            // upload reached from dispatch both use it.
            driveService = DriveUtils.createDriveService(this, account);
            dispatchAction();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("AttachFileActivity", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Photo picker callback. A null URI means nothing was picked, and the activity finishes
     * without setting a result. A picked image is copied to the cache so the upload gets a real
     * file path. The copy is flagged as temporary so onFileUploaded deletes it.
     */
    public final void onMediaSelected(Uri uri) {
        if (uri != null) {
            LogUtils.LOGV("AttachFileActivity", "Selected URI: " + uri.toString());
            currentFileName = getDisplayName(uri);
            LogUtils.LOGV("AttachFileActivity", "mCurrentFileName: " + currentFileName);
            // The type is set to image/jpeg for any picked image, whatever its actual format.
            mimeType = "image/jpeg";
            isInternalImage = true;
            currentAction = ACTION_SAVE_TO_DRIVE;
            try {
                tempFile = copyUriToTempFile(uri);
                currentFilePath = tempFile.getAbsolutePath();
                isTempFile = true;
                LogUtils.LOGV("AttachFileActivity", "mCurrentFilePath : " + currentFilePath);
                dispatchAction();
            } catch (IOException e) {
                LogUtils.LOGV("AttachFileActivity", "IOException: " + e.toString());
                finish();
            }
        } else {
            LogUtils.LOGV("AttachFileActivity", "No media selected");
            finish();
        }
    }

    /**
     * Builds options for the stored account's email with the Drive file scope. An offline server
     * auth code is requested only while none has been sent; passing true forces a code that yields
     * a refresh token.
     */
    public final void requestSignIn() {
        Log.d("AttachFileActivity", "Requesting sign-in in attach");
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .setAccountName(gqAccount.email);

        if (!gqAccount.sentDriveAuthToServers) {
            builder.requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true);
        }

        GoogleSignInOptions googleSignInOptions = builder.build();
        Intent signInIntent = GoogleSignIn.getClient(this, googleSignInOptions)
                .getSignInIntent();

        // The result comes back under request code 10 (ACTION_SHOW_RECORD_PERMISSION_DENIED),
        // which onActivityResult routes to handleSignInResult.
        startActivityForResult(signInIntent, ACTION_SHOW_RECORD_PERMISSION_DENIED);
    }

    /**
     * Saving takes two phases. Without a stored folder id it first fetches one, and onFolderFound
     * calls back here. With an id it shows the name dialog, and a positive click starts the
     * upload.
     */
    public final void saveFileToDrive(){
        LogUtils.LOGV("AttachFileActivity", "SaveFileToDrive being called");
        LogUtils.LOGV("AttachFileActivity", "mAccount.settings_driveParentId : " + gqAccount.settings_driveParentId);

        if(gqAccount.settings_driveParentId == null || gqAccount.settings_driveParentId.isEmpty()){
            fetchDriveUploadFolder();
        }
        else{
            // The tag lets onCreate find a restored dialog, so recreation does not dispatch again
            // and show a second one.
            SaveFileDialog dialog = SaveFileDialog.newInstance(currentFileName);
            dialog.show(getSupportFragmentManager(), SAVE_FILE_DIALOG_TAG);
        }
    }

    /**
     * Opens the web Drive picker with the account's auth key in the query. The chosen attachment
     * returns as JSON in onActivityResult, and nothing is uploaded from here.
     */
    public final void openDrivePicker(){
        String loadUrl = "https://www.tasks.example/native/drive/picker?authKey=" + gqAccount.authKey;

        Intent intent = new Intent(getApplicationContext(), DrivePickerWebActivity.class);
        intent.putExtra("loadUrl", loadUrl);
        startActivityForResult(intent, REQUEST_DRIVE_PICKER);
    }

    /**
     * The recorder's result uses request code 4 and carries the recording path under audioPath.
     */
    public final void startAudioRecording() {
        Intent intent = new Intent(getApplicationContext(), RecordAudioActivity.class);
        startActivityForResult(intent,ACTION_SELECT_FROM_MICROPHONE);
    }

    /**
     * For a path handed in by the intent, the name is the last path part with %20 turned into
     * spaces: /x/My%20Notes.pdf gives My Notes.pdf. A null path makes the File constructor throw,
     * and any exception just finishes the activity.
     */
    public final void useExistingFile(){
        try {
            LogUtils.LOGV("AttachFileActivity", "mCurrentFilePath : " + currentFilePath);
            File file = new File(currentFilePath);
            currentFileName = file.getName();
            currentFileName = currentFileName.replaceAll("%20", " ");
            currentAction = ACTION_SAVE_TO_DRIVE;
            checkReadPermissionAndSave();
        }
        catch (Exception e){
            finish();
        }
    }

    /**
     * Creates the place the camera writes to and records its path in currentFilePath, which the
     * capture result and scanMediaFile read later. The name is Photo_ followed by an eight-digit
     * date, an underscore, a six-digit time and a trailing underscore.
     */
    public final Uri createPhotoUri() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "Photo_" + timeStamp + "_";

        Uri contentUri;

        // From Android 10 a MediaStore row under DCIM/Tasklist is inserted, and its file path is
        // read back from the DATA column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Tasklist");

            Uri imageUri = contentResolver.insert(contentUri, values);
            currentFilePath = getFullDevicePath(imageUri);

            return imageUri;
        } else {
            // Before Android 10 a file is created in the public Pictures folder; createTempFile
            // adds a unique part before the .png suffix. A FileProvider URI then gives the camera
            // a content URI for that file.
            File imagePath = File.createTempFile(imageFileName, ".png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            currentFilePath = imagePath.getAbsolutePath();

            contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.weltemex.android.app.fileprovider", imagePath);
            return contentUri;
        }
    }

    /**
     * Starts the camera only when a target URI exists. If allocation throws, the user sees a
     * message and the activity finishes. A missing camera app is only logged, and the activity
     * stays open.
     */
    public final void launchCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {

            Uri contentUri = null;
            try {
                contentUri = createPhotoUri();
            } catch (IOException e) {
                showMessage("Error allocating space for new photo");
                LogUtils.LOGV("AttachFileActivity", "This is the error " + e.toString());
                finish();
            }
            LogUtils.LOGV("AttachFileActivity", "ContentURI:" + contentUri);

            if (contentUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                // Lets the camera app write into the URI; setFlags replaces any earlier flags on
                // the intent.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (ActivityNotFoundException e) {
            LogUtils.LOGV("AttachFileActivity", "selectImageFromCamera.ActivityNotFoundException");
        }

    }

    public final void launchGalleryPicker(){
        pickMediaLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Asks for RECORD_AUDIO first if it is not granted; onRequestPermissionsResult then starts
     * recording or shows the denial dialog.
     */
    public final void startMicrophoneSelection(){
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},PERMISSION_RECORD_AUDIO);
        } else {
            startAudioRecording();
        }
    }

    /**
     * Picks the read permission to check before saving. Camera and picker images skip the check.
     * From Android 13 only recordings ask for READ_MEDIA_AUDIO, and other files save at once.
     * Before Android 13 every non-image file needs READ_EXTERNAL_STORAGE. Requests use code 9.
     */
    public final void checkReadPermissionAndSave(){
        if(isInternalImage){
            saveFileToDrive();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (isInternalAudio) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO},ACTION_SHOW_STORAGE_PERMISSION_DENIED);
                } else {
                    saveFileToDrive();
                }
            } else {
                saveFileToDrive();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},ACTION_SHOW_STORAGE_PERMISSION_DENIED);
            } else {
                saveFileToDrive();
            }
        }
    }

    /**
     * From Android 10 the photo goes through MediaStore, so no write permission is asked. Earlier
     * versions need WRITE_EXTERNAL_STORAGE, requested under PERMISSION_STORAGE.
     */
    public final void checkWritePermissionAndCapture(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LogUtils.LOGV("AttachFileActivity", "verifyWriteStoragePermissions >= Q");
            launchCamera();
        } else {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_STORAGE);
            } else {
                launchCamera();
            }
        }
    }

    /**
     * Broadcasts the captured file's path so the media scanner indexes it. It reads
     * currentFilePath, so createPhotoUri must have run first.
     */
    public final void scanMediaFile() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentFilePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Copies the URI's content to cache/tempFile and returns it. The fixed name means each copy
     * replaces the previous one. Both streams are closed in finally, output first.
     */
    public final File copyUriToTempFile(Uri uri) throws IOException {
        LogUtils.LOGV("AttachFileActivity", "createTemporaryFileFromUri.uri.authority " + uri.getAuthority());
        InputStream inputStream = getContentResolver().openInputStream(uri);
        File tempFile = new File(getCacheDir(), "tempFile");
        OutputStream outputStream = new FileOutputStream(tempFile);
        byte[] buffer = new byte[8192];
        int bytesRead;

        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            outputStream.close();
            inputStream.close();
        }
        return tempFile;
    }

    /**
     * Reads the file path from the DATA column of the first row for a MediaStore URI; the cursor
     * is closed in finally.
     */
    public String getFullDevicePath(Uri uri) {
        String filePath = null;
        String[] filePathColumn = { MediaStore.MediaColumns.DATA };
        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return filePath;
    }

    /**
     * Copies a URI with an authority into the cache as gqTempPhoto.jpg and returns its path. It
     * returns null for a URI without an authority or when opening or copying throws. It closes the
     * input stream itself, since copyStreamToFile leaves it open.
     */
    public static String getPathFromInputStreamUri(Activity context, Uri uri) {
        InputStream inputStream = null;
        String filePath = null;

        LogUtils.LOGV("AttachFileActivity", "uri.authority " + uri.getAuthority());

        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);

                File photoFile = copyStreamToFile(inputStream, context.getCacheDir());

                filePath = photoFile.getPath();

            } catch (FileNotFoundException e) {
                LogUtils.LOGV("AttachFileActivity", "FileNotFoundException" + e.toString());
            }catch (IOException e) {
                LogUtils.LOGV("AttachFileActivity", "IOException" + e.toString());
            } finally {

                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        return filePath;
    }

    /**
     * Response callback from PostTask; nothing happens here.
     */
    @Override
    public void onPostResponse(String response) {

    }

    /**
     * Upload result. Hides the loader. On success it deletes the local recording and any temp
     * copy, then builds the attachment JSON, sets RESULT_OK and finishes.
     */
    @Override
    public void onFileUploaded(com.google.api.services.drive.model.File file) {
        this.hideLoader();
        if (file == null) {
            // The upload failed (UploadFileToDriveTask hands over null): nothing to attach.
            showMessage("Upload to Google Drive failed");
            finish();
            return;
        }
        // Only a recording made by this activity is deleted; the delete result is just logged.
        if(isInternalAudio) {
            File localFile = new File(currentFilePath);
            boolean exists = localFile.exists();
            LogUtils.LOGV("AttachFileActivity", "local audio exists?" + exists);
            boolean deleted = localFile.delete();
            LogUtils.LOGV("AttachFileActivity", "delete happened? " + deleted);
        }

        if(isTempFile && tempFile != null) {
            if(tempFile.exists()){
                boolean deleted = tempFile.delete();
                LogUtils.LOGV("AttachFileActivity", "Temporary file deleted: " + deleted);
            }
            // The flag and field are reset even when the file was already gone, so the copy is not
            // handled twice.
            isTempFile = false;
            tempFile = null;
        }

        // The Drive file becomes the app's attachment model, returned as JSON under
        // ATTACHMENT_JSON.
        GQModel fileModel = DriveUtils.getAttachmentFromFile(file);

        Intent intent = new Intent();
        intent.putExtra(ATTACHMENT_JSON, fileModel.toJsonString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The folder id is saved on the account and persisted, so later saves skip the lookup.
     * saveFileToDrive then finds the id and shows the name dialog.
     */
    @Override
    public void onFolderFound(com.google.api.services.drive.model.File folder) {
        gqAccount.settings_driveParentId = folder.getId();
        WelteMexSharedPrefs.saveAccount(getApplicationContext(), gqAccount);
        saveFileToDrive();
    }

    /**
     * Handles results of sign-in (code 10), the web picker, the camera, the recorder (code 4) and
     * an image pick. Each source except sign-in finishes on a non-OK result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case ACTION_SHOW_RECORD_PERMISSION_DENIED:
                // A cancelled sign-in, or one with no data, dispatches nothing.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                        handleSignInResult(signInTask);
                    }
                }
                break;
            case REQUEST_DRIVE_PICKER:
                if(resultCode == Activity.RESULT_OK) {
                    // The picker's JSON is passed on unchanged.
                    String driveAttachmentString = data.getStringExtra("responseDriveAttachment");

                    Intent intent = new Intent();
                    intent.putExtra(ATTACHMENT_JSON, driveAttachmentString);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                else{
                    finish();
                }
                break;
            case REQUEST_IMAGE_CAPTURE:
                if(resultCode == Activity.RESULT_OK){
                    // The path was set in createPhotoUri, and the name dialog opens with an empty
                    // name. The dialog is dispatched first, then the file is scanned.
                    currentFileName = "";
                    mimeType = "image/jpeg";
                    isInternalImage = true;
                    currentAction = ACTION_SAVE_TO_DRIVE;
                    dispatchAction();
                    scanMediaFile();
                }
                else {
                    finish();
                }
                break;
            case ACTION_SELECT_FROM_MICROPHONE:
                if(resultCode == Activity.RESULT_OK) {
                    // Marking the file as internal audio makes onFileUploaded delete it after
                    // upload. Clearing isInternalImage sends it through the permission check.
                    String filepath = data.getStringExtra("audioPath");
                    LogUtils.LOGV("AttachFileActivity", "filepath : " + filepath);
                    currentFilePath = filepath;
                    currentFileName = "";
                    mimeType = "audio/mp4";
                    isInternalImage = false;
                    isInternalAudio = true;
                    currentAction = ACTION_SAVE_TO_DRIVE;
                    dispatchAction();
                }
                else {
                    finish();
                }
                break;
            case REQUEST_PICK_IMAGE:
                if(resultCode == Activity.RESULT_OK) {
                    // The picked image's path comes from the DATA column, and its name is the last
                    // part of that path.
                    Uri contentUri = data.getData();

                    currentFilePath = getFullDevicePath(contentUri);
                    LogUtils.LOGV("AttachFileActivity", "mCurrentFilePath : " + currentFilePath);

                    File file = new File(currentFilePath);
                    currentFileName = file.getName();
                    mimeType = "image/jpeg";
                    isInternalImage = true;
                    currentAction = ACTION_SAVE_TO_DRIVE;
                    dispatchAction();
                }
                else {
                    finish();
                }
                break;
        }
    }

    /**
     * On a fresh start the intent is read and sign-in is requested, and dispatch waits for its
     * result. On a restart the saved state and Drive service are restored, and the current action
     * is dispatched straight away, unless the camera, a picker, the recorder or the restored save
     * dialog is still pending.
     * The progress dialog must exist before hideLoader() runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gqAccount = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());
        setContentView(R.layout.activity_attach_file);

        progressDialog = new ProgressDialog(this, R.style.saveFileDialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Uploading to Google Drive");
        this.hideLoader();
        // The launcher must be registered during creation, before the activity starts, as the
        // Activity Result API requires.
        pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onMediaSelected);

        if(savedInstanceState == null){
            // A missing extra gives 0, which dispatchAction ignores.
            currentAction = getIntent().getIntExtra(BUNDLE_ACTION, 0);
            currentFilePath = getIntent().getStringExtra(BUNDLE_STREAM_PATH);
            mimeType = getIntent().getStringExtra(BUNDLE_STREAM_MIME_TYPE);
            streamResourceId = getIntent().getStringExtra(BUNDLE_STREAM_RESOURCE_ID);
            requestSignIn();
            LogUtils.LOGV("AttachFileActivity", "mCurrentMimeType " + mimeType);
        } else{
            currentAction = savedInstanceState.getInt(BUNDLE_ACTION, 0);
            currentFilePath = savedInstanceState.getString(BUNDLE_FILE_PATH);
            mimeType = savedInstanceState.getString(BUNDLE_STREAM_MIME_TYPE);
            isInternalImage = savedInstanceState.getBoolean(BUNDLE_INTERNAL_IMAGE);
            isInternalAudio = savedInstanceState.getBoolean(BUNDLE_INTERNAL_AUDIO);
            streamResourceId = savedInstanceState.getString(BUNDLE_STREAM_RESOURCE_ID);

            // The account comes back from the parcel, and the Drive service is rebuilt from it
            // without a new sign-in.
            googleAccount = savedInstanceState.getParcelable(BUNDLE_GOOGLE_ACCOUNT);
            driveService = DriveUtils.createDriveService(this, googleAccount);
            isTempFile = savedInstanceState.getBoolean(BUNDLE_IS_TEMP_FILE, false);
            String tempFilePath = savedInstanceState.getString(BUNDLE_TEMP_FILE_PATH);
            if (tempFilePath != null) {
                tempFile = new File(tempFilePath);
            }
            // Dispatching a source action again would start a second camera, picker or recorder
            // while the first result is still due.
            if (currentAction != ACTION_SELECT_FROM_CAMERA
                    && currentAction != ACTION_SELECT_FROM_GALLERY
                    && currentAction != ACTION_SELECT_FROM_DRIVE
                    && currentAction != ACTION_SELECT_FROM_MICROPHONE
                    && !(currentAction == ACTION_SAVE_TO_DRIVE
                    && getSupportFragmentManager().findFragmentByTag(SAVE_FILE_DIALOG_TAG) != null)) {
                dispatchAction();
            }
        }
    }

    /**
     * Saves the step and file state that onCreate reads back. currentFileName is not saved, and
     * the temp path is stored only when a copy exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.LOGV("AttachFileActivity", "CALLING ONSaveInstanceState");
        outState.putInt(BUNDLE_ACTION,currentAction);
        outState.putString(BUNDLE_FILE_PATH,currentFilePath);
        outState.putString(BUNDLE_STREAM_MIME_TYPE,mimeType);
        outState.putBoolean(BUNDLE_INTERNAL_IMAGE, isInternalImage);
        outState.putBoolean(BUNDLE_INTERNAL_AUDIO, isInternalAudio);
        outState.putString(BUNDLE_STREAM_RESOURCE_ID, streamResourceId);
        outState.putParcelable(BUNDLE_GOOGLE_ACCOUNT, googleAccount);
        outState.putBoolean(BUNDLE_IS_TEMP_FILE, isTempFile);
        if (tempFile != null){
            outState.putString(BUNDLE_TEMP_FILE_PATH, tempFile.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    public void showMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * An empty grantResults array, as after an interrupted request, counts as a denial. A denial
     * stores the matching denial value and dispatches it. onCreate re-dispatches these values, so
     * the dialog also reappears after recreation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_RECORD_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startAudioRecording();
                } else {
                    currentAction = ACTION_SHOW_RECORD_PERMISSION_DENIED;
                    dispatchAction();
                }
                break;
            case PERMISSION_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    currentAction = ACTION_SHOW_STORAGE_PERMISSION_DENIED;
                    dispatchAction();
                }
                break;
            // Code 9 answers the read-permission request from checkReadPermissionAndSave; a grant
            // goes straight to saving.
            case ACTION_SHOW_STORAGE_PERMISSION_DENIED:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveFileToDrive();
                } else {
                    currentAction = ACTION_SHOW_STORAGE_PERMISSION_DENIED;
                    dispatchAction();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes the name from the dialog, shows the loader and uploads currentFilePath into the stored
     * folder with the current MIME type. The result reaches onFileUploaded.
     */
    @Override
    public void onSaveFileDialogPositiveClick(DialogFragment dialog, String fileName) {
        currentFileName = fileName;
        this.showLoader();
        LogUtils.LOGV("AttachFileActivity", "onSaveFileDialogPositiveClick.currentFilePath:" + currentFilePath);
        File file = new File(currentFilePath);
        UploadFileToDriveTask uploadFileToDriveTask =  new UploadFileToDriveTask(this,
                driveService,
                gqAccount.settings_driveParentId,
                currentFileName,
                mimeType,
                file);
        uploadFileToDriveTask.execute();
    }

    @Override
    public void onSaveFileDialogNegativeClick(DialogFragment dialog) {
        finish();
    }

    @Override
    public void onPause() {
        // Turns off the transition animation and dismisses the loader, so it does not stay
        // attached to a window that may be going away.
        overridePendingTransition(0, 0);
        if(progressDialog != null)
            progressDialog.dismiss();

        super.onPause();
    }

    public void showLoader() {
        progressDialog.show();
    }

    public void hideLoader() {
        // hide keeps the dialog so it can be shown again, while onPause uses dismiss.
        progressDialog.hide();
    }

    /**
     * Pressing OK finishes the activity without setting a result.
     */
    public void showStoragePermissionDeniedDialog() {
        AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(this);

        messageBoxBuilder.setTitle(R.string.dialog_storage_permission_denied_title)
                .setMessage(R.string.dialog_storage_permission_denied_message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        Dialog messageBox = messageBoxBuilder.create();
        messageBox.show();
    }

    /**
     * Pressing OK finishes the activity, the same as the storage dialog.
     */
    public void showRecordPermissionDeniedDialog() {
        AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(this);

        messageBoxBuilder.setTitle(R.string.dialog_record_permission_denied_title)
                .setMessage(R.string.dialog_record_permission_denied_message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        Dialog messageBox = messageBoxBuilder.create();
        messageBox.show();
    }

}
