/*
 * Reads the app's own tables back: appointments through RegistrationProvider with the day filter
 * AppointmentFragment uses, client GPS locations sorted by distance through LocationUtil, and the
 * ignored-place check. Rows are first written through the app's controller or database helper.
 */
package com.fennevo.app.database;

import android.database.Cursor;
import android.text.format.DateUtils;

import com.fennevo.app.AppTestBase;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.model.ClientGPSLocation;
import com.fennevo.app.model.IgnoredLocation;
import com.fennevo.app.util.LocationUtil;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's own tables read back through RegistrationProvider. */
public class RegistrationProviderTest extends AppTestBase {

    @Test
    public void appointmentsOfTheSelectedDayComeBackThroughTheProvider() throws Exception {
        // Midnight in the default time zone starts the day, and the filter spans the next 24 h.
        Calendar day = new GregorianCalendar(2024, Calendar.MARCH, 5);
        long midnight = day.getTimeInMillis();
        // Only this row passes: the next one begins on the previous day, and the open one has end
        // time 0.
        long today = appointment(midnight + 9 * DateUtils.HOUR_IN_MILLIS, midnight + 10 * DateUtils.HOUR_IN_MILLIS);
        appointment(midnight - 3 * DateUtils.HOUR_IN_MILLIS, midnight - 2 * DateUtils.HOUR_IN_MILLIS);
        appointment(midnight + 11 * DateUtils.HOUR_IN_MILLIS, 0);

        // The selection AppointmentFragment's loader uses for a day.
        try (Cursor c = app.getContentResolver().query(RegistrationProvider.URI_USER_APPOINTMENTS, null,
                "begin_time >= ? AND end_time <= ? AND end_time > 0",
                new String[]{String.valueOf(midnight), String.valueOf(midnight + DateUtils.DAY_IN_MILLIS)}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(today, c.getLong(c.getColumnIndex("_id")));
        }
    }

    @Test
    public void sortLocationsGivesTheNearestTwentyFirst() throws Exception {
        // Contact i lies i × 0.001° of latitude, about i × 111 m, from the origin, with even ids
        // to the north and odd ids to the south, so distance grows with the id on either side.
        // Writing from 25 down keeps insertion order from producing the expected order.
        for (int i = 25; i >= 1; i--) {
            ClientGPSLocation location = new ClientGPSLocation();
            location.setContactId(i);
            location.setLatitude(52.0 + (i % 2 == 0 ? i : -i) * 0.001);
            location.setLongitude(5.0);
            app.getDatabaseHelper().getClientGPSLocations().create(location);
        }
        try (Cursor c = LocationUtil.sortLocations(app, 52.0, 5.0)) {
            // Twenty-five rows are stored, but only the nearest twenty come back, as ids 1 to 20
            // in order.
            assertEquals(20, c.getCount());
            for (int i = 1; c.moveToNext(); i++) {
                assertEquals(i, c.getLong(c.getColumnIndex("client_contact_id")));
            }
        }
    }

    @Test
    public void locationIsIgnoredWithin100MetersOfAStoredPlace() throws Exception {
        assertFalse(LocationUtil.isLocationIgnored(app, new LatLng(52.0, 5.0)));
        IgnoredLocation ignored = new IgnoredLocation();
        ignored.setLatitude(52.0);
        ignored.setLongitude(5.0);
        app.getDatabaseHelper().getIgnoredLocations().create(ignored);
        // 0.0008° is about 89 m, inside the radius; 0.0010° is about 111 m, outside it.
        assertTrue(LocationUtil.isLocationIgnored(app, new LatLng(52.0008, 5.0)));
        assertFalse(LocationUtil.isLocationIgnored(app, new LatLng(52.0010, 5.0)));
    }

    private long appointment(long begin, long end) throws Exception {
        Appointment appointment = new Appointment();
        appointment.setBeginTime(begin);
        appointment.setEndTime(end);
        app.getAppointmentController().createAppointment(appointment);
        // createAppointment fills in the id of the saved row.
        return appointment.getId();
    }
}
