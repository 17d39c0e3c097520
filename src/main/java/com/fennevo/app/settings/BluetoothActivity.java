/*
 * Hosts the Bluetooth device selection fragment as a settings screen. It fills in the inherited
 * description text and action button once the fragment's view exists, and it saves the selected
 * devices when save is chosen. The base class drives the fragment lifecycle, and this class only
 * adds screen-specific text and the save step.
 */
package com.fennevo.app.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fennevo.app.R;
import com.fennevo.app.intro.IntroSelectBlueToothDeviceFragment;
import com.fennevo.app.intro.SettingFragmentInterface;

public class BluetoothActivity extends SettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_bluetooth_devices));
    }

    @Override
    SettingFragmentInterface getSettingFragment() {
        // The fragment is created lazily and kept in the inherited field. Later calls reuse it, so
        // the save step acts on the fragment that is on screen.
        if (mSettingFragmentInterface == null) {
            mSettingFragmentInterface = new IntroSelectBlueToothDeviceFragment();
        }
        return mSettingFragmentInterface;
    }

    @Override
    public void onIntroFragmentViewCreated(SettingFragmentInterface introFragment) {
        // The base handling runs first. The text set below then overrides whatever it puts in
        // these views.
        super.onIntroFragmentViewCreated(introFragment);
        if (introFragment != null) {
            // This runs only for the Bluetooth fragment. Each view is set only if it exists, and
            // checkBTStatus is then called on the fragment.
            if (introFragment instanceof IntroSelectBlueToothDeviceFragment) {
                if (tvSettingDescription != null) {
                    tvSettingDescription.setText(getString(R.string.text_bluetooth_settings));
                }

                if (btnAction != null) {
                    btnAction.setText(getString(R.string.text_scan_for_bluetooth_devices));
                }
                ((IntroSelectBlueToothDeviceFragment) introFragment).checkBTStatus();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Devices are saved and the screen closes only when the held fragment is the
                // Bluetooth one. Either way the save item is reported as handled.
                if (getSettingFragment() instanceof IntroSelectBlueToothDeviceFragment) {
                    ((IntroSelectBlueToothDeviceFragment) getSettingFragment()).saveSelectedDevices();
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
