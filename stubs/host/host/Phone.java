// Host side of a run under Robolectric: the phone as its user has it (permissions, Bluetooth,
// stored box, installed apps), the box and vendor stand-ins, and the clock that drives them.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.selravik.esi.SensorInterface;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import unnamed.AppConfig;
import unnamed.PrefsUtil;

public class Phone implements Application.ActivityLifecycleCallbacks {
    public static final String BOX_NAME = "ESI-BOX", BOX_CODE = "1234";
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    public final VendorServer vendor;
    public EsiBox box;
    public SensorInterface activity;

    /** A phone with every permission, Bluetooth on, the box registered and the vendor serving. */
    public Phone() throws Exception {
        app.registerActivityLifecycleCallbacks(this);
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        packages.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PrefsUtil.getPreferences(app).edit().putString("device_name", BOX_NAME).putString("device_code", BOX_CODE).commit();
        vendor = new VendorServer();
        AppConfig.serverUrl = vendor.url();
    }

    public Phone withBox(boolean serial) {
        PrefsUtil.getPreferences(app).edit().putBoolean("use_spp", serial).commit();
        box = new EsiBox(BOX_NAME, BOX_CODE, serial);
        return this;
    }

    /** Installs a package; with a launcher, as Torque has. */
    public void install(String name, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        packages.installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(name, name + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
            filter.addCategory("android.intent.category.LAUNCHER");
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    public TorqueService installTorque() {
        install("org.prowl.torque", true);
        TorqueService torque = new TorqueService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("org.prowl.torque", "org.prowl.torque.remote.TorqueService"), torque);
        return torque;
    }

    public SensorInterface start() {
        Robolectric.buildActivity(SensorInterface.class).setup();
        return activity;
    }

    /** Lets ms of phone time pass in steps, the box and background threads taking their turns. */
    public void pump(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            if (box != null) {
                box.serve();
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Pumps until the condition holds, for up to 15 s of real time. */
    public boolean until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; pump(100)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity created, Bundle state) {
        if (created instanceof SensorInterface) {
            activity = (SensorInterface) created;
        }
    }

    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityResumed(Activity a) { }
    @Override public void onActivityPaused(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
    @Override public void onActivityDestroyed(Activity a) { }
}
