package com.weltemex.android.app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.weltemex.android.app.ItemListFragment;
import com.weltemex.android.app.data.AccountTeamTable;
import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.ItemView;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.QueueView;
import com.weltemex.android.app.data.SharedQueueTable;
import com.weltemex.android.app.data.SharedQueueView;
import com.weltemex.android.app.data.SmartQueueTable;
import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.data.TeamTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAccountTeam;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.models.GQFilter;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQOwner;
import com.weltemex.android.app.models.GQQueue;
import com.weltemex.android.app.models.GQRecurRule;
import com.weltemex.android.app.models.GQSharedQueue;
import com.weltemex.android.app.models.GQSmartQueue;
import com.weltemex.android.app.models.GQTeam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ModelUtils holds the app's static model rules: UTC times, temporary keys, item positions, the
 * quick-add parser, and the look-ups and writes on the provider's tables and views that the
 * screens and tasks share.
 */
public class ModelUtils {
    public static final String LOG_TAG = LogUtils.makeLogTag(ModelUtils.class);

    /**
     * Every local key starts with this prefix until the server's download replaces the row with
     * its own key. Server keys must not start with it.
     */
    public static final String TEMP_KEY_PREFIX = "temp-";

    /**
     * Position strings sort as text. A missing character of the lower neighbour counts as this
     * value (below every printable character), and no upper neighbour counts as the value above
     * '~', so every new position is made of printable ASCII.
     */
    public static final int POSITION_LOW = ' ';
    public static final int POSITION_HIGH = '~' + 1;

    // columns read into a GQItem, in this order, by itemFromCursor
    private static final String[] ITEM_COLUMNS = {
            ItemTable.COLUMN_ID,                // 0
            ItemTable.COLUMN_KEY,               // 1
            ItemTable.COLUMN_ACCOUNT_KEY,       // 2
            ItemTable.COLUMN_QUEUE_KEY,         // 3
            ItemTable.COLUMN_TEAM_KEY,          // 4
            ItemTable.COLUMN_DESCRIPTION,       // 5
            ItemTable.COLUMN_NOTES,             // 6
            ItemTable.COLUMN_DUE_DATE,          // 7
            ItemTable.COLUMN_DUE_TIME,          // 8
            ItemTable.COLUMN_REMINDER_AMOUNT,   // 9
            ItemTable.COLUMN_REMINDER_TYPE,     // 10
            ItemTable.COLUMN_DATE_CREATED,      // 11
            ItemTable.COLUMN_COMPLETED,         // 12
            ItemTable.COLUMN_DATE_COMPLETED,    // 13
            ItemTable.COLUMN_PARENT_ITEM_KEY,   // 14
            ItemTable.COLUMN_OWNER,             // 15
            ItemTable.COLUMN_OWNER_ACCT_KEY,    // 16
            ItemTable.COLUMN_OWNER_EMAIL,       // 17
            ItemTable.COLUMN_POSITION,          // 18
            ItemTable.COLUMN_DURATION,          // 19
            ItemTable.COLUMN_CROSSED,           // 20
            ItemTable.COLUMN_TAGS,              // 21
            ItemTable.COLUMN_RECUR_RULE,        // 22
            ItemTable.COLUMN_ATTACHMENTS,       // 23
            ItemTable.COLUMN_NUM_COMMENTS,      // 24
            ItemTable.COLUMN_RESTORE_QUEUE_KEY, // 25
            ItemTable.COLUMN_RESTORE_PARENT_ITEM_KEY, // 26
            ItemTable.COLUMN_TRASHED,           // 27
            ItemTable.COLUMN_DATE_TRASHED,      // 28
    };

    // columns read into a GQQueue, in this order, by queueFromCursor
    private static final String[] QUEUE_COLUMNS = {
            QueueView.QUEUE_COLUMN_ID,          // 0
            QueueView.QUEUE_COLUMN_KEY,         // 1
            QueueView.QUEUE_COLUMN_TEAM_KEY,    // 2
            QueueView.QUEUE_COLUMN_NAME,        // 3
            QueueView.QUEUE_COLUMN_CLASS_NAME,  // 4
            QueueView.CATEGORY_COLUMN_KEY,      // 5
            QueueView.QUEUE_COLUMN_INBOX,       // 6
            QueueView.QUEUE_COLUMN_ROW_ORDER,   // 7
            QueueView.QUEUE_COLUMN_NOTES,       // 8
            QueueView.COLUMN_NUM_OPEN,          // 9
    };

    // ----- times

    /**
     * The current UTC time as "yyyy-MM-dd HH:mm:ss", the form the server sends for dateCreated
     * and dateCompleted.
     */
    public static String getUTCNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The current UTC time with milliseconds, "yyyy-MM-dd HH:mm:ss.SSS", which SQLite's
     * datetime() still reads (dateTrashed is grouped through it in ItemView).
     */
    public static String getUTCNowWithMillis() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The current time in whole seconds since the epoch, the unit of GQAccount.expiration and
     * of the change table's createdStamp.
     */
    public static long getUTCNowStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Turns a smart queue date filter value, a number of days from today ("0" today, "-1"
     * yesterday, "7" a week ahead), into the start of that local day in the due date database
     * format, ready to compare with item_dueDate as text.
     */
    public static String getQueryDate(GQAccount account, String value) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(value.trim()));
        return UIUtils.getDueDateDatabaseFormat().format(day.getTime());
    }

    // ----- keys

    /**
     * A new local key for a row created on this device. The row carries it as key and tempKey
     * until the server echoes the tempKey with the real key.
     */
    public static String getTempKey(Context context) {
        return TEMP_KEY_PREFIX + UUID.randomUUID().toString();
    }

    public static boolean isTempKey(String key) {
        return key != null && key.startsWith(TEMP_KEY_PREFIX);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    // ----- positions

    /**
     * Returns a position that sorts as text after prev and before next. An empty prev means the
     * top of the list and an empty next the bottom, so ("", "") gives a first position, ("", a) one
     * above a and (a, "") one below a. A next that does not sort after prev is treated as empty.
     * Example: ("a", "b") gives "aO", ("a", "c") gives "b".
     */
    public static String getPosition(String prev, String next) {
        if (prev == null) {
            prev = "";
        }
        if (TextUtils.isEmpty(next) || next.compareTo(prev) <= 0) {
            next = null;
        }

        StringBuilder position = new StringBuilder();
        for (int i = 0; ; i++) {
            int low = i < prev.length() ? prev.charAt(i) : POSITION_LOW;
            int high = (next != null && i < next.length()) ? next.charAt(i) : POSITION_HIGH;
            // room for a character strictly between the two: done
            if (high - low > 1) {
                position.append((char) ((low + high) / 2));
                return position.toString();
            }
            // keep prev's character; once it is below next's, next no longer limits the rest
            position.append((char) low);
            if (high != low) {
                next = null;
            }
        }
    }

    /**
     * Works out where a new or reopened open item goes among the open items directly under a
     * queue (parentType 2) or an item (parentType 1): above the first one when the account inserts
     * at the top, below the last one otherwise. The returned GQItem carries that new position in
     * its position field.
     */
    public static GQItem getInsertPosition(ContentResolver cr, GQAccount account,
                                           String parentKey, int parentType) {
        String selection;
        if (parentType == 2) {
            selection = "queueKey=? AND parentItemKey IS NULL";
        } else {
            selection = "parentItemKey=?";
        }
        selection += " AND completed=0 AND trashed=0";
        // the neighbour is the first item for the top, the last one for the bottom
        String sortOrder = account.settings_insertTop ? "position ASC" : "position DESC";

        Cursor c = cr.query(ItemTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter(WelteMexProvider.PARAM_LIMIT, "1").build(),
                new String[]{ItemTable.COLUMN_POSITION}, selection, new String[]{parentKey},
                sortOrder);
        String neighbourPosition = "";
        if (c.moveToFirst() && !c.isNull(0)) {
            neighbourPosition = c.getString(0);
        }
        c.close();

        GQItem insertItem = new GQItem();
        if (account.settings_insertTop) {
            insertItem.position = getPosition("", neighbourPosition);
        } else {
            insertItem.position = getPosition(neighbourPosition, "");
        }
        return insertItem;
    }

    /**
     * The open sibling that follows item in its list (same parent item, or the queue's top level),
     * or null when item is the last one.
     */
    public static GQItem getNextItem(ContentResolver cr, GQItem item) {
        String selection;
        String[] args;
        if (item.parentItemKey == null) {
            selection = "queueKey=? AND parentItemKey IS NULL";
            args = new String[]{item.queueKey, item.position};
        } else {
            selection = "parentItemKey=?";
            args = new String[]{item.parentItemKey, item.position};
        }
        selection += " AND completed=0 AND trashed=0 AND position>?";

        Cursor c = cr.query(ItemTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter(WelteMexProvider.PARAM_LIMIT, "1").build(),
                ITEM_COLUMNS, selection, args, "position ASC");
        GQItem next = c.moveToFirst() ? itemFromCursor(c) : null;
        c.close();
        return next;
    }

    public static int getCategoryInsertRowOrder(ContentResolver cr, String categoryKey) {
        return getQueueInsertRowOrder(cr, "categoryKey=?", categoryKey);
    }

    public static int getTeamInsertRowOrder(ContentResolver cr, String teamKey) {
        return getQueueInsertRowOrder(cr, "teamKey=?", teamKey);
    }

    /**
     * One more than the highest rowOrder of the queues the selection picks, or 1 when there are
     * none.
     */
    private static int getQueueInsertRowOrder(ContentResolver cr, String selection, String key) {
        int rowOrder = 1;
        Cursor c = cr.query(QueueTable.CONTENT_URI, new String[]{"MAX(rowOrder)"}, selection,
                new String[]{key}, null);
        if (c.moveToFirst()) {
            rowOrder = 1 + c.getInt(0);
        }
        c.close();
        return rowOrder;
    }

    // ----- quick add

    /**
     * Parses quick-add text into a new item. Words starting with a marker are taken out of the
     * description:
     * #tag adds a tag;
     * @name@example.com assigns the item to that e-mail address;
     * *queue puts the item in the queue of that name (case ignored; a team queue of teamKey when
     * teamKey is given, else a queue without team); an unknown name stays in the text;
     * ^today, ^tomorrow, ^monday (the next such day, today included; three letters are enough)
     * or ^2024-05-31 sets the due date, and ^5pm, ^5:30pm or ^17:30 the due time (today when no
     * date is given).
     * With quick add disabled for the account the whole text is the description. The item has
     * no queue (queueKey null) unless one was named.
     */
    public static GQItem parseQuickAdd(GQAccount account, String teamKey, String input,
                                       Context context) {
        GQItem item = new GQItem();
        ArrayList<String> tags = new ArrayList<String>();
        input = input == null ? "" : input.trim();

        if (account.settings_quickAddDisabled) {
            item.description = input;
            item.tags = new JSONArray(tags).toString();
            return item;
        }

        ArrayList<String> words = new ArrayList<String>();
        Calendar due = null;
        boolean dueTime = false;

        for (String word : input.split("\\s+")) {
            String value = word.length() > 1 ? word.substring(1) : "";
            if (word.startsWith("#") && value.length() > 0) {
                if (!tags.contains(value)) {
                    tags.add(value);
                }
            } else if (word.startsWith("@") && isValidEmail(value)) {
                if (item.assignList == null) {
                    item.assignList = new ArrayList<String>();
                }
                item.assignList.add(value);
            } else if (word.startsWith("*") && value.length() > 0
                    && findQueueByName(context.getContentResolver(), value, teamKey, item)) {
                // findQueueByName has set the queue
            } else if (word.startsWith("^") && parseQuickAddTime(value) != null) {
                int[] time = parseQuickAddTime(value);
                if (due == null) {
                    due = Calendar.getInstance();
                }
                due.set(Calendar.HOUR_OF_DAY, time[0]);
                due.set(Calendar.MINUTE, time[1]);
                dueTime = true;
            } else if (word.startsWith("^") && parseQuickAddDate(value) != null) {
                Calendar date = parseQuickAddDate(value);
                if (due == null) {
                    due = date;
                } else {
                    due.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                            date.get(Calendar.DAY_OF_MONTH));
                }
            } else if (word.length() > 0) {
                words.add(word);
            }
        }

        item.description = TextUtils.join(" ", words);
        sortTags(tags);
        item.tags = new JSONArray(tags).toString();
        if (due != null) {
            if (!dueTime) {
                due.set(Calendar.HOUR_OF_DAY, 0);
                due.set(Calendar.MINUTE, 0);
            }
            due.set(Calendar.SECOND, 0);
            item.dueDate = UIUtils.getDueDateDatabaseFormat().format(due.getTime());
            item.dueTime = dueTime;
            // The duration a new dated task gets in the editor: the calendar defaults, else the
            // editor's own (EditItemActivity.defaultTimeDuration and defaultDateDuration).
            CalendarConfigManager calendarConfig = new CalendarConfigManager();
            calendarConfig.reload(context);
            String duration = dueTime ? calendarConfig.getDefaultTimeDuration(account, teamKey)
                    : calendarConfig.getDefaultDateDuraton(account, teamKey);
            item.duration = duration != null ? duration : dueTime ? "60" : "1440";
        }
        return item;
    }

    /**
     * Puts item in the queue named name (case ignored) among teamKey's queues, or among the
     * queues without a team when teamKey is null. Returns false when there is no such queue.
     */
    private static boolean findQueueByName(ContentResolver cr, String name, String teamKey,
                                           GQItem item) {
        String selection = "name=? COLLATE NOCASE AND ";
        String[] args;
        if (teamKey == null) {
            selection += "teamKey IS NULL";
            args = new String[]{name};
        } else {
            selection += "teamKey=?";
            args = new String[]{name, teamKey};
        }
        Cursor c = cr.query(QueueTable.CONTENT_URI,
                new String[]{QueueTable.COLUMN_KEY, QueueTable.COLUMN_TEAM_KEY}, selection, args,
                null);
        boolean found = c.moveToFirst();
        if (found) {
            item.queueKey = c.getString(0);
            item.teamKey = c.getString(1);
            item.parentItemKey = null;
        }
        c.close();
        return found;
    }

    /**
     * Reads "5pm", "5:30pm", "12am" or "17:30" as {hour, minute}, or null.
     */
    private static int[] parseQuickAddTime(String value) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(value);
        // a bare number is not a time: it needs am/pm or minutes
        if (!m.matches() || (m.group(2) == null && m.group(3) == null)) {
            return null;
        }
        int hour = Integer.parseInt(m.group(1));
        int minute = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        if (m.group(3) != null) {
            if (hour < 1 || hour > 12) {
                return null;
            }
            hour = hour % 12 + (m.group(3).equalsIgnoreCase("pm") ? 12 : 0);
        }
        if (hour > 23 || minute > 59) {
            return null;
        }
        return new int[]{hour, minute};
    }

    /**
     * Reads "today", "tomorrow", a weekday name (or its first three letters or more) or
     * "yyyy-MM-dd" as a local day, or null.
     */
    private static Calendar parseQuickAddDate(String value) {
        String word = value.toLowerCase(Locale.US);
        Calendar day = Calendar.getInstance();
        if (word.equals("today")) {
            return day;
        }
        if (word.equals("tomorrow")) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            return day;
        }
        String[] weekdays = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday",
                "saturday"};
        for (int i = 0; i < weekdays.length; i++) {
            if (word.length() >= 3 && weekdays[i].startsWith(word)) {
                // Calendar.SUNDAY is 1
                int ahead = (i + 1 - day.get(Calendar.DAY_OF_WEEK) + 7) % 7;
                day.add(Calendar.DAY_OF_MONTH, ahead);
                return day;
            }
        }
        if (word.matches("\\d{4}-\\d{2}-\\d{2}")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            try {
                day.setTime(format.parse(word));
                return day;
            } catch (java.text.ParseException e) {
                return null;
            }
        }
        return null;
    }

    // ----- look-ups

    /**
     * The account's inbox queue with its count of open top-level items, or null.
     */
    public static GQQueue getInbox(ContentResolver cr, GQAccount account) {
        return queryQueue(cr, WelteMexProvider.setAccount(QueueView.CONTENT_URI, account),
                QueueView.QUEUE_COLUMN_INBOX + "=1 AND " + QueueView.QUEUE_COLUMN_OWNER_ACCT_KEY + "=?",
                new String[]{account.key});
    }

    /**
     * The queue with this key (or temp key), or null.
     */
    public static GQQueue getQueue(ContentResolver cr, String key) {
        if (key == null) {
            return null;
        }
        return queryQueue(cr, QueueView.CONTENT_URI, QueueView.QUEUE_COLUMN_KEY + "=? OR "
                + QueueView.QUEUE_COLUMN_TEMP_KEY + "=?", new String[]{key, key});
    }

    private static GQQueue queryQueue(ContentResolver cr, Uri uri, String selection,
                                      String[] args) {
        GQQueue queue = null;
        Cursor c = cr.query(uri, QUEUE_COLUMNS, selection, args, null);
        if (c.moveToFirst()) {
            queue = new GQQueue();
            queue.id = c.getInt(0);
            queue.key = c.getString(1);
            queue.teamKey = c.getString(2);
            queue.name = c.getString(3);
            queue.className = c.getString(4);
            queue.categoryKey = c.getString(5);
            queue.inbox = c.getInt(6) != 0;
            queue.rowOrder = c.getInt(7);
            queue.notes = c.getString(8);
            queue.numOpen = c.getInt(9);
        }
        c.close();
        return queue;
    }

    /**
     * The account's assignments smart queue, with numOpen set to the number of open items
     * assigned to the account, or null.
     */
    public static GQSmartQueue getAssignmentsQueue(ContentResolver cr, GQAccount account) {
        GQSmartQueue smartQueue = querySmartQueue(cr, account, SmartQueueTable.COLUMN_TYPE + "=?",
                SmartQueueTable.TYPE_ASSIGNMENTS);
        if (smartQueue != null) {
            Bundle selection = getSourceSelectionAndArgs(cr, account, "Assignments",
                    smartQueue.key, null, 0, null);
            Cursor c = cr.query(WelteMexProvider.setAccount(ItemView.CONTENT_URI, account),
                    new String[]{ItemView.ITEM_COLUMN_KEY}, selection.getString("selection"),
                    selection.getStringArray("queryArgs"), null);
            smartQueue.numOpen = c.getCount();
            c.close();
        }
        return smartQueue;
    }

    private static GQSmartQueue querySmartQueue(ContentResolver cr, GQAccount account,
                                                String selection, String arg) {
        GQSmartQueue smartQueue = null;
        Cursor c = cr.query(WelteMexProvider.setAccount(SmartQueueTable.CONTENT_URI, account),
                ItemListFragment.SmartContainerQuery.PROJECTION, selection, new String[]{arg}, null);
        if (c.moveToFirst()) {
            smartQueue = ItemListFragment.smartQueueFromRow(c);
        }
        c.close();
        return smartQueue;
    }

    /**
     * The item with this key (or temp key), or null, also for a null key.
     */
    public static GQItem getItem(ContentResolver cr, String key) {
        if (key == null) {
            return null;
        }
        Cursor c = cr.query(ItemTable.CONTENT_URI, ITEM_COLUMNS, "key=? OR tempKey=?",
                new String[]{key, key}, null);
        GQItem item = c.moveToFirst() ? itemFromCursor(c) : null;
        c.close();
        return item;
    }

    private static GQItem itemFromCursor(Cursor c) {
        GQItem item = new GQItem();
        item.id = c.getInt(0);
        item.key = c.getString(1);
        item.accountKey = c.getString(2);
        item.queueKey = c.getString(3);
        item.teamKey = c.getString(4);
        item.description = c.getString(5);
        item.notes = c.getString(6);
        item.dueDate = c.getString(7);
        item.dueTime = c.getInt(8) != 0;
        item.reminderAmount = c.getString(9);
        item.reminderType = c.getString(10);
        item.dateCreated = c.getString(11);
        item.completed = c.getInt(12) != 0;
        item.dateCompleted = c.getString(13);
        item.parentItemKey = c.getString(14);
        item.owner = c.getInt(15) != 0;
        item.ownerAcctKey = c.getString(16);
        item.ownerEmail = c.getString(17);
        item.position = c.getString(18);
        item.duration = c.getString(19);
        item.crossed = c.getInt(20) != 0;
        item.tags = c.getString(21);
        if (!TextUtils.isEmpty(c.getString(22))) {
            item.recurRule = GQModel.fromJsonString(c.getString(22), GQRecurRule.class);
        }
        if (!TextUtils.isEmpty(c.getString(23))) {
            item.attachments = GQAttachment.listFromJsonString(c.getString(23));
        }
        item.numComments = c.getInt(24);
        item.restoreQueueKey = c.getString(25);
        item.restoreParentItemKey = c.getString(26);
        item.trashed = c.getInt(27) != 0;
        item.dateTrashed = c.getString(28);
        return item;
    }

    /**
     * The ancestors of an item, the top-level one first and its direct parent last; empty for a
     * top-level item.
     */
    public static ArrayList<GQItem> getAllParents(ContentResolver cr, String itemKey) {
        ArrayList<GQItem> parents = new ArrayList<GQItem>();
        GQItem item = getItem(cr, itemKey);
        GQItem parent = item == null ? null : getItem(cr, item.parentItemKey);
        while (parent != null) {
            parents.add(0, parent);
            parent = getItem(cr, parent.parentItemKey);
        }
        return parents;
    }

    /**
     * The shared-queue entry through which queueKey is shared with this account, with the
     * friendship's key and alias, or null when the queue is not shared with it.
     */
    public static GQSharedQueue getSharedQueue(ContentResolver cr, String queueKey) {
        GQSharedQueue sharedQueue = null;
        Cursor c = cr.query(SharedQueueView.CONTENT_URI, new String[]{
                SharedQueueView.SHARED_QUEUE_COLUMN_ID,
                SharedQueueView.SHARED_QUEUE_COLUMN_KEY,
                SharedQueueView.QUEUE_COLUMN_KEY,
                SharedQueueView.QUEUE_COLUMN_NAME,
                SharedQueueView.QUEUE_COLUMN_NOTES,
                SharedQueueView.QUEUE_COLUMN_CLASS_NAME,
                SharedQueueView.FRIENDSHIP_COLUMN_KEY,
                SharedQueueView.FRIENDSHIP_COLUMN_ALIAS,
                SharedQueueView.SHARED_QUEUE_COLUMN_ROW_ORDER,
                SharedQueueView.SHARED_QUEUE_COLUMN_COLLABORATION,
        }, SharedQueueView.QUEUE_COLUMN_KEY + "=?", new String[]{queueKey}, null);
        if (c.moveToFirst()) {
            sharedQueue = new GQSharedQueue();
            sharedQueue.id = c.getInt(0);
            sharedQueue.key = c.getString(1);
            sharedQueue.queueKey = c.getString(2);
            sharedQueue.queueName = c.getString(3);
            sharedQueue.queueNotes = c.getString(4);
            sharedQueue.queueClassName = c.getString(5);
            sharedQueue.friendshipKey = c.getString(6);
            sharedQueue.friendshipAlias = c.getString(7);
            sharedQueue.rowOrder = c.getInt(8);
            sharedQueue.collaboration = c.getInt(9);
        }
        c.close();
        return sharedQueue;
    }

    public static GQTeam getTeam(ContentResolver cr, String teamKey) {
        GQTeam team = null;
        Cursor c = cr.query(TeamTable.CONTENT_URI, new String[]{
                TeamTable.COLUMN_ID,
                TeamTable.COLUMN_KEY,
                TeamTable.COLUMN_NAME,
                TeamTable.COLUMN_DATE_CREATED,
                TeamTable.COLUMN_OWNER_ACCT_KEY,
                TeamTable.COLUMN_TAGS_LOCKED,
                "(SELECT COUNT(*) FROM queue WHERE queue.teamKey = team.key)",
        }, TeamTable.COLUMN_KEY + "=?", new String[]{teamKey}, null);
        if (c.moveToFirst()) {
            team = new GQTeam();
            team.id = c.getInt(0);
            team.key = c.getString(1);
            team.name = c.getString(2);
            team.dateCreated = c.getString(3);
            team.ownerAcctKey = c.getString(4);
            team.tagsLocked = c.getInt(5) != 0;
            team.numQueues = c.getInt(6);
        }
        c.close();
        return team;
    }

    /**
     * This account's membership of the team (its access role), or null when it has none.
     */
    public static GQAccountTeam getAccountTeam(ContentResolver cr, String teamKey) {
        GQAccountTeam accountTeam = null;
        Cursor c = cr.query(AccountTeamTable.CONTENT_URI, new String[]{
                AccountTeamTable.COLUMN_ID,
                AccountTeamTable.COLUMN_KEY,
                AccountTeamTable.COLUMN_TEAM_KEY,
                AccountTeamTable.COLUMN_ROW_ORDER,
                AccountTeamTable.COLUMN_DATE_CREATED,
                AccountTeamTable.COLUMN_ACCESS,
        }, AccountTeamTable.COLUMN_TEAM_KEY + "=?", new String[]{teamKey}, null);
        if (c.moveToFirst()) {
            accountTeam = new GQAccountTeam();
            accountTeam.id = c.getInt(0);
            accountTeam.key = c.getString(1);
            accountTeam.teamKey = c.getString(2);
            accountTeam.rowOrder = c.getInt(3);
            accountTeam.dateCreated = c.getString(4);
            accountTeam.access = c.getString(5);
        }
        c.close();
        return accountTeam;
    }

    /**
     * Whether the friend who shares this shared queue lets the account edit in it.
     */
    public static boolean isCollaborationAllowed(ContentResolver cr, String sharedQueueKey,
                                                 GQAccount account) {
        boolean allowed = false;
        Cursor c = cr.query(WelteMexProvider.setAccount(SharedQueueTable.CONTENT_URI, account),
                new String[]{SharedQueueTable.COLUMN_COLLABORATION},
                SharedQueueTable.COLUMN_KEY + "=?", new String[]{sharedQueueKey}, null);
        if (c.moveToFirst()) {
            allowed = c.getInt(0) != 0;
        }
        c.close();
        return allowed;
    }

    /**
     * The owner of a queue, or null when the queue is unknown.
     */
    public static GQOwner getQueueOwner(ContentResolver cr, String queueKey) {
        return queryOwner(cr, QueueTable.CONTENT_URI, queueKey);
    }

    /**
     * The owner of an item, or null when the item is unknown.
     */
    public static GQOwner getItemOwner(ContentResolver cr, String itemKey) {
        return queryOwner(cr, ItemTable.CONTENT_URI, itemKey);
    }

    private static GQOwner queryOwner(ContentResolver cr, Uri uri, String key) {
        GQOwner owner = null;
        // queue and item name their owner columns alike
        Cursor c = cr.query(uri, new String[]{"ownerAcctKey", "ownerEmail"},
                "key=? OR tempKey=?", new String[]{key, key}, null);
        if (c.moveToFirst()) {
            owner = new GQOwner(c.getString(0), c.getString(1));
        }
        c.close();
        return owner;
    }

    /**
     * The e-mail addresses an item is assigned to.
     */
    public static ArrayList<String> getItemAssignList(ContentResolver cr, String itemKey) {
        ArrayList<String> emails = new ArrayList<String>();
        Cursor c = cr.query(AssignmentTable.CONTENT_URI,
                new String[]{AssignmentTable.COLUMN_EMAIL}, AssignmentTable.COLUMN_ITEM_KEY + "=?",
                new String[]{itemKey}, AssignmentTable.COLUMN_EMAIL + " ASC");
        while (c.moveToNext()) {
            emails.add(c.getString(0));
        }
        c.close();
        return emails;
    }

    /**
     * The keys (column 0) of the direct subitems of an item that is not trashed: mode 1 the open
     * ones, mode 2 the crossed ones, mode 3 the completed ones. The caller closes the cursor.
     */
    public static Cursor getSubItemKeys(ContentResolver cr, String key, int mode) {
        String selection = "parentItemKey=? AND trashed=0";
        if (mode == 1) {
            selection += " AND completed=0";
        } else if (mode == 2) {
            selection += " AND crossed=1";
        } else if (mode == 3) {
            selection += " AND completed=1";
        }
        return cr.query(ItemTable.CONTENT_URI, new String[]{ItemTable.COLUMN_KEY}, selection,
                new String[]{key}, ItemTable.COLUMN_POSITION + " ASC");
    }

    /**
     * The keys of every descendant of an item (children, their children, ...), each as an SQL
     * string literal (DatabaseUtils.sqlEscapeString), since callers join the list into an
     * "key IN ( ... )" clause (DeleteItemTask) or hand it to trashSubtasks.
     */
    public static ArrayList<String> getAllSubtaskKeys(ContentResolver cr, String itemKey) {
        ArrayList<String> keys = new ArrayList<String>();
        for (String key : getDescendantKeys(cr, itemKey)) {
            keys.add(DatabaseUtils.sqlEscapeString(key));
        }
        return keys;
    }

    private static ArrayList<String> getDescendantKeys(ContentResolver cr, String itemKey) {
        ArrayList<String> keys = new ArrayList<String>();
        // the list grows while it is walked, so the grandchildren are visited too
        for (int i = -1; i < keys.size(); i++) {
            Cursor c = cr.query(ItemTable.CONTENT_URI, new String[]{ItemTable.COLUMN_KEY},
                    "parentItemKey=?", new String[]{i < 0 ? itemKey : keys.get(i)}, null);
            while (c.moveToNext()) {
                keys.add(c.getString(0));
            }
            c.close();
        }
        return keys;
    }

    /**
     * The keys of the crossed-out, not yet completed items of a queue.
     */
    public static ArrayList<String> getCrossedItemKeys(ContentResolver cr, String queueKey) {
        ArrayList<String> keys = new ArrayList<String>();
        Cursor c = cr.query(ItemTable.CONTENT_URI, new String[]{ItemTable.COLUMN_KEY},
                "queueKey=? AND crossed=1 AND completed=0 AND trashed=0", new String[]{queueKey},
                null);
        while (c.moveToNext()) {
            keys.add(c.getString(0));
        }
        c.close();
        return keys;
    }

    /**
     * The display name of a bookmark's source: the queue's name for the queue types, the smart
     * queue's for smart queues, assignments and saved searches, the tag itself for tags. Null
     * when the source no longer exists.
     */
    public static String getSourceName(ContentResolver cr, String key, String type,
                                       GQAccount account) {
        String name = null;
        Uri uri;
        if (TextUtils.equals(type, "Tags")) {
            return key;
        } else if (TextUtils.equals(type, "Smart Queues") || TextUtils.equals(type, "Assignments")
                || TextUtils.equals(type, "Saved Search")) {
            uri = SmartQueueTable.CONTENT_URI;
        } else {
            uri = QueueTable.CONTENT_URI;
        }
        Cursor c = cr.query(WelteMexProvider.setAccount(uri, account), new String[]{"name"},
                "key=?", new String[]{key}, null);
        if (c.moveToFirst()) {
            name = c.getString(0);
        }
        c.close();
        return name;
    }

    /**
     * The ItemView selection ("selection") and its arguments ("queryArgs") for the items of a
     * bookmarked source, as the list screen selects them: filter 0 lists the open items, 1 the
     * completed ones. Types are BaseConfigActivity's: the queue types ("My Queues", "Inbox",
     * "Team Queues", "Shared with me") list the queue key's top-level items; "Tags" the items
     * tagged key, within team secondaryKey or without a team; "Assignments" the items assigned
     * to the account; "Smart Queues" the items the smart queue key's filters pick; "Saved Search"
     * the items whose keys the server returned in savedSearch (a comma-separated list, quoted or
     * not). Any other type selects nothing.
     */
    public static Bundle getSourceSelectionAndArgs(ContentResolver cr, GQAccount account,
                                                   String type, String key, String secondaryKey,
                                                   int filter, String savedSearch) {
        String selection;
        ArrayList<String> args = new ArrayList<String>();

        if (TextUtils.equals(type, "My Queues") || TextUtils.equals(type, "Inbox")
                || TextUtils.equals(type, "Team Queues") || TextUtils.equals(type, "Shared with me")) {
            selection = "item_queueKey =? AND item_parentItemKey IS NULL AND item_completed = "
                    + filter + " AND item_trashed = 0";
            args.add(key);

        } else if (TextUtils.equals(type, "Tags")) {
            selection = "item_tags LIKE '%' || ? || '%' AND item_completed = " + filter
                    + " AND item_trashed = 0";
            args.add("\"" + UIUtils.escapeTag(key) + "\"");
            if (TextUtils.isEmpty(secondaryKey)) {
                selection += " AND team_key IS NULL";
            } else {
                selection += " AND team_key =?";
                args.add(secondaryKey);
            }

        } else if (TextUtils.equals(type, "Assignments")) {
            selection = "item_key IN (SELECT itemKey FROM assignment WHERE assigneeAcctKey =? AND completed = "
                    + filter + " AND item_completed =0 )";
            args.add(account.key);

        } else if (TextUtils.equals(type, "Saved Search")) {
            ArrayList<String> marks = new ArrayList<String>();
            for (String found : TextUtils.isEmpty(savedSearch) ? new String[0] : savedSearch.split(",")) {
                found = found.trim();
                if (found.length() > 1 && found.startsWith("'") && found.endsWith("'")) {
                    found = found.substring(1, found.length() - 1).replace("''", "'");
                }
                if (found.length() > 0) {
                    marks.add("?");
                    args.add(found);
                }
            }
            selection = "item_key IN ( " + TextUtils.join(",", marks) + " ) AND item_completed = "
                    + filter;

        } else if (TextUtils.equals(type, "Smart Queues")) {
            selection = getSmartQueueSelection(cr, account, key, filter, args);

        } else {
            selection = "0";
        }

        Bundle bundle = new Bundle();
        bundle.putString("selection", selection);
        bundle.putStringArray("queryArgs", args.toArray(new String[args.size()]));
        return bundle;
    }

    /**
     * The smart queue's item selection, built from its filters as ItemListFragment builds it for
     * the list screen, with the values as arguments.
     */
    private static String getSmartQueueSelection(ContentResolver cr, GQAccount account,
                                                 String key, int filter, ArrayList<String> args) {
        GQSmartQueue smartQueue = querySmartQueue(cr, account, SmartQueueTable.COLUMN_KEY + "=?", key);
        if (smartQueue == null) {
            return "0";
        }

        String selection = "(( item_completed = " + filter + " AND assignmentOnly =0) OR assignmentOnly =1 AND "
                + "item_key IN (SELECT itemKey FROM assignment WHERE assigneeAcctKey =?"
                + " AND completed = " + filter + " ) ) ";
        args.add(account.key);
        if (!account.teamsAllowed()) {
            selection += " AND item_teamKey IS NULL ";
        }
        selection += " AND item_trashed = 0";

        ArrayList<String> dateFilters = new ArrayList<String>();
        ArrayList<String> tagFilters = new ArrayList<String>();
        ArrayList<String> dateArgs = new ArrayList<String>();
        ArrayList<String> tagArgs = new ArrayList<String>();
        int nextCount = 0;
        String sourceSelection = "";
        String sourceArg = null;

        for (GQFilter f : smartQueue.getFilters()) {
            if (TextUtils.equals(f.type, "next")) {
                nextCount = Integer.parseInt(f.value);
                selection += " AND item_parentItemKey IS NULL";
            } else if (TextUtils.equals(f.type, "sourceQueue")) {
                sourceSelection = "item_queueKey =?";
                sourceArg = f.value;
            } else if (TextUtils.equals(f.type, "sourceCategory")) {
                sourceSelection = "category_key =?";
                sourceArg = f.value;
            } else if (TextUtils.equals(f.type, "sourceTeam")) {
                sourceSelection = "team_key =?";
                sourceArg = f.value;
            } else if (TextUtils.equals(f.type, "sourceOwn")) {
                sourceSelection = "item_owner = 1";
                sourceArg = null;
            } else if (TextUtils.equals(f.type, "sourceOwnAssign")) {
                sourceSelection = "(item_owner = 1 OR item_key IN (SELECT itemKey FROM assignment WHERE assigneeAcctKey =?"
                        + " AND completed = " + filter + ") ) ";
                sourceArg = account.key;
            } else if (TextUtils.equals(f.type, "date")) {
                dateFilters.add("item_dueDate " + f.getOperator() + " ?");
                dateArgs.add(getQueryDate(account, f.value));
            } else if (TextUtils.equals(f.type, "assign")) {
                if (TextUtils.equals(f.value, "anyone")) {
                    selection += " AND item_key IN (SELECT itemKey FROM assignment)";
                } else {
                    selection += " AND item_key IN (SELECT itemKey FROM assignment WHERE email =?)";
                    args.add(f.value);
                }
            } else if (TextUtils.equals(f.type, "tag")) {
                tagFilters.add("item_tags LIKE '%' || ? || '%' ");
                tagArgs.add("\"" + UIUtils.escapeTag(f.value) + "\"");
            }
        }

        if (nextCount > 0) {
            selection += " AND (SELECT COUNT(_id) FROM item AS iTable WHERE iTable.queueKey = queue_key"
                    + " AND iTable.parentItemKey IS NULL AND iTable.trashed = 0 AND iTable.completed = 0"
                    + " AND iTable.position <= item_position) <= " + nextCount + " ";
        }

        if (!TextUtils.isEmpty(sourceSelection)) {
            selection += " AND " + sourceSelection;
            if (sourceArg != null) {
                args.add(sourceArg);
            }
        }

        if (tagFilters.size() > 0) {
            String tagsJoin;
            String pre = "";
            String post = "";
            String secondJoin;
            if (TextUtils.equals(smartQueue.tagJoinType, "OR-OR") || TextUtils.equals(smartQueue.tagJoinType, "OR-AND")) {
                tagsJoin = " " + smartQueue.tagJoinType.substring(3) + " ";
                secondJoin = "OR";
                pre = "(";
                post = ")";
            } else {
                tagsJoin = " " + smartQueue.tagJoinType + " ";
                secondJoin = "AND";
            }
            if (dateFilters.size() > 0) {
                selection += " AND " + pre + TextUtils.join(" AND ", dateFilters) + " " + secondJoin
                        + " (" + TextUtils.join(tagsJoin, tagFilters) + ") " + post;
                args.addAll(dateArgs);
            } else {
                selection += " AND  (" + TextUtils.join(tagsJoin, tagFilters) + ") ";
            }
            args.addAll(tagArgs);
        } else if (dateFilters.size() > 0) {
            selection += " AND " + TextUtils.join(" AND ", dateFilters);
            args.addAll(dateArgs);
        }

        // the "withoutTags" join type selects items that have no tags
        if (TextUtils.equals(smartQueue.tagJoinType, "withoutTags")) {
            selection += " AND item_tags = '[]'";
        }
        return selection;
    }

    public static boolean tagInTeam(ContentResolver cr, String name, String teamKey) {
        String selection;
        String[] args;
        if (TextUtils.isEmpty(teamKey)) {
            selection = "name=? AND (teamKey IS NULL OR teamKey='')";
            args = new String[]{name};
        } else {
            selection = "name=? AND teamKey=?";
            args = new String[]{name, teamKey};
        }
        Cursor c = cr.query(TagTable.CONTENT_URI, new String[]{TagTable.COLUMN_KEY}, selection,
                args, null);
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    /**
     * The index of column in projection, or -1.
     */
    public static int getColumnIndex(String[] projection, String column) {
        for (int i = 0; i < projection.length; i++) {
            if (TextUtils.equals(projection[i], column)) {
                return i;
            }
        }
        return -1;
    }

    public static String getStringIfNotNull(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
    }

    // ----- writes

    /**
     * Moves the descendants listed (as getAllSubtaskKeys gives them) to the trash the way
     * TrashItemTask trashes their ancestor, each remembering its own queue and parent for a
     * restore.
     */
    public static void trashSubtasks(ContentResolver cr, ArrayList<String> subtaskKeys) {
        String now = getUTCNowWithMillis();
        for (String literal : subtaskKeys) {
            // back from the SQL literal to the key
            String[] args = {literal.substring(1, literal.length() - 1).replace("''", "'")};
            Cursor c = cr.query(ItemTable.CONTENT_URI,
                    new String[]{ItemTable.COLUMN_QUEUE_KEY, ItemTable.COLUMN_PARENT_ITEM_KEY},
                    "key=?", args, null);
            if (c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("restoreQueueKey", c.getString(0));
                cv.putNull("queueKey");
                cv.put("restoreParentItemKey", c.getString(1));
                cv.putNull("parentItemKey");
                cv.put("trashed", 1);
                cv.put("dateTrashed", now);
                cv.putNull("recurRule");
                cr.update(ItemTable.CONTENT_URI, cv, "key=?", args);
            }
            c.close();
        }
    }

    /**
     * Moves every descendant of an item into queueKey along with it.
     */
    public static void changeSubtasksQueue(ContentResolver cr, String itemKey, String queueKey) {
        ContentValues cv = new ContentValues();
        cv.put("queueKey", queueKey);
        for (String key : getDescendantKeys(cr, itemKey)) {
            cr.update(ItemTable.CONTENT_URI, cv, "key=?", new String[]{key});
        }
    }

    /**
     * Deletes a category row; the category is empty by then (DeleteCategoryDialog refuses one
     * that still holds queues).
     */
    public static void deleteCategory(ContentResolver cr, String key) {
        cr.delete(CategoryTable.CONTENT_URI, "key=?", new String[]{key});
    }

    /**
     * Deletes a queue with its items and its shares, then numbers the queues left in its
     * category (or team) 1, 2, 3... in their old order.
     */
    public static void deleteQueue(ContentResolver cr, String key, String categoryKey,
                                   String teamKey) {
        cr.delete(ItemTable.CONTENT_URI, "queueKey=?", new String[]{key});
        cr.delete(SharedQueueTable.CONTENT_URI, "queueKey=?", new String[]{key});
        cr.delete(QueueTable.CONTENT_URI, "key=?", new String[]{key});

        Cursor c;
        if (!TextUtils.isEmpty(categoryKey)) {
            c = cr.query(QueueTable.CONTENT_URI, new String[]{QueueTable.COLUMN_KEY},
                    "categoryKey=?", new String[]{categoryKey}, "rowOrder ASC");
        } else if (!TextUtils.isEmpty(teamKey)) {
            c = cr.query(QueueTable.CONTENT_URI, new String[]{QueueTable.COLUMN_KEY},
                    "teamKey=?", new String[]{teamKey}, "rowOrder ASC");
        } else {
            return;
        }
        ContentValues cv = new ContentValues();
        while (c.moveToNext()) {
            cv.put("rowOrder", c.getPosition() + 1);
            cr.update(QueueTable.CONTENT_URI, cv, "key=?", new String[]{c.getString(0)});
        }
        c.close();
    }

    public static void deleteSmartQueue(ContentResolver cr, String key) {
        cr.delete(SmartQueueTable.CONTENT_URI, "key=?", new String[]{key});
    }

    /**
     * Renames oldTag to newTag in the tags of the items it reaches, or removes it when newTag is
     * null. A team tag (teamKey given) reaches the team's items; a personal tag reaches the items
     * without a team, only the account's own ones (item owner) when scope is "account".
     */
    public static void updateItemTags(ContentResolver cr, String oldTag, String newTag,
                                      String scope, String teamKey) {
        String selection = "tags LIKE '%' || ? || '%'";
        ArrayList<String> args = new ArrayList<String>();
        args.add("\"" + UIUtils.escapeTag(oldTag) + "\"");
        if (TextUtils.isEmpty(teamKey)) {
            selection += " AND teamKey IS NULL";
            if (TextUtils.equals(scope, "account")) {
                selection += " AND owner=1";
            }
        } else {
            selection += " AND teamKey=?";
            args.add(teamKey);
        }

        Cursor c = cr.query(ItemTable.CONTENT_URI,
                new String[]{ItemTable.COLUMN_KEY, ItemTable.COLUMN_TAGS}, selection,
                args.toArray(new String[args.size()]), null);
        ContentValues cv = new ContentValues();
        while (c.moveToNext()) {
            ArrayList<String> tags = tagStringToArrayList(c.getString(1));
            // LIKE only narrows the rows; the tag itself must match exactly
            if (!tags.remove(oldTag)) {
                continue;
            }
            if (newTag != null && !tags.contains(newTag)) {
                tags.add(newTag);
            }
            sortTags(tags);
            cv.put("tags", new JSONArray(tags).toString());
            cr.update(ItemTable.CONTENT_URI, cv, "key=?", new String[]{c.getString(0)});
        }
        c.close();
    }

    /**
     * Rebuilds the current account's tag maps from the tag table. An empty bulk insert on the
     * tag URI makes the provider run its rebuild (WelteMexProvider.rebuildAncestorTags).
     */
    public static void updateTagMap(ContentResolver cr) {
        cr.bulkInsert(TagTable.CONTENT_URI, new ContentValues[0]);
    }

    // ----- tags

    /**
     * Reads the JSON array text of an item's tags, e.g. ["home","work"], into a list. Null, empty
     * or unreadable text gives an empty list.
     */
    public static ArrayList<String> tagStringToArrayList(String tagString) {
        ArrayList<String> tags = new ArrayList<String>();
        if (TextUtils.isEmpty(tagString)) {
            return tags;
        }
        try {
            JSONArray array = new JSONArray(tagString);
            for (int i = 0; i < array.length(); i++) {
                tags.add(array.getString(i));
            }
        } catch (JSONException e) {
            LogUtils.LOGE(LOG_TAG, "Unreadable tags " + tagString, e);
        }
        return tags;
    }

    /**
     * Sorts tags alphabetically, case ignored, so equal tag sets store the same text.
     */
    public static void sortTags(ArrayList<String> tags) {
        Collections.sort(tags, String.CASE_INSENSITIVE_ORDER);
    }
}
