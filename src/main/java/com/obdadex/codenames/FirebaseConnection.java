/*
 * Connects one Codenames room to the Firebase Realtime Database, where a room lives at
 * rooms/<code> and its shared state sits under the room's game child. start() brings the database
 * online. newGame or joinGame then checks the room and hands off to connectionSequence, which
 * writes this player's entry and attaches one listener. That listener copies every remote change
 * into networkData and switches between the lobby and game fragments. The write methods
 * (selectCard, confirmCard, startGame, restartGame, role changes) only update the database and
 * rely on that same listener, on every client including this one, to update the screen. Call
 * setActivity and start before newGame, and call close to detach the listener and go offline.
 */
package com.obdadex.codenames;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only one room is held at a time; the write methods use the references that connectionSequence
 * sets, so they must not be called before a room has been entered.
 */
public class FirebaseConnection extends BasicConnection {

    FirebaseAuth firebaseAuth;
    /**
     * May be null if no one is signed in when the object is built; start() asks FirebaseAuth
     * again.
     */
    FirebaseUser firebaseUser;
    FirebaseDatabase firebaseDatabase;

    /**
     * Points to rooms/<code>/game/users/<name>; this node is removed by the server when the client
     * disconnects.
     */
    DatabaseReference currentUserReference;
    /**
     * Points to rooms/<code>/game, the node the listener watches and most writes target.
     */
    DatabaseReference currentGameReference;
    /**
     * Points to rooms/<code>; only last_time is written directly here.
     */
    DatabaseReference currentRoomReference;

    /**
     * Kept so close() can detach exactly this listener from currentGameReference.
     */
    ValueEventListener gameListener;

    FirebaseConnection() {
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser =  firebaseAuth.getCurrentUser();
    }

    /**
     * A plain dialog is created up front so confirmDialog refers to something before
     * showConfirmDialog first replaces it.
     */
    @Override
    void setActivity(MainActivity activity) {
        this.activity = activity;
        confirmDialog = new Dialog(this.activity);
    }

    @Override
    void setView(View view) {
        this.view = view;
    }

    /**
     * A fresh NetworkData drops any user, role or card state left from an earlier room; goOnline
     * undoes a previous close().
     */
    void start() {
        networkData = new NetworkData();
        if (firebaseUser == null) {
            firebaseUser = firebaseAuth.getCurrentUser();
        }

        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseDatabase.goOnline();
    }

    /**
     * The room code is random, so this first reads rooms/<code> once; if that room already exists
     * it calls itself again with a new code. Otherwise this player becomes master and
     * connectionSequence creates the room.
     */
    void newGame(final String user_name) {
        final String game_name = generateRandomString();
        firebaseDatabase.getReference("rooms/" + game_name).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // room code already taken, try another one
                    newGame(user_name);
                } else {
                    networkData.setUserName(user_name);
                    networkData.setMaster(true);
                    connectionSequence(game_name);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Rejects a name already present in the room (wrongUserName) and a code with no room
     * (wrongGameCode). If the room exists but has no game/mode child, neither branch below runs
     * and nothing further happens.
     */
    void joinGame(final String user_name, final String game_name) {
        if (firebaseDatabase == null) {
            firebaseDatabase = FirebaseDatabase.getInstance();
        }
        firebaseDatabase.getReference("rooms/"+game_name).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.hasChild("game/users/"+user_name)) {
                        DuplicateCode.showToast(activity.getString(R.string.wrongUserName), activity);
                    } else {
                        networkData.setUserName(user_name);
                        networkData.setMaster(false);
                        networkData.setGameName(game_name);
                        if (dataSnapshot.hasChild("game/mode")) {
                            List<Integer> roles = new ArrayList<>();
                            // Roles are collected from all current users, so the choice below can
                            // avoid taken captain seats.
                            for (DataSnapshot data: dataSnapshot.child("game/users").getChildren()) {
                                roles.add(data.child("role").getValue(Integer.class));
                            }
                            // During a running game the player picks a side in a dialog; in the
                            // lobby a role is assigned automatically by findRole and the
                            // connection starts at once.
                            if (dataSnapshot.child("game/mode").getValue(Integer.class) == GlobalData.GAME) {
                                showSelectTeamDialog(roles);
                            } else {
                                networkData.setRole(findRole(roles));
                                connectionSequence(game_name);
                            }
                        }
                    }
                } else {
                    DuplicateCode.showToast(activity.getString(R.string.wrongGameCode), activity);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
    }

    private void showSelectTeamDialog(final List<Integer> roles) {
        // Firebase callbacks reach here, so the dialog is built on the UI thread.
        activity.runOnUiThread(() -> {
            selectTeamDialog = new Dialog(activity);
            selectTeamDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selectTeamDialog.setContentView(new View(activity));
            selectTeamDialog.setContentView(R.layout.select_team_dialog);
            try {
                // getWindow() can return null, and in that case the transparent background is
                // simply skipped.
                selectTeamDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (NullPointerException ignored) {}
            selectTeamDialog.setCancelable(true);

            Button pinkCaptain = selectTeamDialog.findViewById(R.id.pinkCaptainButton);
            Button blueCaptain = selectTeamDialog.findViewById(R.id.blueCaptainButton);
            Button pinkGuesser = selectTeamDialog.findViewById(R.id.pinkGuessersButton);
            Button blueGuesser = selectTeamDialog.findViewById(R.id.blueGuessersButton);

            // Only captain seats are limited: a captain button is disabled when any user already
            // holds that role, while both guesser buttons stay enabled.
            for (int i =0; i < roles.size(); i++) {
                if (roles.get(i) == GlobalData.BLUE_CAPTAIN) {
                    blueCaptain.setEnabled(false);
                } else if (roles.get(i) == GlobalData.PINK_CAPTAIN) {
                    pinkCaptain.setEnabled(false);
                }
            }

            blueCaptain.setOnClickListener(v -> connectAsSelected(GlobalData.BLUE_CAPTAIN));

            pinkCaptain.setOnClickListener(v -> connectAsSelected(GlobalData.PINK_CAPTAIN));

            pinkGuesser.setOnClickListener(v -> connectAsSelected(GlobalData.PINK_GUESSER));

            blueGuesser.setOnClickListener(v -> connectAsSelected(GlobalData.BLUE_GUESSER));

            selectTeamDialog.show();
        });
    }

    /**
     * The role is stored before connectionSequence so the first updateChildren there writes the
     * chosen role. Local mode is set to LOBBY afterwards, so the listener's first GAME snapshot
     * finds local LOBBY and calls goToGame.
     */
    private void connectAsSelected(int role) {
        // The dialog closes at once, so a second tap cannot connect again.
        selectTeamDialog.dismiss();
        networkData.setRole(role);
        connectionSequence(networkData.getGameName());
        networkData.setMode(GlobalData.LOBBY);
        // Writes the same role to the user's role path again as a single setValue.
        changeUserRole(networkData.getUserName(), role);
    }

    void updateGameTime() {
        // ServerValue.TIMESTAMP is filled in by the server, so the stored time does not depend on
        // this device's clock.
        currentRoomReference.child("last_time").setValue(ServerValue.TIMESTAMP);
    }

    void connectionSequence(final String gameName) {
        currentRoomReference = firebaseDatabase.getReference("rooms/"+gameName);
        currentGameReference = currentRoomReference.child("game");
        currentUserReference = currentGameReference.child("users/"+networkData.getUserName());

        networkData.setGameName(gameName);
        // The removal is registered on the server before any data is written; when this client
        // drops, its user entry vanishes and the listener's master check below can promote someone
        // else.
        currentUserReference.onDisconnect().removeValue();
        // The creator always starts as PINK_CAPTAIN and also sets mode to LOBBY, which joinGame
        // later requires to exist. The slash-separated keys update nested children without
        // overwriting sibling users.
        if (networkData.isMaster()) {
            networkData.setRole(GlobalData.PINK_CAPTAIN);   // captain by default

            Map<String, Object> data = new HashMap<>();
            data.put("users/"+networkData.getUserName()+"/master", networkData.isMaster());
            data.put("users/"+networkData.getUserName()+"/role", networkData.getRole());
            data.put("mode", GlobalData.LOBBY);
            currentGameReference.updateChildren(data);
            updateGameTime();
        } else {
            // A joiner writes only its own entry, using the role chosen by findRole or the team
            // dialog, and leaves mode untouched.
            Map<String, Object> data = new HashMap<>();
            data.put("users/"+networkData.getUserName()+"/master", networkData.isMaster());
            data.put("users/"+networkData.getUserName()+"/role", networkData.getRole());
            currentGameReference.updateChildren(data);
        }

        /*
        game structure:
        - mode: LOBBY or GAME
        - users:
            - <user_name>:
                - master: true or false
                - role
        - turn: role whose turn it is
        - cards_type: card types
        - cards: (word indexes)
        - selected_cards: indexes
        - card_to_confirm: index
        */
        gameListener = currentGameReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each temp value stays null when its child is absent from the snapshot, and null
                // means "leave local state as it is".
                List<Integer> temp_roles = null;
                List<String> temp_users = null;

                List<Integer> temp_cards = null;
                List<Integer> temp_cards_type = null;
                List<Integer> temp_selected_cards = null;
                Integer temp_mode = null;

                Integer temp_turn = null;

                int users_update = 0;
                boolean has_master = false;
                boolean is_master = false;
                // temp_users and temp_roles are filled together and kept parallel in the
                // snapshot's child order; a user without a role child is left out of both.
                for (DataSnapshot user_data : dataSnapshot.child("users").getChildren()) {
                    if (user_data.child("role").exists()) {
                        if (temp_roles == null) {
                            temp_roles = new ArrayList<>();
                            temp_users = new ArrayList<>();
                        }
                        temp_users.add(user_data.getKey());
                        temp_roles.add(user_data.child("role").getValue(Integer.class));
                    }

                    // The exists() check keeps the Boolean from unboxing a missing value.
                    if (user_data.child("master").exists() && user_data.child("master").getValue(Boolean.class)) {
                        if (user_data.getKey().equals(networkData.getUserName())) {
                            is_master = true;
                        }
                        has_master = true;
                    }
                }

                // When no user is marked master, for example after the master's entry was removed
                // on disconnect, the first listed user with a role is promoted. That write fires
                // another onDataChange in which that user's client sees is_master true. Every
                // client that sees the gap writes the same value to the same path.
                if (!has_master && temp_users != null && temp_users.size() > 0) {
                    currentGameReference.child("users/" + temp_users.get(0) + "/master").setValue(true);
                }

                // The start and menu buttons depend on the master flag, so they are redrawn only
                // when it actually changes.
                if (is_master != networkData.isMaster()) {
                    networkData.setMaster(is_master);
                    refreshButtons();
                }

                // Card lists are stored as comma-separated strings, for example "3,17,0" becomes
                // [3, 17, 0]; an empty string is how restartGame clears them, so it is skipped
                // instead of split.
                if (dataSnapshot.hasChild("cards") && !dataSnapshot.child("cards").getValue(String.class).equals("")) {
                    temp_cards = DuplicateCode.toIntList(Arrays.asList(dataSnapshot.child("cards").getValue(String.class).split(",")));
                }
                if (dataSnapshot.hasChild("cards_type") && !dataSnapshot.child("cards_type").getValue(String.class).equals("")) {
                    temp_cards_type = DuplicateCode.toIntList(Arrays.asList(dataSnapshot.child("cards_type").getValue(String.class).split(",")));
                }
                if (dataSnapshot.hasChild("selected_cards") && !dataSnapshot.child("selected_cards").getValue(String.class).equals("")) {
                    temp_selected_cards = DuplicateCode.toIntList(Arrays.asList(dataSnapshot.child("selected_cards").getValue(String.class).split(",")));
                }

                if (dataSnapshot.hasChild("mode")) {
                    temp_mode = dataSnapshot.child("mode").getValue(Integer.class);
                }

                if (dataSnapshot.hasChild("turn")) {
                    temp_turn = dataSnapshot.child("turn").getValue(Integer.class);
                }

                // In the lobby only user and role changes request a lobby redraw; card data and
                // turn are copied silently.
                if (temp_mode != null && temp_mode == GlobalData.LOBBY) {
                    if (temp_users != null && !temp_users.isEmpty() && !temp_users.equals(networkData.getUsers())) {
                        refreshLobby = true;
                        networkData.setUsers(temp_users);
                    }

                    if (temp_roles != null && !temp_roles.isEmpty() && !temp_roles.equals(networkData.getUsersRole())) {
                        refreshLobby = true;
                        networkData.setUsersRole(temp_roles);
                    }

                    if (temp_cards != null && !temp_cards.equals(networkData.wordsData.cards)) {
                        networkData.wordsData.cards = temp_cards;
                    }

                    if (temp_cards_type != null && !temp_cards_type.equals(networkData.wordsData.cardsType)) {
                        networkData.wordsData.cardsType = temp_cards_type;
                    }

                    if (temp_selected_cards != null && !temp_selected_cards.equals(networkData.wordsData.selectedCards)) {
                        networkData.wordsData.selectedCards = temp_selected_cards;
                    }

                    if (temp_turn != null && networkData.wordsData.turn != temp_turn) {
                        networkData.wordsData.turn = temp_turn;
                    }

                    if (refreshLobby) {
                        refreshLobby();
                    }

                    // A local GAME with a remote LOBBY means the game was restarted, so this
                    // client leaves the game screen.
                    if (networkData.getMode() == GlobalData.GAME) {
                        networkData.setMode(GlobalData.LOBBY);
                        goToLobby();
                    }
                } else if (temp_mode != null && temp_mode == GlobalData.GAME) {
                    // A new turn sets turnChanged so refreshGame shows the turn toast once.
                    if (temp_turn != null && networkData.wordsData.turn != temp_turn) {
                        refreshGame = true;
                        turnChanged = true;
                        networkData.wordsData.turn = temp_turn;
                    }

                    if (temp_users != null && !temp_users.isEmpty() && !temp_users.equals(networkData.getUsers())) {
                        users_update = 1;
                        networkData.setUsers(temp_users);
                    }

                    if (temp_roles != null && !temp_roles.isEmpty() && !temp_roles.equals(networkData.getUsersRole())) {
                        users_update = 1;
                        networkData.setUsersRole(temp_roles);
                    }

                    // update_role_arrays runs only when users or roles actually changed in this
                    // snapshot.
                    if (users_update == 1) {
                        networkData.update_role_arrays();
                    }

                    if (temp_cards != null && !temp_cards.equals(networkData.wordsData.cards)) {
                        refreshGame = true;
                        networkData.wordsData.cards = temp_cards;
                    }

                    if (temp_cards_type != null && !temp_cards_type.equals(networkData.wordsData.cardsType)) {
                        refreshGame = true;
                        networkData.wordsData.cardsType = temp_cards_type;
                    }

                    if (temp_selected_cards != null && !temp_selected_cards.equals(networkData.wordsData.selectedCards)) {
                        refreshGame = true;
                        networkData.wordsData.selectedCards = temp_selected_cards;
                    }

                    // A missing value, -1 or an index that isValidCardIndex rejects all mean no
                    // card is pending; any open confirm dialog is closed so clients stay in step.
                    Integer temp_card_to_confirm = dataSnapshot.child("card_to_confirm").getValue(Integer.class);
                    if (temp_card_to_confirm == null || temp_card_to_confirm == -1 || !isValidCardIndex(temp_card_to_confirm)) {
                        networkData.setCardToConfirm(-1);
                        if (confirmDialog != null && confirmDialog.isShowing()) {
                            confirmDialog.dismiss();
                        }
                    } else {
                        networkData.setCardToConfirm(temp_card_to_confirm);
                        // Only the client whose role equals the current turn is asked to confirm.
                        // For example, with turn BLUE_GUESSER only a blue guesser's client shows
                        // the dialog with the chosen word.
                        if (networkData.wordsData.turn == networkData.getRole()) {
                            showConfirmDialog(networkData.wordsData.words[networkData.wordsData.cards.get(temp_card_to_confirm)]);
                        }
                    }

                    // refreshGame returns before clearing this flag when the game view is not
                    // ready, so a skipped redraw is retried on the next snapshot.
                    if (refreshGame) {
                        refreshGame();
                    }
                    // The first GAME snapshot seen while still in the lobby moves this client to
                    // the game screen.
                    if (networkData.getMode() == GlobalData.LOBBY) {
                        networkData.setMode(GlobalData.GAME);
                        goToGame();
                    }
                }

                // Local mode is updated only after both branches have compared against the old
                // local mode.
                if (temp_mode != null) {
                    networkData.setMode(temp_mode);
                }
                // The master refreshes last_time after every snapshot it receives.
                if (networkData.isMaster()) {
                    updateGameTime();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
        // The lobby is shown at once, before the listener delivers its first snapshot.
        goToLobby();
    }

    /**
     * Only mode and the card fields are reset; users, roles and turn are kept. Every client's
     * listener then sees LOBBY and leaves the game screen.
     */
    @Override
    void restartGame() {
        Map<String, Object> data = new HashMap<>();
        data.put("mode", GlobalData.LOBBY);
        data.put("cards", "");
        data.put("cards_type", "");
        data.put("selected_cards", "");
        data.put("card_to_confirm", -1);
        currentGameReference.updateChildren(data);
    }

    private void refreshGame() {
        // The early return skips clearing refreshGame, which keeps the redraw pending.
        if (activity == null || view == null || current_mode != GlobalData.GAME) {
            return;
        }
        refreshGame = false;

        activity.runOnUiThread(() -> {
            TextView txtBlueTeam = view.findViewById(R.id.txt_first_team);
            TextView txtPinkTeam = view.findViewById(R.id.txt_sec_team);

            networkData.wordsData.countRemaining();
            txtBlueTeam.setText(String.valueOf(networkData.wordsData.remain_blue));
            txtPinkTeam.setText(String.valueOf(networkData.wordsData.remain_pink));

            // Any turn other than BLUE_GUESSER highlights the pink side. turnChanged is cleared
            // only when ADDITIONAL_INFO is on.
            if (networkData.wordsData.turn == GlobalData.BLUE_GUESSER) {
                txtBlueTeam.setBackgroundResource(R.drawable.button_blue_team_selected);
                txtPinkTeam.setBackgroundResource(R.drawable.button_pink_team);
                if (turnChanged) {
                    if (GlobalData.ADDITIONAL_INFO) {
                        turnChanged = false;
                        DuplicateCode.showToast(activity.getString(R.string.blueTurn), activity);
                    }
                }
            } else {
                txtBlueTeam.setBackgroundResource(R.drawable.button_blue_team);
                txtPinkTeam.setBackgroundResource(R.drawable.button_pink_team_selected);
                if (turnChanged) {
                    if (GlobalData.ADDITIONAL_INFO) {
                        turnChanged = false;
                        DuplicateCode.showToast(activity.getString(R.string.pinkTurn), activity);
                    }
                }
            }
            if (networkData.getRole() == GlobalData.BLUE_CAPTAIN || networkData.getRole() == GlobalData.PINK_CAPTAIN) {
                // game_end makes the reveal and end dialog scheduled once per game; goToLobby
                // resets it. Captains see every colour after one second and the end dialog after
                // two.
                if ((networkData.wordsData.remain_pink <= 0 || networkData.wordsData.remain_blue <= 0 || networkData.wordsData.killer_pressed) && !game_end) {
                    game_end = true;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(()-> showAllColorsCaptains());
                        }
                    }, 1000);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            DuplicateCode.showEndDialogOnline(activity, FirebaseConnection.this);
                        }
                    }, 2000);
                }
                for (int i = 0; i < networkData.wordsData.selectedCards.size(); i++) {
                    showColorCaptain(networkData.wordsData.selectedCards.get(i));
                }
            } else {
                // Guessers also lose their word buttons at once, so no more cards can be picked
                // while the delayed reveal and end dialog wait.
                if ((networkData.wordsData.remain_pink <= 0 || networkData.wordsData.remain_blue <= 0 || networkData.wordsData.killer_pressed) && !game_end) {
                    game_end = true;
                    disableWordButtons();
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(()-> showAllColorsGuessers());
                        }
                    }, 1000);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            DuplicateCode.showEndDialogOnline(activity, FirebaseConnection.this);
                        }
                    }, 2000);
                }
                for (int i = 0; i < networkData.wordsData.selectedCards.size(); i++) {
                    showColorGuessers(networkData.wordsData.selectedCards.get(i));
                }
            }
        });
    }

    /**
     * Built on the UI thread because the listener calls it.
     */
    private void showConfirmDialog(final String word) {
        activity.runOnUiThread(() -> {
            // A dialog still open for an earlier card closes before the new one replaces it.
            if (confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();
            confirmDialog = new Dialog(activity);
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmDialog.setContentView(new View(activity));
            confirmDialog.setContentView(R.layout.confirm_card_dialog);
            try {
                confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (NullPointerException ignored) {}
            // Not cancelable, so the player must answer and the shared card_to_confirm is always
            // either confirmed or cleared.
            confirmDialog.setCancelable(false);

            AutoResizeTextView textView = confirmDialog.findViewById(R.id.confirmText);
            // The word is appended to whatever text the layout already holds.
            textView.setText(textView.getText() + word);

            Button button = confirmDialog.findViewById(R.id.confirmButton);
            button.setOnClickListener((View v) -> {
                confirmCard();
                confirmDialog.dismiss();
            });
            button = confirmDialog.findViewById(R.id.cancelButton);
            button.setOnClickListener((View v) -> {
                // Writing -1 clears the pending card for every client, which also closes their
                // dialogs through the listener.
                selectCard(-1);
                confirmDialog.dismiss();
            });

            confirmDialog.show();
        });
    }

    /**
     * Writing an index makes the listener show the confirm dialog on the current-turn client; -1
     * withdraws it.
     */
    void selectCard(int index) {
        currentGameReference.child("card_to_confirm").setValue(index);
    }

    /**
     * The index is checked at both levels: it must lie within cards, and the word index stored
     * there must lie within words. For example, with 25 cards an index of 25 returns false.
     */
    private boolean isValidCardIndex(int index) {
        List<Integer> cards = networkData.wordsData.cards;
        if (cards == null || index < 0 || index >= cards.size()) {
            return false;
        }
        Integer word = cards.get(index);
        return word != null && networkData.wordsData.words != null
                && word >= 0 && word < networkData.wordsData.words.length;
    }

    /**
     * Rebuilds the selection string with a trailing comma after each card and then appends the new
     * one, for example [4, 9] plus 12 gives "4,9,12" and an empty selection gives "12". Nothing is
     * written when no card is pending, the card is already selected or its index is outside
     * cardsType.
     */
    void confirmCard() {
        StringBuilder toUpdate = new StringBuilder();
        boolean isInside = false;
        for (int i = 0; i < networkData.wordsData.selectedCards.size(); i++) {
            if (networkData.wordsData.selectedCards.get(i).intValue() == networkData.getCardToConfirm()) {
                isInside = true;
            }
            toUpdate.append(networkData.wordsData.selectedCards.get(i).toString());
            toUpdate.append(",");
        }
        if (networkData.getCardToConfirm() != -1 && !isInside
                && networkData.wordsData.cardsType != null
                && networkData.getCardToConfirm() >= 0
                && networkData.getCardToConfirm() < networkData.wordsData.cardsType.size()) {
            toUpdate.append(networkData.getCardToConfirm());

            int new_turn = networkData.wordsData.turn;
            // Card types are compared directly with the turn value, so only a card whose type
            // equals the current turn keeps the turn. For example, BLUE_GUESSER picking a card of
            // type BLUE_GUESSER stays on turn, while any other type passes the turn to
            // PINK_GUESSER.
            if (networkData.wordsData.cardsType.get(networkData.getCardToConfirm()) != new_turn) {
                if (new_turn == GlobalData.BLUE_GUESSER) {
                    new_turn = GlobalData.PINK_GUESSER;
                } else {
                    new_turn = GlobalData.BLUE_GUESSER;
                }
            }

            // One update clears the pending card, sets the turn and stores the selection together,
            // so no client sees only part of the move.
            Map<String, Object> data = new HashMap<>();
            data.put("card_to_confirm", -1);
            data.put("turn", new_turn);
            data.put("selected_cards", toUpdate.toString());
            currentGameReference.updateChildren(data);
        }
    }

    /**
     * Does nothing until a fragment has supplied a view through setView.
     */
    private void refreshButtons() {
        if (activity == null || view == null)   return;

        activity.runOnUiThread(() -> {
            if (networkData.getMode() == GlobalData.LOBBY) {
                Button button = view.findViewById(R.id.startButton);
                if (networkData.isMaster()) {
                    button.setVisibility(View.VISIBLE);
                    // Only the master sees and can use the start button in the lobby.
                    button.setOnClickListener(view -> startGame());
                } else {
                    button.setVisibility(View.INVISIBLE);
                }
            } else if (networkData.getMode() == GlobalData.GAME) {
                Button button = view.findViewById(R.id.menu);
                // The master check runs at click time, so a later change of master picks the right
                // menu.
                button.setOnClickListener(view -> {
                    if (networkData.isMaster()) {
                        DuplicateCode.showMenuDialogOnlineMaster(activity, this);
                    } else {
                        DuplicateCode.showMenuDialogOnline(activity, this);
                    }
                });
            }
        });
    }

    /**
     * view is cleared so refresh methods skip until the new fragment supplies its own view.
     */
    private void goToGame() {
        view = null;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, new FirebaseGame(this));
        ft.commit();
    }

    /**
     * Word data and the end-of-game guard are reset so the next game starts clean.
     */
    private void goToLobby() {
        networkData.wordsData.clear();
        game_end = false;
        view = null;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, new FirebaseLobby(this));
        ft.commit();
    }

    void setTurn(int newTurn) {
        currentGameReference.child("turn").setValue(newTurn);
    }

    /**
     * Fills seats in order: pink captain, then blue captain, then the guesser side with fewer
     * players, with ties going to pink. For example, [PINK_CAPTAIN, BLUE_CAPTAIN, BLUE_GUESSER]
     * gives blueGuessers 1 >= pinkGuessers 0, so the result is PINK_GUESSER. Values matching no
     * role are ignored.
     */
    int findRole(List<Integer> roles) {
        int pinkCaptains = 0, blueCaptains = 0, pinkGuessers = 0, blueGuessers = 0;
        for (int r : roles) {
            if (r == GlobalData.PINK_CAPTAIN) {
                pinkCaptains++;
            } else if (r == GlobalData.BLUE_CAPTAIN) {
                blueCaptains++;
            } else if (r == GlobalData.BLUE_GUESSER) {
                blueGuessers++;
            } else if (r == GlobalData.PINK_GUESSER) {
                pinkGuessers++;
            }
        }
        if (pinkCaptains == 0) {
            return GlobalData.PINK_CAPTAIN;
        } else if (blueCaptains == 0) {
            return GlobalData.BLUE_CAPTAIN;
        } else if (blueGuessers >= pinkGuessers) {
            return GlobalData.PINK_GUESSER;
        } else {
            return GlobalData.BLUE_GUESSER;
        }
    }


    /**
     * chooseRandomData fills cards, cardsType and turn locally; they are then published in one
     * update that also switches every client to GAME.
     */
    void startGame() {
        StringBuilder cards = new StringBuilder();
        StringBuilder cardsType  = new StringBuilder();

        networkData.wordsData.chooseRandomData();
        for (int i = 0; i < networkData.wordsData.cards.size(); i++) {
            cards.append(networkData.wordsData.cards.get(i).toString());
            cards.append(",");
            cardsType.append(networkData.wordsData.cardsType.get(i).toString());
            cardsType.append(",");
        }

        Map<String, Object> data = new HashMap<>();
        data.put("mode", GlobalData.GAME);
        // substring drops the trailing comma; this assumes chooseRandomData produced at least one
        // card.
        data.put("cards", cards.substring(0, cards.length()-1));
        data.put("cards_type", cardsType.substring(0, cardsType.length()-1));
        data.put("selected_cards", "");    // clear selected cards
        data.put("turn", networkData.wordsData.turn);
        currentGameReference.updateChildren(data);
    }

    @Override
    void changeUserRole(String userName, int role) {
        currentGameReference.child("users/"+userName+"/role").setValue(role);
    }

    /**
     * Both roles are written in one multi-path update, so other clients never see only one half of
     * a swap.
     */
    @Override
    void changeUserRoles(String u1, int r1, String u2, int r2) {
        Map<String, Object> data = new HashMap<>();
        data.put("users/"+u1+"/role", r1);
        data.put("users/"+u2+"/role", r2);
        currentGameReference.updateChildren(data);
        updateGameTime();
    }

    String generateRandomString() {
        // 31 characters over 5 positions give 31^5 = 28,629,151 possible room codes; newGame
        // retries when a code is taken.
        String characters = "123456789abcdfghjkmnpqrstuvwxyz";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 5; i++)
            builder.append(characters.charAt(new Random().nextInt(characters.length()))); // random index 0 to len-1
        return builder.toString();
    }

    /**
     * The listener is only removed if one was attached, which also means currentGameReference is
     * set; start() brings the database back online.
     */
    @Override
    void close() {
        if (gameListener != null) {
            currentGameReference.removeEventListener(gameListener);
        }

        firebaseDatabase.goOffline();
    }

}
