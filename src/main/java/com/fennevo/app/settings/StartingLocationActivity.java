/*
 * Settings screen for choosing a starting location, built on SettingsActivity with the
 * start-location intro fragment. It relabels the action button to detect the location and hides
 * the description. A Save menu item stores the address through the fragment and closes the screen.
 */
package com.fennevo.app.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.fennevo.app.R;
import com.fennevo.app.intro.IntroStartLocationFragment;
import com.fennevo.app.intro.SettingFragmentInterface;

public class StartingLocationActivity extends SettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.title_starting_location));
    }

    @Override
    SettingFragmentInterface getSettingFragment() {
        // Created lazily so repeated calls return one instance; if onAttachFragment already
        // recorded a restored fragment, that one is returned.
        if (mSettingFragmentInterface == null) {
            mSettingFragmentInterface = new IntroStartLocationFragment();
        }
        return mSettingFragmentInterface;
    }

    @Override
    public void onIntroFragmentViewCreated(SettingFragmentInterface introFragment) {
        super.onIntroFragmentViewCreated(introFragment);
        // Runs after the base wiring, so it overrides the label and description the base set from
        // the fragment; a later invalidateAdditionalButton call restores the fragment's own label.
        if (introFragment != null && (introFragment instanceof IntroStartLocationFragment)) {
            if (tvSettingDescription != null) {
                tvSettingDescription.setText(getString(R.string.text_select_start_location_description));
                tvSettingDescription.setVisibility(View.GONE);
            }
            if (btnAction != null) {
                btnAction.setText(getString(R.string.text_detect_location));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.action_save:
                // The address is saved and the screen closed only for this fragment type; the item
                // still counts as handled either way.
                if (getSettingFragment() instanceof IntroStartLocationFragment) {
                    ((IntroStartLocationFragment) getSettingFragment()).saveAddress();
                    finish();
                }
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }
}
