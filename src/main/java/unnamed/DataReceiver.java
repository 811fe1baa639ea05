/*
 * Coordinates the serial side. init looks for the bonded device with the wanted name and asks the
 * ConnectionThread to connect. The thread's messages arrive through a main-looper handler, which
 * calls the status, data or error callback. After any failure or loss it schedules a retry one
 * second later, repeating while autoConnect stays on and the owning screen is alive. The
 * connection field must be set before init or send are called.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/** The serial side: links to the bonded box and hands its lines, status and failures to the callbacks. */
public class DataReceiver {
    private static final String TAG = "DataReceiver";
    private static final long RECONNECT_DELAY_MS = 1000;

    private final Context context;
    public final Handler handler;
    public ConnectionThread connection;
    public boolean serviceRunning;
    public boolean isAndroid;
    public boolean autoConnect;
    public DataCallback dataCallback;
    public ErrorCallback errorCallback;
    public StatusCallback statusCallback;
    private String deviceName;

    public DataReceiver(Context context) {
        this.context = context;
        // handle returns true, so no further handling of the message takes place.
        this.handler = new Handler(Looper.getMainLooper(), this::handle);
    }

    /** Connects to the bonded device of that name, and keeps connecting while autoConnect is on. */
    public void init(String name) {
        deviceName = name;
        autoConnect = true;
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            // The first bonded device whose name matches exactly is used; if none matches, the
            // miss is only logged and no retry is scheduled.
            if (name.equals(device.getName())) {
                connection.connect(device);
                return;
            }
        }
        Log.w(TAG, "No bonded device named " + name);
    }

    public void send(String text) {
        // Each text is sent as one UTF-8 line ending in a newline, and it is dropped unless the
        // link is connected.
        connection.write((text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public void startDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Cancelling first means a discovery already running is restarted.
        adapter.cancelDiscovery();
        adapter.startDiscovery();
    }

    private boolean handle(Message msg) {
        switch (msg.what) {
            case ConnectionThread.MESSAGE_STATE:
                if (msg.arg1 == 3 && statusCallback != null) {
                    statusCallback.onConnected();
                }
                break;
            case ConnectionThread.MESSAGE_LINE:
                if (dataCallback != null) {
                    dataCallback.onData((String) msg.obj);
                }
                break;
            // The default case covers both MESSAGE_FAILED and MESSAGE_LOST.
            default:
                if (errorCallback != null) {
                    errorCallback.onLinkError();
                }
                // This forms a retry loop: a retry that fails posts another failure, and so
                // schedules another retry a second later.
                handler.postDelayed(this::reconnect, RECONNECT_DELAY_MS);
        }
        return true;
    }

    private void reconnect() {
        // A screen that is gone no longer keeps its link.
        if (autoConnect && !(context instanceof Activity && ((Activity) context).isDestroyed())) {
            init(deviceName);
        }
    }
}
