/*
 * Entry screen for online play, which either hosts a new game or joins one by code. Each time the
 * view is built, a new FirebaseConnection is made. With no signed-in user, the screen goes back to
 * StartFragment; otherwise start() runs. The buttons check the player name and game code, save the
 * name, and hand off to newGame or joinGame. Back and logout close the connection before going
 * back.
 */
package com.obdadex.codenames;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import static com.obdadex.codenames.DuplicateCode.*;
import static com.obdadex.codenames.GlobalData.*;

public class FirebaseStart extends Fragment {

    FirebaseConnection firebaseConnection;
    private MainActivity activity;
    private EditText nameInput;
    private EditText gameName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            activity = (MainActivity) getActivity();
            if (firebaseConnection != null) {
                firebaseConnection.setActivity(activity);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_online_start, container,
                false);
        // A new connection is made on every view build; onAttach has already run, so the activity
        // is passed to it here.
        firebaseConnection = new FirebaseConnection();
        View background = v.findViewById(R.id.background);
        background.setBackgroundResource(backgrounds[SELECTED_BACKGROUND]);
        if(activity!=null){
            firebaseConnection.setActivity(activity);
        }
        // With no signed-in user, the screen goes straight back to StartFragment and start() is
        // not called.
        if(firebaseConnection.firebaseUser == null) {
            goToStart();
        }
        else{
            firebaseConnection.start();
        }

        Button startGame = v.findViewById(R.id.start);
        Button joinGame = v.findViewById(R.id.joinGame);
        Button back = v.findViewById(R.id.back);
        Button logout = v.findViewById(R.id.logout);
        nameInput = v.findViewById(R.id.nameInput);
        gameName = v.findViewById(R.id.gameNameInput);
        nameInput.setText(USER_NAME);

        joinGame.setOnClickListener( view -> {
            String name = nameInput.getText().toString();
            String gameNameVal = gameName.getText().toString();
            // Both fields must be non-empty, and the name must be shorter than 10 characters, so 9
            // is the longest allowed.
            if (name.equals("") || gameNameVal.equals("")){
                showToast(activity.getString(R.string.setNames), activity);
            }
            else if(name.length() >= 10){
                showToast(activity.getString(R.string.tooLong), activity);
            }
            else{
                if (activity!=null) {
                    // The name is saved to storage only when an activity is attached, but always
                    // to the global USER_NAME.
                    GlobalData.saveData(activity, GlobalData.USER_NAME_PLACE, name);
                }
                USER_NAME = name;
                // The code must be exactly 5 characters and is lower-cased, so "AbCdE" joins as
                // "abcde".
                if(gameNameVal.length() == 5){
                    firebaseConnection.joinGame(USER_NAME, gameNameVal.toLowerCase());
                }
                else {
                    showToast(activity.getString(R.string.wrongGameCode), activity);
                }
            }
        });

        startGame.setOnClickListener( view -> {
            String name = nameInput.getText().toString();
            if (name.equals("")){
                showToast(activity.getString(R.string.setUserName), activity);
            }
            else if(name.length() >= 10){
                showToast(activity.getString(R.string.tooLong), activity);
            }
            else {
                if (activity!=null) {
                    GlobalData.saveData(activity, GlobalData.USER_NAME_PLACE, name);
                }
                USER_NAME = name;
                // Hosting needs only a valid name; the game code is not read.
                firebaseConnection.newGame(name);
            }
        });

        back.setOnClickListener(view -> {
            firebaseConnection.close();
            goToStart();
        });

        logout.setVisibility(View.VISIBLE);
        logout.setOnClickListener(view -> {
            // Signs out before closing the connection, then returns to StartFragment.
            firebaseConnection.firebaseAuth.signOut();
            firebaseConnection.close();
            goToStart();
        });
        return v;
    }

    private void goToStart() {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new StartFragment());
        // commitAllowingStateLoss lets the switch commit even after the activity saved its state,
        // but the switch may be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }
}
