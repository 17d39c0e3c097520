/*
 * Fixed strings used when creating the app's local calendar and its events, including default
 * account and calendar names.
 */
package com.fennevo.app.calendar;

public class CalendarConstants {

    public static final String CUSTOM_APP_URI = "samtime";
    public static final String SAM_ACCOUNT_NAME = "Sam_time_account";
    public static final String SAM_CALENDAR_NAME = "SAMTIME Calendar";
    public static final String SAM_ACCOUNT_OWNER = "SAMTIME";
    public static final String SAM_ACCOUNT_TIMEZONE = "Europe/Amsterdam";

}
