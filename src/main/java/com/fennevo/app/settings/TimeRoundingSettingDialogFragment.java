/*
 * Dialog for choosing how tracked time is rounded: a spinner of four rounding modes plus a minutes
 * field capped at one day. Both values are loaded from and saved to PreferenceEditor.
 * onViewCreated wires the views and fills the adapter. initFields then selects the stored mode and
 * minutes, and updateFields hides the minutes input for "no rounding". Save writes both values and
 * dismisses; Close only dismisses. It also implements SettingFragmentInterface with fixed "no
 * extra button" answers and returns itself as the fragment.
 */
package com.fennevo.app.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.intro.SettingFragmentInterface;
import com.fennevo.app.model.RoundingMode;
import com.fennevo.app.util.InputFilterMinMax;
import com.fennevo.app.util.PreferenceEditor;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TimeRoundingSettingDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener, SettingFragmentInterface, View.OnClickListener {
    public static final String TAG = "TimeRoundingSettingDialogFragment";

    /**
     * 24 × 60 = 1440 minutes, one full day.
     */
    private static final int MAX_ROUNDING_MINUTES = 24 * 60;

    private Spinner spRoundingOptions;
    private EditText etRoundingTime;
    private TextView tvRoundingTime;
    private TextView tvRoundingTimeMinutes;
    private ArrayAdapter<RoundingMode> mAdapter;

    public static TimeRoundingSettingDialogFragment newInstance() {
        TimeRoundingSettingDialogFragment fragment = new TimeRoundingSettingDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_rounding_setting_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etRoundingTime = (EditText) view.findViewById(R.id.etRoundingTime);
        spRoundingOptions = (Spinner) view.findViewById(R.id.spRoundingOptions);
        tvRoundingTime = (TextView) view.findViewById(R.id.tvRoundingTime);
        tvRoundingTimeMinutes = (TextView) view.findViewById(R.id.tvRoundingTimeMinutes);
        Button btnSave = (Button) view.findViewById(R.id.btnSave);
        Button btnClose = (Button) view.findViewById(R.id.btnClose);

        // Typed minutes are held between 0 and 1440.
        etRoundingTime.setFilters(new InputFilter[]{new InputFilterMinMax(0.0, MAX_ROUNDING_MINUTES)});

        mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, getRoundingModeList());
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spRoundingOptions.setOnItemSelectedListener(this);
        // updateFields is also called directly at the end of onViewCreated, so visibility is right
        // before any selection callback arrives.
        spRoundingOptions.setAdapter(mAdapter);

        btnSave.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        initFields();
        updateFields();
    }

    private List<RoundingMode> getRoundingModeList() {
        List<RoundingMode> roundingModes = new ArrayList<>();

        // The list order only sets spinner positions; initFields matches by mode value, not index,
        // so reordering is harmless.
        roundingModes.add(new RoundingMode(getContext(), PreferenceEditor.ROUNDING_MODE_NONE, R.string.no_rounding));
        roundingModes.add(new RoundingMode(getContext(), PreferenceEditor.ROUNDING_MODE_UP, R.string.round_up));
        roundingModes.add(new RoundingMode(getContext(), PreferenceEditor.ROUNDING_MODE_DOWN, R.string.round_down));
        roundingModes.add(new RoundingMode(getContext(), PreferenceEditor.ROUNDING_MODE_NEAREST, R.string.round_nearest));

        return roundingModes;
    }

    private void initFields() {
        PreferenceEditor prefs = SamApplication.getInstance().getPreferenceEditor();

        int activeRoundingMode = prefs.loadRoundingMode();

        // Searches by mode; if no item matches the stored mode, the spinner keeps its current
        // selection.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            RoundingMode roundingMode = mAdapter.getItem(i);
            if (roundingMode.getMode() == activeRoundingMode) {
                spRoundingOptions.setSelection(i);
                break;
            }
        }
        // The minutes are filled in even while hidden, so switching modes keeps the stored value.
        etRoundingTime.setText(String.valueOf(prefs.loadRoundingToMinutes()));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateFields();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        updateFields();
    }

    private void updateFields() {
        boolean enabled = false;

        // Guards the adapter lookup when nothing is selected; the inputs are then hidden.
        if (spRoundingOptions.getSelectedItemPosition() != Spinner.INVALID_POSITION) {
            RoundingMode selectedItem = mAdapter.getItem(spRoundingOptions.getSelectedItemPosition());
            // With no rounding the minutes input is hidden.
            enabled = (selectedItem.getMode() != PreferenceEditor.ROUNDING_MODE_NONE);
        }

        int visibility = enabled ? View.VISIBLE : View.GONE;

        etRoundingTime.setVisibility(visibility);
        tvRoundingTime.setVisibility(visibility);
        tvRoundingTimeMinutes.setVisibility(visibility);
    }

    public void saveRounding() {
        PreferenceEditor prefs = SamApplication.getInstance().getPreferenceEditor();

        // The mode is saved only when an item is selected; the minutes are saved separately, even
        // in "no rounding" mode where the field is hidden.
        if (spRoundingOptions.getSelectedItemPosition() != Spinner.INVALID_POSITION) {
            RoundingMode selectedItem = mAdapter.getItem(spRoundingOptions.getSelectedItemPosition());
            prefs.saveRoundingMode(selectedItem.getMode());
        }

        try {
            // An empty field, for example, throws NumberFormatException; it is logged and the
            // previous minutes stay stored while the mode is still saved.
            prefs.saveRoundingToMinutes(Integer.parseInt(etRoundingTime.getText().toString()));
        } catch (NumberFormatException nfe) {
            Timber.e(nfe, nfe.getMessage());
        }
    }

    @Override
    public String getAdditionalButtonText() {
        return null;
    }

    @Override
    public boolean isAdditionalButtonVisible() {
        return false;
    }

    @Override
    public void onAdditionalButtonPressed() {

    }

    @Override
    public int getIntroTitle() {
        return 0;
    }

    @Override
    public int getContentDescription() {
        return 0;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onClick(View view) {
        // Every other click, the Close button included, only dismisses without saving.
        if (view.getId() == R.id.btnSave) {
            saveRounding();
        }
        dismiss();
    }
}
