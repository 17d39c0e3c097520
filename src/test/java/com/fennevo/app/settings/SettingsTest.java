/*
 * Tests the settings screen: summaries built from stored preferences, dialogs and list choices
 * that write preferences back, sub-screens that save a selection, and lists of ignored contacts
 * and locations. Each test stores preferences and data first, then calls showSettings(), which
 * fills the main and settings fields that every helper reads. click() taps a preference row and
 * returns the next started intent; open() builds that sub-screen as its own activity, and save()
 * taps its save item, which must finish it.
 */
package com.fennevo.app.settings;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennevo.app.AppTestBase;
import com.fennevo.app.R;
import com.fennevo.app.host.ShadowPlaceGeocoder;
import com.fennevo.app.main.MainActivity;
import com.fennevo.app.model.IgnoredLocation;
import com.fennevo.app.util.PreferenceEditor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import static com.fennevo.app.intro.OnboardingTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Fetched before each test, so tests can write preferences before any screen exists.
     */
    private PreferenceEditor prefs;
    private MainActivity main;
    private PreferenceFragment settings;

    @Before
    public void setUpPrefs() {
        prefs = app.getPreferenceEditor();
    }

    /** MainActivity, then the drawer's Settings row. */
    private void showSettings() {
        prefs.saveFirstTime(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taps the drawer RecyclerView's fifth child, counting every child, and takes the fragment
        // that replaces content_frame as the settings screen.
        tapRow((RecyclerView) main.findViewById(R.id.navigation_drawer), 4);
        idle();
        settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** key: a string resource id or the key itself. */
    private Preference pref(Object key) {
        // Integer keys are read as string resource ids; anything else is cast to String and used
        // as the key as given.
        return settings.findPreference(key instanceof Integer ? app.getString((Integer) key) : (String) key);
    }

    private String summary(Object key) {
        // String.valueOf turns a null summary into "null", so a missing summary fails the
        // assertion instead of throwing.
        return String.valueOf(pref(key).getSummary());
    }

    /** Taps the preference's row in the settings list; returns the screen it started, if any. */
    private Intent click(Object key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by identity against the fragment's own Preference object and clicks every
            // position that holds it.
            if (list.getItemAtPosition(i) == pref(key)) list.performItemClick(null, i, i);
        }
        idle();
        // Robolectric returns null when nothing was started, and each call takes the intent off
        // the queue.
        return shadowOf(main).getNextStartedActivity();
    }

    private <T extends Activity> T open(Object key, Class<T> type) {
        Intent intent = click(key);
        // Fails if no activity was started or a different one was.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the very intent the tap produced, so any extras it carries reach the
        // sub-screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void save(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // Saving must finish the sub-screen.
        assertTrue(screen.isFinishing());
    }

    /** The latest dialog's OK / Yes / Set button. */
    private static void confirm() {
        // android.R.id.button1 is the positive button of a framework dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    private static void choose(int position) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tvContactName)).getText().toString();
    }

    @Test
    public void summariesShowStoredValuesAndRoundingDialogSaves() {
        prefs.saveHourlyRate("45");
        prefs.saveChargePerDistanceUnit("0.5");
        prefs.saveCurrencyLocale("EUR");
        prefs.saveDistanceUnitLocale("miles");
        prefs.saveRoundingMode(PreferenceEditor.ROUNDING_MODE_DOWN);
        prefs.saveRoundingToMinutes(10);
        prefs.savePairedDevices(Collections.singleton("CarKit"));
        prefs.saveSelectedCalendar("Work");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_key_address), "1 Elm St Springfield").apply();
        HashMap<String, Boolean> days = prefs.loadTrackingDates();
        // Only Monday and Tuesday are on, giving the "Mon, Tue" summary.
        for (String day : days.keySet()) days.put(day, day.equals("key_monday") || day.equals("key_tuesday"));
        prefs.saveTrackingDates(days);
        prefs.saveTrackingStartTime("8:00");
        prefs.saveTrackingEndTime("17:30");
        // 24-hour setting, so times show as 8:00 and 17:30.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        showSettings();

        assertEquals("€ 45", summary(R.string.pref_key_hourly_rate_value));
        assertEquals("€ 0.5", summary(R.string.pref_key_call_out_charge));
        assertEquals("Call-out charge per mile", pref(R.string.pref_key_call_out_charge).getTitle());
        assertEquals("Euro (€)", summary(R.string.pref_key_currency_unit));
        assertEquals("Miles", summary(R.string.pref_key_distance_unit));
        assertEquals("Round down to 10 minutes", summary(R.string.pref_key_rounding_hours));
        assertEquals("CarKit", summary(R.string.preference_selected_paired_devices));
        assertEquals("Work", summary(R.string.pref_key_selected_agenda_account));
        assertEquals("1 Elm St Springfield", summary(R.string.preference_key_address));
        assertEquals("Mon, Tue, from 8:00 till 17:30", summary(R.string.pref_key_tracking_days));

        click(R.string.pref_key_currency_unit);
        // Per the assertions below, currency position 1 is USD and distance position 0 is km.
        choose(1);
        click(R.string.pref_key_distance_unit);
        choose(0);
        click(R.string.pref_key_hourly_rate_value);
        ((EditTextPreference) pref(R.string.pref_key_hourly_rate_value)).getEditText().setText("50");
        confirm();
        assertEquals("USD", prefs.loadCurrencyLocale());
        assertEquals(50, prefs.loadHourlyRate(), 0);
        assertEquals("$ 50", summary(R.string.pref_key_hourly_rate_value));
        // The call-out title follows the distance unit just chosen.
        assertEquals("Call-out charge per km", pref(R.string.pref_key_call_out_charge).getTitle());

        click(R.string.pref_key_rounding_hours);
        View dialog = ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(TimeRoundingSettingDialogFragment.TAG)).getView();
        ((Spinner) dialog.findViewById(R.id.spRoundingOptions)).setSelection(1);
        ((TextView) dialog.findViewById(R.id.etRoundingTime)).setText("15");
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals(PreferenceEditor.ROUNDING_MODE_UP, prefs.loadRoundingMode());
        assertEquals(15, prefs.loadRoundingToMinutes());
        assertEquals("Round up to 15 minutes", summary(R.string.pref_key_rounding_hours));
    }

    @Test
    public void subScreensSaveTheirChoice() throws Exception {
        pairDevices("CarKit", "Headset");
        // Headset starts selected, so tapping both rows flips them and leaves only CarKit.
        prefs.savePairedDevices(Collections.singleton("Headset"));
        insert(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.ACCOUNT_NAME, "me@work",
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        long clients = group("Clients", contact("Ann"));
        long family = group("Family", contact("Bob"));
        prefs.saveActiveContactGroups(Collections.singleton(String.valueOf(clients)));
        prefs.saveTrackingStartTime("12:30");
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        showSettings();

        BluetoothActivity bluetooth = open(R.string.preference_selected_paired_devices, BluetoothActivity.class);
        ListView devices = (ListView) bluetooth.findViewById(R.id.lvBluetoothDevices);
        clickRow(devices, "CarKit");
        clickRow(devices, "Headset");
        save(bluetooth);
        assertEquals(Collections.singleton("CarKit"), prefs.loadPairedDevices());

        ActiveCalendarActivity calendar = open(R.string.pref_key_selected_agenda_account, ActiveCalendarActivity.class);
        final ListView calendars = (ListView) calendar.findViewById(R.id.lvCalendars);
        waitFor(() -> calendars.getCount() == 2);
        // Calendar rows read "display name (account)", and saving stores both parts separately.
        clickRow(calendars, "Work (me@work)");
        save(calendar);
        assertEquals("me@work", prefs.loadSelectedAgendaAccount());
        assertEquals("Work", prefs.loadSelectedCalendar());

        StartingLocationActivity location = open(R.string.preference_key_address, StartingLocationActivity.class);
        final View formatted = location.findViewById(R.id.llFormattedAddressContainer);
        // Waits for the formatted address block to appear before switching to the edit fields.
        waitFor(() -> formatted.getVisibility() == View.VISIBLE);
        location.findViewById(R.id.btnChangeAddress).performClick();
        type(location, R.id.etAddressStreet, "2 Oak Rd");
        type(location, R.id.etAddressPostal, "99");
        type(location, R.id.etAddressCity, "Shelbyville");
        save(location);
        // The address is stored as city, postal code, street.
        assertEquals("Shelbyville, 99, 2 Oak Rd", prefs.loadStartingLocation());

        ContactGroupsActivity groups = open("screen_contact_groups", ContactGroupsActivity.class);
        final RecyclerView rows = (RecyclerView) groups.findViewById(R.id.rvContactGroups);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // Clients was already active, so tapping Family adds it and both ids end up saved.
        tapRow(rows, 1); // Family
        save(groups);
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(clients), String.valueOf(family))),
                prefs.loadActiveContactGroups());

        TrackingDaysActivity tracking = open(R.string.pref_key_tracking_days, TrackingDaysActivity.class);
        TimeFieldView start = tracking.findViewById(R.id.tfvTrackingStartTime);
        // The 12-hour system setting shows the stored 12:30 as "12:30 PM".
        assertEquals("12:30 PM", start.tvTimeFieldTime.getText() + " " + start.tvTimeFieldPeriod.getText());
        // Toggling Monday turns it off, as the saved map shows.
        tracking.findViewById(R.id.toggleMonday).performClick();
        tracking.findViewById(R.id.tfvTrackingStartTime).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 30);
        confirm();
        save(tracking);
        assertEquals(false, prefs.loadTrackingDates().get("key_monday"));
        assertEquals("08:30", prefs.loadTrackingStartTime());
        // No end time was ever stored, yet saving writes 23:59.
        assertEquals("23:59", prefs.loadTrackingEndTime());
        assertTrue(prefs.loadIsTrackingDatesSet());
    }

    @Test
    public void ignoredContactsAndLocationsForgetOneAndAll() throws Exception {
        // Carl is never ignored, so the ignored-contacts list holds only Ann and Bob.
        long ann = contact("Ann"), bob = contact("Bob");
        contact("Carl");
        prefs.saveIgnoredContacts(new HashSet<>(Arrays.asList(String.valueOf(ann), String.valueOf(bob))));
        for (int i = 0; i < 3; i++) {
            IgnoredLocation place = new IgnoredLocation();
            // Three locations at latitudes 52, 53 and 54 with longitude 4; the shadow geocoder
            // knows only the first.
            place.setLatitude(52 + i);
            place.setLongitude(4);
            app.getDatabaseHelper().getIgnoredLocations().create(place);
        }
        ShadowPlaceGeocoder.addPlace("Depot", 52, 4);
        showSettings();

        IgnoredContactsActivity contacts = open("screen_ignored_contacts", IgnoredContactsActivity.class);
        final RecyclerView people = (RecyclerView) contacts.findViewById(R.id.rcvContacts);
        waitFor(() -> people.getAdapter() != null && people.getAdapter().getItemCount() == 2);
        assertEquals("Ann", text(people.getChildAt(0)));
        // Tapping Ann's row un-ignores her, leaving only Bob in the preference.
        tapRow(people, 0);
        waitFor(() -> people.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singleton(String.valueOf(bob)), prefs.loadIgnoredContacts());
        shadowOf(contacts).clickMenuItem(R.id.delete_all);
        confirm();
        waitFor(() -> people.getAdapter().getItemCount() == 0);
        assertTrue(prefs.loadIgnoredContacts().isEmpty());

        IgnoredLocationsActivity locations = open("screen_ignored_locations", IgnoredLocationsActivity.class);
        final RecyclerView places = (RecyclerView) locations.findViewById(R.id.rcvIgnoredLocations);
        waitFor(() -> places.getAdapter() != null && places.getAdapter().getItemCount() == 3);
        // The known place shows as "Depot " with a trailing space; the others fall back to
        // "Unknown location".
        assertEquals("Depot ", text(places.getChildAt(0)));
        assertEquals("Unknown location", text(places.getChildAt(1)));
        // Clicking a location row deletes it from the database as well as from the list.
        places.getChildAt(0).performClick();
        waitFor(() -> places.getAdapter().getItemCount() == 2);
        assertEquals(2, app.getDatabaseHelper().getIgnoredLocations().countOf());
        shadowOf(locations).clickMenuItem(R.id.delete_all);
        confirm();
        waitFor(() -> places.getAdapter().getItemCount() == 0);
        assertEquals(0, app.getDatabaseHelper().getIgnoredLocations().countOf());
    }
}
