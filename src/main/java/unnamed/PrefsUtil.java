/*
 * Opens the private preference file named after the package plus "_preferences", which every
 * screen uses.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's one preference file. */
public class PrefsUtil {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
