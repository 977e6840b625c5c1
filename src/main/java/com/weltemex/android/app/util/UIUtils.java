package com.weltemex.android.app.util;

import static com.weltemex.android.app.util.LogUtils.LOGE;
import static com.weltemex.android.app.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltemex.android.app.AttachmentClickListener;
import com.weltemex.android.app.Config;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAttachment;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for dates, HTML text and views built in code. Every date format is a new
 * SimpleDateFormat per call, because SimpleDateFormat keeps mutable state and is not thread-safe.
 */
public class UIUtils {

    public static final String LOG_TAG = makeLogTag(UIUtils.class);

    /**
     * Dates are stored, synced and sent to the server in this form, for example
     * "2024-03-05 14:30:00". Due dates hold local wall-clock time; dateCreated, dateCompleted and
     * dateTrashed hold UTC. Locale.US keeps the digits ASCII on any device.
     */
    public static final String DATABASE_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    // Display patterns in the default locale. The year is shown only for dates outside the
    // current year.
    private static final String DATE_PATTERN = "MMM d";
    private static final String FULL_DATE_PATTERN = "MMM d, yyyy";
    private static final String TIME_PATTERN = "h:mm a";

    // Due date colors, the same as the list widget's: overdue, due today, due later.
    private static final int OVERDUE_COLOR = Color.parseColor("#B21111");
    private static final int TODAY_COLOR = Color.parseColor("#55910D");
    private static final int LATER_COLOR = Color.parseColor("#8F8F8F");

    // Reminder type keys, parallel to R.array.reminder_types_array, and their labels.
    private static final String[] REMINDER_TYPE_KEYS = {"email", "sms", "alert"};
    private static final String[] REMINDER_TYPE_LABELS = {"Email", "SMS", "Pop-up"};

    // A tag, or an entity such as "&amp;" or "&#39;", marks text as HTML.
    private static final Pattern HTML_PATTERN = Pattern.compile(
            "<[a-zA-Z/][^>]*>|&(#[0-9]+|#x[0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");
    private static final Pattern NUMERIC_ENTITY_PATTERN = Pattern.compile("&#([0-9]+);");
    /**
     * Web links in escaped text. "&amp;" may be part of a link; any other entity, whitespace or
     * "<" ends it, and trailing punctuation such as a full stop is left outside.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile(
            "(?:https?://|www\\.)(?:[^\\s<&]|&amp;)*(?:[^\\s<&.,;:!?)]|&amp;)",
            Pattern.CASE_INSENSITIVE);

    public static SimpleDateFormat getDueDateDatabaseFormat() {
        return new SimpleDateFormat(DATABASE_DATE_PATTERN, Locale.US);
    }

    public static SimpleDateFormat getDueDateOutputFormat() {
        return new SimpleDateFormat(DATE_PATTERN);
    }

    public static SimpleDateFormat getDueDateFullOutputFormat() {
        return new SimpleDateFormat(FULL_DATE_PATTERN);
    }

    public static SimpleDateFormat getDueDateTimeOutputFormat() {
        return new SimpleDateFormat(DATE_PATTERN + ", " + TIME_PATTERN);
    }

    public static SimpleDateFormat getDueDateTimeFullOutputFormat() {
        return new SimpleDateFormat(FULL_DATE_PATTERN + ", " + TIME_PATTERN);
    }

    /**
     * The recurrence dialog's start and end dates, in the editor's due date form.
     */
    public static SimpleDateFormat getRecurDateFormat() {
        return new SimpleDateFormat("EEE, MMM d, yyyy");
    }

    /**
     * Reads a date in the database form as local time. Returns null for an empty or unreadable
     * string. Trailing text after the seconds, such as milliseconds, is ignored.
     */
    public static Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            return getDueDateDatabaseFormat().parse(date);
        } catch (ParseException e) {
            LOGE(LOG_TAG, "Unreadable date " + date, e);
            return null;
        }
    }

    /**
     * Formats a database date string with the given pattern, or returns "" when it cannot be read.
     */
    public static String formatDateString(String date, String pattern) {
        Date d = parseDate(date);
        if (d == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(d);
    }

    /**
     * Formats a UTC database date string in the device's time zone, or returns "" when it cannot
     * be read.
     */
    public static String formatUTCDateStringAsLocal(String date, String pattern) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        SimpleDateFormat utcFormat = getDueDateDatabaseFormat();
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat(pattern).format(utcFormat.parse(date));
        } catch (ParseException e) {
            LOGE(LOG_TAG, "Unreadable date " + date, e);
            return "";
        }
    }

    private static boolean isThisYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Shows a due date and colors it: red before today, green today, grey later. dueTime is
     * non-zero when the time is shown too; timeOnNewLine puts that time on a second line.
     */
    public static void setFormattedDueDate(Date date, TextView view, int dueTime, boolean timeOnNewLine) {
        Calendar today = Calendar.getInstance();
        Calendar todayStart = Calendar.getInstance();
        todayStart.clear();
        todayStart.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        Calendar tomorrowStart = (Calendar) todayStart.clone();
        tomorrowStart.add(Calendar.DATE, 1);

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (c.before(todayStart)) {
            view.setTextColor(OVERDUE_COLOR);
        } else if (c.before(tomorrowStart)) {
            view.setTextColor(TODAY_COLOR);
        } else {
            view.setTextColor(LATER_COLOR);
        }

        String pattern = isThisYear(date) ? DATE_PATTERN : FULL_DATE_PATTERN;
        if (dueTime != 0) {
            pattern += (timeOnNewLine ? "\n" : ", ") + TIME_PATTERN;
        }
        view.setText(new SimpleDateFormat(pattern).format(date));
    }

    /**
     * Shows "Completed" and the date in grey. A null date leaves the view as it is.
     */
    public static void setFormattedCompletedDate(Date date, TextView view) {
        if (date == null) {
            return;
        }
        String pattern = isThisYear(date) ? DATE_PATTERN : FULL_DATE_PATTERN;
        view.setTextColor(LATER_COLOR);
        view.setText("Completed " + new SimpleDateFormat(pattern).format(date));
    }

    /**
     * Appends the duration in minutes to a due date, for example " (1 hour)".
     */
    public static void addDuration(int duration, TextView view) {
        view.append(" (" + getDurationDisplayAmount(duration) + ")");
    }

    /**
     * A reminder as text, for example "Email 15 minutes before". The type label is the one
     * R.array.reminder_types_array gives the type key.
     */
    public static String getReminderText(String type, String amount) {
        String label = type;
        for (int i = 0; i < REMINDER_TYPE_KEYS.length; i++) {
            if (REMINDER_TYPE_KEYS[i].equals(type)) {
                label = REMINDER_TYPE_LABELS[i];
            }
        }
        return label + " " + getReminderDisplayAmount(amount) + " before";
    }

    /**
     * The label of a reminder lead time given in minutes, in the words of
     * R.array.reminder_amounts_array.
     */
    public static String getReminderDisplayAmount(String amount) {
        return getDurationDisplayAmount(Integer.parseInt(amount));
    }

    /**
     * The label of a number of minutes, in the words of R.array.date_durations_array and
     * time_durations_array: whole weeks from two weeks up, then whole days, whole or half hours,
     * and minutes for the rest. For example 90 gives "1.5 hours", 10080 "7 days", 20160
     * "2 weeks".
     */
    public static String getDurationDisplayAmount(int minutes) {
        if (minutes >= 20160 && minutes % 10080 == 0) {
            return countText(minutes / 10080, "week");
        } else if (minutes >= 1440 && minutes % 1440 == 0) {
            return countText(minutes / 1440, "day");
        } else if (minutes >= 60 && minutes % 30 == 0) {
            return minutes % 60 == 0 ? countText(minutes / 60, "hour") : (minutes / 60) + ".5 hours";
        }
        return countText(minutes, "minute");
    }

    private static String countText(int count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    /**
     * Escapes text typed by the user for storage as HTML: & < > " and ' become entities.
     */
    public static String htmlEscape(String text) {
        return TextUtils.htmlEncode(text);
    }

    /**
     * Turns entities back into characters. Tags are left in place.
     */
    public static String htmlUnescape(String text) {
        if (text == null) {
            return null;
        }
        text = text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&nbsp;", " ");
        Matcher m = NUMERIC_ENTITY_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    String.valueOf((char) Integer.parseInt(m.group(1)))));
        }
        m.appendTail(sb);
        // Last, so that "&amp;lt;" becomes "&lt;" and not "<".
        return sb.toString().replace("&amp;", "&");
    }

    /**
     * Wraps the web links of escaped text in anchors. A link starting with "www." gets "http://"
     * in its href.
     */
    public static String convertLinks(String text) {
        Matcher m = LINK_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String link = m.group();
            String href = link.regionMatches(true, 0, "www.", 0, 4) ? "http://" + link : link;
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    "<a href=\"" + href + "\">" + link + "</a>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Removes every tag, keeping the text between them. Entities stay escaped.
     */
    public static String stripTags(String text) {
        return TAG_PATTERN.matcher(text).replaceAll("");
    }

    /**
     * Shows text that may be stored as HTML. Text with a tag or an entity is rendered as HTML, with
     * its line breaks kept; other text is shown as it is.
     */
    public static void setTextMaybeHtml(TextView view, String text) {
        if (!TextUtils.isEmpty(text) && HTML_PATTERN.matcher(text).find()) {
            view.setText(Html.fromHtml(text.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
        } else {
            view.setText(text);
        }
    }

    /**
     * A tag name as it appears between the quotes of the items' tags column, which holds a JSON
     * array such as ["work","a \"b\""]. The tags LIKE queries and the tag table's escapedName use
     * it.
     */
    public static String escapeTag(String tag) {
        String quoted = JSONObject.quote(tag);
        return quoted.substring(1, quoted.length() - 1);
    }

    public static void strikeText(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public static void unstrikeText(TextView view) {
        view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Fills the layout with one chip per tag, in the tag's color for the team (or the account when
     * teamKey is null). A null listener leaves the chips unclickable, so a tap reaches the layout.
     * Returns whether there is any tag.
     */
    public static boolean setTags(Context context, ViewGroup layout, ArrayList<String> tags,
            String teamKey, View.OnClickListener listener) {
        layout.removeAllViews();
        HashMap<String, String> tagClasses = WelteMexSharedPrefs.getCurrentAccount(context)
                .getTagMapForAncestor(teamKey);
        int paddingH = dpToPixels(context, 6);
        int paddingV = dpToPixels(context, 2);

        for (String tag : tags) {
            String className = tagClasses.get(tag);
            PaintDrawable background = new PaintDrawable(Config.getColorForQueueClass(className));
            background.setCornerRadius(dpToPixels(context, 3));

            TextView tagView = new TextView(context);
            tagView.setText(tag);
            tagView.setTextSize(13);
            tagView.setTextColor(Config.getTextColorForQueueClass(className));
            tagView.setBackground(background);
            tagView.setPadding(paddingH, paddingV, paddingH, paddingV);
            if (listener != null) {
                tagView.setOnClickListener(listener);
            }
            layout.addView(tagView);
        }
        return tags.size() > 0;
    }

    /**
     * Fills the layout with one row per attachment: its icon and name. A tap opens it through
     * AttachmentClickListener. Returns whether there is any attachment.
     */
    public static boolean setAttachments(Context context, LinearLayout layout,
            ArrayList<GQAttachment> attachments,
            AttachmentClickListener.OnImageAttachmentClickedListener imageListener,
            AttachmentClickListener.OnAudioAttachmentClickedListener audioListener,
            AttachmentClickListener.OnEmailAttachmentClickedListener emailListener) {
        layout.removeAllViews();
        if (attachments == null) {
            return false;
        }
        int padding = dpToPixels(context, 5);

        for (GQAttachment attachment : attachments) {
            TextView row = new TextView(context);
            row.setText(attachment.name);
            row.setTextSize(15);
            row.setTextColor(LATER_COLOR);
            row.setCompoundDrawablesWithIntrinsicBounds(getAttachmentIconId(attachment.icon), 0, 0, 0);
            row.setCompoundDrawablePadding(padding);
            row.setPadding(0, padding, 0, padding);
            row.setOnClickListener(new AttachmentClickListener(context, attachment,
                    imageListener, audioListener, emailListener));
            layout.addView(row);
        }
        return attachments.size() > 0;
    }

    /**
     * Sets a list's height to the total of its rows, measured at the given width, so that it can
     * sit unscrolled inside a ScrollView.
     */
    public static void setListViewHeightBasedOnItems(ListView listView, int width) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        int height = 0;
        for (int i = 0; i < count; i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, heightSpec);
            height += row.getMeasuredHeight();
        }
        if (count > 1) {
            height += listView.getDividerHeight() * (count - 1);
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static int dpToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a drawable at its intrinsic size (at least 1 pixel each way) into a new bitmap. A
     * BitmapDrawable gives its own bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The small grey icon for an attachment's icon name, or the generic file icon.
     */
    public static int getAttachmentIconId(String icon) {
        Integer id = Config.fileIcons.get(icon);
        return id != null ? id : Config.DEFAULT_FILE_ICON;
    }

    /**
     * The large color icon for a Drive file. The key is the last path segment of the icon link,
     * e.g. "vnd.google-apps.folder+48" of ".../16/type/application/vnd.google-apps.folder+48",
     * or the whole link when it has no "/" (the "my_drive_icon" and "team_drive_icon" names).
     * Unknown keys get the generic file icon.
     */
    public static int getDriveFileIconId(String iconLink) {
        Integer id = Config.fileColorIcons.get(iconLink.substring(iconLink.lastIndexOf('/') + 1));
        return id != null ? id : Config.DEFAULT_FILE_COLOR_ICON;
    }

    /**
     * Asks for the editor window to be resized when the soft keyboard opens, so its fields stay
     * above the keyboard, instead of leaving the choice to the device (LG devices chose badly).
     * A later setSoftInputMode call in the activity replaces this mode.
     */
    public static void fixLGLayoutBug(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Keeps the current orientation until unlockOrientation.
     */
    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
