/*
 * Application subclass that sets up debug logging and crash reporting at startup, then holds the
 * shared app-wide objects. onCreate builds the appointment controller and preference editor right
 * away and loads the currency codes from resources. The database helper and contact profile
 * controller are created lazily on first request, the latter on top of the former. A static
 * instance is set during onCreate so code without a Context can reach the same objects.
 */
package com.fennevo.app;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.fennevo.app.appointment.AppointmentController;
import com.fennevo.app.controllers.ContactProfileController;
import com.fennevo.app.controllers.CurrencyManager;
import com.fennevo.app.database.DatabaseOpenHelper;
import com.fennevo.app.util.PreferenceEditor;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class SamApplication extends MultiDexApplication {

    private static SamApplication mInstance = null;
    private ContactProfileController mContactProfileController;
    private DatabaseOpenHelper databaseOpenHelper;
    private AppointmentController appointmentController;
    private PreferenceEditor preferenceEditor;

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.plant(new Timber.DebugTree());

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        Fabric.with(this, crashlyticsKit);

        // Set before the controllers are built, so getInstance already returns this object if
        // their constructors call it.
        mInstance = this;
        appointmentController = new AppointmentController(this);
        preferenceEditor = new PreferenceEditor(this);

        CurrencyManager.getInstance().setAvailableCurrencyCodes(
                getApplicationContext().getResources().getStringArray(R.array.currencyEntryValues)
        );
    }

    /**
     * Fetched once through OpenHelperManager and then cached, so later calls return the same
     * helper.
     */
    public DatabaseOpenHelper getDatabaseHelper() {
        if (databaseOpenHelper == null) {
            databaseOpenHelper = OpenHelperManager.getHelper(this, DatabaseOpenHelper.class);
        }
        return databaseOpenHelper;
    }

    /**
     * Built on first request; calling this also creates the database helper if it does not exist
     * yet.
     */
    public ContactProfileController getContactProfileController() {
        if (mContactProfileController == null) {
            mContactProfileController = new ContactProfileController(this, getDatabaseHelper());
        }
        return mContactProfileController;
    }

    public AppointmentController getAppointmentController() {
        return appointmentController;
    }

    public PreferenceEditor getPreferenceEditor() {
        return preferenceEditor;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static SamApplication getInstance() {
        return mInstance;
    }
}
