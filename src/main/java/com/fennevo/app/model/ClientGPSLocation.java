/*
 * Maps one learnt contact position to the client_gps_location table through ORMLite annotations.
 * The latitude and longitude columns take their names from Constants, like the other location
 * tables, so one raw query shape can read all of them.
 */
package com.fennevo.app.model;

import android.provider.BaseColumns;

import com.fennevo.app.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A place learnt for a contact. Read as raw rows through RegistrationProvider, so the column
 * names are part of the interface.
 */
@DatabaseTable(tableName = ClientGPSLocation.TABLE_NAME)
public class ClientGPSLocation {
    public static final String TABLE_NAME = "client_gps_location";

    /**
     * Named with BaseColumns._ID so that cursors over this table carry the _id column that cursor
     * adapters such as CursorRecyclerAdapter.getItemId look up; ORMLite fills it on create.
     */
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    private long _id;
    @DatabaseField(columnName = "client_contact_id")
    private long contactId;
    @DatabaseField(columnName = Constants.COLUMN_LATITUDE)
    private double latitude;
    @DatabaseField(columnName = Constants.COLUMN_LONGITUDE)
    private double longitude;

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
