/*
 * Edits the weekly tracking schedule. onCreate loads the saved days and the start and end times
 * from PreferenceEditor into a WeeklyToggleView and two TimeFieldViews. The save action writes all
 * three back, marks the schedule as set and closes the screen.
 */
package com.fennevo.app.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.util.PreferenceEditor;

/**
 * The days of the week and the hours within which tracking runs (see TrackingDates).
 */
public class TrackingDaysActivity extends AppCompatActivity {

    private WeeklyToggleView weeklyToggleView;
    private TimeFieldView tfvStartTime;
    private TimeFieldView tfvEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_tracking_days);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar may be absent, so the up arrow is only enabled when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.pref_tracking_days));

        weeklyToggleView = (WeeklyToggleView) findViewById(R.id.weeklyToggleView);
        tfvStartTime = (TimeFieldView) findViewById(R.id.tfvTrackingStartTime);
        tfvEndTime = (TimeFieldView) findViewById(R.id.tfvTrackingEndTime);

        // Each view is seeded from the stored preferences, so the screen opens on the last saved
        // schedule.
        PreferenceEditor editor = SamApplication.getInstance().getPreferenceEditor();
        weeklyToggleView.setTrackingDays(editor.loadTrackingDates());
        tfvStartTime.setTimeDescription(getString(R.string.tracking_days_start_time));
        tfvStartTime.setTime(editor.loadTrackingStartTime());
        tfvEndTime.setTimeDescription(getString(R.string.tracking_days_end_time));
        tfvEndTime.setTime(editor.loadTrackingEndTime());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                PreferenceEditor editor = SamApplication.getInstance().getPreferenceEditor();
                // The three values are written before saveIsTrackingDatesSet, so the flag is only
                // set once a full schedule has been stored.
                editor.saveTrackingDates(weeklyToggleView.saveCheckStates());
                editor.saveTrackingStartTime(tfvStartTime.getTime());
                editor.saveTrackingEndTime(tfvEndTime.getTime());
                editor.saveIsTrackingDatesSet();
                finish();
                return true;
            // Up leaves without writing anything, so edits made on this screen are dropped.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
