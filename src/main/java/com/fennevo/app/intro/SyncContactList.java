/*
 * Builds the app's client location table from the device contacts. It reads every structured
 * postal address row, geocodes each row's formatted address through LocationUtil, and stores a
 * ClientGPSLocation with the contact id and coordinates. Rows that cannot be geocoded are skipped.
 * A database error on one row is logged, and the loop goes on with the next row. All of this runs
 * synchronously on the calling thread.
 */
package com.fennevo.app.intro;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.provider.ContactsContract;

import com.fennevo.app.SamApplication;
import com.fennevo.app.model.ClientGPSLocation;
import com.fennevo.app.util.LocationUtil;

import java.sql.SQLException;

import timber.log.Timber;

public class SyncContactList {
    private static final String TAG = "SyncContactList";

    public static void SyncContacts(SamApplication application) {
        ContentResolver cr = application.getContentResolver();
        Cursor contactListCursor = cr.query(
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                null, null, null, null);

        // A null cursor skips the loop. There is one iteration per postal address row, so a
        // contact with several addresses produces several records.
        while (contactListCursor != null && contactListCursor.moveToNext()) {
            ClientGPSLocation clientGPSLocation = new ClientGPSLocation();
            clientGPSLocation.setContactId(contactListCursor.getLong(contactListCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID)));

            boolean isSuccess = setLocation(application, contactListCursor, clientGPSLocation);
            if (isSuccess) {
                try {
                    application.getDatabaseHelper().getClientGPSLocations().create(clientGPSLocation);
                } catch (SQLException error) {
                    Timber.e(error, error.getMessage());
                }
            }
        }
        // Closed only after every row has been read.
        if (contactListCursor != null) {
            contactListCursor.close();
        }
    }

    /**
     * Returns true only when geocoding produced an Address; latitude and longitude are copied from
     * it in that case alone.
     */
    private static boolean setLocation(Context context, Cursor contactListCursor, ClientGPSLocation clientGPSLocation) {
        boolean isSuccess = false;

        String fullAddress = contactListCursor.getString(contactListCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
        Address address = LocationUtil.getLocationFromAddress(context, fullAddress);
        if (address != null) {
            clientGPSLocation.setLatitude(address.getLatitude());
            clientGPSLocation.setLongitude(address.getLongitude());
            isSuccess = true;
        }

        return isSuccess;
    }
}
