/*
 * Holds the state and board helpers shared by a game connection: the hosting activity, the current
 * screen view, the networked game data, the lobby list adapters and several flags. The word board
 * is 25 buttons whose ids are looked up by the names btn0 to btn24. Each card's colour comes from
 * networkData.wordsData.cardsType at the same index. setActivity and setView must be called before
 * any board or lobby helper, since these dereference both. Role changes, restart, disconnect and
 * close do nothing at this level.
 */
package com.obdadex.codenames;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BasicConnection {
    MainActivity activity;
    View view;
    protected boolean game_end = false;
    /**
     * Starts at -1, and refreshLobby acts only while this holds GlobalData.LOBBY.
     */
    int current_mode = -1;
    /**
     * refreshLobby() clears this at the start of a rebuild, and nothing in this class sets any of
     * these flags to true.
     */
    protected boolean refreshLobby = false;
    protected boolean refreshGame = false;
    protected boolean turnChanged = false;
    protected boolean masterInfoShown = false;
    protected Dialog confirmDialog;
    Dialog selectTeamDialog;

    ListAdapter blueCaptainAdapter;
    ListAdapter pinkCaptainAdapter;
    ListAdapter blueGuessersAdapter;
    ListAdapter pinkGuessersAdapter;
    NetworkData networkData;

    void setActivity(MainActivity activity) {
        this.activity = activity;
        // The confirmation dialog is bound to the activity passed here, so a new one is created
        // each time an activity is set.
        confirmDialog = new Dialog(this.activity);
    }
    void setView(View view) {this.view = view;}
    void changeUserRole(String username, int role) {}
    void changeUserRoles(String username0, int role0, String username1, int role1) {}
    void disconnect() {}

    protected void disableWordButtons () {
        // Ids are resolved by name at runtime, so the current view must contain buttons btn0
        // through btn24.
        for (int i = 0; i < 25; ++i) {
            String s = "btn" + i;
            int id = view.getResources().getIdentifier(s, "id", activity.getPackageName());
            Button btn = view.findViewById(id);
            btn.setEnabled(false);
        }
    }
    void restartGame() {}

    protected void showAllColorsCaptains () {
        // Makes visible again only the cards whose board indices are listed in selectedCards,
        // undoing the delayed hiding that showColorCaptain may apply. For example, index 7
        // resolves to btn7.
        for (int i = 0; i < networkData.wordsData.selectedCards.size(); ++i) {
            String s = "btn"+networkData.wordsData.selectedCards.get(i);
            int id = activity.getResources().getIdentifier(s, "id", activity.getPackageName());
            Button btn = view.findViewById(id);
            btn.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns -1 for any text Integer.parseInt rejects, including null. A real input of "-1"
     * therefore cannot be told apart from a failure.
     */
    protected int tryParseInt (String str) {
        int ret;
        try {
            ret = Integer.parseInt(str);
        } catch (NumberFormatException ignored) {
            ret = -1;
        }
        return ret;
    }

    protected void showAllColorsGuessers () {
        // Reveals the whole board: each button is disabled, painted with its card colour and made
        // visible, which also brings back cards hidden by the delayed callbacks.
        for (int i = 0; i < 25; ++i) {
            String s = "btn"+i;
            int id = view.getResources().getIdentifier(s, "id", activity.getPackageName());
            Button btn = view.findViewById(id);
            btn.setEnabled(false);
            if (networkData.wordsData.cardsType.get(i) == GlobalData.KILLER_CARD) {
                btn.setBackgroundResource(R.drawable.button_killer);
            } else if (networkData.wordsData.cardsType.get(i) == GlobalData.BLUE_CARD) {
                btn.setBackgroundResource(R.drawable.button_blue);
            } else if (networkData.wordsData.cardsType.get(i) == GlobalData.PINK_CARD) {
                btn.setBackgroundResource(R.drawable.button_pink);
            } else if (networkData.wordsData.cardsType.get(i) == GlobalData.NEUTRAL_CARD) {
                btn.setBackgroundResource(R.drawable.button_neutral);
            }
            btn.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Paints one guessed card in its plain colour and locks it. A type matching none of the four
     * constants leaves the background unchanged.
     */
    protected void showColorGuessers (int num) {
        String s = "btn"+num;
        int id = view.getResources().getIdentifier(s, "id", activity.getPackageName());
        Button btn = view.findViewById(id);
        btn.setEnabled(false);
        if (networkData.wordsData.cardsType.get(num) == GlobalData.KILLER_CARD) {
            btn.setBackgroundResource(R.drawable.button_killer);
        } else if (networkData.wordsData.cardsType.get(num) == GlobalData.BLUE_CARD) {
            btn.setBackgroundResource(R.drawable.button_blue);
        } else if (networkData.wordsData.cardsType.get(num) == GlobalData.PINK_CARD) {
            btn.setBackgroundResource(R.drawable.button_pink);
        } else if (networkData.wordsData.cardsType.get(num) == GlobalData.NEUTRAL_CARD) {
            btn.setBackgroundResource(R.drawable.button_neutral);
        }
        if (GlobalData.HIDE_CARDS_GUESSERS) {
            // When hiding is on, the card disappears 2600 ms later. game_end is checked only at
            // that moment, so a card whose timer fires after the game has ended stays shown.
            btn.postDelayed(() -> {
            if (!game_end) btn.setVisibility(View.INVISIBLE);
            }, 2600);
        }
    }
    void refreshLobby() {
        // Returns silently unless an activity and a view are attached and the lobby screen is
        // current.
        if (activity == null || view == null || current_mode != GlobalData.LOBBY) return;
        refreshLobby = false;
        // The role arrays are rebuilt on the calling thread before the runnable is posted, so the
        // UI code reads lists that are already updated.
        networkData.update_role_arrays();
        activity.runOnUiThread(() -> {
            // Each adapter is optional, and a null one is simply skipped.
            if (blueCaptainAdapter != null) {
                blueCaptainAdapter.updateList(networkData.blueCaptain);
                blueCaptainAdapter.notifyDataSetChanged();
            }
            if (pinkCaptainAdapter != null) {
                pinkCaptainAdapter.updateList(networkData.pinkCaptain);
                pinkCaptainAdapter.notifyDataSetChanged();
            }
            if (blueGuessersAdapter != null) {
                blueGuessersAdapter.updateList(networkData.blueGuessers);
                blueGuessersAdapter.notifyDataSetChanged();
            }
            if (pinkGuessersAdapter != null) {
                pinkGuessersAdapter.updateList(networkData.pinkGuessers);
                pinkGuessersAdapter.notifyDataSetChanged();
            }
        });
    }
    protected void showColorCaptain (int num) {
        String s = "btn"+num;
        int id = view.getResources().getIdentifier(s, "id", activity.getPackageName());
        Button btn = view.findViewById(id);
        // Cards already hidden are left alone. Only a card that is still visible gets the pressed
        // variant of its colour.
        if (btn.getVisibility() == View.VISIBLE) {
            if (networkData.wordsData.cardsType.get(num) == GlobalData.KILLER_CARD) {
                btn.setBackgroundResource(R.drawable.button_killer_pressed);
            } else if (networkData.wordsData.cardsType.get(num) == GlobalData.BLUE_CARD) {
                btn.setBackgroundResource(R.drawable.button_blue_pressed);
            } else if (networkData.wordsData.cardsType.get(num) == GlobalData.PINK_CARD) {
                btn.setBackgroundResource(R.drawable.button_pink_pressed);
            } else if (networkData.wordsData.cardsType.get(num) == GlobalData.NEUTRAL_CARD) {
                btn.setBackgroundResource(R.drawable.button_neutral_pressed);
            }
            if (GlobalData.HIDE_CARDS_CAPTAINS) {
                // Uses the same 2600 ms delayed hide as for guessers, controlled here by
                // HIDE_CARDS_CAPTAINS.
                btn.postDelayed(() -> {
                if (!game_end) btn.setVisibility(View.INVISIBLE);
                }, 2600);
            }
        }
    }
    void close() {}
    void goToMainScreen () {
        // Replaces whatever fills fragment_container with a new StartFragment.
        // commitAllowingStateLoss lets this run even after the activity has saved its state, where
        // commit would throw, but the change can then be lost on restore.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = new StartFragment();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }
}
