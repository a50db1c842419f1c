/*
 * Callback contract for Bluetooth events: start and end of a search and each device found, bonding
 * success, failure or removal, and connect and disconnect of HID and SPP links, each reporting its
 * device.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface OnBluetoothListener {

	/**
	 * 搜索到蓝牙设备
	 * 
	 * @param device
	 */
	public void onDeviceFound(BluetoothDevice device);

	/**
	 * 开始搜索
	 */
	public void onSearchStart();

	/**
	 * 结束搜索
	 */
	public void onSearchOver();

	/**
	 * 配对成功
	 */
	public void onBondedSuccess(BluetoothDevice device);

	/**
	 * 配对失败
	 */
	public void onBondedFaild(BluetoothDevice device);

	/**
	 * 取消配对
	 */
	public void onUnBonded(BluetoothDevice device);
	public void onHidConnected(BluetoothDevice device);
	public void onHidDisConnected(BluetoothDevice device);
	
	public void onSPPConnected(BluetoothDevice device);
	public void onSPPDisConnected(BluetoothDevice device);

}
