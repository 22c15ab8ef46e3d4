/*
 * Static helpers shared by the game screens: a single replaceable toast, a string-to-int list
 * conversion, builders for the menu, instruction and end-of-game dialogs, and a text-size fit for
 * the card words. Every dialog builder runs on the UI thread and stores a new Dialog in
 * activity.dialog. Each then sets a title-less layout with a transparent window background, wires
 * the buttons and shows the dialog. Click handlers read activity.dialog at click time, so they act
 * on whichever dialog the field holds then. The online variants leave a session by calling
 * disconnect, close and goToMainScreen in that order. The offline variants swap fragments in
 * fragment_container instead.
 */
package com.obdadex.codenames;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

class DuplicateCode {
    /**
     * Holds the last toast so the next one can cancel it rather than queue behind a long toast; it
     * is read and written only inside runOnUiThread.
     */
    static Toast mToast;

    /**
     * May be called from any thread; with a null activity no toast is shown.
     */
    static void showToast(final String message, final MainActivity activity) {
        if (activity != null) {
            try {
                activity.runOnUiThread(() -> {
                    // Cancels a still-visible earlier toast so only the newest message stays on
                    // screen.
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    Spannable centeredText = new SpannableString(message);
                    // The alignment span centres every line of the message inside the toast.
                    centeredText.setSpan(
                            new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            0,
                            message.length() - 1,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    );
                    mToast = Toast.makeText(activity, centeredText, Toast.LENGTH_LONG);
                    mToast.show();
                });
            } catch (NullPointerException ignored) {

            }
        }
    }

    /**
     * Empty strings are skipped, so the result can be shorter than the input. Example: ["3", "",
     * "12"] gives [3, 12]. Any other non-numeric entry throws NumberFormatException.
     */
    static List<Integer> toIntList(List<String> list) {
        List<Integer> intList = new ArrayList<>(list.size());
        for (String string : list) {
            if (!string.equals("")) {
                int toInt = Integer.parseInt(string);
                intList.add(toInt);
            }
        }
        return intList;
    }

    /**
     * Lobby menu with instructions, close, ads and exit buttons; exit ends the connection and
     * returns to the main screen.
     */
    static void showMenuDialogOnlineLobby(MainActivity activity, BasicConnection basicConnection) {
        activity.runOnUiThread(() -> {
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The placeholder view is replaced at once by the layout set on the next line.
            activity.dialog.setContentView(new View(activity));
            activity.dialog.setContentView(R.layout.activity_menu_guessers);
            try {
                // The try covers a dialog whose getWindow() returns null; otherwise the window
                // background is made transparent.
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (NullPointerException ignore) {
            }
            activity.dialog.setCancelable(true);
            Button instruction = activity.dialog.findViewById(R.id.instruction);
            // The menu is dismissed first because showInstructionDialog replaces activity.dialog
            // with the instruction dialog.
            instruction.setOnClickListener(v12 -> {
                activity.dialog.dismiss();
                showInstructionDialog(activity);
            });
            Button close = activity.dialog.findViewById(R.id.menu_close);
            close.setOnClickListener(view -> activity.dialog.dismiss());
            // A fresh ad request is made each time a menu opens; the ads button shows
            // mInterstitialAd only if it is non-null at click time, otherwise it does nothing.
            activity.createAdRequest();
            Button ads = activity.dialog.findViewById(R.id.menu_ads);
            ads.setOnClickListener(view -> {
                if (activity.mInterstitialAd != null) {
                    activity.mInterstitialAd.show(activity);
                }
            });
            Button exit = activity.dialog.findViewById(R.id.menu_exit);
            // Disconnect and close run before goToMainScreen, so the session is torn down before
            // the screen changes.
            exit.setOnClickListener(view -> {
                activity.dialog.dismiss();
                basicConnection.disconnect();
                basicConnection.close();
                basicConnection.goToMainScreen();
            });
            activity.dialog.show();
        });
    }

    /**
     * In-game menu for non-host players; it shows the game name in upper case, and tapping the
     * name copies it.
     */
    static void showMenuDialogOnline(MainActivity activity, BasicConnection basicConnection) {
        activity.runOnUiThread(() -> {
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(new View(activity));
            activity.dialog.setContentView(R.layout.menu_online);
            try {
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (NullPointerException ignore) {
            }
            activity.dialog.setCancelable(true);

            TextView gameName = activity.dialog.findViewById(R.id.gameName);
            gameName.setText(basicConnection.networkData.getGameName().toUpperCase());
            gameName.setOnClickListener(v1 -> {
                if (activity != null) {
                    // Copies the displayed, upper-cased name under the R.string.gameName label,
                    // then confirms with a toast.
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText(activity.getString(R.string.gameName), gameName.getText());
                    clipboard.setPrimaryClip(clip);
                    DuplicateCode.showToast(activity.getString(R.string.textCopied), activity);
                }
            });

            Button close = activity.dialog.findViewById(R.id.menu_close);
            close.setOnClickListener(view -> activity.dialog.dismiss());
            activity.createAdRequest();
            Button ads = activity.dialog.findViewById(R.id.menu_ads);
            ads.setOnClickListener(view -> {
                if (activity.mInterstitialAd != null) {
                    activity.mInterstitialAd.show(activity);
                }
            });
            Button exit = activity.dialog.findViewById(R.id.menu_exit);
            exit.setOnClickListener(view -> {
                activity.dialog.dismiss();
                basicConnection.disconnect();
                basicConnection.close();
                basicConnection.goToMainScreen();
            });
            activity.dialog.show();
        });
    }

    /**
     * Host in-game menu: like showMenuDialogOnline, plus a new-words button that dismisses the
     * menu and calls restartGame.
     */
    static void showMenuDialogOnlineMaster(MainActivity activity, BasicConnection basicConnection) {
        activity.runOnUiThread(() -> {
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(new View(activity));
            activity.dialog.setContentView(R.layout.menu_online_master);
            try {
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (NullPointerException ignore) {
            }
            activity.dialog.setCancelable(true);

            TextView gameName = activity.dialog.findViewById(R.id.gameName);
            gameName.setText(basicConnection.networkData.getGameName().toUpperCase());

            gameName.setOnClickListener(v12 -> {
                if (activity != null) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText(activity.getString(R.string.gameName), gameName.getText());
                    clipboard.setPrimaryClip(clip);
                    DuplicateCode.showToast(activity.getString(R.string.textCopied), activity);
                }
            });

            Button close = activity.dialog.findViewById(R.id.menu_close);
            close.setOnClickListener(view -> activity.dialog.dismiss());
            activity.createAdRequest();
            Button ads = activity.dialog.findViewById(R.id.menu_ads);
            ads.setOnClickListener(view -> {
                if (activity.mInterstitialAd != null) {
                    activity.mInterstitialAd.show(activity);
                }
            });
            Button newGame = activity.dialog.findViewById(R.id.menu_new_words);
            newGame.setOnClickListener(view -> {
                activity.dialog.dismiss();
                basicConnection.restartGame();
            });
            Button exit = activity.dialog.findViewById(R.id.menu_exit);
            exit.setOnClickListener(view -> {
                activity.dialog.dismiss();
                basicConnection.disconnect();
                basicConnection.close();
                basicConnection.goToMainScreen();
            });
            activity.dialog.show();
        });
    }

    /**
     * Instruction dialog with only a close button.
     */
    static void showInstructionDialog(MainActivity activity) {
        activity.runOnUiThread(() -> {
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(new View(activity));
            activity.dialog.setContentView(R.layout.activity_instruction);
            try {
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (NullPointerException ignore) {
            }
            activity.dialog.setCancelable(true);

            // LineBreaker and its justification constant exist only from API 29 (Q); older devices
            // keep the default alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TextView techWords = activity.dialog.findViewById(R.id.instr_tech);
                techWords.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);

                TextView instructionWords = activity.dialog.findViewById(R.id.instr_game);
                instructionWords.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
            }

            Button close = activity.dialog.findViewById(R.id.menu_close);
            close.setOnClickListener(view -> activity.dialog.dismiss());
            activity.dialog.show();
        });
    }

    /**
     * Single-device menu; new words and main screen both work by replacing the fragment in
     * fragment_container.
     */
    static void showMenuDialogOne(MainActivity activity) {
        activity.runOnUiThread(() -> {
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(new View(activity));
            activity.dialog.setContentView(R.layout.activity_menu_captains);
            try {
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (NullPointerException ignore) {
            }
            activity.dialog.setCancelable(true);

            Button newGame = activity.dialog.findViewById(R.id.menu_new_words);
            newGame.setOnClickListener(view -> {
                activity.dialog.dismiss();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // A new SingleDevice fragment is created rather than reused, so a fresh game
                // starts.
                fragmentTransaction.replace(R.id.fragment_container, new SingleDevice());
                fragmentTransaction.commit();
            });
            Button instruction = activity.dialog.findViewById(R.id.instruction);
            instruction.setOnClickListener(view -> {
                activity.dialog.dismiss();
                showInstructionDialog(activity);
            });
            Button exit = activity.dialog.findViewById(R.id.menu_exit);
            exit.setText(activity.getString(R.string.mainScreen));
            exit.setOnClickListener(view -> {
                activity.dialog.dismiss();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, new StartFragment());
                // commitAllowingStateLoss does not throw if the activity state was already saved,
                // unlike the plain commit used for new words.
                fragmentTransaction.commitAllowingStateLoss();
            });
            Button close = activity.dialog.findViewById(R.id.menu_close);
            close.setOnClickListener(view -> activity.dialog.dismiss());
            activity.createAdRequest();
            Button ads = activity.dialog.findViewById(R.id.menu_ads);
            ads.setOnClickListener(view -> {
                if (activity.mInterstitialAd != null) {
                    activity.mInterstitialAd.show(activity);
                }
            });
            activity.dialog.show();
        });
    }

    /**
     * End-of-game dialog for a single device. The winner comes from the remaining counts in
     * wordsData.
     */
    static void showEndDialog(MainActivity activity, WordsData wordsData) {
        activity.runOnUiThread(() -> {
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(new View(activity));
            activity.dialog.setContentView(R.layout.activity_end);
            try {
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (NullPointerException ignore) {
            }
            activity.dialog.setCancelable(true);
            TextView endGame = activity.dialog.findViewById(R.id.winners);
            Button nextGame = activity.dialog.findViewById(R.id.menu_new_words);
            // Blue is checked first, so blue wins even when both counts are 0. Example:
            // remain_blue 0 and remain_pink 2 gives mainBlueWon; 3 and 1 gives the mainKillerWon
            // text.
            if (wordsData.remain_blue <= 0) {
                endGame.setVisibility(View.VISIBLE);
                endGame.setTextSize(18);
                endGame.setText(activity.getString(R.string.mainBlueWon));
                try {
                    // Swaps the transparent background set earlier for a drawable matching the
                    // outcome.
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background_blue_win);
                } catch (NullPointerException nullPointerException) {
                    // Do nothing
                }
            } else if (wordsData.remain_pink <= 0) {
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background_pink_win);
                } catch (NullPointerException nullPointerException) {
                    // Do nothing
                }
                endGame.setVisibility(View.VISIBLE);
                endGame.setTextSize(18);
                endGame.setText(activity.getString(R.string.mainPinkWon));
            } else {
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background);
                } catch (NullPointerException nullPointerException) {
                    // Do nothing
                }
                endGame.setVisibility(View.VISIBLE);
                endGame.setTextSize(18);
                endGame.setText(activity.getString(R.string.mainKillerWon));
            }
            // The new-game button is wired only when the layout contains it.
            if (nextGame != null) {
                nextGame.setOnClickListener(view -> {
                    activity.dialog.dismiss();
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, new SingleDevice());
                    fragmentTransaction.commit();
                });
            }
            // The resume button only closes the dialog, leaving the board as it is.
            Button close = activity.dialog.findViewById(R.id.menu_resume);
            close.setOnClickListener(view -> activity.dialog.dismiss());
            Button exit = activity.dialog.findViewById(R.id.menu_exit);
            exit.setText(activity.getString(R.string.mainScreen));
            exit.setOnClickListener(view -> {
                activity.dialog.dismiss();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, new StartFragment());
                fragmentTransaction.commit();
            });
            activity.createAdRequest();
            Button ads = activity.dialog.findViewById(R.id.menu_ads);
            ads.setOnClickListener(view -> {
                if (activity.mInterstitialAd != null) {
                    activity.mInterstitialAd.show(activity);
                }
            });
            activity.dialog.show();
        });
    }

    /**
     * Online end-of-game dialog. The host gets activity_end, other players get
     * activity_end_guessers, and the winner is picked as in showEndDialog from the shared
     * wordsData.
     */
    static void showEndDialogOnline(MainActivity activity, BasicConnection basicConnection) {
        activity.runOnUiThread(() -> {
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(new View(activity));
            if (basicConnection.networkData.isMaster()) {
                activity.dialog.setContentView(R.layout.activity_end);
            } else {
                activity.dialog.setContentView(R.layout.activity_end_guessers);
            }
            try {
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (NullPointerException ignore) {

            }
            activity.dialog.setCancelable(true);

            TextView endGame = activity.dialog.findViewById(R.id.winners);

            if (basicConnection.networkData.wordsData.remain_blue <= 0) {
                endGame.setVisibility(View.VISIBLE);
                endGame.setTextSize(18);
                endGame.setText(activity.getString(R.string.mainBlueWon));
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background_blue_win);
                } catch (NullPointerException ignore) {
                }
            } else if (basicConnection.networkData.wordsData.remain_pink <= 0) {
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background_pink_win);
                } catch (NullPointerException ignore) {
                }
                endGame.setVisibility(View.VISIBLE);
                endGame.setTextSize(18);
                endGame.setText(activity.getString(R.string.mainPinkWon));
            } else {
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background);
                } catch (NullPointerException ignore) {
                }
                endGame.setVisibility(View.VISIBLE);
                endGame.setTextSize(18);
                endGame.setText(activity.getString(R.string.mainKillerWon));
            }
            // Only the host has menu_new_words wired, and it restarts through the connection;
            // other players never look the button up.
            if (basicConnection.networkData.isMaster()) {
                Button nextGame = activity.dialog.findViewById(R.id.menu_new_words);
                if (nextGame != null) {
                    nextGame.setOnClickListener(view -> {
                        activity.dialog.dismiss();
                        basicConnection.restartGame();
                    });
                }
            }
            Button close = activity.dialog.findViewById(R.id.menu_resume);
            close.setOnClickListener(view -> activity.dialog.dismiss());
            Button exit = activity.dialog.findViewById(R.id.menu_exit);
            // The exit button is relabeled to disconnect and ends the session in the same order as
            // the menus.
            exit.setText(activity.getString(R.string.disconnect));
            exit.setOnClickListener(view -> {
                activity.dialog.dismiss();
                basicConnection.disconnect();
                basicConnection.close();
                basicConnection.goToMainScreen();
            });
            activity.createAdRequest();
            Button ads = activity.dialog.findViewById(R.id.menu_ads);
            ads.setOnClickListener(view -> {
                if (activity.mInterstitialAd != null) {
                    activity.mInterstitialAd.show(activity);
                }
            });
            activity.dialog.show();
        });
    }

    // Smallest text size at which each of the 25 card words fits the given width, minus a margin
    static float findTextSize(Button button, WordsData wordsData, float width) {
        // A copy of the button's Paint is measured and resized, so the button's own text size is
        // never touched.
        Paint p = new Paint(button.getPaint());
        // 1000 is a starting bound that the first word's fitted size replaces.
        float min = 1000;
        // p is reused across the 25 cards, so each word starts from the size the previous word
        // ended at; cards.get(j) is the index into words.
        for (int j = 0; j < 25; j++) {
            float w = p.measureText(wordsData.words[wordsData.cards.get(j)]);

            // A word that is too wide shrinks 1 unit at a time until it is no wider than width.
            if (w > width) {
                while (w > width) {
                    p.setTextSize(p.getTextSize() - 1f);
                    w = p.measureText(wordsData.words[wordsData.cards.get(j)]);
                }
            } else if (w < width) {
                // A word that is too narrow grows until it reaches width, then steps back 1 to the
                // last size that stayed narrower. Example: with width 100, sizes 20, 21 and 22
                // measure 80, 95 and 105, so the loop stops at 22 and the word settles at 21.
                while (w < width) {
                    p.setTextSize(p.getTextSize() + 1f);
                    w = p.measureText(wordsData.words[wordsData.cards.get(j)]);
                }

                p.setTextSize(p.getTextSize() - 1f);
            }

            if (min > p.getTextSize()) {
                min = p.getTextSize();
            }
        }
        // The smallest fitted size minus 8 is returned; for example, a minimum of 30 gives 22.
        return min - 8;
    }
}
