/*
 * Builds the 5x5 board for an online game from the state held by the shared NetworkConnection.
 * onCreateView hands the new view to the connection and switches it to game mode. It then fills
 * the buttons btn0 to btn24 one of two ways. Captains see every card's colour and cannot tap
 * cards; guessers see neutral cards, and a tap sends the card index through selectCard. Cards
 * listed in selectedCards are then redrawn as revealed, so a rebuilt view matches the game so far.
 * The lower button either ends the turn for guessers or shows a captain's team.
 */
package com.obdadex.codenames;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class OnlineGame extends Fragment {
    /**
     * Supplied by the constructor and shared with the other online screens; its networkData holds
     * the roles, words, card types and current turn that drive every choice below.
     */
    private NetworkConnection networkConnection;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so it is available
     * there for resource ids, strings and toasts.
     */
    private MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Points the connection at the activity this fragment is now attached to.
        if (context instanceof Activity) {
            activity = (MainActivity) getActivity();
            if(networkConnection != null)
                networkConnection.setActivity(activity);
        }
    }

    /**
     * Has no no-argument constructor; MainActivity restores no screen, so the system never
     * re-creates this fragment on its own. It is always built with a live connection.
     */
    OnlineGame(NetworkConnection nc) {
        networkConnection = nc;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game, container, false);

        final TextView blueTeamText = view.findViewById(R.id.txt_first_team);
        final TextView pinkTeamText = view.findViewById(R.id.txt_sec_team);
        view.findViewById(R.id.background).setBackgroundResource(GlobalData.backgrounds[GlobalData.SELECTED_BACKGROUND]);

        // Registers this board with the connection and marks the mode as GAME before anything is
        // drawn.
        networkConnection.setView(view);
        networkConnection.current_mode = GlobalData.GAME;
        networkConnection.setPaused(false);

        networkConnection.networkData.update_role_arrays();
        networkConnection.turnChanged = false;

        // Closes a team-selection dialog that is still showing so it does not cover the board.
        if (networkConnection.selectTeamDialog != null) {
            if (networkConnection.selectTeamDialog.isShowing()) {
                networkConnection.selectTeamDialog.dismiss();
            }
        }

        // Captain view: every card shows its colour by type and is not clickable; the guesser
        // branch below shows every card as neutral.
        if (networkConnection.networkData.getRole() == GlobalData.BLUE_CAPTAIN || networkConnection.networkData.getRole() == GlobalData.PINK_CAPTAIN) {

            for (int i = 0; i < 25; i++) {
                // Button ids are looked up by name, e.g. i = 7 looks up "btn7", so the layout must
                // declare btn0 to btn24 for findViewById to return a button.
                String name = "btn" + i;
                final int id = activity.getResources().getIdentifier(name, "id",
                        activity.getPackageName());
                final Button button = view.findViewById(id);
                // Every card gets the same size from GlobalData, so the grid stays uniform.
                ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
                layoutParams.height = GlobalData.button_height;
                layoutParams.width = GlobalData.button_width;
                button.setLayoutParams(layoutParams);

                // cards holds indices into words, e.g. if cards.get(3) is 120 the fourth button
                // shows words[120].
                button.setText(networkConnection.networkData.wordsData.words[networkConnection.networkData.wordsData.cards.get(i)]);
                button.setClickable(false);

                // A card type that matches none of the four constants keeps the layout's default
                // background.
                if (networkConnection.networkData.wordsData.cardsType.get(i) == GlobalData.KILLER_CARD)
                    button.setBackgroundResource(R.drawable.button_killer);
                else if (networkConnection.networkData.wordsData.cardsType.get(i) == GlobalData.BLUE_CARD)
                    button.setBackgroundResource(R.drawable.button_blue);
                else if (networkConnection.networkData.wordsData.cardsType.get(i) == GlobalData.PINK_CARD) {
                    button.setBackgroundResource(R.drawable.button_pink);
                }else if (networkConnection.networkData.wordsData.cardsType.get(i) == GlobalData.NEUTRAL_CARD) {
                    button.setBackgroundResource(R.drawable.button_neutral);
                }

                // The text size is computed only for the first button and stored in
                // GlobalData.font_size; the other 24 buttons reuse it, so all cards share one
                // size.
                if(i == 0) GlobalData.font_size = DuplicateCode.findTextSize(button, networkConnection.networkData.wordsData, GlobalData.button_width);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.font_size);
            }

            // Cards already revealed switch to the pressed drawables, which tell them apart from
            // unrevealed ones.
            for (int i = 0; i < networkConnection.networkData.wordsData.selectedCards.size(); i++)
                showColorCaptain(networkConnection.networkData.wordsData.selectedCards.get(i), view);
        }
        else {

            // Guesser view: colours stay hidden until a card is revealed.
            for (int i = 0; i < 25; i++) {
                String name = "btn" + i;
                final int id = activity.getResources().getIdentifier(name, "id",
                        activity.getPackageName());
                final Button button = view.findViewById(id);
                ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
                layoutParams.height = GlobalData.button_height;
                layoutParams.width = GlobalData.button_width;
                button.setLayoutParams(layoutParams);

                button.setBackgroundResource(R.drawable.button_neutral);
                button.setText(networkConnection.networkData.wordsData.words[networkConnection.networkData.wordsData.cards.get(i)]);

                // A final copy of i is needed for the click lambda to capture.
                final int cardNumber = i;
                button.setOnClickListener(view12 -> {
                    // A tap counts only when the turn equals this player's role and no
                    // team-selection dialog is showing; the index goes out as a string, e.g. "12".
                    if (networkConnection.networkData.wordsData.turn == networkConnection.networkData.getRole()) {
                        if (networkConnection.selectTeamDialog == null || !networkConnection.selectTeamDialog.isShowing()) {
                            networkConnection.selectCard("" + cardNumber);
                        }
                    } else {
                        DuplicateCode.showToast(activity.getString(R.string.wrongTurn), activity);
                    }
                });
                if (i == 0)
                    GlobalData.font_size = DuplicateCode.findTextSize(button, networkConnection.networkData.wordsData, GlobalData.button_width);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.font_size);
            }

            // Revealed cards get their true colour and are disabled, so they cannot be picked
            // again after the view is rebuilt.
            for (int i = 0; i < networkConnection.networkData.wordsData.selectedCards.size(); i++)
                showColorGuessers(networkConnection.networkData.wordsData.selectedCards.get(i), view);
        }

        // The turn marks the team label; the counters are counted from the board and the cards
        // already revealed, so a view rebuilt mid-game shows what is left.
        if (networkConnection.networkData.wordsData.turn == GlobalData.BLUE_GUESSER) {
            blueTeamText.setBackgroundResource(R.drawable.button_blue_team_selected);
            pinkTeamText.setBackgroundResource(R.drawable.button_pink_team);
        }
        else {
            blueTeamText.setBackgroundResource(R.drawable.button_blue_team);
            pinkTeamText.setBackgroundResource(R.drawable.button_pink_team_selected);
        }
        // Must run before remain_blue and remain_pink are read just below.
        networkConnection.networkData.wordsData.countRemaining();

        blueTeamText.setText(String.valueOf(networkConnection.networkData.wordsData.remain_blue));
        pinkTeamText.setText(String.valueOf(networkConnection.networkData.wordsData.remain_pink));

        final Button menu = view.findViewById(R.id.menu);

        menu.setOnClickListener(view1 -> {
            // The master's menu differs from everyone else's.
            if (networkConnection.networkData.isMaster())
                DuplicateCode.showMenuDialogOnlineMaster(activity, networkConnection);
            else
                DuplicateCode.showMenuDialogOnline(activity, networkConnection);
        });

        // For captains this button is a team label; for guessers it ends the turn.
        final AutoResizeButton endTurn = view.findViewById(R.id.change_layout);
        endTurn.setText(R.string.endTurn);

        // Captain buttons are made unclickable and show the team name; only the pink role changes
        // the background, and blue keeps the layout default.
        if (networkConnection.networkData.getRole() == GlobalData.PINK_CAPTAIN){
            endTurn.setBackgroundResource(R.drawable.aula_pink);
            endTurn.setClickable(false);
            endTurn.setText(R.string.pinkTeam);
            if(GlobalData.ADDITIONAL_INFO) DuplicateCode.showToast(activity.getString(R.string.pinkCaptainInfo), activity);
        }
        else if (networkConnection.networkData.getRole() == GlobalData.BLUE_CAPTAIN){
            endTurn.setClickable(false);
            endTurn.setText(R.string.blueTeam);
            if(GlobalData.ADDITIONAL_INFO) DuplicateCode.showToast(activity.getString(R.string.blueCaptainInfo), activity);
        }
        else if (networkConnection.networkData.getRole() == GlobalData.PINK_GUESSER) {
            endTurn.setBackgroundResource(R.drawable.aula_pink);
            endTurn.setOnClickListener(view13 -> {
                if (networkConnection.networkData.wordsData.turn == GlobalData.PINK_GUESSER) {
                    networkConnection.setTurn(GlobalData.BLUE_GUESSER);
                } else{
                    DuplicateCode.showToast(activity.getString(R.string.wrongTurn), activity);
                }

            });
            if(GlobalData.ADDITIONAL_INFO) DuplicateCode.showToast(activity.getString(R.string.pinkGuesserInfo), activity);
        }
        else if (networkConnection.networkData.getRole() == GlobalData.BLUE_GUESSER){
            endTurn.setOnClickListener(view14 -> {
                if (networkConnection.networkData.wordsData.turn == GlobalData.BLUE_GUESSER) {
                    networkConnection.setTurn(GlobalData.PINK_GUESSER);
                } else{
                    DuplicateCode.showToast(activity.getString(R.string.wrongTurn), activity);
                }

            });
            if(GlobalData.ADDITIONAL_INFO) DuplicateCode.showToast(activity.getString(R.string.blueGuesserInfo), activity);
        }

        // When extra info is on, a toast naming the team to play is shown 3000 ms after the board
        // is built, so it follows the role toasts above.
        if(GlobalData.ADDITIONAL_INFO){
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(networkConnection.networkData.wordsData.turn == GlobalData.BLUE_GUESSER){
                        DuplicateCode.showToast(activity.getString(R.string.blueTurn), activity);
                    }
                    else{
                        DuplicateCode.showToast(activity.getString(R.string.pinkTurn), activity);
                    }
                }

            }, 3000);
        }


        return view;
    }

    /**
     * Only a visible button is recoloured, so a card already hidden is not redrawn and gets no
     * second hide timer.
     */
    private void showColorCaptain(int position, View view) {
        String name ="btn" + position;
        final int id = view.getResources().getIdentifier(name, "id",
                activity.getPackageName());
        Button button = view.findViewById(id);
        if (button.getVisibility() == View.VISIBLE) {
            if(networkConnection.networkData.wordsData.cardsType.get(position) == GlobalData.KILLER_CARD)
                button.setBackgroundResource(R.drawable.button_killer_pressed);
            else if(networkConnection.networkData.wordsData.cardsType.get(position) == GlobalData.BLUE_CARD)
                button.setBackgroundResource(R.drawable.button_blue_pressed);
            else if(networkConnection.networkData.wordsData.cardsType.get(position) == GlobalData.PINK_CARD)
                button.setBackgroundResource(R.drawable.button_pink_pressed);
            else if (networkConnection.networkData.wordsData.cardsType.get(position) == GlobalData.NEUTRAL_CARD)
                button.setBackgroundResource(R.drawable.button_neutral_pressed);

            // With HIDE_CARDS_CAPTAINS on, the revealed card disappears 2600 ms later; INVISIBLE
            // keeps its space, so the grid does not shift.
            if(GlobalData.HIDE_CARDS_CAPTAINS)
                button.postDelayed(() -> button.setVisibility(View.INVISIBLE), 2600);
        }
    }

    /**
     * Marks a revealed card for guessers: the button is disabled so it cannot be chosen again, and
     * it shows its true colour.
     */
    private void showColorGuessers(int position, View view) {
        String name ="btn" + position;
        final int id = view.getResources().getIdentifier(name, "id",
                activity.getPackageName());
        Button button = view.findViewById(id);
        button.setEnabled(false);

        if(networkConnection.networkData.wordsData.cardsType.get(position) == GlobalData.KILLER_CARD)
            button.setBackgroundResource(R.drawable.button_killer);
        else if(networkConnection.networkData.wordsData.cardsType.get(position) == GlobalData.BLUE_CARD)
            button.setBackgroundResource(R.drawable.button_blue);
        else if(networkConnection.networkData.wordsData.cardsType.get(position) == GlobalData.PINK_CARD)
            button.setBackgroundResource(R.drawable.button_pink);
        else if (networkConnection.networkData.wordsData.cardsType.get(position) == GlobalData.NEUTRAL_CARD) {
            button.setBackgroundResource(R.drawable.button_neutral);
        }

        // With HIDE_CARDS_GUESSERS on, the card vanishes after 2600 ms while still taking its
        // place in the grid.
        if(GlobalData.HIDE_CARDS_GUESSERS)
            button.postDelayed(() -> button.setVisibility(View.INVISIBLE), 2600);
    }
}
