/*
 * Shows the app's preference screen from XML and keeps every entry's summary line in step with the
 * stored values. It also limits input on the two money fields and opens a rounding dialog for the
 * rounding entry. initSummary walks the preference tree recursively: leaf entries go to
 * updatePrefSummary, and groups with no children go to updatePrefGroupSummary, which reads its
 * values from PreferenceEditor. The change listener is registered in onResume and removed in
 * onPause, so edits refresh summaries only while the screen is active. onResume also rebuilds all
 * summaries to pick up changes made while it was paused.
 */
package com.fennevo.app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.Constants;
import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.controllers.CurrencyManager;
import com.fennevo.app.controllers.DistanceManager;
import com.fennevo.app.model.TrackingDates;
import com.fennevo.app.util.DistanceFormatUtil;
import com.fennevo.app.util.InputFilterMinMax;
import com.fennevo.app.util.NumberRoundingUtil;
import com.fennevo.app.util.PreferenceEditor;
import com.fennevo.app.util.TimeFormattingUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host's title is set each time the view is created, so it is restored when returning
        // to this fragment.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.title_settings);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_preferences);

        // Null check lets the XML omit this entry without breaking creation.
        Preference roundingHoursPreference = findPreference(getString(R.string.pref_key_rounding_hours));
        if (roundingHoursPreference != null) {
            roundingHoursPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    TimeRoundingSettingDialogFragment fragment = TimeRoundingSettingDialogFragment.newInstance();
                    // The dialog is a support DialogFragment, so it needs the support fragment
                    // manager, which is why the host is cast to AppCompatActivity.
                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    fragment.show(activity.getSupportFragmentManager(), TimeRoundingSettingDialogFragment.TAG);
                    return true;
                }
            });
        }

        EditTextPreference hourlyRatePreference = (EditTextPreference) findPreference(getString(R.string.pref_key_hourly_rate_value));
        // Typed values are held between 0 and the configured maximum, with the configured number
        // of decimals.
        hourlyRatePreference.getEditText().setFilters(new InputFilter[]{new InputFilterMinMax(0.0, Constants.MAX_HOURLY_RATE_VALUE, Constants.MAX_HOURLY_RATE_VALUE_DECIMALS)});

        EditTextPreference callOutChargePreference = (EditTextPreference) findPreference(getString(R.string.pref_key_call_out_charge));
        callOutChargePreference.getEditText().setFilters(new InputFilter[]{new InputFilterMinMax(0.0, Constants.MAX_CALL_OUT_CHARGE_VALUE, Constants.MAX_CALL_OUT_DECIMALS_VALUE)});

        // Fills the summaries before the screen is first shown, since onResume comes later.
        initSummary(getPreferenceScreen());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up values changed while the listener was unregistered, such as those edited on
        // other screens.
        initSummary(getPreferenceScreen());
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void initSummary(Preference p) {
        // A group with children is descended into; a childless group stands for an entry whose
        // summary is built from stored data instead.
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            int preferenceCount = pGrp.getPreferenceCount();
            if (preferenceCount == 0) {
                updatePrefGroupSummary(pGrp);
            } else {
                for (int i = 0; i < preferenceCount; i++) {
                    initSummary(pGrp.getPreference(i));
                }
            }
        } else {
            updatePrefSummary(p);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The cached currency or distance unit is cleared so that the symbol and unit read below
        // reflect the new choice.
        if (key.equals(getString(R.string.pref_key_currency_unit))) {
            CurrencyManager.getInstance().invalidate();
        } else if (key.equals(getString(R.string.pref_key_distance_unit))) {
            DistanceManager.getInstance().invalidate();
        }
        // Rebuilds every summary, not only the changed key, because money summaries and the
        // call-out title depend on the currency and distance settings.
        initSummary(getPreferenceScreen());
    }

    private void updatePrefSummary(Preference pref) {
        /*
         * Sets preference summaries
         */
        String key = pref.getKey();
        if (pref instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference) pref;
            String summary = etp.getText();
            if (key.equals(getString(R.string.pref_key_call_out_charge)) ||
                    key.equals(getString(R.string.pref_key_hourly_rate_value))) {
                // For example, symbol "€" and stored text "45" give the summary "€ 45".
                summary = CurrencyManager.getInstance().getSymbol() + " " + summary;

                if (key.equals(getString(R.string.pref_key_call_out_charge))) {
                    // The title embeds the distance unit, so it changes with the distance setting;
                    // the dialog title is kept the same.
                    String title = String.format(
                            getString(R.string.pref_rates_call_out_charge),
                            DistanceFormatUtil.getSingleDistanceUnit()
                    );

                    etp.setTitle(title);
                    etp.setDialogTitle(title);
                }
            }
            pref.setSummary(summary);
        } else if (pref instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) pref;
            // getEntry shows the human-readable label of the chosen item rather than its stored
            // value.
            pref.setSummary(listPreference.getEntry());
        } else if (key.equals(getString(R.string.pref_key_rounding_hours))) {
            PreferenceEditor editor = SamApplication.getInstance().getPreferenceEditor();
            pref.setSummary(NumberRoundingUtil.getRoundingString(getActivity(), editor.loadRoundingMode(), editor.loadRoundingToMinutes()));
        }
    }

    private void updatePrefGroupSummary(PreferenceGroup prefGroup) {
        /*
         * Sets preference group summaries
         */
        String key = prefGroup.getKey();
        // Groups with other keys get an empty summary, which overwrites any summary set in XML.
        String summary = "";

        PreferenceEditor editor = SamApplication.getInstance().getPreferenceEditor();
        if (key.equals(getString(R.string.preference_selected_paired_devices))) {
            Set<String> devices = editor.loadPairedDevices();
            summary = TextUtils.join(", ", devices);
        } else if (key.equals(getString(R.string.pref_key_selected_agenda_account))) {
            summary = editor.loadSelectedCalendar();
        } else if (key.equals(getString(R.string.preference_key_address))) {
            summary = editor.loadStartingLocation();
        } else if (key.equals(getString(R.string.pref_key_tracking_days))) {
            // "E" gives the short weekday name in the device locale, such as "Mon".
            SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.getDefault());
            List<String> activeDays = TrackingDates.getActiveTrackingDaysFormatted(SamApplication.getInstance(), dayFormat);

            // With no active days, the start and end times are left out and a fixed message is
            // shown instead.
            if (activeDays.isEmpty()) {
                summary = getString(R.string.text_no_tracking_days_set);
            } else {
                String activeDayString = TextUtils.join(", ", activeDays);
                String startTime = TimeFormattingUtil.formatTimeNotation(getActivity(), editor.loadTrackingStartTime());
                String endTime = TimeFormattingUtil.formatTimeNotation(getActivity(), editor.loadTrackingEndTime());

                // Fills the three placeholders in order: day list, start time, end time.
                summary = String.format(getString(R.string.text_track_days_from_till), activeDayString, startTime, endTime);
            }
        }
        prefGroup.setSummary(summary);
    }
}
