package com.fennevo.app;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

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

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import rx.plugins.RxJavaHooks;

import static org.junit.Assert.assertTrue;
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

    /** Idles the main looper until the condition holds (background work runs on real threads), at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.call(); idle()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected static void tapRow(RecyclerView list, int position) {
        idle();
        tapRow(list, list.getLayoutManager().findViewByPosition(position));
    }

    /** A tap on a row as a finger makes it (down, then up), which RecyclerItemClickListener needs. */
    protected static void tapRow(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
