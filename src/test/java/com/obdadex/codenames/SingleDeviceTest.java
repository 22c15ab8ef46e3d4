/*
 * Plays the single-device mode on one MainActivity. The @Before method opens the mode, checks the
 * captains' view, and moves to the guessers' board. It also keeps that screen's WordsData, whose
 * card types and counters tell each test which buttons to press. Tests click cards directly and
 * check the results in both the views and the WordsData.
 */
package com.obdadex.codenames;

import static com.obdadex.codenames.TestSupport.click;
import static com.obdadex.codenames.TestSupport.idle;
import static com.obdadex.codenames.TestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class SingleDeviceTest {
    private MainActivity activity;
    private WordsData board;

    @Before
    public void openGuessersBoard() {
        // The field is static, so it is reset before every test: picks take one click unless a
        // test turns double click back on.
        GlobalData.DOUBLE_CLICK = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(10);
        click(activity, R.id.one_device);
        assertTrue(screen(activity) instanceof SingleDevice);
        assertEquals(activity.getString(R.string.goToCaptains), ((Button) activity.findViewById(R.id.g_to_c)).getText().toString());
        // The first switch shows the captains, where the cards do not take clicks.
        click(activity, R.id.g_to_c);
        // Read once; the tests rely on the screen keeping this same object as cards are picked.
        board = ReflectionHelpers.getField(screen(activity), "wordsData");
        assertFalse(card(0).isClickable());
        // change_layout makes the switch button lead to the guessers, and the next click opens
        // their board.
        click(activity, R.id.change_layout);
        assertEquals(activity.getString(R.string.goToGuessers), ((Button) activity.findViewById(R.id.g_to_c)).getText().toString());
        click(activity, R.id.g_to_c);
    }

    private Button card(int index) {
        return TestSupport.card(activity, index);
    }

    private int firstCard(int type) {
        return board.cardsType.indexOf(type);
    }

    private String endDialogText() {
        // Gives the end dialog time to appear before the latest dialog is read.
        idle(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.winners)).getText().toString();
    }

    /** The job: deal, switch to the guessers, pick every blue card, and the end dialog names blue. */
    @Test
    public void pickingAllBlueCardsWins() {
        for (int i = 0; i < 25; i++) {
            // Only blue cards are picked, each once, so blue runs out of cards and wins.
            if (board.cardsType.get(i) == GlobalData.BLUE_CARD) {
                card(i).performClick();
                assertFalse(card(i).isEnabled());
            }
        }
        assertEquals(activity.getString(R.string.mainBlueWon), endDialogText());
    }

    @Test
    public void killerEndsTheGame() {
        card(firstCard(GlobalData.KILLER_CARD)).performClick();
        assertEquals(activity.getString(R.string.mainKillerWon), endDialogText());
        // After the killer, the remaining cards are disabled too, as checked on a neutral one.
        assertFalse(card(firstCard(GlobalData.NEUTRAL_CARD)).isEnabled());
    }

    @Test
    public void doubleClickNeedsTheSameCardTwice() {
        GlobalData.DOUBLE_CLICK = true;
        int neutral = firstCard(GlobalData.NEUTRAL_CARD);
        // indexOf and lastIndexOf give two different neutral cards whenever the board has more
        // than one.
        int other = board.cardsType.lastIndexOf(GlobalData.NEUTRAL_CARD);
        card(neutral).performClick();
        card(other).performClick();
        // With double click on, a first click only marks a card, and clicking another card moves
        // the mark, so nothing is picked yet.
        assertTrue(board.selectedCards.isEmpty());
        // Only a second click on the same card picks it, and the earlier marked card stays
        // enabled.
        card(other).performClick();
        assertEquals(1, board.selectedCards.size());
        assertFalse(card(other).isEnabled());
        assertTrue(card(neutral).isEnabled());
    }

    @Test
    public void picksAndCountersSurviveSwitchingSides() {
        int pink = firstCard(GlobalData.PINK_CARD);
        // The count before the pick; if it is 9, the label checked below must read 8.
        int before = board.remain_pink;
        card(pink).performClick();
        // Going back to the captains means the counter and the card colour must be redrawn from
        // kept state.
        click(activity, R.id.change_layout);
        click(activity, R.id.g_to_c);
        assertEquals(String.valueOf(before - 1), ((TextView) activity.findViewById(R.id.txt_sec_team)).getText().toString());
        assertEquals(R.drawable.button_pink_pressed, shadowOf(card(pink).getBackground()).getCreatedFromResId());
    }
}
