/*
 * Location helpers built on the platform Geocoder, Location.distanceBetween and the registration
 * content provider. They cover forward geocoding with retries and reverse geocoding into one line
 * of text. They also fetch the stored locations nearest a point and check whether a point lies
 * near an ignored location or near a project's starting address. The provider queries put a LIMIT
 * inside the sort-order argument, so only the 20 rows with the smallest summed degree difference
 * come back.
 */
package com.fennevo.app.util;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.fennevo.app.Constants;
import com.fennevo.app.database.RegistrationProvider;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class LocationUtil {

    private static final int GET_LOCATION_ATTEMPTS = 5;

    public static Address getLocationFromAddress(Context context, String strAddress) {
        if (strAddress == null) {
            return null;
        }
        Address location = null;
        Geocoder coder = new Geocoder(context);
        List<Address> address = null;
        int retries = 0;
        try {
            // May throw an IOException
            do {
                // Each pass asks for one match. A null or empty answer retries, up to
                // GET_LOCATION_ATTEMPTS calls in all. An IOException ends the loop at once and the
                // method returns null.
                address = coder.getFromLocationName(strAddress, 1);
                retries++;
            } while ((address == null || address.isEmpty()) && retries < GET_LOCATION_ATTEMPTS);
            if (address != null && !address.isEmpty()) {
                location = address.get(0);
            }
        } catch (IOException ex) {
            Timber.e(ex, ex.getMessage());
        }
        return location;
    }

    public static String getAddressFromLocation(Context context, double lat, double lng){
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        StringBuilder locationAddress = new StringBuilder();
        List<Address> addresses;
        try{
            addresses = geocoder.getFromLocation(lat, lng, 1);
            if(addresses != null && !addresses.isEmpty()){
                // Joins every address line of the first match, each followed by a space, so a
                // non-empty result ends with a trailing space. No match or a failure yields an
                // empty string.
                for (int i=0; i<=addresses.get(0).getMaxAddressLineIndex(); i++) {
                    String addressStr = addresses.get(0).getAddressLine(i);
                    locationAddress.append(addressStr);
                    locationAddress.append(" ");
                }
            }
        } catch (IOException | NullPointerException e) {
            Timber.d("Failed reading (part of) the address data.");
        }
        return locationAddress.toString();
    }

    public static Cursor sortLocations(Context context, double lat, double lng){
        // Returns the provider's cursor with up to 20 stored client locations, nearest first; the
        // caller owns it and must close it.
        return context.getContentResolver().query(RegistrationProvider.URI_CLIENT_GPS_LOCATIONS, null, null, null, getSortOrderLocation(lat, lng, 20));
    }

    // Orders rows by approximate closeness to the given coordinates, limited to max rows
    private static String getSortOrderLocation(double latitude, double longitude, int max) {
        // This is a sum of absolute degree differences, not a true distance, so a degree of
        // longitude weighs as much as a degree of latitude.
        return "abs(latitude - (" + latitude + ")) + abs( longitude - (" + longitude + "))"
                + " LIMIT " + max;
    }

    public static boolean isLocationIgnored(Context context, LatLng latLng){
        Cursor locationCursor = context.getContentResolver().query(RegistrationProvider.URI_IGNORED_GPS_LOCATIONS, null, null, null, getSortOrderLocation(latLng.latitude, latLng.longitude, 20));
        if (locationCursor != null) {
            // Only the first row, the nearest by the degree-sum ordering, is measured in meters.
            if (locationCursor.moveToFirst()) {
                //Check if the Ignored Locations radius does Intercept with the EventLocation
                double tempLat = locationCursor.getDouble(locationCursor.getColumnIndex("latitude"));
                double tempLong = locationCursor.getDouble(locationCursor.getColumnIndex("longitude"));
                // The cursor is closed before returning on both paths where it is non-null.
                locationCursor.close();
                float[] results = new float[1];
                Location.distanceBetween(latLng.latitude, latLng.longitude, tempLat, tempLong, results);
                // distanceBetween yields meters, so the range constant is compared as meters.
                return results[0] < Constants.IGNORE_LOCATION_RANGE;
            } else {
                locationCursor.close();
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isStartingLocation(Context context, String projectStartingLocation, double latitude, double longitude){
        boolean startingLocation;
        if (projectStartingLocation != null && !projectStartingLocation.isEmpty()) {
            // Geocodes the address again on every call, with up to five attempts.
            Address startingLocationAddress = LocationUtil.getLocationFromAddress(context, projectStartingLocation);
            if (startingLocationAddress != null) {
                float[] results = new float[1];
                Location.distanceBetween(latitude, longitude, startingLocationAddress.getLatitude(), startingLocationAddress.getLongitude(), results);
                // A point within 300 m of the geocoded address counts as the starting location. A
                // null or empty address, or a failed lookup, gives false.
                startingLocation = results[0] < 300.0f;
            } else {
                startingLocation = false;
            }
        } else {
            startingLocation = false;
        }
        return startingLocation;
    }
    
}
