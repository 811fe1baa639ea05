/*
 * Runnable that shows one link status on the activity's screen. It stores the status as lastStatus
 * and then sets the banner text, the banner colour and the status image, taking the text and image
 * from two tables indexed by that status.
 */
package unnamed;

import android.graphics.Color;

import com.selravik.esi.R;
import com.selravik.esi.SensorInterface;

/** Shows a link status: 0 not connected, 1 searching (yellow), 2 connected, 3 receiving (green). */
public class UiUpdateTask implements Runnable {
    /**
     * Both tables are indexed by status, so it must be 0 to 3. Any other value throws in run after
     * lastStatus has already been set.
     */
    private static final int[] TEXTS = {R.string.not_connected_msg, R.string.searching_msg,
            R.string.connected_msg, R.string.receiving_msg};
    private static final int[] IMAGES = {R.drawable.status_not_connected, R.drawable.status_searching,
            R.drawable.status_connected, R.drawable.status_receiving};
    private final int status;
    private final SensorInterface activity;

    public UiUpdateTask(int status, int index, SensorInterface activity) {
        this.status = status;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.lastStatus = status;
        activity.messageBanner.setText(TEXTS[status]);
        // Status 0 is yellow as well, and status 2 is green.
        activity.messageBanner.setBackgroundColor(status < 2 ? Color.YELLOW : Color.GREEN);
        activity.statusImage.setImageResource(IMAGES[status]);
    }
}
