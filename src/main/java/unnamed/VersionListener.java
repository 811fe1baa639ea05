/*
 * Handles one version-check answer. Mode 1 compares the answer's versionCode with the installed
 * app's version code and marks the update check as done. Any other mode compares the answer's date
 * with AppConfig.firmwareDate. Only a newer answer wires the button to open the answer's url and
 * makes it visible; an equal or older answer leaves the button as it was.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.selravik.esi.SensorInterface;

import org.json.JSONException;
import org.json.JSONObject;

/** A version check's answer, mode 1 APK, 0 firmware: a newer one shows the button, which opens its url. */
public class VersionListener {
    private static final String TAG = "VersionListener";
    private final SensorInterface activity;
    private final Button button;
    private final int mode;

    public VersionListener(SensorInterface activity, Button button, int mode) {
        this.activity = activity;
        this.button = button;
        this.mode = mode;
    }

    public void onResponse(JSONObject response) {
        try {
            boolean newer;
            if (mode == 1) {
                // This is set before anything is read, so it stays true even when the answer later
                // turns out to be malformed.
                SensorInterface.updateChecked = true;
                long installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                newer = response.getLong("versionCode") > installed;
            } else {
                // Both dates are compared as numbers; for example, 20240601 > 20240101 counts as
                // newer. Any non-digit text ends in NumberFormatException and is only logged.
                newer = Long.parseLong(response.getString("date")) > Long.parseLong(AppConfig.firmwareDate);
            }
            if (newer) {
                Uri url = Uri.parse(response.getString("url"));
                button.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, url)));
                button.setVisibility(View.VISIBLE);
            }
        } catch (JSONException | NumberFormatException | PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Bad version answer: " + response, e);
        }
    }
}
