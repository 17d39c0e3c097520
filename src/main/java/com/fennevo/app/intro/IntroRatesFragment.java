/*
 * Intro page for the hourly rate and the call-out charge. Input filters bound each field, and the
 * current currency symbol from CurrencyManager labels both fields. When the host reports that the
 * page has left view, the field text is written to preferences as it stands.
 */
package com.fennevo.app.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fennevo.app.Constants;
import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.controllers.CurrencyManager;
import com.fennevo.app.util.InputFilterMinMax;
import com.fennevo.app.util.PreferenceEditor;

public class IntroRatesFragment extends IntroFragment {

    private EditText etHourlyRate;
    private EditText etChargePerDistanceUnit;

    public IntroRatesFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_set_hourly_rate, container, false);

        etHourlyRate = (EditText) rootView.findViewById(R.id.etHourlyRate);
        etChargePerDistanceUnit = (EditText) rootView.findViewById(R.id.etChargePerDistanceUnit);

        // Each field gets its own InputFilterMinMax, with a lower bound of 0 and its own maximum
        // and decimal constants.
        etHourlyRate.setFilters(new InputFilter[]{new InputFilterMinMax(0d, Constants.MAX_HOURLY_RATE_VALUE, Constants.MAX_HOURLY_RATE_VALUE_DECIMALS)});
        etChargePerDistanceUnit.setFilters(new InputFilter[]{new InputFilterMinMax(0d, Constants.MAX_CALL_OUT_CHARGE_VALUE, Constants.MAX_CALL_OUT_DECIMALS_VALUE)});

        TextView tvHour = (TextView) rootView.findViewById(R.id.tvCurrencySymbolHourlyRate);
        TextView tvCallout = (TextView) rootView.findViewById(R.id.tvCurrencySymbolCalloutCharge);

        // Both fields show the same symbol.
        String defaultCurrencySymbol = CurrencyManager.getInstance().getSymbol();

        tvHour.setText(defaultCurrencySymbol);
        tvCallout.setText(defaultCurrencySymbol);

        return rootView;
    }

    /**
     * Saves the raw text without parsing it, so an empty field is saved as an empty string. The
     * fields must already exist, which means onCreateView has run.
     */
    public void saveRates() {
        PreferenceEditor pEditor = SamApplication.getInstance().getPreferenceEditor();

        String hourly = etHourlyRate.getText().toString();
        String callout = etChargePerDistanceUnit.getText().toString();

        pEditor.saveHourlyRate(hourly);
        pEditor.saveChargePerDistanceUnit(callout);
    }

    @Override
    public int getIntroTitle() {
        return R.string.intro_hourly_rate_description;
    }

    @Override
    public int getContentDescription() {
        return R.string.intro_set_hourly_rate_description;
    }

    @Override
    public void onIntroFragmentBecameInvisible() {
        super.onIntroFragmentBecameInvisible();
        saveRates();
    }
}
