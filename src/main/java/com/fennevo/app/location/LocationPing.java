/*
 * Holds the parameter key strings for a location ping: date, latitude, longitude, speed, accuracy
 * and status.
 */
package com.fennevo.app.location;

public class LocationPing {
    public static final String PARAM_DATE = "date";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LON = "lng";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_ACCURACY = "accuracy";
    public static final String PARAM_STATUS = "status";
}
