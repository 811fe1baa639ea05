/*
 * Thin wrapper that returns the context's answer for one runtime permission.
 */
package unnamed;

import android.content.Context;

/** Runtime permission check: PERMISSION_GRANTED or PERMISSION_DENIED. */
public class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
