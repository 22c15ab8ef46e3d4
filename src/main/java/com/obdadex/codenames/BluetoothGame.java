/*
 * Shows the 5x5 board of a Bluetooth game for either side, chosen by bluetoothData.IsMaster. The
 * master side deals cards unless it is reconnecting, paints all 25 buttons in their card colours,
 * queues the board for the guessers, and replays earlier choices through guessersChoice after a
 * reconnect. The guesser side shows every card as neutral and reveals a card on click, records it
 * in selectedCards and sends it with sendClickedWord. A reveal lowers the team counters; a count
 * reaching zero or the killer card locks the board, shows all colours after 1 s and the end dialog
 * after 1.5 s. All game state lives in the BluetoothData and its wordsData, which the start
 * fragments pass in.
 */
package com.obdadex.codenames;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class BluetoothGame extends Fragment {

    /**
     * Shared connection and game state. Each fragment built from it reads and updates the same
     * wordsData.
     */
    private BluetoothData bluetoothData;

    //Both
    private MainActivity activity;

    //Guessers
    private int last_clicked = -1;
    /**
     * Time of that click in milliseconds, compared against the 2000 ms window.
     */
    private long last_time_pressed;

    /**
     * The shared BluetoothData is passed in instead of being restored from arguments; MainActivity
     * restores no screen, so the system never recreates this fragment without it.
     */
    BluetoothGame(BluetoothData bluetoothData){
        this.bluetoothData = bluetoothData;
    }

    /**
     * Points the shared BluetoothData at the hosting activity. The cast throws ClassCastException
     * if the host is not a MainActivity.
     */
    public void onAttach(Context context){
        super.onAttach(context);
        if(context instanceof Activity){
            this.activity = (MainActivity) getActivity();
            bluetoothData.activity = activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game, container, false);

        // Registers this board with the shared BluetoothData before any card is painted or sent.
        bluetoothData.setView(view);

        // Set on every build of the board, including after a reconnect or a New words restart.
        bluetoothData.gameStarted = true;
        bluetoothData.paused = false;

        //SET BACKGROUND
        View background = view.findViewById(R.id.background);
        // The background drawable is picked from GlobalData.backgrounds by the SELECTED_BACKGROUND
        // index.
        background.setBackgroundResource(GlobalData.backgrounds[GlobalData.SELECTED_BACKGROUND]);

        // Closes a dialog still showing from the previous screen. The null checks cover a first
        // launch, when no dialog exists yet.
        if((activity != null) && (activity.dialog != null) && activity.dialog.isShowing()){
            activity.dialog.dismiss();
        }

        if(bluetoothData.IsMaster){

            // A reconnect keeps the board already held in wordsData; otherwise chooseRandomData
            // deals a new one.
            if(!bluetoothData.reconnected) {
                bluetoothData.wordsData.chooseRandomData();
            }

            //CHANGE BUTTONS SIZES ACCORDING TO CHOSEN BUTTONS SIZE
            for(int i =0;i<25;i++){
                // Buttons btn0 to btn24 are looked up by resource name, so the layout must define
                // all 25 ids or findViewById returns null.
                String buttonID = "btn" + i;
                int resID = activity.getResources().getIdentifier(buttonID,"id",activity.getPackageName());
                Button button = view.findViewById(resID);
                ViewGroup.LayoutParams params = button.getLayoutParams();
                params.height = GlobalData.button_height;
                params.width = GlobalData.button_width;
                button.setLayoutParams(params);

                // cards holds indexes into words, so card i shows words[cards.get(i)].
                button.setText(bluetoothData.wordsData.words[bluetoothData.wordsData.cards.get(i)]);
                // The master only sees the colours and never picks cards.
                button.setClickable(false);

                // Each card type maps to one drawable. A type that matches none keeps the layout's
                // own background.
                if(bluetoothData.wordsData.cardsType.get(i) == GlobalData.KILLER_CARD ){
                    button.setBackgroundResource(R.drawable.button_killer);
                }else if(bluetoothData.wordsData.cardsType.get(i) == GlobalData.BLUE_CARD){
                    button.setBackgroundResource(R.drawable.button_blue);
                }else if(bluetoothData.wordsData.cardsType.get(i) == GlobalData.PINK_CARD){
                    button.setBackgroundResource(R.drawable.button_pink);
                }else if(bluetoothData.wordsData.cardsType.get(i) == GlobalData.NEUTRAL_CARD){
                    button.setBackgroundResource(R.drawable.button_neutral);
                }

                // The text size is measured once on the first button and stored globally. The
                // other 24 buttons reuse it, which relies on every button having the same width.
                if(i == 0){
                    //FIND TEXT SIZE
                    GlobalData.font_size =  DuplicateCode.findTextSize(button, bluetoothData.wordsData, GlobalData.button_width );
                }

                // The stored size is applied in raw pixels, so the system font scale is not
                // applied on top of it.
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.font_size);
            }

            if(bluetoothData.reconnected){

                // Each index is passed as a string, one at a time, in the order the cards were
                // chosen.
                for(int i=0; i<bluetoothData.wordsData.selectedCards.size(); i ++){
                    bluetoothData.guessersChoice(String.valueOf(bluetoothData.wordsData.selectedCards.get(i)));
                }

                bluetoothData.reconnected = false;
            }else{
                // Only a fresh game is sent; after a reconnect the guessers already hold this board.
                // The "g" command is queued before the words and colours are sent, so it goes out
                // first.
                bluetoothData.awaiting_commands.add("g");
                bluetoothData.sendWords(bluetoothData.wordsData.cards);
                bluetoothData.sendColors(bluetoothData.wordsData.cardsType);
            }

            // The counters show remain_blue and remain_pink exactly as wordsData holds them at
            // this point.
            TextView blueTeam = view.findViewById(R.id.txt_first_team);
            blueTeam.setText(String.valueOf(bluetoothData.wordsData.remain_blue));
            TextView pinkTeam = view.findViewById(R.id.txt_sec_team);
            pinkTeam.setText(String.valueOf(bluetoothData.wordsData.remain_pink));

            final Button menu = view.findViewById(R.id.menu);

            menu.setOnClickListener(v -> showMenuDialogCaptains());

        }else{  //GUESSERS

            // A fresh game drops earlier choices. A reconnect keeps them so they can be revealed
            // again further down.
            if(!bluetoothData.reconnected) {
                bluetoothData.wordsData.selectedCards.clear();
            }

            //FIND TEXT SIZE/ BUTTONS SIZES
            for (int i = 0; i < 25; i++) {
                // Final copy of the loop index for use inside the click lambda.
                final int index = i;
                String buttonID = "btn" + i;



                int resID = activity.getResources().getIdentifier(buttonID, "id", activity.getPackageName());

                final Button button = view.findViewById(resID);

                ViewGroup.LayoutParams params = button.getLayoutParams();
                params.height = GlobalData.button_height;
                params.width = GlobalData.button_width;
                button.setLayoutParams(params);

                // Every card starts neutral, so the real colours stay hidden until a card is
                // revealed.
                button.setBackgroundResource(R.drawable.button_neutral);
                button.setText(bluetoothData.wordsData.words[bluetoothData.wordsData.cards.get(i)]);

                if (i == 0) {
                    //FIND TEXT SIZE
                    GlobalData.font_size = DuplicateCode.findTextSize(button, bluetoothData.wordsData, GlobalData.button_width );
                }

                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.font_size);

                button.setOnClickListener(v -> {

                        // In double-click mode a card is revealed only if the same index was
                        // clicked less than 2000 ms before. Example: btn5 at t=0 only records;
                        // btn5 again at t=1500 reveals it. Clicking btn7 in between resets the
                        // pair.
                        if (GlobalData.DOUBLE_CLICK) {
                            if ((System.currentTimeMillis() - last_time_pressed) < 2000 && last_clicked == index) {
                                // showColor disables the revealed button, so it fires no further
                                // clicks.
                                showColor(index, view);
                                bluetoothData.wordsData.selectedCards.add(index);
                                bluetoothData.sendClickedWord(index);
                            }


                            // Updated on every click, including the one that reveals.
                            last_clicked = index;
                            last_time_pressed = System.currentTimeMillis();
                        } else {
                            // Single-click mode reveals, records and sends at once.
                            showColor(index,view);
                            bluetoothData.wordsData.selectedCards.add(index);
                            bluetoothData.sendClickedWord(index);
                        }



                    });

            }

            if(bluetoothData.reconnected){

                for(int i=0; i<bluetoothData.wordsData.selectedCards.size(); i ++){
                    // Each stored card is revealed again through showColor, which also lowers the
                    // counters.
                    showColor(bluetoothData.wordsData.selectedCards.get(i),view);
                }

                bluetoothData.reconnected = false;
            }

            // countRemaining runs after the replay. The labels set below therefore come from it,
            // not from the decrements showColor made during the replay.
            bluetoothData.wordsData.countRemaining();

            final Button menu = view.findViewById(R.id.menu);

            menu.setOnClickListener(v -> showMenuDialogGuessers());

            TextView blueTeam = view.findViewById(R.id.txt_first_team);
            blueTeam.setText(String.valueOf(bluetoothData.wordsData.remain_blue));
            TextView pinkTeam = view.findViewById(R.id.txt_sec_team);
            pinkTeam.setText(String.valueOf(bluetoothData.wordsData.remain_pink));

        }

        final Button change_layout = view.findViewById(R.id.change_layout);

        // The layout switch is hidden in the Bluetooth game.
        change_layout.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Builds a new dialog on the UI thread and stores it in activity.dialog, where onCreateView
     * can find and dismiss it. If getWindow returns null, the NullPointerException is ignored and
     * the dialog keeps its default background.
     */
    private void showMenuDialogCaptains(){
        activity.runOnUiThread(() -> {
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(new View(activity));
            activity.dialog.setContentView(R.layout.activity_menu_captains);

            try {
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }catch (NullPointerException ignored){}

            activity.dialog.setCancelable(true);

            Button new_words = activity.dialog.findViewById(R.id.menu_new_words);

            //NEW WORDS
            new_words.setOnClickListener(view1 -> {

                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container,new BluetoothGame(bluetoothData));
                transaction.commit();


                activity.dialog.dismiss();
            });

            Button instruction = activity.dialog.findViewById(R.id.instruction);
            instruction.setOnClickListener(view12 -> {
                activity.dialog.dismiss();
                DuplicateCode.showInstructionDialog(activity);
            });

            Button exit  = activity.dialog.findViewById(R.id.menu_exit);
            exit.setOnClickListener(v -> {
                // "rr" is queued only while the connection is up. closedManually is set in every
                // case.
                if(!bluetoothData.isConnectionLost()){
                    bluetoothData.awaiting_commands.add("rr");
                }

                bluetoothData.closedManually = true;

                (new CountDownTimer(700,100){
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        bluetoothData.closingSequence();
                    }
                }).start();

            });

            TextView closeWindow  = activity.dialog.findViewById(R.id.menu_close);
            closeWindow.setOnClickListener(v -> activity.dialog.dismiss());

            // The ad button shows the interstitial only if mInterstitialAd is already non-null;
            // otherwise a click does nothing.
            activity.createAdRequest();
            Button ad = activity.dialog.findViewById(R.id.menu_ads);
            ad.setOnClickListener(view13 -> {
                if(activity.mInterstitialAd != null){
                    activity.mInterstitialAd.show(activity);
                }
            });

            activity.dialog.show();
        });
    }

    /**
     * Chooses the winner from the -1 markers set by showColor. remain_blue == -1 means blue found
     * all its cards, remain_pink == -1 means pink did, and neither means the killer card ended the
     * game. Example: blue at 1, a blue card is revealed, the count drops to 0 and is set to -1, so
     * this dialog shows mainBlueWon on the blue background.
     */
    private void showGuessersEndDialog(){
        activity.runOnUiThread(() -> {
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(new View(activity));
            activity.dialog.setContentView(R.layout.activity_end_guessers);

            try {
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }catch (NullPointerException ignored){}

            activity.dialog.setCancelable(true);

            //TEXT ON THE DIALOG BOX
            TextView winners = activity.dialog.findViewById(R.id.winners);

            //DIALOG BACKGROUND
            if(bluetoothData.wordsData.remain_blue == -1){
                winners.setVisibility(View.VISIBLE);
                winners.setTextSize(18);

                winners.setText(activity.getString(R.string.mainBlueWon));
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background_blue_win);
                }catch (NullPointerException ignored){}
            }else if(bluetoothData.wordsData.remain_pink == -1){
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background_pink_win);
                }catch (NullPointerException ignored){}

                winners.setVisibility(View.VISIBLE);
                winners.setTextSize(18);

                winners.setText(activity.getString(R.string.mainPinkWon));

            }else {
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background);
                }catch (NullPointerException ignored){}

                winners.setVisibility(View.VISIBLE);
                winners.setTextSize(18);

                winners.setText(activity.getString(R.string.mainKillerWon));
            }

            //RESUME

            Button resumeData = activity.dialog.findViewById(R.id.menu_resume);
            // Resume only closes the dialog; the board stays disabled.
            resumeData.setOnClickListener(v -> activity.dialog.dismiss());

            Button exit  = activity.dialog.findViewById(R.id.menu_exit);
            exit.setOnClickListener(v -> {
                // This exit closes the dialog first and does not set closedManually, unlike the
                // two menu exits. It reads the connectionLost field rather than calling
                // isConnectionLost.
                activity.dialog.dismiss();

                if(!bluetoothData.connectionLost){
                    bluetoothData.awaiting_commands.add("rr");
                }

                (new CountDownTimer(700,100){
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        bluetoothData.closingSequence();
                    }
                }).start();

            });

            activity.createAdRequest();
            Button ad = activity.dialog.findViewById(R.id.menu_ads);
            ad.setOnClickListener(view1 -> {
                if(activity.mInterstitialAd != null){
                    activity.mInterstitialAd.show(activity);
                }
            });

            activity.dialog.show();
        });
    }

    /**
     * Same dialog set-up as the captains menu, without the New words button.
     */
    private void showMenuDialogGuessers(){
        activity.runOnUiThread(() -> {
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(new View(activity));
            activity.dialog.setContentView(R.layout.activity_menu_guessers);

            try {
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }catch (NullPointerException ignored){}

            activity.dialog.setCancelable(true);

            Button exit  = activity.dialog.findViewById(R.id.menu_exit);
            exit.setOnClickListener(v -> {
                if(!bluetoothData.connectionLost){
                    bluetoothData.awaiting_commands.add("rr");
                }

                bluetoothData.closedManually = true;

                (new CountDownTimer(700,100){
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        bluetoothData.closingSequence();
                    }
                }).start();

            });

            Button instruction = activity.dialog.findViewById(R.id.instruction);
            instruction.setOnClickListener(view12 -> {
                activity.dialog.dismiss();
                DuplicateCode.showInstructionDialog(activity);
            });

            TextView closeWindow  = activity.dialog.findViewById(R.id.menu_close);
            closeWindow.setOnClickListener(v -> activity.dialog.dismiss());

            activity.createAdRequest();
            Button ad = activity.dialog.findViewById(R.id.menu_ads);
            ad.setOnClickListener(view13 -> {
                if(activity.mInterstitialAd != null){
                    activity.mInterstitialAd.show(activity);
                }
            });

            activity.dialog.show();
        });
    }

    /**
     * Reveals card buttonID on the given view and disables it so it cannot be chosen twice.
     * Neutral cards change no counter.
     */
    private void showColor(int buttonID, View view){

        String id = "btn" + buttonID;

        int resID = activity.getResources().getIdentifier(id,"id",activity.getPackageName());
        Button button = view.findViewById(resID);

        button.setEnabled(false);

        //TRUE WHEN THIS CARD ENDED THE GAME
        boolean card_won = false;

        if (bluetoothData.wordsData.cardsType.get(buttonID) == GlobalData.KILLER_CARD){
            button.setBackgroundResource(R.drawable.button_killer);

            // The killer card ends the game at once. All cards are locked, and the menu stays
            // disabled until the end dialog is posted 1.5 s later, 0.5 s after every colour is
            // shown.
            disableWordButtons();

            card_won = true;

            final Button menu = view.findViewById(R.id.menu);
            menu.setEnabled(false);

            button.postDelayed(this::showAllColors, 1000);
            button.postDelayed(() -> {
                showGuessersEndDialog();
                menu.setEnabled(true);
            }, 1500);


        }else if(bluetoothData.wordsData.cardsType.get(buttonID) == GlobalData.BLUE_CARD){
            button.setBackgroundResource(R.drawable.button_blue);
            // Lowers the blue count and refreshes its label immediately.
            bluetoothData.wordsData.remain_blue--;
            TextView blueTeam = view.findViewById(R.id.txt_first_team);
            blueTeam.setText(String.valueOf(bluetoothData.wordsData.remain_blue));

            if(bluetoothData.wordsData.remain_blue == 0){

                disableWordButtons();

                // Zero becomes -1 so showGuessersEndDialog can tell which team won.
                bluetoothData.wordsData.remain_blue = -1;

                card_won = true;
                final Button menu = view.findViewById(R.id.menu);
                menu.setEnabled(false);

                button.postDelayed(this::showAllColors, 1000);
                button.postDelayed(() -> {
                    showGuessersEndDialog();
                    menu.setEnabled(true);
                }, 1500);
            }

        }else if(bluetoothData.wordsData.cardsType.get(buttonID) == GlobalData.PINK_CARD){
            button.setBackgroundResource(R.drawable.button_pink);
            bluetoothData.wordsData.remain_pink--;
            TextView pinkTeam = view.findViewById(R.id.txt_sec_team);
            pinkTeam.setText(String.valueOf(bluetoothData.wordsData.remain_pink));

            if(bluetoothData.wordsData.remain_pink == 0){

                disableWordButtons();

                // Same -1 marker as for blue, read by showGuessersEndDialog to pick the pink win.
                bluetoothData.wordsData.remain_pink = -1;

                card_won = true;
                final Button menu = view.findViewById(R.id.menu);
                menu.setEnabled(false);

                button.postDelayed(this::showAllColors, 1000);
                button.postDelayed(() -> {
                    showGuessersEndDialog();
                    menu.setEnabled(true);
                }, 1500);
            }
        }

        // With HIDE_CARDS_GUESSERS set, a revealed card disappears after 2 s. The card that ended
        // the game stays, and showAllColors makes every card visible again.
        if(!card_won && GlobalData.HIDE_CARDS_GUESSERS){
            button.postDelayed(() -> button.setVisibility(View.INVISIBLE), 2000);
        }

    }

    private void disableWordButtons(){
        // Locks all 25 cards, looked up on getView() rather than the view passed to showColor.
        for(int i = 0; i < 25; i++){
            String buttonID = "btn" + i;
            int resID = activity.getResources().getIdentifier(buttonID, "id", activity.getPackageName());
            // Only called straight from showColor, while the view exists.
            Button button = getView().findViewById(resID);
            button.setEnabled(false);
        }
    }

    /**
     * Paints every card in its true colour and makes it visible again, undoing any hidden ones.
     */
    private void showAllColors(){
        // Posted with a delay from showColor; the board may be gone by then.
        if(getView() == null) return;
        for(int i = 0; i < 25; i++){
            String buttonID = "btn" + i;
            int resID = activity.getResources().getIdentifier(buttonID, "id", activity.getPackageName());
            Button button = getView().findViewById(resID);

            if(bluetoothData.wordsData.cardsType.get(i) == GlobalData.KILLER_CARD){
                button.setBackgroundResource(R.drawable.button_killer);
            }else if(bluetoothData.wordsData.cardsType.get(i) == GlobalData.BLUE_CARD){
                button.setBackgroundResource(R.drawable.button_blue);
            }else if(bluetoothData.wordsData.cardsType.get(i) == GlobalData.PINK_CARD){
                button.setBackgroundResource(R.drawable.button_pink);
            }else if(bluetoothData.wordsData.cardsType.get(i) == GlobalData.NEUTRAL_CARD){
                button.setBackgroundResource(R.drawable.button_neutral);
            }
            button.setVisibility(View.VISIBLE);
        }
    }
}
