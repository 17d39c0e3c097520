/*
 * A compound view that inflates its own layout and shows an appointment address split across four
 * text fields. Each constructor calls init, so all four TextView fields are bound before any
 * setter runs. The setters only forward the given string to the matching TextView.
 */
package com.fennevo.app.appointment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennevo.app.R;

public class AppointmentAddressView extends LinearLayout {

    private TextView tvStreet;
    private TextView tvPostal;
    private TextView tvCountry;
    private TextView tvExtraInfo;

    public AppointmentAddressView(Context context) {
        super(context);
        init();
    }

    public AppointmentAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppointmentAddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AppointmentAddressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The attach flag is true, so the inflated children are added directly to this LinearLayout,
     * and the returned root is this view itself.
     */
    private void init() {
        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.view_appointment_address, this, true);
        tvStreet = (TextView) root.findViewById(R.id.tvStreetName);
        tvPostal = (TextView) root.findViewById(R.id.tvPostal);
        tvCountry = (TextView) root.findViewById(R.id.tvCountry);
        tvExtraInfo = (TextView) root.findViewById(R.id.tvExtraInfo);
    }

    public void setStreetName(String street){
        tvStreet.setText(street);
    }

    public void setPostal(String postal) {
        tvPostal.setText(postal);
    }

    public void setCountry(String country) {
        tvCountry.setText(country);
    }

    public void setExtraInfo(String extraInfo){
        tvExtraInfo.setText(extraInfo);
    }
}
