/*
 * Caches calendar settings per ancestor key, loaded from the calendar-settings table, and answers
 * default lookups. When no row exists for a key, each lookup falls back to the account-wide value.
 * getInstance keeps one instance per tag inside a retained fragment without a view, so the cache
 * survives configuration changes of the hosting activity. Without a FragmentManager it returns a
 * fresh instance that is not retained. reload must run to fill the cache; until then every getter
 * answers from the account. reload adds or replaces entries but never removes ones that have left
 * the table.
 */
package com.weltemex.android.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.weltemex.android.app.data.CalendarSettingsTable;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQCalendarSettings;

import java.util.HashMap;

public class CalendarConfigManager {
    public static final String TAG = LogUtils.makeLogTag(CalendarConfigManager.class);

    /**
     * Maps ancestorKey to GQCalendarSettings. The raw HashMap means every getter must cast what it
     * reads.
     */
    public HashMap settingsByKey;

    /**
     * Calls with the same manager and tag return the same instance: the first creates the fragment
     * and the instance, and later ones read the instance back from that fragment.
     */
    public static CalendarConfigManager getInstance(FragmentManager fm, String retainTag) {
        CalendarConfigManager instance = null;
        RetainFragment retainFragment = null;
        if(fm != null) {
            retainFragment = findOrCreateRetainFragment(fm, retainTag);
            instance = (CalendarConfigManager) retainFragment.getObject();
        }

        // Also covers a found fragment that holds no object yet; the new instance is then stored
        // in it.
        if(instance == null) {
            instance = new CalendarConfigManager();

            if(retainFragment != null) {
                retainFragment.setObject(instance);
            }
        }

        return instance;
    }

    public static CalendarConfigManager getInstance(FragmentManager fm) {
        return getInstance(fm, TAG);
    }

    public CalendarConfigManager() {
        initCache();
    }

    /**
     * The add is committed asynchronously, so findFragmentByTag sees the new fragment only after
     * the transaction runs. commitAllowingStateLoss lets this happen even after the activity's
     * state is saved.
     */
    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm, String tag) {
        // Throws ClassCastException if a fragment of another type already holds this tag.
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        return fragment;
    }

    /**
     * A stored row wins over the account. For example, a row for ancestor "q1" with
     * calendarIntegration false returns false even when the account has it on. An unknown or null
     * ancestorKey falls back to the account.
     */
    public boolean getCalendarIntegration(GQAccount account, String ancestorKey) {
        GQCalendarSettings settings = (GQCalendarSettings) settingsByKey.get(ancestorKey);
        if(settings != null) {
            return settings.calendarIntegration;
        } else {
            return account.settings_calendarIntegration;
        }
    }

    public String getDefaultDateDuraton(GQAccount account, String ancestorKey) {
        GQCalendarSettings settings = (GQCalendarSettings) settingsByKey.get(ancestorKey);
        if(settings != null) {
            return settings.defaultDateDuration;
        } else {
            return account.settings_defaultDateDuration;
        }
    }

    /**
     * When a row exists but its reminder amount column was NULL, this returns what the settings
     * object holds, not the account value, because the fallback applies only when no row exists.
     */
    public String getDefaultReminderAmount(GQAccount account, String ancestorKey) {
        GQCalendarSettings settings = (GQCalendarSettings) settingsByKey.get(ancestorKey);
        if(settings != null) {
            return settings.defaultReminderAmount;
        } else {
            return account.settings_defaultReminderAmount;
        }
    }

    public String getDefaultReminderType(GQAccount account, String ancestorKey) {
        GQCalendarSettings settings = (GQCalendarSettings) settingsByKey.get(ancestorKey);
        if(settings != null) {
            return settings.defaultReminderType;
        } else {
            return account.settings_defaultReminderType;
        }
    }

    public String getDefaultTimeDuration(GQAccount account, String ancestorKey) {
        GQCalendarSettings settings = (GQCalendarSettings) settingsByKey.get(ancestorKey);
        if(settings != null) {
            return settings.defaultTimeDuration;
        } else {
            return account.settings_defaultTimeDuration;
        }
    }

    public void reload(Context context) {
        ContentResolver resolver = context.getContentResolver();

        // Reads below go by column position 0 to 8, so this order must match the index sequence in
        // the loop.
        String[] columns = new String[]{ "_id", "key",
                "dateCreated", "ancestorKey",
                "calendarIntegration", "defaultDateDuration",
                "defaultTimeDuration", "defaultReminderType",
                "defaultReminderAmount"};

        Cursor settingsCursor = resolver.query(CalendarSettingsTable.CONTENT_URI, columns, null,null,null);

        GQCalendarSettings assignment = null;

        while(settingsCursor.moveToNext()) {
            assignment = new GQCalendarSettings();
            int index = 0;
            assignment.id = settingsCursor.getInt(index++);
            assignment.key = settingsCursor.getString(index++);
            assignment.dateCreated = settingsCursor.getString(index++);
            assignment.ancestorKey = settingsCursor.getString(index++);
            // Any non-zero integer counts as true, and only 0 as false.
            assignment.calendarIntegration = (settingsCursor.getInt(index++) == 0) ? false : true;
            assignment.defaultDateDuration = settingsCursor.getString(index++);
            assignment.defaultTimeDuration = settingsCursor.getString(index++);

            // Only the two reminder columns are checked for NULL; if NULL, the field keeps the
            // settings object's own initial value. index still advances so later positions stay
            // aligned.
            if(!settingsCursor.isNull(index)) {
                assignment.defaultReminderType = settingsCursor.getString(index);
            }
            index++;

            if(!settingsCursor.isNull(index)) {
                assignment.defaultReminderAmount = settingsCursor.getString(index);
            }
            index++;

            // Keyed by ancestorKey, not by key, so a later row with the same ancestorKey replaces
            // an earlier one.
            settingsByKey.put(assignment.ancestorKey, assignment);
        }

        settingsCursor.close();
    }

    /**
     * final so the constructor's call cannot be overridden. Calling it again drops every cached
     * setting until the next reload.
     */
    public final void initCache() {
        settingsByKey = new HashMap();
    }

    public static class RetainFragment extends Fragment {
        /**
         * Holds any one object for the owner; getInstance stores the manager here.
         */
        public Object object;

        public RetainFragment() {}

        public Object getObject() {
            return object;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained fragment is not destroyed and recreated on configuration change, so
            // object survives rotation. It is not written to the saved state, so it does not
            // survive process death.
            setRetainInstance(true);
        }

        public void setObject(Object o) {
            object = o;
        }
    }
}
