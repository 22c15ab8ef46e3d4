/*
 * Start screen for the master side. onAttach links the activity to the shared BluetoothData, and
 * onCreateView registers this view with setView, sets the background and loads a banner ad. Start
 * replaces the screen with a BluetoothGame built on the same BluetoothData. Back stops that data
 * first and returns to BluetoothStart.
 */
package com.obdadex.codenames;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BluetoothMasterStart extends Fragment {
    MainActivity activity;
    BluetoothData bluetoothData;

    BluetoothMasterStart(BluetoothData bluetoothData){
        this.bluetoothData = bluetoothData;
    }

    /**
     * Same activity link as in BluetoothGame. The cast throws ClassCastException for any host
     * other than MainActivity.
     */
    public void onAttach(Context context){
        super.onAttach(context);
        if(context instanceof Activity){
            this.activity = (MainActivity) getActivity();
            bluetoothData.activity = activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_master_start, container, false);

        bluetoothData.setView(view);

        View background = view.findViewById(R.id.background);
        background.setBackgroundResource(GlobalData.backgrounds[GlobalData.SELECTED_BACKGROUND]);

        Button start = view.findViewById(R.id.btn_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                // No flags are set here. BluetoothGame reads reconnected itself to decide whether
                // to deal new cards and send them.
                transaction.replace(R.id.fragment_container,new BluetoothGame(bluetoothData));
                transaction.commit();
            }
        });

        Button back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stopped before leaving, so BluetoothStart gets no live session from this screen.
                bluetoothData.stop();

                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container,new BluetoothStart());
                transaction.commit();
            }
        });

        AdView mAdView = view.findViewById(R.id.adView);

        // The request adds a test device id before it is built.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        mAdView.loadAd(adRequest);

        return view;
    }

}
