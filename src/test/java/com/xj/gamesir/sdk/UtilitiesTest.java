/*
 * Tests the SDK's utility classes one at a time. It checks device display names, name cutting and
 * stick detection, then reading of the kernel's input device table and how its device counts
 * agree. It also covers BluetoothInstance's adapter on/off and discovery cycle, and a FoundDevice
 * round trip through a Parcel.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.view.InputDevice;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.DeviceInfo;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.InputInfoUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

public class UtilitiesTest extends SdkTestBase {

    @Test
    public void inputDevicesAreNamedAndRecognised() {
        // Three gamepads, each exercising one display-name path: the first is known by its name,
        // the second only by its vendor and product ids, and the third by neither, so the asserted
        // result is its cut name.
        InputDevice listed = addGamepad(7, "xiaoji Gamesir-G2");
        InputDevice byIds = addInputDevice(8, "Pad Z", true, 0x05ac, 0x055b);
        InputDevice unknown = addInputDevice(9, "Gamesir-X9 Pro", true, 0x1234, 0x5678);

        assertEquals("星河手柄G2", InputDeviceUtil.getDisplayName(context, listed));
        assertEquals("星河手柄G3", InputDeviceUtil.getDisplayName(context, byIds));
        assertEquals("Gamesir-X9", InputDeviceUtil.getDisplayName(context, unknown));

        // As asserted, cutDeviceName drops whatever comes before and after the model token, with
        // or without a trailing word. A name without such a token comes back unchanged, including
        // its spaces.
        assertEquals("Gamesir-G2", InputDeviceUtil.cutDeviceName(" xiaoji Gamesir-G2 pad"));
        assertEquals("Gamesir-G3s", InputDeviceUtil.cutDeviceName("Gamesir-G3s Controller"));
        assertEquals("Gamesir-G3s", InputDeviceUtil.cutDeviceName("Gamesir-G3s"));
        assertEquals(" Other Pad ", InputDeviceUtil.cutDeviceName(" Other Pad "));

        // A keyboard fails isStickJoy. So does a gamepad with a joystick axis whose name contains
        // eventserver.
        assertTrue(InputDeviceUtil.isStickJoy(listed));
        assertFalse(InputDeviceUtil.isStickJoy(addInputDevice(10, "Keyboard", false, 0, 0)));
        assertFalse(InputDeviceUtil.isStickJoy(addGamepad(11, "eventserver-Joystick")));
    }

    @Test
    public void theKernelsDeviceTableIsReadAsItStands() throws Exception {
        InputInfoUtils table = new InputInfoUtils();
        // When the file does not exist, the expected text is empty, so the test still runs on a
        // host without that file.
        File live = new File("/proc/bus/input/devices");
        String text = live.exists() ? new String(Files.readAllBytes(live.toPath()), StandardCharsets.UTF_8) : "";

        assertEquals(text, table.getallinfoText());
        // Both counts must agree with the sizes of the lists they describe, and the USB and
        // Bluetooth devices together can be no more than all devices.
        assertEquals(table.getInputDeviceList().size(), table.getInputDeviceCount());
        assertEquals(table.getUSBInputDeviceList().size() + table.getBTInputDeviceList().size(),
                table.getUSBInputDeviceCount() + table.getBTInputDeviceCount());
        assertTrue(table.getUSBInputDeviceCount() + table.getBTInputDeviceCount() <= table.getInputDeviceCount());
        for (DeviceInfo info : table.getInputDeviceList()) {
            assertNotNull(info.getABS());
            assertFalse(table.isNotFoundDevice(info.getDeviceId()));
            assertEquals(info.getName(), table.getDeviceName(info.getDeviceId()));
            // A device with exactly this repeated name must report an LED value of -1.
            assertFalse("Usb Joystick Usb Joystick".equals(info.getName()) && info.getLED() != -1);
        }
        // -5 is an id that no listed device has, so the lookups give the not-found answers: true,
        // "unKnown" and null.
        assertTrue(table.isNotFoundDevice(-5));
        assertEquals("unKnown", table.getDeviceName(-5));
        assertNull(table.getDeviceInfo(-5));
    }

    @Test
    public void bluetoothAdapterDiscoveryAndDevices() {
        BluetoothInstance bt = BluetoothInstance.getInstance();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts disabled so that initBluetooth is seen turning it on.
        shadowOf(adapter).setEnabled(false);
        assertFalse(bt.isOn());
        assertTrue(bt.initBluetooth());
        assertTrue(bt.isOn());
        assertTrue(bt.doesBluetoothExist());

        // A second start reports discovery already running, and forceDiscovery reports a restart
        // and leaves discovery running.
        assertEquals(BluetoothInstance.DISCOVERY_STARTED, bt.startDiscovery());
        assertTrue(bt.isDiscovering());
        assertEquals(BluetoothInstance.DISCOVERY_ALREADY_ONGOING, bt.startDiscovery());
        assertEquals(BluetoothInstance.DISCOVERY_RESTARTED, bt.forceDiscovery());
        assertTrue(bt.isDiscovering());
        assertTrue(bt.stopDiscovery());
        assertFalse(bt.isDiscovering());

        BluetoothDevice pad = pad("00:11:22:33:44:0A", "Gamesir-G3s");
        // Bonded devices come from the adapter shadow, and getDeviceByMAC finds the same device by
        // its address string.
        shadowOf(adapter).setBondedDevices(Collections.singleton(pad));
        assertEquals(Collections.singleton(pad), bt.getBondedDevices());
        assertEquals(pad, bt.getDeviceByMAC("00:11:22:33:44:0A"));

        // Discovery is started before switching off, to check that turnOffBluetooth also ends it.
        bt.startDiscovery();
        assertTrue(bt.turnOffBluetooth());
        assertFalse(bt.isDiscovering());
        assertFalse(bt.isOn());
        bt.initBluetooth();
        assertTrue(bt.turnOffBluetoothGracefully());
        assertFalse(bt.isOn());
    }

    @Test
    public void aFoundDeviceTravelsThroughAParcel() {
        BluetoothDevice pad = pad("00:11:22:33:44:0B", "Gamesir-G3s");
        Parcel parcel = Parcel.obtain();
        new FoundDevice("Gamesir-G3s", pad).writeToParcel(parcel, 0);
        // Rewinds to position 0 after writing; otherwise createFromParcel would start reading at
        // the end of the data.
        parcel.setDataPosition(0);

        FoundDevice back = FoundDevice.CREATOR.createFromParcel(parcel);
        assertEquals("Gamesir-G3s", back.getDeviceName());
        assertEquals("00:11:22:33:44:0B", back.getDeviceMac());
        assertEquals(pad, back.getBluetoothDevice());
        parcel.recycle();
    }
}
