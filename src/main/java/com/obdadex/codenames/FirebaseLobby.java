/*
 * Shows the lobby of an online game. There are four lists, for blue captain, pink captain, blue
 * guessers and pink guessers, and each is bound to its list in the connection's networkData. Each
 * RecyclerView gets a ListAdapter and the drag listener made by that adapter, so players can be
 * dragged between lists. The adapters are stored on the FirebaseConnection, refreshLobby runs once
 * all four are in place, and only the game master gets a start button.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import static com.obdadex.codenames.DuplicateCode.*;
import static com.obdadex.codenames.GlobalData.*;

public class FirebaseLobby extends Fragment implements Listener {

    private FirebaseConnection firebaseConnection;
    private MainActivity activity;
    /**
     * The drag listeners are kept as fields so that onAttach can give them the new activity when
     * the fragment re-attaches.
     */
    private DragListener blueCaptainDrag;
    private DragListener pinkCaptainDrag;
    private DragListener blueGuessersDrag;
    private DragListener pinkGuessersDrag;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (MainActivity) getActivity();
            if (firebaseConnection != null) {
                firebaseConnection.setActivity(activity);
            }
            // A dialog the activity still has open from the previous screen is closed once the
            // lobby attaches.
            if (activity.dialog != null && activity.dialog.isShowing()) {
                activity.dialog.dismiss();
            }
            if (blueCaptainDrag != null) {
                blueCaptainDrag.activity = activity;
            }
            if (pinkCaptainDrag != null) {
                pinkCaptainDrag.activity = activity;
            }
            if (blueGuessersDrag != null) {
                blueGuessersDrag.activity = activity;
            }
            if (pinkGuessersDrag != null) {
                pinkGuessersDrag.activity = activity;
            }
            // Binds ButterKnife-annotated fields on the host activity each time the fragment
            // attaches.
            ButterKnife.bind(activity);
        }
    }

    FirebaseLobby(FirebaseConnection dataConnection) {
        this.firebaseConnection = dataConnection;
    }

    /**
     * Both Listener callbacks are empty, so the lobby does nothing when an adapter reports an
     * empty list.
     */
    @Override
    public void setEmptyListBottom(boolean empty) {

    }

    @Override
    public void setEmptyListTop(boolean empty) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_online_lobby, container,
                false);
        View background = v.findViewById(R.id.background);
        background.setBackgroundResource(backgrounds[SELECTED_BACKGROUND]);

        TextView gameName = v.findViewById(R.id.gameName);
        // The code is shown in upper case; FirebaseStart lower-cases a typed code before joining,
        // so a copied code still works.
        gameName.setText(firebaseConnection.networkData.getGameName().toUpperCase());

        // Copies the displayed, upper-cased code to the clipboard; nothing happens while no
        // activity is attached.
        gameName.setOnClickListener(v1 -> {
            if(activity != null) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(activity.getString(R.string.gameName), gameName.getText());
                clipboard.setPrimaryClip(clip);
                showToast(activity.getString(R.string.textCopied), activity);
            }
        });
        // Gives the connection this view and sets mode LOBBY before the adapters are built.
        firebaseConnection.setView(v);
        firebaseConnection.current_mode = LOBBY;
        RecyclerView blueCaptain = v.findViewById(R.id.blueCaptain);
        blueCaptain.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        // Each list uses the same steps: an adapter over a networkData list, that adapter's drag
        // listener given the activity if attached, the adapter stored on the connection, then set
        // on the RecyclerView.
        ListAdapter blueCaptainAdapter = new ListAdapter(firebaseConnection.networkData.blueCaptain, this, firebaseConnection);
        blueCaptainDrag = blueCaptainAdapter.getDragInstance();
        if(activity!=null){
            blueCaptainDrag.activity = activity;
        }
        firebaseConnection.blueCaptainAdapter = blueCaptainAdapter;
        blueCaptain.setAdapter(blueCaptainAdapter);
        blueCaptain.setOnDragListener(blueCaptainDrag);

        RecyclerView pinkCaptain = v.findViewById(R.id.pinkCaptain);
        pinkCaptain.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        ListAdapter pinkCaptainAdapter = new ListAdapter(firebaseConnection.networkData.pinkCaptain, this, firebaseConnection);
        pinkCaptainDrag = pinkCaptainAdapter.getDragInstance();
        if(activity!=null){
            pinkCaptainDrag.activity = activity;
        }
        firebaseConnection.pinkCaptainAdapter = pinkCaptainAdapter;
        pinkCaptain.setAdapter(pinkCaptainAdapter);
        pinkCaptain.setOnDragListener(pinkCaptainDrag);

        RecyclerView blueGuessers = v.findViewById(R.id.blueGuessers);
        blueGuessers.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        ListAdapter blueGuessersAdapter = new ListAdapter(firebaseConnection.networkData.blueGuessers, this, firebaseConnection);
        blueGuessersDrag = blueGuessersAdapter.getDragInstance();
        if(activity!=null){
            blueGuessersDrag.activity = activity;
        }
        firebaseConnection.blueGuessersAdapter = blueGuessersAdapter;
        blueGuessers.setAdapter(blueGuessersAdapter);
        blueGuessers.setOnDragListener(blueGuessersDrag);

        RecyclerView pinkGuessers = v.findViewById(R.id.pinkGuessers);
        pinkGuessers.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        ListAdapter pinkGuessersAdapter = new ListAdapter(firebaseConnection.networkData.pinkGuessers, this, firebaseConnection);
        pinkGuessersDrag = pinkGuessersAdapter.getDragInstance();
        if(activity!=null){
            pinkGuessersDrag.activity = activity;
        }
        // The order differs from the other three lists, but the pink guessers adapter is still
        // stored before refreshLobby runs.
        pinkGuessers.setAdapter(pinkGuessersAdapter);
        pinkGuessers.setOnDragListener(pinkGuessersDrag);
        firebaseConnection.pinkGuessersAdapter = pinkGuessersAdapter;


        Button menu = v.findViewById(R.id.menu);
        // The cast assumes the menu's parent gives MarginLayoutParams; only the right margin is
        // set, to menu_margin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)menu.getLayoutParams();
        params.setMargins(0, 0, menu_margin, 0);
        menu.setLayoutParams(params);

        menu.setOnClickListener(view -> showMenuDialogOnlineLobby(activity, firebaseConnection));

        Button startGame = v.findViewById(R.id.startButton);
        if (firebaseConnection.networkData.isMaster()) {
            if (ADDITIONAL_INFO) {
                // masterInfoShown lives on the connection, so the master tip shows once per
                // connection even if the lobby view is rebuilt.
                if (!firebaseConnection.masterInfoShown) {
                    firebaseConnection.masterInfoShown = true;
                    showToast(activity.getString(R.string.masterInfo), activity);
                }
            }
            startGame.setOnClickListener(view -> {
                // The start check needs at least one captain in total plus at least one guesser on
                // each team.
                int captainsSize = firebaseConnection.networkData.blueCaptain.size() + firebaseConnection.networkData.pinkCaptain.size();
                int blueGuessersSize = firebaseConnection.networkData.blueGuessers.size();
                int pinkGuessersSize = firebaseConnection.networkData.pinkGuessers.size();
                // For example, a pink captain, no blue captain, two blue guessers and one pink
                // guesser can start; with no pink guesser, the toast is shown instead.
                if (captainsSize > 0 && blueGuessersSize > 0 && pinkGuessersSize > 0) {
                    firebaseConnection.startGame();
                } else {
                    showToast(activity.getString(R.string.notEnoughPlayers), activity);
                }
            });
        }
        else{
            // INVISIBLE rather than GONE keeps the button's space, so other players' layout does
            // not shift.
            startGame.setVisibility(View.INVISIBLE);
        }
        // Called last, after all four adapters are stored on the connection.
        firebaseConnection.refreshLobby();
        return v;
    }

}
