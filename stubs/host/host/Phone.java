// Host side of a run under Robolectric: the phone as its user has it (permissions, Bluetooth on,
// the box registered, apps installed), the box and vendor stand-ins, and the clock that drives them.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;

import com.selravik.esi.SensorInterface;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.*;

import unnamed.*;

public class Phone {
    public static final String BOX_NAME = "ESI-BOX", BOX_CODE = "1234";
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public final Application app = RuntimeEnvironment.getApplication();
    public final VendorServer vendor = new VendorServer();
    public EsiBox box;
    public SensorInterface activity;

    public Phone() throws Exception {
        // Follows the screen through recreate().
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActivityCreated") && args[0] instanceof SensorInterface) {
                        activity = (SensorInterface) args[0];
                    }
                    return null;
                }));
        SensorInterface.updateChecked = SensorInterface.torquePluginSet = AppConfig.torqueEnabled = false;
        AppConfig.serverUrl = vendor.url();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PrefsUtil.getPreferences(app).edit().putString("device_name", BOX_NAME).putString("device_code", BOX_CODE).commit();
    }

    public Phone withBox(boolean serial) {
        PrefsUtil.getPreferences(app).edit().putBoolean("use_spp", serial).commit();
        box = new EsiBox(BOX_NAME, BOX_CODE, serial);
        return this;
    }

    public void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(name, "Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    public TorqueService installTorque() {
        install("org.prowl.torque");
        TorqueService torque = new TorqueService();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("org.prowl.torque", "org.prowl.torque.remote.TorqueService"), torque);
        return torque;
    }

    public SensorInterface start() {
        Robolectric.buildActivity(SensorInterface.class).setup();
        return activity;
    }

    /** Lets ms of phone time pass, the box and background threads taking turns. */
    public void pump(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            if (box != null) {
                box.serve();
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public boolean until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; pump(100)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public boolean send(String message) throws Exception {
        boolean sent = until(() -> box.send(message));
        pump(200);
        return sent;
    }
}
