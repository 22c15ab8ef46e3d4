/*
 * Shows a screen between turns of the single-device game, where one button swaps it for a
 * SingleGame board built from the same WordsData and guessers flag, so the game state carries
 * across the switch. The menu button opens the shared menu dialog, and a banner ad is requested
 * each time the view is built.
 */
package com.obdadex.codenames;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SingleBetween extends Fragment {

    /**
     * Set in onAttach from the host activity; the click handlers use it for strings, the fragment
     * manager and the menu dialog.
     */
    private MainActivity activity;
    private WordsData wordsData;
    /**
     * Passed on unchanged to the next SingleGame to pick its board mode; when true, the button is
     * relabelled with the goToGuessers string.
     */
    private boolean guessers;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (MainActivity) getActivity();
        }
    }

    public SingleBetween(WordsData wordsData, boolean guessers) {
        this.wordsData = wordsData;
        this.guessers = guessers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View gView = inflater.inflate(R.layout.fragment_single_between_game, container, false);

        // The background comes from a shared table indexed by the globally selected background, so
        // all screens look alike.
        gView.findViewById(R.id.background).setBackgroundResource(GlobalData.backgrounds[GlobalData.SELECTED_BACKGROUND]);

        Button button = gView.findViewById(R.id.g_to_c);
        if (guessers) {
            button.setText(activity.getString(R.string.goToGuessers));
        }

        button.setOnClickListener(v -> {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Replace keeps one fragment in the container, and the new board gets this same
            // WordsData object.
            ft.replace(R.id.fragment_container, new SingleGame(wordsData, guessers));
            ft.commit();
        });

        Button btnMenu = gView.findViewById(R.id.menu);

        // Only the right margin is taken from GlobalData.menu_margin; the left, top and bottom
        // margins are reset to zero.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnMenu.getLayoutParams();
        lp.setMargins(0, 0, GlobalData.menu_margin, 0);
        btnMenu.setLayoutParams(lp);
        btnMenu.setOnClickListener(v -> DuplicateCode.showMenuDialogOne(activity));
        final AdView ad_banner = gView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        ad_banner.loadAd(adRequest);
        return gView;
    }
}
