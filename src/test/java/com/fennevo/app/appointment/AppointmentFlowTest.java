/*
 * Drives the appointment screens end to end under Robolectric: the detail screen's edit, save and
 * delete, a client pick that gives an appointment a place and a redrawn distance, starting from
 * the floating menu, assigning a contact and ignoring a place on the running screen, and stopping
 * from the main screen after a process restart. The tests share the appointment table, the
 * calendar provider, the AppointmentManager singleton and the DistanceMatrixServer, which some
 * tests start and the @After method stops after every test. Asynchronous work is awaited with
 * waitFor or idle before each assertion.
 */
package com.fennevo.app.appointment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fennevo.app.R;
import com.fennevo.app.calendar.CalendarHandler;
import com.fennevo.app.contact.ContactListActivity;
import com.fennevo.app.controllers.AppointmentManager;
import com.fennevo.app.controllers.RunningAppointment;
import com.fennevo.app.database.RegistrationProvider;
import com.fennevo.app.main.MainActivity;
import com.fennevo.app.host.DistanceMatrixServer;
import com.fennevo.app.host.ShadowPlaceGeocoder;
import com.fennevo.app.intro.OnboardingTest;
import com.fennevo.app.location.LocationObservableFactory;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.model.ClientGPSLocation;
import com.fennevo.app.util.DistanceFormatUtil;
import com.fennevo.app.util.MoneyFormattingUtil;
import com.fennevo.app.util.PreferenceEditor;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.plugins.RxJavaHooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Appointment detail, start by hand, the running screen, stop. */
public class AppointmentFlowTest extends AppointmentTestBase {

    /**
     * Runs before each test. Marking the first run as done lets MainActivity open itself and not
     * hand over to onboarding. Every contact the tests add passes "1" as its group argument, the
     * same value made active here.
     */
    @Before
    public void setUp() {
        app.getPreferenceEditor().saveFirstTime(false);
        activeGroups("1");
    }

    /** The detail screen fills the empty address, changes client, description and billable state, saves (row and calendar event), deletes. */
    @Test
    public void detailScreenEditsSavesAndDeletes() throws Exception {
        // The appointment began two hours ago (7200000 ms) and ended one hour later (3600000 ms),
        // so one rounded hour is billed.
        double[] p = at(0, 0);
        Appointment a = new Appointment();
        a.setBeginTime(System.currentTimeMillis() - 7200000);
        a.setEndTime(a.getBeginTime() + 3600000);
        a.setElapsedRoundedTime(3600000);
        a.setLatitude(p[0]);
        a.setLongitude(p[1]);
        a.setBillableStatus(Appointment.BillableEnum.BILLABLE);
        a.setHourlyRate(50);
        a.setDistance(4000);
        a.setChargePerDistanceUnit(0.5);
        // The calendar event is inserted before the row is created, so the stored row carries the
        // event id that the save step later rewrites.
        a.setCalendarEventId(CalendarHandler.insertEvent(app, a));
        app.getDatabaseHelper().getAppointment().create(a);
        // Registers a geocoder answer for the appointment's own coordinates, so the screen can
        // fill its empty address. The expected text "Market Square 5 " keeps a trailing space,
        // both on screen and as the event title.
        ShadowPlaceGeocoder.addPlace("Market Square 5", p[0], p[1]);
        String cid = addContact("Cid", "Cyberdyne", "1", 0, 120);
        Intent intent = new Intent(app, AppointmentDetailActivity.class).putExtra("_key_appointment_detail_id", a.getId());

        AppointmentDetailActivity detail = Robolectric.buildActivity(AppointmentDetailActivity.class, intent).setup().get();
        // The address arrives asynchronously, so the check polls until the text view shows it.
        waitFor(() -> text(detail, R.id.tvAppointmentAddress).equals("Market Square 5 "));
        assertEquals("Market Square 5 ", event(a.getCalendarEventId(), Events.TITLE));
        assertEquals(DistanceFormatUtil.formatDist(4000), text(detail, R.id.tvAppointmentDetailDistance));
        // The total is 50 for one hour at rate 50, plus the call-out charge: a round trip of 2 ×
        // 4000 m at 0.5 per 1000 m gives 4.
        assertEquals(MoneyFormattingUtil.formatCurrency(50 + 4), text(detail, R.id.tvAppointmentTotal));
        // With a contact close to the appointment's place, this click shows the chooser dialog
        // tagged "dialog". The next test, with no place, gets the contact picker activity instead.
        detail.findViewById(R.id.llCompanyDetails).performClick();
        waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        RecyclerView choices = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getView().findViewById(R.id.rvContactProfiles);
        // The RecyclerView has no size until measured, so it has no child rows to click before
        // this layout pass.
        layout(choices);
        choices.getChildAt(0).performClick();
        idle();
        assertEquals("Cyberdyne", text(detail, R.id.tvAppointmentDetailCompany));
        ((EditText) detail.findViewById(R.id.etAppointmentDetailDescription)).setText("Fixed the boiler");
        // Marking the appointment unbillable drops the total to 0 at once, before any save.
        detail.findViewById(R.id.btnUnbillable).performClick();
        assertEquals(MoneyFormattingUtil.formatCurrency(0), text(detail, R.id.tvAppointmentTotal));
        // Saving finishes the screen and writes both the row and the event. The event title
        // changes from the address to the chosen company.
        shadowOf(detail).clickMenuItem(R.id.action_save_appointment);
        assertTrue(detail.isFinishing());
        Appointment stored = row(a.getId());
        assertEquals("Fixed the boiler", stored.getDescription());
        assertEquals(Appointment.BillableEnum.UNBILLABLE.ordinal(), stored.getBillableStatus());
        assertEquals(cid, stored.getContactId());
        assertEquals("Market Square 5 ", stored.getAddressGps());
        assertEquals("Fixed the boiler", event(a.getCalendarEventId(), Events.DESCRIPTION));
        assertEquals("Cyberdyne", event(a.getCalendarEventId(), Events.TITLE));

        // A fresh screen on the same intent reads the saved row back. Delete asks first, and idle
        // runs the queued removal before the row is checked.
        AppointmentDetailActivity again = Robolectric.buildActivity(AppointmentDetailActivity.class, intent).setup().get();
        shadowOf(again).clickMenuItem(R.id.action_delete_appointment);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
        assertNull(row(a.getId()));
    }

    /** A client picked for an appointment without a place gives it one; the distance and call-out charge are redrawn when the driving distance comes. */
    @Test
    public void detailScreenRedrawsDistanceOfTheNewClientsAddress() throws Exception {
        // The depot is the home address, and driving distances are measured from it. The local
        // DistanceMatrixServer answers the distance request.
        ShadowPlaceGeocoder.addPlace("Depot 1", LAT, LNG);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_key_address), "Depot 1").commit();
        DistanceMatrixServer.start();
        String cid = addContact("Cid", "Cyberdyne", "1", 0, 0);
        // A postal address for the contact gives the appointment a place once this client is
        // picked.
        OnboardingTest.insert(Data.CONTENT_URI, Data.CONTACT_ID, cid, Data.MIMETYPE,
                StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "2 Oak Rd");
        double[] p = at(8000, 0);
        ShadowPlaceGeocoder.addPlace("2 Oak Rd", p[0], p[1]);
        // Only billing state and charge rate are set, so the appointment has neither a place nor a
        // time.
        Appointment a = new Appointment();
        a.setBillableStatus(Appointment.BillableEnum.BILLABLE);
        a.setChargePerDistanceUnit(0.5);
        app.getDatabaseHelper().getAppointment().create(a);
        AppointmentDetailActivity detail = Robolectric.buildActivity(AppointmentDetailActivity.class,
                new Intent(app, AppointmentDetailActivity.class).putExtra("_key_appointment_detail_id", a.getId())).setup().get();

        detail.findViewById(R.id.llCompanyDetails).performClick();
        // Without a place, the click starts a contact pick for a result. The test answers it with
        // the contact's URI as if the user had picked it.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, cid)));
        // The expected distance is the rounded geocoder distance from depot to the client's
        // address. The invoice line charges it twice (there and back) at 0.5 per 1000 m; for
        // example, 8000 m would give 2 × 8000 × 0.5 / 1000 = 8.
        long meters = Math.round(ShadowPlaceGeocoder.distanceMeters(LAT, LNG, p[0], p[1]));
        waitFor(() -> text(detail, R.id.tvAppointmentDetailDistance).equals(DistanceFormatUtil.formatDist(meters)));
        assertEquals(MoneyFormattingUtil.formatCurrency(2 * meters * 0.5 / 1000), text(detail, R.id.tvAppointmentDetailDistanceInvoice));
    }

    /**
     * Reads one column of the calendar event with this id. The assertion fails the test if the
     * event does not exist, and the cursor is closed before the value is returned.
     */
    private String event(long id, String column) {
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, id), new String[]{column}, null, null, null);
        assertTrue(c.moveToFirst());
        String value = c.getString(0);
        c.close();
        return value;
    }

    /** The floating menu offers the nearby contact; its button starts the appointment for it. */
    @Test
    public void startWithNearbyContactFromFloatingMenu() throws Exception {
        // Ann is near the current place and Bob is farther off. The menu is expected to offer one
        // button only, Ann's.
        String ann = addContact("Ann", "Acme", "1", 150, 0);
        addContact("Bob", null, "1", 3000, 0);
        here(0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first location fetch fails; the menu still searches on the next expand.
        final boolean[] failed = {false};
        // Replaces the first Observable whose OnSubscribe class name starts with
        // LocationObservableFactory's name, so its nested classes match too, with one that fails
        // at once. After that the flag lets every later Observable through unchanged.
        RxJavaHooks.setOnObservableCreate(onSubscribe -> {
            if (failed[0] || !onSubscribe.getClass().getName().startsWith(LocationObservableFactory.class.getName())) {
                return onSubscribe;
            }
            failed[0] = true;
            return (Observable.OnSubscribe) subscriber -> ((Subscriber) subscriber).onError(new IllegalStateException("no fix"));
        });
        View expand = main.findViewById(R.id.fab_expand_menu_button);
        expand.performClick();
        // Waits until the failing location fetch has actually run, so the next expand gets a
        // working one.
        waitFor(() -> failed[0]);
        // Two clicks collapse the menu and expand it again, which starts a new nearby search.
        expand.performClick();
        expand.performClick();
        ViewGroup menu = main.findViewById(R.id.famRunningAppointment);
        // Contact buttons are added to the menu asynchronously once the search ends.
        waitFor(() -> contactButtons(menu).size() == 1);

        contactButtons(menu).get(0).performClick();
        // Pressing the button starts the running screen and already puts the company on the main
        // screen's running card.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RunningAppointmentActivity.class.getName(), intent.getComponent().getClassName());
        RunningAppointmentActivity running = Robolectric.buildActivity(RunningAppointmentActivity.class, intent).setup().get();
        assertEquals("Acme", text(running, R.id.tvRunningAppointmentName));
        assertEquals("Acme", text(main, R.id.tvRunningAppointmentContact));
        RunningAppointment appointment = AppointmentManager.getInstance().getRunningAppointment();
        // The appointment's location is stored after the start, so the test waits for the row to
        // have one before reading it.
        waitFor(() -> row(appointment.getId()).hasLocation());
        Appointment stored = row(appointment.getId());
        assertEquals(ann, stored.getContactId());
        assertEquals(at(0, 0)[0], stored.getLatitude(), 1e-9);
    }

    /** Start without a client, then the running screen: the name opens the chooser (two contacts alike near) or, with none near, the contact list; "always ignore" stores the place and cancels. */
    @Test
    public void runningScreenAssignsContactAndIgnoresPlace() throws Exception {
        // Ann and Cid are both near, so the chooser lists two contacts.
        addContact("Ann", "Acme", "1", 100, 0);
        String cid = addContact("Cid", "Cyberdyne", "1", 0, 110);
        here(0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab_expand_menu_button).performClick();
        main.findViewById(R.id.fabStartAppointment).performClick();
        // Starting with no client shows the "no client selected" text on the main screen, and the
        // running screen's name stays empty.
        assertEquals(app.getString(R.string.running_appointment_no_client_selected), text(main, R.id.tvRunningAppointmentContact));
        RunningAppointmentActivity running = Robolectric.buildActivity(RunningAppointmentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("", text(running, R.id.tvRunningAppointmentName));
        RunningAppointment appointment = AppointmentManager.getInstance().getRunningAppointment();

        running.findViewById(R.id.tvRunningAppointmentName).performClick();
        waitFor(() -> running.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        RecyclerView choices = ((DialogFragment) running.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getView().findViewById(R.id.rvContactProfiles);
        assertEquals(2, choices.getAdapter().getItemCount());
        layout(choices);
        // Finds the row that holds the "Cyberdyne" text view, so the click lands on that whole
        // item.
        choices.findContainingItemView(withText(choices, "Cyberdyne")).performClick();
        idle();
        // Choosing a contact dismisses the dialog and stores the contact on the running
        // appointment's row.
        assertNull(running.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("Cyberdyne", text(running, R.id.tvRunningAppointmentName));
        assertEquals(cid, row(appointment.getId()).getContactId());

        // Moving the current place away from every contact makes the same click open
        // ContactListActivity for a result, with no chooser.
        here(20000, 0);
        running.findViewById(R.id.tvRunningAppointmentName).performClick();
        // The newest start is the one peeked; the main screen's start of this screen came before.
        waitFor(() -> shadowOf(running).peekNextStartedActivityForResult().intent.getComponent()
                .getClassName().equals(ContactListActivity.class.getName()));
        // Taking the intent here consumes it, so it cannot be returned again by a later peek.
        Intent pick = shadowOf(running).getNextStartedActivityForResult().intent;
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, pick).setup().get();
        RecyclerView contacts = list.findViewById(R.id.rcvContacts);
        // The list fills asynchronously, and both contacts must be there before the tap.
        waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() == 2);
        tap(contacts, "Ann (Acme)");
        assertTrue(list.isFinishing());
        // The list's result code and intent are handed to the running screen by hand, as an
        // activity result would be on a device.
        shadowOf(running).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("Acme", text(running, R.id.tvRunningAppointmentName));

        // "Always ignore" stores the current place, at(20000, 0), as an ignored location, cancels
        // the running appointment and deletes its row.
        running.findViewById(R.id.viewAlwaysIgnoreLocation).performClick();
        waitFor(running::isFinishing);
        assertFalse(AppointmentManager.getInstance().isAppointmentRunning());
        assertNull(row(appointment.getId()));
        Cursor ignored = app.getContentResolver().query(RegistrationProvider.URI_IGNORED_GPS_LOCATIONS, null, null, null, null);
        assertTrue(ignored.moveToFirst());
        assertEquals(at(20000, 0)[0], ignored.getDouble(ignored.getColumnIndex("latitude")), 1e-9);
        ignored.close();
    }

    /** The main screen's stop button stores rounded time, rate, charge, distance, the learnt place and the calendar event. */
    @Test
    public void stopFromMainScreen() throws Exception {
        // The depot is 5000 on the other side of the current place from Ann's contact.
        ShadowPlaceGeocoder.addPlace("Depot 1", at(-5000, 0)[0], at(-5000, 0)[1]);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_key_address), "Depot 1").commit();
        DistanceMatrixServer.start();
        // Rounding up to 15 minutes turns the 37 minutes set below into 45 minutes.
        app.getPreferenceEditor().saveRoundingMode(PreferenceEditor.ROUNDING_MODE_UP);
        app.getPreferenceEditor().saveRoundingToMinutes(15);
        app.getPreferenceEditor().saveHourlyRate("60");
        app.getPreferenceEditor().saveChargePerDistanceUnit("0.45");
        String ann = addContact("Ann", "Acme", "1", 8000, 0);
        here(0, 0);
        // Starts the appointment straight through the manager. updateCurrentLocation then stores
        // the place, and the wait ensures the distance has been written.
        RunningAppointment appointment = AppointmentManager.getInstance().startAppointment(app, true);
        appointment.setContactProfile(app.getContactProfileController().getProfile(ann));
        appointment.updateCurrentLocation(app, null);
        long id = appointment.getId();
        waitFor(() -> row(id).getDistance() > 0);
        // Started 37 minutes ago, in an earlier process.
        long begin = System.currentTimeMillis() - 37 * 60000;
        // Rewrites the begin time in the table directly. restartProcess then makes the stop below
        // work from the stored row and not from in-memory state.
        UpdateBuilder<Appointment, String> update = app.getDatabaseHelper().getAppointment().updateBuilder();
        update.updateColumnValue(Appointment.BEGIN_TIME, begin).where().eq(BaseColumns._ID, id);
        update.update();
        restartProcess();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fabStopRunningAppointment).performClick();
        assertFalse(AppointmentManager.getInstance().isAppointmentRunning());
        assertEquals(View.VISIBLE, main.findViewById(R.id.startAppointmentView).getVisibility());
        Appointment stored = row(id);
        // 37 minutes rounded up to the next multiple of 15 is 45, that is 2700000 ms.
        assertEquals(45 * 60000, stored.getElapsedRoundedTime());
        assertEquals(60, stored.getHourlyRate(), 0);
        assertEquals(0.45, stored.getChargePerDistanceUnit(), 1e-9);
        double[] p = at(0, 0), depot = at(-5000, 0);
        // The stored distance runs from the depot to where the appointment ran, not to Ann's
        // contact position.
        assertEquals(Math.round(ShadowPlaceGeocoder.distanceMeters(depot[0], depot[1], p[0], p[1])), stored.getDistance(), 0);
        boolean learnt = false;
        // Learning passes if any of Ann's stored client locations matches the appointment's place
        // exactly.
        for (ClientGPSLocation l : app.getDatabaseHelper().getClientGPSLocations().queryForEq("client_contact_id", Long.parseLong(ann))) {
            learnt |= l.getLatitude() == p[0] && l.getLongitude() == p[1];
        }
        assertTrue(learnt);
        assertEquals("Acme", event(stored.getCalendarEventId(), Events.TITLE));
        // The event's start equals the rewritten begin time, so stopping writes the event from the
        // row's stored begin.
        assertEquals(String.valueOf(begin), event(stored.getCalendarEventId(), Events.DTSTART));
    }

    /**
     * Runs after every test, including those that never started the server.
     */
    @After
    public void stopServer() throws Exception {
        DistanceMatrixServer.stop();
    }

    /**
     * Gives the view a fixed 480 × 800 size so child rows are created and have bounds.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** A real tap (down, up) on the row showing this text, as RecyclerItemClickListener needs. */
    private static void tap(RecyclerView list, String text) {
        // Layout comes first so that the row exists and has bounds for the down and up touch
        // events.
        layout(list);
        tapRow(list, list.findContainingItemView(withText(list, text)));
    }

    /**
     * Collects the menu's children that carry a tag under R.id.fab_contact_profile. These are the
     * per-contact buttons, and the other menu buttons are left out.
     */
    private static List<View> contactButtons(ViewGroup menu) {
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).getTag(R.id.fab_contact_profile) != null) buttons.add(menu.getChildAt(i));
        }
        return buttons;
    }
}
