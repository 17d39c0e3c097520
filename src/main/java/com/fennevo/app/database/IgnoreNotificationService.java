/*
 * A started service that handles the actions from the ignore-location notification. It reads a
 * cancel flag, an always-ignore flag and the coordinates from the intent, then does exactly one
 * thing. Cancel dismisses the notification. Always-ignore stores an IgnoredLocation through the
 * database helper's DAO and dismisses the notification. Any other action cancels the running
 * appointment through AppointmentManager and posts a fresh ignore-location notification for the
 * same point.
 */
package com.fennevo.app.database;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.fennevo.app.SamApplication;
import com.fennevo.app.controllers.AppointmentManager;
import com.fennevo.app.model.IgnoredLocation;
import com.fennevo.app.notifications.NotificationController;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import timber.log.Timber;

public class IgnoreNotificationService extends Service {

    public IgnoreNotificationService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only reached through start
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // cancel: dismiss the notification
        // always ignore: store this location as ignored
        // otherwise: cancel the running appointment and offer to ignore the location

        boolean ignoreAllSimilar = intent.getBooleanExtra("_key_notification_always_ignore", false);
        boolean isCancel = intent.getBooleanExtra("_key_notification_cancel", false);
        // Missing coordinates default to 0, and cancelAppointment treats 0 as having no location
        // to offer.
        double locationLatitude = intent.getDoubleExtra("_key_notification_latitude", 0);
        double locationLongitude = intent.getDoubleExtra("_key_notification_longitude", 0);

        // Cancel is checked first, so an intent that carries both flags only dismisses the
        // notification.
        if (isCancel) {
            NotificationController.cancelNotification(getBaseContext(), NotificationController.IGNORE_LOCATION_NOTIFICATION_ID);
        } else if (ignoreAllSimilar) {
            handleAlwaysIgnore(locationLatitude, locationLongitude);
        } else {
            cancelAppointment(locationLatitude, locationLongitude);
        }

        // The work is done once, so the service stops. It is not restarted after being killed, so
        // an intent is never replayed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void cancelAppointment(double locationLatitude, double locationLongitude) {
        AppointmentManager appointmentManager = AppointmentManager.getInstance();

        // If no appointment is running, nothing happens and the current notification stays.
        if (appointmentManager.isAppointmentRunning()) {
            try {
                appointmentManager.cancelAppointment();

                // Both coordinates must be non-zero before a new notification is posted. For
                // example, latitude 52.1 with longitude 0 posts nothing.
                if (locationLatitude != 0 && locationLongitude != 0) {
                    NotificationController controller = new NotificationController();
                    controller.addIgnoreLocationNotification(getBaseContext(),
                            NotificationController.IGNORE_LOCATION_NOTIFICATION_ID,
                            locationLatitude, locationLongitude);
                }
            } catch (AppointmentManager.CancelAppointmentException e) {
                // When the cancel fails, the exception is only logged and no new notification is
                // posted.
                Timber.e(e.getMessage());
            }
        }
    }

    private void handleAlwaysIgnore(double latitude, double longitude) {

        // Only latitude and longitude are set on the stored row.
        IgnoredLocation location = new IgnoredLocation();
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        try {
            SamApplication app = SamApplication.getInstance();
            Dao<IgnoredLocation, String> ignoredLocationDao = app.getDatabaseHelper().getIgnoredLocations();

            ignoredLocationDao.create(location);
        } catch (SQLException e) {
            Timber.e(e, e.getMessage());
        }

        // The notification is dismissed whether or not the insert succeeded.
        NotificationController.cancelNotification(getBaseContext(), NotificationController.IGNORE_LOCATION_NOTIFICATION_ID);
    }
}
