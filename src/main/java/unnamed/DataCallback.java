/*
 * Forwards each serial line to the screen's data handler as message 0 with the text in obj. The
 * handler parses it on the main thread.
 */
package unnamed;

import com.selravik.esi.SensorInterface;

/** Hands each serial line to the screen's data handler. */
public class DataCallback {
    private final SensorInterface activity;

    public DataCallback(int index, SensorInterface activity) {
        this.activity = activity;
    }

    public void onData(String line) {
        activity.dataHandler.obtainMessage(0, line).sendToTarget();
    }
}
