/*
 * Tests TrackingDates.allowTracking and getTrackingMessage against the clock at test time. The
 * saveOnly and hours helpers express tracking days and times relative to today and now, so the
 * expectations hold whatever day the test runs. Each assertion depends on the preferences written
 * just before it.
 */
package com.fennevo.app.model;

import android.provider.Settings;

import com.fennevo.app.AppTestBase;
import com.fennevo.app.settings.TimeFieldView;
import com.fennevo.app.util.PreferenceEditor;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrackingDatesTest extends AppTestBase {

    /**
     * Ordered Sunday first, so Calendar.DAY_OF_WEEK minus 1 indexes it: Sunday 1 gives 0 and
     * Saturday 7 gives 6.
     */
    private static final String[] KEYS = {TrackingDates.KEY_SUNDAY, TrackingDates.KEY_MONDAY,
            TrackingDates.KEY_TUESDAY, TrackingDates.KEY_WEDNESDAY, TrackingDates.KEY_THURSDAY,
            TrackingDates.KEY_FRIDAY, TrackingDates.KEY_SATURDAY};

    @Test
    public void allowTrackingOnTrackingDaysWithinTheHours() {
        PreferenceEditor prefs = app.getPreferenceEditor();
        // Only yesterday is a tracking day.
        saveOnly(-1);
        // Days saved but never confirmed in the settings: always allowed.
        assertTrue(TrackingDates.allowTracking(app));
        // Once the days are marked as set, yesterday-only days forbid tracking now, even inside a
        // window from two hours ago to two hours ahead.
        prefs.saveIsTrackingDatesSet();
        prefs.saveTrackingStartTime(hours(-2));
        prefs.saveTrackingEndTime(hours(2));
        assertFalse(TrackingDates.allowTracking(app));

        saveOnly(0);
        assertTrue(TrackingDates.allowTracking(app));
        // Today is on, but the window opens an hour from now.
        prefs.saveTrackingStartTime(hours(1));
        prefs.saveTrackingEndTime(hours(2));
        assertFalse(TrackingDates.allowTracking(app));
        // Windows whose end is before their start run over midnight.
        prefs.saveTrackingStartTime(hours(-1));
        // Start an hour ago and end two hours ago wraps past midnight, so now lies inside it.
        prefs.saveTrackingEndTime(hours(-2));
        assertTrue(TrackingDates.allowTracking(app));
        // Start an hour ahead and end an hour ago also wraps, but leaves now in the gap between
        // them.
        prefs.saveTrackingStartTime(hours(1));
        prefs.saveTrackingEndTime(hours(-1));
        assertFalse(TrackingDates.allowTracking(app));

        // A phone language that writes other digits: times are still kept and compared in 0-9.
        Locale phone = Locale.getDefault();
        // Egyptian Arabic formats digits as Arabic-Indic; the finally block restores the previous
        // default so later tests keep the original locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            TimeFieldView field = new TimeFieldView(app);
            field.setTime(7, 5);
            assertEquals("07:05", field.getTime());
            prefs.saveTrackingStartTime(hours(-1));
            prefs.saveTrackingEndTime(hours(1));
            assertTrue(TrackingDates.allowTracking(app));
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void trackingMessageNamesTodayOrTheNextTrackingDay() {
        // The 24-hour system setting makes the message show "18:30", not a 12-hour time.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        app.getPreferenceEditor().saveTrackingEndTime("18:30");
        saveOnly(0);
        assertEquals("Tracking enabled until 18:30 today", TrackingDates.getTrackingMessage(app));
        // With only tomorrow on, the message names tomorrow's weekday in capitals.
        saveOnly(1);
        assertEquals("Tracking enabled again on " + dayName(1), TrackingDates.getTrackingMessage(app));
        // With only yesterday on, the next tracking day is that weekday six days ahead.
        saveOnly(-1);
        assertEquals("Tracking enabled again on " + dayName(-1), TrackingDates.getTrackingMessage(app));
        saveOnly();
        assertEquals("No tracking days set", TrackingDates.getTrackingMessage(app));
    }

    /** Saves the tracking days with only the days that many days from today switched on. */
    private void saveOnly(int... daysFromToday) {
        HashMap<String, Boolean> days = new HashMap<>();
        for (String key : KEYS) {
            days.put(key, false);
        }
        for (int offset : daysFromToday) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, offset);
            // Maps the offset day to its key, e.g. an offset landing on a Monday (DAY_OF_WEEK 2)
            // gives KEYS[1].
            days.put(KEYS[day.get(Calendar.DAY_OF_WEEK) - 1], true);
        }
        app.getPreferenceEditor().saveTrackingDates(days);
    }

    private static String hours(int fromNow) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, fromNow);
        // Locale.US keeps ASCII digits, and HH is the 24-hour form the preferences hold.
        return new SimpleDateFormat("HH:mm", Locale.US).format(time.getTime());
    }

    private static String dayName(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        // Upper-cased to match how the message writes the day.
        return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(day.getTime()).toUpperCase(Locale.ENGLISH);
    }
}
