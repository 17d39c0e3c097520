package com.fennevo.app.intro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.adapter.CheckboxRowAdapter;
import com.fennevo.app.view.CheckboxRow;

import java.util.ArrayList;
import java.util.Set;

/**
 * Page for choosing the car kit: the paired Bluetooth devices by name, those saved checked.
 * BluetoothConnectionReceiver matches on the saved names. Saved each time the page leaves view.
 */
public class IntroSelectBlueToothDeviceFragment extends IntroFragment {

    private static final int REQUEST_ENABLE_BT = 1;

    private CheckboxRowAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_select_bluetooth_device, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mAdapter = new CheckboxRowAdapter(getContext(), R.layout.row_checkbox, new ArrayList<CheckboxRow>());
        ListView lvDevices = (ListView) view.findViewById(R.id.lvBluetoothDevices);
        lvDevices.setAdapter(mAdapter);
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckboxRow row = mAdapter.getItem(position);
                row.setChecked(!row.isChecked());
                mAdapter.notifyDataSetChanged();
            }
        });
        listPairedDevices();
        // Last, so the list exists when the host hears of the view (BluetoothActivity then checks
        // the Bluetooth state).
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Asks the user to switch Bluetooth on when it is off; the list is made again afterwards.
     */
    public void checkBTStatus() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && mAdapter != null) {
            listPairedDevices();
        }
    }

    /**
     * Rows already listed keep their checks; on the first listing the saved devices are checked.
     */
    private void listPairedDevices() {
        Set<String> checked = mAdapter.getCount() > 0 ? mAdapter.getCheckedRows()
                : SamApplication.getInstance().getPreferenceEditor().loadPairedDevices();
        mAdapter.clear();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                String name = device.getName();
                if (name != null) {
                    mAdapter.add(new CheckboxRow(name, checked.contains(name)));
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Before the view exists the stored devices are left unchanged.
     */
    public void saveSelectedDevices() {
        if (mAdapter != null) {
            SamApplication.getInstance().getPreferenceEditor().savePairedDevices(mAdapter.getCheckedRows());
        }
    }

    @Override
    public int getIntroTitle() {
        return R.string.intro_select_bluetooth_title;
    }

    @Override
    public int getContentDescription() {
        return R.string.intro_select_bluetooth_description;
    }

    @Override
    public boolean isAdditionalButtonVisible() {
        return true;
    }

    @Override
    public String getAdditionalButtonText() {
        return isAdded() ? getString(R.string.text_scan_for_bluetooth_devices) : "";
    }

    @Override
    public void onAdditionalButtonPressed() {
        if (mAdapter != null) {
            listPairedDevices();
        }
    }

    @Override
    public void onIntroFragmentBecameInvisible() {
        super.onIntroFragmentBecameInvisible();
        saveSelectedDevices();
    }
}
