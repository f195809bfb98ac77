/*
 * Runs up to three worker threads whose references live in the service's fields, and every change
 * to those fields and to mState happens under the service's lock. start() listens through an
 * AcceptThread and connect() dials through a ConnectThread. Either path ends in connected(), which
 * stops the other threads and hands the socket to a ConnectedThread that reads until the link
 * fails. The activity learns everything through messages posted to its Handler, and worker
 * failures go through restartWithToast back to start().
 */
package ua.zentalio.seabattlebt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Listens for, makes and keeps one RFCOMM link to the other player's device. States: 0 none,
 * 1 listening, 2 connecting, 3 connected; each change goes to the handler as message 1 with the
 * state in arg1. Connected: message 4 with "device_name". Read bytes: message 2 with the count in
 * arg1 and the bytes in obj. A failed connect or a lost link: message 5 with "toast", then it
 * listens again.
 */
public class BluetoothService {

    private static final String NAME = "SeaBattleBT";
    private static final UUID MY_UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothService(Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // Every state change reaches the handler, repeated ones such as LISTEN after LISTEN
        // included.
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** Listens for the other device, dropping any link being made or kept. */
    public synchronized void start() {
        // An AcceptThread that already exists is kept, so calling start() again opens no second
        // server socket.
        cancelConnectThread();
        cancelConnectedThread();
        setState(STATE_LISTEN);
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // A previous attempt is dropped only while one is in progress. The AcceptThread keeps
        // running, so an incoming link can still win while this one dials.
        if (mState == STATE_CONNECTING) {
            cancelConnectThread();
        }
        cancelConnectedThread();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // All three threads are stopped, the accept thread included, so only one link exists at a
        // time. Message 4 goes out before the CONNECTED state message.
        cancelConnectThread();
        cancelConnectedThread();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelConnectThread();
        cancelConnectedThread();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * The thread reference is taken under the lock and the write runs outside it, so a slow write
     * does not block the synchronized methods. Outside the CONNECTED state the bytes are dropped
     * without notice.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    private void cancelConnectThread() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnectedThread() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /** Tells the activity, then listens again. */
    private void restartWithToast(String toast) {
        // Called from worker threads; start() takes the lock itself.
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", toast);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        start();
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
            // A failed listen leaves this null, and run() then returns at once.
            mmServerSocket = tmp;
        }

        @Override
        public void run() {
            if (mmServerSocket == null) return;
            while (true) {
                BluetoothSocket socket;
                try {
                    // accept() blocks until a device connects. When cancel() closes the server
                    // socket, accept() throws, which ends the thread.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    return;
                }
                synchronized (BluetoothService.this) {
                    // A link that arrives while idle or already connected is closed, and the loop
                    // accepts again.
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        void cancel() {
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                tmp = secure ? device.createRfcommSocketToServiceRecord(MY_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
            mmSocket = tmp;
        }

        @Override
        public void run() {
            try {
                mAdapter.cancelDiscovery();
                // connect() blocks until it succeeds or throws. Any failure, a RuntimeException
                // included, closes the socket and sends the service back to listening.
                mmSocket.connect();
            } catch (IOException | RuntimeException e) {
                cancel();
                restartWithToast("Unable to connect device");
                return;
            }
            synchronized (BluetoothService.this) {
                // Cleared first because connected() cancels mConnectThread; otherwise it would
                // close the very socket this thread is handing over.
                mConnectThread = null;
            }
            connected(mmSocket, mmDevice);
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        /**
         * Set by cancel() on another thread, hence volatile. It tells a deliberate close apart
         * from a lost link.
         */
        private volatile boolean cancelled;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int bytes = mmInStream.read(buffer);
                    // read() returns -1 at end of stream; turning that into an IOException sends
                    // it down the lost-link path.
                    if (bytes < 0) throw new IOException("end of stream");
                    // Each read gets its own copy: the handler reads it later, while this loop
                    // already fills the buffer again.
                    mHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                } catch (IOException | RuntimeException e) {
                    // After cancel() the read fails because the socket was closed on purpose, and
                    // no restart follows.
                    if (!cancelled) {
                        restartWithToast("Device connection was lost");
                    }
                    return;
                }
            }
        }

        void write(byte[] buffer) {
            try {
                // A failed write is only printed; the loss of the link shows up in the read loop.
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void cancel() {
            cancelled = true;
            try {
                mmSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
