// Stand-in for the ESI sensor box over Robolectric's Bluetooth shadows (BLE or serial, bonding with
// its code as PIN): sends messages, records what the app wrote, and on 1:RESTART goes down a while.
package host;

import static android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.*;

import java.io.*;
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
    private String line = "";
    private long downUntil;
    private boolean linked;

    public EsiBox(String name, String code, boolean serial) {
        this.code = code;
        this.serial = serial;
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        shadowOf(device).setGattConnectionInterceptor(this::link);
    }

    private void link(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(AppConfig.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(AppConfig.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(AppConfig.NOTIFY_DESCRIPTOR_UUID, 0));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(newGatt).notifyConnection(device.getAddress()),
                Math.max(0, downUntil - SystemClock.uptimeMillis()));
    }

    private BluetoothSocket socket() throws IOException {
        return device.createRfcommSocketToServiceRecord(AppConfig.SPP_UUID);
    }

    public void serve() throws IOException {
        if (!serial) {
            byte[] written = gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
            if (written != null && written != lastWritten && !Arrays.equals(written, ENABLE_NOTIFICATION_VALUE)) {
                take(new String(written, UTF_8));
            }
            lastWritten = written;
        } else if (SystemClock.uptimeMillis() < downUntil) {
            if (socket().isConnected()) {
                drop();
            }
        } else {
            if (linked && !socket().isConnected()) {
                drop(); // the app closed its end: its next link takes a new socket
            }
            linked = socket().isConnected();
            if (adapter.isDiscovering()) {
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND));
            }
            if (Arrays.equals(shadowOf(device).getPin(), code.getBytes(UTF_8)) && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                shadowOf(adapter).setBondedDevices(Set.of(device));
                broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            }
            for (InputStream sink = shadowOf(socket()).getOutputStreamSink(); sink.available() > 0; ) {
                line += (char) sink.read();
                if (line.endsWith("\n")) {
                    take(line.trim());
                    line = "";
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
        linked = false;
        shadowOf(socket()).getInputStreamFeeder().close();
        ShadowBluetoothDevice.reset();
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public boolean send(String message) {
        try {
            if (!serial) {
                BluetoothGattDescriptor cccd = characteristic == null ? null : characteristic.getDescriptor(AppConfig.NOTIFY_DESCRIPTOR_UUID);
                boolean on = cccd != null && shadowOf(gatt).isConnected() && Arrays.equals(cccd.getValue(), ENABLE_NOTIFICATION_VALUE);
                if (on) {
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, message.getBytes(UTF_8));
                }
                return on;
            }
            if (SystemClock.uptimeMillis() < downUntil || !socket().isConnected()) {
                return false;
            }
            OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
            feeder.write((message + "\n").getBytes(UTF_8));
            feeder.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
