/*
 * Builds the 5×5 card board of an online game from the state held in the shared
 * FirebaseConnection, and draws it differently for each role. Captains see every card's colour and
 * cannot click. Guessers see neutral cards and pass a click to selectCard only on their own turn.
 * Cards picked earlier are drawn again, and the turn label and remaining counts are shown. A
 * role-dependent button lets a guesser hand the turn over through setTurn. onAttach must store the
 * host activity before onCreateView runs, because the view code reads resources and shows toasts
 * through it.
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

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import static com.obdadex.codenames.DuplicateCode.*;
import static com.obdadex.codenames.GlobalData.*;

public class FirebaseGame extends Fragment {

    /**
     * Given by the constructor and kept when the fragment re-attaches; onAttach then gives it the
     * new activity.
     */
    private FirebaseConnection firebaseConnection;
    private MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The cast assumes the host is a MainActivity; any other host throws
            // ClassCastException here.
            activity = (MainActivity) getActivity();
            if (firebaseConnection != null) {
                firebaseConnection.setActivity(activity);
            }
        }
    }

    /**
     * This constructor takes an argument and there is no no-arg constructor; MainActivity restores
     * no screen, so the framework never re-creates this fragment by itself.
     */
    FirebaseGame(FirebaseConnection dataConnection){
        this.firebaseConnection = dataConnection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_game, container,
                false);

        TextView blueScore = v.findViewById(R.id.txt_first_team);
        TextView pinkScore = v.findViewById(R.id.txt_sec_team);
        View background = v.findViewById(R.id.background);
        background.setBackgroundResource(backgrounds[SELECTED_BACKGROUND]);
        // The connection gets this view and mode GAME, and its turnChanged flag is cleared each
        // time the board is built.
        firebaseConnection.setView(v);
        firebaseConnection.current_mode = GAME;
        // Runs before any getRole() call below, so every role branch in this method sees the same
        // result.
        firebaseConnection.networkData.update_role_arrays();
        firebaseConnection.turnChanged = false;
        // A team-selection dialog left open from the lobby would cover the board, so it is closed
        // here.
        if(firebaseConnection.selectTeamDialog != null && firebaseConnection.selectTeamDialog.isShowing()) firebaseConnection.selectTeamDialog.dismiss();

        if(firebaseConnection.networkData.getRole() == BLUE_CAPTAIN || firebaseConnection.networkData.getRole() == PINK_CAPTAIN){
            // Buttons are found by resource name "btn0" to "btn24", so the layout must declare all
            // 25 ids.
            for (int i = 0; i < 25; i++) {
                String name = "btn" + i;
                Button button = v.findViewById(activity.getResources().getIdentifier(name, "id",
                        activity.getPackageName()));
                ViewGroup.LayoutParams params = button.getLayoutParams();
                params.height = button_height;
                params.width = button_width;
                button.setLayoutParams(params);
                // cards holds indices into words, so if cards.get(0) is 17, button 0 shows
                // words[17].
                button.setText(firebaseConnection.networkData.wordsData.words[firebaseConnection.networkData.wordsData.cards.get(i)]);
                button.setClickable(false);
                // The background follows cardsType; a type that matches none of the four constants
                // keeps the layout's own background.
                if (firebaseConnection.networkData.wordsData.cardsType.get(i) == KILLER_CARD)
                    button.setBackgroundResource(R.drawable.button_killer);
                else if (firebaseConnection.networkData.wordsData.cardsType.get(i) == BLUE_CARD)
                    button.setBackgroundResource(R.drawable.button_blue);
                else if (firebaseConnection.networkData.wordsData.cardsType.get(i) == PINK_CARD)
                    button.setBackgroundResource(R.drawable.button_pink);
                else if (firebaseConnection.networkData.wordsData.cardsType.get(i) == NEUTRAL_CARD)
                    button.setBackgroundResource(R.drawable.button_neutral);
                // The text size is measured once, on button 0 at button_width, and stored in the
                // global font_size so all 25 cards use one size.
                if (i == 0) font_size = findTextSize(button, firebaseConnection.networkData.wordsData, button_width);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
            }
            // Cards already picked are redrawn as pressed, so a board built mid-game matches the
            // game so far.
            for (int i = 0; i < firebaseConnection.networkData.wordsData.selectedCards.size(); i++) {
                showColorCaptain(firebaseConnection.networkData.wordsData.selectedCards.get(i), v);
            }
        }
        else {
            for (int i = 0; i < 25; i++) {
                String name = "btn" + i;
                final Button button = v.findViewById(activity.getResources().getIdentifier(name, "id",
                        activity.getPackageName()));
                ViewGroup.LayoutParams params = button.getLayoutParams();
                params.height = button_height;
                params.width = button_width;
                button.setLayoutParams(params);
                button.setBackgroundResource(R.drawable.button_neutral);
                button.setText(firebaseConnection.networkData.wordsData.words[firebaseConnection.networkData.wordsData.cards.get(i)]);
                // k is a final copy of i, so each listener keeps its own card index.
                final int k = i;
                button.setOnClickListener(v1 -> {
                    // Turn values are guesser roles, so a click works only when turn equals this
                    // player's role, for example BLUE_GUESSER on blue's turn.
                    if (firebaseConnection.networkData.wordsData.turn == firebaseConnection.networkData.getRole()) {
                        // A click while the team-selection dialog is showing is ignored, with no
                        // toast.
                        if ((firebaseConnection.selectTeamDialog == null) || !firebaseConnection.selectTeamDialog.isShowing())
                            firebaseConnection.selectCard(k);
                    } else {
                        showToast(activity.getString(R.string.wrongTurn), activity);
                    }
                });
                if (i == 0) font_size = findTextSize(button, firebaseConnection.networkData.wordsData, button_width);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);

            }
            // Picked cards are redrawn here in their real colour and disabled.
            for (int i = 0; i < firebaseConnection.networkData.wordsData.selectedCards.size(); i++) {
                showColorGuessers(firebaseConnection.networkData.wordsData.selectedCards.get(i), v);
            }
        }
        // The turn decides which team's label is marked. The counters come from the board and the
        // cards already picked, so a view created mid-game shows what is left.
        if (firebaseConnection.networkData.wordsData.turn == BLUE_GUESSER) {
            blueScore.setBackgroundResource(R.drawable.button_blue_team_selected);
            pinkScore.setBackgroundResource(R.drawable.button_pink_team);
        }
        else {
            blueScore.setBackgroundResource(R.drawable.button_blue_team);
            pinkScore.setBackgroundResource(R.drawable.button_pink_team_selected);
        }
        // countRemaining must run before remain_blue and remain_pink are read.
        firebaseConnection.networkData.wordsData.countRemaining();
        blueScore.setText(String.valueOf(firebaseConnection.networkData.wordsData.remain_blue));
        pinkScore.setText(String.valueOf(firebaseConnection.networkData.wordsData.remain_pink));

        Button menu = v.findViewById(R.id.menu);
        menu.setOnClickListener(view -> {
            // The game master gets a different menu dialog from the other players.
            if (firebaseConnection.networkData.isMaster()) {
                showMenuDialogOnlineMaster(activity, firebaseConnection);
            }
            else {
                showMenuDialogOnline(activity, firebaseConnection);
            }
        });

        // For guessers this button ends the turn; for captains it only shows their team and cannot
        // be clicked.
        AutoResizeButton change_layout = v.findViewById(R.id.change_layout);
        change_layout.setText(R.string.endTurn);
        // The pink captain gets the pink background; the blue captain keeps the layout's default.
        if(firebaseConnection.networkData.getRole() == PINK_CAPTAIN){
            change_layout.setBackgroundResource(R.drawable.aula_pink);
            change_layout.setClickable(false);
            change_layout.setText(R.string.pinkTeam);
            if (ADDITIONAL_INFO) {
                showToast(activity.getString(R.string.pinkCaptainInfo), activity);
            }
        }
        else if(firebaseConnection.networkData.getRole() == BLUE_CAPTAIN){
            change_layout.setClickable(false);
            change_layout.setText(R.string.blueTeam);
            if (ADDITIONAL_INFO) {
                showToast(activity.getString(R.string.blueCaptainInfo), activity);
            }
        }
        else if(firebaseConnection.networkData.getRole() == PINK_GUESSER){
            change_layout.setBackgroundResource(R.drawable.aula_pink);
            // Pink guessers can pass the turn to BLUE_GUESSER only while it is pink's turn;
            // otherwise they see the wrong-turn toast.
            change_layout.setOnClickListener(v1 -> {
                if (firebaseConnection.networkData.wordsData.turn == PINK_GUESSER)
                    firebaseConnection.setTurn(BLUE_GUESSER);
                else {
                    showToast(activity.getString(R.string.wrongTurn), activity);
                }
            });
            if (ADDITIONAL_INFO) {
                showToast(activity.getString(R.string.pinkGuesserInfo), activity);
            }
        }
        else if (firebaseConnection.networkData.getRole() == BLUE_GUESSER) {
            // This mirrors the pink branch: the turn passes to PINK_GUESSER only from
            // BLUE_GUESSER.
            change_layout.setOnClickListener(v1 -> {
                if (firebaseConnection.networkData.wordsData.turn == BLUE_GUESSER)
                    firebaseConnection.setTurn(PINK_GUESSER);
                else {
                    showToast(activity.getString(R.string.wrongTurn), activity);
                }
            });
            if (ADDITIONAL_INFO) {
                showToast(activity.getString(R.string.blueGuesserInfo), activity);
            }

        }

        if (ADDITIONAL_INFO) {
            // The task runs once on the Timer's own thread after 3000 ms, and reads the turn at
            // that moment, not when the view was built.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (firebaseConnection.networkData.wordsData.turn == BLUE_GUESSER) {
                        showToast(activity.getString(R.string.blueTurn), activity);
                    } else {
                        showToast(activity.getString(R.string.pinkTurn), activity);
                    }
                }
            };
            timer.schedule(task, 3000);
        }
        return v;
    }

    /**
     * Marks a picked card for captains with its "pressed" drawable. An invisible button is
     * skipped. When HIDE_CARDS_CAPTAINS is set, the card is hidden 2600 ms later; INVISIBLE keeps
     * its space, so the grid does not shift.
     */
    private void showColorCaptain(final int position, View v) {
        String name = "btn" + position;
        final Button button = v.findViewById(v.getResources().getIdentifier(name, "id",
                activity.getPackageName()));
        if (button.getVisibility() == View.VISIBLE) {
            if (firebaseConnection.networkData.wordsData.cardsType.get(position) == KILLER_CARD) {
                button.setBackgroundResource(R.drawable.button_killer_pressed);
            } else if (firebaseConnection.networkData.wordsData.cardsType.get(position) == BLUE_CARD) {
                button.setBackgroundResource(R.drawable.button_blue_pressed);
            } else if (firebaseConnection.networkData.wordsData.cardsType.get(position) == PINK_CARD) {
                button.setBackgroundResource(R.drawable.button_pink_pressed);
            } else if (firebaseConnection.networkData.wordsData.cardsType.get(position) == NEUTRAL_CARD) {
                button.setBackgroundResource(R.drawable.button_neutral_pressed);
            }
            if (HIDE_CARDS_CAPTAINS)
                button.postDelayed(() -> button.setVisibility(View.INVISIBLE), 2600);
        }

    }

    /**
     * Reveals a picked card's real colour to guessers and disables it, so its click listener can
     * no longer fire. When HIDE_CARDS_GUESSERS is set, the card becomes invisible after 2600 ms.
     */
    private void showColorGuessers(final int position, View v) {
        String name = "btn" + position;
        final Button button = v.findViewById(v.getResources().getIdentifier(name, "id",
                activity.getPackageName()));
        button.setEnabled(false);
        if (firebaseConnection.networkData.wordsData.cardsType.get(position) == KILLER_CARD) {
            button.setBackgroundResource(R.drawable.button_killer);
        } else if (firebaseConnection.networkData.wordsData.cardsType.get(position) == BLUE_CARD) {
            button.setBackgroundResource(R.drawable.button_blue);
        } else if (firebaseConnection.networkData.wordsData.cardsType.get(position) == PINK_CARD) {
            button.setBackgroundResource(R.drawable.button_pink);
        } else if (firebaseConnection.networkData.wordsData.cardsType.get(position) == NEUTRAL_CARD) {
            button.setBackgroundResource(R.drawable.button_neutral);
        }
        if (HIDE_CARDS_GUESSERS)
            button.postDelayed(() -> button.setVisibility(View.INVISIBLE), 2600);
    }
}
