/*
 * Opens the local SQLite database through OrmLite and hands out typed DAOs for four model classes.
 * When the database is first created, onCreate builds one table per model class. The getters
 * return DAOs that use String ids, and callers such as the notification service use them to read
 * and write rows.
 */
package com.fennevo.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennevo.app.model.Appointment;
import com.fennevo.app.model.ClientGPSLocation;
import com.fennevo.app.model.IgnoredLocation;
import com.fennevo.app.model.UserGPSLocation;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import timber.log.Timber;

public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "sam_time";
    /**
     * Android compares this version with the one stored in the database to decide whether onCreate
     * or onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // One try block covers all four calls. If one table fails with an SQLException, the tables
        // after it in this order are not created, and the error only goes to the log.
        try {
            TableUtils.createTable(connectionSource, ClientGPSLocation.class);
            TableUtils.createTable(connectionSource, Appointment.class);
            TableUtils.createTable(connectionSource, UserGPSLocation.class);
            TableUtils.createTable(connectionSource, IgnoredLocation.class);
        } catch (SQLException e) {
            Timber.e(e, e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    /**
     * Each getter delegates to the helper's getDao for its model class. The String type argument
     * is the id type the DAO is declared with.
     */
    public Dao<UserGPSLocation, String> getUserGPSLocations() throws SQLException {
        return getDao(UserGPSLocation.class);
    }

    public Dao<ClientGPSLocation, String> getClientGPSLocations() throws SQLException {
        return getDao(ClientGPSLocation.class);
    }

    public Dao<Appointment, String> getAppointment() throws SQLException {
        return getDao(Appointment.class);
    }

    public Dao<IgnoredLocation, String> getIgnoredLocations() throws SQLException {
        return getDao(IgnoredLocation.class);
    }
}
