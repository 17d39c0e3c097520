/*
 * Compound view that lets the user either keep a formatted address or type city, postal code and
 * street, with two tab-like buttons choosing which container is visible. The visible container
 * decides what saveAddress writes to the default shared preferences: typed fields are stored under
 * their own keys and also joined into one address, while the formatted text replaces the address
 * and clears those keys. Callers fill the formatted part through switchToFormatted(street,
 * postalCode, city) or setAddress and call saveAddress when the form is confirmed.
 */
package com.fennevo.app.main.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennevo.app.R;

public class AddressView extends LinearLayout implements View.OnClickListener {

    private LinearLayout llAddressViewContainer;
    private LinearLayout llFormattedAddressContainer;
    private Button btnUseDefaultAddress;
    private Button btnChangeAddress;
    private TextView tvFormattedAddress;
    private TextView tvFormattedPostalCodeCity;
    private EditText etAddressCity;
    private EditText etAddressPostal;
    private EditText etAddressStreet;

    public AddressView(Context context) {
        super(context);
        init();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AddressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from every constructor. Inflating with attachToRoot true makes the layout children of
     * this view and returns this view, so view.findViewById and plain findViewById search the same
     * tree.
     */
    private void init() {

        View view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.view_intro_location_address, this, true);

        etAddressPostal = (EditText) view.findViewById(R.id.etAddressPostal);
        etAddressCity = (EditText) view.findViewById(R.id.etAddressCity);
        etAddressStreet = (EditText) view.findViewById(R.id.etAddressStreet);
        llAddressViewContainer = (LinearLayout) view.findViewById(R.id.llAddressViewContainer);

        tvFormattedAddress = (TextView) view.findViewById(R.id.tvFormattedAddress);
        tvFormattedPostalCodeCity = (TextView) view.findViewById(R.id.tvFormattedPostalCodeCity);

        llFormattedAddressContainer = (LinearLayout) findViewById(R.id.llFormattedAddressContainer);
        btnUseDefaultAddress = (Button) findViewById(R.id.btnUseDefaultAddress);
        btnUseDefaultAddress.setOnClickListener(this);
        btnChangeAddress = (Button) findViewById(R.id.btnChangeAddress);
        btnChangeAddress.setOnClickListener(this);
    }

    public void saveAddress() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // User has entered his address themselves
        if (llAddressViewContainer.getVisibility() == View.VISIBLE) {
            editor.putString(getContext().getString(R.string.preference_key_address_city),
                    etAddressCity.getText().toString());
            editor.putString(getContext().getString(R.string.preference_key_address_postal),
                    etAddressPostal.getText().toString());
            editor.putString(getContext().getString(R.string.preference_key_address_street),
                    etAddressStreet.getText().toString());

            // Joined as city, postal code, street; e.g. "Berlin", "10115", "Main St" gives
            // "Berlin, 10115, Main St".
            String addressValue = etAddressCity.getText().toString() + ", "
                    + etAddressPostal.getText().toString() + ", "
                    + etAddressStreet.getText().toString();


            editor.putString(getContext().getString(R.string.preference_key_address), addressValue);
            // User switches to Default Address from the Current Address
        } else if (tvFormattedAddress.getVisibility() == View.VISIBLE) {

            String address = tvFormattedAddress.getText().toString();
            // The postal code line is appended only when it has text, so after setAddress, which
            // blanks it, the address text is stored alone.
            if(!tvFormattedPostalCodeCity.getText().toString().isEmpty()) {
                address += " " + tvFormattedPostalCodeCity.getText().toString();
            }
            editor.putString(getContext().getString(R.string.preference_key_address), address);

            // Clear custom address values
            editor.putString(getContext().getString(R.string.preference_key_address_city), null);
            editor.putString(getContext().getString(R.string.preference_key_address_postal), null);
            editor.putString(getContext().getString(R.string.preference_key_address_street), null);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public void switchToInput() {
        toggleAddressContainer(llAddressViewContainer.getId());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void switchToFormatted() {
        toggleAddressContainer(llFormattedAddressContainer.getId());
    }

    public void switchToFormatted(String street, String postalCode, String city) {

        switchToFormatted();

        // E.g. "10115" and "Berlin" give "10115 Berlin" on the second line, under the street.
        String postalCodeCity = postalCode + " " + city;

        tvFormattedAddress.setText(street);
        tvFormattedPostalCodeCity.setText(postalCodeCity);
    }

    @Override
    public void onClick(View view) {

        int buttonPressed = view.getId();

        // Only the two tab buttons are wired to this listener; other ids fall through and do
        // nothing.
        switch (buttonPressed) {
            case R.id.btnUseDefaultAddress:
                toggleAddressContainer(llFormattedAddressContainer.getId());
                break;
            case R.id.btnChangeAddress:
                toggleAddressContainer(llAddressViewContainer.getId());
                break;
        }
    }

    /**
     * Takes a container id, so switchToInput, switchToFormatted and both buttons go through one
     * path; any other id leaves the view unchanged.
     */
    private void toggleAddressContainer(int showViewId) {

        switch (showViewId) {

            case R.id.llAddressViewContainer:
                toggleTabButtons(btnChangeAddress, btnUseDefaultAddress);
                llFormattedAddressContainer.setVisibility(View.GONE);
                llAddressViewContainer.setVisibility(View.VISIBLE);
                break;

            case R.id.llFormattedAddressContainer:
                toggleTabButtons(btnUseDefaultAddress, btnChangeAddress);
                llFormattedAddressContainer.setVisibility(View.VISIBLE);
                llAddressViewContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The active button gets white text on the active tab background, and the other gets grey text
     * on the plain tab background.
     */
    private void toggleTabButtons(Button activeButton, Button inactiveButton) {

        activeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        activeButton.setBackgroundResource(R.drawable.btn_tab_active);
        inactiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey_disabled));
        inactiveButton.setBackgroundResource(R.drawable.btn_tab);
    }

    /**
     * Does not switch containers; it only fills the formatted text and blanks the postal code
     * line, so saveAddress stores this text alone if the formatted container is showing.
     */
    public void setAddress(String address) {
        tvFormattedAddress.setText(address);
        tvFormattedPostalCodeCity.setText("");
    }
}
