/*
 * Runs one RFCOMM link on background threads: start() listens through AcceptThread, connect()
 * dials through ConnectThread, and whichever succeeds first calls connected(), which cancels the
 * others and starts ConnectedThread to read and write. The state field, guarded by this object's
 * lock, decides whether an incoming socket or a finished dial is still wanted. Each state change
 * is posted to the handler, as are received chunks, the connected device and a lost link. After a
 * failed dial or a lost link the controller goes back to listening.
 */
package com.obdadex.codenames;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth link between the captains' and the guessers' devices: listens for or opens one RFCOMM
 * connection, sends bytes over it and reports to the handler what BluetoothData reads (state
 * changes, received bytes, the connected device, a lost link).
 */
class ChatController {
    private static final String NAME = "CodenamesBluetooth";
    /**
     * Both devices must use the same UUID, so that the client socket finds the server's service
     * record.
     */
    private static final UUID APP_UUID = UUID.fromString("6f1c4d8e-3a2b-4c5d-9e7f-0a1b2c3d4e5f");

    /**
     * These values are posted to the handler as arg1 of MESSAGE_STATE_CHANGE.
     */
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    /**
     * Handler message codes: a read carries the byte count in arg1 and the bytes in obj, and the
     * device message carries the device in its Bundle under DEVICE_OBJECT.
     */
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_DEVICE_OBJECT = 4;
    private static final int CONNECTION_LOST = 6;
    private static final String DEVICE_OBJECT = "device_name";

    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state = STATE_NONE;

    ChatController(Context context, Handler handler) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    /**
     * The change is posted rather than handled directly, so the handler sees the states in order
     * on its own thread.
     */
    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    synchronized int getState() {
        return state;
    }

    /** Drops any link and listens for an incoming connection. */
    synchronized void start() {
        cancelConnecting();
        cancelConnected();
        // An accept thread that is still alive is kept rather than opening a second server socket;
        // connected() nulls it, so listening again after a link creates a new one.
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    synchronized void connect(BluetoothDevice device) {
        cancelConnecting();
        cancelConnected();
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Runs on the accept or connect thread, holding the lock, so no other thread can change state
     * between the socket's arrival and STATE_CONNECTED.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnecting();
        cancelConnected();
        // When the accept thread itself called this, cancelling it closes only the server socket;
        // that thread returns right after.
        cancelAccepting();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        // The device message is sent before STATE_CONNECTED, so the handler already knows the peer
        // when it sees the link come up.
        Message message = handler.obtainMessage(MESSAGE_DEVICE_OBJECT);
        Bundle bundle = new Bundle();
        bundle.putParcelable(DEVICE_OBJECT, device);
        message.setData(bundle);
        handler.sendMessage(message);

        setState(STATE_CONNECTED);
    }

    synchronized void stop() {
        cancelConnecting();
        cancelConnected();
        cancelAccepting();
        setState(STATE_NONE);
    }

    /**
     * The thread reference is copied under the lock and the blocking write runs outside it, so a
     * slow write does not hold up the other threads' synchronized calls. Bytes written when not
     * connected are dropped.
     */
    void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            if (state != STATE_CONNECTED) return;
            thread = connectedThread;
        }
        thread.write(out);
    }

    /** An open link broke: tells the handler and listens again. */
    private synchronized void connectionLost(ConnectedThread thread) {
        // Reports from a thread that has already been replaced or cancelled are ignored, so an old
        // link cannot tear down a new one.
        if (connectedThread != thread) return;
        handler.obtainMessage(CONNECTION_LOST).sendToTarget();
        // start() cancels this connected thread, closing its socket, and listens again.
        start();
    }

    private void cancelAccepting() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    private void cancelConnecting() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private void cancelConnected() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket;

        public void run() {
            try {
                serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, APP_UUID);
                // The loop keeps accepting; a socket that arrives while connected or stopped is
                // closed, and the loop waits for the next one.
                while (!isInterrupted()) {
                    BluetoothSocket socket = serverSocket.accept();
                    synchronized (ChatController.this) {
                        // An incoming link is accepted even while dialling out; connected() then
                        // cancels this device's own dial.
                        if (state == STATE_LISTEN || state == STATE_CONNECTING) {
                            connected(socket, socket.getRemoteDevice());
                            return;
                        }
                        socket.close();
                    }
                }
            } catch (IOException | SecurityException ignored) {
                // the server socket was closed or could not be opened
            }
        }

        void cancel() {
            // Interrupting alone does not unblock accept(); closing the server socket makes it
            // throw, which ends run().
            interrupt();
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        public void run() {
            try {
                // SecurityException is caught as well, because the platform throws it when the
                // Bluetooth connect permission is missing.
                socket = device.createRfcommSocketToServiceRecord(APP_UUID);
                socket.connect();
            } catch (IOException | SecurityException e) {
                // Closes the half-opened socket before falling back to listening.
                cancel();
                synchronized (ChatController.this) {
                    // Only the current dial falls back to listening; a dial already replaced by
                    // connect() or stop() leaves the state alone.
                    if (connectThread == this) {
                        connectThread = null;
                        ChatController.this.start();
                    }
                }
                return;
            }
            synchronized (ChatController.this) {
                if (connectThread != this) return;
                // The field is nulled before connected(), so its cancelConnecting() does not close
                // the socket that has just connected.
                connectThread = null;
                connected(socket, device);
            }
        }

        void cancel() {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        private volatile boolean cancelled = false;

        /**
         * If a stream cannot be obtained it stays null; run() and write() catch the resulting
         * NullPointerException and treat it as a lost link.
         */
        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException ignored) {
            }
        }

        public void run() {
            // Messages longer than 1024 bytes arrive as several chunks. Each chunk is copied, so
            // the next read does not overwrite the bytes the handler still holds.
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int bytes = inputStream.read(buffer);
                    // read() returns -1 at end of stream; this is treated like a broken link.
                    if (bytes < 0) throw new IOException("link closed");
                    // Only the bytes read are copied: a 3-byte read gives a 3-byte array in obj,
                    // with 3 in arg1.
                    handler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException | NullPointerException e) {
                // cancel() closes the socket, which makes read() throw; the flag keeps that
                // deliberate close from being reported as a lost link.
                if (!cancelled) connectionLost(this);
            }
        }

        void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
                outputStream.flush();
            } catch (IOException | NullPointerException e) {
                // connectionLost ignores this report if the thread has already been replaced.
                connectionLost(this);
            }
        }

        void cancel() {
            cancelled = true;
            try {
                socket.close();
                // A NullPointerException is caught here too, for when the input stream was never
                // obtained.
                inputStream.close();
            } catch (IOException | NullPointerException ignored) {
            }
        }
    }
}
