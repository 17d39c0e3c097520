/*
 * Emits one list of contact profiles whose stored locations lie within a maximum distance of a
 * given point, nearest first. call takes location rows from LocationUtil.sortLocations and
 * measures the straight-line distance of each. For rows under the limit it loads the contact
 * details, drops repeats by contact and by company name, and keeps only contacts that are not
 * ignored and whose group is active. It then sorts by distance and emits. On any exception the
 * cursor is closed and the error goes to onError.
 */
package com.fennevo.app.location;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.fennevo.app.contact.ContactsDatabaseHandler;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.util.LocationUtil;
import com.fennevo.app.util.PreferenceEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;

public class FindNearbyClientObservable implements Observable.OnSubscribe<List<ContactProfile>> {

    private double mLatitude;
    private double mLongitude;
    /**
     * Compared directly with the Location.distanceBetween result, so it is in meters.
     */
    private int mMaxDistance;
    private Context mContext;
    private PreferenceEditor mPreferenceEditor;

    public FindNearbyClientObservable(Context context, PreferenceEditor preferenceEditor, double latitude, double longitude, int maxDistance) {
        mContext = context;
        mPreferenceEditor = preferenceEditor;
        mLatitude = latitude;
        mLongitude = longitude;
        mMaxDistance = maxDistance;
    }

    @Override
    public void call(Subscriber<? super List<ContactProfile>> subscriber) {
        Cursor cursor = null;
        try {
            cursor = LocationUtil.sortLocations(mContext, mLatitude, mLongitude);
            ArrayList<ContactProfile> contacts = new ArrayList<>();
            // Company display names of contacts already kept. This allows at most one contact per
            // company, and the first qualifying row wins.
            ArrayList<String> companyList = new ArrayList<>();

            Set<String> ingoredContactIds = mPreferenceEditor.loadIgnoredContacts();
            Set<String> activeContactGroups = mPreferenceEditor.loadActiveContactGroups();

            // Go through all addresses and keep those within the maximum distance
            while (cursor.moveToNext()) {
                double tempLat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double tempLon = cursor.getDouble(cursor.getColumnIndex("longitude"));
                // Location.distanceBetween writes the distance in meters into the first slot, so
                // one element is enough.
                float[] results = new float[1];
                Location.distanceBetween(mLatitude, mLongitude, tempLat, tempLon, results);
                float distance = results[0];

                // Strictly less than: at a 500 m limit, a contact exactly 500 m away is excluded.
                if (distance < mMaxDistance) {
                    ContactProfile contact = ContactsDatabaseHandler.getContactDetails(mContext, cursor.getString(cursor.getColumnIndex("client_contact_id")), null);

                    // The distance is set before the ignore and group filter, so a contact that
                    // gets filtered out still carries its distance.
                    if (contact != null && !contacts.contains(contact) && !companyList.contains(contact.getCompanyDisplayName())) {
                        contact.setDistance(distance);

                        // Filter deactivated contact groups and ignored contacts
                        if (!ingoredContactIds.contains(contact.getId()) &&
                                (activeContactGroups != null && activeContactGroups.contains(contact.getGroupId()))) {
                            contacts.add(contact);
                            companyList.add(contact.getCompanyDisplayName());
                        }
                    }
                }
            }

            // Sort contact profiles, the closer the higher the rating :)
            Collections.sort(contacts, new Comparator<ContactProfile>() {
                @Override
                public int compare(ContactProfile contact1, ContactProfile contact2) {
                    return Float.compare(contact1.getDistance(), contact2.getDistance());
                }
            });

            subscriber.onNext(contacts);
            subscriber.onCompleted();
            cursor.close();
        } catch (Exception e) {
            // The cursor is null here if sortLocations itself threw.
            if (cursor != null) {
                cursor.close();
            }
            subscriber.onError(e);
        }
    }
}
