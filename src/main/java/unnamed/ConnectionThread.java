/*
 * Manages one serial Bluetooth socket. connect opens it on a daemon thread, which reads lines and
 * posts them to the handler, and every state change is posted too. All entry points share the
 * object's lock; the reader thread takes it only to publish its socket and when it ends. So if
 * stop or a new connect runs while a connection is being opened, the older thread drops its result
 * without reporting.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** The serial link, read on a thread of its own. {@link #state}: 0 none, 1 ready, 2 connecting, 3 connected. */
public class ConnectionThread {
    private static final String TAG = "ConnectionThread";
    /**
     * Message codes posted to the handler: a state message carries the new state in arg1, and a
     * line message carries the text in obj.
     */
    public static final int MESSAGE_STATE = 1, MESSAGE_LINE = 2, MESSAGE_FAILED = 3, MESSAGE_LOST = 4;

    public int state;
    private final Handler handler;
    private BluetoothSocket socket;

    public ConnectionThread(Handler handler) {
        this.handler = handler;
    }

    /** Readies the link; isAndroid: the peer is another phone rather than the box. */
    public synchronized void start(boolean isAndroid) {
        // Closes any open socket and marks the link ready without opening anything; isAndroid
        // changes only the log text.
        close();
        Log.i(TAG, "Ready for " + (isAndroid ? "a phone" : "the box"));
        setState(1);
    }

    public synchronized void connect(BluetoothDevice device) {
        // Any earlier socket is closed first; its reader thread then fails its read, and end
        // checks whether that thread is still the current one.
        close();
        setState(2);
        Thread thread = new Thread(() -> run(device), TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void write(byte[] bytes) {
        try {
            // Writes made while not connected are dropped without notice, and a write error is
            // only logged.
            if (state == 3) {
                socket.getOutputStream().write(bytes);
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "Write failed", e);
        }
    }

    public synchronized void stop() {
        close();
        setState(0);
    }

    private void run(BluetoothDevice device) {
        BluetoothSocket connected = null;
        try {
            connected = device.createRfcommSocketToServiceRecord(AppConfig.SPP_UUID);
            // Discovery is cancelled before connecting, because a running discovery slows down a
            // Bluetooth connection.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            connected.connect();
            synchronized (this) {
                // If stop or another connect ran during the blocking connect, state is no longer
                // 2, and this thread returns without publishing its socket.
                if (state != 2) {
                    return;
                }
                socket = connected;
                setState(3);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connected.getInputStream(), StandardCharsets.UTF_8));
            // readLine removes the line ending and returns null once the peer closes the stream,
            // which ends the loop.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                handler.obtainMessage(MESSAGE_LINE, line).sendToTarget();
            }
        } catch (IOException e) {
            Log.w(TAG, "Link failed: " + e.getMessage());
        }
        end(connected);
    }

    /** Reports a failed or lost link, unless it was stopped or replaced meanwhile. */
    private synchronized void end(BluetoothSocket ended) {
        // A failed connect (state 2) posts MESSAGE_FAILED, and a read error on the current socket
        // posts MESSAGE_LOST. After stop (state 0), or after a newer connect has replaced the
        // socket, nothing is posted.
        if (state == 2 || (state == 3 && socket == ended)) {
            int what = state == 2 ? MESSAGE_FAILED : MESSAGE_LOST;
            close();
            // Falls back to ready, not none, so a later connect can retry.
            setState(1);
            handler.obtainMessage(what).sendToTarget();
        }
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Close failed", e);
        }
        // Cleared even when close throws, so the next connect starts with no socket.
        socket = null;
    }

    private void setState(int state) {
        this.state = state;
        handler.obtainMessage(MESSAGE_STATE, state, 0).sendToTarget();
    }
}
