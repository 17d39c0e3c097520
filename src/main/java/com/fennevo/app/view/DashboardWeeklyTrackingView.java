/*
 * Shows one row of a weekly summary. The row layout holds five text fields, and each setter writes
 * its text unchanged, except the profit percentage, which is coloured by sign and formatted
 * through a string resource. disableProfitPercentage hides that one field.
 */
package com.fennevo.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennevo.app.R;

public class DashboardWeeklyTrackingView extends LinearLayout {

    /**
     * These fields are null until initViews runs. All four constructors call it, so the setters
     * are usable right after construction.
     */
    private TextView tvRowWeekDescription;
    private TextView tvRowWeekInterval;
    private TextView tvRowWeekTrackedTime;
    private TextView tvRowWeekTrackedEarnings;
    private TextView tvRowWeekProfitPercentage;

    public DashboardWeeklyTrackingView(Context context) {
        super(context);
        initViews();
    }

    public DashboardWeeklyTrackingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DashboardWeeklyTrackingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(21)
    public DashboardWeeklyTrackingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Inflating with attachToRoot set to true adds the row's views under this LinearLayout. The
     * returned view is therefore this view itself, and the lookups search its new children.
     */
    private void initViews() {
        View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.view_dashboard_week_row, this, true);

        tvRowWeekDescription = inflatedView.findViewById(R.id.tvRowWeekDescription);
        tvRowWeekInterval = inflatedView.findViewById(R.id.tvRowWeekInterval);
        tvRowWeekTrackedTime = inflatedView.findViewById(R.id.tvRowWeekTrackedTime);
        tvRowWeekTrackedEarnings = inflatedView.findViewById(R.id.tvRowWeekTrackedEarnings);
        tvRowWeekProfitPercentage = inflatedView.findViewById(R.id.tvRowWeekProfitPercentage);
    }

    public void setTvRowWeekDescription(String description) {
        tvRowWeekDescription.setText(description);
    }

    public void setTvRowWeekInterval(String interval) {
        tvRowWeekInterval.setText(interval);
    }

    public void setTvRowWeekTrackedTime(String trackedTime) {
        tvRowWeekTrackedTime.setText(trackedTime);
    }

    public void setTvRowWeekTrackedEarnings(String trackedEarnings) {
        tvRowWeekTrackedEarnings.setText(trackedEarnings);
    }

    /**
     * A minus sign anywhere in the text marks a loss. The text turns red and every "-" is removed
     * before formatting, so "-12.5" is shown as "12.5" in red; any other value is shown green. The
     * percentage string resource must take the value through a single string placeholder.
     */
    public void setTvRowWeekProfitPercentage(String profitPercentage) {
        // profitPercentage must not be null, because contains is called on it directly.
        if (profitPercentage.contains("-")) {
            tvRowWeekProfitPercentage.setTextColor(Color.RED);
            profitPercentage = profitPercentage.replace("-", "");
        } else {
            // The colour is set on both branches, so a row that showed a loss before is not left
            // red when a later value is positive.
            tvRowWeekProfitPercentage.setTextColor(ContextCompat.getColor(getContext(), R.color.green_text_color));
        }

        tvRowWeekProfitPercentage.setText(String.format(getContext().getString(R.string.percentage), profitPercentage));
    }

    public void disableProfitPercentage() {
        // INVISIBLE, unlike GONE, keeps the field's layout space, so the other fields in this row
        // do not shift.
        tvRowWeekProfitPercentage.setVisibility(INVISIBLE);
    }
}
