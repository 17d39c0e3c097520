/*
 * Gives the driving distance in meters between one origin and one destination, using the Google
 * Maps Distance Matrix API, as an Rx source that emits a single Long. call stores the subscriber,
 * reads the API key from the manifest meta-data, builds the request and registers this object as
 * the async callback. onResult then emits the first element's distance and completes, while
 * onFailure forwards the error. Each end can be a text address or a LatLng, and the text is used
 * when it is non-empty. The three-argument constructor takes the origin from the saved starting
 * location and the destination as a point.
 */
package com.fennevo.app.location;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.fennevo.app.R;
import com.fennevo.app.util.PreferenceEditor;
import com.google.maps.DistanceMatrixApi;
import com.google.maps.DistanceMatrixApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.model.DistanceMatrix;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;

import rx.Observable;
import rx.Subscriber;

public class DistanceCalculator implements Observable.OnSubscribe<Long>, PendingResult.Callback<DistanceMatrix> {

    private Context context;
    private String origin;
    private LatLng originPoint;
    private String destination;
    private LatLng destinationPoint;
    /**
     * Stored by call so the async callbacks, which have no other link to the stream, can deliver
     * the result.
     */
    private Subscriber<? super Long> subscriber;

    public DistanceCalculator(Context context) {
        this.context = context;
    }

    public DistanceCalculator(Context context, PreferenceEditor preferences, LatLng latLng) {
        this.context = context;
        destinationPoint = latLng;
        origin = preferences.loadStartingLocation();
    }

    @Override
    public void call(Subscriber<? super Long> subscriber) {
        this.subscriber = subscriber;
        try {
            final GeoApiContext geoApiContext = new GeoApiContext();

            // Reads the manifest meta-data to get the API key. A missing package or a null
            // metaData bundle ends in the catch and reaches the subscriber as onError.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String apiKey = bundle.getString("com.google.android.geo.API_KEY");

            geoApiContext.setApiKey(apiKey);
            DistanceMatrixApiRequest request = DistanceMatrixApi.newRequest(geoApiContext).mode(TravelMode.DRIVING);

            // A non-empty text address takes precedence over the point. If neither is set, no
            // origin is added to the request.
            if (!TextUtils.isEmpty(origin)) {
                request.origins(origin);
            } else if (originPoint != null) {
                request.origins(originPoint);
            }

            if (!TextUtils.isEmpty(destination)) {
                request.destinations(destination);
            } else if (destinationPoint != null) {
                request.destinations(destinationPoint);
            }

            // Setting the callback sends the request asynchronously, and the outcome arrives in
            // onResult or onFailure.
            request.setCallback(this);
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    @Override
    public void onResult(DistanceMatrix result) {
        // Only the first row and first element are read, which is the first origin paired with the
        // first destination. A missing distance becomes an error with a localized message.
        if (result.rows.length == 0 || result.rows[0].elements.length == 0 || result.rows[0].elements[0].distance == null) {
            subscriber.onError(new RuntimeException(context.getString(R.string.no_distance_calculated)));
            return;
        }

        // Get drive distance.
        final long distanceInMeters = result.rows[0].elements[0].distance.inMeters;
        if (subscriber != null) {
            subscriber.onNext(distanceInMeters);
            subscriber.onCompleted();
        }
    }

    @Override
    public void onFailure(Throwable e) {
        if (subscriber != null) {
            subscriber.onError(e);
        }
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public LatLng getOriginPoint() {
        return originPoint;
    }

    public void setOriginPoint(LatLng originPoint) {
        this.originPoint = originPoint;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public LatLng getDestinationPoint() {
        return destinationPoint;
    }

    public void setDestinationPoint(LatLng destinationPoint) {
        this.destinationPoint = destinationPoint;
    }
}
