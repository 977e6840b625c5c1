/*
 * Tests UIUtils' date parsing and formatting, HTML escaping and link conversion, tag escaping,
 * icon lookup, reminder and duration labels, and the tag and attachment rows it builds in layouts.
 * setUp fixes the default locale and time zone so the expected strings and the UTC conversion do
 * not depend on the machine, and tearDown restores both. Dates are built in the "yyyy-MM-dd
 * HH:mm:ss" database form and parsed as local time. The link and escape tests pass the same text
 * through several calls to show that a stored value comes back as the typed text.
 */
package com.weltemex.android.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltemex.android.app.AttachmentClickListener;
import com.weltemex.android.app.Config;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.models.GQRecurRule;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Locale and time zone defaults apply to the whole JVM, so they are saved here and restored
     * after each test to avoid affecting other tests.
     */
    private Locale savedLocale;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedLocale = Locale.getDefault();
        savedZone = TimeZone.getDefault();
        // The US locale fixes the English month names and "h:mm a". New York gives a known offset
        // from UTC.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(savedLocale);
        TimeZone.setDefault(savedZone);
    }

    /** A date in the database form, "yyyy-MM-dd HH:mm:ss", for the given day offset and time. */
    private static String storedDate(int daysFromToday, int hour, int minute) {
        // The offset counts from today in the test's fixed time zone.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return UIUtils.getDueDateDatabaseFormat().format(c.getTime());
    }

    @Test
    public void recurrenceEndDateStoredByTheDialogShowsInTheRuleSummary() {
        // RecurDialog stores the end date with the database format; GQRecurRule reads it back.
        Calendar end = Calendar.getInstance();
        // clear() sets every field to zero, so the end date falls at midnight.
        end.clear();
        end.set(2031, Calendar.MARCH, 5);
        GQRecurRule rule = new GQRecurRule();
        rule.freqNum = 1;
        rule.freqPattern = GQRecurRule.WEEK_PATTERN;
        rule.repeatOn = new ArrayList<>(Collections.singletonList("Monday"));
        rule.endDate = UIUtils.getDueDateDatabaseFormat().format(end.getTime());

        rule.updateSummaryText(end);

        assertEquals("2031-03-05 00:00:00", rule.endDate);
        assertEquals("Weekly on Monday, until Mar 5, 2031", rule.summary);
    }

    @Test
    public void parsesTheDatabaseFormatAsLocalTimeAndRejectsOthers() {
        // The string is read as local New York time, not UTC.
        Date d = UIUtils.parseDate("2024-03-05 14:30:00");
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(5, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(14, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        // Milliseconds after the seconds, as in trash dates, are ignored.
        assertEquals(d, UIUtils.parseDate("2024-03-05 14:30:00.123"));

        // null, empty and non-matching text all return null rather than throwing.
        assertNull(UIUtils.parseDate(null));
        assertNull(UIUtils.parseDate(""));
        assertNull(UIUtils.parseDate("March 5"));
        // formatDateString gives "" for text that parseDate rejects.
        assertEquals("", UIUtils.formatDateString("March 5", "MMM d"));
    }

    @Test
    public void utcDatesAreShownInTheLocalTimeZone() {
        // 03:00 UTC on Jan 15 is 22:00 on Jan 14 in New York.
        assertEquals("Jan 14", UIUtils.formatUTCDateStringAsLocal("2024-01-15 03:00:00", "MMM d"));
        // Same instant as the line above, formatted as a time.
        assertEquals("10:00 PM", UIUtils.formatUTCDateStringAsLocal("2024-01-15 03:00:00", "h:mm a"));
        // Due dates are local already and keep their day.
        assertEquals("Jan 15", UIUtils.formatDateString("2024-01-15 03:00:00", "MMM d"));
    }

    @Test
    public void dueDateShowsTheYearOnlyOutsideThisYearAndTheTimeOnlyWhenSet() {
        // The current year decides whether the year is shown.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String thisYear = year + "-06-15 16:05:00";
        String otherYear = (year + 1) + "-06-15 16:05:00";
        TextView view = new TextView(context);

        // A 0 in the third argument shows the date only, and a 1 adds the time.
        UIUtils.setFormattedDueDate(UIUtils.parseDate(thisYear), view, 0, false);
        assertEquals("Jun 15", view.getText().toString());
        UIUtils.setFormattedDueDate(UIUtils.parseDate(thisYear), view, 1, false);
        assertEquals("Jun 15, 4:05 PM", view.getText().toString());
        UIUtils.setFormattedDueDate(UIUtils.parseDate(otherYear), view, 0, false);
        assertEquals("Jun 15, " + (year + 1), view.getText().toString());
        UIUtils.setFormattedDueDate(UIUtils.parseDate(otherYear), view, 1, false);
        assertEquals("Jun 15, " + (year + 1) + ", 4:05 PM", view.getText().toString());
        // With the last argument true, the time goes on a new line instead of after a comma.
        UIUtils.setFormattedDueDate(UIUtils.parseDate(otherYear), view, 1, true);
        assertEquals("Jun 15, " + (year + 1) + "\n4:05 PM", view.getText().toString());

        // The toast after a quick add uses the same four formats.
        assertEquals("Jun 15, " + (year + 1) + ", 4:05 PM",
                UIUtils.getDueDateTimeFullOutputFormat().format(UIUtils.parseDate(otherYear)));

        // A completed date shows no time, even though the stored value has one.
        UIUtils.setFormattedCompletedDate(UIUtils.parseDate(otherYear), view);
        assertEquals("Completed Jun 15, " + (year + 1), view.getText().toString());
    }

    @Test
    public void dueDateColorTellsOverdueTodayAndLater() {
        TextView view = new TextView(context);
        // Yesterday at 23:59 with its time shown gets the overdue color.
        UIUtils.setFormattedDueDate(UIUtils.parseDate(storedDate(-1, 23, 59)), view, 1, false);
        assertEquals(0xFFB21111, view.getCurrentTextColor());
        // Midnight today has usually passed already, yet it takes the same color as 23:59 today,
        // so the comparison is by day.
        UIUtils.setFormattedDueDate(UIUtils.parseDate(storedDate(0, 0, 0)), view, 0, false);
        assertEquals(0xFF55910D, view.getCurrentTextColor());
        UIUtils.setFormattedDueDate(UIUtils.parseDate(storedDate(0, 23, 59)), view, 1, false);
        assertEquals(0xFF55910D, view.getCurrentTextColor());
        // Anything from tomorrow on gets the third color.
        UIUtils.setFormattedDueDate(UIUtils.parseDate(storedDate(1, 0, 0)), view, 0, false);
        assertEquals(0xFF8F8F8F, view.getCurrentTextColor());
    }

    @Test
    public void escapedTextComesBackUnchanged() {
        // The literal "&amp;" checks that unescaping decodes only once and returns the original
        // text.
        String typed = "Fish & chips <b>\"hot\"</b> it's &amp; done";
        String stored = UIUtils.htmlEscape(typed);
        // Escaping removes angle brackets and both kinds of quote.
        assertFalse(stored.contains("<") || stored.contains(">") || stored.contains("\"")
                || stored.contains("'"));
        assertEquals(typed, UIUtils.htmlUnescape(stored));

        // What the editor saves is shown by the details view as the text that was typed.
        TextView view = new TextView(context);
        UIUtils.setTextMaybeHtml(view, UIUtils.convertLinks(stored));
        assertEquals(typed, view.getText().toString());
    }

    @Test
    public void linksBecomeAnchorsThatShowTheTypedText() {
        String typed = "See www.example.com/a?x=1&y=2.\nThen https://example.org/b, fine";
        String stored = UIUtils.convertLinks(UIUtils.htmlEscape(typed));
        assertEquals("See <a href=\"http://www.example.com/a?x=1&amp;y=2\">www.example.com/a?x=1&amp;y=2</a>."
                + "\nThen <a href=\"https://example.org/b\">https://example.org/b</a>, fine", stored);

        TextView view = new TextView(context);
        UIUtils.setTextMaybeHtml(view, stored);
        // Line breaks survive the HTML rendering.
        assertEquals(typed, view.getText().toString());
        Spanned shown = (Spanned) view.getText();
        URLSpan[] spans = shown.getSpans(0, shown.length(), URLSpan.class);
        assertEquals(2, spans.length);
        // The HTML rendering decodes "&amp;" in the href, so the span holds the URL as typed.
        assertEquals("http://www.example.com/a?x=1&y=2", spans[0].getURL());

        // The widget strips the anchors and unescapes, showing the typed text again.
        assertEquals(typed, UIUtils.htmlUnescape(UIUtils.stripTags(stored)));
        // An escaped tag survives stripping as visible text.
        assertEquals("<b>", UIUtils.htmlUnescape(UIUtils.stripTags(UIUtils.htmlEscape("<b>"))));
    }

    @Test
    public void plainTextIsShownAsItIs() {
        TextView view = new TextView(context);
        // Double spaces survive, so text with < and > that is not markup is not run through HTML
        // rendering, which would collapse the spaces.
        UIUtils.setTextMaybeHtml(view, "a < b  and  c > d");
        assertEquals("a < b  and  c > d", view.getText().toString());
        // null is shown as empty text.
        UIUtils.setTextMaybeHtml(view, null);
        assertEquals("", view.getText().toString());
    }

    @Test
    public void escapedTagMatchesTheTagAsStoredInTheItemsJson() {
        for (String tag : Arrays.asList("work", "say \"hi\"", "back\\slash", "a/b", "ünï")) {
            // SyncUtils stores an item's tags this way; the tag queries look for "<escaped>".
            String tagsColumn = new JSONArray(Arrays.asList("aa", tag, "zz")).toString();
            // The tags include quotes, a backslash, a slash and non-ASCII letters. Each must match
            // the JSON string form exactly, quotes included.
            assertTrue(tag, tagsColumn.contains("\"" + UIUtils.escapeTag(tag) + "\""));
        }
        // Matching with the surrounding quotes keeps "work" from finding "workout".
        assertFalse(new JSONArray(Collections.singletonList("workout")).toString()
                .contains("\"" + UIUtils.escapeTag("work") + "\""));
    }

    @Test
    public void iconsComeFromTheConfigMapsWithTheGenericFileIconForUnknownTypes() {
        // A recognised icon name maps to its drawable. An unknown name and null both fall back to
        // the generic file icon.
        assertEquals(R.drawable.ic_type_pdf_grey, UIUtils.getAttachmentIconId("icon_10_pdf_list.png"));
        assertEquals(R.drawable.ic_type_file_grey, UIUtils.getAttachmentIconId("icon_99_unknown.png"));
        assertEquals(R.drawable.ic_type_file_grey, UIUtils.getAttachmentIconId(null));

        assertEquals(R.drawable.ic_type_folder_big, UIUtils.getDriveFileIconId(
                "https://drive-thirdparty.example/16/type/application/vnd.google-apps.folder+48"));
        assertEquals(R.drawable.ic_type_doc_big, UIUtils.getDriveFileIconId(
                "https://ssl.example/docs/doclist/images/icon_11_document_list.png"));
        // A name that is not a URL can still map, here to the drive icon.
        assertEquals(R.drawable.ic_my_drive_72, UIUtils.getDriveFileIconId("my_drive_icon"));
        // An unrecognised drive type falls back to the Config default.
        assertEquals(Config.DEFAULT_FILE_COLOR_ICON, UIUtils.getDriveFileIconId(
                "https://drive-thirdparty.example/16/type/application/x-unknown"));
    }

    /**
     * Checks that each label is the display text UIUtils gives for the minute value at the same
     * index.
     */
    private static void assertLabels(String[] labels, String[] minutes) {
        assertEquals(minutes.length, labels.length);
        for (int i = 0; i < minutes.length; i++) {
            assertEquals(minutes[i] + " minutes", labels[i],
                    UIUtils.getDurationDisplayAmount(Integer.parseInt(minutes[i])));
        }
    }

    @Test
    public void reminderAndDurationTextsMatchTheEditorArrays() {
        Resources res = context.getResources();
        // The minute values of the editor's spinners (EditItemActivity.java:178-202).
        String[] reminderMinutes = {"0", "5", "10", "15", "20", "25", "30", "35", "40", "45",
                "50", "55", "60", "120", "180", "360", "720", "1440", "2880", "4320", "5760",
                "7200", "8640", "10080"};
        String[] reminderLabels = res.getStringArray(R.array.reminder_amounts_array);
        assertLabels(reminderLabels, reminderMinutes);
        // Index 13 is the 120-minute entry. The reminder amount is passed as text.
        assertEquals(reminderLabels[13], UIUtils.getReminderDisplayAmount("120"));
        assertLabels(res.getStringArray(R.array.date_durations_array), new String[]{"1440", "2880",
                "4320", "5760", "7200", "8640", "10080", "20160", "30240", "40320"});
        assertLabels(res.getStringArray(R.array.time_durations_array), new String[]{"5", "10", "15",
                "30", "45", "60", "90", "120", "240", "480", "1440", "2880", "4320", "5760", "7200",
                "8640", "10080", "20160", "30240", "40320"});

        // The details view: type label from reminder_types_array, amount, duration after the date.
        String[] typeLabels = res.getStringArray(R.array.reminder_types_array);
        // The type label comes from reminder_types_array: index 1 for sms and index 0 for email.
        assertEquals(typeLabels[1] + " " + reminderLabels[13] + " before",
                UIUtils.getReminderText("sms", "120"));
        assertEquals(typeLabels[0] + " " + reminderLabels[3] + " before",
                UIUtils.getReminderText("email", "15"));
        TextView date = new TextView(context);
        date.setText("Jun 15");
        // 2880 minutes is 2 × 1440, shown as "(2 days)" after the existing date text.
        UIUtils.addDuration(2880, date);
        assertEquals("Jun 15 (2 days)", date.getText().toString());
    }

    /**
     * The map is keyed first by account or team key and then by tag, giving the tag's color class.
     */
    private void setCurrentAccount(HashMap<String, HashMap<String, String>> tagMaps) {
        GQAccount account = new GQAccount("me@example.test", "auth", "acct1");
        account.ancestorTagMap = tagMaps;
        WelteMexSharedPrefs.saveAccount(context, account);
        WelteMexSharedPrefs.setCurrentAccountEmail(context, account.email);
    }

    @Test
    public void tagChipsTakeTheirTeamsColorsAndReportClicks() {
        HashMap<String, HashMap<String, String>> tagMaps = new HashMap<>();
        // "acct1" is the key given to the account in setCurrentAccount, so these are the personal
        // tag colors.
        tagMaps.put("acct1", new HashMap<>(Collections.singletonMap("work", "gq-queue-bkgnd-5")));
        tagMaps.put("team1", new HashMap<>(Collections.singletonMap("work", "gq-queue-bkgnd-20")));
        setCurrentAccount(tagMaps);
        LinearLayout layout = new LinearLayout(context);
        final ArrayList<String> clicked = new ArrayList<>();

        // setTags returns true when it added chips. The listener records the text of the tapped
        // chip.
        assertTrue(UIUtils.setTags(context, layout, new ArrayList<>(Arrays.asList("work", "misc")),
                null, v -> clicked.add(((TextView) v).getText().toString())));
        assertEquals(2, layout.getChildCount());
        TextView work = (TextView) layout.getChildAt(0);
        assertEquals("work", work.getText().toString());
        assertEquals(Config.getTextColorForQueueClass("gq-queue-bkgnd-5"), work.getCurrentTextColor());
        // "misc" has no entry in the map, so it gets the color for a null class.
        assertEquals(Config.getTextColorForQueueClass(null),
                ((TextView) layout.getChildAt(1)).getCurrentTextColor());
        work.performClick();
        assertEquals(Collections.singletonList("work"), clicked);

        // A team item uses the team's tag colors; without a listener the chips leave taps to the
        // layout.
        assertTrue(UIUtils.setTags(context, layout, new ArrayList<>(Collections.singletonList("work")),
                "team1", null));
        // The earlier chips were removed before the team chips were added.
        assertEquals(1, layout.getChildCount());
        assertEquals(Config.getTextColorForQueueClass("gq-queue-bkgnd-20"),
                ((TextView) layout.getChildAt(0)).getCurrentTextColor());
        // With no listener, the chip is not clickable.
        assertFalse(layout.getChildAt(0).isClickable());

        // An empty list returns false and clears the layout.
        assertFalse(UIUtils.setTags(context, layout, new ArrayList<String>(), null, null));
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void attachmentRowsOpenThroughTheAttachmentListeners() {
        GQAttachment image = new GQAttachment();
        image.name = "photo.jpg";
        // The icon names mark one attachment as an image and the other as audio, and they decide
        // which listener opens each row.
        image.icon = "icon_11_image_list.png";
        GQAttachment audio = new GQAttachment();
        audio.name = "memo.m4a";
        audio.icon = "icon_10_audio_list.png";
        final ArrayList<String> opened = new ArrayList<>();
        AttachmentClickListener.OnImageAttachmentClickedListener onImage = a -> opened.add("image " + a.name);
        AttachmentClickListener.OnAudioAttachmentClickedListener onAudio = a -> opened.add("audio " + a.name);
        AttachmentClickListener.OnEmailAttachmentClickedListener onEmail = a -> opened.add("email " + a.name);
        LinearLayout layout = new LinearLayout(context);

        assertTrue(UIUtils.setAttachments(context, layout, new ArrayList<>(Arrays.asList(image, audio)),
                onImage, onAudio, onEmail));
        assertEquals(2, layout.getChildCount());
        // Rows follow the list order, and each one shows the attachment's name.
        assertEquals("memo.m4a", ((TextView) layout.getChildAt(1)).getText().toString());
        // The clicks are made in reverse order, so each row is shown to reach its own listener and
        // not one fixed by position.
        layout.getChildAt(1).performClick();
        layout.getChildAt(0).performClick();
        assertEquals(Arrays.asList("audio memo.m4a", "image photo.jpg"), opened);

        // An item without attachments stores none at all.
        assertFalse(UIUtils.setAttachments(context, layout, null, onImage, onAudio, onEmail));
        assertEquals(0, layout.getChildCount());
    }
}
