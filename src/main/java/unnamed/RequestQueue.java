/*
 * Starts a daemon thread for each added request, with no limit or ordering. The parsed response or
 * any exception is posted back to the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Runs each request on its own thread and answers on the main thread. */
public class RequestQueue {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void add(JsonRequest request) {
        Thread thread = new Thread(() -> {
            try {
                JSONObject response = request.fetch();
                mainHandler.post(() -> request.listener.onResponse(response));
            } catch (Exception e) {
                mainHandler.post(() -> request.errorListener.onErrorResponse(e));
            }
        }, "RequestQueue");
        thread.setDaemon(true);
        thread.start();
    }
}
