/*
 * Listens for Bluetooth link connect and disconnect broadcasts and starts
 * BluetoothAppointmentService with an "extraEvent" extra of "connect" or "disconnect". It does so
 * only when the device's name is in the set of paired devices the user selected in default shared
 * preferences; every other broadcast action is ignored.
 */
package com.fennevo.app;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennevo.app.appointment.BluetoothAppointmentService;

import java.util.HashSet;
import java.util.Set;

public class BluetoothConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) ||
                BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {

            startService(context, intent);
        }
    }

    private void startService(Context context, Intent intent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The stored set holds device names, not addresses; with nothing selected the empty
        // default set is used, so no service is started.
        Set<String> devices = sharedPrefs.getStringSet(context.getString(R.string.preference_selected_paired_devices), new HashSet<String>());

        if (bluetoothDevice != null && devices.contains(bluetoothDevice.getName())) {
            Intent newIntentService = new Intent(context, BluetoothAppointmentService.class);
            newIntentService.putExtra("extraEvent", translateStatus(intent.getAction()));
            context.startService(newIntentService);
        }
    }

    /**
     * Maps an ACL action to the event word the service receives; any other non-null action gives
     * "no status", and a null action throws NullPointerException from the string switch.
     */
    public static String translateStatus(String action) {
        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                return "connect";
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                return "disconnect";
        }
        return "no status";
    }
}
