/*
 * BLE scan callback that connects to the first result whose advertised name equals the stored
 * device name, stopping the scan first. Later results are ignored while a GATT object exists.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.selravik.esi.SensorInterface;

/** BLE scan: connects to the box advertising under the stored name. */
public class ScanCallback extends android.bluetooth.le.ScanCallback {
    private static final String TAG = "ScanCallback";
    private final SensorInterface activity;

    public ScanCallback(SensorInterface activity) {
        this.activity = activity;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (activity.gatt != null || !AppConfig.deviceName.equals(device.getName())) {
            return;
        }
        Log.i(TAG, "Found " + device.getName() + ", connecting");
        activity.bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
        // false asks for a direct connection; the GATT object is stored at once, so further scan
        // results are skipped.
        activity.gatt = device.connectGatt(activity, false, activity.gattCallback);
    }
}
