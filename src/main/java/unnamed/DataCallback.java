package unnamed;

import com.selravik.esi.SensorInterface;

/**
 * Hands each line of the serial link to the screen's data handler.
 */
public class DataCallback {
    private final SensorInterface activity;

    /** index: the link task; 11, the only one, forwards lines. */
    public DataCallback(int index, SensorInterface activity) {
        this.activity = activity;
    }

    public void onData(String line) {
        activity.dataHandler.obtainMessage(0, line).sendToTarget();
    }
}
