/*
 * Runs on the main thread for a failed or lost serial link. It shows a short toast, clears the
 * fetching and receiving flags and asks the screen to redraw in state 0.
 */
package unnamed;

import android.widget.Toast;

import com.selravik.esi.R;
import com.selravik.esi.SensorInterface;

/** A failed or lost serial link: says so and shows it as not connected. */
public class ErrorCallback {
    private final SensorInterface activity;

    public ErrorCallback(SensorInterface activity) {
        this.activity = activity;
    }

    public void onLinkError() {
        Toast.makeText(activity, R.string.connection_failed_msg, Toast.LENGTH_SHORT).show();
        activity.dataFetching.set(false);
        activity.deviceReceiving.set(false);
        activity.updateUi(0);
    }
}
