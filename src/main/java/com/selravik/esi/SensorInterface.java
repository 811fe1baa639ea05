/*
 * Runs the main screen of an app that shows ethanol-mix and fuel-temperature readings from a
 * Bluetooth sensor box on two arc gauges. onCreate builds the views and the gauge colour bands.
 * onStart checks runtime permissions and loads the stored device name, device code and protocol
 * choice from SharedPreferences. It then starts either a BLE scan or a serial ConnectionThread
 * with a discovery receiver. Permission and Bluetooth-enable results both end in recreate(), so
 * the whole start sequence runs again on a fresh instance. Static flags and the AtomicBoolean
 * flags decide which paths run, and disconnect tears down whichever transport useSpp selects.
 */
package com.selravik.esi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ekn.gruzer.gaugelibrary.ArcGauge;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BaseActivity;
import unnamed.AlertParams;
import unnamed.DataReceiver;
import unnamed.BackupTask;
import unnamed.ErrorCallback;
import unnamed.ReceiverCleanup;
import unnamed.DialogBuilder;
import unnamed.UiUpdateTask;
import unnamed.ConnectionThread;
import unnamed.GaugeRange;
import unnamed.ScreenConfig;
import unnamed.ActivityTask;
import unnamed.RequestQueues;
import unnamed.ViewClick;
import unnamed.VersionListener;
import unnamed.ErrorListener;
import unnamed.ChoiceClick;
import unnamed.JsonRequest;
import unnamed.RequestQueue;
import unnamed.ScanCallback;
import unnamed.DataHandler;
import unnamed.PrefsUtil;
import unnamed.DataCallback;
import unnamed.GattCallback;
import unnamed.PermissionChecker;
import unnamed.TorqueServiceConnection;
import unnamed.AppConfig;
import unnamed.DiscoveryReceiver;
import unnamed.StatusCallback;

/**
 * Main activity. Its helper callbacks (scan, GATT, service connection, discovery receiver, data
 * receiver and handler) are each constructed with this activity, and its state is kept in public
 * fields.
 */
public class SensorInterface extends BaseActivity {

    /**
     * Package names loaded from R.array.allowed_apps in onCreate; onStart checks them in array
     * order and keeps the first one that is installed and enabled.
     */
    public static String[] allowedApps;
    /**
     * True selects Bluetooth serial and false selects BLE. onStart reads it from "use_spp" and
     * forces it to true when BLE is unavailable; disconnect and the restart menu branch on it.
     */
    public static boolean useSpp;
    /**
     * Set by setAsTorquePlugin after its first launch of the external package. Because it is
     * static it survives recreate(), and this class never resets it, so that launch happens once
     * per process here.
     */
    public static boolean torquePluginSet;
    /**
     * Decided in onCreate by whether getPackageInfo finds the package; gates bindTorqueService and
     * the plugin image in updateUi.
     */
    public static boolean torqueInstalled;
    /**
     * When true, onStart skips the apk version check; this class only reads it.
     */
    public static boolean updateChecked;

    private static final String TAG = "com.selravik.esi -> SensorInterface";

    /**
     * Current GATT connection on the BLE path. The restart menu item needs it to be non-null, and
     * disconnect closes it and sets it back to null.
     */
    public BluetoothGatt gatt;
    public BluetoothAdapter bluetoothAdapter;

    public SharedPreferences preferences;
    /**
     * Left unchanged when none of the allowed packages is found enabled, because onStart only
     * writes it on a match.
     */
    public static String enabledAppPackage;
    public DataReceiver dataReceiver;
    public DataHandler dataHandler;

    public static String lastMessage = "";

    /**
     * dataFetching and deviceReceiving must both be false before onStart starts a BLE scan, and
     * both true before the plugin menu item hands over.
     */
    public final AtomicBoolean dataFetching = new AtomicBoolean();
    public final AtomicBoolean deviceReceiving = new AtomicBoolean();
    /**
     * Together with deviceReceiving, makes onBackPressed ask before leaving instead of
     * disconnecting straight away.
     */
    public final AtomicBoolean running = new AtomicBoolean();

    /**
     * On the BLE path the restart menu item places the UTF-8 bytes of "1:RESTART" here rather than
     * writing them itself.
     */
    public byte[] outgoingBytes = new byte[]{};

    public Menu optionsMenu;

    public Button primaryButton;
    public Button secondaryButton;
    public TextView messageBanner;

    public ImageView statusImage;
    public ImageView torqueImage;

    public ArcGauge ethanolGauge;
    public TextView ethanolText;

    public ArcGauge fuelTempGauge;
    public TextView fuelTempText;

    /**
     * Set in onCreate so dialog lambdas can name the activity; it stays null if onCreate finishes
     * early on a brought-to-front launch.
     */
    public SensorInterface instance;


    /**
     * Boxed and null until onStart loads it from preferences, which only happens when permissions
     * are granted.
     */
    public Boolean pairedToFuelApp;
    public Boolean fuelAppInstalled = false;

    public int lastStatus = 999;
    public double lastEthanolMix = 0;

    /**
     * True when at least one of the stored device name or code is non-empty; only then does
     * onStart start any Bluetooth work.
     */
    public boolean deviceConfigured = false;

    /**
     * Passed to startActivityForResult with ACTION_REQUEST_ENABLE and matched again in
     * onActivityResult.
     */
    private static final int ENABLE_BT_REQUEST_ID = 400;
    /**
     * Starts false on every instance, including each one made by recreate(), so each onStart
     * re-checks all five permissions.
     */
    public boolean permissionsGranted = false;

    /**
     * Built during field initialisation, so these objects exist before onCreate and are the same
     * instances later passed to stopScan, bindService and unregisterReceiver.
     */
    public final ScanCallback scanCallback = new ScanCallback(this);
    public final GattCallback gattCallback = new GattCallback(this);
    public final TorqueServiceConnection torqueConnection = new TorqueServiceConnection(this);
    public final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // If the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity finishes at
        // once and returns before instance, preferences or any view is set.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        instance = this;

        setRequestedOrientation(ScreenConfig.orientation);

        // Keep the screen on.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_sensor_interface);

        // Must be filled here because onStart walks this array and would otherwise iterate over a
        // stale or null value.
        allowedApps = getApplicationContext().getResources().getStringArray(R.array.allowed_apps);

        preferences = PrefsUtil.getPreferences(this);
        dataReceiver = new DataReceiver(this);
        dataHandler = new DataHandler(this);

        PackageManager pm = this.getPackageManager();
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception alone sets the flag to false.
        try {
            pm.getPackageInfo("org.prowl.torque", 0);
            torqueInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            torqueInstalled = false;
        }

        View mainView = findViewById(R.id.SensorInterfaceMainView);

        primaryButton = findViewById(R.id.nva_button);
        secondaryButton = findViewById(R.id.nfa_button);

        torqueImage = findViewById(R.id.torquepropluginimage);

        messageBanner = findViewById(R.id.MessageBanner);
        // Initial banner state, shown until a status update replaces it.
        messageBanner.setText(getString(R.string.not_connected_msg));
        messageBanner.setBackgroundColor(Color.YELLOW);

        statusImage = findViewById(R.id.StatusImage);

        ethanolText = findViewById(R.id.EthanolMixText);
        ethanolGauge = findViewById(R.id.EthanolMixGauge);
        ethanolGauge.setMinValue(0);
        ethanolGauge.setMaxValue(100);
        ethanolGauge.setValueColor(Color.BLACK);
        ethanolGauge.setUseRangeBGColor(false);
        ethanolGauge.setNeedleColor(Color.BLUE);

        // Ethanol gauge bands over 0–100: red 0–30, yellow 30–50, green 50–85, cyan 85–100.
        // Neighbouring bands share their endpoints, so the whole scale is covered with no gap.
        GaugeRange ethanolRed = new GaugeRange();
        ethanolRed.color = Color.RED;
        ethanolRed.from = 0;
        ethanolRed.to = 30;
        ethanolGauge.addRange(ethanolRed);

        GaugeRange ethanolYellow = new GaugeRange();
        ethanolYellow.color = Color.YELLOW;
        ethanolYellow.from = 30;
        ethanolYellow.to = 50;
        ethanolGauge.addRange(ethanolYellow);

        GaugeRange ethanolGreen = new GaugeRange();
        ethanolGreen.color = Color.GREEN;
        ethanolGreen.from = 50;
        ethanolGreen.to = 85;
        ethanolGauge.addRange(ethanolGreen);

        GaugeRange ethanolCyan = new GaugeRange();
        ethanolCyan.color = Color.CYAN;
        ethanolCyan.from = 85;
        ethanolCyan.to = 100;
        ethanolGauge.addRange(ethanolCyan);

        fuelTempText = findViewById(R.id.FuelTempText);
        fuelTempGauge = findViewById(R.id.FuelTempGauge);
        fuelTempGauge.setMinValue(-40);
        fuelTempGauge.setMaxValue(70);
        fuelTempGauge.setValueColor(Color.BLACK);
        fuelTempGauge.setUseRangeBGColor(false);
        fuelTempGauge.setNeedleColor(Color.BLUE);

        // Fuel-temperature bands over -40–70: cyan to 5, blue to 25, green to 35, yellow to 50,
        // red to 70. Each band starts where the previous one ends, matching the min and max set
        // above.
        GaugeRange fuelTempCyan = new GaugeRange();
        fuelTempCyan.color = Color.CYAN;
        fuelTempCyan.from = -40;
        fuelTempCyan.to = 5;
        fuelTempGauge.addRange(fuelTempCyan);

        GaugeRange fuelTempBlue = new GaugeRange();
        fuelTempBlue.color = Color.BLUE;
        fuelTempBlue.from = 5;
        fuelTempBlue.to = 25;
        fuelTempGauge.addRange(fuelTempBlue);

        GaugeRange fuelTempGreen = new GaugeRange();
        fuelTempGreen.color = Color.GREEN;
        fuelTempGreen.from = 25;
        fuelTempGreen.to = 35;
        fuelTempGauge.addRange(fuelTempGreen);

        GaugeRange fuelTempYellow = new GaugeRange();
        fuelTempYellow.color = Color.YELLOW;
        fuelTempYellow.from = 35;
        fuelTempYellow.to = 50;
        fuelTempGauge.addRange(fuelTempYellow);

        GaugeRange fuelTempRed = new GaugeRange();
        fuelTempRed.color = Color.RED;
        fuelTempRed.from = 50;
        fuelTempRed.to = 70;
        fuelTempGauge.addRange(fuelTempRed);


        // Taps anywhere on the main view go to ViewClick with code 0.
        mainView.setOnClickListener(new ViewClick(this, 0));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is stored in optionsMenu before updateMenu runs.
        getMenuInflater().inflate(R.menu.settings, menu);
        optionsMenu = menu;

        updateMenu();

        return true;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Below Android 12 (S) the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions are checked;
        // from S onward BLUETOOTH_SCAN and BLUETOOTH_CONNECT replace them. Camera and both
        // location permissions are required in both cases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = true;

            } else {
                // When any permission is missing, a dialog explains why. OK requests all five with
                // request code 100, whose answer arrives in onRequestPermissionsResult, and
                // declining ends the process. The rest of onStart still runs with
                // permissionsGranted false, so no Bluetooth work starts on this pass, but the
                // delayed task and the apk check below still run.
                DialogBuilder builder = new DialogBuilder(this, 0);
                AlertParams params = builder.params;

                params.title = getString(R.string.information_text);
                params.message = getString(R.string.need_permissions_msg);
                builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> runOnUiThread(() -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(instance,
                                new String[]{
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.BLUETOOTH,
                                        Manifest.permission.BLUETOOTH_ADMIN,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    } else {
                        ActivityCompat.requestPermissions(instance,
                                new String[]{
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.BLUETOOTH,
                                        Manifest.permission.BLUETOOTH_ADMIN,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    }
                }));

                builder.setNegativeButton(getString(R.string.dont_agree), (dialog, which) -> {
                    System.exit(0);
                });
                builder.show();
            }
        } else {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = true;
            } else {
                DialogBuilder builder = new DialogBuilder(this, 0);
                AlertParams params = builder.params;

                params.title = getString(R.string.information_text);
                params.message = getString(R.string.need_permissions_msg);
                builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> runOnUiThread(() -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(instance,
                                new String[]{
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    } else {
                        ActivityCompat.requestPermissions(instance,
                                new String[]{
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    }
                }));

                builder.setNegativeButton(getString(R.string.dont_agree), (dialog, which) -> System.exit(0));
                builder.show();
            }
        }

        // Everything that reads preferences or starts Bluetooth is skipped until all permissions
        // are granted.
        if (permissionsGranted) {

            useSpp = preferences.getBoolean("use_spp", false);

            pairedToFuelApp = preferences.getBoolean("paired_to_mpsfuelfull", false);
            // Copied into AppConfig so other classes, such as configureConnection, can read the
            // device name.
            AppConfig.deviceName = preferences.getString("device_name", "");
            AppConfig.deviceCode = preferences.getString("device_code", "");

            // If we didn't have previous information about the user's device.
            if (preferences.getString("device_name", "").equals("") && preferences.getString("device_code", "").equals("")) {

                // When neither value is stored, the user is sent to RegisterDeviceActivity and
                // deviceConfigured stays false, so no scan or serial connection starts on this
                // pass.
                DialogBuilder builder = new DialogBuilder(this, 0);
                AlertParams params = builder.params;

                // Show a dialog to the user, asking him to enter his device information.
                params.title = getString(R.string.information_text);
                params.message = getString(R.string.time_to_enter_your_ESI_device_information);
                builder.setPositiveButton(getString(android.R.string.ok), (dialog, which)
                        -> instance.startActivity(new Intent(instance, RegisterDeviceActivity.class)));

                builder.setNegativeButton(getString(R.string.dont_agree), (dialog, which) -> System.exit(0));
                builder.show();

            } else {
                deviceConfigured = true;
            }

            // isAppEnabled ends true only when the loop breaks on a match. Example: with allowed
            // apps [A, B], if A is not installed (the exception sets false) and B is enabled, then
            // enabledAppPackage becomes B. If B were installed but disabled, the result would be
            // false.
            boolean isAppEnabled = false;

            for (String appPackage : allowedApps) {
                try {
                    isAppEnabled = getPackageManager().getApplicationInfo(appPackage, 0).enabled;

                    if (isAppEnabled) {
                        enabledAppPackage = getPackageManager().getApplicationInfo(appPackage, 0).packageName;
                        break;
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    isAppEnabled = false;
                }
            }


            fuelAppInstalled = isAppEnabled;

            // Only the stored pairing flag is cleared when no allowed app is enabled, and the menu
            // is refreshed to match.
            if (!isAppEnabled && pairedToFuelApp) {
                preferences.edit().putBoolean("paired_to_mpsfuelfull", false).apply();
                updateMenu();
            }


            // Sets fuel temperature display, until the menu hides it
            if (!preferences.contains("show_fuel_temp")) {
                preferences.edit().putBoolean("show_fuel_temp", true).apply();
            }

            // The gauge and its text are hidden only when the stored value is false.
            if (!preferences.getBoolean("show_fuel_temp", true)) {
                findViewById(R.id.FuelTempGauge).setVisibility(View.GONE);
                findViewById(R.id.FuelTempText).setVisibility(View.GONE);
            }

            // Asks to enable Bluetooth if needed; onActivityResult() recreates the activity afterwards.
            if (deviceConfigured) {

                // BLE is used only when the hardware supports it and the user has not chosen
                // serial. Otherwise serial is forced and saved, so later starts take this branch
                // directly.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && !useSpp) {

                    final BluetoothAdapter tempBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // With the adapter off, the user is asked to enable it; onActivityResult
                    // disconnects on refusal and calls recreate() on success.
                    if (!tempBluetoothAdapter.isEnabled()) {
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BT_REQUEST_ID);
                    } else {
                        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        bluetoothAdapter = manager.getAdapter();

                        // A scan starts only while no data is flowing, so an onStart during an
                        // active session does not start a second scan. Scan results go to
                        // scanCallback.
                        if (!dataFetching.get() && !deviceReceiving.get()) {
                            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                            bluetoothLeScanner.startScan(scanCallback);
                            updateUi(1);
                        }
                    }
                } else {
                    useSpp = true;
                    preferences.edit().putBoolean("use_spp", useSpp).apply();
                    final BluetoothAdapter tempBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if (!tempBluetoothAdapter.isEnabled()) {
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BT_REQUEST_ID);
                    } else {
                        bluetoothAdapter = tempBluetoothAdapter;
                        // Each pass stops the previous ConnectionThread, unregisters the receiver
                        // registered with it, and replaces the thread with a new one.
                        // It is started only when its state, read under the thread's own lock, is
                        // 0.
                        if (dataReceiver.connection != null) {
                            dataReceiver.connection.stop();
                            unregisterReceiver(discoveryReceiver);
                        }
                        // The new thread is bound to the receiver's handler.
                        dataReceiver.connection = new ConnectionThread(dataReceiver.handler);

                        // Start the serial connection if it is idle
                        ConnectionThread connection = dataReceiver.connection;
                        if (connection != null) {
                            int state;
                            synchronized (connection) {
                                state = connection.state;
                            }
                            if (state == 0) {
                                // serviceRunning is set before start, and isAndroid is set to
                                // false after start(false) has been called with the same value.
                                dataReceiver.serviceRunning = true;
                                dataReceiver.connection.start(false);
                                dataReceiver.isAndroid = false;
                            }
                        }

                        Log.i(TAG, "Discovering BT devices...");
                        // The receiver listens for found devices and bond-state changes. It is
                        // registered before startDiscovery so that early results are not missed,
                        // and the next pass unregisters it when it replaces the connection.
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(BluetoothDevice.ACTION_FOUND);
                        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                        registerReceiver(discoveryReceiver, filter);

                        dataReceiver.startDiscovery();
                        updateUi(1);
                    }
                }
            }
        }

        // ActivityTask code 4 runs one second later on every start, whether or not permissions
        // were granted.
        new Handler().postDelayed(new ActivityTask(this, 4), 1000);

        // The apk check runs only when AppConfig allows it and updateChecked is still false.
        if (AppConfig.shouldCheckApk(this) && !updateChecked) {
            checkApkVersion(this, primaryButton);
        }

    }

    @Override
    public final void onResume() {
        super.onResume();

        // Re-read on every resume, not only in onStart, so device values saved while another
        // activity was in front are used.
        AppConfig.deviceName = preferences.getString("device_name", "");
        AppConfig.deviceCode = preferences.getString("device_code", "");

        // Remove the no_cloud_backup flag unless it is stored as false.
        if (preferences.getBoolean("no_cloud_backup", true)) {
            preferences.edit().remove("no_cloud_backup").apply();
        }
    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 100 matches the request made from the onStart dialogs. Each denied permission gets
        // its own toast, any denial disconnects, and full approval recreates the activity so
        // onStart passes its checks. If the arrays are empty, the loop is skipped, the flag stays
        // true and recreate() runs.
        if (requestCode == 100) {
            boolean allPermissionsWereGranted = true;
            for (int i = permissions.length - 1; i >= 0; --i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Required permission '" + permissions[i] + "' not granted, exiting", Toast.LENGTH_LONG).show();
                    allPermissionsWereGranted = false;
                }
            }
            if (allPermissionsWereGranted) {
                // if you reach this line, all permissions are now granted
                recreate();
            } else {
                disconnect();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the Bluetooth-enable request is handled here. A refusal disconnects, and success
        // recreates the activity so onStart finds the adapter on.
        if (requestCode == ENABLE_BT_REQUEST_ID) {
            // Bluetooth Not Enabled
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_was_not_enabled_msg), Toast.LENGTH_SHORT).show();
                disconnect();
                return;
            }

            recreate();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The id checks are separate ifs rather than else-ifs. Since one item has one id, only its
        // branch runs, and the method returns true in every case.
        if (id == R.id.menu_fetch_torque_data) {
            startActivity(new Intent(this, fetchTorqueData.class));
        }

        if (id == R.id.menu_ESI_protocol) {

            int selectedItem = 0;

            DialogBuilder builder = new DialogBuilder(this);
            AlertParams params = builder.params;

            params.title = getString(R.string.esi_protocol_text);


            String[] options = {
                    "Bluetooth BLE",
                    "Bluetooth Serial"
            };

            // Index 0 is BLE and 1 is serial, matching the order of options. ChoiceClick code 3
            // receives the choice, and the dialog cannot be dismissed by touching outside it.
            boolean useSPP = preferences.getBoolean("use_spp", false); // false = BLE, true = Bluetooth Serial

            if (useSPP)
                selectedItem = 1;

            ChoiceClick dialogListener = new ChoiceClick(this, 3);

            // Single choice list of the protocols
            params.items = options;
            params.onClickListener = dialogListener;
            params.checkedItem = selectedItem;
            params.isSingleChoice = true;
            Dialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }


        if (id == R.id.menu_swap_as_torque_plugin) {
            // Handing over to the plugin host needs both dataFetching and deviceReceiving;
            // otherwise only a toast and a warning are shown.
            if (dataFetching.get() && deviceReceiving.get()) {
                setAsTorquePlugin();
            } else {
                Toast.makeText(this, R.string.not_fetching_data_from_esi_box_msg, Toast.LENGTH_LONG).show();
                Log.w(TAG, "Not fetching data from ESI-BOX, no need to run torque app");
            }
        }

        if (id == R.id.menu_link_mps_fuel_app_settings) {

            if (!fuelAppInstalled) {

                DialogBuilder builder = new DialogBuilder(this, 0);
                AlertParams params = builder.params;

                params.title = getString(R.string.information_text);
                params.message = getString(R.string.fuel_app_not_installed_msg) + "\n" + getString(R.string.do_you_want_to_check_it_out_in_playstore_question);

                // When the fuel app is missing, Yes is handled by ChoiceClick code 4 and No does
                // nothing.
                builder.setPositiveButton(getString(android.R.string.yes), new ChoiceClick(this, 4));

                builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> {
                });

                builder.show();

            } else {
                // commit writes the negated value synchronously before the field is flipped, so
                // the stored value and the field agree. Example: false stores true, the field
                // becomes true and the "linked" toast is shown.
                preferences.edit().putBoolean("paired_to_mpsfuelfull", !pairedToFuelApp).commit();

                pairedToFuelApp = !pairedToFuelApp;

                if (pairedToFuelApp) {
                    Toast.makeText(this, getString(R.string.linked_to_fuel_app_msg), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.unlinked_from_fuel_app_msg), Toast.LENGTH_SHORT).show();
                }

                updateMenu();
            }
        }

        if (id == R.id.menu_backup_pair_data_to_cloud) {
            // The task is given the activity before execute("") starts it.
            BackupTask backupTask = new BackupTask();
            backupTask.activity = this;
            backupTask.execute("");
        }

        if (id == R.id.menu_restart_esi_box) {

            // On BLE the restart command is only staged in outgoingBytes, and only when both the
            // adapter and gatt exist. ActivityTask 5 is posted after one second in every case. On
            // serial the command is sent directly and ActivityTask 6 follows after five seconds.
            // The toast is shown on both paths.
            if (!useSpp) {
                if (bluetoothAdapter == null || gatt == null) {
                    Log.w(TAG, "BluetoothAdapter not initialized");
                } else {
                    outgoingBytes = "1:RESTART".getBytes(StandardCharsets.UTF_8);
                }

                new Handler().postDelayed(new ActivityTask(this, 5), 1000);
            } else {
                dataReceiver.send("1:RESTART");

                new Handler().postDelayed(new ActivityTask(this, 6), 5000);
            }

            Toast.makeText(this, getString(R.string.restarting_esibox_msg), Toast.LENGTH_LONG).show();
        }


        if (id == R.id.menu_register_ESI_device) {
            // Registration is blocked while data is being received. A null result means the key
            // was never stored; an empty stored code still counts as registered and leads to the
            // replace prompt, which opens RegisterDeviceActivity with FLAG_ACTIVITY_CLEAR_TOP.
            if (!deviceReceiving.get()) {

                if (preferences.getString("device_code", null) == null) {
                    startActivity(new Intent(this, RegisterDeviceActivity.class));
                } else {

                    DialogBuilder builder = new DialogBuilder(this, 0);
                    AlertParams params = builder.params;

                    params.title = getString(R.string.device_already_registered_text);
                    params.message = getString(R.string.do_you_want_to_replace_your_device_code_question);
                    builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> startActivity(new Intent(this, RegisterDeviceActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

                    builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> {

                    });

                    builder.show();

                }
            } else {
                DialogBuilder builder = new DialogBuilder(this, 0);
                AlertParams params = builder.params;

                params.title = getString(R.string.information_text);
                // Both messages are joined on two lines, and the dialog can only be closed with
                // OK.
                params.message = MessageFormat.format("{0}\n{1}", getString(R.string.device_is_receiving_data_msg), getString(R.string.shutdown_your_esi_device_before_scan_a_new_code_msg));
                params.cancelable = false;
                builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                });
                builder.show();
            }
        }

        if (id == R.id.menu_show_paired_device_info) {
            startActivity(new Intent(this, ShowPairedDeviceActivity.class));
        }


        if (id == R.id.menu_show_privacy_policy) {

            // Opens the privacy policy page with ACTION_VIEW in whatever app handles it.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.sensor-vendor.example//privacy-policy.php"));
            startActivity(i);
        }



        if (id == R.id.menu_exit) {
            disconnect();
        }

        if (id == R.id.menu_show_hide_fuel_temp) {
            // This toggle reads with a default of false, while onStart uses true. If the key was
            // never written, because onStart skipped it without permissions, the first toggle
            // stores true. apply updates the in-memory value at once, so the read below sees the
            // new value.
            preferences.edit().putBoolean("show_fuel_temp", !preferences.getBoolean("show_fuel_temp", false)).apply();

            if (preferences.getBoolean("show_fuel_temp", false)) {
                findViewById(R.id.FuelTempGauge).setVisibility(View.VISIBLE);
                findViewById(R.id.FuelTempText).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.FuelTempGauge).setVisibility(View.GONE);
                findViewById(R.id.FuelTempText).setVisibility(View.GONE);
            }

            updateMenu();
        }

        return true;
    }

    @Override
    public final void onBackPressed() {
        // Three cases are handled. While both running and receiving, a dialog offers disconnect or
        // moving the task to the background. While only receiving, the activity is recreated after
        // 100 ms. Otherwise it disconnects.
        if (running.get() && deviceReceiving.get()) {

            DialogBuilder builder = new DialogBuilder(this, 0);
            AlertParams params = builder.params;

            params.title = getString(R.string.app_name);
            String message = getString(R.string.toque_running_exit_msg);
            // The placeholder is filled with String.replace, so only the literal "{0}" is
            // substituted.
            message = message.replace("{0}", getString(R.string.app_name));
            params.message = message;


            builder.setNegativeButton(getString(R.string.exit_no_close_txt), (dialog, which) -> instance.disconnect());

            builder.setPositiveButton(getString(R.string.exit_yes_run_in_background), (dialog, which) -> instance.moveTaskToBack(true));
            builder.show();

        } else if (deviceReceiving.get()) {
            new Handler().postDelayed(this::recreate, 100);
        } else {
            disconnect();
        }
    }

    /**
     * Binds to the Torque service when Torque is installed.
     */
    public static void bindTorqueService(SensorInterface activity) {
        // Binds to the external service component with flags 0, so the bind does not create the
        // service. Any exception from bindService is caught and logged, and nothing happens when
        // torqueInstalled is false.
        if (torqueInstalled) {
            try {
                Intent bindIntent = new Intent();
                bindIntent.setClassName("org.prowl.torque", "org.prowl.torque.remote.TorqueService");
                activity.bindService(bindIntent, activity.torqueConnection, 0);
            } catch (Exception e) {
                Log.e(TAG, "Unable to connect to Torque service: " + e.getMessage());
            }
        }
    }

    public static void configureConnection(SensorInterface activity) {
        // Uses AppConfig.deviceName, so it has to run after onStart or onResume has loaded that
        // value. The three callbacks installed here are the ones disconnect sets to null.
        activity.dataReceiver.init(AppConfig.deviceName);
        activity.dataReceiver.dataCallback = new DataCallback(11, activity);
        activity.dataReceiver.errorCallback = new ErrorCallback(activity);
        activity.dataReceiver.statusCallback = new StatusCallback(3, activity);
    }

    public final void setAsTorquePlugin() {
        // The launch intent is null when the package has no launcher entry; then nothing happens,
        // not even moving this task back. The first call launches it, schedules ActivityTask 4
        // after three seconds and sets the flag. Later calls only move this task to the
        // background.
        Intent intent = getPackageManager().getLaunchIntentForPackage("org.prowl.torque");
        if (intent != null) {
            if (!torquePluginSet) {
                startActivity(intent);
                Log.d(TAG, "Setting me as Torque Plugin...");
                new Handler().postDelayed(new ActivityTask(this, 4), 3000);
                torquePluginSet = true;
            }

            moveTaskToBack(true);
        }
    }

    public final void updateUi(final int status) {
        // When AppConfig asks for the plugin and it has not been set yet, this hands over first,
        // which also sends this task to the background.
        if (AppConfig.torqueEnabled && !torquePluginSet) {
            setAsTorquePlugin();
        }

        if (torqueInstalled) {
            // The image is revealed and its click listener attached only on the change from
            // INVISIBLE, so repeated calls do not attach the listener again.
            if (torqueImage.getVisibility() == View.INVISIBLE) {
                torqueImage.setVisibility(View.VISIBLE);
                torqueImage.setOnClickListener(v -> setAsTorquePlugin());
            }
        }

        // The status is drawn by UiUpdateTask on the UI thread.
        runOnUiThread(new UiUpdateTask(status, 1, this));
    }

    public final void disconnect() {

        // Transport teardown happens only when an adapter was obtained. The UI tasks at the end
        // run in every case.
        if (bluetoothAdapter != null) {
            if (!useSpp) {
                // Stops the scan, flushes pending results for the same callback, then closes gatt
                // and refreshes its cache before setting it to null.
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);

                if (gatt != null) {
                    gatt.close();
                    refreshGattCache(gatt);
                    Log.i(TAG, "GATT cache refreshed !");
                    gatt = null;
                }
            } else {
                if (dataReceiver != null) {
                    // autoConnect is cleared first. The thread is then stopped, restarted with
                    // isAndroid if its state reads 0, and stopped again once the callbacks are
                    // cleared.
                    dataReceiver.autoConnect = false;

                    // Stop the serial connection and restart it if it went idle
                    ConnectionThread connection = dataReceiver.connection;
                    if (connection != null) {
                        dataReceiver.serviceRunning = false;
                        connection.stop();
                        int state;
                        synchronized (connection) {
                            state = connection.state;
                        }
                        if (state == 0) {
                            dataReceiver.serviceRunning = true;
                            dataReceiver.connection.start(dataReceiver.isAndroid);
                        }
                    }

                    dataReceiver.statusCallback = null;
                    dataReceiver.errorCallback = null;
                    dataReceiver.dataCallback = null;
                    if (connection != null) {
                        dataReceiver.serviceRunning = false;
                        connection.stop();
                    }

                    // The cleanup runs 500 ms later on the receiver object passed in here, which
                    // is still held after the field is set to null below.
                    new Handler().postDelayed(new ReceiverCleanup(3, dataReceiver), 500);

                    dataReceiver = null;
                }

                bluetoothAdapter = null;
            }
        }

        // ActivityTask 1 runs on the UI thread now and ActivityTask 2 two seconds later, on both
        // transports.
        runOnUiThread(new ActivityTask(this, 1));

        new Handler().postDelayed(new ActivityTask(this, 2), 2000);
    }

    public final void updateMenu() {
        // runOnUiThread runs the task immediately on the UI thread and posts it from any other
        // thread, so updateMenu can be called from callbacks.
        runOnUiThread(new ActivityTask(this, 0));
    }

    public static void refreshGattCache(BluetoothGatt btGatt) {
        try {
            // refresh is not part of BluetoothGatt's public SDK, so it is looked up by name with
            // reflection. Any failure to find or invoke it is caught and logged, and disconnect
            // carries on.
            Method refreshMethod = btGatt.getClass().getMethod("refresh");
            Log.i(TAG, "Refreshing GATT cache...");
            refreshMethod.invoke(btGatt);
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred while refreshing GATT cache");
        }
    }

    public final void checkFirmwareVersion(Context context, Button button) {
        try {
            // Each call creates its own request queue. The reply goes to VersionListener in mode 0
            // with the given button, and errors go to ErrorListener code 27. Only failures while
            // building or queueing the request reach the catch.
            final String url = AppConfig.serverUrl + "/getFirmwareDate.php";
            RequestQueue queue = RequestQueues.newRequestQueue(context);

            Log.i(TAG, "Checking for new firmware version !");

            JsonRequest jsonRequest = new JsonRequest(
                    url,
                    new VersionListener(this, button, 0),
                    new ErrorListener(27)
            );


            queue.add(jsonRequest);

        } catch (Exception e) {
            e.getStackTrace();
            Log.e(TAG, "Error checking for new firmware version: " + e.getMessage());
        }
    }

    private void checkApkVersion(Context context, Button button) {
        try {
            // The app's package name is sent as the pkgName query parameter. The reply goes to
            // VersionListener in mode 1, and errors go to ErrorListener code 28. onStart calls
            // this only while updateChecked is false.
            final String url = AppConfig.serverUrl + "/getApkData.php?pkgName=" + context.getPackageName();
            RequestQueue queue = RequestQueues.newRequestQueue(context);


            Log.i(TAG, "Checking for new apk version !");

            VersionListener versionListener = new VersionListener(this, button, 1);
            ErrorListener errorListener = new ErrorListener(28);

            JsonRequest jsonRequest = new JsonRequest(url, versionListener, errorListener);

            queue.add(jsonRequest);

        } catch (Exception e) {
            e.getStackTrace();
            Log.e(TAG, "Error checking for apk new version: " + e.getMessage());
        }

    }
}
