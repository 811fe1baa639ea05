/*
 * Posts the stored device name and code to the vendor service as a URL-encoded form, on a
 * background thread. Back on the main thread it records a successful backup in preferences and
 * shows a success or failure toast. The activity field must be set before execute, because
 * onPostExecute uses it.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.selravik.esi.R;
import com.selravik.esi.SensorInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Backs the pair data up to the vendor's service. */
public class BackupTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "BackupTask";
    public SensorInterface activity;

    @Override
    protected Boolean doInBackground(String... unused) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.serverUrl + "/backupPairData.php").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Both values are URL-encoded, so a name such as "Box 1" is sent as Box+1.
            String form = "device_name=" + URLEncoder.encode(AppConfig.deviceName, "UTF-8")
                    + "&device_code=" + URLEncoder.encode(AppConfig.deviceCode, "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // Only status 200 counts as success; any other code, such as 201 or a redirect,
            // returns false without an exception.
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return ok;
        } catch (IOException e) {
            Log.e(TAG, "Backup failed", e);
            // Network and I/O errors turn into a false result instead of reaching the caller.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            // Clears the no_cloud_backup flag only on success; a failure leaves it unchanged.
            activity.preferences.edit().putBoolean("no_cloud_backup", false).apply();
        }
        Toast.makeText(activity, ok ? R.string.backup_done_msg : R.string.backup_failed_msg, Toast.LENGTH_LONG).show();
    }
}
