package com.fennevo.app.calendar;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.model.Appointment;

/**
 * Static helpers that mirror appointments into a device calendar through CalendarContract. Each
 * method checks the calendar permission itself and returns -1, 0 or nothing when it is missing.
 */
public class CalendarHandler
{
	/**
	 * 
	 * Creates a sam time calendar on the system with the given account name & calendar name.
	 * Default values will be used if none given. 
	 * 
	 */
	private static long createCalendar(Context context)
	{
		// Content values
		ContentValues values = new ContentValues();

		// Uses the same preference keys and defaults as getCalendarId, so the lookup after the
		// insert searches for the names that were just written.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String accountName = sharedPref.getString(context.getString(R.string.pref_key_selected_agenda_account), CalendarConstants.SAM_ACCOUNT_NAME);
		String calendarName = sharedPref.getString(context.getString(R.string.pref_key_selected_calendar), CalendarConstants.SAM_CALENDAR_NAME);

		values.put(Calendars.ACCOUNT_NAME, accountName);
		values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		values.put(Calendars.NAME, calendarName);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, calendarName); // the title which is displayed
		values.put(Calendars.CALENDAR_COLOR, 0xffff0000);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.OWNER_ACCOUNT, CalendarConstants.SAM_ACCOUNT_OWNER);
		values.put(Calendars.CALENDAR_TIME_ZONE, CalendarConstants.SAM_ACCOUNT_TIMEZONE);
		values.put(Calendars.SYNC_EVENTS, 1);

		Uri calendarsUri = Calendars.CONTENT_URI;
		// Content uri should be with extra parameters
		Builder builder = calendarsUri.buildUpon();
		// The calendar provider accepts new calendar rows only from a sync adapter. That requires
		// CALLER_IS_SYNCADAPTER plus account name and type in the URI.
		builder.appendQueryParameter(Calendars.ACCOUNT_NAME, "com.fennevo.app");
		builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");

		context.getContentResolver().insert(builder.build(), values);

		// Stores the names only when nothing is saved yet, so an existing choice is kept.
		if (SamApplication.getInstance().getPreferenceEditor().loadSelectedAgendaAccount() == null)
		{
			SamApplication.getInstance().getPreferenceEditor().saveSelectedAgendaAccount(accountName);
		}
		if (SamApplication.getInstance().getPreferenceEditor().loadSelectedCalendar() == null)
		{
			SamApplication.getInstance().getPreferenceEditor().saveSelectedCalendar(calendarName);
		}

		// Still -1 if the lookup fails, for example when READ_CALENDAR is not granted.
		return getCalendarId(context); // calendar has been created, try it again
	}

	/**
	 * 
	 * Inserts a record into Events table of calendar provider.
	 * 
	 */
	public static long insertEvent(Context context, Appointment appointment)
	{
		// Check permission
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
		{
			long calID = getCalendarId(context);
			// -1 means no matching calendar exists yet, so one is created first.
			if (calID == -1L)
			{
				calID = createCalendar(context);
			}

			long startTime = appointment.getBeginTime();
			long endTime = appointment.getEndTime();

			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.DTSTART, startTime);
			values.put(CalendarContract.Events.DTEND, endTime);
			// Title precedence is company name, then a non-empty address, then a fixed fallback
			// string. updateCalendarEvent uses the same rule.
			values.put(CalendarContract.Events.TITLE, appointment.hasCompanyName() ? appointment.getCompanyName() : !TextUtils.isEmpty(appointment.getAddress()) ? appointment.getAddress() : context.getString(R.string.calendar_no_gps_or_client));
			values.put(CalendarContract.Events.EVENT_LOCATION, appointment.getAddress());
			values.put(CalendarContract.Events.CALENDAR_ID, calID);
			values.put(CalendarContract.Events.EVENT_TIMEZONE, CalendarConstants.SAM_ACCOUNT_TIMEZONE);
			values.put(CalendarContract.Events.DESCRIPTION, "The agenda or some description of the event");
			values.put(CalendarContract.Events.CUSTOM_APP_URI, CalendarConstants.CUSTOM_APP_URI);
			values.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
			values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Events.STATUS_CONFIRMED);
			values.put(CalendarContract.Events.ORGANIZER, CalendarConstants.SAM_ACCOUNT_OWNER);
			values.put(CalendarContract.Events.EVENT_COLOR, 0x9837400);
			values.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, 1);
			values.put(CalendarContract.Events.GUESTS_CAN_MODIFY, 1);
			values.put("availability", CalendarContract.Events.AVAILABILITY_BUSY);

			Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, values);

			// get the event ID that is the last element in the Uri
			if (uri != null)
			{
				// The inserted URI ends in the new row id; a last segment of "42" gives 42. A
				// non-numeric segment would throw NumberFormatException.
				return Long.parseLong(uri.getLastPathSegment());
			}
		}
		else
		{
			Toast.makeText(SamApplication.getInstance().getApplicationContext(), R.string.permission_calendar_not_granted, Toast.LENGTH_SHORT).show();
		}
		
		// -1 when the permission is missing or the insert returned null.
		return -1;
	}

	/**
	 * 
	 * Accesses the content provider of the default calendar app to retrieve the id
	 * of an existing Sam time calendar. Returns -1 if no such calendar is found.
	 * 
	 */
	private static long getCalendarId(Context context)
	{

		// Stays -1 without READ_CALENDAR or when no calendar matches.
		long result = -1;

		// Check permission
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
		{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String accountName = sharedPref.getString(context.getString(R.string.pref_key_selected_agenda_account), CalendarConstants.SAM_ACCOUNT_NAME);
			String calendarName = sharedPref.getString(context.getString(R.string.pref_key_selected_calendar), CalendarConstants.SAM_CALENDAR_NAME);
			String[] projection = new String[] { Calendars._ID };
			// Matches on both account and display name. Only the first matching row's id is used.
			String selection = Calendars.ACCOUNT_NAME + " = ? AND " + Calendars.CALENDAR_DISPLAY_NAME + " = ?";
			String[] selectionArgs = new String[] { accountName, calendarName };

			// Note: Since there can be different agenda accounts on the user's phone,
			// just selecting on display name can return more than one calendar with the same name.
			Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					result = cursor.getLong(0);
				}

				// Closed whether or not a row was found.
				cursor.close();
			}
		}
		else
		{
			Toast.makeText(SamApplication.getInstance().getApplicationContext(), R.string.permission_calendar_not_granted, Toast.LENGTH_SHORT).show();
		}

		return result;
	}
	
	/**
	 * 
	 * Updates the title & description of a Sam time calendar event.
	 * 
	 */
	public static int updateCalendarEvent(Context context, Appointment appointment)
	{
		// Stays 0 when WRITE_CALENDAR is not granted. Unlike insertEvent, no toast is shown.
		int iNumRowsUpdated = 0;
	
		// Check permission
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
		{
			ContentValues event = new ContentValues();
            event.put(Events.DESCRIPTION, appointment.getDescription());
            event.put(Events.TITLE, appointment.hasCompanyName() ? appointment.getCompanyName() : !TextUtils.isEmpty(appointment.getAddress()) ? appointment.getAddress() : context.getString(R.string.calendar_no_gps_or_client));
	
			// Only the title and description are changed; the start and end times stay as
			// inserted.
			Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, appointment.getCalendarEventId());
			iNumRowsUpdated = context.getContentResolver().update(eventUri, event, null, null);
		}
		
		return iNumRowsUpdated;
	}
	
	/**
	 * 
	 * Deletes an event from the Sam time calendar by its calendar event id.
	 * 
	 */
	public static void deleteCalendarEvent(Context context, long calEventID)
	{	
		// Check permission
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
		{	
			// Does nothing when WRITE_CALENDAR is not granted.
			Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, calEventID);
			context.getContentResolver().delete(eventUri, null, null);	
		}
	}
	
}
