/*
 * Checks how MainActivity routes intents that share content into the app. Before each test a paid
 * account is signed in; each test builds an intent with share, launches MainActivity with launch,
 * and then reads the intents it started from the application's shadow. Shared text and images open
 * EditItemActivity over InboxActivity, and the editor is rebuilt from that intent to check its
 * fields or the attach screen it starts. The quick-add action instead creates the task directly;
 * this is confirmed by a toast, by polling the local Inbox with waitForInbox, and by the store's
 * rows after runQueuedWork.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.JobsFixture.email;
import static com.weltemex.android.app.JobsFixture.idle;
import static com.weltemex.android.app.JobsFixture.startProviders;
import static com.weltemex.server.ServerClients.paidAccount;
import static com.weltemex.server.ServerClients.signInAndSync;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.server.ServerClients;
import com.weltemex.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Sharing into the app: the system share sheet's ACTION_SEND with text or an image,
 * and Gmail's AUTO_SEND quick-add, through MainActivity, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareInJobsTest {
    private final Store store = ServerClients.store();
    private final Application app = RuntimeEnvironment.getApplication();
    private GQAccount account;

    @Before
    public void signIn() throws Exception {
        startProviders();
        account = signInAndSync(paidAccount(email("ann"), "pro").email);
    }

    /**
     * Targets MainActivity explicitly with the given action and MIME type; each test adds its own
     * extras.
     */
    private Intent share(String action, String type) {
        return new Intent(action).setClass(app, MainActivity.class).setType(type);
    }

    private void launch(Intent intent) {
        // Only builds, sets up and idles MainActivity; the tests inspect what it started, not the
        // activity itself.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
    }

    @Test
    public void sharedTextOpensTheEditorOverTheInbox() throws Exception {
        launch(share(Intent.ACTION_SEND, "text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, " Dinner party ")
                .putExtra(Intent.EXTRA_TEXT, "Buy pasta\nand wine"));
        // The most recent start comes first: the editor, on top of the Inbox started before it.
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditItemActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(InboxActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Shared text carries no attachment, so the stream extra comes through as the empty
        // string.
        assertEquals("", edit.getStringExtra(EditItemActivity.ITEM_ATTACHMENT_STREAM));

        EditItemActivity editor = Robolectric.buildActivity(EditItemActivity.class, edit).setup().get();
        idle();
        // The subject becomes the trimmed task name, so " Dinner party " becomes "Dinner party",
        // and the text becomes the notes with its line break kept.
        assertEquals("Dinner party", ((EditText) editor.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("Buy pasta\nand wine", ((EditText) editor.findViewById(R.id.txt_notes)).getText().toString());
    }

    @Test
    public void sharedImageIsCopiedAndAttachedInTheEditor() throws Exception {
        Uri image = Uri.parse("content://com.example.gallery/photos/7");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        // The shadow content resolver serves these bytes for the content URI, so the cached copy
        // can be compared byte for byte with what was shared.
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png));
        launch(share(Intent.ACTION_SEND, "image/png")
                .putExtra(Intent.EXTRA_STREAM, image)
                .putExtra(Intent.EXTRA_TEXT, "Receipt"));
        Intent edit = shadowOf(app).getNextStartedActivity();
        String copy = edit.getStringExtra(EditItemActivity.ITEM_ATTACHMENT_STREAM);
        // The copy must lie under the app's cache directory; the path is the failure message.
        assertTrue(copy, copy.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(png, Files.readAllBytes(Paths.get(copy)));
        assertEquals("image/png", edit.getStringExtra(EditItemActivity.ITEM_ATTACHMENT_MIME_TYPE));

        // The editor hands the copy to the attach screen, whose answer it waits for.
        EditItemActivity editor = Robolectric.buildActivity(EditItemActivity.class, edit).setup().get();
        idle();
        // The attach screen is started for result with action code 5 and the cached copy's path.
        Intent attach = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(AttachFileActivity.class.getName(), attach.getComponent().getClassName());
        assertEquals(5, attach.getIntExtra(AttachFileActivity.BUNDLE_ACTION, 0));
        assertEquals(copy, attach.getStringExtra(AttachFileActivity.BUNDLE_STREAM_PATH));
    }

    private boolean inInbox(GQAccount owner, String description) {
        // Counts local items of the owner that have this description and sit in the owner's Inbox
        // queue; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(WelteMexProvider.setAccount(ItemTable.CONTENT_URI, owner),
                new String[]{"key"}, "description=? AND queueKey=?",
                new String[]{description, ModelUtils.getInbox(app.getContentResolver(), owner).key}, null)) {
            // Exactly one match counts as present, so both a missing row and a duplicate row read
            // as false.
            return c.getCount() == 1;
        }
    }

    private void waitForInbox(GQAccount owner, String description) throws Exception {
        // Polls every 20 ms, idling the main looper between checks, until the task is in the
        // Inbox; after 10 seconds it fails with the description as the message.
        for (long end = System.currentTimeMillis() + 10000; !inInbox(owner, description); Thread.sleep(20)) {
            assertTrue(description, System.currentTimeMillis() < end);
            idle();
        }
    }

    @Test
    public void gmailAutoSendQuickAddsIntoTheInboxOfItsAccount() throws Exception {
        GQAccount second = signInAndSync(paidAccount(email("bob"), "pro").email);
        // Making the second account current first shows that the extra, not the current account,
        // picks the target of the first launch.
        WelteMexSharedPrefs.setCurrentAccountEmail(app, second.email);

        // Gmail names the first account: it becomes current and gets the task.
        launch(share("com.google.android.gm.action.AUTO_SEND", "text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Call the plumber ")
                .putExtra("com.google.android.gm.extra.ACCOUNT", account.email));
        // The trailing space of "Call the plumber " is trimmed, both in the toast and in the
        // stored description.
        assertEquals("Created 'Call the plumber'", ShadowToast.getTextOfLatestToast());
        assertEquals(account.email, WelteMexSharedPrefs.getCurrentAccountEmail(app));
        waitForInbox(account, "Call the plumber");

        // An account this app does not know: the current account takes it.
        launch(share("com.google.android.gm.action.AUTO_SEND", "text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Water the plants")
                .putExtra("com.google.android.gm.extra.ACCOUNT", "stranger@gmail.example"));
        // The first launch made ann current, so the unknown address falls back to ann and the task
        // lands in ann's Inbox.
        assertEquals("Created 'Water the plants'", ShadowToast.getTextOfLatestToast());
        waitForInbox(account, "Water the plants");

        // Uploads both quick-added tasks, then each must appear in the store owned by ann's
        // account key.
        ServerClients.runQueuedWork();
        for (String task : new String[]{"Call the plumber", "Water the plants"}) {
            JsonObject stored = store.rows("items").stream()
                    .filter(i -> i.get("description").getAsString().equals(task)).findFirst().orElse(null);
            assertNotNull(task, stored);
            assertEquals(account.key, stored.get("ownerAcctKey").getAsString());
        }
    }
}
