/*
 * Turns millisecond durations and appointment times into display strings, and works out the start
 * and end of today and of this and last week as epoch milliseconds. Each day and week boundary
 * method starts from initCalendar, which gives midnight today in the default time zone with
 * Monday-first weeks, and then shifts that value. The methods share no state; each call builds its
 * own SimpleDateFormat or Calendar.
 */
package com.fennevo.app.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import com.fennevo.app.R;
import com.fennevo.app.model.Appointment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Utility class for formatting times into human-readable strings.
 */
public class TimeFormattingUtil {

    /**
     * Return an ISO 8601 formatted date string for the current date-time.
     * @return current time
     */
    public static String newTimeStampNow() {
        // The Z pattern gives a five-character offset such as +0530 at index 19, so the timestamp
        // is 24 characters long, and inserting a colon at index 22 turns the offset into the ISO
        // form +05:30.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String dateString = simpleDate.format(new Date());
        return dateString.substring(0, 22) + ":" + dateString.substring(22);
    }

    /**
     * Get a formatted string for elapsedTime.
     * @return Formatted elapsedTime string
     */
    public static String formatElapsedTime(Context context, Appointment thisAppointment) {
        // Minutes are taken modulo 60 because the whole hours are shown separately: 125 minutes
        // give hour 2 and min 5.
        int min = (int) TimeUnit.MILLISECONDS.toMinutes(thisAppointment.getElapsedRoundedTime()) % 60;
        int hour = (int) TimeUnit.MILLISECONDS.toHours(thisAppointment.getElapsedRoundedTime());

        String elapsedText = String.format(Locale.getDefault(), context.getResources().getQuantityString(R.plurals.appointment_detail_time_minutes, min), min);

        // The minutes part is always shown, even when it is zero, and the hours part is put in
        // front only when there is at least one whole hour.
        if (hour > 0) {
            String hoursText = String.format(Locale.getDefault(), context.getResources().getQuantityString(R.plurals.appointment_detail_time_hours, hour), hour);
            elapsedText = hoursText + ", " + elapsedText;
        }

        return elapsedText;
    }

    /**
     * Format a Milliseconds time.
     *
     * @param rollingTime time in milliseconds
     * @return formatted string
     */
    public static String formatTimeMilliseconds(long rollingTime) {
        // The minutes and seconds are each the remainder after the larger units are taken off,
        // while the hours are not capped: 3,725,000 ms gives 01:02:05.
        return String.format(Locale.getDefault(),"%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(rollingTime),
                TimeUnit.MILLISECONDS.toMinutes(rollingTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(rollingTime)),
                TimeUnit.MILLISECONDS.toSeconds(rollingTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(rollingTime)));

    }

    public static long formatTimeToSeconds(long rollingTime) {
        // Returns only the seconds within the current minute, not the total seconds, so 3,725,000
        // ms gives 5.
        return TimeUnit.MILLISECONDS.toSeconds(rollingTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(rollingTime));
    }

    public static String formatBeginAndEndTime(Context context, Appointment appointment) {
        return DateUtils.formatDateTime(context, appointment.getBeginTime(), DateUtils.FORMAT_SHOW_TIME)
                + " - "
                + DateUtils.formatDateTime(context, appointment.getEndTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    public static long getStartOfDay() {
        Calendar cal = initCalendar();
        return cal.getTimeInMillis();
    }

    public static long getEndOfDay() {
        Calendar cal = initCalendar();
        // The last millisecond of today, in contrast to getSundayLastWeek, which stops at the
        // whole second.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime().getTime();
    }

    @NonNull
    private static Calendar initCalendar() {
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        // Resets hour, minute, second and millisecond to midnight today.
        cal.set(y, m, d, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Weeks run Monday to Sunday whatever the locale, so this week's Monday is never after today.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        return cal;
    }


    public static long getMondayThisWeek() {
        Calendar cal = initCalendar();
        // Because weeks start on Monday, a call made on a Sunday goes back six days rather than
        // forward one.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return cal.getTimeInMillis();
    }

    public static long getMondayLastWeek() {
        Calendar cal = initCalendar();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Starting from this week's Monday at midnight, this moves the date back seven days.
        cal.add(Calendar.DAY_OF_WEEK, -7);
        return cal.getTimeInMillis();
    }

    public static long getSundayLastWeek() {
        Calendar cal = initCalendar();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // One second before this Monday's midnight, which is Sunday 23:59:59.000 of last week.
        cal.add(Calendar.SECOND, -1);
        return cal.getTimeInMillis();
    }

    public static String formatDayAndMonth(long date) {
        Date d = new Date(date);
        // The US locale keeps the digits fixed, and the date is read in the default time zone.
        SimpleDateFormat simpleDate = new SimpleDateFormat("MM-dd", Locale.US);
        return simpleDate.format(d);
    }

    public static String formatTimeNotation(Context context, String timeString) {
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            return timeString;
        }
        try {
            // In 12-hour mode, for example, 14:05 becomes 2:05 followed by the locale's PM marker.
            // If parsing fails, the error is logged and the input is returned unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm", Locale.getDefault());
            Date dt = sdf.parse(timeString);
            return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(dt);
        } catch (ParseException p) {
            Timber.e(p, p.getMessage());
        }
        return timeString;
    }

}
