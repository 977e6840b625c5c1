/*
 * Decides when to show an app-rating prompt and keeps all its state in the private
 * SharedPreferences file "gq_rating_prefs". Each call to promptUserRating counts launches at most
 * once per day and counts calls since the last prompt. When the thresholds are met, it records the
 * prompt and returns true. setDontShowRatingPrompt stops all later prompts, showDoNotRemindButton
 * reports whether enough prompts have been shown, and clearRatingData erases everything, including
 * the opt-out.
 */
package com.weltemex.android.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class RatingUtils {
    public static final String TAG = LogUtils.makeLogTag(RatingUtils.class);

    public static final String PREF_NAME = "gq_rating_prefs";

    /**
     * With both day minimums at zero, the elapsed-time checks pass whenever the clock has not
     * moved backwards, so only the launch counts decide when to prompt.
     */
    public static final int MIN_DAYS_UNTIL_INITIAL_PROMPT = 0;
    public static final int MIN_LAUNCHES_UNTIL_INITIAL_PROMPT = 7;
    public static final int MIN_DAYS_UNTIL_NEXT_PROMPT = 0;
    public static final int MIN_LAUNCHES_UNTIL_NEXT_PROMPT = 14;
    public static final int MIN_PROMPTS_BEFORE_NO_BUG = 4;

    public static final String PREF_DONT_SHOW_AGAIN = "PREF_DONT_SHOW_AGAIN";
    public static final String PREF_TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";
    public static final String PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
    public static final String PREF_TIME_OF_LAST_LAUNCH = "PREF_TIME_OF_LAST_LAUNCH";
    public static final String PREF_TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";
    public static final String PREF_LAUNCHES_SINCE_LAST_PROMPT = "PREF_LAUNCHES_SINCE_LAST_PROMPT";
    public static final String PREF_TOTAL_PROMPTS_SHOWN = "PREF_TOTAL_PROMPTS_SHOWN";

    public static void clearRatingData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        prefs.edit().clear().commit();
    }

    public static boolean promptUserRating(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return false;
        }

        long currentMillis = System.currentTimeMillis();

        SharedPreferences.Editor editor = prefs.edit();

        // A missing value defaults to 0, so the first call always counts as a launch.
        long timeOfLaunch = prefs.getLong(PREF_TIME_OF_LAST_LAUNCH, 0);

        int totalLaunches = prefs.getInt(PREF_TOTAL_LAUNCH_COUNT, 0);

        int totalPromptsShown = prefs.getInt(PREF_TOTAL_PROMPTS_SHOWN, 0);

        LogUtils.LOGV(TAG, "currentMillis " + currentMillis);
        LogUtils.LOGV(TAG, "timeOfLastLaunch " + timeOfLaunch);
        LogUtils.LOGV(TAG, "totalPromptsShown " + totalPromptsShown);

        // 86,400,000 fits in an int. The day-minimum products below are also int arithmetic, so a
        // day constant above 24 would overflow.
        int ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

        // Calls at 09:00 and 20:00 on the same day count as one launch. The next counted launch
        // needs 24 hours after the last counted one, not a new calendar day.
        if (currentMillis - timeOfLaunch >= ONE_DAY_MILLIS) {
            // Increment the launch counter each time but only
            // if the time elapsed is the equivalent of one day
            totalLaunches += 1;
            editor.putInt(PREF_TOTAL_LAUNCH_COUNT, totalLaunches);
            editor.putLong(PREF_TIME_OF_LAST_LAUNCH, currentMillis);
            LogUtils.LOGV(TAG, "updating launch count to " + totalLaunches);
        }

        long timeOfFirstLaunch = prefs.getLong(PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
        if (timeOfFirstLaunch == 0) {
            timeOfFirstLaunch = currentMillis;
            editor.putLong(PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfFirstLaunch);
        }

        long timeOfLastPrompt = prefs.getLong(PREF_TIME_OF_LAST_PROMPT, 0);

        int launchesSinceLastPrompt = prefs.getInt(PREF_LAUNCHES_SINCE_LAST_PROMPT, 0);
        // Unlike totalLaunches, this counter grows on every call, with no daily limit.
        launchesSinceLastPrompt += 1;
        editor.putInt(PREF_LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);

        // Wait at least n days before opening
        if (totalLaunches >= MIN_LAUNCHES_UNTIL_INITIAL_PROMPT) {
            // This is reached once seven launches, each at least a day apart, have been counted.
            // totalLaunches never goes down, so from then on this check stays passed until the
            // data is cleared.
            boolean timeToShow = currentMillis - timeOfFirstLaunch >= (MIN_DAYS_UNTIL_INITIAL_PROMPT * ONE_DAY_MILLIS);

            if (timeToShow) {
                // Wait at least n days before opening again
                if ((timeOfLastPrompt == 0) || ((launchesSinceLastPrompt >= MIN_LAUNCHES_UNTIL_NEXT_PROMPT) && (currentMillis - timeOfLastPrompt >= (MIN_DAYS_UNTIL_NEXT_PROMPT * ONE_DAY_MILLIS)))) {
                    // The first prompt needs no earlier prompt time, while later ones need 14
                    // calls since the last prompt. Putting 0 here overrides the incremented value
                    // written above, because the later put to the same editor wins.
                    editor.putLong(PREF_TIME_OF_LAST_PROMPT, currentMillis);
                    editor.putInt(PREF_LAUNCHES_SINCE_LAST_PROMPT, 0);

                    editor.putInt(PREF_TOTAL_PROMPTS_SHOWN, totalPromptsShown + 1);
                    // Every path commits, so the launch counters are saved even when no prompt is
                    // shown.
                    editor.commit();
                    return true;

                } else { // there wasn't enough time since the last prompt, or not enough launches
                    editor.commit();
                }
            } else { // there wasn't enough time since the initial launch
                editor.commit();
            }
        } else {
            editor.commit();
        }

        return false;
    }

    public static void setDontShowRatingPrompt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
        editor.commit();
    }

    public static boolean showDoNotRemindButton(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        int totalPromptsShown = prefs.getInt(PREF_TOTAL_PROMPTS_SHOWN, 0);

        // This becomes true once promptUserRating has returned true four times.
        return totalPromptsShown >= MIN_PROMPTS_BEFORE_NO_BUG;
    }
}
