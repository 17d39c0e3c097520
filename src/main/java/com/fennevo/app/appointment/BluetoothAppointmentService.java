/*
 * Background service that reacts to Bluetooth connect and disconnect events by starting or
 * stopping a tracked appointment. onStartCommand reads the event extra. Only when it differs from
 * the last event does it schedule start after an eight second delay, replacing any pending timer.
 * On disconnect, start begins an appointment and asks it for a nearby contact. The nearby and
 * location callbacks then cancel the appointment, post notifications or retry the lookup with
 * growing delays through updateNearbyClient. The two Subscription fields hold the pending timers,
 * so onDestroy and newer events can cancel them.
 */
package com.fennevo.app.appointment;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.controllers.AppointmentManager;
import com.fennevo.app.controllers.RunningAppointment;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.notifications.NotificationController;
import com.fennevo.app.rx.DefaultSubscriber;
import com.fennevo.app.util.LocationUtil;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class BluetoothAppointmentService extends Service {

    public static final String CONNECT_EVENT = "connect";
    public static final String DISCONNECT_EVENT = "disconnect";
    public static final String EXTRA_EVENT = "extraEvent";

    /**
     * Seconds to wait after an event before acting on it.
     */
    private static final int START_DELAY = 8;
    /**
     * Wait in seconds before each location retry, indexed by updateNearbyClientAttempt; its length
     * caps the retries at five.
     */
    private static final int[] UPDATE_NEARBY_CLIENT_ATTEMPT_INTERVALS = new int[]{5, 10, 20, 40, 80};
    /**
     * Last event received; onStartCommand compares against it so that a repeated event does not
     * restart the delay.
     */
    private String event;
    private Subscription mSubscription;
    /**
     * Number of retries made since start; start resets it to 0 and updateNearbyClient raises it.
     */
    private int updateNearbyClientAttempt;
    private Subscription mLocationFallbackSubscription;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it returns no binder.
        return null;
    }

    @Override
    public void onDestroy() {
        // A pending delayed start or retry must not fire on a stopped service.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        if (mLocationFallbackSubscription != null) {
            mLocationFallbackSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String intentEvent = intent.getStringExtra(EXTRA_EVENT);
        // A repeated event is ignored and its pending timer keeps running. A different event
        // cancels that timer and starts a fresh eight second wait, so a disconnect followed within
        // the delay by a connect only acts on the connect.
        if (!intentEvent.equals(event)) {
            event = intentEvent;
            if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                mSubscription.unsubscribe();
            }
            // The timer runs on a new thread but delivers on the main thread, so start and the
            // appointment calls run there.
            mSubscription = Observable.timer(START_DELAY, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DelayedStart());
        }
        // If the process is killed, the system does not recreate the service, and a pending timer
        // is lost with it.
        return START_NOT_STICKY;
    }

    private void start() {
        // Each new start gets the full retry schedule again.
        updateNearbyClientAttempt = 0;
        final AppointmentManager appointmentManager = AppointmentManager.getInstance();

        switch (event) {
            case DISCONNECT_EVENT:
                try {
                    final RunningAppointment runningAppointment = appointmentManager.startAppointment(getBaseContext(), false);
                    runningAppointment.updateNearbyContact(getBaseContext(), new NearbyCallBack(), new LocationCallback(getBaseContext()));
                } catch (AppointmentManager.StartAppointmentException e) {
                    Timber.e(e.getMessage());
                    stopSelf();
                }
                break;

            case CONNECT_EVENT:
                try {
                    appointmentManager.stopAppointment(getBaseContext());
                } catch (AppointmentManager.StopAppointmentException e) {
                    Timber.e(e.getMessage());
                }
                // The service stops whether or not stopping the appointment succeeded.
                stopSelf();
                break;

            default:
                stopSelf();
                break;
        }
    }

    private void updateNearbyClient() {
        // The count is raised before the lookup, so the next onNoLocationFound picks the following
        // interval.
        updateNearbyClientAttempt++;
        final AppointmentManager appointmentManager = AppointmentManager.getInstance();
        if (appointmentManager.isAppointmentRunning()) {
            final RunningAppointment runningAppointment = appointmentManager.getRunningAppointment();
            runningAppointment.updateNearbyContact(getBaseContext(), new NearbyCallBack(), new LocationCallback(getBaseContext()));
        } else {
            // An appointment that ended during the wait needs no more retries.
            stopSelf();
        }
    }

    /**
     * Fires once the START_DELAY timer elapses; a timer error stops the service instead of leaving
     * it idle.
     */
    class DelayedStart extends DefaultSubscriber<Long> {

        @Override
        public void onNext(Long aLong) {
            start();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            stopSelf();
        }
    }

    /**
     * Fires when a retry interval elapses and repeats the nearby-contact lookup; a timer error
     * stops the service.
     */
    class DelayedUpdateNearbyClient extends DefaultSubscriber<Long> {

        @Override
        public void onNext(Long aLong) {
            updateNearbyClient();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            stopSelf();
        }
    }

    private class NearbyCallBack implements RunningAppointment.NearbyContactCallback {

        @Override
        public void onNearbyContactSet(ContactProfile contactProfile) {
            // A retry may assign the client after "no location found" was posted.
            NotificationController.cancelNotification(getBaseContext(), NotificationController.DISTANCE_NOTIFICATION_ID);
        }

        @Override
        public void onMultipleNearbyContactsFound(List<ContactProfile> contactProfiles) {
            // When several or no nearby contacts are found, the appointment stays without a
            // contact and its notification is shown.
            AppointmentManager.getInstance().showNotification();
        }

        @Override
        public void onNoNearbyContactsFound() {
            AppointmentManager.getInstance().showNotification();
        }
    }

    private class LocationCallback implements RunningAppointment.LocationCallback {

        /**
         * The service's base context, used for the location checks.
         */
        private Context mContext;

        public LocationCallback(Context context) {
            mContext = context;
        }

        @Override
        public void onLocationFound(LatLng latLng) {
            final String startingLocation = SamApplication.getInstance().getPreferenceEditor().loadStartingLocation();

            // The appointment is cancelled if the position matches the saved starting location or
            // an ignored location.
            if (LocationUtil.isStartingLocation(mContext, startingLocation, latLng.latitude, latLng.longitude) ||
                    LocationUtil.isLocationIgnored(mContext, latLng)) {
                try {
                    AppointmentManager.getInstance().cancelAppointment();
                } catch (AppointmentManager.CancelAppointmentException e) {
                    Timber.e(e.getMessage());
                }
            }

            // A found location ends the retries, so the service stops in both branches.
            stopSelf();
        }

        @Override
        public void onNoLocationFound() {
            final AppointmentManager appointmentManager = AppointmentManager.getInstance();
            // The warning is posted only while an appointment is still running.
            if (appointmentManager.isAppointmentRunning()) {
                final NotificationController notificationController = new NotificationController();
                notificationController.addNotification(getBaseContext(),
                        NotificationController.DISTANCE_NOTIFICATION_ID,
                        getString(R.string.notification_no_location_found),
                        false,
                        0.0,
                        0.0);
            }

            // Trace: start sets the counter to 0, so the first failure waits 5 s.
            // updateNearbyClient raises it to 1, and the next failure waits 10 s, and so on up to
            // 80 s. After the fifth retry the counter is 5, the check fails and the service stops,
            // after about 155 s of waiting in total.
            if (updateNearbyClientAttempt < UPDATE_NEARBY_CLIENT_ATTEMPT_INTERVALS.length) {
                // Only one retry timer is kept pending at a time.
                if (mLocationFallbackSubscription != null && !mLocationFallbackSubscription.isUnsubscribed()) {
                    mLocationFallbackSubscription.unsubscribe();
                }

                mLocationFallbackSubscription = Observable.timer(UPDATE_NEARBY_CLIENT_ATTEMPT_INTERVALS[updateNearbyClientAttempt], TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DelayedUpdateNearbyClient());
            } else {
                stopSelf();
            }
        }

        @Override
        public void onDistanceCalculated(Appointment appointment, float miles) {
            // Posted again with the computed distance, unless a client was assigned meanwhile.
            if (appointment.getContactId() == null) {
                AppointmentManager.getInstance().showNotification();
            }
        }
    }
}
