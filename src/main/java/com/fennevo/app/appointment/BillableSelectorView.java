/*
 * Three-button selector that records the billing state the user picked and highlights the chosen
 * button. init inflates the layout and wires all three buttons to one shared click listener. That
 * listener resets the previous button, tints the new one, stores the matching
 * Appointment.BillableEnum ordinal in status and notifies the optional listener. setSelectedIndex
 * goes through the same listener by simulating a click. getStatus returns 0 until something is
 * selected.
 */
package com.fennevo.app.appointment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fennevo.app.R;
import com.fennevo.app.model.Appointment;

public class BillableSelectorView extends LinearLayout {

    private Button btnUnbillable;
    private Button btnBillable;
    private Button btnBilled;
    /**
     * The currently highlighted button, or null before the first selection; the click listener
     * uses it to undo the previous highlight.
     */
    private Button selectedButton;

    /**
     * Ordinal of the chosen Appointment.BillableEnum constant, not an index into the buttons.
     */
    private int status;

    private OnBillableButtonClickListener mOnBillableButtonClickListener;

    public BillableSelectorView(Context context) {
        super(context);
        init();
    }

    public BillableSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public BillableSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public BillableSelectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Passing true attaches the inflated children to this LinearLayout, so findViewById below
        // finds the buttons. clickListener is already set here because field initializers run
        // before the constructor body calls init.
        LayoutInflater.from(getContext()).inflate(R.layout.view_billable_selector, this, true);
        btnUnbillable = (Button) findViewById(R.id.btnUnbillable);
        btnUnbillable.setOnClickListener(clickListener);
        btnBillable = (Button) findViewById(R.id.btnBillable);
        btnBillable.setOnClickListener(clickListener);
        btnBilled = (Button) findViewById(R.id.btnBilled);
        btnBilled.setOnClickListener(clickListener);
    }

    public int getStatus() {
        return status;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedButton != null) {
                // Undo the old highlight: grey text, plain background and an untinted top
                // drawable. Clicking the selected button again clears the same highlight and then
                // reapplies it.
                selectedButton.setTextColor(getContext().getResources().getColor(R.color.grey_line));
                selectedButton.getBackground().clearColorFilter();
                selectedButton.getCompoundDrawables()[1].clearColorFilter();
            }

            selectedButton = (Button) v;

            if (v.getId() == R.id.btnUnbillable) {
                status = Appointment.BillableEnum.UNBILLABLE.ordinal();
                v.getBackground().setColorFilter(getContext().getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);

            } else if (v.getId() == R.id.btnBillable) {
                status = Appointment.BillableEnum.BILLABLE.ordinal();
                v.getBackground().setColorFilter(getContext().getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);

            } else if (v.getId() == R.id.btnBilled) {
                status = Appointment.BillableEnum.BILLED.ordinal();
                v.getBackground().setColorFilter(getContext().getResources().getColor(R.color.green_text_color), PorterDuff.Mode.SRC_ATOP);
            }

            // Index 1 of getCompoundDrawables is the top drawable. mutate keeps the white tint
            // from spreading to other drawables that share its resource state.
            Drawable drawable = selectedButton.getCompoundDrawables()[1].mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            if (mOnBillableButtonClickListener != null) {
                mOnBillableButtonClickListener.onBillableButtonClicked();
            }
        }
    };

    /**
     * 0, 1 and 2 select Unbillable, Billable and Billed; any other value is ignored. callOnClick
     * runs clickListener, so the external listener fires too.
     */
    public void setSelectedIndex(int selectedIndex) {
        switch (selectedIndex) {
            case 0:
                btnUnbillable.callOnClick();
                break;
            case 1:
                btnBillable.callOnClick();
                break;
            case 2:
                btnBilled.callOnClick();
        }
    }

    public void setOnBillableButtonClickListener(OnBillableButtonClickListener onBillableButtonClickListener) {
        mOnBillableButtonClickListener = onBillableButtonClickListener;
    }

    public interface OnBillableButtonClickListener {
        void onBillableButtonClicked();
    }
}
