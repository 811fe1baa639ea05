/*
 * Handler on the main looper that parses each box message of the form "a:b". "FW:date" stores the
 * firmware date and runs the firmware check. Two numbers are read as ethanol percent and fuel
 * temperature: they update the gauges and texts and mark the box as receiving. They are then
 * forwarded by broadcast to the paired fuel app, and to Torque when its service is bound.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.selravik.esi.SensorInterface;

import org.prowl.torque.remote.ITorqueService;

/** Each box message on the main thread: readings to the gauges, fuel app and Torque; FW: the firmware check. */
public class DataHandler extends Handler {
    private static final String TAG = "DataHandler";
    private final SensorInterface activity;

    public DataHandler(SensorInterface activity) {
        // Bound to the main looper, so gauge and text updates always happen on the UI thread,
        // whichever thread posted the message.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        String message = String.valueOf(msg.obj).trim();
        // "85.2:23.5" splits into two parts; "85:23:1" or "hello" give another count and are
        // logged and dropped.
        String[] parts = message.split(":");
        if (parts.length != 2) {
            Log.w(TAG, "Ignored message: " + message);
            return;
        }
        if (parts[0].equals("FW")) {
            AppConfig.firmwareDate = parts[1];
            activity.checkFirmwareVersion(activity, activity.secondaryButton);
            return;
        }
        double ethanolMix, fuelTemp;
        try {
            // Both numbers must parse: "85:x" is dropped before any view changes, so a half
            // reading is never shown.
            ethanolMix = Double.parseDouble(parts[0]);
            fuelTemp = Double.parseDouble(parts[1]);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Ignored message: " + message);
            return;
        }
        activity.ethanolGauge.setValue(ethanolMix);
        // The text shows the part as received, such as "85.2 %", not the parsed double.
        activity.ethanolText.setText(parts[0] + " %");
        activity.fuelTempGauge.setValue(fuelTemp);
        activity.fuelTempText.setText(parts[1] + " °C");
        SensorInterface.lastMessage = message;
        activity.lastEthanolMix = ethanolMix;
        activity.deviceReceiving.set(true);
        activity.updateUi(3);

        // Boolean.TRUE.equals treats a null pairing flag as not paired.
        if (Boolean.TRUE.equals(activity.pairedToFuelApp) && activity.fuelAppInstalled) {
            activity.sendBroadcast(new Intent("com.selravik.esi.ETHANOL_MIX").setPackage(SensorInterface.enabledAppPackage)
                    .putExtra("ethanol_mix", ethanolMix).putExtra("fuel_temp", fuelTemp));
        }
        ITorqueService torque = activity.torqueConnection.service;
        if (torque != null) {
            try {
                // The service takes floats, so the doubles are narrowed here; a remote failure is
                // only logged, and the display keeps its update.
                torque.setValue("ethanol_mix", (float) ethanolMix);
                torque.setValue("fuel_temp", (float) fuelTemp);
            } catch (RemoteException e) {
                Log.e(TAG, "Torque did not take the values", e);
            }
        }
    }
}
