// Stand-in for androidx.core's ActivityCompat (not served by the registries reached here): hands
// the permission request on to the platform's Activity.requestPermissions.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This stub calls the platform directly, while androidx's ActivityCompat also serves
        // devices older than Marshmallow.
        activity.requestPermissions(permissions, requestCode);
    }
}
