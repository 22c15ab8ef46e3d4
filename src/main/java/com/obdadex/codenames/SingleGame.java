/*
 * Draws the 25-card word board of the single-device game in one of two modes chosen by the
 * guessers flag, keeping it in step with the shared WordsData. In guessers mode cards start
 * neutral, and taps reveal a card's colour, lower the team counters and may end the game. In the
 * other mode every colour is shown, taps are off, and chosen cards use their pressed style. The
 * change_layout button swaps in a SingleBetween with the flag flipped, which then builds the next
 * board, so the two modes alternate over one WordsData whose selectedCards are replayed on each
 * rebuild.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class SingleGame extends Fragment {

    /**
     * Set in onAttach and used to resolve button ids by name and to reach the fragment manager and
     * dialogs.
     */
    private MainActivity activity;

    private WordsData wordsData;
    /**
     * Index of the last tapped card in double-tap mode; -1 means no card has been tapped yet.
     */
    private int last_clicked = -1;
    /**
     * Starts at 0, so the first tap always falls outside the 2000 ms window and can never select a
     * card.
     */
    private long last_time_pressed;

    /**
     * True draws the guessers' board with hidden colours; false draws the captains' board with
     * every colour shown.
     */
    private boolean guessers;

    SingleGame(WordsData wordsData, boolean guessers) {
        this.wordsData = wordsData;
        this.guessers = guessers;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View gView = inflater.inflate(R.layout.fragment_game, container, false);

        gView.findViewById(R.id.background).setBackgroundResource(GlobalData.backgrounds[GlobalData.SELECTED_BACKGROUND]);

        if (guessers) {
            // Buttons are found by the resource names btn0 to btn24, so the layout needs those 25
            // ids in board order.
            for (int i = 0; i < 25; i++) {
                String name = "btn" + i;
                int rID = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                Button btn = gView.findViewById(rID);

                ViewGroup.LayoutParams params = btn.getLayoutParams();
                params.height = GlobalData.button_height;
                params.width = GlobalData.button_width;
                btn.setLayoutParams(params);

                btn.setBackgroundResource(R.drawable.button_neutral);
                // cards maps a board slot to an index into words.
                btn.setText(wordsData.words[wordsData.cards.get(i)]);
                // Only the first button measures the text size, and the result is stored globally
                // and applied to all 25 so every word shares one size.
                if (i == 0)
                    GlobalData.font_size = DuplicateCode.findTextSize(btn, wordsData, GlobalData.button_width);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.font_size);
            }

            // Replays earlier choices so a rebuilt board shows revealed cards; counters are not
            // lowered again here, only the colour and end checks run.
            for (int i = 0; i < wordsData.selectedCards.size(); i++) {
                showColorOne(wordsData.selectedCards.get(i), gView);
            }

            for (int i = 0; i < 25; i++) {
                String name = "btn" + i;
                int id = i;
                int rID = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                Button btn = gView.findViewById(rID);
                btn.setOnClickListener(v -> {
                    if (GlobalData.DOUBLE_CLICK) {
                        // A card is chosen only by a second tap on the same card within 2000 ms:
                        // tapping card 7 at 0 ms and again at 1500 ms selects it, while tapping 7
                        // then 9 only moves last_clicked to 9.
                        if (System.currentTimeMillis() - last_time_pressed < 2000 && last_clicked == id) {
                            wordsData.selectedCards.add(id);
                            // The counter is lowered before showColorOne, which reads it to tell
                            // whether this card took the team to zero.
                            if (wordsData.cardsType.get(id) == GlobalData.BLUE_CARD) {
                                wordsData.remain_blue--;
                            }
                            if (wordsData.cardsType.get(id) == GlobalData.PINK_CARD) {
                                wordsData.remain_pink--;
                            }

                            TextView blue = gView.findViewById(R.id.txt_first_team);
                            blue.setText(String.valueOf(wordsData.remain_blue));

                            TextView pink = gView.findViewById(R.id.txt_sec_team);
                            pink.setText(String.valueOf(wordsData.remain_pink));
                            showColorOne(id, gView);
                        }
                        // Recorded on every tap, including the one that selects, so the window
                        // restarts from this tap.
                        last_clicked = id;
                        last_time_pressed = System.currentTimeMillis();
                    } else {
                        // Without double-tap mode one tap selects the card, with the same counter
                        // and colour steps as above.
                        wordsData.selectedCards.add(id);
                        if (wordsData.cardsType.get(id) == GlobalData.BLUE_CARD) {
                            wordsData.remain_blue--;
                        }
                        if (wordsData.cardsType.get(id) == GlobalData.PINK_CARD) {
                            wordsData.remain_pink--;
                        }

                        TextView blue = gView.findViewById(R.id.txt_first_team);
                        blue.setText(String.valueOf(wordsData.remain_blue));

                        TextView pink = gView.findViewById(R.id.txt_sec_team);
                        pink.setText(String.valueOf(wordsData.remain_pink));
                        showColorOne(id, gView);
                    }
                });
            }
        } else {
            for (int i = 0; i < 25; i++) {
                String name = "btn" + i;
                int rID = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                Button btn = gView.findViewById(rID);

                ViewGroup.LayoutParams params = btn.getLayoutParams();
                params.height = GlobalData.button_height;
                params.width = GlobalData.button_width;
                btn.setLayoutParams(params);

                // The captains' board shows each card's true colour from cardsType.
                if (wordsData.cardsType.get(i) == GlobalData.KILLER_CARD) {
                    btn.setBackgroundResource(R.drawable.button_killer);
                } else if (wordsData.cardsType.get(i) == GlobalData.BLUE_CARD) {
                    btn.setBackgroundResource(R.drawable.button_blue);
                } else if (wordsData.cardsType.get(i) == GlobalData.PINK_CARD) {
                    btn.setBackgroundResource(R.drawable.button_pink);
                } else if (wordsData.cardsType.get(i) == GlobalData.NEUTRAL_CARD) {
                    btn.setBackgroundResource(R.drawable.button_neutral);
                }

                btn.setText(wordsData.words[wordsData.cards.get(i)]);
                // In this mode the word buttons take no taps.
                btn.setClickable(false);
                if (i == 0)
                    GlobalData.font_size = DuplicateCode.findTextSize(btn, wordsData, GlobalData.button_width);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.font_size);
            }

            // Cards already chosen by the guessers are redrawn in their pressed style.
            for (int i = 0; i < wordsData.selectedCards.size(); i++)
                guessersChoiceOne(wordsData.selectedCards.get(i), gView);
        }
        // Both modes set the counters here, showing any decrements made in earlier turns.
        TextView blue = gView.findViewById(R.id.txt_first_team);
        blue.setText(String.valueOf(wordsData.remain_blue));

        TextView pink = gView.findViewById(R.id.txt_sec_team);
        pink.setText(String.valueOf(wordsData.remain_pink));

        Button btnMenu = gView.findViewById(R.id.menu);
        btnMenu.setOnClickListener(v -> DuplicateCode.showMenuDialogOne(activity));
        final Button changeLayout = gView.findViewById(R.id.change_layout);
        changeLayout.setOnClickListener(v -> {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Flipping guessers makes the between screen, and then the next board, use the other
            // mode.
            ft.replace(R.id.fragment_container, new SingleBetween(wordsData, !guessers));
            ft.commit();
        });
        return gView;
    }

    /**
     * Marks one chosen card on the captains' board with the pressed variant of its colour; with
     * HIDE_CARDS_CAPTAINS on, it is made INVISIBLE, so it keeps its place in the grid.
     */
    private void guessersChoiceOne(int id, View gView) {
        String name = "btn" + id;
        int rID = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        final Button btn = gView.findViewById(rID);
        if (wordsData.cardsType.get(id) == GlobalData.KILLER_CARD) {
            btn.setBackgroundResource(R.drawable.button_killer_pressed);
        } else if (wordsData.cardsType.get(id) == GlobalData.BLUE_CARD) {
            btn.setBackgroundResource(R.drawable.button_blue_pressed);
        } else if (wordsData.cardsType.get(id) == GlobalData.PINK_CARD) {
            btn.setBackgroundResource(R.drawable.button_pink_pressed);
        } else if (wordsData.cardsType.get(id) == GlobalData.NEUTRAL_CARD) {
            btn.setBackgroundResource(R.drawable.button_neutral_pressed);
        }
        if (GlobalData.HIDE_CARDS_CAPTAINS) {
            btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reveals one card on the guessers' board and checks for the end of the game. The killer card
     * ends it at once, and a blue or pink card ends it when that team's counter, already lowered
     * by the caller, is zero. On an end, all word buttons and the layout switch are disabled,
     * every colour is shown after 1000 ms, and the end dialog opens after 1500 ms. The menu stays
     * disabled until that dialog appears.
     */
    private void showColorOne(int id, View gView) {
        boolean game_end = false;
        String name = "btn" + id;
        int rID = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        final Button btn = gView.findViewById(rID);
        // Disabling the card at once stops further taps on it from adding it to selectedCards
        // again.
        btn.setEnabled(false);
        if (wordsData.cardsType.get(id) == GlobalData.KILLER_CARD) {
            btn.setBackgroundResource(R.drawable.button_killer);
            game_end = true;
            disableWordButtons();
            final Button changeLayout = gView.findViewById(R.id.change_layout);
            changeLayout.setEnabled(false);
            final Button btnMenu = gView.findViewById(R.id.menu);
            btnMenu.setEnabled(false);
            btn.postDelayed(this::showAllColors, 1000);
            btn.postDelayed(() -> {
                DuplicateCode.showEndDialog(activity, wordsData);
                btnMenu.setEnabled(true);
            }, 1500);
        } else if (wordsData.cardsType.get(id) == GlobalData.BLUE_CARD) {
            btn.setBackgroundResource(R.drawable.button_blue);
            TextView blue = gView.findViewById(R.id.txt_first_team);
            blue.setText(String.valueOf(wordsData.remain_blue));
            if (wordsData.remain_blue == 0) {
                game_end = true;
                disableWordButtons();
                final Button btnMenu = gView.findViewById(R.id.menu);
                btnMenu.setEnabled(false);
                final Button changeLayout = gView.findViewById(R.id.change_layout);
                changeLayout.setEnabled(false);
                // Moving the counter from 0 to -1 keeps a later replay of selectedCards in
                // onCreateView from passing the zero check and ending the game again.
                wordsData.remain_blue = -1;
                btn.postDelayed(this::showAllColors, 1000);
                btn.postDelayed(() -> {
                    DuplicateCode.showEndDialog(activity, wordsData);
                    btnMenu.setEnabled(true);
                }, 1500);
            }
        } else if (wordsData.cardsType.get(id) == GlobalData.PINK_CARD) {
            btn.setBackgroundResource(R.drawable.button_pink);
            TextView pink = gView.findViewById(R.id.txt_sec_team);
            pink.setText(String.valueOf(wordsData.remain_pink));
            if (wordsData.remain_pink == 0) {
                game_end = true;
                disableWordButtons();
                final Button btnMenu = gView.findViewById(R.id.menu);
                final Button changeLayout = gView.findViewById(R.id.change_layout);
                changeLayout.setEnabled(false);
                // Same guard as for blue: -1 keeps a replay from ending the game a second time.
                wordsData.remain_pink = -1;
                btnMenu.setEnabled(false);
                btn.postDelayed(this::showAllColors, 1000);
                btn.postDelayed(() -> {
                    DuplicateCode.showEndDialog(activity, wordsData);
                    btnMenu.setEnabled(true);
                }, 1500);
            }
        }
        // With HIDE_CARDS_GUESSERS on, a revealed card is hidden 2400 ms later; after an end the
        // hide is skipped so the full board stays in view.
        if (!game_end) {
            if (GlobalData.HIDE_CARDS_GUESSERS) {
                btn.postDelayed(() -> btn.setVisibility(View.INVISIBLE), 2400);
            }
        }
    }

    /**
     * Looks up the buttons through getView(), which is the view this fragment holds when the
     * method runs.
     */
    private void disableWordButtons() {
        for (int i = 0; i < 25; i++) {
            String name = "btn" + i;
            int rID = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            Button btn = getView().findViewById(rID);
            btn.setEnabled(false);
        }
    }

    /**
     * Runs 1000 ms after a game ends and draws all 25 cards in their unpressed colours, making any
     * hidden cards visible again so the whole key is shown.
     */
    private void showAllColors() {
        for (int i = 0; i < 25; i++) {
            String name = "btn" + i;
            int rID = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            Button btn = getView().findViewById(rID);
            if (wordsData.cardsType.get(i) == GlobalData.KILLER_CARD) {
                btn.setBackgroundResource(R.drawable.button_killer);
            } else if (wordsData.cardsType.get(i) == GlobalData.BLUE_CARD) {
                btn.setBackgroundResource(R.drawable.button_blue);
            } else if (wordsData.cardsType.get(i) == GlobalData.PINK_CARD) {
                btn.setBackgroundResource(R.drawable.button_pink);
            } else if (wordsData.cardsType.get(i) == GlobalData.NEUTRAL_CARD) {
                btn.setBackgroundResource(R.drawable.button_neutral);
            }
            btn.setVisibility(View.VISIBLE);
        }
    }
}
