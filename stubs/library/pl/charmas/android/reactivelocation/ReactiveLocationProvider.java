package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Small working replacement for the ReactiveLocation library, which no registry here serves: the
 * geocoding calls the app makes, answered by android.location.Geocoder when subscribed to.
 */
public class ReactiveLocationProvider {

    private final Context mContext;

    public ReactiveLocationProvider(Context context) {
        mContext = context;
    }

    public Observable<List<Address>> getGeocodeObservable(final String locationName, final int maxResults) {
        return Observable.fromCallable(new Callable<List<Address>>() {
            @Override
            public List<Address> call() throws Exception {
                return new Geocoder(mContext, Locale.getDefault())
                        .getFromLocationName(locationName, maxResults);
            }
        });
    }

    public Observable<List<Address>> getReverseGeocodeObservable(final double latitude,
                                                                 final double longitude,
                                                                 final int maxResults) {
        return Observable.fromCallable(new Callable<List<Address>>() {
            @Override
            public List<Address> call() throws Exception {
                // A Geocoder failure goes straight to the subscriber, with no fallback to a web
                // geocoding service, unlike the library's reverse lookup.
                return new Geocoder(mContext, Locale.getDefault())
                        .getFromLocation(latitude, longitude, maxResults);
            }
        });
    }
}
