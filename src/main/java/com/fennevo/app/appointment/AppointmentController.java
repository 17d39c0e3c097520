/*
 * Handles database work on stored appointments through the ORMLite DAO from the application's
 * database helper, and keeps the device calendar in step on update and delete. Every method looks
 * the DAO up again on each call rather than caching it. SQLException is passed to the caller. The
 * three delete overloads all end in the one that takes both ids.
 */
package com.fennevo.app.appointment;

import com.crashlytics.android.Crashlytics;
import com.fennevo.app.SamApplication;
import com.fennevo.app.calendar.CalendarHandler;
import com.fennevo.app.model.Appointment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class AppointmentController {
    private SamApplication application;

    public AppointmentController(SamApplication application) {
        this.application = application;
    }

    /**
     * Only the database row is written here; no calendar event is created or changed.
     */
    public void createAppointment(Appointment appointment) throws SQLException {
        Dao<Appointment, String> apDao = this.application.getDatabaseHelper().getAppointment();
        apDao.create(appointment);
    }

    public void updateAppointment(Appointment appointment) throws SQLException {
        // The calendar event is updated before the row, so if the row update throws SQLException
        // the calendar already holds the new values.
        CalendarHandler.updateCalendarEvent(application, appointment);

        Dao<Appointment, String> apDao = this.application.getDatabaseHelper().getAppointment();
        apDao.update(appointment);
    }

    /**
     * Changes one column without loading the row, matched on "_id"; an id with no row updates
     * nothing.
     */
    public void updateBillableStatus(long id, Appointment.BillableEnum billableStatus ) throws SQLException {
        Dao<Appointment, String> apDao = this.application.getDatabaseHelper().getAppointment();

        UpdateBuilder<Appointment, String> updateBuilder = apDao.updateBuilder();
        updateBuilder.where().eq("_id", id);
        // Stores the enum's ordinal, so the saved number depends on the constant's position in
        // BillableEnum.
        updateBuilder.updateColumnValue("billable_status", billableStatus.ordinal());
        updateBuilder.update();
    }

    public void deleteAppointment(Appointment appointment, boolean removeFromCalendar) throws SQLException {
        deleteAppointment(appointment.getId(), appointment.getCalendarEventId(), removeFromCalendar);
    }

    /**
     * Loads the row first to learn its calendar event id. A missing id is reported to Crashlytics
     * and swallowed, so nothing is deleted and no exception reaches the caller; SQLException still
     * propagates.
     */
    public void deleteAppointment(long appointmentId, boolean removeFromCalendar) throws SQLException {
        
        try {
            Appointment appointment = this.selectAppointment(appointmentId);
            if (appointment != null) {
                deleteAppointment(appointmentId, appointment.getCalendarEventId(), removeFromCalendar);
            }
        } catch (AppointmentDoesNotExistException e) {
            Crashlytics.logException(e);
        }
    }

    public void deleteAppointment(long appointmentId, long calendarEventId, boolean removeFromCalendar) throws SQLException {
        // The calendar event is removed before the row, so a failed row delete can leave the row
        // without its event.
        if (removeFromCalendar) {
            CalendarHandler.deleteCalendarEvent(application, calendarEventId);
        }

        Dao<Appointment, String> apDao = this.application.getDatabaseHelper().getAppointment();

        DeleteBuilder<Appointment, String> dBuilder = apDao.deleteBuilder();
        dBuilder.where().eq("_id", appointmentId);
        dBuilder.delete();
    }

    /**
     * Returns the first match for the id; an empty result is reported as
     * AppointmentDoesNotExistException instead of null.
     */
    public Appointment selectAppointment(long appointmentId) throws SQLException, AppointmentDoesNotExistException {
        Dao<Appointment, String> apDao = this.application.getDatabaseHelper().getAppointment();

        QueryBuilder<Appointment, String> qBuilder = apDao.queryBuilder();
        Where<Appointment, String> where = qBuilder.where();
        where.eq("_id", appointmentId);

        List<Appointment> appointmentList = qBuilder.query();
        if (appointmentList.size() == 0) {
         throw new AppointmentDoesNotExistException("Appointment id does not exist.");
        }

        return appointmentList.get(0);
    }
}
