/*
 * Hosts the calendar-selection fragment as a settings screen. Its save menu item stores the chosen
 * account and calendar, then closes the activity.
 */
package com.fennevo.app.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fennevo.app.R;
import com.fennevo.app.intro.IntroSelectCalendarFragment;
import com.fennevo.app.intro.SettingFragmentInterface;

public class ActiveCalendarActivity extends SettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_calendar_sync));
    }

    @Override
    SettingFragmentInterface getSettingFragment() {
        // The fragment is created lazily and kept in the inherited field, so every call, including
        // the repeated calls in onOptionsItemSelected, returns the same instance.
        if (mSettingFragmentInterface == null) {
            mSettingFragmentInterface = new IntroSelectCalendarFragment();
        }
        return mSettingFragmentInterface;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // The account is saved before the calendar. If the held fragment is another type,
                // nothing is saved and the activity stays open, yet the item still counts as
                // handled.
                if (getSettingFragment() instanceof IntroSelectCalendarFragment) {
                    ((IntroSelectCalendarFragment) getSettingFragment()).saveSelectedAccount();
                    ((IntroSelectCalendarFragment) getSettingFragment()).saveSelectedCalendar();
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }
}
