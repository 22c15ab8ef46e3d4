/*
 * Runs an online game against an HTTP server: every request is an asynchronous form POST through
 * OkHttp, and a reply starting with 'e' marks an error. A timer polls the server every 750 ms
 * while not paused. getDataResponse parses each snapshot into NetworkData and switches between the
 * lobby and game fragments when the server's mode differs from the local one. Redraws run on the
 * UI thread against the view given to setView and are skipped while it is null. Fragment switches
 * pause polling and clear the view, so polling resumes only after setView and setPaused(false) are
 * called.
 */
package com.obdadex.codenames;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class NetworkConnection extends BasicConnection {
    /**
     * The one polling timer; close cancels it for good, so this instance can never poll again
     * afterwards.
     */
    private Timer timer;
    private OkHttpClient client;

    private boolean refreshButtons = false;
    /**
     * Starts true, so the timer task does nothing until setPaused(false) or the team dialog
     * unpauses it; goToLobby and goToGame set it back to true.
     */
    private boolean paused = true;
    /**
     * Counts transport failures and error replies to getData; a good getData reply resets it to 0,
     * and the timer leaves for the main screen once it exceeds 4, that is on the fifth failure
     * without a successful poll in between.
     */
    private int failCount = 0;
    /**
     * Set by a successful team selection so that closing the team dialog does not pause polling
     * again.
     */
    private boolean team_selected = false;
    /**
     * Time of the last refreshGame pass; the timer forces another pass when more than 5000 ms go
     * by during a game.
     */
    private long lastRefreshed = System.currentTimeMillis();

    NetworkConnection() {
        timer = new Timer();
        // First run is immediate, then every 750 ms on the timer's own thread; networkData is
        // assigned after scheduling, which the task tolerates because it reads it only once paused
        // is false.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!paused) {
                    // Fires when failCount reaches 5; the switch to the main screen also cancels
                    // this timer through close.
                    if (failCount>4) {
                        DuplicateCode.showToast(activity.getString(R.string.connectionLostOnline), activity);
                        goToMainScreen();
                    }
                    // Forces a redraw during a game even when no poll reported a change: if the
                    // last refresh fell on the tick at 0 ms, the first tick more than 5000 ms
                    // later is the one at 5250 ms.
                    if (!game_end && System.currentTimeMillis() - lastRefreshed > 5000 && networkData.getMode() == GlobalData.GAME) refreshGame();
                    getData();
                }
            }
        }, 0, 750);

        client = new OkHttpClient();
        networkData = new NetworkData();
    }

    void setPaused(boolean b){
        paused = b;
    }

    @Override
    void setView(View v){
        view = v;
    }

    /**
     * The creator is marked master locally before any reply; newGameResponse then takes the reply
     * body as the game name.
     */
    void newGame(String user_name){
        networkData.setUserName(user_name);
        networkData.setMaster(true);

        String[][] data = new String[][]{ {"user", user_name}};
        mPostRequest(GlobalData.getUrlNewGame(), data, this::newGameResponse, this::requestFail);
    }

    /**
     * Identity is stored before the reply so that later polls can send user and game name;
     * joinGameResponse decides between the team dialog and the lobby.
     */
    void joinGame(String user_name, String game_name){
        networkData.setUserName(user_name);
        networkData.setGameName(game_name);
        networkData.setMaster(false);

        String[][] data = new String[][]{ {"user", user_name}, {"game_name", game_name}};
        mPostRequest(GlobalData.getUrlJoinGame(), data, this::joinGameResponse, this::requestFail);
    }

    /**
     * Sent on every unpaused timer tick; getDataResponse handles the reply.
     */
    void getData(){
        String[][] data = new String[][]{ {"user", networkData.getUserName()}, {"game_name", networkData.getGameName()}};
        mPostRequest(GlobalData.getUrlGetData(), data, this::getDataResponse, this::requestFail);
    }

    /**
     * Builds both lists with a trailing comma and cuts it off with substring, so cards 3, 17, 42
     * become "3,17,42". Needs at least one card, since with none the substring end is -1 and it
     * throws; cardsType is read with the same index and so must be at least as long as cards.
     */
    void startGame(){
        StringBuilder cards = new StringBuilder();
        StringBuilder cards_type = new StringBuilder();

        networkData.wordsData.chooseRandomData();
        for (int i=0; i<networkData.wordsData.cards.size(); ++i){
            cards.append(networkData.wordsData.cards.get(i).toString());
            cards.append(",");

            cards_type.append(networkData.wordsData.cardsType.get(i).toString());
            cards_type.append(",");
        }

        String[][] data = new String[][]{ {"game_name", networkData.getGameName()},
                {"cards", cards.substring(0,cards.length()-1)}, {"cards_type", cards_type.substring(0,cards_type.length()-1)},
                {"turn", networkData.wordsData.turn+""} };
        mPostRequest(GlobalData.getUrlStartGame(), data, this::basicResponse, this::requestFail);
    }

    @Override
    void restartGame(){
        String[][] data = new String[][]{ {"game_name", networkData.getGameName()}};
        mPostRequest(GlobalData.getUrlRestartGame(), data, this::basicResponse, this::requestFail);
    }

    /**
     * The confirm dialog's cancel button passes an empty string here.
     */
    void selectCard(String card) {
        String[][] data = new String[][]{ {"game_name", networkData.getGameName()}, {"card_to_confirm", card+""}};
        mPostRequest(GlobalData.getUrlSelectCard(), data, this::basicResponse, this::requestFail);
    }

    /**
     * Called from the confirm dialog's confirm button; the request names no card, only the game.
     */
    private void confirmCard(){
        String[][] data = new String[][]{ {"game_name", networkData.getGameName()}};
        mPostRequest(GlobalData.getUrlConfirmCard(), data, this::basicResponse, this::requestFail);
    }

    /**
     * The turn is sent as decimal text; NetworkData gets the new value only from a later poll.
     */
    void setTurn(int turn){
        String[][] data = new String[][]{ {"game_name", networkData.getGameName()}, {"turn", turn+""}};
        mPostRequest(GlobalData.getUrlSetTurn(), data, this::basicResponse, this::requestFail);
    }

    @Override
    void changeUserRole(String user_name, int new_user_role){
        String[][] data = new String[][]{ {"game_name", networkData.getGameName()}, {"user_name", user_name+""}, {"role", new_user_role+""}};
        mPostRequest(GlobalData.getUrlChangeRole(), data, this::basicResponse, this::requestFail);
    }

    @Override
    void changeUserRoles(String user_name, int new_user_role, String user_name2, int new_user_role2){
        String[][] data = new String[][]{ {"game_name", networkData.getGameName()}, {"user_name", user_name+""}, {"role", new_user_role+""},
                {"user_name2", user_name2+""}, {"role2", new_user_role2+""}};
        mPostRequest(GlobalData.getUrlChangeRoles(), data, this::basicResponse, this::requestFail);
    }

    /**
     * Same endpoint as changeUserRole, but the reply goes to selectTeamResponse.
     */
    void selectTeam(String user_name, int new_user_role){
        String[][] data = new String[][]{ {"game_name", networkData.getGameName()}, {"user_name", user_name+""}, {"role", new_user_role+""}};
        mPostRequest(GlobalData.getUrlChangeRole(), data, this::selectTeamResponse, this::requestFail);
    }

    @Override
    void disconnect(){
        String[][] data = new String[][]{ {"game_name", networkData.getGameName()}, {"user_name", networkData.getUserName()+""}};
        mPostRequest(GlobalData.getUrlDisconnect(), data, this::basicResponse, this::requestFail);
    }

    /**
     * Any reply not starting with 'e' is taken whole as the new game's name; error replies are
     * shown without their first two characters.
     */
    private void newGameResponse(String response){
        if (response.charAt(0) != 'e'){
            networkData.setMode(GlobalData.LOBBY);
            networkData.setGameName(response);

            goToLobby();
        } else {
            DuplicateCode.showToast("Error: " + response.substring(2), activity);
        }
    }

    private void joinGameResponse(String response){
        // 'j' is followed by a comma-separated list of role numbers, and the dialog disables the
        // captain button for each role found in it.
        if (response.charAt(0) == 'j'){
            showSelectTeamDialog(DuplicateCode.toIntList(Arrays.asList(response.substring(1).split(","))));
        } else if (response.charAt(0) != 'e'){
            networkData.setMode(GlobalData.LOBBY);

            goToLobby();
        } else {
            DuplicateCode.showToast("Error: " + response.substring(2), activity);
        }
    }

    private void showSelectTeamDialog(List<Integer> others){
        // Runs on the UI thread; unpausing here keeps polling while the player picks a team, so a
        // later poll can move the player into the game once a role is accepted.
        activity.runOnUiThread(() -> {
            paused = false;
            team_selected = false;

            selectTeamDialog = new Dialog(activity);
            selectTeamDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selectTeamDialog.setContentView(new View(activity));
            selectTeamDialog.setContentView(R.layout.select_team_dialog);
            // getWindow may return null, and then the transparent background is simply skipped.
            try {selectTeamDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));} catch (NullPointerException e){}
            selectTeamDialog.setCancelable(true);

            Button pinkCaptainButton = selectTeamDialog.findViewById(R.id.pinkCaptainButton);
            Button blueCaptainButton = selectTeamDialog.findViewById(R.id.blueCaptainButton);
            Button pinkGuessersButton = selectTeamDialog.findViewById(R.id.pinkGuessersButton);
            Button blueGuessersButton = selectTeamDialog.findViewById(R.id.blueGuessersButton);

            // Only the captain slots are exclusive; the guesser buttons stay enabled whatever
            // roles are taken.
            for (int i=0; i<others.size(); ++i) {
                if (others.get(i) == GlobalData.BLUE_CAPTAIN) blueCaptainButton.setEnabled(false);
                else if (others.get(i) == GlobalData.PINK_CAPTAIN) pinkCaptainButton.setEnabled(false);
            }

            pinkCaptainButton.setOnClickListener(view -> {
                selectTeam(networkData.getUserName(), GlobalData.PINK_CAPTAIN);
            });

            blueCaptainButton.setOnClickListener(view -> {
                selectTeam(networkData.getUserName(), GlobalData.BLUE_CAPTAIN);
            });

            pinkGuessersButton.setOnClickListener(view -> {
                selectTeam(networkData.getUserName(), GlobalData.PINK_GUESSER);
            });

            blueGuessersButton.setOnClickListener(view -> {
                selectTeam(networkData.getUserName(), GlobalData.BLUE_GUESSER);
            });

            // Closing the dialog without a successful selection stops polling again.
            selectTeamDialog.setOnDismissListener(dialogInterface -> {
                if (!team_selected) paused = true;
            });

            selectTeamDialog.show();
        });
    }

    private void getDataResponse(String response){
        if(response.charAt(0)!='e') { // if no error
            // Any poll without an error clears the failure count.
            failCount = 0;
            String [] vars = response.split("\n");

            int new_mode = -1;
            String s = vars[3].substring(1);
            if (!s.equals("")) new_mode = tryParseInt(s);

            // new user and users_role lists
            List<String> new_users = null;
            List<Integer> new_users_role = null;
            List<Integer> cards = null;
            List<Integer> cards_type = null;
            List<Integer> selected = null;
            boolean changed = false;

            if (!vars[1].substring(1).equals("")) new_users = Arrays.asList(vars[1].substring(1).split(","));
            if (!vars[2].substring(1).equals("")) new_users_role = DuplicateCode.toIntList(Arrays.asList(vars[2].substring(1).split(",")));
            if (!vars[5].substring(1).equals("")) cards = DuplicateCode.toIntList(Arrays.asList(vars[5].substring(1).split(",")));
            if (!vars[6].substring(1).equals("")) cards_type = DuplicateCode.toIntList(Arrays.asList(vars[6].substring(1).split(",")));
            if (!vars[7].substring(1).equals("")) selected = DuplicateCode.toIntList(Arrays.asList(vars[7].substring(1).split(",")));

            // In the lobby, card data and turn are copied without a redraw, ready for the game
            // screen; only changes to users or roles redraw the lobby.
            if (new_mode == GlobalData.LOBBY){
                // ======================== ACTUALIZE LOBBY ========================
                if (new_users != null && !new_users.equals(networkData.getUsers())){
                    refreshLobby = true;
                    networkData.setUsers(new_users);
                }
                if (new_users_role != null && !new_users_role.equals(networkData.getUsersRole())){
                    refreshLobby = true;
                    networkData.setUsersRole(new_users_role);
                }

                if (cards != null && !cards.equals(networkData.wordsData.cards)) networkData.wordsData.cards = cards;
                if (cards_type != null && !cards_type.equals(networkData.wordsData.cardsType)) networkData.wordsData.cardsType = cards_type;
                if (selected != null && !selected.equals(networkData.wordsData.selectedCards)) networkData.wordsData.selectedCards = selected;

                String s2 = vars[4].substring(1);
                if (!s2.equals("")) {
                    int new_turn = tryParseInt(s2);
                    if (networkData.wordsData.turn != new_turn) networkData.wordsData.turn = new_turn;
                }

                // refreshPlayerInfo runs first so the lobby redraw sees the updated role and
                // master flag.
                if (refreshLobby) {
                    refreshPlayerInfo();
                    refreshLobby();
                }

                // The server is back in the lobby while this client still shows the game, so the
                // screens switch.
                if (networkData.getMode() == GlobalData.GAME){
                    networkData.setMode(GlobalData.LOBBY);
                    goToLobby();
                }
            } else if (new_mode == GlobalData.GAME){
                // ======================== ACTUALIZE GAME ========================
                String s2 = vars[4].substring(1);
                if (!s2.equals("")) {
                    int new_turn = tryParseInt(s2);
                    if (networkData.wordsData.turn != new_turn) {
                        refreshGame = true;
                        turnChanged = true;
                        networkData.wordsData.turn = new_turn;
                    }
                }

                if (new_users != null && !new_users.equals(networkData.getUsers())){
                    networkData.setUsers(new_users);
                    changed = true;
                }
                if (new_users_role != null && !new_users_role.equals(networkData.getUsersRole())){
                    changed = true;
                    networkData.setUsersRole(new_users_role);
                }

                // Own role and master flag are updated first, then the four role lists are rebuilt
                // from the lists just stored.
                if (changed) {
                    refreshPlayerInfo();
                    networkData.update_role_arrays();
                }

                if (cards != null && !cards.equals(networkData.wordsData.cards)) {
                    refreshGame = true;
                    networkData.wordsData.cards = cards;
                }

                if (cards_type != null && !cards_type.equals(networkData.wordsData.cardsType)) {
                    refreshGame = true;
                    networkData.wordsData.cardsType = cards_type;
                }

                if (selected != null && !selected.equals(networkData.wordsData.selectedCards)) {
                    refreshGame = true;
                    networkData.wordsData.selectedCards = selected;
                }

                String s3 = vars[8].substring(1);
                if (!s3.equals("")) {
                    // new_to_confirm is an index into cards, whose entry is in turn an index into
                    // words: with cards [12, 5, ...] and new_to_confirm 1 the dialog shows
                    // words[5].
                    int new_to_confirm = tryParseInt(s3);
                    if (networkData.getCardToConfirm() != new_to_confirm){
                        networkData.setCardToConfirm(new_to_confirm);

                        // The turn is compared with this player's role value, so the dialog opens
                        // only for players whose role matches it, and a key of -1 opens nothing.
                        if (networkData.wordsData.turn==networkData.getRole() && new_to_confirm!=-1) {
                            showConfirmDialog(networkData.wordsData.words[networkData.wordsData.cards.get(new_to_confirm)]);
                        }
                    }
                } else {
                    // An empty line means no card is pending, so the stored key goes back to -1.
                    if (networkData.getCardToConfirm()!=-1) networkData.setCardToConfirm(-1);

                    // if the confirm dialog is still showing then dismiss it
                    if (confirmDialog != null && confirmDialog.isShowing()){
                        confirmDialog.dismiss();
                    }
                }

                // The redraw comes after every field is updated, so one pass shows the whole
                // snapshot.
                if (refreshGame) {
                    refreshGame();
                }

                // Local LOBBY while the server reports GAME: either the game has just started, or
                // selectTeamResponse set LOBBY for a joining player.
                if (networkData.getMode() == GlobalData.LOBBY){
                    networkData.setMode(GlobalData.GAME);
                    goToGame();
                }
            }
        } else {
            // Error replies count toward the same limit as transport failures.
            failCount++;
            DuplicateCode.showToast("Error: " + response.substring(2), activity);
        }
    }

    /**
     * A success reply carries nothing that is used here.
     */
    private void basicResponse(String response){
        if (response.charAt(0) == 'e') {
            DuplicateCode.showToast("Error: " + response.substring(2), activity);
        }
    }

    /**
     * Setting team_selected stops the dialog's dismiss listener from pausing polling; with the
     * mode set to LOBBY, the next poll of the running game then opens the board.
     */
    private void selectTeamResponse(String response) {
        if (response.charAt(0) != 'e') {
            team_selected = true;
            networkData.setMode(GlobalData.LOBBY);
        }
    }

    /**
     * While the activity, the view or the game screen is missing it returns with the refreshGame
     * flag still set; otherwise it stamps lastRefreshed for the timer's 5-second fallback.
     */
    private void refreshGame(){
        if (activity == null || view == null || current_mode != GlobalData.GAME) return;
        refreshGame = false;
        lastRefreshed = System.currentTimeMillis();

        activity.runOnUiThread(() -> {
            TextView TVblue = view.findViewById(R.id.txt_first_team);
            TextView TVpink = view.findViewById(R.id.txt_sec_team);

            // Remaining counts are recomputed from the card data before they are shown.
            networkData.wordsData.countRemaining();

            TVblue.setText(String.valueOf(networkData.wordsData.remain_blue));
            TVpink.setText(String.valueOf(networkData.wordsData.remain_pink));

            // set turn indicator
            if (networkData.wordsData.turn == GlobalData.BLUE_GUESSER) {
                TVblue.setBackgroundResource(R.drawable.button_blue_team_selected);
                TVpink.setBackgroundResource(R.drawable.button_pink_team);

                // turnChanged is cleared only when the toast is actually shown.
                if (turnChanged && GlobalData.ADDITIONAL_INFO) {
                    turnChanged = false;
                    DuplicateCode.showToast(activity.getString(R.string.blueTurn), activity);
                }
            } else {
                TVblue.setBackgroundResource(R.drawable.button_blue_team);
                TVpink.setBackgroundResource(R.drawable.button_pink_team_selected);

                if (turnChanged && GlobalData.ADDITIONAL_INFO) {
                    turnChanged = false;
                    DuplicateCode.showToast(activity.getString(R.string.pinkTurn), activity);
                }
            }

            if (networkData.getRole() == GlobalData.BLUE_CAPTAIN || networkData.getRole() == GlobalData.PINK_CAPTAIN){
                // game_end makes the end sequence run only once per game, and goToLobby resets it;
                // colours are revealed after 1 s and the end dialog opens after 2 s, each on its
                // own Timer.
                if (((networkData.wordsData.remain_pink <= 0 || networkData.wordsData.remain_blue <= 0 || networkData.wordsData.killer_pressed)) && !game_end){
                    game_end = true;

                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(() -> {
                                showAllColorsCaptains();
                            });
                        }
                    }, 1000L);

                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            DuplicateCode.showEndDialogOnline(activity, NetworkConnection.this);
                        }
                    }, 2000L);
                }

                // Captains recolour every selected card on each refresh.
                for (int i=0; i<networkData.wordsData.selectedCards.size(); ++i){
                    showColorCaptain(networkData.wordsData.selectedCards.get(i));
                }
            } else {
                if (((networkData.wordsData.remain_pink <= 0 || networkData.wordsData.remain_blue <= 0 || networkData.wordsData.killer_pressed)) && !game_end){
                    game_end = true;

                    // Guessers lose their word buttons at once, before the colours are revealed.
                    disableWordButtons();

                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(() -> {
                                showAllColorsGuessers();
                            });
                        }
                    }, 1000L);

                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            DuplicateCode.showEndDialogOnline(activity, NetworkConnection.this);
                        }
                    }, 2000L);
                }

                for (int i=0; i<networkData.wordsData.selectedCards.size(); ++i){
                    showColorGuessers(networkData.wordsData.selectedCards.get(i));
                }
            }
        });
    }

    /**
     * Called from a poll thread, so the dialog is built on the UI thread. It cannot be cancelled,
     * so only its buttons or a later poll reporting no pending card close it.
     */
    private void showConfirmDialog(String word){
        activity.runOnUiThread(() -> {
            // A dialog still open for an earlier card closes before the new one replaces it.
            if (confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();
            confirmDialog = new Dialog(activity);
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmDialog.setContentView(new View(activity));
            confirmDialog.setContentView(R.layout.confirm_card_dialog);
            try {confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));} catch (NullPointerException e){}
            confirmDialog.setCancelable(false);

            AutoResizeTextView wordText = confirmDialog.findViewById(R.id.confirmText);
            // Appends the word to the prompt text the layout already holds.
            wordText.setText(wordText.getText() + word);

            Button confirmButton = confirmDialog.findViewById(R.id.confirmButton);
            Button cancelButton = confirmDialog.findViewById(R.id.cancelButton);

            confirmButton.setOnClickListener(view -> {
                confirmCard();
                confirmDialog.dismiss();
            });

            cancelButton.setOnClickListener(view -> {
                selectCard("");
                confirmDialog.dismiss();
            });

            confirmDialog.show();
        });
    }

    /**
     * Clears card data and the game-end flag for the next round, pauses polling and drops the old
     * view; nothing refreshes until setView and setPaused(false) are called again.
     */
    private void goToLobby(){
        networkData.wordsData.clear();
        paused = true;
        game_end = false;
        view = null;

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, new OnlineLobby(this));
        ft.commit();
    }

    /**
     * Unlike goToLobby it keeps the card data, since the poll that calls it has just stored the
     * game state.
     */
    private void goToGame(){
        paused = true;
        view = null;

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, new OnlineGame(this));
        ft.commit();
    }

    @Override
    void goToMainScreen(){
        close();

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, new StartFragment());
        ft.commitAllowingStateLoss();
    }

    /**
     * users and usersRole are parallel lists, so this user's index in one gives its role in the
     * other; if the name is missing from the user list, the client goes back to the main screen.
     */
    private void refreshPlayerInfo(){
        int index = networkData.getUsers().indexOf(networkData.getUserName());

        if (index == -1) {
            DuplicateCode.showToast(activity.getString(R.string.connectionLostOnline), activity);
            goToMainScreen();
        } else {
            networkData.setRole(networkData.getUsersRole().get(index));
        }

        // Index 0 is the master; a change of the master flag asks for a button redraw.
        if (index == 0) {
            if (!networkData.isMaster()){
                networkData.setMaster(true);
                refreshButtons = true;
            }
        } else {
            if (networkData.isMaster()){
                networkData.setMaster(false);
                refreshButtons = true;
            }
        }

        if (refreshButtons) refreshButtons();
    }

    private void refreshButtons(){
        // Returns without clearing refreshButtons, so a skipped redraw is tried again on the next
        // refreshPlayerInfo.
        if (activity == null || view == null) return;
        refreshButtons = false;

        activity.runOnUiThread(() -> {
            if (networkData.getMode() == GlobalData.LOBBY){
                Button startButton = view.findViewById(R.id.startButton);

                if (networkData.isMaster()){
                    startButton.setVisibility(View.VISIBLE);
                    startButton.setOnClickListener(view -> startGame());
                } else {
                    startButton.setVisibility(View.INVISIBLE);
                }
            } else if (networkData.getMode() == GlobalData.GAME){
                Button menuButton = view.findViewById(R.id.menu);

                menuButton.setOnClickListener(view -> {
                    if (networkData.isMaster()){
                        DuplicateCode.showMenuDialogOnlineMaster(activity, NetworkConnection.this);
                    } else {
                        DuplicateCode.showMenuDialogOnline(activity, this);
                    }
                });
            }

            if (GlobalData.ADDITIONAL_INFO) {
                // masterInfoShown limits the master tip to a single toast.
                if (!masterInfoShown && networkData.isMaster()) {
                    masterInfoShown = true;
                    DuplicateCode.showToast(activity.getString(R.string.masterInfo), activity);
                }
            }
        });
    }

    @Override
    void close(){
        networkData.clear();
        timer.cancel();
    }

    /**
     * The error text is not shown; each failure adds one toward the limit the timer checks.
     */
    private void requestFail(String error){
        ++failCount;

        DuplicateCode.showToast(activity.getString(R.string.requestError), activity);
    }

    /**
     * Sends a form POST asynchronously; callbacks run on OkHttp's thread. Non-2xx replies call
     * neither callback and do not increase failCount; they are only closed.
     */
    private void mPostRequest(String url, String[][] data, RunnableWithArg<String> onSuccess, RunnableWithArg<String> onFail) {
        final FormBody.Builder formBuilder = new FormBody.Builder();

        // Each row is a name/value pair, added in order.
        for (String[] item:data) {formBuilder.add(item[0], item[1]);}
        FormBody formBody = formBuilder.build();
        Request request = new Request.Builder().url(url).post(formBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFail.run(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String res = "";
                    // A missing body leaves res empty; the handlers read charAt(0), so an empty
                    // reply throws and is caught below.
                    try {res = response.body().string();} catch (NullPointerException e){}

                    // Exceptions from the handler, such as parse errors on malformed replies, are
                    // printed and do not reach OkHttp.
                    try {onSuccess.run(res);} catch (Exception e) {e.printStackTrace();}

                    response.body().close(); // you need to close the connection when done reading
                } else response.close();
            }
        });
    }
}
