/*
 * Thrown by AppointmentController.selectAppointment when no row has the requested id.
 */
package com.fennevo.app.appointment;

public class AppointmentDoesNotExistException extends Exception {
    public AppointmentDoesNotExistException(String message){
        super(message);
    }
}
