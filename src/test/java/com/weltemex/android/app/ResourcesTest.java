/*
 * Checks that the string arrays and drawables the app reads by position, state or class have the
 * length, order and type the code relies on. The first test compares array lengths, then walks the
 * sorting and grouping arrays through GQGroupSettings' index conversions and matches each label
 * against a key word chosen by the resulting settings value. The second test switches the
 * check-box drawables between checked and unchecked states, and checks the concrete classes of the
 * queue shape and of both file-icon maps.
 */
package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.weltemex.android.app.models.GQGroupSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the code assumes about the arrays and drawables it reads by index, state or class, at the
 * positions and for the files no job test picks. (The drawer's rows are MyQueuesJobsTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Loaded from the Robolectric application, so the app's merged resources are read for each
     * test instance.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** Each label array runs parallel to a value array in the code, position by position. */
    @Test
    public void labelArraysParallelTheirValues() {
        // EditItemActivity: reminderTypeKeys, reminderTypeKeysNoSms, reminderAmountKeys,
        // dateDurationKeys, timeDurationKeys.
        assertEquals(3, res.getStringArray(R.array.reminder_types_array).length);
        // Position 1 must be the SMS label; the variant without SMS holds 2 entries against 3
        // here.
        assertEquals("SMS", res.getStringArray(R.array.reminder_types_array)[1]);
        assertEquals(2, res.getStringArray(R.array.reminder_types_array_no_sms).length);
        assertEquals(24, res.getStringArray(R.array.reminder_amounts_array).length);
        assertEquals(10, res.getStringArray(R.array.date_durations_array).length);
        assertEquals(20, res.getStringArray(R.array.time_durations_array).length);
        // RecurDialog: repeatFromValueArray, freqPatternArray, repeatByValueArray.
        assertEquals(2, res.getStringArray(R.array.recur_repeatFrom_array).length);
        assertEquals(4, res.getStringArray(R.array.recur_freqPattern_array).length);
        assertEquals(2, res.getStringArray(R.array.recur_repeatBy_array).length);
        // SortGroupDialog: 0 opens grouping, 1 opens sorting.
        assertEquals(2, res.getStringArray(R.array.sort_group_array).length);

        // SortingDialog and GroupingDialog check the item at GQGroupSettings' array index.
        String[] sortLabels = res.getStringArray(R.array.sorting_array);
        // Indexed by the settings' sorting value, not by array position, so each label must name
        // the field that its position selects.
        String[] sortWords = {"Due date", "created", "completed", "Name", "Tag", "Queue order"};
        GQGroupSettings settings = new GQGroupSettings();
        for (int i = 0; i < sortLabels.length; i++) {
            // Round trip: the index set must come back unchanged, so each array position maps to
            // exactly one sorting and direction pair.
            settings.setSortingFromArrayIndex(i);
            assertEquals(i, settings.getSortingArrayIndex());
            assertTrue(sortLabels[i], sortLabels[i].contains(sortWords[settings.sorting]));
        }
        // Tag sorting in descending direction must map to the last label; a label added after it
        // would fail this check.
        settings.sorting = GQGroupSettings.S_TAG;
        settings.sortingDirection = GQGroupSettings.DESC;
        assertEquals(sortLabels.length - 1, settings.getSortingArrayIndex());

        String[] groupLabels = res.getStringArray(R.array.grouping_array);
        // Indexed by the grouping value; for example, value 3 must land on the no-grouping label.
        String[] groupWords = {"Queue", "Due date", "Tag", "No grouping"};
        for (int i = 0; i < groupLabels.length; i++) {
            settings.setGroupingFromArrayIndex(i);
            assertTrue(groupLabels[i], groupLabels[i].contains(groupWords[settings.grouping]));
        }
        // A grouping value outside the word table, -1 here, must fall back to the last label.
        settings.grouping = -1;
        assertEquals(groupLabels.length - 1, settings.getGroupingArrayIndex());
    }

    /** setImageState(state_checked) must switch the check boxes; callers cast the others. */
    @Test
    public void drawablesHaveTheFormTheCodeUses() {
        // Each box must show a different current drawable when checked than when its state is
        // emptied; a selector that ignores state_checked returns the same one, and assertNotSame
        // fails.
        for (int id : new int[] {R.drawable.checkbox_large, R.drawable.checkbox_medium,
                R.drawable.checkbox_small}) {
            Drawable box = res.getDrawable(id, null);
            box.setState(new int[] {android.R.attr.state_checked});
            // Captured before the state is reset, because getCurrent follows the latest setState.
            Drawable checked = box.getCurrent();
            box.setState(new int[0]);
            assertNotNull(checked);
            assertNotSame(res.getResourceEntryName(id), checked, box.getCurrent());
        }
        // Must inflate as a shape drawable; a bitmap or a selector here fails the instanceof
        // check.
        assertTrue(res.getDrawable(R.drawable.queue_round_large, null) instanceof GradientDrawable);
        // Every value in both icon maps must be a plain bitmap; the entry name in the message
        // tells which resource failed.
        for (int id : Config.fileIcons.values()) {
            assertTrue(res.getResourceEntryName(id),
                    res.getDrawable(id, null) instanceof BitmapDrawable);
        }
        for (int id : Config.fileColorIcons.values()) {
            assertTrue(res.getResourceEntryName(id),
                    res.getDrawable(id, null) instanceof BitmapDrawable);
        }
    }
}
