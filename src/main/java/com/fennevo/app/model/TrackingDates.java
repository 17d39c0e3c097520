/*
 * Decides from stored preferences whether tracking may run now, and builds user-facing text about
 * the tracking schedule. allowTracking reads the per-weekday flags and the start and end times. If
 * no schedule has been saved it allows tracking; otherwise today's flag must be true and the
 * current clock time must lie in the HH:mm window, which may cross midnight. Weekday keys are
 * translated to and from Calendar constants, and getTrackingMessage walks forward through the week
 * to name the next enabled day.
 */
package com.fennevo.app.model;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.util.TimeFormattingUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class TrackingDates {
    /**
     * Upper-case weekday names indexed from Sunday at 0, so a Calendar weekday minus 1 is the
     * index; only getTrackingMessage reads this array.
     */
    private static String[] days = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};

    /**
     * These are the keys of the per-weekday flag map loaded from preferences.
     */
    public final static String KEY_SUNDAY = "key_sunday";
    public final static String KEY_MONDAY = "key_monday";
    public final static String KEY_TUESDAY = "key_tuesday";
    public final static String KEY_WEDNESDAY = "key_wednesday";
    public final static String KEY_THURSDAY = "key_thursday";
    public final static String KEY_FRIDAY = "key_friday";
    public final static String KEY_SATURDAY = "key_saturday";

    public static boolean allowTracking(SamApplication application) {
        HashMap<String, Boolean> trackingDates = application.getPreferenceEditor().loadTrackingDates();
        String trackingStartTime = application.getPreferenceEditor().loadTrackingStartTime();
        String trackingEndTime = application.getPreferenceEditor().loadTrackingEndTime();

        // Without a saved schedule every moment is allowed, and the loaded dates and times go
        // unused.
        if (application.getPreferenceEditor().loadIsTrackingDatesSet()) {
            return isTrackingNeeded(trackingDates, trackingStartTime, trackingEndTime);
        } else {
            return true;
        }
    }

    /**
     * @param application The application object.
     * @return List of week days set by the user.
     */
    public static List<String> getActiveTrackingDays(SamApplication application) {
        List<String> trackingDays = new ArrayList<>();
        HashMap<String, Boolean> trackingDates = application.getPreferenceEditor().loadTrackingDates();

        // The result follows HashMap iteration order, not weekday order, and keys whose flag is
        // false are skipped.
        for (Map.Entry<String, Boolean> entry : trackingDates.entrySet()) {
            if (entry.getValue()) {
                trackingDays.add(entry.getKey());
            }
        }

        return trackingDays;
    }

    /**
     * @param application         The application object.
     * @param simpleDateFormat Format date
     * @return List of week days set by the user.
     */
    public static List<String> getActiveTrackingDaysFormatted(SamApplication application, SimpleDateFormat simpleDateFormat) {
        List<String> trackingDays = getActiveTrackingDays(application);
        List<String> trackingDaysFormatted = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        String weekDayFormatted;

        for(String aTrackingDays: trackingDays) {
            // Moves the calendar to that weekday within its current week, so only the weekday part
            // of the formatted date is meaningful, as with an "EEEE" pattern.
            calendar.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeekByKey(aTrackingDays));
            weekDayFormatted = simpleDateFormat.format(calendar.getTime());
            // Capitalizes the first character because some locales give lower-case weekday names;
            // for example, "lunes" becomes "Lunes".
            weekDayFormatted = Character.toUpperCase(weekDayFormatted.charAt(0)) + weekDayFormatted.substring(1);
            trackingDaysFormatted.add(weekDayFormatted);
        }

        return trackingDaysFormatted;
    }

    /**
     * Check if tracking is needed
     */
    private static boolean isTrackingNeeded(HashMap<String, Boolean> trackingDates, String startTime, String endTime) {
        boolean result = false;

        try {
            Calendar c = Calendar.getInstance();
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

            // Both today's flag and the time window must hold; a ParseException from the window
            // check is logged and leaves the result false.
            if (isTrackingDay(trackingDates, dayOfWeek) && isTimeBetweenTwoTime(startTime, endTime)) {
                result = true;
            }

        } catch (ParseException e) {
            Timber.e(e, e.getMessage());
        }

        return result;
    }

    /**
     * Check if tracking happens on the given date
     * @return boolean
	 */
    private static boolean isTrackingDay(HashMap<String, Boolean> trackingDates, int dayOfWeek) {
        // Calendar weekdays run from SUNDAY=1 to SATURDAY=7; any other number, such as the 8 that
        // getTrackingMessage can pass, falls to the last branch and returns false.
        if (Calendar.MONDAY == dayOfWeek) {
            return trackingDates.get(KEY_MONDAY);
        } else if(Calendar.TUESDAY == dayOfWeek) {
            return trackingDates.get(KEY_TUESDAY);
        } else if(Calendar.WEDNESDAY == dayOfWeek) {
            return trackingDates.get(KEY_WEDNESDAY);
        } else if(Calendar.THURSDAY == dayOfWeek) {
            return trackingDates.get(KEY_THURSDAY);
        } else if(Calendar.FRIDAY == dayOfWeek) {
            return trackingDates.get(KEY_FRIDAY);
        } else if(Calendar.SATURDAY == dayOfWeek) {
            return trackingDates.get(KEY_SATURDAY);
        } else if(Calendar.SUNDAY == dayOfWeek) {
            return trackingDates.get(KEY_SUNDAY);
        } else {
            return false;
        }
    }

    /**
     * Get calendar day of week key for key set in tracking preferences.
     * @param key Key that was set in the tracking settings
     * @return Numeric identifier of day of week as defined in @{@link Calendar}
     */
    private static int getCalendarDayOfWeekByKey(String key) {
        switch(key) {
            case KEY_SUNDAY:
                return Calendar.SUNDAY;
            case KEY_MONDAY:
                return Calendar.MONDAY;
            case KEY_TUESDAY:
                return Calendar.TUESDAY;
            case KEY_WEDNESDAY:
                return Calendar.WEDNESDAY;
            case KEY_THURSDAY:
                return Calendar.THURSDAY;
            case KEY_FRIDAY:
                return Calendar.FRIDAY;
            case KEY_SATURDAY:
                return Calendar.SATURDAY;
        }

        // Unknown keys give -1, which is not a Calendar weekday.
        return -1;
    }

    /**
     * Check if time is between two times, according to the current day
     * @return boolean
	 */
    private static boolean isTimeBetweenTwoTime(String startTime, String finalTime) throws ParseException {
        // The current time is formatted in Locale.US so that its digits are ASCII and can match
        // the pattern below.
        String timeNow = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        // Accepts only zero-padded 24-hour times from 00:00 to 23:59; at this fixed width, plain
        // string comparison orders them the same way as clock time.
        String reg = "^([0-1][0-9]|2[0-3]):([0-5][0-9])$";

        if (startTime.matches(reg) && finalTime.matches(reg) && timeNow.matches(reg)) {
            // Parsing only hours and minutes puts all three times on the same base date, so they
            // compare by time of day alone.
            Date inTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(startTime);
            Calendar calendarInitial = Calendar.getInstance();
            calendarInitial.setTime(inTime);

            Date checkTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(timeNow);
            Calendar calendarCheckTime = Calendar.getInstance();
            calendarCheckTime.setTime(checkTime);

            Date finTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(finalTime);
            Calendar calendarFinal = Calendar.getInstance();
            calendarFinal.setTime(finTime);

            // The range runs past midnight: the end is on the next day
            if (finalTime.compareTo(startTime) < 0) {
                // With a start of 22:00 and an end of 06:00, the end moves to the following day.
                calendarFinal.add(Calendar.DATE, 1);
                // Only times after midnight belong to the next day
                if (timeNow.compareTo(startTime) < 0) {
                    // Now 02:00 moves to the next day and lies between 22:00 and 06:00, giving
                    // true; now 12:00 also moves but falls after 06:00, giving false.
                    calendarCheckTime.add(Calendar.DATE, 1);
                }
            }

            Date actualTime = calendarCheckTime.getTime();
            // The start is inclusive and the end exclusive: with 09:00 to 17:00, 09:00 is inside
            // and 17:00 is not. Equal start and end times give an empty window.
            return (actualTime.after(calendarInitial.getTime()) || actualTime.compareTo(calendarInitial.getTime()) == 0) && actualTime.before(calendarFinal.getTime());
        } else {
            // This unchecked exception is not caught by the ParseException handler in
            // isTrackingNeeded, so it reaches the caller of allowTracking.
            throw new IllegalArgumentException("Not a valid time, expecting HH:MM format");
        }
    }

    public static String getTrackingMessage(SamApplication application) {
        HashMap<String, Boolean> trackingDates = application.getPreferenceEditor().loadTrackingDates();
        String message ;
        boolean isTackingDay;

        // Checked first so that the search loop below can end, since at least one flag is then
        // true.
        if (isNoTrackingDates(trackingDates)) {
            message = application.getString(R.string.text_no_tracking_days_set);
        } else {
            Calendar c = Calendar.getInstance();
            int day, dayOfWeek;
            String trackingEndTime;
            String endTimeFormatted;

            dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            trackingEndTime = application.getPreferenceEditor().loadTrackingEndTime();

            isTackingDay = isTrackingDay(trackingDates, dayOfWeek);

            if (isTackingDay) {
                endTimeFormatted = TimeFormattingUtil.formatTimeNotation(application, trackingEndTime);
                message = "Tracking enabled until " + endTimeFormatted + " today";
            } else {
                day = dayOfWeek;

                // Steps forward one day at a time, and after Saturday (7) or 8 the counter
                // restarts at 0 so the next step tests Sunday (1). For example, on Friday with
                // only Sunday enabled, day 7 is false and resets to 0, then day 1 is true.
                do {
                    day++;
                    isTackingDay = isTrackingDay(trackingDates, day);

                    if (!isTackingDay) {
                        if (day == 7 || day == 8) {
                            day = 0;
                        }
                    }

                } while(!isTackingDay);

                // Here day runs from 1 to 7, and days is zero-based, so day 1 gives days[0],
                // "SUNDAY".
                message = "Tracking enabled again on " + days[(day-1)];
            }

        }

        return message;
    }

    private static boolean isNoTrackingDates(HashMap<String, Boolean> trackingDates) {
        // An empty map also counts as having no tracking dates.
        for (Boolean val : trackingDates.values()) {
            if (val) {
                return false;
            }
        }

        return true;
    }

}
