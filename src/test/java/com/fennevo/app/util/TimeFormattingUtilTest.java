/*
 * Checks the time helpers against values built here with the default Calendar: midnight boundaries
 * of today and of the current and previous week, duration and date text, the timestamp pattern,
 * appointment time in words, and 12 or 24 hour notation read from the system setting. The week
 * test changes the default locale and restores it in finally.
 */
package com.fennevo.app.util;

import android.provider.Settings;

import com.fennevo.app.AppTestBase;
import com.fennevo.app.model.Appointment;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimeFormattingUtilTest extends AppTestBase {

    @Test
    public void weekBoundsWhateverDayTheWeekStartsOn() {
        Locale locale = Locale.getDefault();
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        try {
            // The user's first day of the week (a regional preference on Android) is set to today,
            // so this week's Monday lies ahead in that week unless today is Monday.
            Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-"
                    + days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]));
            Calendar day = Calendar.getInstance();
            // The date is kept and the time is set to 00:00:00. Milliseconds are cleared apart, as
            // this set call leaves them unchanged.
            day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
            day.set(Calendar.MILLISECOND, 0);
            assertEquals(day.getTimeInMillis(), TimeFormattingUtil.getStartOfDay());
            day.add(Calendar.DATE, 1);
            // The day ends one millisecond before the next midnight.
            assertEquals(day.getTimeInMillis() - 1, TimeFormattingUtil.getEndOfDay());
            // The day is now tomorrow. Stepping back 1 + (DOW + 4) % 7 days lands on the Monday on
            // or before today. For example, if tomorrow is Tuesday (3), that is 0, so the step is
            // one day. If tomorrow is Monday (2), it is 6, so the step is seven days.
            day.add(Calendar.DATE, -1 - (day.get(Calendar.DAY_OF_WEEK) + 4) % 7);
            assertEquals(Calendar.MONDAY, day.get(Calendar.DAY_OF_WEEK));
            assertEquals(day.getTimeInMillis(), TimeFormattingUtil.getMondayThisWeek());
            // The previous Sunday is one second, not one millisecond, before this Monday's
            // midnight.
            assertEquals(day.getTimeInMillis() - 1000, TimeFormattingUtil.getSundayLastWeek());
            day.add(Calendar.DATE, -7);
            assertEquals(day.getTimeInMillis(), TimeFormattingUtil.getMondayLastWeek());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void formats() {
        // 3723000 ms is 1 h 2 min 3 s. Hours do not wrap at 24: 360005000 ms is 100 h and 5 s.
        assertEquals("01:02:03", TimeFormattingUtil.formatTimeMilliseconds(3723000));
        assertEquals("100:00:05", TimeFormattingUtil.formatTimeMilliseconds(360005000));
        // Month comes before day, each with two digits, and 23:59 still counts as the 7th.
        assertEquals("03-07", TimeFormattingUtil.formatDayAndMonth(
                new GregorianCalendar(2026, Calendar.MARCH, 7, 23, 59).getTimeInMillis()));
        // The actual stamp is the failure message. The pattern needs seconds and a numeric offset,
        // with no fractions.
        assertTrue(TimeFormattingUtil.newTimeStampNow(),
                TimeFormattingUtil.newTimeStampNow().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));

        Appointment appointment = new Appointment();
        appointment.setElapsedRoundedTime(125 * 60000);
        // 125 minutes reads as hours and minutes. One minute is singular and leaves out the zero
        // hours.
        assertEquals("2 hours, 5 minutes", TimeFormattingUtil.formatElapsedTime(app, appointment));
        appointment.setElapsedRoundedTime(60000);
        assertEquals("1 minute", TimeFormattingUtil.formatElapsedTime(app, appointment));

        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("17:30", TimeFormattingUtil.formatTimeNotation(app, "17:30"));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        // The 12 hour form has no leading zero and ends in "PM".
        assertEquals("5:30 PM", TimeFormattingUtil.formatTimeNotation(app, "17:30"));
    }
}
