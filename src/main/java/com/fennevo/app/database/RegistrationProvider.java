package com.fennevo.app.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fennevo.app.SamApplication;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.model.ClientGPSLocation;
import com.fennevo.app.model.IgnoredLocation;

import java.util.Arrays;
import java.util.List;

/**
 * Read-only access to the app's own tables for loaders and LocationUtil. The URI's last segment is
 * the table name. Writes go through the DAOs; writers call notifyChange on the table's URI.
 */
public class RegistrationProvider extends ContentProvider {

    private static final String AUTHORITY = "com.fennevo.app.provider";

    public static final Uri URI_USER_APPOINTMENTS = Uri.parse("content://" + AUTHORITY + "/" + Appointment.TABLE_NAME);
    public static final Uri URI_CLIENT_GPS_LOCATIONS = Uri.parse("content://" + AUTHORITY + "/" + ClientGPSLocation.TABLE_NAME);
    public static final Uri URI_IGNORED_GPS_LOCATIONS = Uri.parse("content://" + AUTHORITY + "/" + IgnoredLocation.TABLE_NAME);

    private static final List<String> TABLES = Arrays.asList(
            Appointment.TABLE_NAME, ClientGPSLocation.TABLE_NAME, IgnoredLocation.TABLE_NAME);

    @Override
    public boolean onCreate() {
        // The database is opened on the first query: the application is not created yet here.
        return true;
    }

    /**
     * The sort order is used as written, so a trailing " LIMIT n" limits the rows.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getLastPathSegment();
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = SamApplication.getInstance().getDatabaseHelper().getReadableDatabase()
                .query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
