/*
 * Sets up the world the appointment tests run in: device contacts in the Robolectric contacts
 * provider, each paired with a learnt GPS location row in the app database, the active contact
 * groups in preferences, and a simulated GPS fix. Every position is given as metres north and east
 * of one origin, and at turns it into degrees, so a test can state distances directly. row and
 * text read back what the code under test stored or shows, and withText finds a view by its text.
 */
package com.fennevo.app.appointment;

import android.app.Activity;
import android.content.ContentValues;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennevo.app.AppTestBase;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.model.ClientGPSLocation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Device contacts with learnt places around a point, the current location, and waiting. */
public abstract class AppointmentTestBase extends AppTestBase {

    /**
     * Origin of every offset; LAT also sets how many metres a degree of longitude spans in at.
     */
    protected static final double LAT = 52.0, LNG = 5.0;

    /** The point that lies the given meters north and east of (LAT, LNG). */
    protected static double[] at(double north, double east) {
        // 111195 m is one degree of latitude on a sphere of radius 6371 km, and a degree of
        // longitude shrinks by cos(latitude). At 52°, 1000 m north adds 0.00899° and 1000 m east
        // adds 1000 / (111195 × 0.6157) ≈ 0.01461°.
        return new double[]{LAT + north / 111195.0, LNG + east / (111195.0 * Math.cos(Math.toRadians(LAT)))};
    }

    /** A device contact (name, phone, company if any, group membership) learnt at the given offset. */
    protected String addContact(String name, String company, String group, double north, double east) throws Exception {
        // The contacts provider answers the insert with the new row's URI, whose last segment is
        // the contact id used for the data rows and for the location.
        Uri uri = app.getContentResolver().insert(Contacts.CONTENT_URI, values(Contacts.DISPLAY_NAME, name));
        String id = uri.getLastPathSegment();
        data(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "0612345678");
        // The group is stored by its row id, the same string that activeGroups takes.
        data(id, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, group);
        if (company != null) data(id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, company);
        double[] p = at(north, east);
        ClientGPSLocation location = new ClientGPSLocation();
        // The location row is tied to the contact by its numeric id.
        location.setContactId(Long.parseLong(id));
        location.setLatitude(p[0]);
        location.setLongitude(p[1]);
        app.getDatabaseHelper().getClientGPSLocations().create(location);
        return id;
    }

    /**
     * DATA1 holds the number, the group row id and the company for the phone, group membership and
     * organization kinds, so one column serves every data row this class writes.
     */
    private void data(String contactId, String mimetype, String data1) {
        ContentValues v = values(Data.CONTACT_ID, contactId);
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.DATA1, data1);
        app.getContentResolver().insert(Data.CONTENT_URI, v);
    }

    private static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }

    protected void activeGroups(String... groups) {
        app.getPreferenceEditor().saveActiveContactGroups(new HashSet<>(Arrays.asList(groups)));
    }

    /** The device's current GPS fix, the given meters from (LAT, LNG). */
    protected void here(double north, double east) {
        double[] p = at(north, east);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(p[0]);
        location.setLongitude(p[1]);
        location.setTime(System.currentTimeMillis());
        // Hands the fix to the shadow location manager, so the app reads it as the device's
        // current position.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    protected Appointment row(long id) throws Exception {
        List<Appointment> rows = app.getDatabaseHelper().getAppointment().queryForEq(BaseColumns._ID, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view under root (itself included) whose text is the given one, or null. */
    protected static View withText(View root, String text) {
        // Searches depth-first with the parent before its children, so the first match in layout
        // order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
