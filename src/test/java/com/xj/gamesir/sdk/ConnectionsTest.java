/*
 * Drives the SDK's connection dialog through each link type under Robolectric. HID goes through
 * bond broadcasts and the HID host, SPP through a started GamesirService reading a shadow socket,
 * and BLE through a scan, a GATT client and characteristic notifications. USB goes through device
 * attach broadcasts. Each test fakes Android's side with broadcasts and shadows, then checks tile
 * labels, the status line, GameSirConnected, InputStatusManager reads and the server's activation
 * report. Reading threads make some results arrive later, so those checks poll with await.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.Constants;
import com.xj.gamesir.sdk.bluetooth.GamesirBTConnector;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.bluetooth.ble.SampleGattAttributes;
import com.xj.gamesir.sdk.bluetooth.GamesirService;
import com.xj.gamesir.sdk.floatwindow.FloatWindowBigView;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GameSirButtonCode;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs NotifyingGatt for every BluetoothGatt in this class, so notifyValue can tell which
 * characteristics the SDK subscribed to.
 */
@Config(shadows = ConnectionsTest.NotifyingGatt.class)
public class ConnectionsTest extends SdkTestBase {

    /** Android's GATT client, noting the characteristics whose notifications the app enabled. */
    @Implements(BluetoothGatt.class)
    public static class NotifyingGatt extends ShadowBluetoothGatt {
        /**
         * Only ever grows: a call with enable false leaves an earlier entry in place.
         */
        final Set<BluetoothGattCharacteristic> notifying = new HashSet<BluetoothGattCharacteristic>();

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            if (enable) {
                notifying.add(characteristic);
            }
            // Records the characteristic and then keeps the default shadow behaviour and return
            // value.
            return super.setCharacteristicNotification(characteristic, enable);
        }
    }

    private InputInterceptor sdk;

    /**
     * Creates the SDK, enables the adapter, makes the float-window service bindable, starts the
     * SDK and idles, then opens the dialog and idles again. Started services are cleared last, so
     * getNextStartedService in a test sees only services requested after the dialog opened.
     */
    private FloatWindowBigView openDialog() {
        sdk = InputStatusManager.CreateInputInterceptor(context);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        provideFloatWindowService();
        InputStatusManager.OnStart();
        idleMain();
        sdk.openConnectDialog();
        idleMain();
        shadowOf((Application) context).clearStartedServices();
        return window(FloatWindowBigView.class);
    }

    /** The game stops, so nothing the SDK still has running reaches the next test's windows. */
    @After
    public void stopSdk() {
        if (sdk != null) {
            InputStatusManager.OnDestory();
        }
    }

    /**
     * Clicks the tile-th child of the dialog's first child view; tile 0 drives BLE, 2 HID and 4
     * SPP in the tests below.
     */
    private static void tap(FloatWindowBigView dialog, int tile) {
        ((ViewGroup) dialog.getChildAt(0)).getChildAt(tile).performClick();
    }

    private static String text(FloatWindowBigView dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Sends the action with EXTRA_DEVICE and idles the main looper, so receivers have run before
     * the next assertion.
     */
    private void broadcast(String action, BluetoothDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idleMain();
    }

    /**
     * Carries both the previous and the new bond state, since the SDK acts on the pair of them, as
     * the bond test shows.
     */
    private void bondChange(BluetoothDevice device, int from, int to) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from).putExtra(BluetoothDevice.EXTRA_BOND_STATE, to));
        idleMain();
    }

    @Test
    public void hidConnectsPairedAndFoundPadsAndDisconnects() throws Exception {
        // The paired set holds a Gamesir pad and a headset; only the Gamesir pad must get a
        // connect call.
        BluetoothDevice paired = pad("00:11:22:33:44:01", "Gamesir-G3s");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                new HashSet<BluetoothDevice>(java.util.Arrays.asList(paired, pad("00:11:22:33:44:09", "Headset"))));
        FloatWindowBigView dialog = openDialog();

        // The HID tile connects the paired pad and also starts discovery for new pads.
        tap(dialog, 2);
        assertEquals(Collections.singletonList(paired), hidHost.connectCalls);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice found = pad("00:11:22:33:44:02", "Gamesir-G3w");
        // With createdBond set, the SDK's createBond on a found pad makes the shadow report
        // BOND_BONDED, as the next assertion checks.
        shadowOf(found).setCreatedBond(true);
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        // Only the finished bond, BONDING to BONDED, leads to the second connect call.
        bondChange(found, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals(found, hidHost.connectCalls.get(1));

        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, found);
        // The HID host now lists the pad as connected, and the second tap below must disconnect
        // exactly that pad.
        hidHost.connected.add(found);
        assertEquals("断开", text(dialog, 10001));
        assertEquals("Gamesir-G3w HID模式连接成功", text(dialog, 10003));
        // GameSirConnected reads 1 for HID here, 2 for SPP and 3 for BLE in the later tests, and 0
        // once nothing is connected.
        assertEquals(1, InputStatusManager.GameSirConnected());
        // The activation report is sent off the main thread, so the test polls until the server
        // has exactly one.
        await(() -> server.posted("collect_joystick_active_sdk").size() == 1);
        assertEquals(InputInterceptor.HID_CONNECT_MODEL, server.posted("collect_joystick_active_sdk").get(0).get("connect_model"));
        // Key input from the connected pad must still reach GetButton through the normal dispatch
        // path.
        addGamepad(5, "Gamesir-G3w");
        sdk.dispatchKeyEvent(key(5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        assertTrue(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_X));

        tap(dialog, 2);
        assertEquals(Collections.singletonList(found), hidHost.disconnectCalls);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, found);
        assertEquals("连接", text(dialog, 10001));
        assertEquals(0, InputStatusManager.GameSirConnected());
    }

    @Test
    public void onlyACompletedBondConnectsAndTheOthersAreReported() throws Exception {
        FloatWindowBigView dialog = openDialog();
        BluetoothDevice found = pad("00:11:22:33:44:03", "Gamesir-G3w");

        // Only BONDING to BONDED connects. BONDING to NONE reports a failed bond, BONDED to NONE
        // reports an unbond, and neither of them connects.
        bondChange(found, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        assertTrue(hidHost.connectCalls.isEmpty());
        bondChange(found, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        assertEquals("Gamesir-G3w 绑定失败", text(dialog, 10003));
        bondChange(found, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertEquals("Gamesir-G3w 解绑成功", text(dialog, 10003));
        assertTrue(hidHost.connectCalls.isEmpty());
        bondChange(found, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals(Collections.singletonList(found), hidHost.connectCalls);
    }

    /**
     * Replaces the adapter's whole bonded set with just these devices.
     */
    private static void pairOnly(BluetoothDevice... devices) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
    }

    /** Android starts the service the SDK asked for. */
    private ServiceController<GamesirService> startRequestedSppService() {
        // openDialog cleared earlier started services, so this is the one the SPP tap requested;
        // the service is created with that intent and started with flags 0 and startId 1.
        Intent start = shadowOf((Application) context).getNextStartedService();
        assertEquals(GamesirService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(GamesirService.class, start).create().startCommand(0, 1);
    }

    /** A 12-byte SPP report of type 196: sticks, triggers, the two button bytes and the hat. */
    private static byte[] sppReport(int lx, int l2, int buttons, int hat) {
        // Twelve bytes: 0 is zero, 1 is the type 196, 2 is the left stick X, 3 to 5 are centred at
        // 128, 6 is L2, 8 holds the button bits and 10 the hat. For example, lx 255 reads as
        // AXIS_X 1, lx 0 as -1 and 128 as centre.
        return new byte[] {0, (byte) 196, (byte) lx, (byte) 128, (byte) 128, (byte) 128, (byte) l2, 0, (byte) buttons, 0, (byte) hat, 0};
    }

    @Test
    public void sppReadsThePadsReportsUntilTheTileStopsIt() throws Exception {
        BluetoothDevice paired = pad("00:11:22:33:44:05", "Gamesir-G3s");
        pairOnly(paired);
        FloatWindowBigView dialog = openDialog();

        tap(dialog, 4);
        ServiceController<GamesirService> service = startRequestedSppService();
        // The socket connects on another thread, so the flag is polled rather than read at once.
        await(() -> MyWindowManager.isSPPConnnected);
        assertEquals("断开", text(dialog, 10002));
        assertEquals(2, InputStatusManager.GameSirConnected());
        await(() -> server.posted("collect_joystick_active_sdk").size() == 1);
        assertEquals(InputInterceptor.SPP_CONNECT_MODEL, server.posted("collect_joystick_active_sdk").get(0).get("connect_model"));

        // Bytes written here arrive at the SDK as if received from the pad over the socket.
        OutputStream radio = shadowOf(BluetoothInstance.getInstance().getBTConnector().getSocket()).getInputStreamFeeder();
        radio.write(sppReport(255, 0, 0x01, 0));
        // After the first report BUTTON_A still reads up even though bit 0x01 is set; it reads
        // down only once the second report carries the bit again.
        await(() -> InputStatusManager.GetAxis("AXIS_X") == 1f);
        assertFalse(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
        // lx 0 reads as L3D_X -1, L2 255 as TRIGGERL 1, and hat 3 as HAT_X 1 together with
        // BUTTON_RIGHT down.
        radio.write(sppReport(0, 255, 0x01, 3));
        await(() -> InputStatusManager.GetAxis("L3D_X") == -1f);
        assertTrue(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
        assertEquals(1f, InputStatusManager.GetAxis("TRIGGERL"), 0);
        assertEquals(1f, InputStatusManager.GetAxis("HAT_X"), 0);
        assertTrue(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_RIGHT));
        // A centred stick and no button bits release A.
        radio.write(sppReport(128, 0, 0, 0));
        await(() -> !InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));

        // The second tap asks Android to stop GamesirService; destroying it is what resets the
        // tile label and the connection count.
        tap(dialog, 4);
        assertEquals(GamesirService.class.getName(), shadowOf((Application) context).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idleMain();
        assertEquals("连接", text(dialog, 10002));
        assertEquals(0, InputStatusManager.GameSirConnected());
    }

    @Test
    public void aConnectedPadIsNotStartedTwiceAndAFailingSocketEndsInDiscovery() throws Exception {
        BluetoothDevice paired = pad("00:11:22:33:44:06", "Gamesir-G3s");
        pairOnly(paired);
        FloatWindowBigView dialog = openDialog();
        // Closing a connector before any attempt had a socket still reports the pad gone.
        new GamesirBTConnector(new FoundDevice("Gamesir-G3s", paired), Constants.SPP_UUID, context).closeConnectionWithHost();
        assertEquals(Constants.ACTION_SPP_DISCONNECTED, lastBroadcast().getAction());
        // With the pad's address already marked connected, the SPP tap starts no service and falls
        // back to discovery.
        BluetoothInstance.getInstance().putDeviceToConnectedDevice(paired.getAddress());
        tap(dialog, 4);
        assertNull(shadowOf((Application) context).getNextStartedService());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // Removing the mark lets the next tap request the service instead of discovering.
        BluetoothInstance.getInstance().removeDeviceFromConnectedDevice(paired.getAddress(), 0);
        tap(dialog, 4);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The pad now throws on socket creation, so the connection attempt fails; the SDK then
        // goes back to discovery and the SPP flag stays false.
        shadowOf(paired).setShouldThrowSecurityExceptions(true);
        startRequestedSppService();
        await(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(MyWindowManager.isSPPConnnected);
    }

    /**
     * Fails with IndexOutOfBoundsException when nothing has been broadcast yet.
     */
    private Intent lastBroadcast() {
        java.util.List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Enables the BLE feature before the service is created, then registers the service's binder
     * so that a bind from the SDK receives it.
     */
    private BluetoothBLeService provideBleService() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothBLeService ble = Robolectric.buildService(BluetoothBLeService.class).create().get();
        provideBinding(BluetoothBLeService.class, ble.onBind(null));
        return ble;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid) {
        // Read, write and notify properties, so the SDK can both subscribe to the characteristic
        // and write to it.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        return c;
    }

    /** The pad's GATT service as it offers it for discovery. */
    private static BluetoothGattService padService() {
        // A primary service with the five characteristics from SampleGattAttributes, added to the
        // GATT client for discovery.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[] {SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR,
                SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR,
                SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_CONTROL_UUID_STR,
                SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_CONTROL_UUID_STR,
                SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR}) {
            characteristic(service, uuid);
        }
        return service;
    }

    /** A stick report of type 161, padded to the given length. */
    private static byte[] bleReport(int length, int lx, int buttons) {
        // Zero-filled except type 161 at 0, lx at 2, bytes 3 to 5 centred at 128 and the button
        // bits at 8; the tests use lengths 11 and 16.
        byte[] report = new byte[length];
        report[0] = (byte) 161;
        report[2] = (byte) lx;
        report[3] = report[4] = report[5] = (byte) 128;
        report[8] = (byte) buttons;
        return report;
    }

    private static void notifyValue(BluetoothGatt gatt, String uuid, byte[] value) {
        BluetoothGattCharacteristic c = gatt.getService(UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR))
                .getCharacteristic(UUID.fromString(uuid));
        // The value is set even when it will not be delivered, so a dropped report is never seen
        // by the SDK.
        c.setValue(value);
        // Android hands a report to the app only for a characteristic whose notifications it enabled.
        if (((NotifyingGatt) Shadow.extract(gatt)).notifying.contains(c)) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        }
        // Idles the main looper afterwards, so the checks that follow need no await.
        idleMain();
    }

    @Test
    public void bleScansConnectsOverGattAndDecodesReports() throws Exception {
        BluetoothBLeService ble = provideBleService();
        FloatWindowBigView dialog = openDialog();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Tile 0 starts a BLE scan and shows the searching text.
        tap(dialog, 0);
        idleMain();
        assertEquals("正在搜索GCM设备...", text(dialog, 10003));
        BluetoothDevice pad = pad("00:11:22:33:44:07", "Gamesir-G3s");
        // The first scan result must stop the scan and open a GATT connection to that pad.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(pad, -40, new byte[0]);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        idleMain();
        BluetoothGatt gatt = shadowOf(pad).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(padService());

        // On connection the SDK writes {7, 0} before anything else, as the shadow's latest written
        // bytes show.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertArrayEquals(new byte[] {7, 0}, shadowOf(gatt).getLatestWrittenBytes());
        idleMain();
        assertEquals("断开", text(dialog, 10004));
        assertEquals("Gamesir-G3s GCM模式连接成功", text(dialog, 10003));
        assertEquals(3, InputStatusManager.GameSirConnected());
        await(() -> server.posted("collect_joystick_active_sdk").size() == 1);
        assertEquals(InputInterceptor.BLE_CONNECT_MODEL, server.posted("collect_joystick_active_sdk").get(0).get("connect_model"));
        // The vibration write comes later, so it is polled; after another write of {1}, Alert must
        // write the vibration data again.
        await(() -> Arrays.equals(Constants.VIBRATION_DATA, shadowOf(gatt).getLatestWrittenBytes()));
        ble.writeCharactertisticData(gatt.getService(UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR))
                .getCharacteristic(UUID.fromString(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_CONTROL_UUID_STR)), new byte[] {1});
        BluetoothInstance.getInstance().Alert();
        await(() -> Arrays.equals(Constants.VIBRATION_DATA, shadowOf(gatt).getLatestWrittenBytes()));

        // As with SPP, A reads down only on the second report carrying bit 0x01; lx 255 reads as
        // AXIS_X 1 and lx 0 as -1.
        notifyValue(gatt, SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR, bleReport(11, 255, 0x01));
        assertEquals(1f, InputStatusManager.GetAxis("AXIS_X"), 0);
        assertFalse(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
        notifyValue(gatt, SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR, bleReport(11, 0, 0x01));
        assertTrue(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
        assertEquals(-1f, InputStatusManager.GetAxis("AXIS_X"), 0);
        // A 16-byte report on the encoded handle characteristic is decoded too: A is released, B
        // goes down and lx 128 reads as 0.
        notifyValue(gatt, SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR, bleReport(16, 128, 0x02));
        assertFalse(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
        assertTrue(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_B));
        assertEquals(0f, InputStatusManager.GetAxis("AXIS_X"), 0);

        tap(dialog, 0);
        // The tap alone does not reset the dialog; the disconnected callback does.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idleMain();
        assertEquals("连接", text(dialog, 10004));
        assertEquals(0, InputStatusManager.GameSirConnected());
    }

    /**
     * Counts only the key-code broadcasts, not state or connection broadcasts.
     */
    private int reportsBroadcast() {
        int count = 0;
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if (Constants.KEY_CODE_FROM_SERVICE.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void bleDropsRepeatedPacketsAndUnknownTypesAndNeedsTheFeature() throws Exception {
        BluetoothBLeService ble = provideBleService();
        ble.initialize();
        BluetoothDevice pad = pad("00:11:22:33:44:08", "Gamesir-G3s");
        assertTrue(ble.connect(pad.getAddress()));
        BluetoothGatt gatt = shadowOf(pad).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(padService());
        // Discovery is where the SDK enables notifications, and without that notifyValue would
        // deliver nothing.
        gatt.discoverServices();

        notifyValue(gatt, SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR, bleReport(11, 0, 0x01));
        // Two identical reports in a row produce one broadcast.
        notifyValue(gatt, SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR, bleReport(11, 0, 0x01));
        assertEquals(1, reportsBroadcast());
        byte[] unknown = bleReport(11, 0, 0x01);
        // An unknown type such as 99 is dropped without a broadcast.
        unknown[0] = 99;
        notifyValue(gatt, SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR, unknown);
        assertEquals(1, reportsBroadcast());
        byte[] state = new byte[20];
        // A 20-byte type 201 report produces a state broadcast whose text ends with the value of
        // byte 19, here 80.
        state[0] = (byte) 201;
        state[19] = 80;
        notifyValue(gatt, SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR, state);
        assertTrue(lastBroadcast().getStringExtra(Constants.STATE_DATA).endsWith("电量:80"));

        // Without the BLE feature, auto-connect shows a toast and starts no scan.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BluetoothInstance.getInstance().autoConnectToBLE(context);
        idleMain();
        assertEquals("该设备不支持GCM", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bleStopsTheRunningScanAndClosesAFailedGatt() throws Exception {
        // Before the BLE service is bound a disconnect has nothing to do.
        BluetoothInstance.getInstance().disConnectBLE(context);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Starting a scan and then stopping it must leave no LE scan callback registered.
        BluetoothInstance.getInstance().scanLeDevice(context, true);
        BluetoothInstance.getInstance().scanLeDevice(context, false);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        BluetoothBLeService ble = provideBleService();
        ble.initialize();
        BluetoothDevice pad = pad("00:11:22:33:44:0A", "Gamesir-G3s");
        ble.connect(pad.getAddress());
        BluetoothGatt gatt = shadowOf(pad).getBluetoothGatts().get(0);
        // A disconnect with a status other than GATT_SUCCESS must close the GATT client.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aUsbJoystickIsNamedFromTheDeviceList() throws Exception {
        FloatWindowBigView dialog = openDialog();
        // Waits until the device list is stored in preferences, since the name shown below comes
        // from it.
        await(() -> context.getSharedPreferences("gamesir_config", 0).contains("gamesir_gamesirlist"));
        addGamepad(40, "xiaoji Gamesir-G2 Pad");

        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idleMain();
        assertTrue(MyWindowManager.isUSBConnnected);
        // The status names the pad by its entry in the stored list rather than by the InputDevice
        // name.
        assertEquals("小鸡手柄G2 已连接", text(dialog, 10003));

        // The pad is removed from InputManager before the detach broadcast, so the SDK finds no
        // USB pad and clears the flag.
        shadowOf(context.getSystemService(InputManager.class)).removeInputDevice(40);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idleMain();
        assertFalse(MyWindowManager.isUSBConnnected);
    }
}
