/*
 * Tests RatingUtils.promptUserRating, which decides from counters in its own SharedPreferences
 * file whether to ask for a rating. launchNextDay simulates a launch on a new day by moving the
 * stored last-launch time back before each call. The tests check which call first returns true,
 * when the next prompt comes, and that the don't-show flag blocks all prompts.
 */
package com.weltemex.android.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** One launch a day: the last launch is moved back past 24 hours before each call. */
    private boolean launchNextDay() {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(RatingUtils.PREF_NAME, 0);
        // The value is 0 before the first launch. In that case nothing is shifted and the call
        // records the first launch.
        long last = prefs.getLong(RatingUtils.PREF_TIME_OF_LAST_LAUNCH, 0);
        if (last != 0) {
            // 25 hours is 90,000,000 ms, enough to move past a 24-hour boundary. commit() writes
            // the value at once, so the next call reads it.
            prefs.edit().putLong(RatingUtils.PREF_TIME_OF_LAST_LAUNCH, last - 25L * 60 * 60 * 1000).commit();
        }
        return RatingUtils.promptUserRating(context);
    }

    @Test
    public void promptsOnSeventhDayThenAfterFourteenLaunches() {
        // Days 1 to 6 return false, and the prompt first appears on the 7th daily launch.
        for (int day = 1; day < 7; day++) {
            assertFalse("day " + day, launchNextDay());
        }
        assertTrue(launchNextDay());
        // Launches on the same day still count toward the next prompt.
        for (int i = 1; i < 14; i++) {
            assertFalse("launch " + i, RatingUtils.promptUserRating(context));
        }
        // The 14th launch after the first prompt shows it again, which makes two prompts recorded
        // in total.
        assertTrue(RatingUtils.promptUserRating(context));
        assertEquals(2, context.getSharedPreferences(RatingUtils.PREF_NAME, 0)
                .getInt(RatingUtils.PREF_TOTAL_PROMPTS_SHOWN, 0));
    }

    @Test
    public void neverPromptsAfterDontShowAgain() {
        // After this flag is set, ten launches on separate days produce no prompt, including past
        // day 7.
        RatingUtils.setDontShowRatingPrompt(context);
        for (int day = 0; day < 10; day++) {
            assertFalse(launchNextDay());
        }
    }
}
