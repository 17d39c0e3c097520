package com.fennevo.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennevo.app.R;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Helper class to make saving and loading preferences easier.
 */
public class PreferenceEditor {

    /**
     * These values are stored under key_rounding_option; loadRoundingMode defaults to 0, which is
     * ROUNDING_MODE_NONE.
     */
    public static final int ROUNDING_MODE_NONE = 0;
    public static final int ROUNDING_MODE_UP = 1;
    public static final int ROUNDING_MODE_DOWN = 2;
    public static final int ROUNDING_MODE_NEAREST = 3;

    // Single instance of shared preferences
    private static SharedPreferences prefs;
    // Reference to the caller's context
    private Context context;

    /**
     * Retrieve an instance of the shared preference manager and store a reference to the context.
     *
     * @param context caller context
     */
    public PreferenceEditor(Context context) {
        // The cache is static and shared by every instance, so only the context of the first
        // instance ever constructed is used to open the preferences.
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each instance keeps its own context for resolving the resource-based key names used
        // below.
        this.context = context;
    }

    /**
     * Returns true whenever the key is stored, even if the stored value equals a load default; a
     * cleared appointment id still counts as present.
     */
    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    /* SAVE REGION */

    /**
     * Save the first time flag.
     */
    public void saveFirstTime(boolean value) {
        prefs.edit().putBoolean("key_first_time", value).apply();
    }

    /**
     * Tracking start time for notifications (HH:mm).
     *
     * @param value HHmm
     */
    public void saveTrackingStartTime(String value) {
        prefs.edit().putString("key_tracking_start_time", value).apply();
    }

    /**
     * End start time for notifications (HH:mm).
     *
     * @param value HHmm
     */
    public void saveTrackingEndTime(String value) {
        prefs.edit().putString("key_tracking_end_time", value).apply();
    }

    /**
     * Save flag to indicate that the user has changed their tracking dates from the default values.
     */
    public void saveIsTrackingDatesSet() {
        // Only ever stores true; nothing in this class resets the flag.
        prefs.edit().putBoolean("key_tracking_is_set", true).apply();
    }

    /**
     * Save flag to ignore the next bluetooth connect event.
     */
    public void saveIgnoreNextConnect(boolean value) {
        prefs.edit().putBoolean("key_ignore_next_connect", value).apply();
    }

    /**
     * Save the states of SwitchPreference objects for 7 days of the week.
     *
     * @param statesKeyed Map containing each day of the week as a key and Boolean states
     */
    public void saveTrackingDates(HashMap<String, Boolean> statesKeyed) {
        // All seven days are written through one editor and applied together. The map must hold a
        // non-null value for every day key, because unboxing a missing entry throws
        // NullPointerException before anything is saved.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("key_monday", statesKeyed.get("key_monday"));
        prefsEditor.putBoolean("key_tuesday", statesKeyed.get("key_tuesday"));
        prefsEditor.putBoolean("key_wednesday", statesKeyed.get("key_wednesday"));
        prefsEditor.putBoolean("key_thursday", statesKeyed.get("key_thursday"));
        prefsEditor.putBoolean("key_friday", statesKeyed.get("key_friday"));
        prefsEditor.putBoolean("key_saturday", statesKeyed.get("key_saturday"));
        prefsEditor.putBoolean("key_sunday", statesKeyed.get("key_sunday"));
        prefsEditor.apply();
    }

    /**
     * Save ignored caller ID numbers.
     *
     * @param ignoredContacts Set of contacts the user had deselected
     */
    public void saveIgnoredContacts(Set<String> ignoredContacts) {
        prefs.edit().putStringSet(context.getString(R.string.pref_ignored_contacts), ignoredContacts).apply();
    }

    /**
     * Save active contact groups to detect for creating events are notifying
     *
     * @param contactGroups Set of active contact groups.
     */
    public void saveActiveContactGroups(Set<String> contactGroups) {
        prefs.edit().putStringSet(context.getString(R.string.preference_active_contact_groups), contactGroups).apply();
    }

    /* LOAD REGION */

    /**
     * Load the states of SwitchPreference objects for 7 days of the week.
     *
     * @return Keyed Map of SwitchPreference objects for days as Booleans
     */
    public HashMap<String, Boolean> loadTrackingDates() {
        // LinkedHashMap keeps Monday-to-Sunday insertion order for callers that iterate. Any
        // unsaved day defaults to true, so every day is tracked until the user changes it.
        HashMap<String, Boolean> statesKeyed = new LinkedHashMap<>();
        statesKeyed.put("key_monday", prefs.getBoolean("key_monday", true));
        statesKeyed.put("key_tuesday", prefs.getBoolean("key_tuesday", true));
        statesKeyed.put("key_wednesday", prefs.getBoolean("key_wednesday", true));
        statesKeyed.put("key_thursday", prefs.getBoolean("key_thursday", true));
        statesKeyed.put("key_friday", prefs.getBoolean("key_friday", true));
        statesKeyed.put("key_saturday", prefs.getBoolean("key_saturday", true));
        statesKeyed.put("key_sunday", prefs.getBoolean("key_sunday", true));
        return statesKeyed;
    }

    /**
     * Load first time flag.
     *
     * @return true if this is the first time the user has loaded the application
     */
    public boolean loadFirstTime() {
        // Defaults to true, so a fresh install reports its first launch until saveFirstTime(false)
        // is called.
        return prefs.getBoolean("key_first_time", true);
    }

    /**
     * Load tracking start time.
     *
     * @return start time (HH:mm)
     */
    public String loadTrackingStartTime() {
        // The default start and end times span the whole day, 00:00 to 23:59.
        return prefs.getString("key_tracking_start_time", "00:00");
    }

    /**
     * Load tracking end time.
     *
     * @return end time (HH:mm)
     */
    public String loadTrackingEndTime() {
        return prefs.getString("key_tracking_end_time", "23:59");
    }

    /**
     * Load the user's hourly rate. Return 0 if value could not be parsed correctly.
     *
     * @return hourly rate
     */
    public double loadHourlyRate() {
        // Any text that parseDouble rejects, such as "" or "12,50", yields 0 instead of an
        // exception.
        double value = 0;
        try {
            String rateText = prefs.getString(context.getString(R.string.pref_key_hourly_rate_value), "0");
            value = Double.parseDouble(rateText);
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /**
     * Load the charge per distance unit. Return BigDecimal zero if value could not be
     * parsed correctly.
     *
     * @return charge per distance unit
     */
    public BigDecimal loadChargePerDistanceUnit() throws NumberFormatException {
        BigDecimal value;
        try {
            String chargeText = prefs.getString(context.getString(R.string.pref_key_call_out_charge), "0");
            // BigDecimal keeps the exact decimal text, so "0.10" stays 0.10. Unparsable text
            // becomes zero.
            value = new BigDecimal(chargeText);
        } catch (NumberFormatException ignored) {
            value = new BigDecimal(0);
        }
        return value;
    }

    /**
     * Has the user set custom tracking dates?
     *
     * @return true if user has set dates
     */
    public boolean loadIsTrackingDatesSet() {
        return prefs.getBoolean("key_tracking_is_set", false);
    }

    /**
     * Load ignored caller IDs.
     *
     * @return ignored Caller IDs
     */
    public Set<String> loadIgnoredContacts() {
        // An empty set is returned when nothing is saved, unlike loadActiveContactGroups. A copy,
        // since callers change it and save it back, and a changed stored set is never written.
        return new HashSet<>(prefs.getStringSet(context.getString(R.string.pref_ignored_contacts), new HashSet<String>()));
    }

    /**
     * Check to see if the next bluetooth connect event should be ignored.
     *
     * @return true if we should ignore the next bluetooth connect event
     */
    public boolean loadIgnoredNextConnection() {
        return prefs.getBoolean("key_ignore_next_connect", false);
    }

    /**
     * Load all active contacts groups.
     *
     * @return Set of active contact groups
     */
    public Set<String> loadActiveContactGroups() {
        // Returns null, not an empty set, when no groups have been saved, so callers must check
        // for null.
        return prefs.getStringSet(context.getString(R.string.preference_active_contact_groups), null);
    }

    /**
     * Load the current rounding mode to apply to calculated time.
     *
     * @return Integer value of current rounding mode
     */
    public int loadRoundingMode() {
        return prefs.getInt("key_rounding_option", ROUNDING_MODE_NONE);
    }

    /**
     * Save the user's rounding mode preference.
     *
     * @param mode Rounding mode
     */
    public void saveRoundingMode(int mode) {
        // Stores whatever int it is given as the rounding mode; no check against the
        // ROUNDING_MODE_ constants is made.
        prefs.edit().putInt("key_rounding_option", mode).apply();
    }

    /**
     * Load the number of minutes that the calculated time should be rounded to.
     *
     * @return duration in minutes
     */
    public int loadRoundingToMinutes() {
        return prefs.getInt("key_rounding_to_minutes", 0);
    }

    /**
     * Rounding option in milliseconds.
     *
     * @return rounding duration in milliseconds.
     */
    public long loadRoundingToMilliseconds() {
        // For example, 15 minutes gives 900000 ms. The multiplication is done in int before the
        // result widens to long.
        return loadRoundingToMinutes() * 60000;
    }

    public void saveRoundingToMinutes(int minutes) {
        prefs.edit().putInt("key_rounding_to_minutes", minutes).apply();
    }

    /**
     * Save an updated hourly rate value.
     *
     * @param value hourly rate
     */
    public void saveHourlyRate(String value) {
        prefs.edit().putString(context.getString(R.string.pref_key_hourly_rate_value), value).apply();
    }

    /**
     * Load currency locale (default is null if no value is set).
     *
     * @return locale as a string
     */
    public String loadCurrencyLocale() {
        return prefs.getString(context.getString(R.string.pref_key_currency_unit), null);
    }

    /**
     * Save locale string.
     *
     * @param value currency locale
     */
    public void saveCurrencyLocale(String value) {
        prefs.edit().putString(context.getString(R.string.pref_key_currency_unit), value).apply();
    }

    /**
     * Load distance unit locale (default is null if no value is set).
     *
     * @return locale as a string
     */
    public String loadDistanceUnitLocale() {
        return prefs.getString(context.getString(R.string.pref_key_distance_unit), null);
    }

    /**
     * Save distance unit locale.
     *
     * @param value distance locale
     */
    public void saveDistanceUnitLocale(String value) {
        prefs.edit().putString(context.getString(R.string.pref_key_distance_unit), value).apply();
    }

    /**
     * Load selected paired devices.
     */
    public Set<String> loadPairedDevices() {
        return prefs.getStringSet(context.getString(R.string.preference_selected_paired_devices), new HashSet<>());
    }

    public void savePairedDevices(Set<String> pairedDevices) {
        prefs.edit().putStringSet(context.getString(R.string.preference_selected_paired_devices), pairedDevices).apply();
    }

    /**
     * Save selected agenda account
     */
    public void saveSelectedAgendaAccount(String accountName) {
        prefs.edit().putString(context.getString(R.string.pref_key_selected_agenda_account), accountName).apply();
    }

    /**
     * Save selected calendar account
     */
    public void saveSelectedCalendar(String accountName) {
        prefs.edit().putString(context.getString(R.string.pref_key_selected_calendar), accountName).apply();
    }

    /**
     * Save call out charge
     */
    public void saveChargePerDistanceUnit(String charge) {
        prefs.edit().putString(context.getString(R.string.pref_key_call_out_charge), charge).apply();
    }


    /**
     * Selected agenda account
     *
     * @return name of account
     */
    public String loadSelectedAgendaAccount() {
        return prefs.getString(context.getString(R.string.pref_key_selected_agenda_account), null);
    }

    /**
     * Selected calendar account
     *
     * @return calendar account name
     */
    public String loadSelectedCalendar() {
        return prefs.getString(context.getString(R.string.pref_key_selected_calendar), null);
    }

    /**
     * Starting location for distance calculations
     *
     * @return address
     */
    public String loadStartingLocation() {
        return prefs.getString(context.getString(R.string.preference_key_address), null);
    }

    /**
     * Returns current appointment id if app is tracking otherwise -1.
     *
     * @return appointment id or -1
     */
    public long loadRunningAppointmentId() {
        // -1 means no appointment is running.
        return prefs.getLong(context.getString(R.string.pref_key_running_appointment_id), -1);
    }

    public void saveRunningAppointmentId(long appointmentId) {
        prefs.edit().putLong(context.getString(R.string.pref_key_running_appointment_id), appointmentId).apply();
    }

    public void clearRunningAppointmentId() {
        // Writes the -1 sentinel rather than removing the key, so loads return -1 and hasKey stays
        // true.
        prefs.edit().putLong(context.getString(R.string.pref_key_running_appointment_id), -1).apply();
    }

    public boolean loadIsNotificationsDisabled() {
        return prefs.getBoolean(context.getString(R.string.pref_key_disable_notifications), false);
    }
}
