package com.weltemex.android.app.models;

import android.text.TextUtils;

import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Represents a WelteMex user's settings
 */
public class GQAccount extends GQModel {

    private static final String TAG = LogUtils.makeLogTag(GQAccount.class);

    // Product codes
    public static final String PRODUCT_BUSINESS = "business";
    public static final String PRODUCT_FULL = "full";
    public static final String PRODUCT_FREE_TRIAL = "freeTrial";
    public static final String PRODUCT_BUSINESS_FREE_TRIAL = "businessFreeTrial";
    public static final String PRODUCT_LITE = "lite";
    /**
     * Maps product codes to display names. A product code not listed here gives null from get().
     */
    public static HashMap<String, String> PRODUCT_NAMES = new HashMap<String, String>();

    static {
        PRODUCT_NAMES.put(PRODUCT_BUSINESS, "WelteMex for BUSINESS");
        PRODUCT_NAMES.put(PRODUCT_FULL, "WelteMex for YOU");
        PRODUCT_NAMES.put(PRODUCT_FREE_TRIAL, "WelteMex for YOU (Free Trial)");
        PRODUCT_NAMES.put(PRODUCT_BUSINESS_FREE_TRIAL, "WelteMex for BUSINESS (Free Trial)");
        PRODUCT_NAMES.put(PRODUCT_LITE, "WelteMex Lite");
    }

    // Public fields
    public String email;
    public String authKey;
    public String key;
    public String ustamp;
    public int databaseVersion;
    public String settings_weekStart;
    public String settings_dateFormat;
    public String settings_defaultTimeDuration;
    public String settings_defaultDateDuration;
    public boolean settings_insertTop;
    public boolean settings_smsAllowed;
    public String settings_oneStep;
    public String settings_driveParentId;
    public boolean settings_quickAddDisabled;
    public String settings_defaultReminderType;
    public String settings_defaultReminderAmount;
    public boolean settings_calendarPrompt;
    public boolean settings_calendarIntegration;
    public String product;
    public long expiration;
    public String intercomHash;
    public String firstName;
    public String lastName;
    public String picUrl;

    public HashMap<String, String> tagMap;

    // Tag maps keyed by ancestor key
    public HashMap<String, HashMap<String, String>> ancestorTagMap;
    public boolean freeTrialStarted = false;
    public int consecutiveSyncFailures = 0;
    public boolean gcmRegistered;
    public boolean sentDriveAuthToServers = false;
    public boolean teamsActivated;

    /**
     * Default constructor. Initializes some variables
     */
    public GQAccount() {

        // This constructor only creates the tag maps. All other fields keep Java defaults, so
        // teamsActivated is false here but true with the three-argument constructor.
        tagMap = new HashMap<String, String>();
        ancestorTagMap = new HashMap<String, HashMap<String, String>>();
    }

    /**
     * Constructs a new WelteMex account object
     */
    public GQAccount(String accountEmail, String accountAuthKey, String accountKey) {
        email = accountEmail;
        authKey = accountAuthKey;
        key = accountKey;

        tagMap = new HashMap<String, String>();
        ancestorTagMap = new HashMap<String, HashMap<String, String>>();
        gcmRegistered = false;

        settings_calendarPrompt = false;

        product = "";
        expiration = 0;
        intercomHash = "";
        freeTrialStarted = false;
        firstName = "";
        lastName = "";
        picUrl = "";
        sentDriveAuthToServers = false;
        // New accounts built from credentials start with teams activated, unlike the other flags,
        // which start false.
        teamsActivated = true;
    }

    /**
     * Get a formatter for displaying expiration time
     */
    public static SimpleDateFormat getExpirationFormat() {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. It
        // uses the default locale.
        return new SimpleDateFormat("MMM d, yyyy");
    }

    /**
     * Get expiration time as formatted string, or an empty string if no expiration is set
     */
    public String getExpirationFormatted() {
        String formatted = "";

        // A zero or negative expiration means none is set, and the method returns an empty string
        // instead of a date.
        if (expiration > 0) {
            Calendar expirationCal = Calendar.getInstance();
            // expiration is stored in seconds and multiplied by 1000 to get milliseconds. For
            // example, 86400 becomes 86400000 ms. The arithmetic is done in long, so it does not
            // overflow.
            expirationCal.setTimeInMillis(expiration * 1000);
            formatted = getExpirationFormat().format(expirationCal.getTime());
        }

        return formatted;
    }

    /**
     * Look up a map of tags by the ancestor's key. Falls back to this account's key when no
     * ancestor key is given.
     *
     * @param ancestorKey String The ancestor's key.
     * @return HashMap<String, String> Tag map for the ancestor, or an empty map if none exists.
     */
    public HashMap<String, String> getTagMapForAncestor(String ancestorKey) {
        // Null and empty ancestor keys both fall back to the account's own key.
        String lookupKey = ancestorKey != null && !TextUtils.isEmpty(ancestorKey) ?
                ancestorKey : key;
        HashMap<String, String> map = ancestorTagMap.get(lookupKey);
        // The empty map returned for a missing key is not stored, so entries added to it are lost.
        return map != null ? map : new HashMap<String, String>();
    }

    /**
     * Check if this account has expired or not
     *
     * @return boolean
     */
    public boolean isExpired() {
        // The boundary is inclusive: an expiration equal to the current stamp already counts as
        // expired.
        return expiration <= ModelUtils.getUTCNowStamp();
    }

    /**
     * Resets the account
     */
    public void reset() {
        // Clears only sync and registration state. Credentials, settings, product and tag maps are
        // kept.
        ustamp = "";
        consecutiveSyncFailures = 0;
        gcmRegistered = false;
        sentDriveAuthToServers = false;
    }

    /**
     * Check if an account is allowed to create/manage teams
     *
     * @return boolean
     */
    public boolean teamsAllowed() {
        // Both business products qualify, but only while not expired. A null product gives false.
        return (TextUtils.equals(product, PRODUCT_BUSINESS) || TextUtils.equals(product,
                PRODUCT_BUSINESS_FREE_TRIAL)) && !isExpired();
    }
}
