package com.obdadex.codenames;

/**
 * Start of the one-device game: deals a fresh board and opens the between screen that leads to
 * the captains' board.
 */
public class SingleDevice extends SingleBetween {

    public SingleDevice() {
        // dealBoard is static because the board must exist before super() is called.
        super(dealBoard(), false);
    }

    private static WordsData dealBoard() {
        WordsData wordsData = new WordsData();
        wordsData.chooseRandomData();
        return wordsData;
    }
}
