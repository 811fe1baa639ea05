/*
 * Marks the serial link as connected. onConnected first raises the activity's dataFetching flag
 * and then asks the activity to show status 2, connected, so the flag is already set when the
 * screen changes.
 */
package unnamed;

import com.selravik.esi.SensorInterface;

/** Shows the serial link as connected. */
public class StatusCallback {
    private final SensorInterface activity;

    public StatusCallback(int index, SensorInterface activity) {
        this.activity = activity;
    }

    public void onConnected() {
        activity.dataFetching.set(true);
        activity.updateUi(2);
    }
}
