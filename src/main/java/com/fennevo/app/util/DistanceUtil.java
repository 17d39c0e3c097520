/*
 * Measures how far a new location is from the newest stored location of the opposite event type,
 * queried through an ORMLite DAO. Also defines a small event object that carries a distance.
 */
package com.fennevo.app.util;

import android.location.Location;

import com.fennevo.app.model.UserGPSLocation;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

public class DistanceUtil {

    public float calculateDistanceOnConnectionChange(Dao<UserGPSLocation, String> userGPSLocationsDao, Location newLocation, String connectStatus){
        float distance = -1;
        String locationEventString;
        // connectStatus must be non-null. Any value other than "arrival" looks up the latest
        // arrival.
        if (connectStatus.equals("arrival")){
            locationEventString = "departure";
        } else {
            locationEventString = "arrival";
        }
        try {
            QueryBuilder<UserGPSLocation, String> userGPSLocationQb = userGPSLocationsDao.queryBuilder();
            userGPSLocationQb.where().eq("location_event", locationEventString);
            // A descending timestamp order with limit 1 returns only the newest matching row.
            userGPSLocationQb.orderBy("location_time_stamp", false).limit(1L);
            List<UserGPSLocation> gpsLocations = userGPSLocationsDao.query(userGPSLocationQb.prepare());
            float[] results = new float[1];
            if (!gpsLocations.isEmpty()) {
                UserGPSLocation userGPSLocation = gpsLocations.get(0);
                Location.distanceBetween(
                        userGPSLocation.getLatitude(), userGPSLocation.getLongitude(),
                        newLocation.getLatitude(), newLocation.getLongitude(),
                        results
                );
            }
            // With no matching row the array keeps its default, so the result is 0 meters. Only a
            // SQLException leaves the initial -1.
            distance = results[0];
        } catch (SQLException exception) {
            Timber.e(exception, exception.getMessage());
        }
        return distance;
    }


    public static class DistanceEvent {
        public static class DistanceRegistrateEvent {
            /**
             * Holds the distance exactly as the creator passed it; the class attaches no unit.
             */
            public float distance;

            public DistanceRegistrateEvent(float distance) {
                this.distance = distance;
            }
        }
    }

}
