/*
 * Keeps one app-wide screen orientation, portrait unless something reassigns this mutable static
 * at run time.
 */
package unnamed;

import android.content.pm.ActivityInfo;

/** Screen settings of the app's screens. */
public class ScreenConfig {
    public static int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
}
