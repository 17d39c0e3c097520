package com.fennevo.app.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in (tests only): a Geocoder shadow answering from a place table (text to coordinates)
 * the test fills with {@link #addPlace}; DistanceMatrixServer reads the same table. Robolectric's
 * own ShadowGeocoder does not answer getFromLocationName(String, int) and takes reverse answers
 * only per Geocoder instance, while the app makes a new Geocoder for each lookup. Enable with
 * {@code @Config(shadows = ShadowPlaceGeocoder.class)}; the table is static, so clear it with
 * {@link #clearPlaces()} between tests.
 * <ul>
 * <li>getFromLocationName: the place whose text equals the name, ignoring case and extra
 * spaces; none when unknown.</li>
 * <li>getFromLocation: the places within {@link #REVERSE_RADIUS_METERS}, nearest first.</li>
 * </ul>
 * Each Address has the place text as address line 0 and feature name, and its coordinates.
 */
@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {

    public static final float REVERSE_RADIUS_METERS = 250;

    private static final Map<String, Address> sPlaces = new ConcurrentHashMap<>();

    public static void addPlace(String text, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, text);
        address.setFeatureName(text);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        sPlaces.put(key(text), address);
    }

    public static void clearPlaces() {
        sPlaces.clear();
    }

    /** The place stored under this text, or null. */
    public static Address findPlace(String text) {
        return text == null ? null : sPlaces.get(key(text));
    }

    private static String key(String text) {
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    public static float distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        Address place = findPlace(locationName);
        if (place != null && maxResults > 0) found.add(place);
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : sPlaces.values()) {
            if (distanceMeters(latitude, longitude, place.getLatitude(), place.getLongitude()) <= REVERSE_RADIUS_METERS) {
                found.add(place);
            }
        }
        Collections.sort(found, new Comparator<Address>() {
            @Override
            public int compare(Address a, Address b) {
                return Float.compare(distanceMeters(latitude, longitude, a.getLatitude(), a.getLongitude()),
                        distanceMeters(latitude, longitude, b.getLatitude(), b.getLongitude()));
            }
        });
        return new ArrayList<>(found.subList(0, Math.max(0, Math.min(maxResults, found.size()))));
    }
}
