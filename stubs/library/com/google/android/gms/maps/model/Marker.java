package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android SDK's Marker: a marker placed on a GoogleMap.
 */
public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;

    Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public static Marker from(MarkerOptions options) {
        return new Marker(options);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
