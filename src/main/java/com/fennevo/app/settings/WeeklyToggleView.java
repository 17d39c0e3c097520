/*
 * Shows seven day toggles, one per weekday, inflated from a layout into this LinearLayout, and
 * moves their checked states to and from a map keyed "key_monday" through "key_sunday". Every
 * constructor ends in init, so the toggle fields are set before any other method can run.
 * setTrackingDays writes a map into the toggles. saveCheckStates reads them back into a new map
 * with the same seven keys, so the output of one can be fed to the other.
 */
package com.fennevo.app.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.fennevo.app.R;

import java.util.HashMap;

public class WeeklyToggleView extends LinearLayout {

    private ToggleButton toggleMonday;
    private ToggleButton toggleTuesday;
    private ToggleButton toggleWednesday;
    private ToggleButton toggleThursday;
    private ToggleButton toggleFriday;
    private ToggleButton toggleSaturday;
    private ToggleButton toggleSunday;

    public WeeklyToggleView(Context context) {
        super(context);
        init();
    }

    public WeeklyToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeeklyToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public WeeklyToggleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this view and
     * findViewById can resolve the seven toggles right after. A layout lacking one of these ids
     * leaves that field null.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_weekly_toggle, this, true);
        this.toggleMonday =(ToggleButton) findViewById(R.id.toggleMonday);
        this.toggleTuesday = (ToggleButton) findViewById(R.id.toggleTuesday);
        this.toggleWednesday = (ToggleButton) findViewById(R.id.toggleWednesday);
        this.toggleThursday = (ToggleButton) findViewById(R.id.toggleThursday);
        this.toggleFriday = (ToggleButton) findViewById(R.id.toggleFriday);
        this.toggleSaturday = (ToggleButton) findViewById(R.id.toggleSaturday);
        this.toggleSunday = (ToggleButton) findViewById(R.id.toggleSunday);
    }

     /**
      * Each of the seven keys must be present with a non-null value. The Boolean is unboxed for
      * setChecked, so a missing key throws NullPointerException. Extra keys are ignored.
      */
     public void setTrackingDays(HashMap<String, Boolean> trackingDays) {
        this.toggleMonday.setChecked(trackingDays.get("key_monday"));
        this.toggleTuesday.setChecked(trackingDays.get("key_tuesday"));
        this.toggleWednesday.setChecked(trackingDays.get("key_wednesday"));
        this.toggleThursday.setChecked(trackingDays.get("key_thursday"));
        this.toggleFriday.setChecked(trackingDays.get("key_friday"));
        this.toggleSaturday.setChecked(trackingDays.get("key_saturday"));
        this.toggleSunday.setChecked(trackingDays.get("key_sunday"));
    }

    /**
     * Builds a fresh map on each call with all seven keys present, which is the shape
     * setTrackingDays expects.
     */
    public HashMap<String, Boolean> saveCheckStates() {
        HashMap<String, Boolean> checkedStates = new HashMap<>();
        checkedStates.put("key_monday", this.toggleMonday.isChecked());
        checkedStates.put("key_tuesday",this.toggleTuesday.isChecked());
        checkedStates.put("key_wednesday", this.toggleWednesday.isChecked());
        checkedStates.put("key_thursday", this.toggleThursday.isChecked());
        checkedStates.put("key_friday", this.toggleFriday.isChecked());
        checkedStates.put("key_saturday", this.toggleSaturday.isChecked());
        checkedStates.put("key_sunday", this.toggleSunday.isChecked());
        return checkedStates;
    }

}
