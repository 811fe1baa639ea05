/*
 * Broadcast receiver for serial discovery that reacts only to a device whose name matches the
 * stored name. A found device that is already bonded has its connection set up at once. Otherwise
 * the stored code is set as the PIN and bonding starts, and the later bonded state triggers the
 * same setup.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selravik.esi.SensorInterface;

import java.nio.charset.StandardCharsets;

/** Serial discovery: bonds with the box found under the stored name, the code as PIN, then links. */
public class DiscoveryReceiver extends BroadcastReceiver {
    private final SensorInterface activity;

    public DiscoveryReceiver(SensorInterface activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This form of getParcelableExtra, taking a class argument, needs API level 33 or later.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        // The platform drops the receivers of a screen that is gone.
        if (activity.isDestroyed() || device == null || !AppConfig.deviceName.equals(device.getName())) {
            return;
        }
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                SensorInterface.configureConnection(activity);
            } else {
                device.setPin(AppConfig.deviceCode.getBytes(StandardCharsets.UTF_8));
                device.createBond();
            }
        } else if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
            SensorInterface.configureConnection(activity);
        }
    }
}
