package unnamed;

import android.util.Log;

/**
 * Logs a web request that failed; the screen stays as it was.
 */
public class ErrorListener {
    private static final String TAG = "ErrorListener";
    private final int index;

    /** index: which request this is, for the log (27 firmware, 28 APK). */
    public ErrorListener(int index) {
        this.index = index;
    }

    public void onErrorResponse(Exception error) {
        Log.e(TAG, "Request " + index + " failed: " + error);
    }
}
