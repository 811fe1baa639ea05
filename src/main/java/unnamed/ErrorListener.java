/*
 * Error side of a JSON request: logs the request index together with the exception and changes
 * nothing else.
 */
package unnamed;

import android.util.Log;

/** Logs a failed web request (index 27 firmware, 28 APK); the screen stays as it was. */
public class ErrorListener {
    private static final String TAG = "ErrorListener";
    private final int index;

    public ErrorListener(int index) {
        this.index = index;
    }

    public void onErrorResponse(Exception error) {
        Log.e(TAG, "Request " + index + " failed: " + error);
    }
}
