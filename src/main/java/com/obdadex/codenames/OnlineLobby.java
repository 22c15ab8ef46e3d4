/*
 * Shows the lobby where players sit before an online game: the game code, four drag-and-drop lists
 * and a start button. Each list is a ListAdapter over the matching list in networkData (blue
 * captain, pink captain, blue guessers, pink guessers). onCreateView stores each adapter on the
 * NetworkConnection, then calls getData and refreshLobby, so the new adapters are in place before
 * any refresh. The drag listeners come from the adapters and carry the activity. onAttach and
 * onCreateView both set it, so whichever runs later leaves them pointing at the current activity.
 * Only the master sees the start button.
 */
package com.obdadex.codenames;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

public class OnlineLobby extends Fragment implements Listener {

    private NetworkConnection networkConnection;
    private MainActivity activity;
    /**
     * Kept as fields so onAttach can point existing listeners at a new activity; they are null
     * until onCreateView first runs.
     */
    private DragListener blueCaptainDrag, pinkCaptainDrag, blueGuessersDrag, pinkGuessersDrag;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            activity = (MainActivity) getActivity();
            if(networkConnection != null)
                networkConnection.setActivity(activity);
            // Closes the activity's dialog if it is still open when the lobby attaches.
            if(activity != null) {
                if (activity.dialog != null) {
                    if (activity.dialog.isShowing()) {
                        activity.dialog.dismiss();
                    }
                }
            }
            if(blueCaptainDrag != null) blueCaptainDrag.activity = activity;
            if(pinkCaptainDrag != null) pinkCaptainDrag.activity = activity;
            if(blueGuessersDrag != null) blueGuessersDrag.activity = activity;
            if(pinkGuessersDrag != null) pinkGuessersDrag.activity = activity;

            ButterKnife.bind(activity);
        }
    }

    OnlineLobby(NetworkConnection nc) {
        networkConnection = nc;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_lobby, container, false);

        view.findViewById(R.id.background).setBackgroundResource(GlobalData.backgrounds[GlobalData.SELECTED_BACKGROUND]);

        final TextView gameName = view.findViewById(R.id.gameName);

        // The code is shown in upper case; OnlineStart lowercases whatever is typed before
        // joining, so the case shown does not matter.
        gameName.setText(networkConnection.networkData.getGameName().toUpperCase());

        // Tapping the code copies the displayed, upper-case text to the clipboard under the
        // gameName label.
        gameName.setOnClickListener(view12 -> {
            if(activity != null) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(activity.getString(R.string.gameName), gameName.getText());
                clipboard.setPrimaryClip(clip);
                DuplicateCode.showToast(activity.getString(R.string.textCopied),activity);
            }
        });

        // Registers the lobby view with the connection and marks the mode as LOBBY.
        networkConnection.setView(view);
        networkConnection.current_mode = GlobalData.LOBBY;
        networkConnection.setPaused(false);

        if (networkConnection.selectTeamDialog != null) {
            if (networkConnection.selectTeamDialog.isShowing()) {
                networkConnection.selectTeamDialog.dismiss();
            }
        }

        RecyclerView blueCaptain_recyclerView = view.findViewById(R.id.blueCaptain);
        blueCaptain_recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));

        // The adapter is built over the live list in networkData and kept on the connection, so
        // the connection can reach it when players move; the same steps repeat for the other three
        // lists.
        ListAdapter blueCaptain_adapter = new ListAdapter(networkConnection.networkData.blueCaptain, this, networkConnection);
        blueCaptainDrag = blueCaptain_adapter.getDragInstance();
        if(activity != null) blueCaptainDrag.activity = activity;

        networkConnection.blueCaptainAdapter = blueCaptain_adapter;

        blueCaptain_recyclerView.setAdapter(blueCaptain_adapter);
        blueCaptain_recyclerView.setOnDragListener(blueCaptainDrag);

        RecyclerView pinkCaptain_recyclerView = view.findViewById(R.id.pinkCaptain);
        pinkCaptain_recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));

        ListAdapter pinkCaptain_adapter = new ListAdapter(networkConnection.networkData.pinkCaptain, this, networkConnection);
        pinkCaptainDrag = pinkCaptain_adapter.getDragInstance();
        if(activity != null) pinkCaptainDrag.activity = activity;

        networkConnection.pinkCaptainAdapter = pinkCaptain_adapter;

        pinkCaptain_recyclerView.setAdapter(pinkCaptain_adapter);
        pinkCaptain_recyclerView.setOnDragListener(pinkCaptainDrag);

        RecyclerView blueGuessers_recyclerView = view.findViewById(R.id.blueGuessers);
        blueGuessers_recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));

        ListAdapter blueGuessers_adapter = new ListAdapter(networkConnection.networkData.blueGuessers, this, networkConnection);
        blueGuessersDrag = blueGuessers_adapter.getDragInstance();
        if(activity != null) blueGuessersDrag.activity = activity;

        networkConnection.blueGuessersAdapter = blueGuessers_adapter;

        blueGuessers_recyclerView.setAdapter(blueGuessers_adapter);
        blueGuessers_recyclerView.setOnDragListener(blueGuessersDrag);

        RecyclerView pinkGuessers_recyclerView = view.findViewById(R.id.pinkGuessers);
        pinkGuessers_recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));

        ListAdapter pinkGuessers_adapter = new ListAdapter(networkConnection.networkData.pinkGuessers, this, networkConnection);
        pinkGuessersDrag = pinkGuessers_adapter.getDragInstance();
        if(activity != null) pinkGuessersDrag.activity = activity;

        pinkGuessers_recyclerView.setAdapter(pinkGuessers_adapter);
        pinkGuessers_recyclerView.setOnDragListener(pinkGuessersDrag);

        networkConnection.pinkGuessersAdapter = pinkGuessers_adapter;


        final Button menu = view.findViewById(R.id.menu);
        // Casting to MarginLayoutParams requires the menu's parent to give margin-aware params;
        // only the right margin is set, from GlobalData.menu_margin.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) menu.getLayoutParams();
        lp.setMargins(0, 0, GlobalData.menu_margin, 0);
        menu.setLayoutParams(lp);

        menu.setOnClickListener(view1 -> DuplicateCode.showMenuDialogOnlineLobby(activity, networkConnection));


        final Button startButton = view.findViewById(R.id.startButton);

        if(networkConnection.networkData.isMaster()){
            // masterInfoShown lives on the connection, so the master hint is shown once per
            // connection even if the lobby is rebuilt.
            if(GlobalData.ADDITIONAL_INFO && !networkConnection.masterInfoShown) {
                networkConnection.masterInfoShown = true;
                DuplicateCode.showToast(activity.getString(R.string.masterInfo), activity);
            }

            startButton.setOnClickListener(view13 -> {
                // Counts both captain lists together, so one captain in total is enough. For
                // example, 1 blue captain, 0 pink captains, 2 blue guessers and 1 pink guesser
                // passes, while 0 pink guessers does not.
                int captainTeam = networkConnection.networkData.blueCaptain.size() + networkConnection.networkData.pinkCaptain.size();
                int blueGuessers = networkConnection.networkData.blueGuessers.size();
                int pinkGuessers = networkConnection.networkData.pinkGuessers.size();

                if(captainTeam > 0 && blueGuessers > 0 && pinkGuessers > 0 ){
                    networkConnection.startGame();
                } else{
                    DuplicateCode.showToast(activity.getString(R.string.notEnoughPlayers), activity);
                }
            });
        }else
        {
            // Other players cannot start the game; the button stays invisible but keeps its space.
            startButton.setVisibility(View.INVISIBLE);
        }

        // Runs last, after all four adapters are stored on the connection.
        networkConnection.getData();
        networkConnection.refreshLobby();

        return view;
    }

    /**
     * The lobby does nothing when a list becomes empty; both Listener callbacks are left empty.
     */
    @Override
    public void setEmptyListTop(boolean empty) {
    }

    @Override
    public void setEmptyListBottom(boolean empty) {
    }
}
