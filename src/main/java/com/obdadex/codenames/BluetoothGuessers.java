/*
 * Waiting screen for the guesser side before a game starts. It sets the background and loads a
 * banner ad. Visibility asks the system to make the device discoverable for 200 seconds. Back
 * stops the shared BluetoothData and returns to BluetoothStart. onAttach passes the activity to
 * BluetoothData, and onCreateView passes it this view.
 */
package com.obdadex.codenames;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BluetoothGuessers extends Fragment {

    MainActivity activity;
    BluetoothData bluetoothData;

    BluetoothGuessers(BluetoothData bluetoothData){
        this.bluetoothData = bluetoothData;
    }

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
        View view = inflater.inflate(R.layout.fragment_bluetooth_guessers, container, false);

        // Stored on the field directly, not through setView as the other two fragments do.
        bluetoothData.view = view;

        View background = view.findViewById(R.id.background);
        background.setBackgroundResource(GlobalData.backgrounds[GlobalData.SELECTED_BACKGROUND]);

        Button back = view.findViewById(R.id.back);
        back.setOnClickListener(v -> {
            // The shared data is stopped before BluetoothStart replaces this screen.
            bluetoothData.stop();
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container,new BluetoothStart());
            transaction.commit();
        });

        Button makeVisible = view.findViewById(R.id.visibility);
        makeVisible.setOnClickListener(v -> {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // The system shows its own prompt; the duration extra is in seconds.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 200);

            startActivity(discoverableIntent);
        });


        AdView mAdView = view.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);


        return view;
    }

}
