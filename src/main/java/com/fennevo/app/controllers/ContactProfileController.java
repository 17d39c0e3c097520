/*
 * Stores and reads GPS locations per contact through an ORMLite DAO, and fetches contact profiles
 * from the contacts handler. insertContactLocation saves a new point only when every stored point
 * for that contact lies at least 150 meters away. getClientGpsLocation returns the first stored
 * point, and both getProfile overloads go through the string id.
 */
package com.fennevo.app.controllers;

import android.content.Context;
import android.location.Location;

import com.fennevo.app.contact.ContactsDatabaseHandler;
import com.fennevo.app.database.DatabaseOpenHelper;
import com.fennevo.app.model.ClientGPSLocation;
import com.fennevo.app.model.ContactProfile;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

public class ContactProfileController {
    /**
     * Compared with meters from Location.distanceBetween; a point closer than this to any stored
     * point is not saved.
     */
    private static final int SAVE_NEW_LOCATION_DISTANCE_TRESHOLD = 150; // meters

    private Context mContext;
    private DatabaseOpenHelper mDatabaseOpenHelper;

    public ContactProfileController(Context context, DatabaseOpenHelper openHelper) {
        mContext = context;
        mDatabaseOpenHelper = openHelper;
    }

    /**
     * Loads all of the contact's locations and scans them: a stored point 120 m from latLng ends
     * the scan and nothing is written, while points all at 150 m or farther lead to a new row. SQL
     * errors are logged and swallowed, so the caller can't tell whether anything was saved.
     */
    public void insertContactLocation(long contactId, LatLng latLng) {
        try {
            Dao<ClientGPSLocation, String> dao = mDatabaseOpenHelper.getClientGPSLocations();
            List<ClientGPSLocation> items = dao.queryForEq("client_contact_id", contactId);

            boolean containsNearbyItem = false;
            for (ClientGPSLocation item : items) {
                // distanceBetween writes its result into the first element of this array.
                float[] distance = new float[1];
                Location.distanceBetween(item.getLatitude(), item.getLongitude(),
                        latLng.latitude, latLng.longitude, distance);

                if (distance[0] < SAVE_NEW_LOCATION_DISTANCE_TRESHOLD) {
                    containsNearbyItem = true;
                    break;
                }
            }

            if (!containsNearbyItem) {
                ClientGPSLocation clientGpsLocation = new ClientGPSLocation();
                clientGpsLocation.setContactId(contactId);
                clientGpsLocation.setLatitude(latLng.latitude);
                clientGpsLocation.setLongitude(latLng.longitude);

                dao.create(clientGpsLocation);
            }
        } catch (SQLException e) {
            Timber.e(e, e.getMessage());
        }
    }

    /**
     * Returns null when the contact has no stored location or the query fails; with several
     * points, the first in query order is returned, with no sorting applied here.
     */
    public ClientGPSLocation getClientGpsLocation(long contactId) {
        try {
            Dao<ClientGPSLocation, String> dao = mDatabaseOpenHelper.getClientGPSLocations();
            List<ClientGPSLocation> items = dao.queryForEq("client_contact_id", contactId);

            if(items != null && items.size() != 0) {
                return items.get(0);
            }
        } catch (SQLException e) {
            Timber.e(e, e.getMessage());
        }

        return null;
    }

    /**
     * Converts the numeric id so both overloads share the string lookup, which passes null as the
     * third argument.
     */
    public ContactProfile getProfile(long contactId) {
        return getProfile(String.valueOf(contactId));
    }

    public ContactProfile getProfile(String contactId) {
        return ContactsDatabaseHandler.getContactDetails(mContext, contactId, null);
    }
}
