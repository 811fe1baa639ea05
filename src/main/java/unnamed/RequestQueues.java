/*
 * Returns a new, separate RequestQueue on every call.
 */
package unnamed;

import android.content.Context;

/** Makes the queues that run web requests. */
public class RequestQueues {
    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue();
    }
}
