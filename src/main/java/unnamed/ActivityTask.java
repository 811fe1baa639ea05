/*
 * Runnable that performs one action on the main screen, chosen by the index given at construction.
 * The actions are: refresh the menu's check marks and visibility, finish the screen, kill the
 * process, bind Torque, write queued bytes over BLE, or recreate the screen. An index with no case
 * does nothing.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Process;
import android.util.Log;
import android.view.Menu;

import com.selravik.esi.R;
import com.selravik.esi.SensorInterface;

/** The main screen's small tasks, by index. */
public class ActivityTask implements Runnable {
    private static final String TAG = "ActivityTask";
    private final SensorInterface activity;
    private final int index;

    public ActivityTask(SensorInterface activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        switch (index) {
            case 0:
                updateMenu();
                break;
            case 1:
                activity.finish();
                break;
            case 2:
                // Ends the whole process at once, not just this screen.
                Process.killProcess(Process.myPid());
                break;
            case 4:
                SensorInterface.bindTorqueService(activity);
                break;
            case 5:
                writeOutgoingBytes();
                break;
            case 6:
                activity.recreate();
                break;
        }
    }

    private void updateMenu() {
        Menu menu = activity.optionsMenu;
        // The menu exists only after the options menu has been created, so an earlier run returns
        // without changes.
        if (menu == null) {
            return;
        }
        menu.findItem(R.id.menu_link_mps_fuel_app_settings)
                .setChecked(activity.preferences.getBoolean("paired_to_mpsfuelfull", false));
        menu.findItem(R.id.menu_show_hide_fuel_temp)
                .setChecked(activity.preferences.getBoolean("show_fuel_temp", true));
        // Both Torque items are hidden when Torque is not installed.
        menu.findItem(R.id.menu_swap_as_torque_plugin).setVisible(SensorInterface.torqueInstalled);
        menu.findItem(R.id.menu_fetch_torque_data).setVisible(SensorInterface.torqueInstalled);
    }

    private void writeOutgoingBytes() {
        BluetoothGatt gatt = activity.gatt;
        BluetoothGattService service = gatt == null ? null : gatt.getService(AppConfig.SERVICE_UUID);
        // Returns without writing when there is no GATT link, when the box lacks the data service,
        // or when the outgoing array is empty.
        if (service == null || activity.outgoingBytes.length == 0) {
            Log.w(TAG, "Nothing to write, or no link to the box");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(AppConfig.CHARACTERISTIC_UUID);
        gatt.writeCharacteristic(characteristic, activity.outgoingBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // The queue is replaced with an empty array after the write call, whatever the call
        // returned, so a rejected write is not tried again.
        activity.outgoingBytes = new byte[]{};
    }
}
