/*
 * Holds the shared constants of the bluetooth package: broadcast actions, intent extra keys, UUID
 * strings, device names and a byte payload. BluetoothInstance sends the BLE scan start and stop
 * actions and puts the device under SPP_DEVICE when starting the service. connectToSpp hands
 * SPP_UUID to the connector.
 */
package com.xj.gamesir.sdk.bluetooth;

/**
 * 常量类
 *
 */
public class Constants {

    public static final String DEBUG = "NykoService";

    public static final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    public static final String HID_UUID="00001124-0000-1000-8000-00805f9b34fb";
    public static final String MAGIC_UUID = "8e1f0cf7-508f-4875-b62c-fbb67fd34812";
    public static final int MAX_THREAD_COUNT = 1;

    public static final String GAMESIR = "Gamesir";

    public static final String ACTION_SPP_CONNECTED = "ACTION_SPP_CONNECTED";
    public static final String ACTION_SPP_DISCONNECTED = "ACTION_SPP_DISCONNECTED";
    public static final String ACTION_BLE_CONNECTED = "ACTION_BLE_CONNECTED";
    public static final String ACTION_BLE_DISCONNECTED = "ACTION_BLE_DISCONNECTED";
    public static final String ACTION_BLE_SCAN_START = "ACTION_BLE_SCAN_START";
    public static final String ACTION_BLE_SCAN_STOP = "ACTION_BLE_SCAN_STOP";
    public static final String BLE_DEVICE_NAME = "BLE_DEVICE_NAME";


    public static final String SPP_DEVICE = "SPP_DEVICE";

    public static final String KEY_CODE_FROM_SERVICE = "KEY_CODE_FROM_SERVICE_SDK";

    public static final String STATE_DATA = "KEY_CODE_FROM_SERVICE_STATE_DATA";
    public static final String KEY_CODE = "KEY_CODE";
    public static final String KEY_3D = "KEY_3D";
    public static final String KEY_INDEX = "KEY_INDEX";

    /**
     * Arrays are mutable, so any caller can change these shared bytes for everyone.
     */
    public static final byte[] VIBRATION_DATA = {0x04, (byte) 0xFF, 0x04, (byte) 0xFF, 0x04};

    public static final String HANDLE_NAME_GAMESIR = "Gamesir";
    public static final String HANDLE_NAME_SKY = "SKY-001";
    public static final String HANDLE_NAME_MOJING = "Mojing";


}
