/*
 * Shows an elapsed duration as two-digit hours, minutes and seconds, with each digit in its own
 * cell. initViews looks up the six cells once at construction, and displayTrackedTime then fills
 * them from a millisecond count.
 */
package com.fennevo.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennevo.app.R;

import java.util.concurrent.TimeUnit;

public class DashboardTrackedTimeView extends LinearLayout {

    private TextView tvHours1, tvHours2, tvMinutes1, tvMinutes2, tvSeconds1, tvSeconds2;

    public DashboardTrackedTimeView(Context context) {
        super(context);
        initViews();
    }

    public DashboardTrackedTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DashboardTrackedTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(21)
    public DashboardTrackedTimeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Called on initialisation to initialise all views
     */
    public void initViews() {
        // Each cell is an included layout whose inner number field holds the digit, so the lookup
        // goes through the cell id first.
        View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.view_dashboard_tracked_time, this, true);
        tvHours1 = inflatedView.findViewById(R.id.tvHours1).findViewById(R.id.tvNumberField);
        tvHours2 = inflatedView.findViewById(R.id.tvHours2).findViewById(R.id.tvNumberField);
        tvMinutes1 = inflatedView.findViewById(R.id.tvMinutes1).findViewById(R.id.tvNumberField);
        tvMinutes2 = inflatedView.findViewById(R.id.tvMinutes2).findViewById(R.id.tvNumberField);
        tvSeconds1 = inflatedView.findViewById(R.id.tvSeconds1).findViewById(R.id.tvNumberField);
        tvSeconds2 = inflatedView.findViewById(R.id.tvSeconds2).findViewById(R.id.tvNumberField);
    }

    public void displayTrackedTime(long milliseconds) {
        // Seconds left after whole minutes are removed, with any sub-second remainder dropped. For
        // example, 3,725,900 ms is 3725 s, minus 62 whole minutes (3720 s), which gives 5, shown
        // as "0" and "5".
        long secondsAfterHoursMinutes =
                TimeUnit.MILLISECONDS.toSeconds(milliseconds)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));
        tvSeconds1.setText(String.valueOf(secondsAfterHoursMinutes / 10));
        tvSeconds2.setText(String.valueOf(secondsAfterHoursMinutes % 10));

        // Minutes are worked out the same way past whole hours. In the example, 62 minutes minus
        // 60 gives 2, shown as "0" and "2".
        long minutesAfterHours =
                TimeUnit.MILLISECONDS.toMinutes(milliseconds)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds));
        tvMinutes1.setText(String.valueOf(minutesAfterHours / 10));
        tvMinutes2.setText(String.valueOf(minutesAfterHours % 10));

        // Hours do not wrap at a day. Past 99, hours / 10 has two or more digits, so 123 hours
        // shows "12" and "3" in the two cells.
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        tvHours1.setText(String.valueOf(hours / 10));
        tvHours2.setText(String.valueOf(hours % 10));
    }
}
