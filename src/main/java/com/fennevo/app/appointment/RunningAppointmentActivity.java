/*
 * Drives the screen shown while an appointment is running: it shows the company name and a timer
 * derived from the appointment's start time, and lets the user save, cancel or assign a contact.
 * Tapping the name or the always-ignore view first requests fine location permission and then gets
 * the current location. The name path searches for nearby clients and offers a chooser or the
 * contact list, while the ignore path stores an IgnoredLocation and cancels the appointment. The
 * activity registers with the shared AppointmentManager in onCreate, removes itself in onDestroy,
 * and finishes when the manager reports a stop or cancel. Intents carrying an assign-notification
 * or contact-id extra, whether the launch intent or a contact-list result, all go through
 * checkIntent.
 */
package com.fennevo.app.appointment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevo.app.BaseBusCompatActivity;
import com.fennevo.app.Constants;
import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.contact.ContactListActivity;
import com.fennevo.app.controllers.AppointmentManager;
import com.fennevo.app.controllers.RunningAppointment;
import com.fennevo.app.location.FindNearbyClientObservable;
import com.fennevo.app.location.LocationObservableFactory;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.model.IgnoredLocation;
import com.fennevo.app.notifications.NotificationController;
import com.fennevo.app.rx.DefaultSubscriber;
import com.fennevo.app.util.EventBusUtils;
import com.fennevo.app.util.ProgressWheel;
import com.google.android.gms.maps.model.LatLng;
import com.jakewharton.rxbinding.view.RxView;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class RunningAppointmentActivity extends BaseBusCompatActivity implements ContactProfileDialogFragment.OnContactSelectedListener, AppointmentManager.OnAppointmentEventListener {

    /**
     * Request code for ContactListActivity; an OK result intent is passed to checkIntent, which
     * only acts on it if it carries a contact id or assign-notification extra.
     */
    public static final int REQUEST_CODE_FIND_CONTACT = 1;
    public static final String TAG = RunningAppointmentActivity.class
            .getSimpleName();
    private AppointmentManager appointmentManager;
    private Chronometer chronometer;
    private ProgressDialog mProgressDialog;
    private ProgressWheel progressWheel;
    private TextView tvRunningAppointmentName;
    private View viewAlwaysIgnoreLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_appointment);
        // Get the Toolbar and set this as the support action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set the back button on the toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Framework action bar, if present
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set the TitleBar name
        setTitle(getString(R.string.text_running_appointment));

        this.progressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);
        this.chronometer = (Chronometer) findViewById(R.id.cmRunningAppointmentTimer);
        this.tvRunningAppointmentName = (TextView) findViewById(R.id.tvRunningAppointmentName);
        viewAlwaysIgnoreLocation = findViewById(R.id.viewAlwaysIgnoreLocation);
        mProgressDialog = new ProgressDialog(this);
        appointmentManager = AppointmentManager.getInstance();
        // Runs before the listener is registered; if no appointment is running it changes nothing,
        // and onResume then finishes the screen.
        setAppointmentDetails(appointmentManager.getRunningAppointment());
        appointmentManager.addOnAppointmentStateChangeListener(this);
        // The launch intent may come from an assign notification, in which case a nearby-client
        // search starts straight away.
        checkIntent(getIntent());
    }

    @Override
    protected void onResume() {
        // finish() does not return from this method, so super.onResume and both click
        // subscriptions below still run afterwards.
        if (!appointmentManager.isAppointmentRunning()) {
            finish();
        }
        super.onResume();
        // The ensure transformer turns each click into a permission request that emits whether
        // fine location was granted.
        Observable.Transformer<Object, Boolean> rxPermissionTransformer = RxPermissions.getInstance(this)
                .ensure(Manifest.permission.ACCESS_FINE_LOCATION);
        Func1<Boolean, Observable<Location>> permissionGranted = new Func1<Boolean, Observable<Location>>() {
            @Override
            public Observable<Location> call(Boolean granted) {
                return getLocationObservable(granted);
            }
        };
        // Each click on the ignore view goes permission, then a one-off location lookup, then the
        // ignore-location subscriber.
        RxView.clicks(viewAlwaysIgnoreLocation)
                .compose(rxPermissionTransformer)
                .flatMap(permissionGranted)
                .subscribe(createIgnoreLocationSubscriber());
        // The name view follows the same permission and location chain but ends in the
        // contact-selection subscriber.
        RxView.clicks(tvRunningAppointmentName)
                .compose(rxPermissionTransformer)
                .flatMap(permissionGranted)
                .subscribe(createSelectContactSubscriber());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps the shared manager from calling back into this activity once it is
        // destroyed.
        appointmentManager.removeOnAppointmentStateChangeListener(this);
    }

    /**
     * Converts the wall-clock begin time into a Chronometer base: if the appointment began 90 000
     * ms ago, the base is elapsedRealtime minus 90 000, so the timer shows 1:30. Does nothing when
     * the appointment is null.
     */
    private void setAppointmentDetails(RunningAppointment runningAppointment) {
        if (runningAppointment != null) {
            tvRunningAppointmentName.setText(runningAppointment.getCompanyName());
            // Set the timer to match the time at which this appointment was started
            long elapsedTime = System.currentTimeMillis() - runningAppointment.getBeginTime();
            startTimer(SystemClock.elapsedRealtime() - elapsedTime);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for REQUEST_CODE_FIND_CONTACT is acted on; every other result
        // is ignored.
        switch (requestCode) {
            case REQUEST_CODE_FIND_CONTACT:
                if (resultCode == RESULT_OK) {
                    checkIntent(data);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar has no menu items and only
        // the home button is handled.
        return true;
    }

    /**
     * On success nothing here finishes the activity; it closes through onAppointmentStopped if the
     * manager reports the stop. On failure it closes directly.
     */
    public void onSaveAppointmentClicked(View view) {
        try {
            appointmentManager.stopAppointment(getBaseContext());
        } catch (AppointmentManager.StopAppointmentException e) {
            Timber.e(e.getMessage());
            // There was a problem saving so exit the activity
            finish();
        }
    }

    public void onCancelAppointmentClicked(View view) {
        cancelAppointment();
    }

    /**
     * Errors and a null location both fall back to the contact list. A real location searches with
     * auto-assign prevented, so even a single match is shown in the chooser for the user to
     * confirm.
     */
    private Subscriber<Location> createSelectContactSubscriber() {
        return new DefaultSubscriber<Location>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                mProgressDialog.dismiss();
                startActivityForResult(new Intent(getApplicationContext(),
                        ContactListActivity.class), REQUEST_CODE_FIND_CONTACT);
            }

            @Override
            public void onNext(Location location) {
                // Dismissed before the nearby search shows the same dialog with its own message.
                mProgressDialog.dismiss();
                if (location == null) {
                    startActivityForResult(new Intent(getApplicationContext(),
                            ContactListActivity.class), REQUEST_CODE_FIND_CONTACT);
                } else {
                    searchForNearbyContacts(location.getLatitude(), location.getLongitude(), true);
                }
            }

        };
    }

    /**
     * When permission is granted, it shows the progress dialog and returns a location lookup that
     * runs on a new thread and delivers on the main thread. When denied, it shows an explanation
     * dialog and returns null.
     */
    private Observable<Location> getLocationObservable(boolean granted) {
        Observable<Location> observable = null;
        Timber.d("getLocationObservable");
        if (granted) {
            mProgressDialog.setMessage(getString(R.string.text_detecting_current_location));
            mProgressDialog.show();
            observable = LocationObservableFactory.createCurrentLocationObservable(this)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_location_title))
                    .setMessage(getString(R.string.permission_location_description))
                    .setPositiveButton(
                            getString(android.R.string.ok),
                            null)
                    .show();

        }
        return observable;
    }

    /**
     * Cancelling goes through the manager; a failure is logged and the screen closed, since
     * onAppointmentCanceled would not fire.
     */
    private void cancelAppointment() {
        try {
            appointmentManager.cancelAppointment();
        } catch (AppointmentManager.CancelAppointmentException e) {
            Timber.e(e.getMessage());
            // There was a problem cancelling so exit the activity
            finish();
        }
    }

    /**
     * onNext never dismisses the progress dialog; that is left to onCompleted, or to onError,
     * which also cancels the appointment without saving any ignored location.
     */
    private Subscriber<Location> createIgnoreLocationSubscriber() {
        return new DefaultSubscriber<Location>() {
            @Override
            public void onCompleted() {
                mProgressDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                mProgressDialog.dismiss();
                cancelAppointment();
            }

            @Override
            public void onNext(Location location) {
                // With no current fix, the coordinates stored on the running appointment are used
                // instead.
                if (location == null) {
                    // Fall back to the location stored with the running appointment
                    LatLng latLng = appointmentManager.getRunningAppointment().getLatLng();
                    // A zero in either coordinate counts as unset, so a stored point of (0, 13.4)
                    // is rejected and the appointment is cancelled instead.
                    if (latLng != null && latLng.latitude != 0 && latLng.longitude != 0) {
                        // The provider string only labels the synthetic Location; nothing here
                        // reads it back.
                        location = new Location("location");
                        location.setLatitude(latLng.latitude);
                        location.setLongitude(latLng.longitude);
                    }
                }
                if (location == null) {
                    cancelAppointment();
                } else {
                    saveIgnoreLocation(location.getLatitude(), location.getLongitude());
                }
            }

        };
    }

    /**
     * The toast appears only when the insert succeeds, but the appointment is cancelled whether or
     * not the row was written.
     */
    private void saveIgnoreLocation(double latitude, double longitude) {
        IgnoredLocation ignoredLocation = new IgnoredLocation();
        ignoredLocation.setLatitude(latitude);
        ignoredLocation.setLongitude(longitude);
        try {
            application.getDatabaseHelper().getIgnoredLocations().create(ignoredLocation);
            Toast.makeText(this, getString(R.string.running_appointment_location_always_ignored), Toast.LENGTH_LONG).show();
        } catch (SQLException e) {
            Timber.e(e, "Could not insert ignored location: %s", e.getMessage());
        }
        cancelAppointment();
    }

    private void checkIntent(Intent intent) {
        // Coming from an assign notification, the distance notification is cleared and the search
        // runs around the appointment's stored point with auto-assign allowed. It does nothing if
        // there is no running appointment or no stored point.
        if (intent.hasExtra("_key_notification_assign")) {
            // If an assign notification has been opened then close the notification
            NotificationController.cancelNotification(this, NotificationController.DISTANCE_NOTIFICATION_ID);
            RunningAppointment runningAppointment = appointmentManager.getRunningAppointment();
            if (runningAppointment != null && runningAppointment.getLatLng() != null) {
                searchForNearbyContacts(
                        runningAppointment.getLatLng().latitude,
                        runningAppointment.getLatLng().longitude,
                        false);
            }
        } else if (intent.hasExtra("_key_contact_id")
                && appointmentManager.isAppointmentRunning()) {
            ContactProfile contactProfile = SamApplication.getInstance().getContactProfileController()
                    .getProfile(intent.getStringExtra("_key_contact_id"));
            setAppointmentProfileDetails(contactProfile);
        }
    }

    /**
     * Replaces the dialog message with the search text and runs the nearby-client search within
     * CONTACT_SEARCH_RANGE on a new thread, handling results on the main thread.
     */
    private void searchForNearbyContacts(double latitude, double longitude, final boolean preventAutoAssign) {
        mProgressDialog.setMessage(getString(R.string.text_finding_nearby_clients));
        mProgressDialog.show();
        FindNearbyClientObservable findNearbyClientObservable
                = new FindNearbyClientObservable(getBaseContext(),
                ((SamApplication) getApplication()).getPreferenceEditor(),
                latitude, longitude, Constants.CONTACT_SEARCH_RANGE);
        Observable.create(findNearbyClientObservable)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSubscriber<List<ContactProfile>>() {
                    @Override
                    public void onCompleted() {
                        mProgressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mProgressDialog.dismiss();
                    }

                    @Override
                    public void onNext(List<ContactProfile> contactProfiles) {
                        // There are three outcomes. Exactly one match with auto-assign allowed is
                        // assigned at once; any other non-empty list opens the chooser; a null or
                        // empty list opens the full contact list.
                        if (contactProfiles != null
                                && contactProfiles.size() == 1 && !preventAutoAssign) {
                            // If there is exactly one client then
                            // assume this is the correct contact and assign it to the appointment
                            setAppointmentProfileDetails(contactProfiles.get(0));
                        } else if (contactProfiles != null && !contactProfiles.isEmpty()) {
                            // Let the user choose from the nearby contact profiles
                            ContactProfileDialogFragment dialogFragment
                                    = ContactProfileDialogFragment
                                    .newInstance(new ArrayList<>(contactProfiles));

                            dialogFragment.setOnContactSelectedListener(RunningAppointmentActivity.this);
                            // The "dialog" tag is what setAppointmentProfileDetails looks up to
                            // close this chooser once a contact is set.
                            dialogFragment.show(getSupportFragmentManager(), "dialog");

                        } else {
                            // Present a new activity allowing the user to select a contact
                            startActivityForResult(new Intent(getApplicationContext(),
                                            ContactListActivity.class),
                                    REQUEST_CODE_FIND_CONTACT);
                        }
                    }

                });
    }

    /**
     * Any open chooser tagged "dialog" is closed before the profile is stored. The running
     * appointment must be non-null here, because it is dereferenced without a check.
     */
    private void setAppointmentProfileDetails(ContactProfile contactProfile) {
        Fragment dialogFragment =
                getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialogFragment != null) {
            ((ContactProfileDialogFragment) dialogFragment).dismiss();
        }
        appointmentManager.getRunningAppointment().setContactProfile(contactProfile);
    }

    /**
     * Start a timer for the given base time
     *
     * @param base the base time in milliseconds of elapsed realtime
     */
    private void startTimer(long base) {
        // The base comes from setAppointmentDetails in elapsed-realtime terms, so the displayed
        // time survives leaving and reopening the screen.
        chronometer.setBase(base);
        chronometer.start();
        chronometer.setOnChronometerTickListener(
                new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        // Loop the timer at 60 sec
                        long t = (SystemClock.elapsedRealtime()
                                - chronometer.getBase()) / 1000 % 60;
                        progressWheel.setProgress((int) (6 * t));
                    }
                });
    }

    /**
     * A contact chosen elsewhere and posted as an event is assigned the same way. Unlike
     * onSelectContact, this path does not skip a null profile.
     */
    public void onEvent(EventBusUtils.OnContactProfileSelectedEvent event) {
        setAppointmentProfileDetails(event.profile);
    }

    @Override
    public void onSelectContact(ContactProfile profile) {
        // A null selection from the chooser is ignored, and the chooser is left as it is.
        if (profile != null) {
            setAppointmentProfileDetails(profile);
        }
    }

    @Override
    public void onAppointmentStarted(RunningAppointment runningAppointment) {
        // Starting a new appointment refreshes the name and resets the timer base to its begin
        // time.
        setAppointmentDetails(runningAppointment);
    }

    @Override
    public void onAppointmentStopped() {
        // Once the appointment is saved, there is nothing left for this screen to show.
        finish();
    }

    @Override
    public void onAppointmentCanceled() {
        // A cancelled appointment closes the screen in the same way a stopped one does.
        finish();
    }

    @Override
    public void onAppointmentUpdated(RunningAppointment runningAppointment) {
        // Updates repeat the same refresh, so a changed begin time or company name is reflected
        // straight away.
        setAppointmentDetails(runningAppointment);
    }
}
