/*
 * Builds a cold Observable that looks up the location anew for each subscriber. Without a
 * LocationManager or fine-location permission it emits null at once. Otherwise it emits the newest
 * last known fix of the enabled providers. When there is none, it asks every enabled provider for
 * a single update and emits the first one. take(1) limits the output to one value, and timeout
 * switches to a null result when nothing arrives in time.
 */
package com.fennevo.app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Emits one current Location, or null when none can be had, then completes.
 */
public class LocationObservableFactory {

    /**
     * Ten seconds.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

    public static Observable<Location> createCurrentLocationObservable(Context context) {
        return createCurrentLocationObservable(context, DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * The newest last known fix of the enabled providers. When there is none, waits at most
     * timeoutMillis for a first fix and emits null if none comes.
     */
    public static Observable<Location> createCurrentLocationObservable(final Context context, int timeoutMillis) {
        // The timeout counts from subscription to the first emission. When it expires, the
        // fallback just(null) emits null and completes, and the timer runs on the computation
        // scheduler.
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean granted = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // A missing permission is reported as a null location, not as an error.
                if (locationManager == null || !granted) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                // true restricts the list to providers that are currently enabled.
                List<String> providers = locationManager.getProviders(true);
                Location newest = null;
                for (String provider : providers) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    // The latest fix wins. For example, gps at time 1000 and network at time 2000
                    // give the network fix.
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
                // With no enabled provider no update could ever come, so null is emitted now
                // instead of waiting for the timeout.
                if (newest != null || providers.isEmpty()) {
                    subscriber.onNext(newest);
                    subscriber.onCompleted();
                    return;
                }

                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        subscriber.onNext(location);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                // Runs when the subscriber is unsubscribed, including when take(1) or the timeout
                // ends the stream, so the listener stops receiving updates.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        locationManager.removeUpdates(listener);
                    }
                }));
                for (String provider : providers) {
                    // A single listener serves all providers. The first fix completes the stream,
                    // and take(1) drops any later one. Callbacks arrive on the main looper.
                    locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                }
            }
        })
                .take(1)
                .timeout(timeoutMillis, TimeUnit.MILLISECONDS, Observable.<Location>just(null), Schedulers.computation());
    }
}
