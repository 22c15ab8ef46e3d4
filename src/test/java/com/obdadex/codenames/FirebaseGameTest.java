/*
 * Drives online mode under Robolectric with Firebase Auth and the Realtime Database. Helpers start
 * MainActivity, sign in by handing the sign-in intent back as its own result, create or join a
 * room, and write extra players straight into the room's users node. Tests read the current
 * screen's FirebaseConnection by reflection and wait on lobby lists, boards, dialogs and database
 * values. Some tests call FirebaseConnection methods on a connection that is never shown, with the
 * game reference pointed at a fixed path.
 */
package com.obdadex.codenames;

import static com.obdadex.codenames.TestSupport.card;
import static com.obdadex.codenames.TestSupport.click;
import static com.obdadex.codenames.TestSupport.idle;
import static com.obdadex.codenames.TestSupport.screen;
import static com.obdadex.codenames.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class FirebaseGameTest {

    @Before
    public void signedOutOnTheSecondServer() {
        // Each test starts signed out, with server place 1 stored in shared preferences.
        FirebaseAuth.getInstance().signOut();
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit().putInt(GlobalData.SERVER_PLACE, 1).commit();
        GlobalData.ADDITIONAL_INFO = false;
    }

    private static FirebaseConnection connection(MainActivity client) {
        // Only valid while the current screen has a firebaseConnection field.
        return ReflectionHelpers.getField(screen(client), "firebaseConnection");
    }

    private MainActivity startApp() {
        MainActivity client = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(10);
        return client;
    }

    /** Online with nobody signed in opens Google's sign-in; handing its intent back signs in. */
    private MainActivity signIn() {
        MainActivity client = startApp();
        click(client, R.id.online);
        ShadowActivity shadow = shadowOf(client);
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        // The started intent is returned as the result data with RESULT_OK.
        shadow.receiveResult(signIn, Activity.RESULT_OK, signIn);
        waitFor("the online start screen", () -> screen(client) instanceof FirebaseStart);
        return client;
    }

    private MainActivity openOnline(String name, String code) {
        // FirebaseAuth is shared across the process, so only the first client in a test goes
        // through sign-in; later clients start already signed in.
        MainActivity client = FirebaseAuth.getInstance().getCurrentUser() == null ? signIn() : startApp();
        // After signIn the screen is already FirebaseStart; otherwise the online button opens it.
        if (!(screen(client) instanceof FirebaseStart)) click(client, R.id.online);
        ((EditText) client.findViewById(R.id.nameInput)).setText(name);
        ((EditText) client.findViewById(R.id.gameNameInput)).setText(code);
        return client;
    }

    private MainActivity create(String name) {
        // An empty game code is used to create a room.
        MainActivity client = openOnline(name, "");
        click(client, R.id.start);
        waitFor("the lobby", () -> screen(client) instanceof FirebaseLobby);
        return client;
    }

    private MainActivity join(String name, String code) {
        MainActivity client = openOnline(name, code);
        // Nothing is awaited here; callers wait for the lobby or for a toast.
        click(client, R.id.joinGame);
        return client;
    }

    /** Another player written into the game directly, without the app. */
    private static void addPlayer(String code, String name, int role) {
        // updateChildren merges role and master into the user's node without touching the rest of
        // the game.
        Map<String, Object> player = new HashMap<>();
        player.put("role", role);
        player.put("master", false);
        FirebaseDatabase.getInstance().getReference("rooms/" + code + "/game/users/" + name).updateChildren(player);
    }


    /** The job: sign in, create, join, start, pick a card and confirm it; both boards show it. */
    @Test
    public void twoClientsSignInCreateJoinStartPickAndConfirm() {
        MainActivity ala = create("Ala");
        String code = connection(ala).networkData.getGameName();
        // The creator is the first player, so by findRole's rule for an empty list they become the
        // pink captain.
        assertEquals(GlobalData.PINK_CAPTAIN, connection(ala).networkData.getRole());
        addPlayer(code, "Cy", GlobalData.BLUE_CAPTAIN);
        // Cy already holds the blue captain role, so Bob is expected among the pink guessers; the
        // join uses the upper-cased code and is still expected to reach the lobby.
        MainActivity bob = join("Bob", code.toUpperCase());
        waitFor("Bob in the lobby", () -> screen(bob) instanceof FirebaseLobby);
        addPlayer(code, "Dan", GlobalData.BLUE_GUESSER);
        waitFor("both lobbies listing both", () -> connection(ala).pinkGuessersAdapter.getList().contains("Bob")
                && connection(bob).pinkCaptainAdapter.getList().contains("Ala")
                && connection(ala).blueGuessersAdapter.getList().contains("Dan"));

        click(ala, R.id.startButton);
        waitFor("both boards", () -> screen(ala) instanceof FirebaseGame && screen(bob) instanceof FirebaseGame);
        // The turn is forced to pink guessers, so Bob's pick is allowed.
        FirebaseDatabase.getInstance().getReference("rooms/" + code + "/game/turn").setValue(GlobalData.PINK_GUESSER);
        WordsData board = connection(bob).networkData.wordsData;
        waitFor("the pink team's turn", () -> board.turn == GlobalData.PINK_GUESSER);

        int pink = board.cardsType.indexOf(GlobalData.PINK_CARD);
        card(bob, pink).performClick();
        // A pick only opens the confirm dialog; the card is taken once confirm is pressed.
        waitFor("the confirm dialog", () -> connection(bob).confirmDialog.isShowing());
        connection(bob).confirmDialog.findViewById(R.id.confirmButton).performClick();

        // Bob's card is disabled, and Ala's board shows it pressed, through the database.
        waitFor("the card on both boards", () -> !card(bob, pink).isEnabled()
                && shadowOf(card(ala, pink).getBackground()).getCreatedFromResId() == R.drawable.button_pink_pressed);
        assertEquals(Arrays.asList(pink), connection(ala).networkData.wordsData.selectedCards);
        assertEquals(GlobalData.PINK_GUESSER, connection(ala).networkData.wordsData.turn);
    }

    @Test
    public void cancelledSignInStaysOnTheStartScreenAndLogoutSignsOut() {
        MainActivity client = startApp();
        click(client, R.id.online);
        ShadowActivity shadow = shadowOf(client);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle(10);
        assertTrue(screen(client) instanceof StartFragment);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        MainActivity signedIn = signIn();
        assertEquals(View.VISIBLE, signedIn.findViewById(R.id.logout).getVisibility());
        click(signedIn, R.id.logout);
        idle(10);
        assertTrue(screen(signedIn) instanceof StartFragment);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void joinChecksTheCodeAndTheName() {
        MainActivity ala = create("Ala");
        String code = connection(ala).networkData.getGameName();
        // Picks a code that differs from the generated one, so the join must fail with the
        // wrong-code toast.
        MainActivity bob = join("Bob", "zzzzz".equals(code) ? "yyyyy" : "zzzzz");
        waitFor("the wrong code toast", () -> bob.getString(R.string.wrongGameCode).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // The name Ala is already in the room, so the join shows the taken-name toast and stays on
        // FirebaseStart.
        MainActivity other = join("Ala", code);
        waitFor("the taken name toast", () -> other.getString(R.string.wrongUserName).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(screen(other) instanceof FirebaseStart);
    }

    @Test
    public void joiningARunningGameAsksForATeam() {
        MainActivity ala = create("Ala");
        String code = connection(ala).networkData.getGameName();
        connection(ala).startGame();
        waitFor("Ala's board", () -> screen(ala) instanceof FirebaseGame);
        // One blue card is already picked and the turn has passed to the team that did not start.
        WordsData board = connection(ala).networkData.wordsData;
        int blueCards = Collections.frequency(board.cardsType, GlobalData.BLUE_CARD);
        int pinkCards = Collections.frequency(board.cardsType, GlobalData.PINK_CARD);
        Map<String, Object> played = new HashMap<>();
        played.put("selected_cards", String.valueOf(board.cardsType.indexOf(GlobalData.BLUE_CARD)));
        // The turn goes to the team with fewer cards: with 9 blue and 8 pink it is the pink
        // guessers' turn.
        played.put("turn", blueCards > pinkCards ? GlobalData.PINK_GUESSER : GlobalData.BLUE_GUESSER);
        FirebaseDatabase.getInstance().getReference("rooms/" + code + "/game").updateChildren(played);
        MainActivity bob = join("Bob", code);
        waitFor("the team dialog", () -> connection(bob).selectTeamDialog != null && connection(bob).selectTeamDialog.isShowing());
        Dialog teams = connection(bob).selectTeamDialog;
        // Ala already holds the pink captain role, so that button is disabled.
        assertFalse(teams.findViewById(R.id.pinkCaptainButton).isEnabled());
        teams.findViewById(R.id.blueGuessersButton).performClick();
        assertFalse(teams.isShowing());
        waitFor("Bob's board", () -> screen(bob) instanceof FirebaseGame);
        assertEquals(GlobalData.BLUE_GUESSER, connection(bob).networkData.getRole());
        // One blue card is picked, so Bob's counters read blueCards - 1 and pinkCards.
        assertEquals(String.valueOf(blueCards - 1), ((TextView) bob.findViewById(R.id.txt_first_team)).getText().toString());
        assertEquals(String.valueOf(pinkCards), ((TextView) bob.findViewById(R.id.txt_sec_team)).getText().toString());
    }

    @Test
    public void whenTheMasterLeavesAnotherPlayerBecomesMaster() {
        MainActivity ala = create("Ala");
        MainActivity bob = join("Bob", connection(ala).networkData.getGameName());
        waitFor("Bob in the lobby", () -> screen(bob) instanceof FirebaseLobby);
        assertFalse(connection(bob).networkData.isMaster());
        assertEquals(View.INVISIBLE, bob.findViewById(R.id.startButton).getVisibility());

        // Closing Ala's connection should make Bob master and show his start button.
        connection(ala).close();
        waitFor("Bob as master", () -> connection(bob).networkData.isMaster());
        waitFor("Bob's start button", () -> bob.findViewById(R.id.startButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void findRoleFillsCaptainsFirstThenTheSmallerSide() {
        FirebaseConnection connection = new FirebaseConnection();
        assertEquals(GlobalData.PINK_CAPTAIN, connection.findRole(Arrays.asList()));
        assertEquals(GlobalData.BLUE_CAPTAIN, connection.findRole(Arrays.asList(GlobalData.PINK_CAPTAIN)));
        assertEquals(GlobalData.PINK_GUESSER, connection.findRole(Arrays.asList(2, 3, 1, 0)));
        assertEquals(GlobalData.BLUE_GUESSER, connection.findRole(Arrays.asList(2, 3, 0)));
    }

    @Test
    public void confirmedCardKeepsTheTurnOnlyForTheTeamsOwnColour() {
        FirebaseConnection connection = new FirebaseConnection();
        connection.start();
        // Pointed at the same path readGame reads, so confirmCard writes there.
        connection.currentGameReference = FirebaseDatabase.getInstance().getReference("rooms/rules/game");
        WordsData board = connection.networkData.wordsData;
        board.cardsType = Arrays.asList(GlobalData.PINK_CARD, GlobalData.BLUE_CARD, GlobalData.NEUTRAL_CARD);
        board.turn = GlobalData.PINK_GUESSER;
        // A pink card confirmed on the pink turn gives selected "0", keeps the turn with pink
        // guessers and sets card_to_confirm to -1.
        connection.networkData.setCardToConfirm(0);
        connection.confirmCard();
        assertEquals(Arrays.asList("0", String.valueOf(GlobalData.PINK_GUESSER), "-1"), readGame());

        // The local board is given the first pick, so the next write appends to it: "0,2". A
        // neutral card passes the turn to blue guessers.
        board.selectedCards = Arrays.asList(0);
        connection.networkData.setCardToConfirm(2);
        connection.confirmCard();
        assertEquals(Arrays.asList("0,2", String.valueOf(GlobalData.BLUE_GUESSER), "-1"), readGame());
    }

    private static java.util.List<String> readGame() {
        // A missing child reads as null and is stringified as "null".
        String[] read = new String[3];
        FirebaseDatabase.getInstance().getReference("rooms/rules/game").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot game) {
                read[0] = game.child("selected_cards").getValue(String.class);
                read[1] = String.valueOf(game.child("turn").getValue(Integer.class));
                read[2] = String.valueOf(game.child("card_to_confirm").getValue(Integer.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Lets the one-shot listener's callback fill the array before it is returned.
        idle(10);
        return Arrays.asList(read);
    }

    @Test
    public void gameCodesAreFiveCharactersFromTheAlphabet() {
        FirebaseConnection connection = new FirebaseConnection();
        for (int i = 0; i < 200; i++) {
            // 200 samples must each be exactly 5 characters from an alphabet without 0, e, i, l
            // and o.
            assertTrue(connection.generateRandomString().matches("[1-9abcdfghjkmnpqrstuvwxyz]{5}"));
        }
    }
}
