/*
 * Holds one set of calendar integration settings as public fields; extending GQModel lets Gson
 * convert it to and from JSON.
 */
package com.weltemex.android.app.models;

/**
 * Represents WelteMex calendar integration settings.
 */
public class GQCalendarSettings extends GQModel {

    // Public fields
    public int id;
    public String key;
    public String dateCreated;
    public String ancestorKey;
    public boolean calendarIntegration;
    public String defaultReminderType;
    public String defaultReminderAmount;
    public String defaultTimeDuration;
    public String defaultDateDuration;
}
