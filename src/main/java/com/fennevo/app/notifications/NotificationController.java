/*
 * Posts and cancels the app's status-bar notifications, and builds the PendingIntents behind their
 * action buttons. A notification about a tracked appointment can offer an ignore action and always
 * offers an assign action. A second notification asks whether a location should always be ignored.
 * Both ignore paths and the "no" answer start IgnoreNotificationService with extras that describe
 * the choice, while assign opens RunningAppointmentActivity with its back stack. The disabled flag
 * is read from preferences once, in the constructor, and it guards both add methods. Cancelling
 * works even when that flag is set.
 */
package com.fennevo.app.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.appointment.RunningAppointmentActivity;
import com.fennevo.app.database.IgnoreNotificationService;
import com.fennevo.app.util.PreferenceEditor;

public class NotificationController {

    /**
     * These constants are passed to notify as notification ids by callers, and they are also
     * reused below as fixed PendingIntent request codes: 101 for assign, 102 for every remove
     * intent, 103 for close.
     */
    public static final int DISTANCE_NOTIFICATION_ID = 101;
    public static final int IGNORE_LOCATION_NOTIFICATION_ID = 102;
    public static final int CANCEL_IGNORE_LOCATION_NOTIFICATION_ID = 103;

    /**
     * This is a snapshot taken at construction, so a later change to the preference affects only
     * controllers created after it.
     */
    private boolean notificationsDisabled;

    public NotificationController() {
        SamApplication application = SamApplication.getInstance();
        PreferenceEditor preferenceEditor = application.getPreferenceEditor();
        notificationsDisabled = preferenceEditor.loadIsNotificationsDisabled();
    }

    /**
     * The latitude and longitude are read only when hasLocation is true. Otherwise only the assign
     * action is added.
     */
    public void addNotification(Context context, int id, String notificationMessage, boolean hasLocation, double latitude, double longitude) {

        if (!notificationsDisabled) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(context.getString(R.string.notification_track_appointment))
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setContentText(notificationMessage);

            if (hasLocation) {
                mBuilder.addAction(R.drawable.ic_notification_cancel, context.getString(R.string.notification_ignore), getRemoveIntent(context, latitude, longitude, false));
            }

            // The assign action is added whether or not a location exists, so every notification
            // from this method has at least one action.
            mBuilder.addAction(R.drawable.ic_notification_assign, context.getString(R.string.notification_assign), getAppointmentIntent(context));

            buildNotification(context, id, mBuilder);
        }
    }


    /**
     * This is a yes/no prompt. "No" sends the close intent and "yes" sends a remove intent with
     * the always-ignore flag set to true.
     */
    public void addIgnoreLocationNotification(Context context, int id, double latitude, double longitude) {

        if (!notificationsDisabled) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(context.getString(R.string.notification_always_ignore_this_location))
                            .addAction(R.drawable.ic_close_white_24dp, context.getString(android.R.string.no), getCloseIntent(context))
                            .addAction(R.drawable.ic_done_white_24dp, context.getString(android.R.string.yes), getRemoveIntent(context, latitude, longitude, true));
            buildNotification(context, id, mBuilder);
        }
    }

    private void buildNotification(Context context, int id, NotificationCompat.Builder mBuilder) {
        // The LED blinks in the primary colour, on for 300 ms and off for 2000 ms.
        mBuilder.setLights(context.getResources().getColor(R.color.primary), 300, 2000);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with an id that is already showing replaces that notification instead of
        // adding a second one.
        mNotificationManager.notify(id, mBuilder.build());
    }

    private PendingIntent getAppointmentIntent(Context context) {
        Intent resultIntent = new Intent(context, RunningAppointmentActivity.class);
        resultIntent.putExtra("_key_notification_assign", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself).
        stackBuilder.addParentStack(RunningAppointmentActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack.
        stackBuilder.addNextIntent(resultIntent);
        // The request code is fixed, so every call yields the same PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        return stackBuilder.getPendingIntent(
                DISTANCE_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getRemoveIntent(Context context, double latitude, double longitude, boolean alwaysIgnoreLocation) {
        Intent removeIntent = new Intent(context, IgnoreNotificationService.class);
        removeIntent.putExtra("_key_notification_latitude", latitude);
        removeIntent.putExtra("_key_notification_longitude", longitude);
        removeIntent.putExtra("_key_notification_always_ignore", alwaysIgnoreLocation);
        // All remove intents share request code 102 and target the same service, so Android
        // matches them as one PendingIntent. FLAG_UPDATE_CURRENT writes the newest latitude,
        // longitude and always flag into it, and an older notification's button then delivers
        // those newest values.
        return PendingIntent.getService(context, IGNORE_LOCATION_NOTIFICATION_ID, removeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getCloseIntent(Context context) {
        Intent closeIntent = new Intent(context, IgnoreNotificationService.class);
        closeIntent.putExtra("_key_notification_cancel", true);
        // A separate request code keeps this intent from overwriting the extras of the remove
        // intent, even though both target the same service.
        return PendingIntent.getService(context, CANCEL_IGNORE_LOCATION_NOTIFICATION_ID, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This method is static and ignores notificationsDisabled, so any caller can clear a
     * notification by its id.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNM = (NotificationManager) ctx.getSystemService(ns);
        mNM.cancel(notifyId);
    }
}
