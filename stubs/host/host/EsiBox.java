// Stand-in for the ESI sensor box, over Robolectric's Bluetooth shadows: advertises over BLE or
// answers discovery and bonding on serial, sends the messages given, records what the app wrote,
// and on 1:RESTART drops the link and stays down for a while.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import unnamed.AppConfig;

public class EsiBox {
    public static final long RESTART_MS = 8000;
    public final List<String> received = new ArrayList<>();
    public final BluetoothDevice device;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final String code;
    private final boolean serial;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private byte[] lastWritten;
    private String partLine = "";
    private long downUntil;

    public EsiBox(String name, String code, boolean serial) {
        this.code = code;
        this.serial = serial;
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        if (!serial) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
            shadowOf(device).setGattConnectionInterceptor(this::link);
        }
    }

    private void link(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(AppConfig.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(AppConfig.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(AppConfig.NOTIFY_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        long wait = Math.max(0, downUntil - SystemClock.uptimeMillis());
        new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(newGatt).notifyConnection(device.getAddress()), wait);
    }

    private boolean up() {
        return SystemClock.uptimeMillis() >= downUntil;
    }

    private BluetoothSocket socket() throws IOException {
        return device.createRfcommSocketToServiceRecord(AppConfig.SPP_UUID);
    }

    /** The box's side of one moment: reads what the app wrote, answers discovery and bonding. */
    public void serve() throws IOException {
        if (!serial) {
            byte[] written = gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
            if (written != null && written != lastWritten && !Arrays.equals(written, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                take(new String(written, StandardCharsets.UTF_8));
            }
            lastWritten = written;
            return;
        }
        if (!up()) {
            if (socket().isConnected()) {
                drop();
            }
            return;
        }
        if (adapter.isDiscovering()) {
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND));
        }
        if (Arrays.equals(shadowOf(device).getPin(), code.getBytes(StandardCharsets.UTF_8)) && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(adapter).setBondedDevices(Set.of(device));
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        }
        if (socket().isConnected()) {
            java.io.InputStream sink = shadowOf(socket()).getOutputStreamSink();
            while (sink.available() > 0) {
                partLine += (char) sink.read();
                if (partLine.endsWith("\n")) {
                    take(partLine.trim());
                    partLine = "";
                }
            }
        }
    }

    private void take(String message) throws IOException {
        received.add(message);
        if (message.equals("1:RESTART")) {
            downUntil = SystemClock.uptimeMillis() + RESTART_MS;
            if (serial) {
                drop();
            } else {
                shadowOf(gatt).notifyDisconnection(device.getAddress());
            }
        }
    }

    private void drop() throws IOException {
        shadowOf(socket()).getInputStreamFeeder().close();
        ShadowBluetoothDevice.reset();
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Sends one message over the link; false when there is no link. */
    public boolean send(String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        if (!serial) {
            BluetoothGattDescriptor cccd = characteristic == null ? null : characteristic.getDescriptor(AppConfig.NOTIFY_DESCRIPTOR_UUID);
            if (cccd == null || !shadowOf(gatt).isConnected() || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return false;
            }
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, bytes);
            return true;
        }
        if (!up() || !socket().isConnected()) {
            return false;
        }
        java.io.OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        feeder.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        feeder.flush();
        return true;
    }
}
