/*
 * Builds one BluetoothData for the screen and shares it between both roles. The captains button
 * fills the list with bonded devices, registers a receiver for found devices and the end of
 * discovery, and starts discovery; tapping an entry connects to its address. The guessers button
 * passes the same BluetoothData on to the guessers' waiting screen. The back button unregisters
 * the receiver if it is registered, stops the link and returns to the start screen.
 */
package com.obdadex.codenames;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Start of the Bluetooth game: this device becomes the captains' device, which lists paired and
 * found devices and connects to the one tapped, or the guessers' device, which waits for it.
 */
public class BluetoothStart extends Fragment {

    /**
     * Set only when the fragment attaches to an Activity, and cast to MainActivity, so the host
     * must be a MainActivity.
     */
    private MainActivity activity;
    private BluetoothData bluetoothData;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_start, container, false);
        view.findViewById(R.id.background).setBackgroundResource(GlobalData.backgrounds[GlobalData.SELECTED_BACKGROUND]);

        // A new BluetoothData with a new WordsData is built each time the view is created; its
        // adapter must be assigned before the list below uses it.
        bluetoothData = new BluetoothData(activity, view, new WordsData());
        bluetoothData.discoveredDevicesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);

        ListView devices = view.findViewById(R.id.devices);
        devices.setAdapter(bluetoothData.discoveredDevicesAdapter);
        // Each entry is "name\naddress"; entries without an address (none found) are not devices.
        devices.setOnItemClickListener((parent, item, position, id) -> {
            String entry = bluetoothData.discoveredDevicesAdapter.getItem(position);
            // lastIndexOf keeps the address even if a name contains a newline; for
            // "Guessers\n00:11:22:33:44:55" split is 8 and the address is "00:11:22:33:44:55".
            int split = entry.lastIndexOf('\n');
            if (split >= 0) bluetoothData.connectToDevice(entry.substring(split + 1));
        });

        view.findViewById(R.id.captains).setOnClickListener(v -> {
            bluetoothData.IsMaster = true;
            // Clearing first keeps repeated taps from listing the bonded devices twice.
            bluetoothData.discoveredDevicesAdapter.clear();
            for (BluetoothDevice device : bluetoothData.bluetoothAdapter.getBondedDevices()) {
                bluetoothData.discoveredDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
            // The flag makes repeated taps register the receiver only once, and lets back
            // unregister it only when it is registered, since Android throws on unregistering a
            // receiver that is not registered.
            if (!bluetoothData.isRegistered) {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                activity.registerReceiver(bluetoothData.discoveryFinishReceiver, filter);
                bluetoothData.isRegistered = true;
            }
            // startDiscovery returns at once; devices found later arrive through the registered
            // receiver.
            bluetoothData.bluetoothAdapter.startDiscovery();
        });

        view.findViewById(R.id.guessers).setOnClickListener(v -> {
            bluetoothData.IsMaster = false;
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // The guessers' screen gets this same BluetoothData, so it keeps the object and role
            // set up here.
            transaction.replace(R.id.fragment_container, new BluetoothGuessers(bluetoothData));
            transaction.commit();
        });

        view.findViewById(R.id.back).setOnClickListener(v -> {
            if (bluetoothData.isRegistered) {
                activity.unregisterReceiver(bluetoothData.discoveryFinishReceiver);
                bluetoothData.isRegistered = false;
            }
            // Runs after the receiver is removed, so no discovery broadcast reaches a stopped
            // BluetoothData.
            bluetoothData.stop();
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, new StartFragment());
            transaction.commit();
        });

        return view;
    }
}
