/*
 * Entry screen for online play, where the user types a name and either hosts a new game or joins
 * one by code. A fresh NetworkConnection is made each time the view is built and is passed into
 * the calls that follow. A name must be non-empty and at most 9 characters, and a join code
 * exactly 5 characters, sent in lower case. A valid name is saved to storage and GlobalData before
 * the connection is called. Back closes the connection and returns to the main screen.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class OnlineStart extends Fragment {

    private NetworkConnection networkConnection;

    private MainActivity activity;

    private EditText nameInput, gameName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            activity = (MainActivity) getActivity();
            if(networkConnection != null)
                networkConnection.setActivity(activity);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_start, container, false);
        // onAttach runs before this, so activity is normally set here and is handed to the new
        // connection.
        networkConnection = new NetworkConnection();
        if(activity != null) networkConnection.setActivity(activity);

        view.findViewById(R.id.background).setBackgroundResource(GlobalData.backgrounds[GlobalData.SELECTED_BACKGROUND]);

        final Button start = view.findViewById(R.id.start);
        final Button join = view.findViewById(R.id.joinGame);
        final Button back = view.findViewById(R.id.back);
        nameInput = view.findViewById(R.id.nameInput);
        gameName = view.findViewById(R.id.gameNameInput);

        // Fills in the name saved from an earlier session.
        nameInput.setText(GlobalData.USER_NAME);

        join.setOnClickListener(view1 -> {
            String userName = nameInput.getText().toString();
            String gameID = gameName.getText().toString();
            // Checks run in order: both fields filled, then the name length, then the code length.
            // For example, "Alexandria" (10 characters) gives tooLong, and "AB12C" joins as
            // "ab12c".
            if(!userName.equals("") && !gameID.equals("")){
                if(userName.length() < 10) {
                    if(activity != null)
                        GlobalData.saveData(activity, GlobalData.USER_NAME_PLACE, userName);
                    GlobalData.USER_NAME = userName;
                    if(gameID.length() == 5) {
                        networkConnection.joinGame(userName, gameID.toLowerCase());
                    }else{
                        DuplicateCode.showToast(activity.getString(R.string.wrongGameCode), activity);
                    }
                }else{
                    DuplicateCode.showToast(activity.getString(R.string.tooLong), activity);
                }
            }else{
                DuplicateCode.showToast(activity.getString(R.string.setNames), activity);
            }
        });

        // Hosting needs only a valid name; the connection creates the game.
        start.setOnClickListener(view1 -> {
            String userName = nameInput.getText().toString();
            if(!userName.equals("")){
                if(userName.length() < 10) {
                    if(activity != null)
                        GlobalData.saveData(activity, GlobalData.USER_NAME_PLACE, userName);
                    GlobalData.USER_NAME = userName;
                    networkConnection.newGame(userName);
                }else{
                    DuplicateCode.showToast(activity.getString(R.string.tooLong), activity);
                }
            }else{
                DuplicateCode.showToast(activity.getString(R.string.setUserName), activity);
            }
        });


        back.setOnClickListener(view1 -> {
            // The connection is closed before leaving, so it is not left open behind the main
            // screen.
            networkConnection.close();
            networkConnection.goToMainScreen();
        });

        return view;
    }

}
