/*
 * Drives IntroActivity page by page with its next button, choosing a calendar, contact groups, a
 * Bluetooth device, the owner's address and the rates. It then checks what ends up in preferences
 * and that a contact's postal address was geocoded into a client GPS location row; the first-time
 * flag clears and MainActivity opens on the final tap. A second test adds the groups page by hand
 * after marking it visible. The static helpers fill the shadow calendar, contacts and Bluetooth
 * state.
 */
package com.fennevo.app.intro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennevo.app.AppTestBase;
import com.fennevo.app.R;
import com.fennevo.app.database.RegistrationProvider;
import com.fennevo.app.host.ShadowPlaceGeocoder;
import com.fennevo.app.main.MainActivity;
import com.fennevo.app.util.PreferenceEditor;
import com.fennevo.app.view.CheckboxRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingTest extends AppTestBase {

    @Test
    public void sevenPagesSaveEveryChoiceAndOpenMain() throws Exception {
        insert(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.ACCOUNT_NAME, "me@work",
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        // clients keeps the Clients id for the saved-groups check.
        long clients = group("Clients", contact("Ann"));
        group("Family", contact("Bob"));
        // A contact with only a postal address, the one whose geocoded location is checked after
        // the rates page.
        long ann = contact("Ann Postal");
        insert(ContactsContract.Data.CONTENT_URI, CommonDataKinds.StructuredPostal.CONTACT_ID, ann,
                ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, "1 Elm St, Springfield");
        // The shadow geocoder resolves the formatted address to 52.1, 4.3.
        ShadowPlaceGeocoder.addPlace("1 Elm St, Springfield", 52.1, 4.3);
        pairDevices("CarKit", "Headset");

        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View next = activity.findViewById(R.id.btnNext);
        next.performClick();

        final ListView calendars = (ListView) activity.findViewById(R.id.lvCalendars);
        // Calendars load in the background, so the test waits for the list to fill.
        waitFor(() -> calendars.getCount() == 2);
        // A calendar row reads as its display name followed by the account in brackets.
        clickRow(calendars, "Work (me@work)");
        next.performClick();

        final RecyclerView groups = (RecyclerView) activity.findViewById(R.id.rvContactGroups);
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 2);
        // After this tap only Clients is saved (see the preference check), so tapping the Family
        // row takes it out of the selection.
        tapRow(groups, 1); // Family, listed in the provider's order
        next.performClick();

        // Only CarKit is chosen; Headset stays unselected and is absent from the saved set.
        clickRow((ListView) activity.findViewById(R.id.lvBluetoothDevices), "CarKit");
        next.performClick();

        final View formatted = activity.findViewById(R.id.llFormattedAddressContainer);
        waitFor(() -> formatted.getVisibility() == View.VISIBLE); // the empty owner profile is shown
        // Opens the editable address fields in place of the formatted one.
        activity.findViewById(R.id.btnChangeAddress).performClick();
        type(activity, R.id.etAddressStreet, "1 Elm St");
        type(activity, R.id.etAddressPostal, "1234");
        type(activity, R.id.etAddressCity, "Springfield");
        next.performClick();

        type(activity, R.id.etHourlyRate, "45");
        type(activity, R.id.etChargePerDistanceUnit, "0.5");
        next.performClick();

        // Geocoding runs in the background; this waits until Ann's location row exists.
        waitFor(() -> gpsLocationOf(ann) != null);
        assertEquals("52.1,4.3", gpsLocationOf(ann));

        PreferenceEditor prefs = app.getPreferenceEditor();
        assertEquals("me@work", prefs.loadSelectedAgendaAccount());
        assertEquals("Work", prefs.loadSelectedCalendar());
        assertEquals(Collections.singleton(String.valueOf(clients)), prefs.loadActiveContactGroups());
        assertEquals(Collections.singleton("CarKit"), prefs.loadPairedDevices());
        // The typed address is saved as city, postal code, street.
        assertEquals("Springfield, 1234, 1 Elm St", prefs.loadStartingLocation());
        assertEquals(45, prefs.loadHourlyRate(), 0);
        // BigDecimal equality includes scale, so 0.5 must come back with one decimal.
        assertEquals(new BigDecimal("0.5"), prefs.loadChargePerDistanceUnit());

        // Still true after every choice is saved; only the last page's next clears it.
        assertTrue(prefs.loadFirstTime());
        next.performClick();
        assertFalse(prefs.loadFirstTime());
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The pager may mark the groups page visible before it attaches it: the groups load on attach. */
    @Test
    public void groupsPageMadeVisibleBeforeItIsAttachedLoadsOnAttach() throws Exception {
        group("Clients", contact("Ann"));
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        IntroContactGroupsSelectionFragment page = IntroContactGroupsSelectionFragment.newInstance();
        // Marks the page visible while it has no view yet.
        page.setUserVisibleHint(true);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        final RecyclerView groups = (RecyclerView) page.getView().findViewById(R.id.rvContactGroups);
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 1);
    }

    private String gpsLocationOf(long contactId) {
        try (Cursor c = app.getContentResolver().query(RegistrationProvider.URI_CLIENT_GPS_LOCATIONS,
                new String[]{"latitude || ',' || longitude"}, "client_contact_id = " + contactId, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    // Helpers, shared with SettingsTest.

    /** A row in the host provider from column, value pairs; returns its id. */
    public static long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Pairs of column and value; each value is stored as its string form.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // parseId reads the new row's id from the returned URI.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
    }

    /** A contact with a phone number. */
    public static long contact(String name) {
        long id = insert(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME, name);
        // Each contact gets one phone row.
        insert(CommonDataKinds.Phone.CONTENT_URI, CommonDataKinds.Phone.CONTACT_ID, id,
                CommonDataKinds.Phone.NUMBER, "0123");
        return id;
    }

    public static long group(String title, long... members) {
        long id = insert(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE, title);
        for (long member : members) {
            // Membership is a data row that points at the group's row id.
            insert(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.CONTACT_ID, member,
                    ContactsContract.Data.MIMETYPE, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                    CommonDataKinds.GroupMembership.GROUP_ROW_ID, id);
        }
        return id;
    }

    public static void pairDevices(String... names) {
        HashSet<BluetoothDevice> devices = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            // The index is the last part of the address, giving each device its own address.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + i);
            shadowOf(device).setName(names[i]);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is enabled and its bonded set is replaced by exactly these devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    public static void clickRow(ListView list, String text) {
        // Idles first so rows loaded by posted work are in the adapter.
        idle();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows are either CheckboxRow items, compared by their text, or plain items compared
            // by equals.
            if ((item instanceof CheckboxRow ? ((CheckboxRow) item).getText() : item).equals(text)) {
                // ListView children are only the visible rows, so the child index is the position
                // minus the first visible one.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Fails the test instead of clicking nothing when no row matches.
        throw new AssertionError("no row " + text);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
