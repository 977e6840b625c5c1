/*
 * Drives each attachment source from the screen a user starts it on (the task editor, the task
 * details menu, or a share from another app) through AttachFileActivity, then checks the file on
 * the Drive replacement and the attachment stored on the server's item. setUp swaps AsyncTask's
 * executor for a single background thread, so finishTasks can wait for queued work and then
 * deliver its results on the main looper. openAttach answers AttachFileActivity's sign-in,
 * nameAndUpload confirms SaveFileDialog and collects the result intent, and that result is handed
 * back to the caller with attachIntent before the task is saved and synced. Screens opened through
 * opened are destroyed in tearDown so no late load reaches the next test.
 */
package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import com.google.firebase.FirebaseApp;
import com.weltemex.android.app.tasks.AddItemTask;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import static org.junit.Assert.assertArrayEquals;
import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import com.weltemex.android.app.models.GQAttachment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.dialogs.SaveFileDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.tasks.GetDriveUploadFolderTask;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.host.MediaStoreStandIn;
import com.weltemex.host.SignInStandIn;
import com.weltemex.server.DriveReplacement;
import com.weltemex.server.ReplacementServer;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The attachment jobs from the screens a user starts them on: the source dialog, AttachFileActivity
 * with a Google sign-in answered as a person picking the account would, the file named in
 * SaveFileDialog and uploaded into the app's folder on the Drive replacement, and the attachment
 * stored on the task and synced to the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {

    /**
     * The Robolectric application, used for the content resolver, permissions and strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The only thread AsyncTasks run on during a test; finishTasks depends on it having a single
     * thread.
     */
    private ExecutorService background;
    /**
     * The replacement server's store, read back through serverAttachments and accountByEmail.
     */
    private Store store;
    /**
     * Shared with other tests, so files are looked up by name and the latest one is taken.
     */
    private DriveReplacement drive;
    /**
     * A fresh account per test, synced down in setUp.
     */
    private GQAccount account;
    /** The intent that started AttachFileActivity, for its result to reach the caller. */
    private Intent attachIntent;

    @Before
    public void setUp() throws Exception {
        // A single thread runs tasks in the order they were submitted, which is what makes the
        // empty task in finishTasks a barrier.
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        store = ServerClients.store();
        drive = ReplacementServer.start().drive;
        // nanoTime keeps the email unique, because the store outlives each test.
        String email = "attach" + System.nanoTime() + "@x.example";
        // Paid level "pro", expiring one day ahead (now in epoch seconds + 86400).
        store.addAccount(email, "pro", System.currentTimeMillis() / 1000 + 86400);
        ServerClients.signIn(email);
        // Downloads the account so it has an Inbox, which openEditor needs.
        assertEquals("success", ServerClients.sync(email, false, true));
        account = WelteMexSharedPrefs.getAccount(app, email);
    }

    @After
    public void tearDown() {
        // Screens are destroyed before the executor stops, so their last work can still be queued.
        closeScreens();
        background.shutdownNow();
    }

    /** The app's AsyncTasks finished, and their results delivered on the main thread. */
    private void finishTasks() throws Exception {
        // Each round waits up to 30 seconds for an empty task, which runs only after all work
        // queued before it, then idles the main looper so onPostExecute runs; a result that queues
        // a further task is covered by the next round, for chains up to three deep.
        for (int i = 0; i < 3; i++) {
            background.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a row of the attach-from dialog (0 Drive, 1 Images, 2 Camera, 3 Microphone). */
    private static void chooseSource(int row) {
        // The dialog rows are 0 Drive, 1 Images, 2 Camera and 3 Microphone.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("attach-from dialog", dialog);
        shadowOf(dialog).clickOnItem(row);
        // Idling runs the click handler, which starts AttachFileActivity for a result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AttachFileActivity as the caller started it, past the sign-in the account picker answers. */
    private AttachFileActivity openAttach(Activity caller) {
        // The caller must have started AttachFileActivity for a result by this point.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Kept so the caller's receiveResult can later be matched to this request.
        attachIntent = started;
        assertEquals(AttachFileActivity.class.getName(), started.getComponent().getClassName());
        AttachFileActivity attach = Robolectric.buildActivity(AttachFileActivity.class, started).setup().get();
        // The first thing AttachFileActivity starts for a result is the Google sign-in.
        Intent signIn = shadowOf(attach).getNextStartedActivityForResult().intent;
        // Answered with RESULT_OK as the test account, as if a person had picked it.
        shadowOf(attach).receiveResult(signIn, Activity.RESULT_OK, SignInStandIn.result(account.email));
        shadowOf(Looper.getMainLooper()).idle();
        return attach;
    }

    /** The upload folder found or made, the file named in SaveFileDialog (null: as shown) and uploaded. */
    private Intent nameAndUpload(AttachFileActivity attach, String name) throws Exception {
        // Lets the upload-folder lookup finish, after which SaveFileDialog is shown.
        finishTasks();
        SaveFileDialog dialog = null;
        for (Fragment f : attach.getSupportFragmentManager().getFragments()) {
            // If several SaveFileDialog fragments are present, the last one listed is used.
            if (f instanceof SaveFileDialog) dialog = (SaveFileDialog) f;
        }
        assertNotNull("SaveFileDialog", dialog);
        // With null, the name the dialog was given is kept.
        if (name != null) {
            dialog.fileNameInput.setText(name);
        }
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the upload the confirm started and delivers its result.
        finishTasks();
        // A successful upload finishes AttachFileActivity with RESULT_OK; the returned intent is
        // what goes back to the caller.
        assertTrue(attach.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(attach).getResultCode());
        return shadowOf(attach).getResultIntent();
    }

    /** The latest file of that name on the Drive replacement (other tests share it). */
    private DriveReplacement.DriveFile uploaded(String name) {
        DriveReplacement.DriveFile latest = null;
        // Goes through every file and keeps the last one with a matching name, since earlier tests
        // may have uploaded the same name.
        for (DriveReplacement.DriveFile file : drive.files()) {
            if (file.name.equals(name)) latest = file;
        }
        assertNotNull("not on Drive: " + name, latest);
        return latest;
    }

    private JsonArray serverAttachments(String description) {
        // Matches the first server item with that description; each test uses its own description.
        for (JsonObject item : store.rows("items")) {
            if (description.equals(item.get("description").getAsString())) {
                // The server keeps attachments as a JSON string, so it is parsed into an array
                // here.
                return JsonParser.parseString(item.get("attachments").getAsString()).getAsJsonArray();
            }
        }
        // Reached only when no server item has that description.
        throw new AssertionError("no server item " + description);
    }


    /** A task put in the Inbox by the app's AddItemTask, then synced up and down. */
    static void addTask(GQAccount account, String description, String attachments) throws Exception {
        // Description, an empty tags array and, when given, the attachments JSON are the values
        // AddItemTask inserts.
        ContentValues values = new ContentValues();
        values.put("description", description);
        values.put("tags", "[]");
        if (attachments != null) values.put("attachments", attachments);
        Bundle b = new Bundle();
        b.putParcelable(AddItemTask.CONTENT_VALUES, values);
        // doInBackground is called directly, so the insert finishes on this thread before the
        // sync; the activity is only there to construct the task.
        new AddItemTask(Robolectric.buildActivity(FragmentActivity.class).create().get()).doInBackground(b);
        // Uploads the new task and downloads the result, so the Inbox shows it once opened.
        assertEquals("success", ServerClients.sync(account.email, true, true));
    }

    /** The Inbox with its first task tapped: the task's details in the pager. */
    static ItemDetailsFragment openDetails(InboxActivity inbox) throws Exception {
        ItemListFragment list = null;
        // Polls for up to five seconds until the list fragment exists and has at least one row.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            JobsFixture.idle();
            for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
                if (f instanceof ItemListFragment) list = (ItemListFragment) f;
            }
            if (list != null && list.getListAdapter() != null && list.getListAdapter().getCount() > 0) break;
        }
        ListView rows = list.getListView();
        // Taps the first row, so the task being checked should be the only one in the Inbox.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        // Polls for up to five seconds until a details fragment has its item loaded.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            JobsFixture.idle();
            for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
                if (f instanceof ItemDetailsFragment && ((ItemDetailsFragment) f).item != null) {
                    return (ItemDetailsFragment) f;
                }
            }
        }
        // Reached only when no details fragment got an item in time.
        throw new AssertionError("no task details shown");
    }

    static InboxActivity openInbox() {
        // FirebaseApp keeps its instance statically, so it is cleared and set up again for this
        // test's Application before the Inbox opens.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // Registered so that closeScreens destroys it after the test.
        return opened(Robolectric.buildActivity(InboxActivity.class).setup());
    }

    /** Screens with loaders, closed after the test so that no late load reaches the next one. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    static <T extends Activity> T opened(ActivityController<T> screen) {
        screens.add(screen);
        return screen.get();
    }

    static void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // Takes each screen through pause, stop and destroy, so their loaders stop before the
            // next test.
            screen.pause().stop().destroy();
        }
        screens.clear();
        // Runs whatever the teardown posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditItemActivity openEditor(Intent extras) {
        return openEditor(extras, null);
    }

    private EditItemActivity openEditor(Intent extras, ArrayList<GQAttachment> attachments) {
        // A new task owned by the test account and placed in its Inbox; attachments is null when
        // there are none.
        GQItem item = new GQItem();
        item.attachments = attachments;
        item.ownerAcctKey = account.key;
        item.queueKey = ModelUtils.getInbox(app.getContentResolver(), account).key;
        // The given extras are copied in before the item JSON is added.
        Intent intent = new Intent(app, EditItemActivity.class).putExtras(extras)
                .putExtra("itemObj", item.toJsonString());
        return opened(Robolectric.buildActivity(EditItemActivity.class, intent).setup());
    }

    /** The editor's save, then what it enqueued run: the new item goes up. */
    private void saveEditor(EditItemActivity editor, String description) throws Exception {
        editor.nameText.setText(description);
        // Saving goes through the editor's own menu item.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        finishTasks();
        // Sends what the save enqueued, so the new item reaches the server.
        ServerClients.runQueuedWork();
    }

    @Test
    public void galleryPhotoFromTheEditorIsUploadedAndSavedWithTheTask() throws Exception {
        EditItemActivity editor = openEditor(new Intent());
        // Opens the attach-from dialog that chooseSource answers.
        editor.attachmentsAddButton.performClick();
        chooseSource(1);
        AttachFileActivity attach = openAttach(editor);

        // The system photo picker answers with a content URI of the chosen photo.
        Uri photo = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        byte[] bytes = "photo bytes".getBytes(StandardCharsets.UTF_8);
        shadowOf(attach.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(bytes));
        // After the sign-in, AttachFileActivity starts the picker for a result.
        Intent picker = shadowOf(attach).getNextStartedActivityForResult().intent;
        shadowOf(attach).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // Answering the picker with the photo's URI leads to SaveFileDialog, where the name is
        // set.
        Intent result = nameAndUpload(attach, "beach.jpg");

        DriveReplacement.DriveFile file = uploaded("beach.jpg");
        // The type follows the .jpg name.
        assertEquals("image/jpeg", file.mimeType);
        // The file's first parent is the app's upload folder.
        assertEquals(GetDriveUploadFolderTask.FOLDER_NAME, drive.file(file.parents.get(0)).name);
        // The sign-in's server auth code went to the server for its own Drive access.
        assertEquals("auth-code-" + account.email, store.accountByEmail(account.email).driveAuthCode);

        // Returns the attachment to the editor through the request openAttach recorded.
        shadowOf(editor).receiveResult(attachIntent, Activity.RESULT_OK, result);
        saveEditor(editor, "Holiday");
        // The first attachment of the server item saved under this description.
        JsonObject stored = serverAttachments("Holiday").get(0).getAsJsonObject();
        assertEquals(file.id, stored.get("driveId").getAsString());
        // The icon chosen for an image.
        assertEquals("icon_11_image_list.png", stored.get("icon").getAsString());
    }


    @Test
    public void cameraPhotoFromTheDetailsMenuIsStoredOnTheTask() throws Exception {
        // Registers the MediaStore provider so the camera output URI given by AttachFileActivity
        // can be queried.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        addTask(account, "Fix the fence", null);
        InboxActivity inbox = openInbox();
        ItemDetailsFragment details = openDetails(inbox);
        shadowOf(inbox).clickMenuItem(R.id.menu_add_item_attachment);
        chooseSource(2);
        AttachFileActivity attach = openAttach(inbox);

        // The camera app writes the photo where it was asked to, and answers OK.
        Intent camera = shadowOf(attach).getNextStartedActivityForResult().intent;
        // The camera is started with an output URI in its extras.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (Cursor row = attach.getContentResolver().query(output, null, null, null, null)) {
            // Column 0 of the output URI's row is used as the file path the photo is written to.
            row.moveToFirst();
            Files.write(new File(row.getString(0)).toPath(), "camera photo".getBytes(StandardCharsets.UTF_8));
        }
        // The camera answers with no data; the photo is found through the output URI.
        shadowOf(attach).receiveResult(camera, Activity.RESULT_OK, null);
        Intent result = nameAndUpload(attach, "fence.jpg");
        // The uploaded bytes are the ones written to the output file.
        assertArrayEquals("camera photo".getBytes(StandardCharsets.UTF_8), uploaded("fence.jpg").content);

        shadowOf(inbox).receiveResult(attachIntent, Activity.RESULT_OK, result);
        // Lets the details screen store the attachment, then sends it to the server.
        finishTasks();
        ServerClients.runQueuedWork();
        JsonObject stored = serverAttachments("Fix the fence").get(0).getAsJsonObject();
        assertEquals(uploaded("fence.jpg").id, stored.get("id").getAsString());
        assertEquals("fence.jpg", stored.get("name").getAsString());
        // The open details fragment shows the new attachment as well.
        assertEquals(1, details.item.attachments.size());
    }

    /** The permission dialog answered: the person allows it. */
    private void allow(AttachFileActivity attach, String permission) {
        // The permission must be the first one in the latest request.
        ShadowActivity.PermissionsRequest asked = shadowOf(attach).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        // Granted to the app first, so checks made while handling the result also pass.
        shadowOf(app).grantPermissions(permission);
        // Handing back the original request code and permissions lets the activity match the
        // answer to its request.
        attach.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordedAudioFromTheDetailsMenuIsUploadedAndTheRecordingRemoved() throws Exception {
        addTask(account, "Call Bob", null);
        InboxActivity inbox = openInbox();
        openDetails(inbox);
        shadowOf(inbox).clickMenuItem(R.id.menu_add_item_attachment);
        chooseSource(3);
        AttachFileActivity attach = openAttach(inbox);
        // The microphone permission comes before the recorder screen opens.
        allow(attach, Manifest.permission.RECORD_AUDIO);

        Intent record = shadowOf(attach).getNextStartedActivityForResult().intent;
        // Built from the intent AttachFileActivity started it with, so its result can be handed
        // back.
        RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class, record).setup().get();
        recorder.findViewById(R.id.record_recordBtn).performClick();
        // What the microphone gave, in the file the MediaRecorder was told to write.
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "recorder");
        File recording = new File(shadowOf(mediaRecorder).getOutputPath());
        // Writes the bytes the microphone would have given into the recorder's output file.
        Files.write(recording.toPath(), "aac audio".getBytes(StandardCharsets.UTF_8));
        recorder.findViewById(R.id.record_stopBtn).performClick();
        recorder.findViewById(R.id.record_saveBtn).performClick();
        // Saving finishes the recorder with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // A later visit left with back keeps the saved take.
        Robolectric.buildActivity(RecordAudioActivity.class, record).setup().get().onBackPressed();
        assertTrue(recording.exists());
        shadowOf(attach).receiveResult(record, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        // Reading the recording for upload needs the audio read permission, asked after the
        // recorder returns.
        allow(attach, Manifest.permission.READ_MEDIA_AUDIO);
        Intent result = nameAndUpload(attach, "call.m4a");

        DriveReplacement.DriveFile file = uploaded("call.m4a");
        // The type follows the .m4a name.
        assertEquals("audio/mp4", file.mimeType);
        assertArrayEquals("aac audio".getBytes(StandardCharsets.UTF_8), file.content);
        // The local recording is deleted once uploaded.
        assertFalse(recording.exists());
        shadowOf(inbox).receiveResult(attachIntent, Activity.RESULT_OK, result);
        finishTasks();
        ServerClients.runQueuedWork();
        // The icon chosen for audio.
        assertEquals("icon_10_audio_list.png", serverAttachments("Call Bob").get(0).getAsJsonObject().get("icon").getAsString());
    }

    @Test
    public void recorderLeftMidTakeKeepsAWorkingStopButtonAndClosedMidTakeStopsItsTimer() {
        // Started with no intent; only the recorder's own buttons and timer are checked.
        ActivityController<RecordAudioActivity> controller = Robolectric.buildActivity(RecordAudioActivity.class).setup();
        RecordAudioActivity recorder = controller.get();
        recorder.findViewById(R.id.record_recordBtn).performClick();

        // Pausing and resuming during a take must leave stop working.
        controller.pause().resume();
        recorder.findViewById(R.id.record_stopBtn).performClick();
        // Stop ends the take, shown by the play button.
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.record_playBtn).getVisibility());

        // Discards the take and starts another, so the screen is destroyed while recording.
        recorder.findViewById(R.id.record_discardBtn).performClick();
        recorder.findViewById(R.id.record_recordBtn).performClick();
        controller.pause().stop().destroy();
        Handler handler = ReflectionHelpers.getField(recorder, "handler");
        // No timerRunnable is left on the private handler after destroy.
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(recorder, "timerRunnable")));
    }

    @Test
    public void driveFilePickedOnThePickerPageIsSavedWithTheTask() throws Exception {
        EditItemActivity editor = openEditor(new Intent());
        editor.attachmentsAddButton.performClick();
        chooseSource(0);
        AttachFileActivity attach = openAttach(editor);

        // For Drive, AttachFileActivity opens the picker page and no upload happens.
        Intent open = shadowOf(attach).getNextStartedActivityForResult().intent;
        DrivePickerWebActivity picker = Robolectric.buildActivity(DrivePickerWebActivity.class, open).setup().get();
        // The page URL carries the account's authKey.
        assertEquals("https://www.tasks.example/native/drive/picker?authKey=" + account.authKey,
                shadowOf(picker.webView).getLastLoadedUrl());
        // The picker page calls the bridge with the chosen file.
        DrivePickerJSInterface bridge = (DrivePickerJSInterface) shadowOf(picker.webView).getJavascriptInterface("WebView");
        // The page's call with the chosen file's JSON, which the picker returns as its result.
        bridge.onFileSelected("{\"id\":\"1AbCd\",\"icon\":\"icon_10_pdf_list.png\",\"name\":\"Plan.pdf\","
                + "\"url\":\"https://www.googleapis.com/drive/v3/files/1AbCd\"}");
        assertTrue(picker.isFinishing());
        // The picker's result code and intent go back to AttachFileActivity as they are.
        shadowOf(attach).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // With a Drive file there is no SaveFileDialog; AttachFileActivity finishes at once.
        assertTrue(attach.isFinishing());

        // Its result reaches the editor through the request openAttach recorded.
        shadowOf(editor).receiveResult(attachIntent, shadowOf(attach).getResultCode(), shadowOf(attach).getResultIntent());
        saveEditor(editor, "Read the plan");
        JsonObject stored = serverAttachments("Read the plan").get(0).getAsJsonObject();
        // The id comes from the page's JSON.
        assertEquals("1AbCd", stored.get("id").getAsString());
        assertEquals("Plan.pdf", stored.get("name").getAsString());
    }

    /** The image another app shared, as MainActivity copied it into the cache. */
    private File sharedImage() throws Exception {
        // A temporary file in the app's cache directory, made by AttachFileActivity's own helper.
        File shared = AttachFileActivity.createTemporaryFile(app.getCacheDir());
        Files.write(shared.toPath(), "png bytes".getBytes(StandardCharsets.UTF_8));
        return shared;
    }

    @Test
    public void imageSharedFromAnotherAppIsUploadedAndSavedWithTheNewTask() throws Exception {
        File shared = sharedImage();
        // The stream path and MIME type extras make the editor start AttachFileActivity without
        // the source dialog.
        EditItemActivity editor = openEditor(new Intent().putExtra(EditItemActivity.ITEM_ATTACHMENT_STREAM, shared.getPath())
                .putExtra(EditItemActivity.ITEM_ATTACHMENT_MIME_TYPE, "image/png"));
        AttachFileActivity attach = openAttach(editor);
        // the name the dialog was handed, accepted as shown
        Intent result = nameAndUpload(attach, null);

        DriveReplacement.DriveFile file = uploaded(shared.getName());
        // The type comes from the MIME type extra.
        assertEquals("image/png", file.mimeType);
        shadowOf(editor).receiveResult(attachIntent, Activity.RESULT_OK, result);
        saveEditor(editor, "Look at this");
        // The saved attachment points at the uploaded Drive file.
        assertEquals(file.id, serverAttachments("Look at this").get(0).getAsJsonObject().get("driveId").getAsString());
    }

    @Test
    public void failedUploadIsReportedAndNothingIsAttached() throws Exception {
        File shared = sharedImage();
        EditItemActivity editor = openEditor(new Intent().putExtra(EditItemActivity.ITEM_ATTACHMENT_STREAM, shared.getPath())
                .putExtra(EditItemActivity.ITEM_ATTACHMENT_MIME_TYPE, "image/png"));
        AttachFileActivity attach = openAttach(editor);
        // Lets the folder lookup finish so SaveFileDialog is shown.
        finishTasks();
        // The file is gone before the upload reads it.
        assertTrue(shared.delete());
        SaveFileDialog dialog = null;
        for (Fragment f : attach.getSupportFragmentManager().getFragments()) {
            if (f instanceof SaveFileDialog) dialog = (SaveFileDialog) f;
        }
        // Confirming the dialog starts an upload of a file that no longer exists.
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        finishTasks();

        // A failed upload shows this toast.
        assertEquals("Upload to Google Drive failed", ShadowToast.getTextOfLatestToast());
        assertTrue(attach.isFinishing());
        // AttachFileActivity still finishes, with RESULT_CANCELED, so the caller gets no
        // attachment.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(attach).getResultCode());
    }

    @Test
    public void attachingNeedsRoomForOneMoreAndAConnection() {
        // Ten attachments, the number at which the limit dialog is shown here.
        ArrayList<GQAttachment> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            GQAttachment a = new GQAttachment();
            a.id = "f" + i;
            a.name = "file" + i;
            a.icon = "icon_10_generic_list.png";
            ten.add(a);
        }
        EditItemActivity full = openEditor(new Intent(), ten);
        full.attachmentsAddButton.performClick();
        // With ten attachments the add button shows the limit message and starts no screen.
        assertEquals(app.getString(R.string.dialog_max_attachments_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(full).getNextStartedActivity());

        // Nine attachments leave room for one more, so only the missing connection can stop this
        // one.
        ten.remove(9);
        EditItemActivity offline = openEditor(new Intent(), ten);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        offline.attachmentsAddButton.performClick();
        // With no connection the add button shows the not-online message and starts no screen.
        assertEquals(app.getString(R.string.dialog_not_online_attachment_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(offline).getNextStartedActivity());
    }
}
