/*
 * Names the pad's BLE service and its five characteristics by UUID string, and ConnectionsTest
 * builds the pad's GATT service from these constants. Because lookup is a plain map read, a uuid
 * must match the stored lowercase text exactly.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

import java.util.HashMap;

/**
 * 手柄 BLE 服务及特征值的 UUID（小写，与 UUID.toString() 比较）。
 * 手柄的真实 UUID 这里无从得知：以下是互不相同的占位值，接入真实手柄前需换成它的 UUID。
 */
public class SampleGattAttributes {

	public static final String GAMESIR_BLE_SERVICE_UUID_STR = "0000a000-0000-1000-8000-00805f9b34fb";
	public static final String GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR = "0000a001-0000-1000-8000-00805f9b34fb";
	public static final String GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR = "0000a002-0000-1000-8000-00805f9b34fb";
	public static final String GAMESIR_BLE_CHARACTERISTICS_CONTROL_UUID_STR = "0000a003-0000-1000-8000-00805f9b34fb";
	public static final String GAMESIR_BLE_CHARACTERISTICS_ENCODE_CONTROL_UUID_STR = "0000a004-0000-1000-8000-00805f9b34fb";
	public static final String GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR = "0000a005-0000-1000-8000-00805f9b34fb";

	/**
	 * Filled once by the static block below and only read afterwards.
	 */
	private static HashMap<String, String> attributes = new HashMap<String, String>();

	static {
		attributes.put(GAMESIR_BLE_SERVICE_UUID_STR, "Gamesir Service");
		attributes.put(GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR, "Gamesir Handle");
		attributes.put(GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR, "Gamesir Encode Handle");
		attributes.put(GAMESIR_BLE_CHARACTERISTICS_CONTROL_UUID_STR, "Gamesir Control");
		attributes.put(GAMESIR_BLE_CHARACTERISTICS_ENCODE_CONTROL_UUID_STR, "Gamesir Encode Control");
		attributes.put(GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR, "Gamesir Device Info");
	}

	/**
	 * Returns defaultName for any uuid that is not one of the six keys, including the same UUID
	 * written in upper case.
	 */
	public static String lookup(String uuid, String defaultName) {
		String name = attributes.get(uuid);
		return name == null ? defaultName : name;
	}
}
