/*
 * Checks two rules the task features rest on: the summary text GQRecurRule.updateSummaryText
 * builds for each repeat pattern, and what toggling completion through UpdateItemCompleteTask does
 * to a task tree when the account's oneStep setting is "top". The summary test builds rules with
 * rule() and reads them back with summary(), with no database involved. The completion test
 * installs the background executor as AsyncTask's executor, registers WelteMexProvider, stores a
 * current account, seeds rows with insert() and then drives each toggle() to its end before
 * reading rows back.
 */
package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Looper;

import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQRecurRule;
import com.weltemex.android.app.tasks.UpdateItemCompleteTask;
import com.weltemex.android.app.util.ModelUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The rules the task jobs rest on that the job tests and UIUtilsTest/ModelUtilsTest leave open:
 * the recurrence summary of each pattern, and completion with the "top" one-step setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {
    /**
     * Single-threaded, so an empty job submitted after a task can only finish once that task's
     * background work is done; toggle() waits on this.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        // Stops the worker thread so it does not outlive the test.
        background.shutdownNow();
    }

    private static GQRecurRule rule(int freqNum, String pattern, String repeatBy, String repeatFrom) {
        GQRecurRule rule = new GQRecurRule();
        rule.freqNum = freqNum;
        rule.freqPattern = pattern;
        rule.repeatBy = repeatBy;
        rule.repeatFrom = repeatFrom;
        // Every rule gets the same weekdays, but only the weekly summary names them.
        rule.repeatOn = new ArrayList<>(Arrays.asList("Monday", "Friday"));
        return rule;
    }

    private static String summary(GQRecurRule rule, Calendar date) {
        // The date supplies the day, ordinal weekday or month-and-day that month and year
        // summaries name.
        rule.updateSummaryText(date);
        return rule.summary;
    }

    @Test
    public void recurrenceSummaryOfEachPattern() {
        Calendar thirdTuesday = Calendar.getInstance();
        // clear() zeroes the time fields, so only the date set next counts.
        thirdTuesday.clear();
        // 2024-06-18 is a Tuesday and the third one of the month (4, 11, 18).
        thirdTuesday.set(2024, Calendar.JUNE, 18);
        Calendar lastFriday = Calendar.getInstance();
        lastFriday.clear();
        lastFriday.set(2024, Calendar.MAY, 31);

        assertEquals("Daily", summary(rule(1, GQRecurRule.DAY_PATTERN, null, "due"), thirdTuesday));
        assertEquals("Every 2 weeks on Monday, Friday", summary(rule(2, GQRecurRule.WEEK_PATTERN, null, "due"), thirdTuesday));
        // BY_MONTH names the day of the month; BY_WEEK in the next cases names the ordinal
        // weekday.
        assertEquals("Monthly on day 18", summary(rule(1, GQRecurRule.MONTH_PATTERN, GQRecurRule.BY_MONTH, "due"), thirdTuesday));
        assertEquals("Every 3 months on the third Tuesday",
                summary(rule(3, GQRecurRule.MONTH_PATTERN, GQRecurRule.BY_WEEK, "due"), thirdTuesday));
        // May 31 2024 is the fifth Friday, yet the summary calls it "last".
        assertEquals("Monthly on the last Friday", summary(rule(1, GQRecurRule.MONTH_PATTERN, GQRecurRule.BY_WEEK, "due"), lastFriday));
        assertEquals("Annually on Jun 18", summary(rule(1, GQRecurRule.YEAR_PATTERN, null, "due"), thirdTuesday));
        // from completion no day or date is named
        assertEquals("Every 10 days from completion date",
                summary(rule(10, GQRecurRule.DAY_PATTERN, null, GQRecurRule.DATE_COMPLETED), thirdTuesday));
        // repeatOn is still Monday, Friday here, but the completion form leaves the weekdays out.
        assertEquals("Weekly from completion date",
                summary(rule(1, GQRecurRule.WEEK_PATTERN, null, GQRecurRule.DATE_COMPLETED), thirdTuesday));
    }

    private void insert(ContentResolver cr, String key, String parentKey, String position) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("accountKey", "acct1");
        cv.put("queueKey", "q1");
        cv.put("parentItemKey", parentKey);
        // Positions are strings compared as text: "a" sorts before "b", and subtasks use "m".
        cv.put("position", position);
        cv.put("completed", false);
        cv.put("crossed", false);
        cv.put("owner", 1);
        cr.insert(ItemTable.CONTENT_URI, cv);
    }

    private void toggle(BaseActivity activity, String key) throws Exception {
        Bundle args = new Bundle();
        // The task reads the item as JSON from the bundle, so it sees the row as it stands before
        // this toggle.
        args.putString("itemObj", ModelUtils.getItem(activity.getContentResolver(), key).toJsonString());
        new UpdateItemCompleteTask(activity).execute(args);
        // Waits for the task's background work, then the idle below delivers its result on the
        // main thread.
        background.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withOneStepTopATopLevelTaskCompletesWithItsSubtasksAndASubtaskIsOnlyCrossed() throws Exception {
        // Has to come before any task starts, or the task would not run on the background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Robolectric.setupContentProvider(WelteMexProvider.class, WelteMexProvider.CONTENT_AUTHORITY);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        GQAccount account = new GQAccount("u@x.example", "auth", "acct1");
        account.settings_oneStep = "top";
        // The task reads oneStep from the saved current account, so it must be stored and made
        // current first.
        WelteMexSharedPrefs.saveAccount(activity, account);
        WelteMexSharedPrefs.setCurrentAccountEmail(activity, account.email);
        ContentResolver cr = activity.getContentResolver();
        insert(cr, "A", null, "a");
        insert(cr, "A1", "A", "m");
        insert(cr, "A1x", "A1", "m");
        insert(cr, "B", null, "b");
        insert(cr, "B1", "B", "m");

        // Completing top-level A completes the whole subtree and clears every position.
        toggle(activity, "A");
        for (String key : new String[] {"A", "A1", "A1x"}) {
            GQItem item = ModelUtils.getItem(cr, key);
            assertTrue(key, item.completed);
            assertEquals(key, null, item.position);
        }

        // A subtask toggled under "top" is only crossed out; it is not completed, and its parent
        // is left as it was.
        toggle(activity, "B1");
        GQItem b1 = ModelUtils.getItem(cr, "B1");
        assertTrue(b1.crossed);
        assertFalse(b1.completed);
        assertFalse(ModelUtils.getItem(cr, "B").crossed);

        // reopening a nested subtask reopens the tasks above it
        toggle(activity, "A1x");
        // Toggling the completed A1x reopens it and its ancestors, and each of them gets a
        // position again.
        for (String key : new String[] {"A", "A1", "A1x"}) {
            GQItem item = ModelUtils.getItem(cr, key);
            assertFalse(key, item.completed);
            assertTrue(key, item.position != null);
        }
        // A's new position sorts after B's "b", so the reopened task is placed after B.
        assertTrue(ModelUtils.getItem(cr, "A").position.compareTo("b") > 0);
    }
}
