/*
 * Schedules background sync runs for an account, turns each downloaded sync page into writes on
 * the content provider, and builds the URLs the sync service calls. syncAccount and
 * syncAccountWithDelay pass an intent with the account email and download/upload flags to the job
 * service, unless the account has reached its failure cap, in which case a notification is shown
 * instead. processResponse is the download path: it applies the settings object to the account,
 * bulk-inserts each table's rows, deletes each table's removed keys, and then returns the next
 * page URL. On the final page it returns an empty string, saves the new ustamp and broadcasts that
 * the message was processed. The remaining methods build the upload URL and post the trashed-item,
 * comment and attachment download requests.
 */
package com.weltemex.android.app.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.weltemex.android.app.R;
import com.weltemex.android.app.data.AccountTeamTable;
import com.weltemex.android.app.data.AssigneeTable;
import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.CalendarSettingsTable;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.CommentTable;
import com.weltemex.android.app.data.FriendshipTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.SharedQueueTable;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.data.TeamTable;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.service.SyncJobIntentService;
import com.weltemex.android.app.tasks.PostTask;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method is static and the class keeps no state, so callers share nothing between calls
 * except what goes through shared prefs and the provider; the suppression covers deprecated
 * platform calls such as getActiveNetworkInfo and the one-argument NotificationCompat.Builder.
 */
@SuppressWarnings("deprecation")
public class SyncUtils {
    /**
     * Only applySettings writes to the log with this tag.
     */
    public static final String LOG_TAG = LogUtils.makeLogTag(SyncUtils.class);

    /**
     * Syncs the account currently selected in shared prefs with runImmediately false, so the call
     * goes through the failure cap and the zero-delay timer path below.
     */
    public static void syncAccount(Context context, Boolean download, Boolean upload) {
        String accountEmail = WelteMexSharedPrefs.getCurrentAccountEmail(context);
        syncAccount(context, accountEmail, download, upload, false);
    }

    /**
     * download and upload are unboxed in the if tests, so they must not be null; accountEmail is
     * passed to the service as given and also looks up the stored account for the failure check.
     */
    public static void syncAccount(final Context context, String accountEmail, Boolean download, Boolean upload, boolean runImmediately) {
        GQAccount account = WelteMexSharedPrefs.getAccount(context, accountEmail);

        // With 20 or more consecutive failures a scheduled sync is dropped and only the
        // notification is posted; passing runImmediately true skips this cap, and an email with no
        // stored account (null) is never capped.
        if (!runImmediately && account != null && account.consecutiveSyncFailures >= 20) {
            showMaxFailuresNotification(context, accountEmail);
            return;
        }

        // The intent names the service class and is also limited to the app's own package; the
        // account email always goes in, while the flag extras follow.
        final Intent i = new Intent(context, SyncJobIntentService.class);
        i.setPackage("com.weltemex.android.app");
        i.putExtra("accountEmail", accountEmail);
        // A flag is only put when it is true, so a false flag leaves the extra absent rather than
        // storing false.
        if (download) {
            i.putExtra("download", true);
        }
        if (upload) {
            i.putExtra("upload", true);
        }

        // The immediate path enqueues on the caller's thread, with no timer.
        if (runImmediately) {
            SyncJobIntentService.enqueueWork(context, i);
        } else {
            SyncThrottle.getInstance();
            // A one-shot Timer with zero delay moves the enqueue onto the timer's own thread.
            // Cancelling inside run ends that thread once the single task finishes, so each call
            // leaves no timer thread running.
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    SyncJobIntentService.enqueueWork(context, i);
                }
            }, 0);
        }
    }

    /**
     * The email is read when this method is called, not when the timer fires, so switching
     * accounts during the delay still syncs the account that was current at call time. delay is in
     * milliseconds, as Timer.schedule uses. When it expires the call goes through the
     * non-immediate path, so the failure cap still applies, and a second zero-delay timer does the
     * enqueue.
     */
    public static void syncAccountWithDelay(final Context context, Boolean download, Boolean upload, int delay) {
        final String accountEmail = WelteMexSharedPrefs.getCurrentAccountEmail(context);
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                syncAccount(context, accountEmail, download, upload, false);
            }
        }, delay);
    }

    /**
     * Returns false when the connectivity service is missing or no network is active; a network
     * that is still connecting counts as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()
                .isConnectedOrConnecting());
    }

    /**
     * Each sync method here and below is a one-line delegate to the matching insert method,
     * applySettings or deleteByKeys, and processResponse calls them in a fixed order; behaviour
     * changes belong in the delegate's target.
     */
    public static void syncCategories(final ContentResolver contentResolver,
                                      final GQAccount account, final JSONArray categoriesArray) {
        insertCategories(contentResolver, account, categoriesArray);
    }

    public static void syncSettings(final Context context, final GQAccount account,
                                    final JSONObject settingsObject) {
        applySettings(context, account, settingsObject);
    }

    /**
     * The uri must already carry the account, as processResponse builds it with setAccount,
     * because deleteByKeys filters only on the key column.
     */
    public static void deleteRows(final ContentResolver contentResolver, final Uri uri,
                                  final JSONArray array) {
        deleteByKeys(contentResolver, uri, array);
    }

    public static void syncQueues(final ContentResolver contentResolver,
                                  final GQAccount account, final JSONArray queuesArray) {
        insertQueues(contentResolver, account, queuesArray);
    }

    public static void syncSharedQueues(final ContentResolver contentResolver,
                                        final GQAccount account, final JSONArray sharedQueuesArray) {
        insertSharedQueues(contentResolver, account, sharedQueuesArray);
    }

    public static void syncSmartQueues(final ContentResolver contentResolver,
                                       final GQAccount account, final JSONArray smartQueuesArray) {
        insertSmartQueues(contentResolver, account, smartQueuesArray);
    }

    public static void syncComments(Context context, final ContentResolver contentResolver,
                                    final GQAccount account, final JSONArray commentsArray) {
        insertComments(context, contentResolver, account, commentsArray);
    }

    public static void syncTeams(final ContentResolver contentResolver, final GQAccount account,
                                 final JSONArray teamsArray) {
        insertTeams(contentResolver, account, teamsArray);
    }

    public static void syncAccountTeams(final ContentResolver contentResolver,
                                        final GQAccount account, final JSONArray accountTeamsArray) {
        insertAccountTeams(contentResolver, account, accountTeamsArray);
    }

    public static void syncItems(final ContentResolver contentResolver, final GQAccount account,
                                 final JSONArray itemsObject) {
        insertItems(contentResolver, account, itemsObject);
    }

    public static void syncAssignments(final ContentResolver contentResolver,
                                       final GQAccount account, final JSONArray assignmentsObject) {
        insertAssignments(contentResolver, account, assignmentsObject);
    }

    public static void syncAssignees(final ContentResolver contentResolver,
                                     final GQAccount account, final JSONArray assigneesObject) {
        insertAssignees(contentResolver, account, assigneesObject);
    }

    public static void syncTags(final Context context, final ContentResolver contentResolver,
                                final GQAccount account, final JSONArray tagsObject) {
        insertTags(context, contentResolver, account, tagsObject);
    }

    public static void syncFriendships(final ContentResolver contentResolver,
                                       final GQAccount account, final JSONArray friendshipsObject) {
        insertFriendships(contentResolver, account, friendshipsObject);
    }

    public static void syncCalendarSettings(final ContentResolver contentResolver,
                                            final GQAccount account,
                                            final JSONArray calendarSettingsObject) {
        insertCalendarSettings(contentResolver, account, calendarSettingsObject);
    }

    /**
     * Returns an empty string when the response result is "finished", and otherwise the URL of the
     * next download page from getNextURL. Any missing table or deleted-key array comes back from
     * optJSONArray as null, and the matching insert or delete returns at once, so a page may carry
     * any subset of tables. For example, a page holding only "items" and result "more" writes the
     * item rows and returns a URL with that page's cursors.
     */
    public static String processResponse(final Context context, final GQAccount account,
                                         final JSONObject responseObject) {

        final ContentResolver contentResolver = context.getContentResolver();

        // The result is read once, before the writes run, so the broadcast decision uses the
        // same response value as the return-value branch below.
        final boolean finished = TextUtils.equals(responseObject.optString("result"), "finished");

        // The table writes run on the calling thread, so every row is written before this method
        // returns. The caller gets the next page URL, and the new ustamp is saved, only after the
        // writes are done.
        new Runnable() {
            @Override
            public void run() {
                // Settings go first; applySettings changes this same account object and saves it,
                // so the later ustamp save below also keeps those settings values.
                syncSettings(context, account, responseObject.optJSONObject("settings"));
                syncCategories(contentResolver, account, responseObject.optJSONArray("categories"));
                // For each table, upserts run before deletes. A key that shows up in both the rows
                // array and the matching deleted array is therefore gone when the writes end.
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(CategoryTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedCategories"));
                syncQueues(contentResolver, account, responseObject.optJSONArray("queues"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(QueueTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedQueues"));
                syncItems(contentResolver, account, responseObject.optJSONArray("items"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(ItemTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedItems"));
                syncAssignments(contentResolver, account, responseObject.optJSONArray("assignments"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(AssignmentTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedAssignments"));
                syncAssignees(contentResolver, account, responseObject.optJSONArray("assignees"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(AssigneeTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedAssignees"));
                syncTags(context, contentResolver, account, responseObject.optJSONArray("tags"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(TagTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedTags"));
                syncFriendships(contentResolver, account,
                        responseObject.optJSONArray("friendships"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(FriendshipTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedFriendships"));
                syncSharedQueues(contentResolver, account,
                        responseObject.optJSONArray("sharedQueues"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(SharedQueueTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedSharedQueues"));
                syncSmartQueues(contentResolver, account,
                        responseObject.optJSONArray("smartQueues"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(SmartQueueTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedSmartQueues"));
                syncComments(context, contentResolver, account,
                        responseObject.optJSONArray("comments"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(CommentTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedComments"));
                syncTeams(contentResolver, account, responseObject.optJSONArray("teams"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(TeamTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedTeams"));
                syncAccountTeams(contentResolver, account,
                        responseObject.optJSONArray("accountTeams"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(AccountTeamTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedAccountTeams"));
                syncCalendarSettings(contentResolver, account,
                        responseObject.optJSONArray("calendarSettings"));
                deleteRows(contentResolver,
                        WelteMexProvider.setAccount(CalendarSettingsTable.CONTENT_URI, account),
                        responseObject.optJSONArray("deletedCalendarSettings"));
                // The broadcast is sent only on the final page, after every table's inserts and
                // deletes, and carries the account email with result "success". It goes out before
                // the new ustamp is saved below, so a receiver that reads the account from prefs
                // at once may still see the old ustamp.
                if (finished) {
                    Intent intent = new Intent();
                    intent.setPackage("com.weltemex.android.app");
                    intent.setAction("com.weltemex.android.app.intent.action.MESSAGE_PROCESSED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("accountEmail", account.email);
                    intent.putExtra("result", "success");
                    context.sendBroadcast(intent);
                }
            }
        }.run();
        // The provider saved the tag map it rebuilt while the tags were written; the saves of this
        // account below keep it.
        account.ancestorTagMap = WelteMexSharedPrefs.getAccount(context, account.email).ancestorTagMap;
        // An empty or missing newUstamp on the final page leaves the stored ustamp unchanged and
        // skips this save; the empty return tells the caller that paging is over.
        if (TextUtils.equals(responseObject.optString("result"), "finished")) {
            if (!TextUtils.isEmpty(responseObject.optString("newUstamp"))) {
                account.ustamp = responseObject.optString("newUstamp");
                WelteMexSharedPrefs.saveAccount(context, account);
            }
            return "";
        } else {
            // On a non-final page the stored ustamp is not changed; the server's newUstamp travels
            // in the next URL instead.
            return getNextURL(account, responseObject);
        }
    }

    /**
     * A null or empty settings object returns without saving. Fields checked with has() keep their
     * old value when the key is absent. Fields checked with isNull() are reset to a default both
     * when the key is absent and when it is JSON null, since isNull is true in both cases.
     */
    public static void applySettings(final Context context, final GQAccount account,
                                     final JSONObject settingsObject) {
        if (settingsObject == null) {
            return;
        }
        if (settingsObject.length() == 0) {
            return;
        }
        LogUtils.LOGV(LOG_TAG, "SYNCING SETTINGS:" + settingsObject.toString());
        // optString turns a non-string value into its text form, so a number sent for a name is
        // still stored as a string.
        if (settingsObject.has("firstName")) {
            account.firstName = settingsObject.optString("firstName");
        }
        if (settingsObject.has("lastName")) {
            account.lastName = settingsObject.optString("lastName");
        }
        if (settingsObject.has("picUrl")) {
            account.picUrl = settingsObject.optString("picUrl");
        }
        if (settingsObject.has("product")) {
            account.product = settingsObject.optString("product");
        }
        // optLong gives 0 when the value cannot be read as a number.
        if (settingsObject.has("expiration")) {
            account.expiration = settingsObject.optLong("expiration");
        }
        if (settingsObject.has("intercomAndroidHash")) {
            account.intercomHash = settingsObject.optString("intercomAndroidHash");
        }
        // optBoolean is false unless the value is a boolean or the string "true" or "false", so an
        // unreadable value turns the setting off.
        if (settingsObject.has("insertTop")) {
            account.settings_insertTop = settingsObject.optBoolean("insertTop");
        }
        if (settingsObject.has("oneStep")) {
            account.settings_oneStep = settingsObject.optString("oneStep");
        }
        // Worked case: a settings object of only {"firstName":"A"} sets firstName, leaves lastName
        // untouched, sets this and the other string defaults below to null, and sets
        // calendarIntegration false, smsAllowed true and quickAddDisabled false.
        if (settingsObject.isNull("defaultReminderType") == false) {
            account.settings_defaultReminderType = settingsObject.optString("defaultReminderType");
        } else {
            account.settings_defaultReminderType = null;
        }
        if (settingsObject.isNull("defaultReminderAmount") == false) {
            account.settings_defaultReminderAmount = settingsObject
                    .optString("defaultReminderAmount");
        } else {
            account.settings_defaultReminderAmount = null;
        }
        if (settingsObject.isNull("defaultDateDuration") == false) {
            account.settings_defaultDateDuration = settingsObject.optString("defaultDateDuration");
        } else {
            account.settings_defaultDateDuration = null;
        }
        if (settingsObject.isNull("defaultTimeDuration") == false) {
            account.settings_defaultTimeDuration = settingsObject.optString("defaultTimeDuration");
        } else {
            account.settings_defaultTimeDuration = null;
        }
        if (settingsObject.isNull("weekStart") == false) {
            account.settings_weekStart = settingsObject.optString("weekStart");
        } else {
            account.settings_weekStart = null;
        }
        if (settingsObject.isNull("dateFormat") == false) {
            account.settings_dateFormat = settingsObject.optString("dateFormat");
        } else {
            account.settings_dateFormat = null;
        }
        // The defaults differ by field: calendarIntegration and quickAddDisabled fall back to
        // false, while smsAllowed falls back to true.
        if (!settingsObject.isNull("calendarIntegration")) {
            account.settings_calendarIntegration = settingsObject
                    .optBoolean("calendarIntegration");
        } else {
            account.settings_calendarIntegration = false;
        }
        if (!settingsObject.isNull("driveParentId")) {
            account.settings_driveParentId = settingsObject.optString("driveParentId");
        } else {
            account.settings_driveParentId = null;
        }
        if (!settingsObject.isNull("smsAllowed")) {
            account.settings_smsAllowed = settingsObject.optBoolean("smsAllowed");
        } else {
            account.settings_smsAllowed = true;
        }
        if (!settingsObject.isNull("quickAddDisabled")) {
            account.settings_quickAddDisabled = settingsObject.optBoolean("quickAddDisabled");
        } else {
            account.settings_quickAddDisabled = false;
        }

        // The whole account object is saved, including every field changed above, even when only
        // one key was sent.
        WelteMexSharedPrefs.saveAccount(context, account);
    }

    /**
     * The column is added only when the key exists, is not JSON null and its string form is not
     * empty; otherwise the row simply lacks that column. For example, {"notes":""} adds nothing,
     * while {"notes":"x"} puts notes="x". Numbers are stored as their string form.
     */
    public static void putIfPresent(ContentValues values, String valueName, JSONObject obj,
                                    String key) {
        if (obj.isNull(key) == false && TextUtils.isEmpty(obj.optString(key)) == false) {
            values.put(valueName, obj.optString(key));
        }
    }

    /**
     * One delete call is made per key, each with a "key=?" selection on the given uri. A null
     * array does nothing and an empty array makes no calls; a key with no matching row just
     * deletes nothing.
     */
    public static void deleteByKeys(ContentResolver contentResolver, Uri uri,
                                    JSONArray deletedKeys) {
        if (deletedKeys == null) {
            return;
        }
        int numKeys = deletedKeys.length();
        for (int i = 0; i < numKeys; i++) {
            contentResolver.delete(uri, "key=?", new String[]{
                    deletedKeys.optString(i)
            });
        }
    }

    /**
     * Each insert method follows this pattern: return on a null array, build one ContentValues per
     * element, then make a single bulkInsert on the account's table URI. Columns filled with
     * optString or optBoolean are always written, as "" or false when the JSON lacks them, while
     * putIfPresent columns are left out when empty.
     */
    public static void insertCalendarSettings(
            ContentResolver contentResolver,
            GQAccount
                    account,
            JSONArray
                    calendarSettings) {
        if (calendarSettings == null) {
            return;
        }
        int numCalendarSettings = calendarSettings.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numCalendarSettings; i++) {
            JSONObject calendarSettingsObj = calendarSettings.optJSONObject(i);
            ContentValues calendarSettingsValues = new ContentValues();
            calendarSettingsValues.put("key", calendarSettingsObj.optString("key"));
            calendarSettingsValues.put("dateCreated", calendarSettingsObj.optString("dateCreated"));
            calendarSettingsValues.put("ancestorKey", calendarSettingsObj.optString("ancestorKey"));
            calendarSettingsValues.put("calendarIntegration",
                    calendarSettingsObj.optBoolean("calendarIntegration"));
            calendarSettingsValues
                    .put("defaultDateDuration", calendarSettingsObj.optString("defaultDateDuration"));
            calendarSettingsValues
                    .put("defaultTimeDuration", calendarSettingsObj.optString("defaultTimeDuration"));
            putIfPresent(calendarSettingsValues, "defaultReminderType", calendarSettingsObj,
                    "defaultReminderType");
            putIfPresent(calendarSettingsValues, "defaultReminderAmount", calendarSettingsObj,
                    "defaultReminderAmount");
            valuesList.add(calendarSettingsValues);
        }
        // The list always holds exactly one entry per array element, so toArray fills the sized
        // array with no slack; an empty input array still reaches bulkInsert, with zero rows.
        ContentValues[] a = valuesList.toArray(new ContentValues[numCalendarSettings]);
        contentResolver
                .bulkInsert(WelteMexProvider.setAccount(CalendarSettingsTable.CONTENT_URI, account),
                        a);
    }

    /**
     * completed defaults to false and dateCompleted to "" when absent; comment and tempKey are
     * only written when non-empty.
     */
    public static void insertAssignments(ContentResolver contentResolver, GQAccount account,
                                         JSONArray assignments) {
        if (assignments == null) {
            return;
        }
        int numAssignments = assignments.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numAssignments; i++) {
            JSONObject assignmentObj = assignments.optJSONObject(i);
            ContentValues assignmentValues = new ContentValues();
            assignmentValues.put("key", assignmentObj.optString("key"));
            assignmentValues.put("email", assignmentObj.optString("email"));
            assignmentValues.put("ownerAcctKey", assignmentObj.optString("ownerAcctKey"));
            assignmentValues.put("ownerEmail", assignmentObj.optString("ownerEmail"));
            assignmentValues.put("assigneeAcctKey", assignmentObj.optString("assigneeAcctKey"));
            assignmentValues.put("itemKey", assignmentObj.optString("itemKey"));
            putIfPresent(assignmentValues, "comment", assignmentObj, "comment");
            assignmentValues.put("completed", assignmentObj.optBoolean("completed"));
            assignmentValues.put("dateCompleted", assignmentObj.optString("dateCompleted"));
            putIfPresent(assignmentValues, "tempKey", assignmentObj, "tempKey");

            valuesList.add(assignmentValues);
        }

        ContentValues[] a = valuesList.toArray(new ContentValues[numAssignments]);
        contentResolver
                .bulkInsert(WelteMexProvider.setAccount(AssignmentTable.CONTENT_URI, account), a);
    }

    /**
     * The JSON "order" field is stored in the rowOrder column; a missing or non-numeric order
     * becomes 0 from optInt, so such categories sort as if first.
     */
    public static void insertCategories(ContentResolver contentResolver, GQAccount account,
                                        JSONArray inCategories) {
        if (inCategories == null) {
            return;
        }
        int numCategories = inCategories.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numCategories; i++) {
            JSONObject categoryObj = inCategories.optJSONObject(i);
            ContentValues categoryValues = new ContentValues();
            categoryValues.put("key", categoryObj.optString("key"));
            categoryValues.put("name", categoryObj.optString("name"));
            categoryValues.put("rowOrder", categoryObj.optInt("order"));
            putIfPresent(categoryValues, "tempKey", categoryObj, "tempKey");

            valuesList.add(categoryValues);
        }

        ContentValues a[] = valuesList.toArray(new ContentValues[numCategories]);
        contentResolver.bulkInsert(WelteMexProvider.setAccount(CategoryTable.CONTENT_URI, account),
                a);
    }

    /**
     * Each distinct author picture URL is rewritten and handed to the image downloader at most
     * once per batch, tracked in loadedProfileUrls. For example, three comments by one author with
     * the same URL give one download call, and all three rows store the rewritten URL.
     */
    public static void insertComments(Context context, ContentResolver contentResolver,
                                      GQAccount account,
                                      JSONArray inComments) {
        if (inComments == null) {
            return;
        }
        int numComments = inComments.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        ArrayList<String> loadedProfileUrls = new ArrayList<String>();
        for (int i = 0; i < numComments; i++) {
            JSONObject commentObj = inComments.optJSONObject(i);
            String profileUrl = commentObj.optString("authorPicUrl");
            if (!TextUtils.isEmpty(profileUrl)) {
                // Every "sz=50" substring is replaced with "sz=120", and the rewritten value is
                // both what gets downloaded and what is stored in authorPicUrl below.
                profileUrl = profileUrl.replace("sz=50", "sz=120");
                if (!loadedProfileUrls.contains(profileUrl)) {
                    loadedProfileUrls.add(profileUrl);
                    RemoteImageUtil.downloadProfileImageIfNecessary(context, profileUrl);
                }
            }
            ContentValues commentValues = new ContentValues();
            commentValues.put("key", commentObj.optString("key"));
            commentValues.put("itemKey", commentObj.optString("itemKey"));
            putIfPresent(commentValues, "teamKey", commentObj, "teamKey");
            commentValues.put("content", commentObj.optString("content"));
            commentValues.put("dateCreated", commentObj.optString("dateCreated"));
            commentValues.put("authorEmail", commentObj.optString("authorEmail"));
            commentValues.put("authorFirstName", commentObj.optString("authorFirstName"));
            commentValues.put("authorLastName", commentObj.optString("authorLastName"));
            // When the picture URL is empty this stores "", since profileUrl is only rewritten
            // when non-empty.
            commentValues.put("authorPicUrl", profileUrl);
            putIfPresent(commentValues, "tempKey", commentObj, "tempKey");
            valuesList.add(commentValues);
        }
        ContentValues a[] = valuesList.toArray(new ContentValues[numComments]);
        contentResolver.bulkInsert(WelteMexProvider.setAccount(CommentTable.CONTENT_URI, account),
                a);
    }

    /**
     * Account-team rows have no tempKey column; access is stored as a string and order again maps
     * to rowOrder.
     */
    public static void insertAccountTeams(ContentResolver contentResolver, GQAccount account,
                                          JSONArray inAccountTeams) {
        if (inAccountTeams == null) {
            return;
        }
        int numAccountTeams = inAccountTeams.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numAccountTeams; i++) {
            JSONObject accountTeamObj = inAccountTeams.optJSONObject(i);
            ContentValues accountTeamValues = new ContentValues();
            accountTeamValues.put("key", accountTeamObj.optString("key"));
            accountTeamValues.put("dateCreated", accountTeamObj.optString("dateCreated"));
            accountTeamValues.put("access", accountTeamObj.optString("access"));
            accountTeamValues.put("teamKey", accountTeamObj.optString("teamKey"));
            accountTeamValues.put("rowOrder", accountTeamObj.optInt("order"));

            valuesList.add(accountTeamValues);
        }

        ContentValues a[] = valuesList.toArray(new ContentValues[numAccountTeams]);
        contentResolver.bulkInsert(
                WelteMexProvider.setAccount(AccountTeamTable.CONTENT_URI, account), a);
    }

    /**
     * Item rows take accountKey from the account object, not from the JSON, so every row in the
     * batch carries the syncing account's key.
     */
    public static void insertItems(ContentResolver contentResolver, GQAccount account,
                                   JSONArray inItems) {
        if (inItems == null) {
            return;
        }
        int numItems = inItems.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numItems; i++) {
            JSONObject itemObj = inItems.optJSONObject(i);
            ContentValues itemValues = new ContentValues();
            itemValues.put("key", itemObj.optString("key"));
            itemValues.put("accountKey", account.key);
            itemValues.put("description", itemObj.optString("description"));
            itemValues.put("queueKey", itemObj.optString("queueKey"));
            putIfPresent(itemValues, "teamKey", itemObj, "teamKey");
            putIfPresent(itemValues, "notes", itemObj, "notes");
            itemValues.put("dueDate", itemObj.optString("dueDate"));
            itemValues.put("dueTime", itemObj.optBoolean("dueTime"));
            putIfPresent(itemValues, "reminderAmount", itemObj, "reminderAmount");
            putIfPresent(itemValues, "reminderType", itemObj, "reminderType");
            itemValues.put("dateCreated", itemObj.optString("dateCreated"));
            itemValues.put("completed", itemObj.optBoolean("completed"));
            itemValues.put("dateCompleted", itemObj.optString("dateCompleted"));
            putIfPresent(itemValues, "parentItemKey", itemObj, "parentItemKey");
            itemValues.put("owner", itemObj.optBoolean("owner"));
            itemValues.put("ownerAcctKey", itemObj.optString("ownerAcctKey"));
            itemValues.put("ownerEmail", itemObj.optString("ownerEmail"));
            // position and duration are stored as strings exactly as optString returns them, with
            // "" when absent.
            itemValues.put("position", itemObj.optString("position"));
            itemValues.put("duration", itemObj.optString("duration"));
            itemValues.put("crossed", itemObj.optBoolean("crossed"));
            putIfPresent(itemValues, "recurRule", itemObj, "recurRule");
            putIfPresent(itemValues, "attachments", itemObj, "attachments");
            itemValues.put("numComments", itemObj.optInt("numComments"));
            itemValues.put("restoreQueueKey", itemObj.optString("restoreQueueKey"));
            itemValues.put("restoreParentItemKey", itemObj.optString("restoreParentItemKey"));
            itemValues.put("trashed", itemObj.optBoolean("trashed"));
            itemValues.put("dateTrashed", itemObj.optString("dateTrashed"));
            itemValues.put("trashUnauthorized", itemObj.optBoolean("trashUnauthorized"));
            // The tag string is parsed into a list and sorted before it is stored as a JSON array
            // string, so the stored text is in sorted order whatever order the server sent; an
            // absent tags field is passed on as "".
            String tagString = itemObj.optString("tags");
            ArrayList<String> tagList = ModelUtils.tagStringToArrayList(tagString);
            ModelUtils.sortTags(tagList);
            itemValues.put("tags", new JSONArray(tagList).toString());
            putIfPresent(itemValues, "tempKey", itemObj, "tempKey");
            valuesList.add(itemValues);
        }

        ContentValues a[] = valuesList.toArray(new ContentValues[numItems]);
        contentResolver.bulkInsert(WelteMexProvider.setAccount(ItemTable.CONTENT_URI, account), a);
    }

    /**
     * Assignees store the assignee account key, email and filterName, each "" when absent, with
     * tempKey only when non-empty.
     */
    public static void insertAssignees(ContentResolver contentResolver, GQAccount account,
                                       JSONArray assignees) {
        if (assignees == null) {
            return;
        }
        int numAssignees = assignees.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numAssignees; i++) {
            JSONObject assigneeObj = assignees.optJSONObject(i);
            ContentValues assigneeValues = new ContentValues();
            assigneeValues.put("key", assigneeObj.optString("key"));
            assigneeValues.put("assigneeAcctKey", assigneeObj.optString("assigneeAcctKey"));
            assigneeValues.put("email", assigneeObj.optString("email"));
            assigneeValues.put("filterName", assigneeObj.optString("filterName"));
            putIfPresent(assigneeValues, "tempKey", assigneeObj, "tempKey");
            valuesList.add(assigneeValues);
        }

        ContentValues a[] = valuesList.toArray(new ContentValues[numAssignees]);
        contentResolver.bulkInsert(WelteMexProvider.setAccount(AssigneeTable.CONTENT_URI, account),
                a);
    }

    /**
     * Friendships store alias and order, mapped to rowOrder with 0 when absent.
     */
    public static void insertFriendships(ContentResolver contentResolver, GQAccount account,
                                         JSONArray inFriendships) {
        if (inFriendships == null) {
            return;
        }
        int numFriendships = inFriendships.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numFriendships; i++) {
            JSONObject friendshipObj = inFriendships.optJSONObject(i);
            ContentValues friendshipValues = new ContentValues();
            friendshipValues.put("key", friendshipObj.optString("key"));
            friendshipValues.put("alias", friendshipObj.optString("alias"));
            friendshipValues.put("rowOrder", friendshipObj.optInt("order"));
            putIfPresent(friendshipValues, "tempKey", friendshipObj, "tempKey");
            valuesList.add(friendshipValues);
        }

        ContentValues a[] = valuesList.toArray(new ContentValues[numFriendships]);
        contentResolver.bulkInsert(WelteMexProvider.setAccount(FriendshipTable.CONTENT_URI, account),
                a);
    }

    /**
     * Queues write teamKey, categoryKey, notes and tempKey only when non-empty, while inbox is
     * always written, false when absent.
     */
    public static void insertQueues(ContentResolver contentResolver, GQAccount account,
                                    JSONArray inQueues) {
        if (inQueues == null) {
            return;
        }
        int numQueues = inQueues.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numQueues; i++) {
            JSONObject queueObj = inQueues.optJSONObject(i);
            ContentValues queueValues = new ContentValues();
            queueValues.put("key", queueObj.optString("key"));
            queueValues.put("name", queueObj.optString("name"));
            queueValues.put("rowOrder", queueObj.optInt("order"));
            putIfPresent(queueValues, "teamKey", queueObj, "teamKey");
            putIfPresent(queueValues, "categoryKey", queueObj, "categoryKey");
            queueValues.put("className", queueObj.optString("className"));
            putIfPresent(queueValues, "notes", queueObj, "notes");
            queueValues.put("ownerAcctKey", queueObj.optString("ownerAcctKey"));
            queueValues.put("ownerEmail", queueObj.optString("ownerEmail"));
            queueValues.put("inbox", queueObj.optBoolean("inbox"));
            putIfPresent(queueValues, "tempKey", queueObj, "tempKey");
            valuesList.add(queueValues);
        }

        ContentValues a[] = valuesList.toArray(new ContentValues[numQueues]);
        contentResolver.bulkInsert(WelteMexProvider.setAccount(QueueTable.CONTENT_URI, account), a);
    }

    /**
     * Shared-queue rows link a friendship key to a queue key; collaboration defaults to false and
     * order maps to rowOrder.
     */
    public static void insertSharedQueues(ContentResolver contentResolver, GQAccount account,
                                          JSONArray inSharedQueues) {
        if (inSharedQueues == null) {
            return;
        }
        int numSharedQueues = inSharedQueues.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numSharedQueues; i++) {
            JSONObject sharedQueueObj = inSharedQueues.optJSONObject(i);
            ContentValues sharedQueueValues = new ContentValues();
            sharedQueueValues.put("key", sharedQueueObj.optString("key"));
            sharedQueueValues.put("friendshipKey", sharedQueueObj.optString("friendshipKey"));
            sharedQueueValues.put("queueKey", sharedQueueObj.optString("queueKey"));
            sharedQueueValues.put("collaboration", sharedQueueObj.optBoolean("collaboration"));
            sharedQueueValues.put("rowOrder", sharedQueueObj.optInt("order"));
            putIfPresent(sharedQueueValues, "tempKey", sharedQueueObj, "tempKey");

            valuesList.add(sharedQueueValues);
        }

        ContentValues a[] = valuesList.toArray(new ContentValues[numSharedQueues]);
        contentResolver
                .bulkInsert(WelteMexProvider.setAccount(SharedQueueTable.CONTENT_URI, account), a);
    }

    /**
     * Smart queues always write key, name, rowOrder and className; every other column, from notes
     * through tempKey, is written only when non-empty.
     */
    public static void insertSmartQueues(ContentResolver contentResolver, GQAccount account,
                                         JSONArray inSmartQueues) {
        if (inSmartQueues == null) {
            return;
        }
        int numSmartQueues = inSmartQueues.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numSmartQueues; i++) {
            JSONObject smartQueueObj = inSmartQueues.optJSONObject(i);
            ContentValues smartQueueValues = new ContentValues();
            smartQueueValues.put("key", smartQueueObj.optString("key"));
            smartQueueValues.put("name", smartQueueObj.optString("name"));
            smartQueueValues.put("rowOrder", smartQueueObj.optInt("order"));
            smartQueueValues.put("className", smartQueueObj.optString("className"));
            putIfPresent(smartQueueValues, "notes", smartQueueObj, "notes");
            putIfPresent(smartQueueValues, "tagJoinType", smartQueueObj, "tagJoinType");
            putIfPresent(smartQueueValues, "type", smartQueueObj, "type");
            putIfPresent(smartQueueValues, "filters", smartQueueObj, "filters");
            putIfPresent(smartQueueValues, "searchQuery", smartQueueObj, "searchQuery");
            putIfPresent(smartQueueValues, "defaultFilter", smartQueueObj, "defaultFilter");
            putIfPresent(smartQueueValues, "grouping", smartQueueObj, "grouping");
            putIfPresent(smartQueueValues, "sorting", smartQueueObj, "sorting");
            putIfPresent(smartQueueValues, "tempKey", smartQueueObj, "tempKey");

            valuesList.add(smartQueueValues);
        }

        ContentValues a[] = valuesList.toArray(new ContentValues[numSmartQueues]);
        contentResolver
                .bulkInsert(WelteMexProvider.setAccount(SmartQueueTable.CONTENT_URI, account), a);
    }

    /**
     * Each row stores both the raw name and an escapedName built from the same name by
     * UIUtils.escapeTag, so both columns come from one source value per sync.
     */
    public static void insertTags(Context context, ContentResolver contentResolver,
                                  GQAccount account, JSONArray inTags) {
        if (inTags == null) {
            return;
        }
        int numTags = inTags.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numTags; i++) {
            JSONObject tagObj = inTags.optJSONObject(i);
            ContentValues tagValues = new ContentValues();
            tagValues.put("key", tagObj.optString("key"));
            tagValues.put("name", tagObj.optString("name"));
            putIfPresent(tagValues, "teamKey", tagObj, "teamKey");
            putIfPresent(tagValues, "grouping", tagObj, "grouping");
            putIfPresent(tagValues, "sorting", tagObj, "sorting");
            tagValues.put("className", tagObj.optString("className"));
            putIfPresent(tagValues, "tempKey", tagObj, "tempKey");
            tagValues.put("escapedName", UIUtils.escapeTag(tagObj.optString("name")));
            valuesList.add(tagValues);
        }

        ContentValues a[] = valuesList.toArray(new ContentValues[numTags]);
        contentResolver.bulkInsert(WelteMexProvider.setAccount(TagTable.CONTENT_URI, account), a);
    }

    /**
     * Team rows carry tagsLocked as a boolean, false when absent, and no tempKey.
     */
    public static void insertTeams(ContentResolver contentResolver, GQAccount account,
                                   JSONArray inTeams) {
        if (inTeams == null) {
            return;
        }
        int numTeams = inTeams.length();
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < numTeams; i++) {
            JSONObject teamObj = inTeams.optJSONObject(i);
            ContentValues teamValues = new ContentValues();
            teamValues.put("key", teamObj.optString("key"));
            teamValues.put("dateCreated", teamObj.optString("dateCreated"));
            teamValues.put("name", teamObj.optString("name"));
            teamValues.put("ownerAcctKey", teamObj.optString("ownerAcctKey"));
            teamValues.put("tagsLocked", teamObj.optBoolean("tagsLocked"));

            valuesList.add(teamValues);
        }

        ContentValues a[] = valuesList.toArray(new ContentValues[numTeams]);
        contentResolver.bulkInsert(WelteMexProvider.setAccount(TeamTable.CONTENT_URI, account), a);
    }

    /**
     * The batch size and version are fixed in the string, and ustamp is the last value saved by
     * processResponse. activateTeams=true is appended only while the account's teamsActivated flag
     * is false; a true flag leaves it off.
     */
    public static String getSyncDownloadURL(GQAccount account) {
        String url = "https://www.tasksync.example/native/sync/download?authKey=" + account.authKey
                + "&api=android"
                + "&batchSize=1000&version=4&action=syncAccount&ustamp=" + account.ustamp;
        if (!account.teamsActivated) {
            url += "&activateTeams=true";
        }
        return url;
    }

    /**
     * On a non-final page the four paging values are appended after the base download URL, each as
     * "" when the response lacks it. For example, a response with cursor "c1" and no secondCursor
     * gives "...&cursor=c1&secondCursor=&queryType=...&newUstamp=...".
     */
    public static String getNextURL(GQAccount account, JSONObject responseObject) {
        String nextUrl = "";
        if (TextUtils.equals(responseObject.optString("result"), "finished")) {
            nextUrl = "";
        } else {
            String nextCursor = responseObject.optString("cursor");
            String nextSecondCursor = responseObject.optString("secondCursor");
            final String queryType = responseObject.optString("queryType");
            final String newUstamp = responseObject.optString("newUstamp");
            nextUrl = getSyncDownloadURL(account) + "&cursor=" + nextCursor + "&secondCursor="
                    + nextSecondCursor + "&queryType=" + queryType + "&newUstamp="
                    + newUstamp;
        }

        return nextUrl;
    }

    /**
     * A null account gives an empty string; unlike the download URL, this one carries no ustamp or
     * team parameter.
     */
    public static String getSyncUploadURL(final GQAccount account) {
        if (account == null) {
            return "";
        }
        return "https://www.tasksync.example/native/sync/upload?authKey=" + account.authKey
                + "&api=android&version=4&action=postChanges";
    }

    /**
     * Tapping the notification opens the help page in a view activity through an immutable
     * PendingIntent with request code 0; the message is the resource text, a space, then the
     * account email.
     */
    public static void showMaxFailuresNotification(Context context, String accountEmail) {
        final String url = "https://www.tasksync.example/help/android#reset";

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PendingIntent pI = PendingIntent
                .getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

        String title = context.getText(R.string.notification_max_failures_title).toString();
        String msg = context.getText(R.string.notification_max_failures_msg) + " " + accountEmail;

        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification2022)
                .setTicker(context.getText(R.string.notification_max_failures_title))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pI);

        // The id is fixed at 200, so repeated calls, even for different accounts, replace a single
        // notification instead of stacking new ones.
        mNM.notify(200, mBuilder.build());
    }

    /**
     * Each of the three download methods builds one Bundle holding the endpoint URL and a
     * serialized list of action and authKey pairs, then hands it to a new PostTask bound to the
     * activity; they differ only in action name and endpoint.
     */
    public static void downloadAccountTrashedItems(final Activity activity, GQAccount account) {
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<>("action", "syncTrashedItems"));
        params.add(new Pair<>("authKey", account.authKey));
        Bundle[] paramBundles = new Bundle[1];
        paramBundles[0] = new Bundle();
        paramBundles[0].putString("url", "https://www.tasksync.example/trashtools");
        paramBundles[0].putSerializable("params", params);
        new PostTask(activity).execute(paramBundles);
    }

    /**
     * Same request shape as the trashed-items download, with the syncComments action and the
     * comments endpoint.
     */
    public static void downloadAccountComments(final Activity activity, GQAccount account) {
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<>("action", "syncComments"));
        params.add(new Pair<>("authKey", account.authKey));
        Bundle[] paramBundles = new Bundle[1];
        paramBundles[0] = new Bundle();
        paramBundles[0].putString("url", "https://www.tasksync.example/comments/tools");
        paramBundles[0].putSerializable("params", params);
        new PostTask(activity).execute(paramBundles);
    }

    /**
     * Same request shape again, with the syncAttachments action and the attachments endpoint.
     */
    public static void downloadAccountAttachments(final Activity activity, GQAccount account) {
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<>("action", "syncAttachments"));
        params.add(new Pair<>("authKey", account.authKey));
        Bundle[] paramBundles = new Bundle[1];
        paramBundles[0] = new Bundle();
        paramBundles[0].putString("url", "https://www.tasksync.example/drive/tools");
        paramBundles[0].putSerializable("params", params);
        new PostTask(activity).execute(paramBundles);
    }
}
