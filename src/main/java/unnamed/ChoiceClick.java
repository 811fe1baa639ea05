/*
 * Dialog click listener whose action depends on the index given at construction. Index 3 stores
 * the chosen link protocol and recreates the screen so the choice takes effect; index 4 opens the
 * store page of the first allowed app.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.selravik.esi.SensorInterface;

/** Dialog clicks: 3 the protocol choice, 4 the fuel app's store page. */
public class ChoiceClick implements DialogInterface.OnClickListener {
    private final SensorInterface activity;
    private final int index;

    public ChoiceClick(SensorInterface activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An index other than 3 or 4 ignores the click.
        if (index == 3) {
            // Item 0 is BLE (use_spp false), item 1 serial.
            activity.preferences.edit().putBoolean("use_spp", which == 1).apply();
            dialog.dismiss();
            activity.recreate();
        } else if (index == 4) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + SensorInterface.allowedApps[0])));
        }
    }
}
