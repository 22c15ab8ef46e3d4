/*
 * Drives full online sessions against an in-process GameServer. Each test opens one or more
 * MainActivity clients under Robolectric, and plays extra participants by posting forms straight
 * to the server's endpoints with post(). The @Before method points the JVM's HTTP proxy at the
 * local server, so both kinds of request are answered there. The @After method closes each
 * client's NetworkConnection before stopping the server. The helpers build a client in stages:
 * openOnline fills the name and code fields, then create or join presses the matching button.
 * Replies arrive asynchronously, so checks on shared state go through waitFor, and the last test
 * feeds poll replies to NetworkConnection by hand.
 */
package com.obdadex.codenames;

import static com.obdadex.codenames.TestSupport.card;
import static com.obdadex.codenames.TestSupport.click;
import static com.obdadex.codenames.TestSupport.idle;
import static com.obdadex.codenames.TestSupport.screen;
import static com.obdadex.codenames.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.DragEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class OnlineGameTest {
    /**
     * Started fresh for each test in startServer and stopped in stopServer.
     */
    private GameServer server;
    /**
     * Holds every activity built by openOnline, so stopServer can close their connections.
     */
    private final List<MainActivity> clients = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // The port actually used is read back with getPort below rather than fixed here.
        server = new GameServer(0);
        // With http.proxyHost and http.proxyPort set, HttpURLConnection sends plain-HTTP requests
        // through the local server as a proxy, including post()'s requests to game-server.example.
        // Both properties are cleared in stopServer so later test classes connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // GlobalData fields are static, so these settings are reset here to make every test start
        // from the same server choice and info setting.
        GlobalData.SELECTED_SERVER = 0;
        GlobalData.ADDITIONAL_INFO = false;
    }

    @After
    public void stopServer() {
        for (MainActivity client : clients) {
            // connection() reads a networkConnection field from the current screen, so a client
            // already back on StartFragment, such as Bob after an exit, is skipped.
            if (!(screen(client) instanceof StartFragment)) connection(client).close();
        }
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static NetworkConnection connection(MainActivity client) {
        // Reflection reads the field by name from whatever screen is current, so it only works on
        // screens that have it.
        return ReflectionHelpers.getField(screen(client), "networkConnection");
    }

    /** Another player that joins through the game server's endpoint directly, without the app. */
    private String post(String endpoint, String form) throws IOException {
        // The endpoint name becomes the last path segment; for example, startGame gives
        // /tajniacy/startGame.php. The host only has to reach the proxy set in startServer.
        HttpURLConnection http = (HttpURLConnection) new URL("http://game-server.example/tajniacy/" + endpoint + ".php").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // The body must be written first, because getInputStream sends the request and blocks
        // until the whole reply is read.
        http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private MainActivity openOnline(String name, String code) {
        MainActivity client = Robolectric.buildActivity(MainActivity.class).setup().get();
        clients.add(client);
        // Lets the start screen settle before its buttons are clicked.
        idle(10);
        click(client, R.id.online);
        ((EditText) client.findViewById(R.id.nameInput)).setText(name);
        ((EditText) client.findViewById(R.id.gameNameInput)).setText(code);
        return client;
    }

    private MainActivity create(String name) {
        MainActivity client = openOnline(name, "");
        click(client, R.id.start);
        // The creator's lobby appears only after the server answers, hence the wait. join does not
        // wait, because some tests expect a team dialog instead of the lobby.
        waitFor("the lobby", () -> screen(client) instanceof OnlineLobby);
        return client;
    }

    private MainActivity join(String name, String code) {
        MainActivity client = openOnline(name, code);
        click(client, R.id.joinGame);
        return client;
    }

    private static String code(MainActivity client) {
        // The game code is the name the server gave the game, read from that client's connection.
        return connection(client).networkData.getGameName();
    }

    /** Starts the master's game on the server: word 0 on every card, all neutral but the last. */
    private void startNeutralBoard(MainActivity master, int lastCardType) throws IOException {
        // Worked example: "0,".repeat(24) + "0" lists 25 word indexes, and "2,".repeat(24)
        // followed by lastCardType lists 25 card types, one per board card.
        post("startGame", "game_name=" + code(master) + "&cards=" + "0,".repeat(24) + "0&cards_type=" + "2,".repeat(24) + lastCardType + "&turn=1");
    }


    /** The job: create, join, start, pick a card and confirm it; both boards show it. */
    @Test
    public void twoClientsCreateJoinStartPickAndConfirm() throws IOException {
        MainActivity ala = create("Ala");
        // Cy joins before Bob and Dan after him, straight through the server, giving the lobby the
        // guessers that starting needs. The order of the joins decides which list each name lands
        // in, as the wait below checks.
        post("joinGame", "user=Cy&game_name=" + code(ala));
        MainActivity bob = join("Bob", code(ala));
        waitFor("Bob in the lobby", () -> screen(bob) instanceof OnlineLobby);
        post("joinGame", "user=Dan&game_name=" + code(ala));
        // Each condition is read on a different client, so all of them hold only once both clients
        // have polled after the last join.
        waitFor("both lobbies listing both", () -> connection(ala).pinkGuessersAdapter.getList().contains("Bob")
                && connection(bob).pinkCaptainAdapter.getList().contains("Ala")
                && connection(ala).blueGuessersAdapter.getList().contains("Dan"));

        click(ala, R.id.startButton);
        waitFor("both boards", () -> screen(ala) instanceof OnlineGame && screen(bob) instanceof OnlineGame);
        // Forces the pink team's turn, since the board dealt by the start button is not chosen by
        // the test.
        post("setTurn", "turn=0&game_name=" + code(ala));
        // Bob's WordsData is read live, so the lambdas below see it change as his client polls.
        WordsData board = connection(bob).networkData.wordsData;
        waitFor("the pink team's turn", () -> board.turn == GlobalData.PINK_GUESSER);

        // The first pink card, which Bob picks himself.
        int pink = board.cardsType.indexOf(GlobalData.PINK_CARD);
        // A teammate's pick comes first; Bob's own pick then replaces its dialog.
        post("selectCard", "card_to_confirm=" + board.cardsType.lastIndexOf(GlobalData.PINK_CARD) + "&game_name=" + code(ala));
        waitFor("the teammate's confirm dialog", () -> connection(bob).confirmDialog != null && connection(bob).confirmDialog.isShowing());
        Dialog teammates = connection(bob).confirmDialog;
        card(bob, pink).performClick();
        // Requires a dialog object other than the teammate's, so the check cannot pass on the old
        // one.
        waitFor("the confirm dialog", () -> connection(bob).confirmDialog != teammates && connection(bob).confirmDialog.isShowing());
        assertFalse(teammates.isShowing());
        Dialog confirm = connection(bob).confirmDialog;
        // cards maps each board position to a word index, so the dialog text must end with that
        // card's word.
        assertTrue(((TextView) confirm.findViewById(R.id.confirmText)).getText().toString().endsWith(board.words[board.cards.get(pink)]));
        confirm.findViewById(R.id.confirmButton).performClick();

        // The pick has to travel through the server: Bob's card becomes disabled, and Ala's copy
        // gets the pink pressed drawable.
        waitFor("the card on both boards", () -> !card(bob, pink).isEnabled()
                && shadowOf(card(ala, pink).getBackground()).getCreatedFromResId() == R.drawable.button_pink_pressed);
        // Ala's pink counter must match Bob's remain_pink, showing that both counts dropped
        // together.
        waitFor("the counters", () -> String.valueOf(board.remain_pink).equals(((TextView) ala.findViewById(R.id.txt_sec_team)).getText().toString()));
        // A pink card picked by the pink team keeps the turn with pink.
        assertEquals(GlobalData.PINK_GUESSER, connection(ala).networkData.wordsData.turn);
    }

    @Test
    public void startNeedsGuessersAndMasterDragSwapsAFullCaptainList() {
        MainActivity ala = create("Ala");
        MainActivity bob = join("Bob", code(ala));
        // With only Ala and Bob in the game, Bob lands on the blue captain list.
        waitFor("Bob as blue captain", () -> connection(ala).blueCaptainAdapter.getList().contains("Bob"));

        click(ala, R.id.startButton);
        idle(10);
        // Two captains and no guessers are not enough, so the start is refused with a toast.
        assertEquals(ala.getString(R.string.notEnoughPlayers), ShadowToast.getTextOfLatestToast().toString());

        RecyclerView blueCaptains = ala.findViewById(R.id.blueCaptain);
        // The row must be laid out before it can serve as the drag's local state.
        waitFor("Bob's row", () -> blueCaptains.getChildCount() == 1);
        // DragEvent has no public constructor, so one is obtained by reflection and its fields are
        // set to make it a drop of Bob's row.
        DragEvent drop = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(drop, "mAction", DragEvent.ACTION_DROP);
        ReflectionHelpers.setField(drop, "mLocalState", blueCaptains.getChildAt(0));
        // The drop targets the pink captain list, which already holds Ala, so the result is a swap
        // of the two captains.
        connection(ala).pinkCaptainAdapter.getDragInstance().onDrag(ala.findViewById(R.id.pinkCaptain), drop);

        // Checked on Bob's client, so the swap must have gone through the server and not only
        // Ala's adapters.
        waitFor("the swap on Bob's client", () -> connection(bob).pinkCaptainAdapter.getList().equals(Arrays.asList("Bob"))
                && connection(bob).blueCaptainAdapter.getList().equals(Arrays.asList("Ala")));
        assertEquals(GlobalData.PINK_CAPTAIN, connection(bob).networkData.getRole());
    }

    @Test
    public void joiningARunningGameAsksForATeam() throws IOException {
        MainActivity ala = create("Ala");
        // The game is started on the server before Bob joins, so his join meets a running game.
        startNeutralBoard(ala, GlobalData.NEUTRAL_CARD);
        waitFor("Ala's board", () -> screen(ala) instanceof OnlineGame);
        MainActivity bob = join("Bob", code(ala));
        waitFor("the team dialog", () -> connection(bob).selectTeamDialog != null && connection(bob).selectTeamDialog.isShowing());
        Dialog teams = connection(bob).selectTeamDialog;
        // Ala holds the pink captain seat, so that button is off while the free blue captain seat
        // stays on.
        assertFalse(teams.findViewById(R.id.pinkCaptainButton).isEnabled());
        assertTrue(teams.findViewById(R.id.blueCaptainButton).isEnabled());

        teams.findViewById(R.id.blueGuessersButton).performClick();
        waitFor("Bob's board", () -> screen(bob) instanceof OnlineGame);
        assertEquals(GlobalData.BLUE_GUESSER, connection(bob).networkData.getRole());
    }

    @Test
    public void newWordsTakeBothBackToTheLobbyAndExitLeavesTheGame() throws IOException {
        MainActivity ala = create("Ala");
        MainActivity bob = join("Bob", code(ala));
        waitFor("Bob in the lobby", () -> screen(bob) instanceof OnlineLobby);
        startNeutralBoard(ala, GlobalData.NEUTRAL_CARD);
        waitFor("both boards", () -> screen(ala) instanceof OnlineGame && screen(bob) instanceof OnlineGame);

        // Only Ala asks for new words; Bob's return to the lobby has to come from the server.
        click(ala, R.id.menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_new_words).performClick();
        waitFor("both lobbies", () -> screen(ala) instanceof OnlineLobby && screen(bob) instanceof OnlineLobby);

        click(bob, R.id.menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_exit).performClick();
        // Leaving takes effect at once on Bob's side, so a short idle is enough. Ala only sees it
        // after her next poll, hence the waitFor.
        idle(10);
        assertTrue(screen(bob) instanceof StartFragment);
        waitFor("Bob gone from Ala's lobby", () -> connection(ala).networkData.getUsers().equals(Arrays.asList("Ala")));
    }

    @Test
    public void theEndDialogsDisconnectLeavesTheGameSoTheNameIsFreeAgain() throws IOException {
        MainActivity ala = create("Ala");
        MainActivity bob = join("Bob", code(ala));
        waitFor("Bob in the lobby", () -> screen(bob) instanceof OnlineLobby);
        startNeutralBoard(ala, GlobalData.KILLER_CARD); // no blue cards: the game is over at once
        // The winners check makes sure bob.dialog holds the end dialog and not some other dialog.
        waitFor("Bob's end dialog", () -> bob.dialog != null && bob.dialog.isShowing() && bob.dialog.findViewById(R.id.winners) != null);
        bob.dialog.findViewById(R.id.menu_exit).performClick();
        idle(10);
        assertTrue(screen(bob) instanceof StartFragment);
        waitFor("Bob gone from Ala's game", () -> connection(ala).networkData.getUsers().equals(Arrays.asList("Ala")));

        // The same name joins again and is offered a team, which shows the exit really left the
        // game.
        MainActivity bobAgain = join("Bob", code(ala));
        waitFor("Bob's team dialog", () -> connection(bobAgain).selectTeamDialog != null && connection(bobAgain).selectTeamDialog.isShowing());
    }

    @Test
    public void pollRepliesFillTheTeamsAndIndexZeroIsTheMaster() {
        // Only the online entry screen is opened and no game is created, so replies are fed in by
        // hand.
        MainActivity client = openOnline("Bob", "");
        NetworkConnection connection = ReflectionHelpers.getField(screen(client), "networkConnection");
        // The user name must be set, because role and master status are found from where this name
        // stands in the users line.
        connection.networkData.setUserName("Bob");
        // After its first character, the users line lists Bob, Ala and Cy. The next line holds one
        // entry per user in the same order, and Bob's entry comes first.
        String reply = "dabcde\n1Bob,Ala,Cy\n22,3,0\n30\n4\n5\n6\n7\n8";
        // getDataResponse is called by reflection with the reply string, as if the reply came from
        // a poll.
        ReflectionHelpers.callInstanceMethod(connection, "getDataResponse", ReflectionHelpers.ClassParameter.from(String.class, reply));
        assertEquals(Arrays.asList("Bob", "Ala", "Cy"), connection.networkData.getUsers());
        assertEquals(GlobalData.PINK_CAPTAIN, connection.networkData.getRole());
        // Bob is first in the users line, so he is the master.
        assertTrue(connection.networkData.isMaster());

        // Bob is now second, and his role entry has moved with him: master status goes, but the
        // role stays.
        reply = "dabcde\n1Ala,Bob\n23,2\n30\n4\n5\n6\n7\n8";
        ReflectionHelpers.callInstanceMethod(connection, "getDataResponse", ReflectionHelpers.ClassParameter.from(String.class, reply));
        assertFalse(connection.networkData.isMaster());
        assertEquals(GlobalData.PINK_CAPTAIN, connection.networkData.getRole());

        // A reply starting with "e:" becomes an error toast carrying the text after the colon.
        ReflectionHelpers.callInstanceMethod(connection, "getDataResponse", ReflectionHelpers.ClassParameter.from(String.class, "e:no game with this code"));
        idle(10);
        assertEquals("Error: no game with this code", ShadowToast.getTextOfLatestToast().toString());
        connection.close();
    }
}
