package com.weltemex.android.app.models;

import android.text.TextUtils;

import com.weltemex.android.app.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Represents a WelteMex Recurrence Rule model.
 */
public class GQRecurRule extends GQModel {

    // Pattern constants
    public static final String DAY_PATTERN = "Daily";
    public static final String WEEK_PATTERN = "Weekly";
    public static final String MONTH_PATTERN = "Monthly";
    public static final String YEAR_PATTERN = "Annually";

    // Repeat-by constants
    public static final String BY_WEEK = "byWeek"; // Used for day of week in a month, monthly recurrence only
    public static final String BY_MONTH = "byMonth"; // Used for day of month, monthly recurrence only

    // Repeat-from constants
    public static final String DATE_COMPLETED = "completed";

    // Day sub-labels - for repeat-by week
    public static final String[] weekOfMonth = {"first", "second", "third", "fourth", "last"};

    // Helper hash map of human-readable labels for recurrence type items
    public static HashMap<String, String> patternLabels = new HashMap<String, String>();

    // Calendar weekday constants and their names
    public static ArrayList<Integer> calendarDayArray = new ArrayList<Integer>();
    /**
     * Parallel to calendarDayArray: the same index gives the matching name, starting with Sunday.
     */
    public static ArrayList<String> dayArray = new ArrayList<String>();

    // Initialize the hash map for recurrence pattern labels
    static {

        // Pattern labels
        patternLabels.put(DAY_PATTERN, "day");
        patternLabels.put(WEEK_PATTERN, "week");
        patternLabels.put(MONTH_PATTERN, "month");
        patternLabels.put(YEAR_PATTERN, "year");

        // Static weekday arrays
        calendarDayArray.add(Calendar.SUNDAY);
        calendarDayArray.add(Calendar.MONDAY);
        calendarDayArray.add(Calendar.TUESDAY);
        calendarDayArray.add(Calendar.WEDNESDAY);
        calendarDayArray.add(Calendar.THURSDAY);
        calendarDayArray.add(Calendar.FRIDAY);
        calendarDayArray.add(Calendar.SATURDAY);
        dayArray.add("Sunday");
        dayArray.add("Monday");
        dayArray.add("Tuesday");
        dayArray.add("Wednesday");
        dayArray.add("Thursday");
        dayArray.add("Friday");
        dayArray.add("Saturday");
    }

    // Private variables
    private static final String formatDateString = "MMM d, yyyy";

    // Public fields
    public int freqNum;
    public String freqPattern;
    public String repeatBy; // Only for monthly repeats
    public String repeatFrom;
    public ArrayList<String> repeatOn; // Used by weekly repeats
    public String endDate;

    public String summary;

    /**
     * Get a formatter of the month and day alone
     *
     * @return SimpleDateFormat Annual formatter.
     */
    public static SimpleDateFormat getAnnualFormat() {
        // Each getter returns a new formatter, since SimpleDateFormat is not thread-safe. All use
        // the default locale.
        return new SimpleDateFormat("MMM d");
    }

    /**
     * Get a formatter for day of month
     *
     * @return SimpleDateFormat Day of month formatter.
     */
    public static SimpleDateFormat getByMonthFormat() {
        return new SimpleDateFormat("d");
    }

    /**
     * Get a formatter for day of week name
     *
     * @return SimpleDateFormat Day of week formatter.
     */
    public static SimpleDateFormat getByWeekFormat() {
        return new SimpleDateFormat("EEEE");
    }

    /**
     * Get a formatter for day of week in month
     *
     * @return SimpleDateFormat Day of week in month formatter.
     */
    public static SimpleDateFormat getDayOfWeekInMonthFormat() {
        // "F" yields the day-of-week-in-month, 1 to 5, used to index weekOfMonth.
        return new SimpleDateFormat("F");
    }

    /**
     * Updates the cached text summary of the recurrence rule
     */
    public void updateSummaryText(Calendar recurCal) {
        String text = "";
        // For example, freqNum 3 with Weekly gives "Every 3 weeks". A pattern missing from
        // patternLabels yields "nulls".
        String unit = patternLabels.get(freqPattern) + "s";

        // Create the recurrence summary text
        text += freqNum == 1 ? freqPattern : ("Every " + freqNum + " " + unit);

        // Repeating from completion takes precedence, so no weekday, day or date detail is added.
        if (TextUtils.equals(repeatFrom, DATE_COMPLETED)) {
            text += " from completion date";
        }
        else if (TextUtils.equals(freqPattern, WEEK_PATTERN)) {
            // repeatOn is joined as stored, e.g. Monday and Friday give "Weekly on Monday,
            // Friday".
            text += " on " + TextUtils.join(", ", repeatOn);
        }
        else if (TextUtils.equals(freqPattern, MONTH_PATTERN)) {
            if (TextUtils.equals(repeatBy, BY_MONTH)) {
                text += " on day " + getByMonthFormat().format(recurCal.getTime());
            }
            else {
                // Subtract one to index weekOfMonth, e.g. the third Tuesday gives "third Tuesday".
                // Only a fifth occurrence is labelled "last".
                text += " on the " + weekOfMonth[Integer.parseInt(getDayOfWeekInMonthFormat().format(recurCal.getTime())) - 1] + " " + getByWeekFormat().format(recurCal.getTime());
            }
        }
        else if (TextUtils.equals(freqPattern, YEAR_PATTERN)) {
            text += " on " + getAnnualFormat().format(recurCal.getTime());
        }

        // Final step, show the ends date if it's specified
        if (endDate != null) {
            // The end date is appended in every branch, shown in "MMM d, yyyy" form.
            text += ", until " + UIUtils.formatDateString(endDate, formatDateString);
        }

        // Update object with summary text
        summary = text;
    }
}
