/*
 * Robolectric tests that drive the main SensorInterface screen through a Phone harness. Phone
 * grants the permissions, turns Bluetooth on, registers the box, points the app at a local vendor
 * server and follows the activity across recreations. Tests start the screen with phone.start() or
 * with linked(), which waits until a box is connected and then receiving. Menu clicks and dialog
 * buttons run through the main looper via idle(), while pump and until move the clock forward so
 * the box and the background threads get turns. Shared static flags are reset per Phone, so each
 * test starts from the same app-wide state.
 */
package com.selravik.esi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.os.Process;
import android.view.View;

import java.util.List;

import host.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import unnamed.*;

/** The main screen with its menus, and its links to the box (BLE and serial), Torque and the vendor. */
@RunWith(RobolectricTestRunner.class)
public class SensorInterfaceTest {
    /**
     * A new Phone is built for each test. Its activity field follows whichever SensorInterface was
     * created last, so after a recreate it differs from the instance that start returned.
     */
    Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // These default vendor answers are versionCode 2 and date 20240601. Tests that expect no
        // update put other answers in before starting.
        phone.vendor.answers.put("/getApkData.php", "{\"versionCode\":2,\"url\":\"https://example.org/app.apk\"}");
        phone.vendor.answers.put("/getFirmwareDate.php", "{\"date\":\"20240601\",\"url\":\"u\"}");
    }

    /**
     * Returns the last dialog Robolectric recorded, so a call must come after the action that
     * opened the dialog.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs every main-looper task that is due without moving the clock, so posted UI work such as
     * UiUpdateTask finishes before the asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button of the latest dialog, for example AlertDialog.BUTTON_POSITIVE, and then
     * runs what that press posted.
     */
    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Clicks an options-menu item and returns the next activity the app started, or null if the
     * item started none, which the register test relies on.
     */
    Intent menu(int id) {
        shadowOf(phone.activity).clickMenuItem(id);
        idle();
        return shadowOf(phone.app).getNextStartedActivity();
    }

    @Test
    public void withoutPermissionsAsksForThemAndShowsNotConnected() {
        shadowOf(phone.app).denyPermissions(Phone.PERMISSIONS);
        SensorInterface a = phone.start();
        assertEquals("Not connected", a.messageBanner.getText().toString());
        // 0xFFFFFF00 is opaque Color.YELLOW, which UiUpdateTask uses for statuses below 2.
        assertEquals(0xFFFFFF00, ((ColorDrawable) a.messageBanner.getBackground()).getColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // The positive button of the explanation dialog is what sends the permission request with
        // code 100.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionsGrantedRecreateRefusedExit() throws Exception {
        SensorInterface a = phone.start();
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission counts as
        // granted.
        int[] results = new int[Phone.PERMISSIONS.length];
        a.onRequestPermissionsResult(100, Phone.PERMISSIONS, results);
        idle();
        // Granting every permission recreates the screen, so Phone now holds a new instance.
        assertNotSame(a, phone.activity);
        // Denying the second permission, BLUETOOTH_SCAN, must name it in the toast and finish the
        // screen.
        results[1] = PackageManager.PERMISSION_DENIED;
        phone.activity.onRequestPermissionsResult(100, Phone.PERMISSIONS, results);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Phone.PERMISSIONS[1]));
        assertTrue(phone.activity.isFinishing());
        // The process is killed only after a delay, so 2000 ms of phone time pass before the
        // check.
        phone.pump(2000);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void firstStartRegistersTheDevice() {
        // Clearing the stored name and code makes this start look like a first run.
        PrefsUtil.getPreferences(phone.app).edit().clear().commit();
        phone.start();
        click(AlertDialog.BUTTON_POSITIVE);
        RegisterDeviceActivity register = Robolectric.buildActivity(RegisterDeviceActivity.class, shadowOf(phone.app).getNextStartedActivity()).setup().get();
        register.nameField.setText("BOX-2");
        // Saving with a name but no code stores nothing, so device_name is still absent
        // afterwards.
        register.saveButton.performClick();
        assertFalse(PrefsUtil.getPreferences(phone.app).contains("device_name"));
        register.codeField.setText("77");
        register.saveButton.performClick();
        assertEquals("77", PrefsUtil.getPreferences(phone.app).getString("device_code", null));
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SensorInterface a = phone.start();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Accepting the enable request recreates the screen, and the new screen asks again.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertNotSame(a, phone.activity);
        a = phone.activity;
        // Refusing the second request shows the toast and finishes the screen.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth was not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void protocolMenuSavesTheChoice() {
        SensorInterface a = phone.start();
        menu(R.id.menu_ESI_protocol);
        // With no use_spp stored, position 0 is checked. Picking item 1 turns use_spp on and
        // recreates the screen.
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertTrue(a.preferences.getBoolean("use_spp", false));
        assertNotSame(a, phone.activity);
    }

    @Test
    public void fuelTempMenuHidesAndShows() {
        SensorInterface a = phone.start();
        // The same item toggles: the first press hides the gauge and the second press shows the
        // text again.
        menu(R.id.menu_show_hide_fuel_temp);
        assertEquals(View.GONE, a.fuelTempGauge.getVisibility());
        menu(R.id.menu_show_hide_fuel_temp);
        assertEquals(View.VISIBLE, a.fuelTempText.getVisibility());
    }

    @Test
    public void fuelAppMenuOffersTheStoreOrTogglesTheLink() {
        phone.start();
        menu(R.id.menu_link_mps_fuel_app_settings);
        // When the fuel app is not installed, the dialog's positive button opens that app's store
        // page.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.mpsfuelfull", shadowOf(phone.app).getNextStartedActivity().getDataString());
        // Once the app is installed, a new screen finds it, and the item toggles
        // paired_to_mpsfuelfull: first on (checked), then off.
        phone.install("com.example.mpsfuel");
        SensorInterface a = phone.start();
        menu(R.id.menu_link_mps_fuel_app_settings);
        assertTrue(a.optionsMenu.findItem(R.id.menu_link_mps_fuel_app_settings).isChecked());
        menu(R.id.menu_link_mps_fuel_app_settings);
        assertFalse(a.preferences.getBoolean("paired_to_mpsfuelfull", true));
    }

    @Test
    public void registerMenuRefusesWhileReceivingAndAsksFirst() {
        SensorInterface a = phone.start();
        // While the box is receiving, the item starts nothing and shows a dialog that cannot be
        // cancelled.
        a.deviceReceiving.set(true);
        assertNull(menu(R.id.menu_register_ESI_device));
        assertFalse(shadowOf(dialog()).isCancelable());
        a.deviceReceiving.set(false);
        // When not receiving, a confirmation comes first. With no device_code stored, the item
        // opens registration directly.
        menu(R.id.menu_register_ESI_device);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(RegisterDeviceActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        a.preferences.edit().remove("device_code").commit();
        assertEquals(RegisterDeviceActivity.class.getName(), menu(R.id.menu_register_ESI_device).getComponent().getClassName());
    }

    @Test
    public void pairedDeviceInfoShowsNameCodeAndLastMessage() {
        phone.start();
        // lastMessage is static, so setting it here is enough for the info screen that the menu
        // opens to read it.
        SensorInterface.lastMessage = "85:23.5";
        Intent info = menu(R.id.menu_show_paired_device_info);
        String text = Robolectric.buildActivity(ShowPairedDeviceActivity.class, info).setup().get().infoText.getText().toString();
        assertTrue(text.contains(Phone.BOX_NAME) && text.contains(Phone.BOX_CODE) && text.contains("85:23.5"));
    }

    @Test
    public void privacyExitBackAndMainViewClick() throws Exception {
        SensorInterface a = phone.start();
        assertEquals(Intent.ACTION_VIEW, menu(R.id.menu_show_privacy_policy).getAction());
        // The main view's listener is a ViewClick, so a tap on the view opens the options menu.
        assertTrue(shadowOf((View) a.findViewById(R.id.SensorInterfaceMainView)).getOnClickListener() instanceof ViewClick);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        phone.pump(2000);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Starts with a box on BLE or serial and waits for status 2 (connected). It then sends one
     * reading and waits for status 3 (receiving). Each wait may last up to 15 s of real time.
     */
    SensorInterface linked(boolean serial) throws Exception {
        phone.withBox(serial).start();
        assertTrue(phone.until(() -> phone.activity.lastStatus == 2));
        assertTrue(phone.send("85:23.5") && phone.until(() -> phone.activity.lastStatus == 3));
        return phone.activity;
    }

    /**
     * Checks everything the reading "85:23.5" must set: ethanol 85 and fuel temperature 23.5 on
     * the gauges and texts, the receiving banner, the receiving flag, the static lastMessage and
     * lastEthanolMix.
     */
    static void assertReading(SensorInterface a) {
        assertEquals(85, a.ethanolGauge.getValue(), 0);
        assertEquals(23.5, a.fuelTempGauge.getValue(), 0);
        assertEquals("85 % 23.5 °C", a.ethanolText.getText() + " " + a.fuelTempText.getText());
        assertEquals("Receiving data", a.messageBanner.getText().toString());
        assertTrue(a.deviceReceiving.get());
        assertEquals("85:23.5", SensorInterface.lastMessage);
        assertEquals(85, a.lastEthanolMix, 0);
    }

    @Test
    public void bleReadingsReachTheGaugesAndMalformedOnesAreIgnored() throws Exception {
        SensorInterface a = linked(false);
        assertReading(a);
        // One message has a non-number and one has no colon; both must leave every value from the
        // good reading in place.
        phone.send("85:x");
        phone.send("hello");
        assertReading(a);
    }

    @Test
    public void readingsGoToTheLinkedFuelApp() throws Exception {
        phone.install("com.example.mpsfuel");
        // With the fuel app installed and the link switched on, each reading is broadcast to that
        // package, so the last broadcast carries the reading sent by linked.
        PrefsUtil.getPreferences(phone.app).edit().putBoolean("paired_to_mpsfuelfull", true).commit();
        linked(false);
        List<Intent> all = shadowOf(phone.app).getBroadcastIntents();
        Intent sent = all.get(all.size() - 1);
        assertEquals("com.selravik.esi.ETHANOL_MIX", sent.getAction());
        assertEquals("com.example.mpsfuel", sent.getPackage());
        assertEquals(23.5, sent.getDoubleExtra("fuel_temp", 0), 0);
    }

    @Test
    public void bleRestartWritesToTheBoxAndRelinks() throws Exception {
        SensorInterface a = linked(false);
        shadowOf(a).clickMenuItem(R.id.menu_restart_esi_box);
        // 1200 ms lets the box pick up the written command and report a disconnection, so the
        // status is 0 before the relink. The box answers the new connection only after its restart
        // time has passed.
        phone.pump(1200);
        assertEquals("[1:RESTART]", phone.box.received.toString());
        assertEquals(0, a.lastStatus);
        // until pumps 100 ms steps for up to 15 s of real time, which covers the box's 8000 ms
        // restart.
        assertTrue(phone.until(() -> a.lastStatus == 2));
    }

    @Test
    public void bleExitStopsTheScanAndClosesGatt() throws Exception {
        SensorInterface a = linked(false);
        // The gatt is kept in a local first because exit sets a.gatt to null.
        BluetoothGatt gatt = a.gatt;
        shadowOf(a).clickMenuItem(R.id.menu_exit);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(a.gatt);
        // No scan callback left means the BLE scan was stopped.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void serialBondsWithTheCodeRestartsAndRelinksTheNewScreen() throws Exception {
        SensorInterface a = linked(true);
        // The serial link bonded using the stored device code as its PIN.
        assertEquals(Phone.BOX_CODE, new String(shadowOf(phone.box.device).getPin()));
        assertReading(a);
        shadowOf(a).clickMenuItem(R.id.menu_restart_esi_box);
        // A serial restart drops the socket, so the status falls to 0 and the link-lost toast is
        // shown.
        assertTrue(phone.until(() -> a.lastStatus == 0));
        assertEquals("[1:RESTART]", phone.box.received.toString());
        assertEquals("Connection to the ESI box failed or was lost", ShadowToast.getTextOfLatestToast());
        // After the box's restart time a new screen has been created, and it links and receives
        // again.
        phone.pump(EsiBox.RESTART_MS);
        assertNotSame(a, phone.activity);
        assertTrue(phone.send("85:23.5") && phone.until(() -> phone.activity.lastStatus == 3));
        assertReading(phone.activity);
    }

    @Test
    public void serialStartAgainOrExitStopsTheLink() throws Exception {
        SensorInterface a = linked(true);
        ConnectionThread old = a.dataReceiver.connection;
        // Starting again replaces the connection thread, and the old thread ends in state 0.
        a.onStart();
        assertEquals(0, old.state);
        assertTrue(phone.send("85:23.5") && phone.until(() -> a.lastStatus == 3));
        DataReceiver receiver = a.dataReceiver;
        // Exit removes the receiver, turns off its autoConnect, clears its callback and, within
        // 600 ms, brings its connection to state 0.
        shadowOf(a).clickMenuItem(R.id.menu_exit);
        assertNull(a.dataReceiver);
        assertFalse(receiver.autoConnect);
        assertNull(receiver.dataCallback);
        phone.pump(600);
        assertEquals(0, receiver.connection.state);
    }

    /**
     * Builds the fetchTorqueData screen and returns the text it shows.
     */
    String fetchedFromTorque() {
        return Robolectric.buildActivity(fetchTorqueData.class).setup().get().valuesText.getText().toString();
    }

    @Test
    public void torqueIsBoundTakesReadingsAndIsLaunchedOnce() throws Exception {
        // Torque must be installed before linked starts the screen, so that the screen finds
        // Torque and binds its service.
        TorqueService torque = phone.installTorque();
        SensorInterface a = linked(false);
        // 1000 ms gives the binding time to connect. After that, the next reading also goes to
        // Torque's service.
        phone.pump(1000);
        assertTrue(a.running.get() && AppConfig.torqueEnabled && phone.send("85:23.5") && SensorInterface.torquePluginSet);
        assertEquals(23.5f, torque.values.get("fuel_temp"), 0);
        assertEquals(View.VISIBLE, a.torqueImage.getVisibility());
        // The screen also launched Torque's own app.
        assertEquals("org.prowl.torque", shadowOf(phone.app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(fetchedFromTorque().contains("ethanol_mix: 85.0"));
    }

    @Test
    public void withoutTorqueNothingShowsAndTheSwapIsRefused() {
        SensorInterface a = phone.start();
        assertEquals(View.INVISIBLE, a.torqueImage.getVisibility());
        assertFalse(a.optionsMenu.findItem(R.id.menu_fetch_torque_data).isVisible());
        // With no link fetching data, swapping in as the Torque plugin is refused with a toast.
        shadowOf(a).clickMenuItem(R.id.menu_swap_as_torque_plugin);
        assertEquals("Not fetching data from the ESI box", ShadowToast.getTextOfLatestToast());
        assertEquals("Torque is not available", fetchedFromTorque());
    }

    @Test
    public void backKeyWhileTorqueRunsOffersTheBackground() throws Exception {
        SensorInterface a = linked(false);
        // With running true, as a bound Torque would leave it, back asks first: the positive
        // button keeps the screen and the negative button finishes it.
        a.running.set(true);
        a.onBackPressed();
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void newerApkAndFirmwareShowTheirButtons() throws Exception {
        SensorInterface a = linked(false);
        // The box reports firmware 20240101, which is older than the vendor's 20240601, so the
        // firmware button shows; the vendor's versionCode 2 is newer than the installed app, so
        // the APK button shows.
        assertTrue(phone.send("FW:20240101") && phone.until(() -> a.secondaryButton.isShown() && a.primaryButton.isShown()));
        assertEquals("20240101", AppConfig.firmwareDate);
        a.primaryButton.performClick();
        assertEquals("https://example.org/app.apk", shadowOf(phone.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameVersionsLeaveTheButtonsHidden() throws Exception {
        // Here versionCode 1 must not count as newer, and firmware 20240601 equals the vendor
        // date, so neither button may appear.
        phone.vendor.answers.put("/getApkData.php", "{\"versionCode\":1,\"url\":\"u\"}");
        SensorInterface a = linked(false);
        // Waits until both vendor requests have been made, then pumps 500 ms more so that both
        // answers have been handled.
        assertTrue(phone.send("FW:20240601") && phone.until(() -> SensorInterface.updateChecked && phone.vendor.asked.size() == 2));
        phone.pump(500);
        assertEquals(View.GONE, a.primaryButton.getVisibility());
        assertEquals(View.GONE, a.secondaryButton.getVisibility());
    }

    @Test
    public void backupPostsThePairDataOrSaysItFailed() throws Exception {
        SensorInterface a = phone.start();
        shadowOf(a).clickMenuItem(R.id.menu_backup_pair_data_to_cloud);
        assertTrue(phone.until(() -> "Pair data backed up".equals(ShadowToast.getTextOfLatestToast())));
        // The backup posts the stored name and code as form fields.
        assertEquals("device_name=ESI-BOX&device_code=1234", phone.vendor.backups.get(0));
        assertFalse(a.preferences.getBoolean("no_cloud_backup", true));
        // With the vendor server stopped, the same item must report failure.
        phone.vendor.stop();
        shadowOf(a).clickMenuItem(R.id.menu_backup_pair_data_to_cloud);
        assertTrue(phone.until(() -> "Pair data backup failed".equals(ShadowToast.getTextOfLatestToast())));
    }
}
