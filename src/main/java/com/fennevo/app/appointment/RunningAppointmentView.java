package com.fennevo.app.appointment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennevo.app.R;

/**
 * A UI view representing a currently running appointment
 */
public class RunningAppointmentView extends RelativeLayout implements View.OnClickListener {

    private Chronometer chronoRunningAppointment;

    private TextView tvRunningAppointmentContact;

    private RelativeLayout rlRunningAppointmentWrapper;

    private OnRunningAppointmentViewClickListener mListener;

    private View fakeView;

    /**
     * The layout is inflated with attachToRoot set, so its views become children of this view.
     * Both the wrapper and the stop button route clicks to onClick.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.view_running_appointment, this, true);
        chronoRunningAppointment = (Chronometer) view.findViewById(R.id.chronoRunningAppointment);
        tvRunningAppointmentContact = (TextView) view.findViewById(R.id.tvRunningAppointmentContact);
        FloatingActionButton fabStopRunningAppointment = (FloatingActionButton) view.findViewById(R.id.fabStopRunningAppointment);
        rlRunningAppointmentWrapper = (RelativeLayout) view.findViewById(R.id.rlRunningAppointmentWrapper);

        rlRunningAppointmentWrapper.setOnClickListener(this);
        fabStopRunningAppointment.setOnClickListener(this);
    }

    /**
     * Every constructor calls init, so the child views exist whichever way the view is created.
     */
    public RunningAppointmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RunningAppointmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RunningAppointmentView(Context context) {
        super(context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RunningAppointmentView(Context context, AttributeSet attrs,
                                  int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Show an appointment which was started at the given time
     *
     * @param beginTime the wall clock time in milliseconds at which the appointment began
     * @param companyName the name of the company the appointment is for
     */
    public void startAppointment(long beginTime, String companyName) {
        // The wall-clock begin time is converted to an elapsed-realtime base for the chronometer.
        // For example, a start 60000 ms ago with elapsedRealtime at 200000 gives base 140000, and
        // the display shows 01:00.
        long elapsedTime = System.currentTimeMillis() - beginTime;
        startTimer(SystemClock.elapsedRealtime() - elapsedTime);
        // A null or empty name shows the "no client selected" text instead.
        if (companyName == null || companyName.isEmpty()) {
            companyName = getContext().getString(R.string.running_appointment_no_client_selected);
        }
        tvRunningAppointmentContact.setText(companyName);
        // The extra view is optional. It is visible only between startAppointment and
        // stopAppointment.
        if (fakeView != null) {
            fakeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stop an appointment
     */
    public void stopAppointment() {
        // The timer is frozen at its current value. The contact text is left unchanged.
        chronoRunningAppointment.stop();
        if (fakeView != null) {
            fakeView.setVisibility(View.GONE);
        }
    }

    private void startTimer(long base) {
        chronoRunningAppointment.setBase(base);
        chronoRunningAppointment.start();
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set.
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.rlRunningAppointmentWrapper:
                    mListener.onRunningAppointmentClicked(v);
                    break;
                case R.id.fabStopRunningAppointment:
                    mListener.onRunningAppointmentStopClicked(v);
                    break;
                default:
                    break;
            }
        }
    }

    public OnRunningAppointmentViewClickListener getOnRunningAppointmentViewClickListener() {
        return mListener;
    }

    /**
     * Set a listener which will be triggered when an element of this view is clicked
     *
     * @param listener the listener to add
     */
    public void setOnRunningAppointmentViewClickListener(OnRunningAppointmentViewClickListener listener) {
        // Only one listener is kept. Setting another one replaces it, and null turns click
        // forwarding off.
        this.mListener = listener;
    }

    /**
     * Set a View which will be shown when a running appointment is visible
     *
     * @param fakeView a View
     */
    public void setFakeView(View fakeView) {
        this.fakeView = fakeView;
    }

    /**
     * Callback methods for running appointment view clicks
     */
    public interface OnRunningAppointmentViewClickListener {
        void onRunningAppointmentClicked(View view);

        void onRunningAppointmentStopClicked(View view);
    }
}
