/*
 * Keeps two devices' game state in step over a Bluetooth link and drives the screens that depend
 * on it. Outbound commands go into awaiting_commands, and a 200 ms timer thread sends the head
 * again and again until a matching 'o' acknowledgement arrives or the retry limit marks the link
 * lost. Connection events and received bytes arrive as messages on the handler. Received bytes are
 * parsed by handleCommunication, which updates the shared WordsData, answers with 'o' or 'e'
 * replies and opens the game screen once words, colors and, on a rejoin, previous picks are all
 * in. After a reconnect, sendDataAfterReconnection queues the full state again. closingSequence
 * and stop() end a session; a cancelled Timer cannot be restarted.
 */
package com.obdadex.codenames;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class BluetoothData {

    /**
     * Values of msg.what that the handler below switches on; the state sub-codes in arg1 come from
     * ChatController's constants.
     */
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_WRITE = 3;
    private static final int MESSAGE_DEVICE_OBJECT = 4;
    private static final int MESSAGE_TOAST = 5;
    private static final int CONNECTION_LOST = 6;
    /**
     * Bundle key under which a MESSAGE_DEVICE_OBJECT message carries the BluetoothDevice being
     * connected to.
     */
    private static final String DEVICE_OBJECT = "device_name";

    /**
     * Request code passed with ACTION_REQUEST_ENABLE, so the activity's result callback can tell
     * this request apart.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    MainActivity activity;
    WordsData wordsData;
    View view;

    BluetoothAdapter bluetoothAdapter;

    ArrayAdapter<String> discoveredDevicesAdapter;

    private ChatController chatController;

    /** Read by the timer thread and changed on the main thread, so both hold its lock. */
    List<String> awaiting_commands = Collections.synchronizedList(new ArrayList<>());
    /**
     * True from the moment the head command is sent until a matching acknowledgement clears it.
     * While true, sendData resends only after 1.5 s have passed.
     */
    private boolean waitForCommand = false;
    /**
     * Set when a connection attempt starts, and in closingSequence. A following LISTEN or NONE
     * state then reports a failed connection once and clears it.
     */
    private boolean btStatusChanged = false;

    private BluetoothDevice connectingDevice;

    /**
     * Set by closingSequence so that a later CONNECTION_LOST message shows no disconnected dialog;
     * a successful connection clears it.
     */
    boolean closedManually = false;
    /**
     * Set by an incoming 'm' and cleared by 'g' or closingSequence. It picks the master screen on
     * connect and turns on card reveals in guessersChoice.
     */
    boolean IsMaster = false;
    boolean isRegistered = false;
    /**
     * While true the timer sends nothing. Set by CONNECTION_LOST, by a send attempt on a link that
     * is not connected, or by the retry limit. Cleared 300 ms after a reconnect, by 'j' or by
     * closingSequence.
     */
    boolean connectionLost = false;
    /**
     * Starts true, and the timer sends queued commands only while it is false.
     */
    boolean paused = true;
    boolean gameStarted = false;
    /**
     * Each flag is set when a valid 'w' or 'c' payload is parsed. Once both are true, the game
     * screen opens and both are reset.
     */
    private boolean wordsReady = false;
    private boolean colorsReady = false;
    boolean reconnected = false;
    /**
     * Index last queued by sendClickedWord, kept so an 'ek' reply can queue it again; -1 means
     * nothing was clicked yet.
     */
    private int lastClicked = -1;
    /**
     * Address of the last device that reached STATE_CONNECTED; the reconnect button connects to it
     * again.
     */
    String lastAddress = "";

    /**
     * Retry bookkeeping for sendData: the text last sent, how often that same text was resent in a
     * row, and when it was last sent.
     */
    private String lastCommand = "";
    private int numberOfTries = 0;
    private long  lastCommandTime = System.currentTimeMillis();

    /**
     * Rejoin handshake. continueGame is set by an incoming 'j' and previousReady by a valid 'l' or
     * 'll'. During a rejoin the game screen waits for words, colors and previous picks together.
     */
    private boolean continueGame = false;
    private boolean previousReady = false;

    boolean isConnectionLost(){
        return connectionLost;
    }

    /**
     * Runs sendData every 200 ms on its own thread, so it touches the queue under the queue's
     * lock.
     */
    private Timer timer;

    /**
     * view is searched with findViewById by the handler and guessersChoice, so it must be the root
     * of the fragment currently shown.
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * The timer starts before the adapter is checked. On a device with no Bluetooth adapter, the
     * constructor finishes the activity and returns before chatController is created.
     */
    BluetoothData(MainActivity activity, View v, WordsData wordsData) {

        this.activity = activity;
        this.view = v;
        this.wordsData = wordsData;

        timer = new Timer();
        // Zero delay and a 200 ms period. The first tick may come before the constructor ends, but
        // nothing is sent while paused is true.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(!paused){
                    sendData();
                }
            }
        }, 0,200);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            DuplicateCode.showToast(activity.getString(R.string.mainBluetoothUnavailable), activity);
            activity.finish();
            return;
        }

        // Asks the user to turn Bluetooth on. The answer comes back to the activity later, and
        // construction goes on without waiting for it.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
        }

        // Connection events and received data for this object arrive as messages on this handler.
        chatController = new ChatController(activity, handler);
        chatController.start();
    }


    /**
     * Sends the queue head on each 200 ms tick. The head stays queued until its acknowledgement
     * removes it. Trace: "k7x" is sent at 0 ms with numberOfTries 0. Ticks up to 1400 ms do
     * nothing. At 1600 ms it is resent with tries 1, and so on. The fifth resend pushes tries to
     * 5, which marks the link lost.
     */
    private void sendData() {

        synchronized (awaiting_commands) {
            if (!connectionLost) {
                if (awaiting_commands.size() > 0) {

                    // resend the head command if no acknowledgement arrived within 1.5 s
                    if (!waitForCommand || System.currentTimeMillis() - lastCommandTime > 1500) {
                        waitForCommand = true;

                        // Texts are compared by content, so two identical commands queued one
                        // after another also count as retries.
                        if (lastCommand.equals(awaiting_commands.get(0))) {
                            numberOfTries++;
                        } else {
                            numberOfTries = 0;
                        }

                        // This block runs only when connectionLost was false, so the flip always
                        // sets it true. The message below still goes out once more.
                        if (numberOfTries > 4) {
                            connectionLost = !connectionLost;
                            numberOfTries = 0;
                        }

                        // Head is read under the lock, so an acknowledgement removing it from
                        // another thread cannot change which element is sent and recorded.
                        sendMessage(awaiting_commands.get(0));
                        lastCommand = awaiting_commands.get(0);
                        lastCommandTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }


    /**
     * If a controller exists but is not connected, the controller is restarted, the link is marked
     * lost and the message is dropped. A queued command stays at the head for later. The toast
     * shows only on the first failure. Empty strings are never written.
     */
    private void sendMessage(String message) {

        if (chatController != null && chatController.getState() != ChatController.STATE_CONNECTED) {
            if(!connectionLost) {
                DuplicateCode.showToast(activity.getString(R.string.mainConnectionCorupted), activity);
            }
            chatController.stop();
            chatController.start();
            connectionLost = true;
            return;
        }

        // Encoded with the platform default charset, the same charset the MESSAGE_READ branch uses
        // to decode.
        if (message.length() > 0) {
            byte[] send = message.getBytes();

            // A null controller passes the state check above, and is created here before writing.
            if(chatController == null)
                chatController = new ChatController(activity, handler);
            chatController.write(send);
        }
    }

    /**
     * Built with a callback, so it uses the Looper of the thread that constructs this object.
     * Returning false lets the Handler's own handleMessage run afterwards.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // Relies on a MESSAGE_DEVICE_OBJECT message having set connectingDevice
                        // before this state arrives.
                        case ChatController.STATE_CONNECTED: {
                            setBTStatus(activity.getString(R.string.mainConnectedTo) + connectingDevice.getName());
                            closedManually = false;
                            lastAddress = connectingDevice.getAddress();
                            // On a first connection the screen changes by role. After a loss, the
                            // screen stays as it is and the state is resent below.
                            if (IsMaster && !connectionLost) {
                                masterScreen();
                            } else if (!IsMaster && !connectionLost) {
                                TextView status = view.findViewById(R.id.status);
                                Button v = view.findViewById(R.id.visibility);
                                if (v != null) {
                                    v.setVisibility(View.INVISIBLE);
                                }
                                if (status != null) {
                                    status.setText(activity.getString(R.string.mainWaitingForCaptains));
                                }
                            }

                            // Waits 300 ms on a separate timer thread, then lets sending resume
                            // and queues the full game state for the peer.
                            if (connectionLost) {
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        connectionLost = false;
                                        sendDataAfterReconnection();
                                    }
                                }, 300);
                            }
                            break;
                        }

                        // An outgoing connection has started, so a registered discovery receiver
                        // is removed. Unregistering it twice would throw, which the isRegistered
                        // flag prevents.
                        case ChatController.STATE_CONNECTING: {
                            if (isRegistered) {
                                activity.unregisterReceiver(discoveryFinishReceiver);
                                isRegistered = false;
                            }

                            setBTStatus(activity.getString(R.string.mainConnecting));
                            btStatusChanged = true;
                            break;
                        }

                        // Both states fall into one branch; a failure is reported only if a
                        // connection attempt was underway.
                        case ChatController.STATE_LISTEN:
                        case ChatController.STATE_NONE: {
                            if (btStatusChanged) {
                                setBTStatus(activity.getString(R.string.mainDidntConnect));
                                btStatusChanged = false;
                            }

                        }
                    }
                    break;

                // arg1 is the count of valid bytes, and the buffer may be longer. Each read is
                // parsed as one whole command.
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    handleCommunication(readMessage);
                    break;

                case MESSAGE_DEVICE_OBJECT:
                    connectingDevice = msg.getData().getParcelable(DEVICE_OBJECT);
                    break;

                // Any open dialog is replaced by the disconnected dialog unless the session was
                // closed on purpose. Either way, sending stops.
                case CONNECTION_LOST:
                    if(!closedManually){
                        if(activity.dialog != null){
                            if(activity.dialog.isShowing()){
                                activity.dialog.dismiss();
                            }
                        }
                        showDisconnectedDialog();
                    }
                    connectionLost = true;
                    break;
            }
            return false;
        }
    });

    /**
     * Runs on the UI thread because it may be reached from non-UI callers. The dialog cannot be
     * cancelled, so the user must choose reconnect or main screen.
     */
    private void showDisconnectedDialog(){
        activity.runOnUiThread(() -> {

            activity.dialog = new Dialog(activity);
            if(!activity.dialog.isShowing()){
                activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                activity.dialog.setContentView(new View(activity));
                activity.dialog.setContentView(R.layout.activity_disconnected);
                activity.dialog.setCancelable(false);

                try {
                    // getWindow() can return null, and then the NullPointerException is caught and
                    // the default background stays.
                    activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (NullPointerException ex) {
                }

                Button reconnect = activity.dialog.findViewById(R.id.blad);

                Button mainScreen = activity.dialog.findViewById(R.id.ret);

                // Leaving goes through closingSequence, which stops the timer and the controller
                // and shows the start fragment.
                mainScreen.setOnClickListener(v -> {
                    activity.dialog.dismiss();
                    closingSequence();
                });

                // Drops every pending command and replaces the controller, then connects to
                // lastAddress. connectionLost stays true, so the STATE_CONNECTED branch takes the
                // resync path rather than changing screens.
                reconnect.setOnClickListener(v -> {
                    awaiting_commands.clear();
                    numberOfTries = 0;
                    reconnected = true;

                    if(chatController != null) {
                        chatController.stop();
                        chatController = null;
                    }

                    chatController = new ChatController(activity, handler);
                    chatController.start();

                    activity.dialog.dismiss();
                    connectToDevice(lastAddress);
                });

                activity.dialog.show();
            }

        });
    }

    private void setBTStatus(String status) {
        DuplicateCode.showToast(status, activity);
    }

    /**
     * Discovery is cancelled first, because it slows a connection attempt. An invalid address only
     * shows a toast. The two exception types are caught and ignored, so a failed attempt changes
     * nothing here.
     */
    void connectToDevice(String address) {

        if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();

        try {
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                chatController.connect(device);
            } else {
                DuplicateCode.showToast(activity.getString(R.string.mainWrongMAC), activity);
            }
        } catch (IllegalArgumentException | IllegalStateException ex) {
        }
    }

    /**
     * Fills discoveredDevicesAdapter during discovery, so that adapter must be non-null whenever
     * this receiver is registered. Devices already bonded are skipped. Each entry is
     * "name\naddress".
     */
    final BroadcastReceiver discoveryFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try {
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        discoveredDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                } catch (NullPointerException ex) {
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery ends with an empty list, one "none found" entry is added so the
                // list is not left blank.
                if (discoveredDevicesAdapter.getCount() == 0) {
                    discoveredDevicesAdapter.add(activity.getString(R.string.mainNoneFound));
                }
            }
        }

    };

    /**
     * Resets the session: roles, pending commands and picks are cleared. closedManually stops a
     * later link loss from showing the dialog. stop() cancels the timer for good, so this object
     * sends nothing more. commitAllowingStateLoss lets the switch run even after the activity
     * saved its state.
     */
    void closingSequence() {

        IsMaster = false;
        closedManually = true;
        gameStarted = false;

        btStatusChanged = true;
        awaiting_commands.clear();
        wordsData.selectedCards.clear();
        connectionLost = false;
        if (activity.dialog != null) {
            if (activity.dialog.isShowing()) {
                activity.dialog.dismiss();
            }
        }

        stop();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_container, new StartFragment());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Dispatches on the first character, and on the second for 'l', 'o', 'e' and 'r', so a message
     * needs at least that many characters. List payloads read as letter, numbers split by '%',
     * then 'x'. Trace of "w3%17x": at '%' "3" is stored and i skips on to '1'. "1" and "7" are
     * then appended. At 'x', "17" is stored, giving ["3","17"].
     */
    private void handleCommunication(String message) {

        List<String> converted = new ArrayList<>();
        List<Integer> toInt = new ArrayList<>();

        StringBuilder record = new StringBuilder();
        boolean error;

        if (message.charAt(0) == 'w') {

            // A payload that does not end in 'x' is rejected before any parsing.
            error = message.charAt(message.length() - 1) != 'x';

            if (!error) {
                for (int i = 1; i < message.length(); i++) {
                    if(message.charAt(i) == '%') {
                        converted.add(record.toString());
                        record = new StringBuilder();
                        i++;
                    }

                    if (message.charAt(i) == 'x') {
                        converted.add(record.toString());
                        break;
                    }
                    record.append(message.charAt(i));
                }
            }

            // Anything other than exactly 25 values, or any value that is not an integer, is an
            // error.
            if (converted.size() == 25) {
                try {
                    for (int i = 0; i < converted.size(); i++) {
                        toInt.add(Integer.parseInt(converted.get(i)));
                    }
                } catch (Exception ex) {
                    error = true;
                }
            } else {
                error = true;
            }

            if (toInt.size() != 25) error = true;

            // The reply tells the sender either to drop its queued 'w' ("ow") or to queue the
            // words again ("ew").
            if (error) {
                sendMessage("ew");
                wordsReady = false;
            } else {
                sendMessage("ow");
                wordsReady = true;
                wordsData.cards = toInt;
            }

            // For a new game, both lists received opens the game screen. Resetting the flags means
            // a later pair of lists starts a new screen again.
            if (wordsReady && colorsReady && !continueGame) {
                wordsReady = false;
                colorsReady = false;
                gameScreen();
            }

            // During a rejoin the previous picks must also have arrived. The rejoin flags are
            // cleared, so the next pair of lists counts as a new game.
            if (wordsReady && colorsReady && previousReady && continueGame) {
                wordsReady = false;
                colorsReady = false;
                previousReady = false;
                continueGame = false;
                reconnected = true;
                gameScreen();
            }
        } else if (message.charAt(0) == 'c') {

            // Counted so the team with more cards starts at 9. For example, 9 blue and 8 pink
            // gives blue 9, pink 8. A tie or more pink gives pink 9.
            int blue_cards = 0;
            int pink_cards = 0;

            error = message.charAt(message.length() - 1) != 'x';

            if (!error) {
                for (int i = 1; i < message.length(); i++) {
                    if(message.charAt(i) == '%') {
                        converted.add(record.toString());
                        record = new StringBuilder();
                        i++;
                    }

                    if (message.charAt(i) == 'x') {
                        converted.add(record.toString());
                        break;
                    }
                    record.append(message.charAt(i));
                }
            }

            if (converted.size() == 25) {
                try {
                    for (int i = 0; i < converted.size(); i++) {
                        int toBeAdded = Integer.parseInt(converted.get(i));
                        toInt.add(toBeAdded);
                        if (toBeAdded == GlobalData.BLUE_CARD) blue_cards++;
                        if (toBeAdded == GlobalData.PINK_CARD) pink_cards++;
                    }
                } catch (Exception ex) {
                    error = true;
                }
            } else{
                error = true;
            }

            if (toInt.size() != 25) error = true;

            if (error) {
                sendMessage("ec");
                colorsReady = false;
            } else {
                sendMessage("oc");
                colorsReady = true;
                wordsData.cardsType = toInt;
                if (blue_cards > pink_cards) {
                    wordsData.remain_blue = 9;
                    wordsData.remain_pink = 8;
                } else {
                    wordsData.remain_blue = 8;
                    wordsData.remain_pink = 9;
                }
            }

            if (wordsReady && colorsReady && !continueGame) {
                colorsReady = false;
                wordsReady = false;
                gameScreen();
            }

            if (wordsReady && colorsReady && previousReady && continueGame) {
                wordsReady = false;
                colorsReady = false;
                previousReady = false;
                continueGame = false;
                reconnected = true;
                gameScreen();
            }
        } else if (message.charAt(0) == 'm') {
            // Peers assign roles to each other: sendDataAfterReconnection sends "g" when this side
            // is master and "m" otherwise, so the receiver takes the other role.
            IsMaster = true;
            sendMessage("om");
        } else if (message.charAt(0) == 'g') {
            IsMaster = false;
            sendMessage("og");
        } else if (message.charAt(0) == 'j') {
            // Marks a rejoin and lets sending resume at once. Following 'w' and 'c' payloads then
            // wait for previous picks before opening the game.
            continueGame = true;
            reconnected = true;
            connectionLost = false;
            sendMessage("oj");
        } else if (message.charAt(0) == 'l') {

            // "ll" means the sender had no picks; it counts as previous picks received.
            if (message.charAt(1) == 'l') {
                previousReady = true;
                sendMessage("ol");

                if (wordsReady && colorsReady && previousReady && continueGame) {
                    continueGame = false;
                    wordsReady = false;
                    colorsReady = false;
                    previousReady = false;
                    gameScreen();
                }

            } else {

                // Any number of values is accepted. An empty list must come as "ll": "lx" parses
                // as one empty value, fails parseInt and is answered with "el".
                error = message.charAt(message.length() - 1) != 'x';

                if (!error) {
                    for (int i = 1; i < message.length(); i++) {
                        if(message.charAt(i) == '%') {
                            converted.add(record.toString());
                            record = new StringBuilder();
                            i++;
                        }

                        if (message.charAt(i) == 'x') {
                            converted.add(record.toString());
                            break;
                        }
                        record.append(message.charAt(i));
                    }
                }

                try {
                    for (int i = 0; i < converted.size(); i++) {
                        toInt.add(Integer.parseInt(converted.get(i)));
                    }
                } catch (Exception ex) {
                    error = true;
                }

                if (error) {
                    sendMessage("el");
                } else {
                    sendMessage("ol");
                    // The received list replaces this side's picks as a whole.
                    wordsData.selectedCards = toInt;
                    previousReady = true;

                    if (wordsReady && colorsReady && continueGame) {
                        continueGame = false;
                        wordsReady = false;
                        colorsReady = false;
                        previousReady = false;
                        gameScreen();
                    }
                }
            }

        } else if (message.charAt(0) == 'k') {

            // Reads the digits after 'k' up to an 'x', with no check that the 'x' is there. For
            // example, "k12x" gives index 12. A parse failure leaves -1, which counts as an error.
            int index = -1;

            error = false;
            for (int i = 1; i < message.length(); i++) {

                if (message.charAt(i) == 'x') {
                    break;
                }
                record.append(message.charAt(i));
            }

            try {
                index = Integer.parseInt(record.toString());
            } catch (Exception ex) {
                error = true;
            }

            if (index == -1) error = true;

            if (error) {
                sendMessage("ek");
            } else {
                sendMessage("ok");
                // The pick is recorded, and then shown on the master side by guessersChoice.
                wordsData.selectedCards.add(index);
                guessersChoice(String.valueOf(index));
            }
        } else if (message.charAt(0) == 'o') {
            if (awaiting_commands.size() > 0) {
                if (message.charAt(1) == 'w') {
                    if (awaiting_commands.get(0).charAt(0) == 'w') {
                        waitForCommand = false;
                        awaiting_commands.remove(0);
                    }
                } else if (message.charAt(1) == 'c') {
                    if (awaiting_commands.get(0).charAt(0) == 'c') {
                        waitForCommand = false;
                        awaiting_commands.remove(0);
                    }
                } else if (message.charAt(1) == 'k') {
                    if (awaiting_commands.get(0).charAt(0) == 'k') {
                        waitForCommand = false;
                        awaiting_commands.remove(0);
                    }
                } else if (message.charAt(1) == 'l') {
                    if (awaiting_commands.get(0).charAt(0) == 'l') {
                        waitForCommand = false;
                        awaiting_commands.remove(0);
                    }
                } else if (message.charAt(1) == 'r') {
                    if (awaiting_commands.get(0).charAt(0) == 'r') {
                        waitForCommand = false;
                    }
                } else if (message.charAt(1) == 'm') {
                    if (awaiting_commands.get(0).charAt(0) == 'm') {
                        waitForCommand = false;
                        awaiting_commands.remove(0);
                    }
                } else if (message.charAt(1) == 'g') {
                    if (awaiting_commands.get(0).charAt(0) == 'g') {
                        waitForCommand = false;
                        awaiting_commands.remove(0);
                    }
                } else if (message.charAt(1) == 'j') {
                    if (awaiting_commands.get(0).charAt(0) == 'j') {
                        waitForCommand = false;
                        awaiting_commands.remove(0);
                    }
                }
            }
        } else if (message.charAt(0) == 'e') {
            if (message.charAt(1) == 'w')
                sendWords(wordsData.cards);
            else if (message.charAt(1) == 'c')
                sendColors(wordsData.cardsType);
            else if (message.charAt(1) == 'k') {
                if (lastClicked != -1)
                    sendClickedWord(lastClicked);
            } else if (message.charAt(1) == 'l')
                sendPreviousWords(wordsData.selectedCards);
        } else if (message.charAt(0) == 'r') {
            // "rr" means the peer is leaving, so this side closes its session too.
            if (message.charAt(1) == 'r') {
                closingSequence();
            }
        }
    }

    /**
     * Order matters here. 'j' goes first, so the peer sets continueGame before the words and
     * colors arrive. Otherwise, at 424 the peer would open the game before the previous picks were
     * in. The role letter is the opposite of this side's.
     */
    private void sendDataAfterReconnection() {

        awaiting_commands.add("j");
        if (IsMaster)
            awaiting_commands.add("g");
        else
            awaiting_commands.add("m");

        sendWords(wordsData.cards);
        sendColors(wordsData.cardsType);
        sendPreviousWords(wordsData.selectedCards);


    }

    /**
     * For example, index 7 queues "k7x". The index is kept so an 'ek' reply can resend it.
     */
    void sendClickedWord(int index) {

        lastClicked = index;
        awaiting_commands.add("k" + index + "x");
    }

    /**
     * For example, [3, 17, 4] becomes "w3%17%4x". An empty list gives "wx", which the receiver
     * rejects.
     */
    void sendWords(List<Integer> w) {
        StringBuilder send_w = new StringBuilder("w");
        for (int i = 0; i < w.size(); i++) {
            send_w.append(w.get(i));
            if(i != w.size()-1) send_w.append("%");
        }
        send_w.append("x");
        awaiting_commands.add(send_w.toString());
    }

    /**
     * Same format as sendWords with a 'c' prefix. The receiver also needs exactly 25 values here.
     */
    void sendColors(List<Integer> c) {
        StringBuilder send_c = new StringBuilder("c");
        for (int i = 0; i < c.size(); i++) {
            send_c.append(c.get(i));
            if(i != c.size()-1) send_c.append("%");
        }
        send_c.append("x");
        awaiting_commands.add(send_c.toString());
    }

    /**
     * For example, [2, 5] becomes "l2%5x". An empty list becomes "ll", because "lx" would fail to
     * parse on the other side.
     */
    private void sendPreviousWords(List<Integer> selectedCards) {
        StringBuilder send_l = new StringBuilder();
        if (selectedCards.size() > 0) {
            send_l.append("l");
            for (int i = 0; i < selectedCards.size(); i++) {
                send_l.append(selectedCards.get(i));
                if(i != selectedCards.size()-1) send_l.append("%");
            }
            send_l.append("x");
        }
        else send_l = new StringBuilder("ll");
        awaiting_commands.add(send_l.toString());
    }

    /**
     * Acts only on the master side. wordChoice must parse to an index into cardsType, because -1
     * from a failed parse would make get() throw. The button is looked up by resource name, so
     * index 7 looks up id "btn7".
     */
    void guessersChoice(String wordChoice) {

        int index = -1;
        boolean showColor = false;

        try {
            index = Integer.parseInt(wordChoice);
        }catch (Exception ex){
        }

        if(IsMaster){
            String nameBTN = "btn" + index;
            int resID = activity.getResources().getIdentifier(nameBTN, "id", activity.getPackageName());
            Button btn_to_press = view.findViewById(resID);

            // A killer card ends the game. Neither remaining count is set to -1, so showEndDialog
            // shows the killer message.
            if(wordsData.cardsType.get(index) == GlobalData.KILLER_CARD){
                btn_to_press.setBackgroundResource(R.drawable.button_killer_pressed);
                showColor = true;
                btn_to_press.postDelayed(this::showAllColorsCaptains, 2800);
                btn_to_press.postDelayed(this::showEndDialog, 3000);
            }
            else if(wordsData.cardsType.get(index) == GlobalData.BLUE_CARD){
                btn_to_press.setBackgroundResource(R.drawable.button_blue_pressed);
                // Shows the new count. When it reaches 0, all picks are revealed at 2.8 s. The end
                // dialog follows at 3 s, after the count is set to -1 as the winner marker.
                wordsData.remain_blue--;
                TextView blue = view.findViewById(R.id.txt_first_team);
                blue.setText(String.valueOf(wordsData.remain_blue));
                if(wordsData.remain_blue == 0){
                    showColor = true;
                    btn_to_press.postDelayed(this::showAllColorsCaptains, 2800);
                    btn_to_press.postDelayed(() -> {wordsData.remain_blue = -1; showEndDialog();}, 3000);
                }
            }
            else if(wordsData.cardsType.get(index) == GlobalData.PINK_CARD){
                // Mirror of the blue branch for the second team, using txt_sec_team and
                // remain_pink.
                btn_to_press.setBackgroundResource(R.drawable.button_pink_pressed);
                wordsData.remain_pink--;
                TextView pink = view.findViewById(R.id.txt_sec_team);
                pink.setText(String.valueOf(wordsData.remain_pink));
                if(wordsData.remain_pink == 0){
                    showColor = true;
                    btn_to_press.postDelayed(this::showAllColorsCaptains, 2800);
                    btn_to_press.postDelayed(() -> {wordsData.remain_pink = -1; showEndDialog();}, 3000);
                }
            }
            else if(wordsData.cardsType.get(index) == GlobalData.NEUTRAL_CARD){
                btn_to_press.setBackgroundResource(R.drawable.button_neutral_pressed);
            }

            // hide the card again unless the game is ending
            if(!showColor && GlobalData.HIDE_CARDS_CAPTAINS){
                btn_to_press.postDelayed(() -> btn_to_press.setVisibility(View.INVISIBLE), 2600);
            }
        }
    }

    /**
     * Makes every picked card's button visible again, undoing earlier hides. Each entry must name
     * an existing "btn" id in view.
     */
    private void showAllColorsCaptains() {

        for (int i = 0; i < wordsData.selectedCards.size(); i++) {
            String nameBTN = "btn" + wordsData.selectedCards.get(i);
            int resID = activity.getResources().getIdentifier(nameBTN, "id", activity.getPackageName());
            Button btn_to_press = view.findViewById(resID);

            btn_to_press.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Plain commit(), which throws if the activity has already saved its state. closingSequence
     * uses commitAllowingStateLoss instead.
     */
    private void masterScreen(){
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_container, new BluetoothMasterStart(this));
        transaction.commit();
    }

    /**
     * A new BluetoothGame is built on each call; play-again reuses the current words and colors
     * without sending any.
     */
    private void gameScreen(){
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_container, new BluetoothGame(this));
        transaction.commit();
    }


    /**
     * The winner comes from the -1 markers. Blue is checked first, then pink, and otherwise the
     * killer ended the game.
     */
    private void showEndDialog() {
        activity.runOnUiThread(() -> {

            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(new View(activity));
            activity.dialog.setContentView(R.layout.activity_end);
            try {
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (NullPointerException ex) {
            }
            activity.dialog.setCancelable(true);

            TextView winners = activity.dialog.findViewById(R.id.winners);

            Button play_again = activity.dialog.findViewById(R.id.menu_new_words);

            if (wordsData.remain_blue == -1) {
                winners.setVisibility(View.VISIBLE);
                winners.setTextSize(18);
                winners.setText(activity.getString(R.string.mainBlueWon));
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background_blue_win);
                } catch (NullPointerException ex) {
                }
            } else if (wordsData.remain_pink == -1) {
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background_pink_win);
                } catch (NullPointerException ex) {
                }
                winners.setVisibility(View.VISIBLE);
                winners.setTextSize(18);
                winners.setText(activity.getString(R.string.mainPinkWon));
            } else {
                try {
                    activity.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogs_background);
                } catch (NullPointerException ex) {
                }
                winners.setVisibility(View.VISIBLE);
                winners.setTextSize(18);
                winners.setText(activity.getString(R.string.mainKillerWon));
            }

            if(play_again != null) {
                play_again.setOnClickListener(v -> {
                    activity.dialog.dismiss();
                    gameScreen();
                });
            }

            Button resume = activity.dialog.findViewById(R.id.menu_resume);
            resume.setOnClickListener(v -> activity.dialog.dismiss());

            Button exit = activity.dialog.findViewById(R.id.menu_exit);
            // When still connected, "rr" is queued so the peer closes too. The 410 ms delay gives
            // the 200 ms timer at least two ticks to send it before closingSequence cancels the
            // timer.
            exit.setOnClickListener(v -> {

                if(!connectionLost) awaiting_commands.add("rr");
                CountDownTimer countDownTimer = new CountDownTimer(410, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        closingSequence();
                    }
                };
                countDownTimer.start();
            });

            Button ads = activity.dialog.findViewById(R.id.menu_ads);
            // Shows the activity's interstitial ad only when one is loaded, that is non-null.
            ads.setOnClickListener(v -> {
                if (activity.mInterstitialAd != null) {
                    activity.mInterstitialAd.show(activity);
                }
            });

            activity.dialog.show();
        });
    }
    /**
     * Timer.cancel() is final, so this object cannot send again. Stopping the controller ends the
     * link.
     */
    void stop(){
        timer.cancel();
        chatController.stop();
    }

}
