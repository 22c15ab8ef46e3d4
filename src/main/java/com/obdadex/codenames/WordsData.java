/*
 * Holds the state of one board: 25 word indexes into words, 25 card types, the positions of
 * selected cards, remaining counts for the blue and pink teams, whose turn it is, and whether the
 * killer card was picked. chooseRandomData clears the board and deals a new one by shuffling the
 * full word-index and color arrays from UserData and taking the first 25 of each. countRemaining
 * recomputes the counts from cardsType and selectedCards.
 */
package com.obdadex.codenames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

class WordsData {
    String[] words;
    private Integer[] words_indexes;
    /**
     * Entries are indexes into words, not words themselves.
     */
    List<Integer> cards = new ArrayList<>();
    private Integer[] color_numbers;
    List<Integer> cardsType = new ArrayList<>();
    /**
     * Holds board positions (0 to 24) that index cardsType, as countRemaining reads them.
     */
    List<Integer> selectedCards = new ArrayList<>();
    /**
     * -1 marks counts not yet dealt or computed.
     */
    int remain_blue = -1, remain_pink = -1, turn = -1;
    boolean killer_pressed = false;

    WordsData() {
        UserData userWords = new UserData();
        words = userWords.getWords();
        words_indexes = userWords.getNumber_words();
        color_numbers = userWords.getNumber_colors();
    }

    void clear() {
        try {
            // turn is not reset here; it keeps its last value until the next deal sets it.
            killer_pressed = false;

            remain_pink = remain_blue = -1;
            cards.clear();
            cardsType.clear();
            selectedCards.clear();
        } catch (UnsupportedOperationException e) {

        }
    }

    /**
     * Example: 9 blue and 8 pink types, with 3 blue positions and 1 pink position selected, gives
     * remain_blue 6 and remain_pink 7; killer_pressed is only ever set to true here.
     */
    void countRemaining() {
        int local_remain_blue = 0, local_remain_pink = 0;
        for (int card : cardsType) {
            if (card == GlobalData.BLUE_CARD) local_remain_blue++;
            else if (card == GlobalData.PINK_CARD) local_remain_pink++;
        }
        for (int card : selectedCards) {
            if (cardsType.get(card) == GlobalData.BLUE_CARD) local_remain_blue--;
            else if (cardsType.get(card) == GlobalData.PINK_CARD) local_remain_pink--;
            else if (cardsType.get(card) == GlobalData.KILLER_CARD) killer_pressed = true;
        }
        remain_blue = local_remain_blue;
        remain_pink = local_remain_pink;
    }

    void chooseRandomData() {
        clear();
        // shuffle words
        List<Integer> list = Arrays.asList(words_indexes);
        // Arrays.asList is a view of words_indexes, so the shuffle reorders that array itself;
        // subList(0, 25) needs at least 25 entries.
        Collections.shuffle(list);
        list.toArray(words_indexes);
        // choose random 25 words
        cards.addAll(Arrays.asList(words_indexes).subList(0, 25));
        // choose random 25 colors of cards;
        list = Arrays.asList(color_numbers);
        Collections.shuffle(list);
        list.toArray(color_numbers);
        cardsType.addAll(Arrays.asList(color_numbers).subList(0, 25));
        // choose random turn from two (blue or pink)
        for (int i = 0; i < cardsType.size(); i++) {
            // Type 4 marks the extra card held by the starting team: it becomes that team's
            // card type, which gives it 9 cards to the other team's 8.
            if (cardsType.get(i) == 4) {
                // A fresh coin flip picks the starting team, whose extra card sets turn and the
                // fixed counts of 9 and 8.
                if (new Random().nextBoolean()) {
                    turn = GlobalData.BLUE_GUESSER;
                    cardsType.set(i, GlobalData.BLUE_CARD);
                    remain_blue = 9;
                    remain_pink = 8;
                } else {
                    turn = GlobalData.PINK_GUESSER;
                    cardsType.set(i, GlobalData.PINK_CARD);
                    remain_blue = 8;
                    remain_pink = 9;
                }
            }
        }
    }
}
