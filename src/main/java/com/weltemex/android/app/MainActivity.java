/*
 * Runs at launch, chooses where the app goes next, and then finishes itself. It first registers
 * the widget receiver and notification channel. It then sends a user with no stored accounts to
 * AddAccountActivity, or else brings the current account's data up to the current database
 * version. After refreshing home screen widgets, it routes by intent: a mail quick-add creates an
 * item in the inbox through addItemFromShare, a share opens an item editor prefilled from the
 * shared text and image, a widget bookmark opens the matching list screen under the bookmark's
 * account, and a plain launch opens the main queues or a new-features screen.
 */
package com.weltemex.android.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltemex.android.app.appwidget.WidgetListener;
import com.weltemex.android.app.data.WelteMexDatabase;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQQueue;
import com.weltemex.android.app.tasks.AddItemTask;
import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.util.IntercomUtil;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;
import com.weltemex.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends BaseActivity implements PostTask.OnPostResponseListener {

    public static final String NAVIGATE = "com.weltemex.android.app.NAVIGATE";
    /**
     * Raised by the comment and trash migrations so a plain launch shows NewFeaturesActivity; the
     * version stamp saved afterwards stops those migrations from running again.
     */
    public boolean newFeaturesPending = false;
    public static final String TAG = LogUtils.makeLogTag ( MainActivity.class );
    public FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        analytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        LogUtils.LOGV (TAG, "intent.action " + action);
        LogUtils.LOGV (TAG, "intent.type " + type);
        LogUtils.dumpIntent (TAG, intent);

        // Done before the account check, so it also runs on launches with no stored account.
        WidgetListener.getInstance().registerReceiver(getApplicationContext());

        createNotificationChannel();

        ArrayList<String> accountList = WelteMexSharedPrefs.getAccountList(getApplicationContext());

        // With no accounts, a copy of this activity stacked inside another task just closes; only
        // as the task root does it open account setup, and the finish at the end of onCreate then
        // removes it.
        if (accountList.isEmpty()) {

            // no account context
            if (!isTaskRoot()) {
                finish();
                return;
            }
            startActivity(new Intent(getApplicationContext(), AddAccountActivity.class));
        } else {
            GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());

            LogUtils.LOGV(TAG, "account.databaseVersion:" + account.databaseVersion + " ::: DATABASE_VERSION:10");

            // run data migrations as needed
            if (account.databaseVersion != WelteMexDatabase.DATABASE_VERSION) {
                // The checks are cumulative, not exclusive: an account at version 2 runs all four
                // steps, one at version 7 only the trash download and tag rebuild, and one at 8
                // only the tag rebuild. Any other mismatch, including a version above 8, is just
                // restamped.
                if (account.databaseVersion <= 2) {
                    // download attachments
                    SyncUtils.downloadAccountAttachments(this, account);
                }
                if (account.databaseVersion <= 6) {
                    // download comments
                    SyncUtils.downloadAccountComments(this, account);
                    newFeaturesPending = true;
                }
                if (account.databaseVersion <= 7) {
                    // download trash
                    SyncUtils.downloadAccountTrashedItems(this, account);
                    newFeaturesPending = true;
                }
                if (account.databaseVersion <= 8) {
                    // rebuild tags
                    ModelUtils.updateTagMap(getContentResolver());
                    // the provider saved the account with the rebuilt map; the save below keeps it
                    account = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());
                    SyncUtils.syncAccount(this, true, true);
                }
                // The version is stored only after the steps complete, so an exception during them
                // leaves the old version saved and the steps run again on the next launch.
                account.databaseVersion = WelteMexDatabase.DATABASE_VERSION;
                WelteMexSharedPrefs.saveAccount(getApplicationContext(), account);
            }

            IntercomUtil.registerAccount(account);

            // update widget content on start, because it might be out-of-date
            sendWidgetUpdate();
            // A second widget update four seconds later, posted to this thread's looper; it still
            // runs after the finish at the end of onCreate because the Runnable holds the activity
            // reference.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshWidget(MainActivity.this);
                }
            }, 4000);

            // A mail app's auto-send action adds the shared text straight to the inbox without
            // opening the editor.
            if (TextUtils.equals(action, "com.google.android.gm.action.AUTO_SEND")) {
                // handle Inbox add from another app
                addItemFromShare();
            } else if (TextUtils.equals(action, Intent.ACTION_SEND)) {
                // handle Share from another application

                String content = "", subject = "", image, mimeType;
                try {
                    // get returns null for a missing extra, so toString throws and the outer catch
                    // takes over; a missing text therefore also leaves the subject unread.
                    content = (getIntent().getExtras().get(Intent.EXTRA_TEXT)).toString().trim();
                    subject = (getIntent().getExtras().get(Intent.EXTRA_SUBJECT)).toString().trim();
                    try {
                        LogUtils.LOGV(TAG, "SHARED TEXT " + content);
                        LogUtils.LOGV(TAG, "SHARED SUBJECT " + subject);
                    } catch (Exception e) {
                        // logging failures are ignored
                    }
                } catch (Exception e) {
                    // missing text or subject leaves the remaining values empty
                }

                try {
                    // A missing stream extra throws here and becomes an empty string.
                    image = (getIntent().getExtras().get(Intent.EXTRA_STREAM)).toString();
                } catch (Exception e) {
                    image = "";
                }
                try {
                    // Only content URIs with an image MIME type are turned into a local file path;
                    // anything else is dropped. A null type throws in startsWith and lands in the
                    // catch below.
                    if ((!image.startsWith("content:")) || (!type.startsWith("image/"))) {
                        image = "";
                    } else {
                        image = AttachFileActivity.getPathFromInputStreamUri(this, Uri.parse(image));
                    }
                } catch (Exception e) {
                    // keep the raw stream value
                }
                mimeType = type;

                // The shared subject becomes the item title and the text becomes its notes, owned
                // by the current account.
                GQItem item = new GQItem();
                item.ownerAcctKey = account.key;
                item.description = subject;
                item.notes = content;

                // Inbox is started first so the editor opens on top of it, and going back from the
                // editor lands in the Inbox.
                startActivity(new Intent(getApplicationContext(), InboxActivity.class));

                Intent intent3 = new Intent(getApplicationContext(), EditItemActivity.class);
                intent3.putExtra("itemObj", item.toJsonString());
                intent3.putExtra("attachmentStream", image);
                intent3.putExtra("attachmentResourceId", "");
                intent3.putExtra("attachmentMimeType", mimeType);
                startActivity(intent3);
            } else {
                // handle more standard use cases
                String selectedQueue = intent.getStringExtra("gqBookmarkKey");
                // Widget bookmarks carry gqBookmarkKey; without it the launch is treated as a
                // plain start.
                if (selectedQueue != null) {
                    // launch a bookmarked queue from a home screen widget item

                    Context context = getApplicationContext();
                    String widgetSecondaryKey = intent.getStringExtra("gqBookmarkSecondaryKey");
                    String widgetTertiaryKey = intent.getStringExtra("gqBookmarkTertiaryKey");
                    String widgetAcctKey = intent.getStringExtra("gqBookmarkAccount");
                    String storedAcctKey = WelteMexSharedPrefs.getCurrentAccountEmail(context);
                    String widgetType = intent.getStringExtra("gqBookmarkType");
                    String widgetTitle = intent.getStringExtra("gqBookmarkMinorTitle");
                    // When set, the flag is forwarded to the target screen unchanged.
                    boolean gogogo = intent.getBooleanExtra("gqBookmarkNewTask", false);
                    Intent widgetTargetIntent;

                    // Each bookmark type picks a screen and the extras it reads; the secondary key
                    // means a category, team or friendship depending on the type. An unknown type
                    // leaves the intent null, so nothing is started and the final finish closes
                    // this screen.
                    if (TextUtils.equals(widgetType, "My Queues")) {
                        widgetTargetIntent = new Intent(context, MyQueuesActivity.class);
                        widgetTargetIntent.putExtra("selectedQueue", selectedQueue);
                        widgetTargetIntent.putExtra("selectedCategory", widgetSecondaryKey);
                    } else if (TextUtils.equals(widgetType, "Inbox")) {
                        widgetTargetIntent = new Intent(context, InboxActivity.class);
                    } else if (TextUtils.equals(widgetType, "Assignments")) {
                        widgetTargetIntent = new Intent(context, AssignmentsActivity.class);
                    } else if (TextUtils.equals(widgetType, "Smart Queues")) {
                        widgetTargetIntent = new Intent(context, SmartQueuesActivity.class);
                        widgetTargetIntent.putExtra("selectedSmartQueue", selectedQueue);
                        widgetTargetIntent.putExtra("selectedSmartQueueType", 4);
                    } else if (TextUtils.equals(widgetType, "Saved Search")) {
                        widgetTargetIntent = new Intent(context, SmartQueuesActivity.class);
                        widgetTargetIntent.putExtra("selectedSmartQueue", selectedQueue);
                        widgetTargetIntent.putExtra("selectedSmartQueueType", 6);
                    } else if (TextUtils.equals(widgetType, "Team Queues")) {
                        widgetTargetIntent = new Intent(context, TeamQueuesActivity.class);
                        widgetTargetIntent.putExtra("selectedQueue", selectedQueue);
                        widgetTargetIntent.putExtra("selectedTeam", widgetSecondaryKey);
                    } else if (TextUtils.equals(widgetType, "Shared with me")) {
                        widgetTargetIntent = new Intent(context, FriendQueuesActivity.class);
                        widgetTargetIntent.putExtra("selectedQueue", selectedQueue);
                        widgetTargetIntent.putExtra("selectedFriendship", widgetSecondaryKey);
                        widgetTargetIntent.putExtra("selectedSharedQueue", widgetTertiaryKey);
                        widgetTargetIntent.putExtra("selectedFriendshipAlias", widgetTitle);
                    } else if (TextUtils.equals(widgetType, "Tags")) {
                        widgetTargetIntent = new Intent(context, TagsActivity.class);
                        widgetTargetIntent.putExtra("selectedTag", selectedQueue);
                        // An empty team key is passed as null rather than as an empty string.
                        widgetTargetIntent.putExtra("selectedTeam", TextUtils.isEmpty(widgetSecondaryKey) ? null : widgetSecondaryKey);
                    } else if (TextUtils.equals(widgetType, "Search Results")) {
                        widgetTargetIntent = new Intent(context, SearchActivity.class);
                        widgetTargetIntent.setAction(Intent.ACTION_SEARCH);
                        // A search bookmark reruns its stored text as a standard search query.
                        widgetTargetIntent.putExtra(SearchManager.QUERY, selectedQueue);
                    } else {
                        widgetTargetIntent = null;
                    }
                    if (widgetTargetIntent != null) {
                        if (gogogo) {
                            widgetTargetIntent.putExtra("gqBookmarkNewTask", true);
                        }
                        // The bookmark's account email is compared with the current one; a
                        // mismatch switches accounts only when that email is still in the stored
                        // account list.
                        if (TextUtils.equals(storedAcctKey, widgetAcctKey)) {
                            // continue
                        } else {
                            accountList = WelteMexSharedPrefs.getAccountList(context);
                            // A bookmark for a removed account falls back to the main queues
                            // screen, or just closes when this activity is not the task root.
                            if (accountList.indexOf(widgetAcctKey) == -1) {
                                // account doesn't exist
                                Toast.makeText(getApplicationContext(), "Account not found for shortcut", Toast.LENGTH_SHORT).show();
                                // pass through like we have no target
                                if (!isTaskRoot()) {
                                    finish();
                                    return;
                                }
                                startActivity(new Intent(getApplicationContext(), MyQueuesActivity.class));
                                finish();
                                return;
                            } else {
                                WelteMexSharedPrefs.setCurrentAccountEmail(context, widgetAcctKey);
                            }
                        }
                        // CLEAR_TOP reuses an existing instance of the target in this task and
                        // removes the screens above it instead of stacking a duplicate.
                        widgetTargetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(widgetTargetIntent);
                        finish();
                    }
                } else {
                    // pass through like we have no target
                    if (!isTaskRoot()) {
                        finish();
                        return;
                    }
                    // The flag is set only during a migration, and the stored version stops it
                    // recurring, so later plain launches go to MyQueuesActivity.
                    if (newFeaturesPending) {
                        startActivity(new Intent(getApplicationContext(), NewFeaturesActivity.class));
                    } else {
                        startActivity(new Intent(getApplicationContext(), MyQueuesActivity.class));
                    }
                }
            }
        }
        // Every path that did not already finish and return ends here, including the ones where
        // addItemFromShare returned early.
        finish();
    }

    @Override
    public void onPostResponse(String result) {

    }

    /**
     * Static entry for the delayed Runnable; it forwards to sendWidgetUpdate on the given
     * activity.
     */
    public static void refreshWidget (MainActivity context) {
        context.sendWidgetUpdate();
    }

    public final void sendWidgetUpdate () {
        LogUtils.LOGV(TAG, "updating widget content from main");
        Intent widgetBroadcast = new Intent();
        // Setting the package limits delivery of the content-update broadcast to this app's own
        // receivers.
        widgetBroadcast.setPackage("com.weltemex.android.app");
        widgetBroadcast.setAction("com.weltemex.android.app.appwidget.contentupdate");
        sendBroadcast(widgetBroadcast);
    }

    /**
     * Creates the channel that notifications are posted under by this id. Calling it on every
     * launch is allowed, because the system keeps an existing channel and only takes the new name
     * and description.
     */
    public final void createNotificationChannel() {
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("WELTEMEX_NOTIFICATION_CHANNEL", name, importance);
        channel.setDescription(description);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }


    /**
     * Adds the shared text as a new item without opening any editing screen. If the sending mail
     * account matches a stored account email, that account becomes current first. The text goes
     * through quick-add parsing, an item with no queue goes to the inbox, and AddItemTask saves it
     * in the background while a toast confirms the title and any due date.
     */
    public final void addItemFromShare () {
        String content = "", gmailAccount;
        try {
            // A missing text extra throws before the account is read, so both values stay empty
            // and the current account is used unchanged.
            content = (getIntent().getExtras().get("android.intent.extra.TEXT")).toString().trim();
            gmailAccount = (getIntent().getExtras().get("com.google.android.gm.extra.ACCOUNT")).toString().trim();
        } catch (Exception e) {
            gmailAccount = "";
        }

        content.trim();

        Context context = getApplicationContext();
        int index = WelteMexSharedPrefs.getAccountList(context).indexOf(gmailAccount);
        if (index != -1) {
            WelteMexSharedPrefs.setCurrentAccountEmail(context, gmailAccount);
        }
        GQAccount currentAccount = WelteMexSharedPrefs.getCurrentAccount(context);
        // A missing account or a missing inbox ends the method with a toast and no item; onCreate
        // still finishes afterwards.
        if (currentAccount == null) {
            Toast.makeText(this, "No Listwise account found", Toast.LENGTH_LONG).show();
            return;
        }
        GQItem item = ModelUtils.parseQuickAdd(currentAccount, null, content, this);
        GQQueue inbox = ModelUtils.getInbox(context.getContentResolver(), currentAccount);
        if (inbox == null) {
            Toast.makeText(this, "Inbox not found", Toast.LENGTH_LONG).show();
            return;
        }
        // An item the parser placed in no queue goes to the inbox's top level, dropping any parent
        // it may have set.
        if (item.queueKey == null) {
            item.queueKey = inbox.key;
            item.parentItemKey = null;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("description", item.description);
        initialValues.put("notes", item.notes);
        initialValues.put("dueDate", item.dueDate);
        initialValues.put("parentItemKey", item.parentItemKey);
        initialValues.put("dueTime", item.dueTime);
        initialValues.put("reminderType", item.reminderType);
        initialValues.put("reminderAmount", item.reminderAmount);
        initialValues.put("duration", item.duration);
        initialValues.put("tags", item.tags);
        initialValues.put("queueKey", item.queueKey);
        initialValues.put("parentItemKey", item.parentItemKey);

        Bundle postData = new Bundle();
        postData.putBoolean("scrollAfterCreation", false);
        postData.putParcelable("contentValues", initialValues);
        if (item.assignList != null) {
            postData.putSerializable("assignList", item.assignList);
        }

        (new AddItemTask(this)).execute(postData);

        // The toast is composed right after the task starts, so it does not wait for the save to
        // finish.
        String toastText = "Created '" + item.description + "'";
        String dueDateTime = "";

        // The year is shown only when it differs from the current one: a due date later this year
        // uses the short format, and one in the next year uses the full format. The dueTime flag
        // picks between the date-only and the date-with-time variants.
        if ((item.dueDate != null) && (!TextUtils.isEmpty(item.dueDate))) {

            // if the item is due this year, don't show year

            Calendar today = Calendar.getInstance();
            Calendar todayCal = Calendar.getInstance();
            todayCal.clear();
            todayCal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            Date dueDate = UIUtils.parseDate(item.dueDate);
            Calendar dueDateCal = Calendar.getInstance();
            dueDateCal.clear();
            dueDateCal.setTime(dueDate);
            if (item.dueTime) {
                if (dueDateCal.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
                    dueDateTime = UIUtils.getDueDateTimeFullOutputFormat().format(dueDate);
                } else {
                    dueDateTime = UIUtils.getDueDateTimeOutputFormat().format(dueDate);
                }
            } else {
                if (dueDateCal.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
                    dueDateTime = UIUtils.getDueDateFullOutputFormat().format(dueDate);
                } else {
                    dueDateTime = UIUtils.getDueDateOutputFormat().format(dueDate);
                }
            }
        }

        if (!TextUtils.isEmpty(dueDateTime)) {
            // The due text goes on its own line under the title.
            toastText += "\r\ndue " + dueDateTime;
        }
        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    }

}
