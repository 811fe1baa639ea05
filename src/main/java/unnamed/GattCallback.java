/*
 * BLE callbacks for the box. On connect it starts service discovery, then turns on notifications
 * for the data characteristic; each notification's bytes are decoded as UTF-8 and posted to the
 * data handler. On disconnect it clears the flags, closes and forgets the GATT object and restarts
 * the scan, so ScanCallback can connect again.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.selravik.esi.SensorInterface;

import java.nio.charset.StandardCharsets;

/** The BLE link: turns notifications on, hands each to the data handler, scans again when lost. */
public class GattCallback extends BluetoothGattCallback {
    private static final String TAG = "GattCallback";
    private final SensorInterface activity;

    public GattCallback(SensorInterface activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            activity.dataFetching.set(true);
            // The service can be looked up only after discovery completes, which is reported in
            // onServicesDiscovered.
            gatt.discoverServices();
            activity.updateUi(2);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.w(TAG, "Link to the box lost");
            activity.dataFetching.set(false);
            activity.deviceReceiving.set(false);
            // Closing releases the GATT client, and clearing activity.gatt lets ScanCallback
            // accept the box again, since it skips results while gatt is set.
            gatt.close();
            activity.gatt = null;
            activity.updateUi(0);
            if (activity.bluetoothAdapter != null) {
                activity.bluetoothAdapter.getBluetoothLeScanner().startScan(activity.scanCallback);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(AppConfig.SERVICE_UUID);
        if (service == null) {
            Log.e(TAG, "The box has no data service");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(AppConfig.CHARACTERISTIC_UUID);
        // Both steps are needed: the local flag routes notifications to this callback, and the
        // descriptor write asks the box to send them.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(AppConfig.NOTIFY_DESCRIPTOR_UUID);
        gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Callbacks arrive off the main thread, so each notification is posted to the handler as
        // one message and parsed there as one "a:b" reading.
        activity.dataHandler.obtainMessage(0, new String(value, StandardCharsets.UTF_8)).sendToTarget();
    }
}
