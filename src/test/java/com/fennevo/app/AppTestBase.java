package com.fennevo.app;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.fennevo.app.controllers.AppointmentManager;
import com.fennevo.app.controllers.CurrencyManager;
import com.fennevo.app.controllers.DistanceManager;
import com.fennevo.app.host.HostContentProvider;
import com.fennevo.app.host.ShadowPlaceGeocoder;
import com.fennevo.app.util.PreferenceEditor;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import rx.plugins.RxJavaHooks;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: Robolectric builds a new application for every test but keeps the classes, so
 * the app's process-wide singletons are rebuilt here as a new process would have them; the host
 * stand-ins for contacts, calendar and places are registered; the app's permissions are granted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaceGeocoder.class)
public abstract class AppTestBase {

    protected SamApplication app;

    @Before
    public void setUpApp() {
        app = (SamApplication) RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(PreferenceEditor.class, "prefs", null);
        new PreferenceEditor(app);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        DaoManager.clearCache();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        CurrencyManager.getInstance().invalidate();
        DistanceManager.getInstance().invalidate();
        restartProcess();
        ShadowPlaceGeocoder.clearPlaces();
        HostContentProvider.register();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
    }

    @After
    public void tearDownHooks() {
        RxJavaHooks.reset();
    }

    /** Rebuilds AppointmentManager as a restarted process does: from the stored running id. */
    protected static void restartProcess() {
        ReflectionHelpers.setStaticField(AppointmentManager.class, "ourInstance",
                ReflectionHelpers.callConstructor(AppointmentManager.class));
    }

    protected void grant(String... permissions) {
        shadowOf((Application) app).grantPermissions(permissions);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
