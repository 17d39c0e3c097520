/*
 * Tracks one appointment while it is in progress, keeping its database row, observers of the
 * appointments content URI and an optional listener up to date as its contact, location, distance
 * and address change. Each change edits the held Appointment and then calls
 * syncRunningAppointment, which writes the row, notifies the content resolver and then the
 * listener. Location work runs through RxJava: a permission check, then a current fix, then
 * distance, reverse geocoding and, on request, a nearby-contact lookup. Each of these is
 * subscribed on a new thread and observed on the Android main thread. stop() fills in the end
 * time, rounded duration, rates and a calendar event, and only then marks the object stopped;
 * after that setContactProfile and setLocation throw.
 */
package com.fennevo.app.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.support.v4.app.ActivityCompat;

import com.fennevo.app.Constants;
import com.fennevo.app.SamApplication;
import com.fennevo.app.appointment.AppointmentController;
import com.fennevo.app.appointment.AppointmentDoesNotExistException;
import com.fennevo.app.calendar.CalendarHandler;
import com.fennevo.app.database.RegistrationProvider;
import com.fennevo.app.location.DistanceCalculator;
import com.fennevo.app.location.FindNearbyClientObservable;
import com.fennevo.app.location.LocationObservableFactory;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.model.ClientGPSLocation;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.rx.DefaultSubscriber;
import com.fennevo.app.util.NumberRoundingUtil;
import com.fennevo.app.util.PreferenceEditor;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class RunningAppointment {
    private static final String TAG = RunningAppointment.class.getSimpleName();

    /**
     * Used for the content resolver in syncRunningAppointment and passed to DistanceCalculator,
     * ReactiveLocationProvider and FindNearbyClientObservable.
     */
    private Context mContext;

    private AppointmentController mAppointmentController;

    private OnRunningAppointmentListener mOnAppointmentEventListener;

    /**
     * In-memory copy that every mutating method edits before persisting it through
     * syncRunningAppointment; the getters read from it, so they reflect unsaved changes too.
     */
    private Appointment mAppointment;

    /**
     * Set only at the very end of stop() and never cleared; read by checkStopped.
     */
    private boolean stopped = false;

    public RunningAppointment(Context context,
                              long runningAppointmentId) throws RunningAppointmentException {
        this.mContext = context;

        // SQL errors and a missing appointment are logged and rethrown, so no object is built
        // without its appointment. The row already exists, so it is not created again.
        try {
            mAppointmentController = new AppointmentController(SamApplication.getInstance());
            mAppointment = mAppointmentController.selectAppointment(runningAppointmentId);
        } catch (SQLException e) {
            Timber.e(e, e.getMessage());
            throw new RunningAppointmentException(e.getMessage());
        } catch (AppointmentDoesNotExistException e) {
            Timber.e(e, e.getMessage());
            throw new RunningAppointmentException(e.getMessage());
        }
    }

    /**
     * Unlike the id constructor, this one inserts the given appointment as a new row through init,
     * so callers pass an appointment that has not been stored yet.
     */
    public RunningAppointment(Context context,
                              Appointment appointment) throws RunningAppointmentException {
        this.mContext = context;
        this.mAppointment = appointment;
        mAppointmentController = new AppointmentController(SamApplication.getInstance());
        init();
    }

    /**
     * A null appointment skips the insert silently; an SQL failure is logged and rethrown with
     * only its message, so construction fails.
     */
    private void init() throws RunningAppointmentException {
        if (mAppointment != null) {
            try {
                mAppointmentController.createAppointment(mAppointment);
            } catch (SQLException e) {
                Timber.e(e, e.getMessage());
                throw new RunningAppointmentException(e.getMessage());
            }
        }
    }

    public OnRunningAppointmentListener getOnAppointmentEventListener() {
        return mOnAppointmentEventListener;
    }

    public void setOnAppointmentEventListener(
            OnRunningAppointmentListener onRunningAppointmentListener) {
        this.mOnAppointmentEventListener = onRunningAppointmentListener;
    }

    public long getId() {
        return mAppointment.getId();
    }

    public long getBeginTime() {
        return mAppointment.getBeginTime();
    }

    public String getCompanyName() {
        return mAppointment.getCompanyName();
    }

    public LatLng getLatLng() {
        return mAppointment.getLatLng();
    }

    /**
     * Filled in asynchronously by setLocation, so it keeps its earlier value until the distance
     * calculation delivers a result.
     */
    public float getDistance() {
        return mAppointment.getDistance();
    }

    /**
     * Throws if stop() has already run; a failed save is only logged, so the in-memory profile
     * stays set even when the row was not updated.
     */
    public void setContactProfile(ContactProfile contactProfile) {
        checkStopped();

        mAppointment.setContactProfile(contactProfile);
        try {
            syncRunningAppointment();
        } catch (SQLException e) {
            Timber.e(e, e.getMessage());
        }
    }

    /**
     * A null location is ignored entirely. Otherwise the coordinates are saved and synced at once,
     * then two independent jobs start: one computes a distance and one reverse-geocodes an
     * address. Each result syncs again, so one call can notify the listener up to three times, in
     * no fixed order between the two async results.
     */
    public void setLocation(final LatLng location,
                            final LocationCallback locationCallback) {
        checkStopped();

        if (location != null) {
            mAppointment.setLatitude(location.latitude);
            mAppointment.setLongitude(location.longitude);
            try {
                syncRunningAppointment();
            } catch (SQLException e) {
                Timber.e(e, e.getMessage());
            }

            Observable
                    .create(new DistanceCalculator(
                            mContext,
                            SamApplication.getInstance()
                                    .getPreferenceEditor(),
                            new com.google.maps.model.LatLng(
                                    location.latitude,
                                    location.longitude)))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DefaultSubscriber<Long>() {

                        // Runs on the main thread because of observeOn, so the appointment is
                        // mutated and synced there. The distance arrives as a Long and is widened
                        // to float for onDistanceCalculated; a null distance is dropped without a
                        // sync.
                        @Override
                        public void onNext(Long distance) {
                            if (distance != null) {
                                // Set before the callback runs, so the appointment handed to
                                // onDistanceCalculated already carries the new distance.
                                mAppointment.setDistance(distance.longValue());

                                if (locationCallback != null) {
                                    locationCallback.onDistanceCalculated(
                                            mAppointment, distance.longValue());
                                }

                                try {
                                    syncRunningAppointment();
                                } catch (SQLException e) {
                                    Timber.e(e, e.getMessage());
                                }
                            }
                        }

                        // A failed distance calculation is only logged; the stored distance keeps
                        // its previous value and no callback runs.
                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, e.getMessage());
                        }
                    });

            final ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(mContext);
            // Asks for at most one address for the coordinates.
            locationProvider.getReverseGeocodeObservable(
                    location.latitude,
                    location.longitude,
                    1)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DefaultSubscriber<List<Address>>() {

                        @Override
                        public void onNext(List<Address> addresses) {
                            // An empty or null result leaves the stored GPS address untouched and
                            // skips the sync.
                            if (addresses != null
                                    && !addresses.isEmpty()) {
                                Address address = addresses.get(0);

                                mAppointment.setAddressGps(address);
                                try {
                                    syncRunningAppointment();
                                } catch (SQLException e) {
                                    Timber.e(e, e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, e.getMessage());
                        }
                    });
        }
    }

    /**
     * CalendarHandler returns -1 when no event was inserted; in that case any earlier event id is
     * kept. The appointment is synced either way.
     */
    public void createCalendarEvent() {
        long calendarEventId = CalendarHandler.insertEvent(SamApplication.getInstance(),
                mAppointment);
        if (calendarEventId != -1) {
            mAppointment.setCalendarEventId(calendarEventId);
        }

        try {
            syncRunningAppointment();
        } catch (SQLException e) {
            Timber.e(e, e.getMessage());
        }
    }

    /**
     * Deletes the appointment's row; it does not check or change the stopped flag. A database
     * failure is logged and rethrown as a RunningAppointmentException.
     */
    public void cancel() throws RunningAppointmentException {
        try {
            mAppointmentController.deleteAppointment(mAppointment, true);
        } catch (SQLException e) {
            Timber.e(e, e.getMessage());
            throw new RunningAppointmentException(e.getMessage());
        }
    }

    private void notifyAppointmentChanged() {
        if (mOnAppointmentEventListener != null) {
            mOnAppointmentEventListener.onRunningAppointmentUpdated(this);
        }
    }

    /**
     * If updateAppointment throws, neither the content-resolver notification nor the listener
     * runs, so observers only hear about changes that were written.
     */
    private void syncRunningAppointment() throws SQLException {
        mAppointmentController.updateAppointment(mAppointment);
        // Notifies observers registered on the user-appointments URI so that queries over that
        // data can reload.
        mContext.getContentResolver()
                .notifyChange(RegistrationProvider.URI_USER_APPOINTMENTS, null);


        notifyAppointmentChanged();
    }

    /**
     * Guards setContactProfile and setLocation. Because stop() sets the flag last, its own calls
     * to setLocation and createCalendarEvent still work.
     */
    private void checkStopped() {
        if (stopped) {
            throw new RuntimeException("Appointment is stopped.");
        }
    }

    /**
     * The location is applied through setLocation before onLocationFound is called, so the
     * callback sees an appointment that already holds the coordinates. A null fix is skipped
     * silently, and a failure is only logged.
     */
    public void updateCurrentLocation(final Context context,
                                      final LocationCallback locationCallback) {
        createCurrentLocationObservable(context, locationCallback)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSubscriber<Location>() {
                    @Override
                    public void onNext(Location location) {
                        if (location != null) {
                            LatLng latLng = new LatLng(location.getLatitude(),
                                    location.getLongitude());

                            setLocation(latLng, locationCallback);

                            if (locationCallback != null) {
                                locationCallback.onLocationFound(latLng);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed retrieving the location");
                    }
                });
    }

    /**
     * Same location steps as updateCurrentLocation. Then the found coordinates drive a contact
     * search within Constants.AUTO_ASSIGN_CONTACT_RANGE, whose result list is handed to
     * NearbyContactSubscriber.
     */
    public void updateNearbyContact(final Context context,
                                    final NearbyContactCallback nearbyContactCallback,
                                    final LocationCallback locationCallback) {
        createCurrentLocationObservable(context, locationCallback)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Location, Observable<List<ContactProfile>>>() {
                    @Override
                    public Observable<List<ContactProfile>> call(Location location) {
                        if (location != null) {
                            LatLng latLng = new LatLng(location.getLatitude(),
                                    location.getLongitude());

                            // Called before the contact search starts, so the appointment's
                            // coordinates and its distance and address jobs are already under way
                            // when contacts come back.
                            setLocation(latLng, locationCallback);

                            if (locationCallback != null) {
                                locationCallback.onLocationFound(latLng);
                            }

                            return Observable
                                    .create(new FindNearbyClientObservable(
                                            mContext,
                                            SamApplication.getInstance()
                                                    .getPreferenceEditor(),
                                            location.getLatitude(),
                                            location.getLongitude(),
                                            Constants.AUTO_ASSIGN_CONTACT_RANGE))
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread());
                        } else {
                            // A null fix reports no location to the location callback.
                            if (locationCallback != null) {
                                locationCallback.onNoLocationFound();
                            }

                            return null;
                        }
                    }
                })
                .subscribe(new NearbyContactSubscriber(nearbyContactCallback));
    }

    /**
     * Emits one Boolean for whether ACCESS_FINE_LOCATION is granted and then completes. The check
     * runs at subscription time on the subscribing thread, so a permission granted later is picked
     * up on the next call.
     */
    private Observable<Location> createCurrentLocationObservable(final Context context,
                                                                 final LocationCallback locationCallback) {
        return Observable
                .create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        boolean locationPermissionGranted =
                                ActivityCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.ACCESS_FINE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED;
                        subscriber.onNext(locationPermissionGranted);
                        subscriber.onCompleted();
                    }
                })
                .flatMap(new Func1<Boolean, Observable<Location>>() {
                    @Override
                    public Observable<Location> call(Boolean locationPermissionGranted) {
                        // With permission, the current fix comes from LocationObservableFactory.
                        // Without it, the location callback is told that no location was found.
                        if (locationPermissionGranted) {
                            return LocationObservableFactory
                                    .createCurrentLocationObservable(context)
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread());
                        } else {
                            if (locationCallback != null) {
                                locationCallback.onNoLocationFound();
                            }
                            return null;
                        }
                    }
                });
    }

    /**
     * Order matters here. Contact location is handled first, then duration and rates are filled
     * in, then the row is saved, then the calendar event is created (which saves again with its
     * id), and only last is the object marked stopped.
     */
    public void stop() {
        SamApplication samApplication = SamApplication.getInstance();

        ContactProfileController contactProfileController = samApplication.getContactProfileController();

        // The appointment's location is stored against its contact first, so the fallback below
        // only runs when this appointment has no location of its own. The stored contact id is
        // used: the profile is not kept when the appointment is restored after a restart.
        if (mAppointment.getContactId() != null &&
                mAppointment.hasLocation()) {
            contactProfileController.insertContactLocation(
                    Long.parseLong(mAppointment.getContactId()),
                    mAppointment.getLatLng());
        }

        if (!mAppointment.hasLocation() && mAppointment.getContactId() != null) {
            ClientGPSLocation gpsLocation =
                    contactProfileController.getClientGpsLocation(Long.parseLong(
                            mAppointment.getContactId()));
            if (gpsLocation != null) {
                // Passes a null callback, so the distance and address are still computed and
                // saved, but no one is told. These async results can arrive after stop() returns.
                setLocation(new LatLng(
                                gpsLocation.getLatitude(),
                                gpsLocation.getLongitude()),
                        null);
            }
        }

        int roundingMode = samApplication.getPreferenceEditor()
                .loadRoundingMode();
        long roundingStep = samApplication.getPreferenceEditor()
                .loadRoundingToMilliseconds();

        long endTime = System.currentTimeMillis();
        // Both times are in milliseconds. With ROUNDING_MODE_NONE the raw elapsed time is stored;
        // otherwise it is rounded to a multiple of roundingStep by the configured mode.
        long elapsedTime = endTime - mAppointment.getBeginTime();
        long rounded;

        if (roundingMode == PreferenceEditor.ROUNDING_MODE_NONE) {
            rounded = elapsedTime;
        } else {
            rounded = NumberRoundingUtil
                    .roundToMultipleOf(elapsedTime, roundingStep, roundingMode);
        }

        mAppointment.setEndTime(endTime);
        mAppointment.setElapsedRoundedTime(rounded);

        /*
         * Set hourly rate
         */

        double hourlyRate = SamApplication.getInstance().getPreferenceEditor()
                .loadHourlyRate();
        // Copies the current preference into the appointment, so later changes to the hourly rate
        // setting do not alter an appointment that has already ended.
        mAppointment.setHourlyRate(hourlyRate);

        /*
         * Set charge per distance unit
         */

        try {
            BigDecimal chargePerDistanceUnit = SamApplication.getInstance()
                    .getPreferenceEditor()
                    .loadChargePerDistanceUnit();
            mAppointment.setChargePerDistanceUnit(chargePerDistanceUnit
                    .doubleValue());
        } catch (NumberFormatException e) {
            Timber.e("Could not parse charge per distance unit");
        }

        try {
            syncRunningAppointment();
        } catch (SQLException e) {
            Timber.e(e, e.getMessage());
        }

        createCalendarEvent();

        stopped = true;
    }

    /**
     * Turns one contact-search result into exactly one callback: a contact set, multiple contacts
     * found, or no contacts found.
     */
    private class NearbyContactSubscriber extends DefaultSubscriber<List<ContactProfile>> {

        private NearbyContactCallback mNearbyContactCallback;

        public NearbyContactSubscriber(NearbyContactCallback nearbyContactCallback) {
            this.mNearbyContactCallback = nearbyContactCallback;
        }

        @Override
        public void onError(Throwable e) {
            // After the base handling, the callback is also told no contacts were found, so
            // callers get an answer on failure too.
            super.onError(e);

            if (mNearbyContactCallback != null) {
                mNearbyContactCallback.onNoNearbyContactsFound();
            }
        }

        @Override
        public void onNext(List<ContactProfile> nearbyContactList) {
            // A single match is assigned without any distance test.
            if (nearbyContactList != null && nearbyContactList.size() == 1) {
                final ContactProfile nearbyContactProfile = nearbyContactList.get(0);

                setContactProfile(nearbyContactProfile);

                if (mNearbyContactCallback != null) {
                    mNearbyContactCallback.onNearbyContactSet(nearbyContactProfile);
                }
            } else if (nearbyContactList != null && !nearbyContactList.isEmpty()) {
                // This branch is reached only with two or more entries, which is what
                // calculateAutoAssign needs to read index 1.
                if (calculateAutoAssign(nearbyContactList)) {
                    final ContactProfile nearbyContactProfile = nearbyContactList.get(0);

                    setContactProfile(nearbyContactProfile);

                    if (mNearbyContactCallback != null) {
                        mNearbyContactCallback.onNearbyContactSet(nearbyContactProfile);
                    }
                } else {
                    if (mNearbyContactCallback != null) {
                        mNearbyContactCallback.onMultipleNearbyContactsFound(nearbyContactList);
                    }
                }
            } else {
                if (mNearbyContactCallback != null) {
                    mNearbyContactCallback.onNoNearbyContactsFound();
                }
            }
        }
    }

    // Auto-assigns the nearest contact when it is clearly closer than the second nearest
    private boolean calculateAutoAssign(List<ContactProfile> nearbyContactList) {
        ContactProfile nearbyContact1 = nearbyContactList.get(0);
        ContactProfile nearbyContact2 = nearbyContactList.get(1);

        // Compares the gap between entry 0 and entry 1 against entry 0's distance to the power
        // 0.8, plus 5. Example: distances 100 and 150 give a gap of 50; 100^0.8 is about 39.8, so
        // the threshold is about 44.8, and 50 > 44.8 means auto-assign. With a second distance of
        // 140 the gap is 40, and the list is reported as multiple matches instead. A distance of 0
        // needs a gap above 5.
        return nearbyContact2.getDistance() - nearbyContact1.getDistance() > Math.pow(nearbyContact1.getDistance(), 0.8) + 5d;
    }

    /**
     * An inner non-static class that carries only a message; the original exception is logged
     * before wrapping but is not attached as the cause.
     */
    public class RunningAppointmentException extends Exception {
        public RunningAppointmentException(String message) {
            super(message);
        }
    }

    public interface OnRunningAppointmentListener {
        void onRunningAppointmentUpdated(RunningAppointment runningAppointment);
    }

    /**
     * onNoLocationFound is called when fine-location permission is missing, and in
     * updateNearbyContact also when the fix is null.
     */
    public interface LocationCallback {
        void onLocationFound(LatLng latLng);

        void onNoLocationFound();

        void onDistanceCalculated(Appointment appointment, float distanceMeters);
    }

    public interface NearbyContactCallback {
        void onNearbyContactSet(ContactProfile contactProfile);

        void onMultipleNearbyContactsFound(List<ContactProfile> nearbyProfiles);

        void onNoNearbyContactsFound();
    }
}
