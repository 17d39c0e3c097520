/*
 * Maps a recorded user position to user_gps_location through ORMLite. The class declares no
 * setters, so its fields are filled when ORMLite loads a row, and only the coordinates are read
 * back.
 */
package com.fennevo.app.model;

import com.fennevo.app.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The user's position at a car-kit event ("arrival" or "departure"), queried by DistanceUtil.
 */
@DatabaseTable(tableName = "user_gps_location")
public class UserGPSLocation {

    @DatabaseField(columnName = "location_event")
    private String locationEvent;
    @DatabaseField(columnName = "location_time_stamp")
    private long locationTimeStamp;
    @DatabaseField(columnName = Constants.COLUMN_LATITUDE)
    private double latitude;
    @DatabaseField(columnName = Constants.COLUMN_LONGITUDE)
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
