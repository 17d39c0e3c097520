/*
 * Keeps at most one running appointment for the whole app, behind a single instance built when the
 * class loads. Starting an appointment creates a billable appointment and wraps it in a
 * RunningAppointment. It then saves the appointment's id to preferences and tells each registered
 * listener. Stopping or canceling reverses those steps: it removes the distance notification,
 * clears the saved id and the field, and notifies listeners last. The constructor reads the saved
 * id back, so a running appointment survives a process restart, and updates from the running
 * appointment are forwarded to this manager's own listeners.
 */
package com.fennevo.app.controllers;

import android.content.Context;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.model.Appointment;
import com.fennevo.app.model.TrackingDates;
import com.fennevo.app.notifications.NotificationController;
import com.fennevo.app.util.DistanceFormatUtil;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AppointmentManager implements RunningAppointment.OnRunningAppointmentListener {

    /**
     * Built when the class loads, so SamApplication.getInstance() must already return the
     * application at that moment, because the constructor restores from its preferences.
     */
    private static AppointmentManager ourInstance = new AppointmentManager();
    /**
     * The notify loops iterate this list with for-each, so a listener must not add or remove
     * listeners from inside a callback or a ConcurrentModificationException follows; adding the
     * same listener twice makes it notified twice.
     */
    private List<OnAppointmentEventListener> mOnAppointmentEventListeners;
    /**
     * Non-null exactly while an appointment runs; isAppointmentRunning reads only this field.
     */
    private RunningAppointment mRunningAppointment;

    public static AppointmentManager getInstance() {
        return ourInstance;
    }

    private AppointmentManager() {
        mOnAppointmentEventListeners = new ArrayList<OnAppointmentEventListener>();
        restoreRunningAppointment(SamApplication.getInstance().getBaseContext());
    }

    /**
     * The running check comes before the tracking-date check, and allowOutOfTrackingBound skips
     * only the latter. If the RunningAppointment constructor throws, the field is not assigned and
     * no id is saved; the exception is rethrown as StartAppointmentException carrying only its
     * message.
     */
    public RunningAppointment startAppointment(Context context, boolean allowOutOfTrackingBound) throws StartAppointmentException {
        // Check state correctness
        if (isAppointmentRunning()) {
            throw new StartAppointmentException("Can't start an appointment when there's already one running.");
        }

        if(!allowOutOfTrackingBound && !TrackingDates.allowTracking(SamApplication.getInstance())) {
            throw new StartAppointmentException("Can't start an because not within the tracking dates.");
        }

        Timber.i("Starting new appointment...");

        Appointment newAppointment = createNewAppointment();
        try {
            mRunningAppointment = new RunningAppointment(context, newAppointment);
            // Makes updates from the appointment reach onRunningAppointmentUpdated and from there
            // every listener.
            mRunningAppointment.setOnAppointmentEventListener(this);
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            throw new StartAppointmentException(e.getMessage());
        }

        // The saved id is what restoreRunningAppointment uses to pick this appointment up again
        // after a restart.
        SamApplication.getInstance().getPreferenceEditor().saveRunningAppointmentId(mRunningAppointment.getId());

        // Listeners get the same RunningAppointment that is returned to the caller.
        notifyAppointmentStarted();

        return mRunningAppointment;
    }

    /**
     * The field is cleared only after stop() and the notification removal, so listeners are told
     * when isAppointmentRunning already returns false.
     */
    public void stopAppointment(Context context) throws StopAppointmentException {
        // Check state correctness
        if (!isAppointmentRunning()) {
            throw new StopAppointmentException("Can't stop an appointment when there's none running.");
        }

        Timber.i("Stopping appointment...");

        // Stop and persist appointment
        mRunningAppointment.stop();

        // Same notification id that showNotification posts under.
        removeDistanceNotification();

        SamApplication.getInstance().getPreferenceEditor().clearRunningAppointmentId();
        // Detaching keeps later updates from the finished appointment from being forwarded as if
        // it still ran.
        mRunningAppointment.setOnAppointmentEventListener(null);
        mRunningAppointment = null;

        notifyAppointmentStopped();
    }

    /**
     * A RunningAppointmentException from cancel() is converted before any state changes, so on
     * failure the appointment stays running, its id stays saved and no listener is told.
     */
    public void cancelAppointment() throws CancelAppointmentException {
        // Check state correctness
        if (!isAppointmentRunning()) {
            throw new CancelAppointmentException("Can't cancel an appointment when there's none running.");
        }

        Timber.i("Canceling appointment...");

        try {
            mRunningAppointment.cancel();
        } catch (RunningAppointment.RunningAppointmentException e) {
            Timber.e(e, e.getMessage());
            throw new CancelAppointmentException(e.getMessage());
        }

        removeDistanceNotification();

        SamApplication.getInstance().getPreferenceEditor().clearRunningAppointmentId();
        mRunningAppointment.setOnAppointmentEventListener(null);
        mRunningAppointment = null;

        notifyAppointmentCanceled();
    }

    public boolean isAppointmentRunning() {
        return mRunningAppointment != null;
    }

    public void addOnAppointmentStateChangeListener(OnAppointmentEventListener onAppointmentEventListener) {
        mOnAppointmentEventListeners.add(onAppointmentEventListener);
    }

    public void removeOnAppointmentStateChangeListener(OnAppointmentEventListener onAppointmentEventListener) {
        mOnAppointmentEventListeners.remove(onAppointmentEventListener);
    }

    public RunningAppointment getRunningAppointment() {
        return mRunningAppointment;
    }

    /**
     * A saved id of -1 means nothing was running. If reopening fails, the error is only logged,
     * the field stays null and the id stays in preferences, so it is tried again the next time the
     * manager is built.
     */
    private void restoreRunningAppointment(Context context) {
        // Restore running appointment from disk
        long appointmentId = SamApplication.getInstance().getPreferenceEditor().loadRunningAppointmentId();

        if (appointmentId != -1L) {
            try {
                mRunningAppointment = new RunningAppointment(context, appointmentId);
                mRunningAppointment.setOnAppointmentEventListener(this);
            } catch (RunningAppointment.RunningAppointmentException e) {
                Timber.e(e, e.getMessage());
            }
        }
    }

    /**
     * Each new appointment begins as billable, with its begin time set to now in epoch
     * milliseconds.
     */
    private Appointment createNewAppointment() {
        // Create new appointment
        Appointment appointment = new Appointment();
        appointment.setBeginTime(System.currentTimeMillis());
        appointment.setBillableStatus(Appointment.BillableEnum.BILLABLE);

        return appointment;
    }

    /**
     * Each notify method calls listeners in the order they were added.
     */
    private void notifyAppointmentStarted() {
        for (OnAppointmentEventListener onAppointmentEventListener : mOnAppointmentEventListeners) {
            onAppointmentEventListener.onAppointmentStarted(mRunningAppointment);
        }
    }

    private void notifyAppointmentStopped() {
        for (OnAppointmentEventListener onAppointmentEventListener : mOnAppointmentEventListeners) {
            onAppointmentEventListener.onAppointmentStopped();
        }
    }

    private void notifyAppointmentCanceled() {
        for (OnAppointmentEventListener onAppointmentEventListener : mOnAppointmentEventListeners) {
            onAppointmentEventListener.onAppointmentCanceled();
        }
    }

    private void notifyAppointmentUpdated() {
        for (OnAppointmentEventListener onAppointmentEventListener : mOnAppointmentEventListeners) {
            onAppointmentEventListener.onAppointmentUpdated(mRunningAppointment);
        }
    }

    /**
     * The passed instance is not used; listeners receive mRunningAppointment instead.
     */
    @Override
    public void onRunningAppointmentUpdated(RunningAppointment runningAppointment) {
        notifyAppointmentUpdated();
    }

    /**
     * Update persistent notification with distance data
     */
    public void showNotification() {
        // Nothing is posted when no appointment runs, so a call after stop or cancel has no
        // effect.
        if(mRunningAppointment != null) {
            SamApplication app = SamApplication.getInstance();

            String notifyStr;
            boolean notifyWithLocation = false;
            if (mRunningAppointment.getLatLng() != null) {
                notifyWithLocation = true;
                notifyStr = String.format(app.getString(R.string.notification_calculated_distance),
                        DistanceFormatUtil.formatDist(mRunningAppointment.getDistance()));
            } else {
                notifyStr = app.getString(R.string.notification_no_location_found);
            }

            // Uses the same id, so a later post replaces this one. Without a location, coordinates of 0
            // are passed along with notifyWithLocation false.
            new NotificationController().addNotification(app,
                    NotificationController.DISTANCE_NOTIFICATION_ID,
                    notifyStr,
                    notifyWithLocation,
                    mRunningAppointment.getLatLng()!=null?mRunningAppointment.getLatLng().latitude:0,
                    mRunningAppointment.getLatLng()!=null?mRunningAppointment.getLatLng().longitude:0);
        }
    }

    /**
     * Static call on NotificationController, whereas showNotification posts through a new
     * instance.
     */
    private void removeDistanceNotification() {
        NotificationController.cancelNotification(SamApplication.getInstance(),
                NotificationController.DISTANCE_NOTIFICATION_ID);
    }

    /**
     * Start and update pass the RunningAppointment; stop and cancel pass nothing, because the
     * field is already null when they fire.
     */
    public interface OnAppointmentEventListener {
        void onAppointmentStarted(RunningAppointment runningAppointment);
        void onAppointmentStopped();
        void onAppointmentCanceled();
        void onAppointmentUpdated(RunningAppointment runningAppointment);
    }

    /**
     * A non-static inner class, so each exception holds a reference to the manager instance.
     */
    public class StartAppointmentException extends Exception {
        public StartAppointmentException(String detailMessage) {
            super(detailMessage);
        }
    }

    public class StopAppointmentException extends Exception {
        public StopAppointmentException(String detailMessage) {
            super(detailMessage);
        }
    }

    public class CancelAppointmentException extends Exception {
        public CancelAppointmentException(String detailMessage) {
            super(detailMessage);
        }
    }
}
