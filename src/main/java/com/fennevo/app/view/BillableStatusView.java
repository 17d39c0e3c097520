/*
 * Shows an appointment's billable state as one of three currency icons. The enum overload forwards
 * its ordinal to the int overload, which maps it to a drawable.
 */
package com.fennevo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fennevo.app.R;
import com.fennevo.app.model.Appointment;

public class BillableStatusView extends ImageView {

    public BillableStatusView(Context context) {
        super(context);
    }

    public BillableStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BillableStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBillableStatus(Appointment.BillableEnum billableStatus) {
        setBillableStatus(billableStatus.ordinal());
    }

    public void setBillableStatus(int billableStatus) {
        // Zero means no match, so an ordinal outside the three known states leaves the current
        // image in place instead of clearing it.
        int icon = 0;
        if (billableStatus == Appointment.BillableEnum.UNBILLABLE.ordinal()) {
            icon = R.drawable.ic_currency_strikethrough;
        } else if (billableStatus == Appointment.BillableEnum.BILLABLE.ordinal()) {
            icon = R.drawable.ic_currency_grey;
        } else if (billableStatus == Appointment.BillableEnum.BILLED.ordinal()) {
            icon = R.drawable.ic_currency_green;
        }
        if (icon != 0) {
            setImageResource(icon);
        }
    }
}
