/*
 * Static holder of the UUID constants for the BLE service, characteristic and notification
 * descriptor and for the serial link. Its mutable fields are shared process-wide by the screens,
 * callbacks and tasks.
 */
package unnamed;

import android.content.Context;

import java.util.UUID;

/** The app's settings and the state that its parts share. */
public class AppConfig {
    /** The vendor's web service. */
    public static String serverUrl = "https://www.sensor-vendor.example";

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Compared with advertised and bonded device names by the scan and discovery code, and sent by
     * the backup task.
     */
    public static String deviceName = "";
    public static String deviceCode = "";
    /** yyyyMMdd, as the box last reported it. */
    public static String firmwareDate = "";
    /** Set once Torque's service has connected. */
    public static boolean torqueEnabled;

    /** The store updates the app itself. */
    public static boolean shouldCheckApk(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // Returns true for any other installer, including null when no installer is recorded, as
        // for a side-loaded install.
        return !"com.android.vending".equals(installer);
    }
}
