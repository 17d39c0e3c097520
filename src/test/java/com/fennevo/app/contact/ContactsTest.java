/*
 * Robolectric tests of the contact screens: the main activity's contact list, limited to the
 * active groups and narrowed by search; the detail screen with its distance, map, call, e-mail,
 * navigate, ignore and start-appointment actions; name lookup and permission handling in
 * ContactsDatabaseHandler; and the list adapter on its own. Contacts and groups are written
 * straight into the shadow contacts provider by insert and contact. Loading runs on real
 * background threads, so assertions poll through waitFor while idling the main looper, and tap and
 * rows lay the list out first so its rows exist as views.
 */
package com.fennevo.app.contact;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fennevo.app.AppTestBase;
import com.fennevo.app.R;
import com.fennevo.app.appointment.RunningAppointmentActivity;
import com.fennevo.app.controllers.AppointmentManager;
import com.fennevo.app.host.DistanceMatrixServer;
import com.fennevo.app.host.ShadowPlaceGeocoder;
import com.fennevo.app.main.CursorRecyclerContactsAdapter;
import com.fennevo.app.main.MainActivity;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.util.DistanceFormatUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestBase {

    @After
    public void stopServer() throws Exception {
        // Runs after every test; only the detail test starts the server, and stopping it here
        // keeps it from outliving that test.
        DistanceMatrixServer.stop();
    }

    @Test
    public void contactsListShowsActiveGroupsFiltersBySearchAndOpensContact() throws Exception {
        // The provider returns the new group's id as a string, which is what the active group set
        // stores.
        String clients = insert(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE, "Clients");
        String family = insert(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE, "Family");
        String anna = contact("Anna Alpha", clients, "Acme", null, null, null);
        contact("Bob Beta", clients, null, null, null, null);
        // Carl belongs only to Family, which is not active, so he must stay out of the list.
        contact("Carl Gamma", family, null, null, null, null);
        app.getPreferenceEditor().saveActiveContactGroups(Collections.singleton(clients));
        // Clears the first-time flag that finishing onboarding also clears, so MainActivity opens
        // as it does after setup.
        app.getPreferenceEditor().saveFirstTime(false);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        tap((RecyclerView) activity.findViewById(R.id.navigation_drawer), "Contacts");
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rcvContacts);
        // Only Anna has a company row, so only her row shows a company in brackets.
        assertEquals("[Anna Alpha (Acme), Bob Beta]", waitFor(rows(list), "[Anna Alpha (Acme), Bob Beta]"));

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("bet", false);
        // A lower-case fragment of the surname finds the capitalised name; the query is set
        // without submitting it.
        assertEquals("[Bob Beta]", waitFor(rows(list), "[Bob Beta]"));
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("ann", false);
        assertEquals("[Anna Alpha (Acme)]", waitFor(rows(list), "[Anna Alpha (Acme)]"));

        // findViewsWithText matches any view whose text contains the given text, ignoring case, so
        // this finds the row shown as Anna Alpha (Acme).
        tap(list, "Anna Alpha");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The same two extra keys are used to open the detail screen directly in the other tests.
        assertEquals(anna, opened.getStringExtra("_key_contact_id"));
        assertEquals("Anna Alpha", opened.getStringExtra("_key_contact_display_name"));
    }

    @Test
    public void contactDetailShowsContactAndStartsActions() throws Exception {
        String dora = contact("Dora Delta", null, null, "0123 456", "dora@example.org", "Main Street 1");
        // The shadow geocoder turns the street, plus the city that contact adds, into these
        // coordinates.
        ShadowPlaceGeocoder.addPlace("Main Street 1, Springfield", 52.10, 5.10);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.15);
        here.setLongitude(5.20);
        here.setTime(System.currentTimeMillis());
        // The last known GPS fix is about 8.8 km from the geocoded address.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        DistanceMatrixServer.start();
        // An id already in the ignored set, so the ignore action later must add Dora next to it
        // rather than replace the set.
        app.getPreferenceEditor().saveIgnoredContacts(new HashSet<>(Collections.singleton("99")));
        float[] meters = new float[1];
        // Straight-line distance in metres between the fix and the geocoded address, computed
        // independently; it is rounded and formatted below.
        Location.distanceBetween(52.15, 5.20, 52.10, 5.10, meters);

        Intent intent = new Intent(app, ContactDetailActivity.class)
                .putExtra("_key_contact_id", dora).putExtra("_key_contact_display_name", "Dora Delta");
        final ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        // One-element array so the anonymous callback can hand the map back to the test.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The distance text and the camera target are joined into one string, so a single poll
        // waits until both background results have arrived.
        String expected = "Distance: " + DistanceFormatUtil.formatDist(Math.round(meters[0])) + " | " + new LatLng(52.10, 5.10);
        assertEquals(expected, waitFor(new Callable<String>() {
            @Override
            public String call() {
                // Until the map is ready the target reads null, which never equals expected, so
                // polling continues.
                CameraPosition camera = map[0] == null ? null : map[0].getCameraPosition();
                return text(activity, R.id.tvContactDistance) + " | " + (camera == null ? null : camera.target);
            }
        }, expected));
        // With no company row, the company field shows the display name.
        assertEquals("Dora Delta", text(activity, R.id.tvAppointmentDetailCompany));
        assertEquals("Main Street 1, Springfield", text(activity, R.id.tvAppointmentAddress));
        assertEquals("0123 456", text(activity, R.id.tvContactPhoneNumber));
        assertEquals("dora@example.org", text(activity, R.id.tvContactEmail));

        ((View) activity.findViewById(R.id.tvContactPhoneNumber).getParent()).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes into the tel URI exactly as stored, space included.
        assertEquals("tel:0123 456", dial.getData().toString());
        ((View) activity.findViewById(R.id.tvContactEmail).getParent()).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:dora@example.org", mail.getData().toString());

        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=52.1,5.1"));
        ResolveInfo mapsApp = new ResolveInfo();
        mapsApp.activityInfo = new android.content.pm.ActivityInfo();
        mapsApp.activityInfo.packageName = "maps";
        mapsApp.activityInfo.name = "maps.Main";
        // Registering an activity for this exact maps intent gives it a target in the shadow
        // package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(maps, mapsApp);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_navigate, 0);
        // Only the URI is compared; the destination 52.1,5.1 is the geocoded address.
        assertEquals(maps.getData(), shadowOf(activity).getNextStartedActivity().getData());

        menu.performIdentifierAction(R.id.action_ignore, 0);
        assertTrue(menu.findItem(R.id.action_ignore).isChecked());
        Set<String> ignored = new HashSet<>(Arrays.asList("99", dora));
        assertEquals(ignored, app.getPreferenceEditor().loadIgnoredContacts());
        // The set must also be on disk, read through a fresh preferences object and not only held
        // in memory.
        assertEquals(ignored, storedPreferences().getStringSet(app.getString(R.string.pref_ignored_contacts), null));

        ArrayList<View> start = new ArrayList<>();
        // Finds the start button by its label text anywhere in the window.
        activity.getWindow().getDecorView().findViewsWithText(start, activity.getString(R.string.layout_start_appointment),
                View.FIND_VIEWS_WITH_TEXT);
        start.get(0).performClick();
        assertTrue(AppointmentManager.getInstance().isAppointmentRunning());
        assertEquals("Dora Delta", AppointmentManager.getInstance().getRunningAppointment().getCompanyName());
        assertEquals(new ComponentName(app, RunningAppointmentActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        // After handing over to RunningAppointmentActivity, the detail screen finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactDetailsTakeTheNameGivenOrFromThePhoneOrNameRowAndNeedThePermission() {
        String withPhone = contact("Fay Phone", null, null, "777", null, null);
        String noPhone = insert(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME, "Gus");
        insert(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.CONTACT_ID, noPhone, ContactsContract.Data.MIMETYPE,
                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME, "Gus Given");
        // A name passed in wins over anything in the provider.
        assertEquals("Given", ContactsDatabaseHandler.getContactDetails(app, withPhone, "Given").getName());
        // With no name given, Fay's name comes from the provider; she has a phone row.
        assertEquals("Fay Phone", ContactsDatabaseHandler.getContactDetails(app, withPhone, null).getName());
        // Gus has no phone row, so his name comes from the structured name row and not from the
        // display name Gus.
        assertEquals("Gus Given", ContactsDatabaseHandler.getContactDetails(app, noPhone, null).getName());

        shadowOf((Application) app).denyPermissions(Manifest.permission.READ_CONTACTS);
        // Without READ_CONTACTS the lookup yields null and shows the permission toast instead of
        // throwing.
        assertNull(ContactsDatabaseHandler.getContactDetails(app, withPhone, null));
        assertEquals(app.getString(R.string.permission_contact_not_granted), ShadowToast.getTextOfLatestToast());

        // The detail screen stays open with no contact: call and e-mail do nothing.
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(app, ContactDetailActivity.class).putExtra("_key_contact_id", withPhone)).setup().get();
        ((View) detail.findViewById(R.id.tvContactPhoneNumber).getParent()).performClick();
        ((View) detail.findViewById(R.id.tvContactEmail).getParent()).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void searchWithoutTheContactsPermissionQueriesNothing() throws Exception {
        shadowOf((Application) app).denyPermissions(Manifest.permission.READ_CONTACTS);
        app.getPreferenceEditor().saveFirstTime(false);
        // Exceptions thrown on background threads do not fail the test by themselves, so they are
        // collected through the default handler and checked at the end.
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            tap((RecyclerView) activity.findViewById(R.id.navigation_drawer), "Contacts");
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("ann", false);
            // Gives the search's background query time to run before the final idle.
            Thread.sleep(500);
            idle();
        } finally {
            // Restores the previous handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list prints as [], so any crash shows up in the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void contactRowsBindWithTheListAndFlagAdapter() {
        ContactProfile profile = new ContactProfile();
        profile.setName("Ann");
        profile.setCompanyName("Acme");
        RecyclerView.Adapter adapter = new CursorRecyclerContactsAdapter(Collections.singletonList(profile), false);
        // The parent's themed context lets the row layout resolve the app theme's attributes when
        // it inflates.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme)), 0);
        adapter.onBindViewHolder(row, 0);
        // The same Name (Company) form that the list shows.
        assertEquals("Ann (Acme)", ((TextView) row.itemView.findViewById(R.id.tvContactName)).getText().toString());
    }

    /** The default preferences as a restarted process reads them from disk. */
    private SharedPreferences storedPreferences() throws Exception {
        // Flushes preference writes queued by apply() so the file holds them before it is read.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        File file = app.getSharedPreferencesPath(app.getPackageName() + "_preferences");
        // A new SharedPreferencesImpl reads the file itself, bypassing the cached instance the app
        // writes to; mode 0 is MODE_PRIVATE.
        return ReflectionHelpers.callConstructor(Class.forName("android.app.SharedPreferencesImpl").asSubclass(SharedPreferences.class),
                ClassParameter.from(File.class, file), ClassParameter.from(int.class, 0));
    }

    private String insert(Uri uri, String column, String value, Object... more) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // more holds column and value pairs; every value is stored as a string, and an odd count
        // throws.
        for (int i = 0; i < more.length; i += 2) values.put((String) more[i], String.valueOf(more[i + 1]));
        // Returns the id from the new row's URI.
        return app.getContentResolver().insert(uri, values).getLastPathSegment();
    }

    /** A device contact with the given data rows (null: none) and, for a street, the city Springfield. */
    private String contact(String name, String group, String company, String phone, String email, String street) {
        String id = insert(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri data = ContactsContract.Data.CONTENT_URI;
        String contactId = ContactsContract.Data.CONTACT_ID, mime = ContactsContract.Data.MIMETYPE;
        insert(data, contactId, id, mime, CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                CommonDataKinds.Phone.NUMBER, phone == null ? "555" : phone);
        if (group != null) insert(data, contactId, id, mime, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                CommonDataKinds.GroupMembership.GROUP_ROW_ID, group);
        if (company != null) insert(data, contactId, id, mime, CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                CommonDataKinds.Organization.COMPANY, company);
        if (email != null) insert(data, contactId, id, mime, CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                CommonDataKinds.Email.ADDRESS, email);
        if (street != null) insert(data, contactId, id, mime, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredPostal.STREET, street, CommonDataKinds.StructuredPostal.CITY, "Springfield");
        return id;
    }

    private static Callable<String> rows(final RecyclerView list) {
        return new Callable<String>() {
            @Override
            public String call() {
                // RecyclerView creates child views only during layout and only for rows that fit;
                // 480 by 800 px is room for these few rows.
                layout(list);
                List<String> names = new ArrayList<>();
                for (int i = 0; i < list.getChildCount(); i++) {
                    names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvContactName)).getText().toString());
                }
                // List.toString gives the [a, b] form that the expected strings use.
                return names.toString();
            }
        };
    }

    /** Idles the main looper until the value equals expected (background work is real threads), or 10 s pass. */
    private static String waitFor(Callable<String> value, String expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        String last;
        // The value is checked before the first sleep, so a value that is already right returns at
        // once.
        while (!expected.equals(last = value.call()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        // On timeout the last value is returned, so the failing assertEquals shows what the screen
        // held.
        return last;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Fixed 480 by 800 px bounds, measured exactly, so the result does not depend on the test
        // window.
        list.layout(0, 0, 480, 800);
    }

    /** A real tap (down, up) on the row showing this text, as RecyclerItemClickListener needs. */
    private static void tap(RecyclerView list, String text) {
        layout(list);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findContainingItemView climbs from the matched text to its row; get(0) throws when no
        // view shows the text.
        tapRow(list, list.findContainingItemView(found.get(0)));
    }
}
