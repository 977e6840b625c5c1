/*
 * Robolectric tests of tapping an attachment in a task's details. Most tests create a file through
 * the Drive API client, seed a task carrying it, open the task from the Inbox and tap the
 * attachment row, then follow the started intent into the photo viewer, the audio player or a
 * browser view. AsyncTask work runs on a single-thread executor the test owns, and finishTasks
 * alternates between draining that executor and the main looper so results posted back have landed
 * before the assertions. The last two tests call AttachmentClickListener directly: one checks
 * which route each MIME type's icon takes, the other the dialog for an attachment with neither
 * type nor link.
 */
package com.weltemex.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.util.DriveUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Opening a task's attachments from its details: a tap on the attachment row (AttachmentClickListener)
 * leads by the file's icon to the photo viewer, the audio player, the e-mail's HTML or the browser.
 * The files lie on the Drive replacement; the app reads them through the server's /drive/tools.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAttachmentJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ExecutorService background;
    private GQAccount account;
    /**
     * Set by tap to the tapped task's key, so the e-mail test can look for it in the opened
     * address.
     */
    private String itemKey;

    @Before
    public void setUp() throws Exception {
        // One thread runs the app's AsyncTasks in the order they were submitted, and
        // overrideExecutor routes Robolectric's paused AsyncTasks onto it, so finishTasks can wait
        // on them.
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // FileProvider keeps its roots per authority for the process; each test has its own
        // external storage directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Store store = ServerClients.store();
        // nanoTime makes the e-mail unique to each test, so accounts in the shared store do not
        // collide.
        String email = "open" + System.nanoTime() + "@x.example";
        // Plan "pro", expiring 86400 seconds (one day) after now in epoch seconds.
        Store.Account stored = store.addAccount(email, "pro", System.currentTimeMillis() / 1000 + 86400);
        // An earlier attach sent the Drive auth code (AttachmentJobsTest): the server may read the files.
        store.setDriveAuthCode(stored, "auth-code-" + email);
        ServerClients.signIn(email);
        // The account is read from shared preferences only after the sync has reported success.
        assertEquals("success", ServerClients.sync(email, false, true));
        account = WelteMexSharedPrefs.getAccount(app, email);
    }

    @After
    public void tearDown() {
        // Screens are closed before shutdownNow stops the executor, so no task of this test runs
        // into the next.
        AttachmentJobsTest.closeScreens();
        background.shutdownNow();
    }

    private void finishTasks() throws Exception {
        // Three rounds, each with a 30 s limit: an empty task on the single thread completes only
        // after everything queued before it, then the main looper runs what those tasks posted.
        // Repeating covers work whose result queues more work, up to three steps deep.
        for (int i = 0; i < 3; i++) {
            background.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A file on the Drive replacement, as the app's upload leaves it, and its attachment. */
    private static GQAttachment onDrive(String name, String mimeType, byte[] content) throws Exception {
        // Built with no request initializer, so its requests carry no credentials.
        Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null).setApplicationName("Tasklist").build();
        // The requested fields are the id, type, name and links that getAttachmentFromFile reads
        // to build the attachment.
        File file = drive.files().create(new File().setName(name), new ByteArrayContent(mimeType, content))
                .setFields("id, kind, mimeType, name, webViewLink, webContentLink").execute();
        return DriveUtils.getAttachmentFromFile(file);
    }

    /** The task with this attachment, in its details; returns the screen the tap opened. */
    private Intent tap(GQAttachment attachment) throws Exception {
        // A one-element list, serialised into the task's attachment JSON, gives the details screen
        // a single attachment row at index 0.
        ArrayList<GQAttachment> list = new ArrayList<>(List.of(attachment));
        AttachmentJobsTest.addTask(account, "Trip", GQAttachment.listToJsonString(list));
        InboxActivity inbox = AttachmentJobsTest.openInbox();
        ItemDetailsFragment details = AttachmentJobsTest.openDetails(inbox);
        itemKey = details.item.key;
        View row = details.attachmentsContainer.getChildAt(0);
        // A task with an attachment must show its attachments section.
        assertEquals(View.VISIBLE, details.attachmentsContainer.getVisibility());
        row.performClick();
        // The tap must start a screen at once; a null intent fails here.
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertNotNull(opened);
        return opened;
    }

    @Test
    public void photoOpensInThePhotoViewerAndIsCached() throws Exception {
        GQAttachment photo = onDrive("beach.jpg", "image/jpeg", "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        Intent opened = tap(photo);
        assertEquals(PhotoDetailActivity.class.getName(), opened.getComponent().getClassName());

        // The viewer is built from the intent the tap started, so it receives the same extras.
        PhotoDetailActivity viewer = Robolectric.buildActivity(PhotoDetailActivity.class, opened).setup().get();
        // The image is fetched on the background executor; finishTasks lets it finish and post
        // back to the main thread.
        finishTasks();
        PhotoDetailFragment page = null;
        // The photo page is found among the viewer's fragments by type; if several matched, the
        // last would win.
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            if (f instanceof PhotoDetailFragment) page = (PhotoDetailFragment) f;
        }
        assertTrue(page.imageView.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, page.progressView.getVisibility());
        // The bitmap must be cached in memory under the attachment's combo id.
        assertNotNull(viewer.bitmapCache.getBitmapFromMemCache(photo.getComboId()));
    }

    @Test
    public void audioIsFetchedAndHandedToThePlayerThroughTheFileProvider() throws Exception {
        byte[] audio = "aac audio".getBytes(StandardCharsets.UTF_8);
        // The player receives the file through a content URI of the app's FileProvider authority
        // with read permission granted, not as a file path.
        Intent opened = tap(onDrive("call.m4a", "audio/mp4", audio));
        assertEquals(AudioDetailActivity.class.getName(), opened.getComponent().getClassName());

        AudioDetailActivity player = Robolectric.buildActivity(AudioDetailActivity.class, opened).setup().get();
        finishTasks();
        // The player is started for a result, which is how the return from it is delivered below.
        Intent play = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals("com.weltemex.android.app.fileprovider", play.getData().getAuthority());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI's last segment names the downloaded temp file, and that file must hold exactly
        // the uploaded bytes.
        assertEquals(player.tempFile.getName(), play.getData().getLastPathSegment());
        assertArrayEquals(audio, Files.readAllBytes(player.tempFile.toPath()));

        // Back from the player: the downloaded copy goes.
        shadowOf(player).receiveResult(play, Activity.RESULT_OK, null);
        assertFalse(player.tempFile.exists());
        assertTrue(player.isFinishing());
    }

    @Test
    public void emailOpensItsHtmlFromTheServerInTheBrowser() throws Exception {
        GQAttachment email = onDrive("Re: trip", "message/rfc822", "See you <b>there</b>".getBytes(StandardCharsets.UTF_8));
        // The icon is set explicitly to EMAIL_ICON, which is what sends the tap down the e-mail
        // route.
        email.icon = DriveUtils.EMAIL_ICON;
        Intent opened = tap(email);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());

        // What the browser shows for that address.
        try (InputStream page = new URL(opened.getDataString()).openStream()) {
            // The markup must arrive escaped: the opening bracket of <b> becomes &lt;, so the
            // mail's tags show as text.
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("See you &lt;b>there"));
        }
        // The address must carry the tapped task's key as itemKey.
        assertTrue(opened.getDataString().contains("itemKey=" + itemKey));
    }

    @Test
    public void otherFileOpensItsDriveLinkInTheBrowser() throws Exception {
        GQAttachment pdf = onDrive("plan.pdf", "application/pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
        Intent opened = tap(pdf);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // A type without its own viewer opens the attachment's url unchanged.
        assertEquals(pdf.url, opened.getDataString());
    }

    /** Which way a tap on an attachment of the uploaded MIME type goes. */
    private String opensAs(Activity details, String mimeType) {
        GQAttachment attachment = new GQAttachment();
        // The icon is derived from the MIME type with the same call the upload path uses.
        attachment.icon = DriveUtils.getIconString(mimeType);
        // This url is compared with the started intent when the tap falls through to the browser.
        attachment.url = "https://www.googleapis.com/drive/v3/files/f1?alt=media";
        // A one-slot array lets the three callback lambdas record which viewer was asked for.
        String[] way = new String[1];
        new AttachmentClickListener(details, attachment, a -> way[0] = "photo", a -> way[0] = "audio", a -> way[0] = "email")
                .onClick(null);
        // No callback ran, so the tap must have started a browser intent for the url; the result
        // then names the icon, so "application/pdf" yields "browser icon_10_pdf_list.png".
        if (way[0] == null) {
            way[0] = "browser " + attachment.icon;
            assertEquals(attachment.url, shadowOf(details).getNextStartedActivity().getDataString());
        }
        return way[0];
    }

    @Test
    public void uploadedFileIconFollowsItsMimeTypeAndDecidesTheViewer() {
        // A plain Activity is enough, since the listener only needs a context to start intents
        // from.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("photo", opensAs(a, "image/png"));
        assertEquals("audio", opensAs(a, "audio/mp4"));
        // Both the regular audio type and the Google Apps audio type take the audio route.
        assertEquals("audio", opensAs(a, "application/vnd.google-apps.audio"));
        assertEquals("browser icon_11_video_list.png", opensAs(a, "video/mp4"));
        assertEquals("browser icon_10_pdf_list.png", opensAs(a, "application/pdf"));
        assertEquals("browser icon_9_archive_list.png", opensAs(a, "application/x-compressed"));
        assertEquals("browser icon_11_spreadsheet_list.png", opensAs(a, "application/vnd.google-apps.spreadsheet"));
        assertEquals("browser icon_10_word_list.png",
                opensAs(a, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        // Types without an icon of their own fall back to the generic one, including
        // application/msword, while the OOXML word type gets the word icon.
        assertEquals("browser icon_10_generic_list.png", opensAs(a, "text/html"));
        assertEquals("browser icon_10_generic_list.png", opensAs(a, "application/msword"));
    }

    @Test
    public void attachmentWithoutTypeOrLinkIsReportedNotAvailable() {
        // Only a name is set: there is no icon and no url.
        GQAttachment attachment = new GQAttachment();
        attachment.name = "lost";
        InboxActivity inbox = AttachmentJobsTest.openInbox();
        // The callbacks are null because the tap must end in the dialog before any viewer is
        // chosen.
        new AttachmentClickListener(inbox, attachment, null, null, null).onClick(null);
        assertEquals(app.getString(R.string.dialog_attachment_not_available_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The tap must also start nothing.
        assertNull(shadowOf(inbox).getNextStartedActivity());
    }
}
