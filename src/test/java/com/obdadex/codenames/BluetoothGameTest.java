/*
 * Runs two MainActivity instances under Robolectric as the captains' and the guessers' devices.
 * Setup pairs them through shadow Bluetooth and reads each device's socket out of BluetoothData
 * and ChatController by reflection. joinSockets starts a thread that copies bytes between the two
 * shadow sockets, as the radio would. Tests drive the UI or call handleCommunication directly,
 * then wait for the other device's board, counters, dialogs or command queue to match. After each
 * test the radio loop is stopped and both links are closed.
 */
package com.obdadex.codenames;

import static com.obdadex.codenames.TestSupport.card;
import static com.obdadex.codenames.TestSupport.click;
import static com.obdadex.codenames.TestSupport.idle;
import static com.obdadex.codenames.TestSupport.screen;
import static com.obdadex.codenames.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class BluetoothGameTest {
    private MainActivity captains, guessers;
    private BluetoothData captainsData, guessersData;
    private BluetoothSocket captainsSocket, guessersSocket;
    /**
     * Volatile because the radio thread reads it while the test thread clears it.
     */
    private volatile boolean linked = true;
    private Thread radio;

    /** Both devices: the captains' device connects to the paired guessers' device, which accepts. */
    @Before
    public void connectTwoDevices() {
        // Granting both permissions keeps the controller's SecurityException paths out of these
        // tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This address is the list entry checked below, and the address the failed-connection test
        // dials.
        BluetoothDevice guessersDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(guessersDevice).setName("Guessers");
        shadowOf(adapter).setBondedDevices(Collections.singleton(guessersDevice));
        GlobalData.DOUBLE_CLICK = false;

        captains = start();
        click(captains, R.id.captains);
        ListView devices = captains.findViewById(R.id.devices);
        // With a single bonded device, it is entry 0 once the captains button has run.
        assertEquals("Guessers\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
        captainsData = ReflectionHelpers.getField(screen(captains), "bluetoothData");
        devices.performItemClick(devices, 0, 0);
        waitFor("the captains' start screen", () -> screen(captains) instanceof BluetoothMasterStart);
        captainsSocket = socket(captainsData);

        guessers = start();
        click(guessers, R.id.guessers);
        guessersData = ReflectionHelpers.getField(screen(guessers), "bluetoothData");
        // The accept thread opens its server socket asynchronously, so the test waits for the
        // field to be set before simulating an incoming device.
        Object listening = ReflectionHelpers.getField(ReflectionHelpers.getField(guessersData, "chatController"), "acceptThread");
        waitFor("a listening guessers' device", () -> ReflectionHelpers.getField(listening, "serverSocket") != null);
        BluetoothServerSocket server = ReflectionHelpers.getField(listening, "serverSocket");
        // Makes the pending accept() return a socket from this device, which sends the guessers'
        // device into the connected state.
        shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF"));
        // The guessers' status text switching to the waiting message is the visible sign that the
        // link is up.
        waitFor("the guessers' link", () -> guessers.getString(R.string.mainWaitingForCaptains)
                .equals(((TextView) guessers.findViewById(R.id.status)).getText().toString()));
        guessersSocket = socket(guessersData);
    }

    @After
    public void unlink() {
        // Clearing the flag ends the radio loop before both links are stopped.
        linked = false;
        captainsData.stop();
        guessersData.stop();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(10);
        click(activity, R.id.two_device);
        return activity;
    }

    private static BluetoothSocket socket(BluetoothData data) {
        // The chain is chatController, then connectedThread, then socket, so it only works after a
        // device has connected.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(data, "chatController"), "connectedThread"), "socket");
    }

    private static ShadowBluetoothSocket shadow(BluetoothSocket socket) {
        return (ShadowBluetoothSocket) org.robolectric.shadow.api.Shadow.extract(socket);
    }

    /** Carries the bytes each device writes to the other, as the radio would. */
    private void joinSockets() {
        ShadowBluetoothSocket captainsEnd = shadow(captainsSocket), guessersEnd = shadow(guessersSocket);
        linked = true;
        radio = new Thread(() -> {
            try {
                while (linked) {
                    // Each pass moves only what is already buffered, so the radio never blocks on
                    // an empty stream and sees linked turn false within about 5 ms.
                    pass(captainsEnd.getOutputStreamSink(), guessersEnd.getInputStreamFeeder());
                    pass(guessersEnd.getOutputStreamSink(), captainsEnd.getInputStreamFeeder());
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        radio.setDaemon(true);
        radio.start();
    }

    /**
     * Copies the bytes available now: with 12 buffered, it reads up to 12 and writes exactly the
     * count read; with 0 it does nothing.
     */
    private static void pass(InputStream from, OutputStream to) throws IOException {
        int available = from.available();
        if (available > 0) {
            byte[] bytes = new byte[available];
            int read = from.read(bytes);
            to.write(bytes, 0, read);
            to.flush();
        }
    }

    /** What the guessers' device has sent, read straight off its socket. */
    private String guessersSent() throws IOException {
        // Drains the guessers' output sink, so each call returns only what was written since the
        // last call. It relies on no radio having been started in the test; otherwise the radio
        // would take the bytes first.
        idle(10);
        InputStream sink = shadow(guessersSocket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        int read = sink.read(bytes);
        return new String(bytes, 0, read, StandardCharsets.UTF_8);
    }

    private void receive(BluetoothData data, String message) {
        // Calls the private parser directly, skipping the socket and the handler.
        ReflectionHelpers.callInstanceMethod(data, "handleCommunication", ReflectionHelpers.ClassParameter.from(String.class, message));
    }


    private void startGame() {
        // The radio must run before start is pressed, so the board reaches the guessers; both
        // boards are then checked for the same cards and the same card 7 text.
        joinSockets();
        click(captains, R.id.btn_start);
        waitFor("the guessers' board", () -> screen(guessers) instanceof BluetoothGame);
        assertEquals(captainsData.wordsData.cards, guessersData.wordsData.cards);
        assertEquals(((Button) card(captains, 7)).getText(), card(guessers, 7).getText());
    }

    @Test
    public void withoutBluetoothTheAppSaysSoAndCloses() {
        // Setup has already run with Bluetooth present; a fresh activity is then started without
        // it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity noRadio = start();
        assertEquals(noRadio.getString(R.string.mainBluetoothUnavailable), ShadowToast.getTextOfLatestToast().toString());
        assertTrue(noRadio.isFinishing());
    }

    /** The job: connect, start, and a guessers' pick shows on the captains' board. */
    @Test
    public void guessersPickShowsOnTheCaptainsBoard() {
        startGame();
        int neutral = guessersData.wordsData.cardsType.indexOf(GlobalData.NEUTRAL_CARD);
        card(guessers, neutral).performClick();
        waitFor("the pick on the captains' board", () ->
                shadowOf(card(captains, neutral).getBackground()).getCreatedFromResId() == R.drawable.button_neutral_pressed);
        // The guessers' queue empties only once the captains' device has acknowledged the pick.
        waitFor("the acknowledgement", () -> guessersData.awaiting_commands.isEmpty());
    }

    @Test
    public void lastCardOfATeamEndsTheGameOnTheCaptainsDevice() {
        startGame();
        int blue = captainsData.wordsData.cardsType.indexOf(GlobalData.BLUE_CARD);
        // With one blue card left, the simulated pick "k<index>x" ends the game; the counter drops
        // to 0 at once, and the end dialog shows only after the delayed idle below.
        captainsData.wordsData.remain_blue = 1;
        receive(captainsData, "k" + blue + "x");
        assertEquals("0", ((TextView) captains.findViewById(R.id.txt_first_team)).getText().toString());
        idle(3100);
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(captains.getString(R.string.mainBlueWon), ((TextView) end.findViewById(R.id.winners)).getText().toString());
    }

    @Test
    public void messagesAreParsedAndMalformedOnesAskedForAgain() throws IOException {
        guessersSent();
        // Three numbers are too few for a board, so the reply is "ew" and nothing is stored.
        receive(guessersData, "w1%2%3x");
        assertEquals("ew", guessersSent());
        // 24 copies of "4%" plus "5" give 25 numbers, so the reply is "ow" and card 24 becomes 5.
        receive(guessersData, "w" + "4%".repeat(24) + "5x");
        assertEquals("ow", guessersSent());
        assertEquals(Integer.valueOf(5), guessersData.wordsData.cards.get(24));
        receive(guessersData, "c1%2x");
        assertEquals("ec", guessersSent());
        receive(guessersData, "l3%4x");
        assertEquals("ol", guessersSent());
        assertEquals(java.util.Arrays.asList(3, 4), guessersData.wordsData.selectedCards);
        // A non-number is rejected with "el"; an empty "kx" with "ek".
        receive(guessersData, "lqx");
        assertEquals("el", guessersSent());
        receive(guessersData, "kx");
        assertEquals("ek", guessersSent());
        receive(guessersData, "k9x");
        assertEquals("ok", guessersSent());
        assertTrue(guessersData.wordsData.selectedCards.contains(9));
    }

    @Test
    public void acknowledgementsClearTheQueueInOrderAndErrorsResend() {
        captainsData.awaiting_commands.add("w1x");
        captainsData.awaiting_commands.add("c2x");
        // "oc" does not match the head "w1x", so nothing is removed; an acknowledgement only
        // removes the head when the letters match.
        receive(captainsData, "oc");
        assertEquals(2, captainsData.awaiting_commands.size());
        receive(captainsData, "ow");
        assertEquals(Collections.singletonList("c2x"), captainsData.awaiting_commands);
        // "ec" makes the device resend: the queue grows back to 2, with the "c" command at the
        // end.
        receive(captainsData, "ec");
        assertEquals(2, captainsData.awaiting_commands.size());
        assertTrue(captainsData.awaiting_commands.get(1).startsWith("c"));
    }

    @Test
    public void exitSendsRrAndBothReturnToTheStartScreen() {
        startGame();
        click(captains, R.id.menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_exit).performClick();
        waitFor("both start screens", () -> screen(captains) instanceof StartFragment && screen(guessers) instanceof StartFragment);
    }

    @Test
    public void aBrokenLinkShowsTheDisconnectedDialog() throws IOException {
        // Closing the feeder gives the guessers' reader end of stream, so connectionLost reports
        // it and the disconnected dialog appears.
        shadow(guessersSocket).getInputStreamFeeder().close();
        waitFor("the disconnected dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ret) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ret).performClick();
        idle(10);
        assertTrue(screen(guessers) instanceof StartFragment);
    }

    /** Each device's counters as shown: blue, then pink. */
    private static String counters(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_first_team)).getText() + "/" + ((TextView) activity.findViewById(R.id.txt_sec_team)).getText();
    }

    /**
     * Waits for the disconnected dialog, taps its reconnect button and waits until the controller
     * reports STATE_CONNECTED, then resets the shadow device state before the other device
     * reconnects.
     */
    private static void tapReconnect(MainActivity activity, BluetoothData data) {
        waitFor("the disconnected dialog", () -> activity.dialog != null && activity.dialog.isShowing() && activity.dialog.findViewById(R.id.blad) != null);
        activity.dialog.findViewById(R.id.blad).performClick();
        waitFor("the new link", () -> ((ChatController) ReflectionHelpers.getField(data, "chatController")).getState() == ChatController.STATE_CONNECTED);
        ShadowBluetoothDevice.reset();
    }

    @Test
    public void reconnectKeepsBothBoardsInStep() throws Exception {
        startGame();
        // New boards are dealt until pink has 9 cards, so blue has 8; one pink pick then makes
        // both counters read 8/8.
        while (captainsData.wordsData.remain_pink != 9) {
            click(captains, R.id.menu);
            ShadowDialog.getLatestDialog().findViewById(R.id.menu_new_words).performClick();
            waitFor("the new board", () -> captainsData.awaiting_commands.isEmpty() && screen(guessers) instanceof BluetoothGame
                    && captainsData.wordsData.cards.equals(guessersData.wordsData.cards));
        }
        int pink = guessersData.wordsData.cardsType.indexOf(GlobalData.PINK_CARD);
        card(guessers, pink).performClick();
        waitFor("the pick on the captains' board", () -> captainsData.wordsData.selectedCards.contains(pink) && guessersData.awaiting_commands.isEmpty());
        assertEquals("8/8", counters(captains));
        assertEquals("8/8", counters(guessers));

        // The radio thread is joined before the feeders close, so no copy runs against a closing
        // stream.
        linked = false;
        radio.join();
        ShadowBluetoothDevice.reset();
        // Closing both feeders ends both readers, so each device shows its disconnected dialog.
        shadow(captainsSocket).getInputStreamFeeder().close();
        shadow(guessersSocket).getInputStreamFeeder().close();
        tapReconnect(captains, captainsData);
        captainsSocket = socket(captainsData);
        tapReconnect(guessers, guessersData);
        guessersSocket = socket(guessersData);
        joinSockets();
        // Both boards count as rebuilt once both queues are empty and both reconnected flags are
        // cleared; the idle that follows lets any late message land before the checks.
        waitFor("both boards rebuilt", () -> captainsData.awaiting_commands.isEmpty() && guessersData.awaiting_commands.isEmpty()
                && !captainsData.reconnected && !guessersData.reconnected);
        idle(2000);
        assertEquals(Collections.singletonList(pink), captainsData.wordsData.selectedCards);
        assertEquals(Collections.singletonList(pink), guessersData.wordsData.selectedCards);
        assertEquals("8/8", counters(captains));
        assertEquals("8/8", counters(guessers));

        // lastIndexOf gives a different pink card from the first pick, since pink has 9 cards; the
        // captains' counter then goes from 8/8 to 8/7.
        int next = guessersData.wordsData.cardsType.lastIndexOf(GlobalData.PINK_CARD);
        card(guessers, next).performClick();
        waitFor("the next pick on the captains' board", () ->
                shadowOf(card(captains, next).getBackground()).getCreatedFromResId() == R.drawable.button_pink_pressed);
        assertEquals("8/7", counters(captains));
    }

    @Test
    public void aFailedConnectionListensAgainAndTheNextOneWorks() throws IOException {
        // A third activity takes the captains' role with the same bonded device listed, while the
        // guessers' device stays linked to the first.
        MainActivity other = start();
        click(other, R.id.captains);
        BluetoothData otherData = ReflectionHelpers.getField(screen(other), "bluetoothData");
        ShadowBluetoothDevice.reset();
        // Prepares the bonded address as an unanswering device; the wait below checks that the
        // dial shows the didn't-connect toast.
        BluetoothDevice unanswering = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        unanswering.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID()).close();
        ListView devices = other.findViewById(R.id.devices);
        devices.performItemClick(devices, 0, 0);
        waitFor("the didn't-connect status", () -> other.getString(R.string.mainDidntConnect).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed dial, ConnectThread falls back to start(), so the controller is
        // listening.
        assertEquals(ChatController.STATE_LISTEN, ((ChatController) ReflectionHelpers.getField(otherData, "chatController")).getState());
        // Resetting the shadow devices lets the second tap on the same entry connect.
        ShadowBluetoothDevice.reset();
        devices.performItemClick(devices, 0, 0);
        waitFor("the captains' start screen", () -> screen(other) instanceof BluetoothMasterStart);
        otherData.stop();
    }
}
