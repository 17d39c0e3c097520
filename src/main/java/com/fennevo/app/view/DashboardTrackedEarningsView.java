/*
 * Shows an earnings figure in whole units as five separate digit cells plus a currency symbol.
 * Every constructor inflates the layout and looks up the cells. displayEarningsToday then spreads
 * the rounded amount one character per cell, with tvDigit1 holding the least significant digit.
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

import java.util.Locale;

import timber.log.Timber;

public class DashboardTrackedEarningsView extends LinearLayout {

    private TextView tvDigit1, tvDigit2, tvDigit3, tvDigit4, tvDigit5;
    private TextView tvCurrencySymbol;

    public DashboardTrackedEarningsView(Context context) {
        super(context);
        initViews();
    }

    public DashboardTrackedEarningsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DashboardTrackedEarningsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(21)
    public DashboardTrackedEarningsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        View baseView = LayoutInflater.from(getContext()).inflate(R.layout.view_dashboard_tracked_earnings, this, true);
        // Each digit cell is an included layout, so the lookup finds the cell by its id and then
        // the shared number field inside it.
        tvDigit1 = baseView.findViewById(R.id.tvDigit1).findViewById(R.id.tvNumberField);
        tvDigit2 = baseView.findViewById(R.id.tvDigit2).findViewById(R.id.tvNumberField);
        tvDigit3 = baseView.findViewById(R.id.tvDigit3).findViewById(R.id.tvNumberField);
        tvDigit4 = baseView.findViewById(R.id.tvDigit4).findViewById(R.id.tvNumberField);
        tvDigit5 = baseView.findViewById(R.id.tvDigit5).findViewById(R.id.tvNumberField);
        // The currency symbol is looked up on this view directly, not inside a digit cell.
        tvCurrencySymbol = findViewById(R.id.tvCurrencySymbol);

    }

    /**
     * Rounds to whole units, so 12.5 becomes 13, then pads the decimal string to five digits. For
     * 123, tvDigit5 and tvDigit4 get "0", tvDigit3 "1", tvDigit2 "2" and tvDigit1 "3". Characters
     * after the fifth are not shown.
     */
    public void displayEarningsToday(double amountDouble) {
        // Locale.US fixes the digit characters to ASCII whatever the device locale. A negative
        // amount keeps its sign, so -5 becomes "-0005" and tvDigit5 shows "-".
        String amount = String.format(Locale.US, "%05d", Math.round(amountDouble));
        tvDigit1.setText(getCharAtIndex(4, amount));
        tvDigit2.setText(getCharAtIndex(3, amount));
        tvDigit3.setText(getCharAtIndex(2, amount));
        tvDigit4.setText(getCharAtIndex(1, amount));
        tvDigit5.setText(getCharAtIndex(0, amount));
    }

    public void setCurrencySymbol(String currencySymbol) {
        tvCurrencySymbol.setText(currencySymbol);
    }

    /**
     * Returns the character at index as a one-character string. An index past the end yields "0"
     * and is logged at debug level, so a short string shows leading zeros instead of throwing.
     */
    private String getCharAtIndex(int index, String s) {
        String c;
        try {
            c = String.valueOf(s.charAt(index));
        } catch (IndexOutOfBoundsException e) {
            Timber.d("getCharAtIndex: returning 0");
            c = "0";
        }
        return c;
    }
}
