/*
 * Drives the car-kit tracking flow end to end. A Bluetooth ACL broadcast reaches the receiver, and
 * the started BluetoothAppointmentService is built and run by hand. Simulated GPS fixes and
 * inserted contacts feed place matching. Results are read from the appointment table, the
 * notification manager, the calendar provider and preferences. A TestScheduler replaces the
 * computation scheduler, so app timers fire only when a test advances clock, while background work
 * runs on real threads, hence the waitFor polling. The usual order is at, broadcast, awaitTimer,
 * advance, idle: advancing before a timer is queued would not fire it.
 */
package com.fennevo.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.fennevo.app.appointment.AppointmentDetailActivity;
import com.fennevo.app.appointment.BluetoothAppointmentService;
import com.fennevo.app.appointment.ContactProfileDialogFragment;
import com.fennevo.app.appointment.RunningAppointmentActivity;
import com.fennevo.app.calendar.CalendarConstants;
import com.fennevo.app.controllers.AppointmentManager;
import com.fennevo.app.database.IgnoreNotificationService;
import com.fennevo.app.host.DistanceMatrixServer;
import com.fennevo.app.host.ShadowPlaceGeocoder;
import com.fennevo.app.location.DistanceCalculator;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.util.DistanceFormatUtil;
import com.fennevo.app.util.LocationUtil;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.observers.TestSubscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Automatic tracking, notifications, calendar mirroring, distance, restore. */
public class AutomaticTrackingTest extends AppTestBase {

    /**
     * ShadowPlaceGeocoder resolves HOME to 52.0, 5.0 in setUp. LAT, LNG lies 0.1 degree north and
     * east of it, well outside the 300 m starting-address radius.
     */
    private static final String HOME = "Home Street 1, Utrecht";
    private static final double LAT = 52.1, LNG = 5.1;

    /**
     * One scheduler per test instance; the hook pointing at it is cleared by RxJavaHooks.reset in
     * the base class tear-down.
     */
    private final TestScheduler clock = new TestScheduler();
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Set first, before any service or calculator asks for the computation scheduler.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        // Answers the driving-distance requests; tearDown stops it again.
        DistanceMatrixServer.start();
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowPlaceGeocoder.addPlace(HOME, 52.0, 5.0);
        // Only a device named CarKit counts, as
        // receiverStartsServiceOnlyForSelectedNamesAndAclActions shows with other names.
        app.getPreferenceEditor().savePairedDevices(Collections.singleton("CarKit"));
        // Group 1 is active, and contact puts every test contact into that group.
        app.getPreferenceEditor().saveActiveContactGroups(Collections.singleton("1"));
        // The starting address lives in the default preferences, where the starting-location check
        // and the distance calculator read it.
        prefs().putString(app.getString(R.string.preference_key_address), HOME).commit();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        DistanceMatrixServer.stop();
    }

    @Test
    public void disconnectStartsLocatesAndAssignsAfterEightSecondsAndConnectStops() throws Exception {
        long acme = contact("Acme", LAT, LNG);
        // 0.0005 degree north is about 56 m from Acme. With 7 seconds advanced, the 8 s start
        // timer has not fired, so nothing runs yet.
        carDisconnects(LAT + 0.0005, LNG, 7);
        assertFalse(manager().isAppointmentRunning());
        // The eighth second fires the timer; the location lookup and distance request then finish
        // on other threads, hence waitFor.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        waitFor(() -> stored() != null && stored().getDistance() > 0 && stored().getContactId() != null);
        Appointment a = stored();
        assertEquals(String.valueOf(acme), a.getContactId());
        assertEquals("Acme", a.getCompanyName());
        assertEquals(LAT + 0.0005, a.getLatitude(), 1e-9);
        // With a single nearby contact, the appointment is assigned directly and notification 101
        // is never posted.
        assertNull(shadowOf(notifications).getNotification(101));

        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        // Connecting schedules its own timer; the appointment only stops after a further 8
        // seconds.
        awaitTimer();
        clock.advanceTimeBy(8, TimeUnit.SECONDS);
        idle();
        assertFalse(manager().isAppointmentRunning());
        assertTrue(stored().getEndTime() > 0);
    }

    @Test
    public void startAtStartingAddressIsCancelled() throws Exception {
        // 52.0005, 5.0 is about 56 m from HOME, inside the radius, so the start is dropped. The
        // service stops itself, no row is written and nothing runs, while the running-id key stays
        // in preferences.
        ServiceController<BluetoothAppointmentService> service = carDisconnects(52.0005, 5.0, 8);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(app.getPreferenceEditor().hasKey(app.getString(R.string.pref_key_running_appointment_id)));
        assertFalse(manager().isAppointmentRunning());
        assertTrue(app.getDatabaseHelper().getAppointment().queryForAll().isEmpty());
    }

    @Test
    public void noNearbyContactNotifiesAndIgnoreCancelsThenAlwaysIgnoreStoresPlace() throws Exception {
        // Holding the server lets the first notification appear before any driving distance is
        // known.
        DistanceMatrixServer.hold();
        carDisconnects(LAT, LNG, 8);
        waitFor(() -> shadowOf(notifications).getNotification(101) != null);
        // The driving distance comes after the nearby search: the notification is posted again with it.
        DistanceMatrixServer.release();
        // The expected text uses the value ShadowPlaceGeocoder.distanceMeters gives between HOME
        // and the stop, rounded and formatted by DistanceFormatUtil.
        String distance = String.format(app.getString(R.string.notification_calculated_distance),
                DistanceFormatUtil.formatDist(Math.round(ShadowPlaceGeocoder.distanceMeters(52.0, 5.0, LAT, LNG))));
        waitFor(() -> distance.equals(shadowOf(shadowOf(notifications).getNotification(101)).getContentText()));
        Notification n = shadowOf(notifications).getNotification(101);
        assertEquals(app.getString(R.string.notification_ignore), n.actions[0].title);

        // The first action is Ignore. Its pending intent starts IgnoreNotificationService, which
        // startIgnoreService then runs.
        n.actions[0].actionIntent.send();
        startIgnoreService();
        assertFalse(manager().isAppointmentRunning());
        assertNull(shadowOf(notifications).getNotification(101));
        Notification offer = shadowOf(notifications).getNotification(102);
        // A single ignore only cancels: notification 102 is offered, but the place is not stored
        // yet.
        assertFalse(LocationUtil.isLocationIgnored(app, new LatLng(LAT, LNG)));

        // The second action of notification 102 stores the place, after which isLocationIgnored
        // holds and the offer is removed.
        offer.actions[1].actionIntent.send();
        startIgnoreService();
        assertTrue(LocationUtil.isLocationIgnored(app, new LatLng(LAT, LNG)));
        assertNull(shadowOf(notifications).getNotification(102));
    }

    @Test
    public void noLocationNotifiesThenRetryAssignsTheNearbyClientAndRemovesTheNotification() throws Exception {
        long acme = contact("Acme", LAT, LNG);
        // GPS is enabled but no fix is simulated, so the appointment starts without a location.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        awaitTimer();
        clock.advanceTimeBy(8, TimeUnit.SECONDS);
        idle();
        // A second timer is queued after the start; 10 more seconds without a fix lead to the
        // no-location notification.
        awaitTimer();
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        waitFor(() -> shadowOf(notifications).getNotification(101) != null);
        assertEquals(app.getString(R.string.notification_no_location_found),
                shadowOf(shadowOf(notifications).getNotification(101)).getContentText());

        // A fix arrives now. After 5 seconds on the next timer, Acme is assigned and notification
        // 101 is removed.
        at(LAT, LNG);
        awaitTimer();
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        waitFor(() -> String.valueOf(acme).equals(stored().getContactId()));
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void severalNearbyContactsNotifyAndAssignOpensRunningScreenWithChooser() throws Exception {
        // Two contacts lie about 44 m either side of the stop, so more than one is nearby.
        contact("Acme", LAT + 0.0004, LNG);
        contact("Bolt", LAT - 0.0004, LNG);
        carDisconnects(LAT, LNG, 8);
        waitFor(() -> shadowOf(notifications).getNotification(101) != null && stored().getDistance() > 0);
        Notification.Action[] actions = shadowOf(notifications).getNotification(101).actions;
        // Assign is expected as the last action, whatever actions come before it.
        assertEquals(app.getString(R.string.notification_assign), actions[actions.length - 1].title);

        actions[actions.length - 1].actionIntent.send();
        Intent intent;
        // Sending the action may start other activities first; they are skipped until
        // RunningAppointmentActivity appears.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(RunningAppointmentActivity.class.getName()));
        RunningAppointmentActivity screen = Robolectric.buildActivity(RunningAppointmentActivity.class, intent).setup().get();
        // The chooser shows up under tag dialog only after posted work runs, hence waitFor.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Fragment chooser = screen.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(chooser instanceof ContactProfileDialogFragment);
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void stopInsertsCalendarEventSaveUpdatesItCancelAddsNone() throws Exception {
        // Started and stopped directly, without the receiver or any timers.
        manager().startAppointment(app, true);
        manager().stopAppointment(app);
        Appointment a = stored();
        // try-with-resources closes both cursors. The first calendar row must be named
        // SAM_CALENDAR_NAME and must own the event.
        try (Cursor cal = query(CalendarContract.Calendars.CONTENT_URI);
             Cursor event = query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, a.getCalendarEventId()))) {
            assertTrue(cal.moveToFirst());
            assertEquals(CalendarConstants.SAM_CALENDAR_NAME, cal.getString(cal.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)));
            assertTrue(event.moveToFirst());
            assertEquals(cal.getLong(cal.getColumnIndex("_id")), event.getLong(event.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
            assertEquals(a.getEndTime(), event.getLong(event.getColumnIndex(CalendarContract.Events.DTEND)));
        }

        AppointmentDetailActivity detail = Robolectric.buildActivity(AppointmentDetailActivity.class,
                new Intent(app, AppointmentDetailActivity.class).putExtra("_key_appointment_detail_id", a.getId())).setup().get();
        ((EditText) detail.findViewById(R.id.etAppointmentDetailDescription)).setText("Fixed the boiler");
        // Saving the edited description updates the same calendar event rather than adding one, as
        // the count check at the end confirms.
        shadowOf(detail).clickMenuItem(R.id.action_save_appointment);
        try (Cursor event = query(CalendarContract.Events.CONTENT_URI)) {
            assertTrue(event.moveToFirst());
            assertEquals("Fixed the boiler", event.getString(event.getColumnIndex(CalendarContract.Events.DESCRIPTION)));
        }

        manager().startAppointment(app, true);
        // A cancelled appointment leaves the event count at one.
        manager().cancelAppointment();
        try (Cursor events = query(CalendarContract.Events.CONTENT_URI)) {
            assertEquals(1, events.getCount());
        }
    }

    @Test
    public void startedAppointmentStoresDrivingDistanceFromStartingAddress() throws Exception {
        at(LAT, LNG);
        // The fix from at is in place before the start. The stored distance must equal the rounded
        // value from HOME to the stop exactly.
        manager().startAppointment(app, true).updateCurrentLocation(app, null);
        waitFor(() -> stored().getDistance() > 0);
        assertEquals(Math.round(ShadowPlaceGeocoder.distanceMeters(52.0, 5.0, LAT, LNG)), stored().getDistance(), 0);
    }

    @Test
    public void runningAppointmentSurvivesProcessRestart() throws Exception {
        long acme = contact("Acme", LAT, LNG);
        long id = manager().startAppointment(app, true).getId();
        // Replaces the manager singleton, which rebuilds itself from the stored running id as a
        // new process would.
        restartProcess();
        assertTrue(manager().isAppointmentRunning());
        assertEquals(id, manager().getRunningAppointment().getId());
        // The contact id travels as a string extra, and the screen resolves it to the company
        // name.
        RunningAppointmentActivity screen = Robolectric.buildActivity(RunningAppointmentActivity.class,
                new Intent(app, RunningAppointmentActivity.class).putExtra("_key_contact_id", String.valueOf(acme))).setup().get();
        assertEquals("Acme", ((TextView) screen.findViewById(R.id.tvRunningAppointmentName)).getText().toString());
        manager().stopAppointment(app);
        // Stopping after the restart updates the one existing row instead of adding another.
        assertEquals(1, app.getDatabaseHelper().getAppointment().queryForAll().size());
        assertTrue(stored().getEndTime() > 0);

        // A stored id whose row is gone restores nothing.
        app.getPreferenceEditor().saveRunningAppointmentId(id + 1);
        restartProcess();
        assertFalse(manager().isAppointmentRunning());
    }

    @Test
    public void receiverStartsServiceOnlyForSelectedNamesAndAclActions() {
        // Called directly, so no broadcast delivery is involved. Each getNextStartedService call
        // pops one started intent.
        BluetoothConnectionReceiver receiver = new BluetoothConnectionReceiver();
        receiver.onReceive(app, aclIntent(BluetoothDevice.ACTION_ACL_DISCONNECTED, "CarKit"));
        assertEquals("disconnect", shadowOf(app).getNextStartedService().getStringExtra(BluetoothAppointmentService.EXTRA_EVENT));
        receiver.onReceive(app, aclIntent(BluetoothDevice.ACTION_ACL_CONNECTED, "CarKit"));
        assertEquals("connect", shadowOf(app).getNextStartedService().getStringExtra(BluetoothAppointmentService.EXTRA_EVENT));
        receiver.onReceive(app, aclIntent(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Headphones"));
        receiver.onReceive(app, aclIntent(BluetoothDevice.ACTION_ACL_DISCONNECTED, null));
        receiver.onReceive(app, aclIntent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, "CarKit"));
        // Null after the earlier pops means none of the last three intents started anything:
        // another name, a missing name and a non-ACL action are all ignored.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startingLocationIsWithin300Meters() {
        // 0.0025 degree north of HOME's 52.0 is about 278 m, inside 300 m; 0.0035 degree is about
        // 389 m, outside.
        assertTrue(LocationUtil.isStartingLocation(app, HOME, 52.0025, 5.0));
        assertFalse(LocationUtil.isStartingLocation(app, HOME, 52.0035, 5.0));
        // An address the geocoder does not know, or an empty one, is never a starting location.
        assertFalse(LocationUtil.isStartingLocation(app, "Nowhere 9", 52.0, 5.0));
        assertFalse(LocationUtil.isStartingLocation(app, "", 52.0, 5.0));
    }

    @Test
    public void distanceCalculatorReportsUnknownPlaceAndMissingStartAsErrors() {
        prefs().putString(app.getString(R.string.preference_key_address), "Nowhere 9").commit();
        // An address the geocoder cannot resolve yields an error with the no_distance_calculated
        // text.
        Throwable unknown = distanceError();
        assertEquals(app.getString(R.string.no_distance_calculated), unknown.getMessage());
        prefs().remove(app.getString(R.string.preference_key_address)).commit();
        // With no address at all, an error is still emitted; its message is not checked.
        assertNotNull(distanceError());
    }

    private Throwable distanceError() {
        TestSubscriber<Long> subscriber = new TestSubscriber<>();
        // DistanceCalculator is used as an OnSubscribe. The subscriber waits up to 10 s because
        // the work may finish on another thread, and must see exactly one error and no value.
        Observable.create(new DistanceCalculator(app, app.getPreferenceEditor(),
                new com.google.maps.model.LatLng(LAT, LNG))).subscribe(subscriber);
        subscriber.awaitTerminalEvent(10, TimeUnit.SECONDS);
        subscriber.assertNoValues();
        assertEquals(1, subscriber.getOnErrorEvents().size());
        return subscriber.getOnErrorEvents().get(0);
    }

    /** The car kit disconnects at this place; the service runs and the clock moves on by seconds. */
    private ServiceController<BluetoothAppointmentService> carDisconnects(double lat, double lng, int seconds) throws Exception {
        at(lat, lng);
        ServiceController<BluetoothAppointmentService> service = broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The timer must be queued before the clock moves; advancing earlier would not fire it.
        awaitTimer();
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        // Runs the main-looper work queued so far.
        idle();
        return service;
    }

    private ServiceController<BluetoothAppointmentService> broadcast(String action) {
        // The receiver starts the service, but Robolectric only records started services. So the
        // intent is taken, and the service is built and run by hand.
        app.sendBroadcast(aclIntent(action, "CarKit"));
        // Idles so the broadcast is delivered before the started intent is read.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(BluetoothAppointmentService.class, started).create().startCommand(0, 1);
    }

    private void startIgnoreService() {
        // Runs the service that the last notification action started.
        Robolectric.buildService(IgnoreNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
    }

    private static Intent aclIntent(String action, String name) {
        // The address is fixed; only the name matters, and it may be null.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /** Waits until the 8 s start timer has been scheduled on the background thread. */
    private void awaitTimer() throws Exception {
        // Reads TestScheduler's private task queue; a non-empty queue means the code has scheduled
        // its timer.
        Queue<?> queue = ReflectionHelpers.getField(clock, "queue");
        waitFor(() -> !queue.isEmpty());
    }

    private void at(double lat, double lng) {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // GPS is enabled for each fix, and the fix carries the current wall-clock time.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** A device contact of group 1 with a company, and a learnt location. */
    private long contact(String company, double lat, double lng) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, company + " contact");
        // The new contact id comes from the inserted row's URI.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
        // The Organization DATA1 is the company name; the GroupMembership row puts the contact in
        // group 1, the active group.
        data(id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, company);
        data(id, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "1");
        // Stores the learnt place that nearby-contact matching uses.
        app.getContactProfileController().insertContactLocation(id, new LatLng(lat, lng));
        return id;
    }

    private void data(long contactId, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, data1);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private Cursor query(Uri uri) {
        ContentResolver resolver = app.getContentResolver();
        // Queries all columns with no filter; callers close the cursor.
        return resolver.query(uri, null, null, null, null);
    }

    private android.content.SharedPreferences.Editor prefs() {
        // Callers must commit the returned editor.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static AppointmentManager manager() {
        return AppointmentManager.getInstance();
    }

    /** The one stored appointment, or null. */
    private Appointment stored() throws Exception {
        List<Appointment> all = app.getDatabaseHelper().getAppointment().queryForAll();
        // Fails if any path writes a second appointment, so each test also checks that no
        // duplicate row appears.
        assertTrue(all.size() <= 1);
        return all.isEmpty() ? null : all.get(0);
    }

}
