/*
 * Holds one discovered Bluetooth device's name, MAC address and platform BluetoothDevice handle,
 * and makes the trio Parcelable. writeToParcel writes name, MAC, then the device, and CREATOR
 * reads them back in that same order through the private constructor, so the two must change
 * together. The public constructor takes the MAC from the device itself.
 */
package com.xj.gamesir.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class FoundDevice implements Parcelable {
	// 设备名称
	private String deviceName;
	// 设备MAC地址
	private String deviceMac;
	// 蓝牙设备
	private BluetoothDevice bluetoothDevice;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(deviceName);
		out.writeString(deviceMac);
		out.writeParcelable(bluetoothDevice, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}

	public static final Parcelable.Creator<FoundDevice> CREATOR = new Parcelable.Creator<FoundDevice>() {
		@Override
		public FoundDevice createFromParcel(Parcel in) {
			FoundDevice foundDevice = new FoundDevice();
			foundDevice.deviceName = in.readString();
			foundDevice.deviceMac = in.readString();
			// The nested device is rebuilt with BluetoothDevice's own class loader so the platform
			// class can be found when unparcelling.
			foundDevice.bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
			return foundDevice;
		}

		@Override
		public FoundDevice[] newArray(int size) {
			return new FoundDevice[size];
		}
	};

	/**
	 * The device must be non-null, because its address is read directly to fill the MAC field.
	 */
	public FoundDevice(String deviceName, BluetoothDevice bluetoothDevice) {
		super();
		this.deviceName = deviceName;
		this.deviceMac = bluetoothDevice.getAddress();
		this.bluetoothDevice = bluetoothDevice;
	}

	/**
	 * Only CREATOR uses this, filling the fields straight from the parcel.
	 */
	private FoundDevice() {
		super();
	}

}
