/*
 * Maps one ignored place to the ignored_location table via ORMLite. Only setters exist, so rows
 * are written through this class and read elsewhere as raw columns named by Constants.
 */
package com.fennevo.app.model;

import android.provider.BaseColumns;

import com.fennevo.app.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A place where no appointment is tracked. Read as raw rows through RegistrationProvider.
 */
@DatabaseTable(tableName = IgnoredLocation.TABLE_NAME)
public class IgnoredLocation {
    public static final String TABLE_NAME = "ignored_location";

    /**
     * The BaseColumns._ID name keeps a raw cursor usable by adapters that need an _id column;
     * ORMLite generates the value.
     */
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    private long _id;
    @DatabaseField(columnName = Constants.COLUMN_LATITUDE)
    private double latitude;
    @DatabaseField(columnName = Constants.COLUMN_LONGITUDE)
    private double longitude;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
