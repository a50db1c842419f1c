/*
 * Carries one Bluetooth state change as a STATE_ code, covering search start and finish, a found
 * device, bond results, and HID, SPP and GCM connects and disconnects, together with the
 * FoundDevice it concerns. The codes run 1 to 12, so a new event's default state of 0 matches none
 * of them.
 */
package com.xj.gamesir.sdk;

public class StateEvent {
	// 开始搜索
	public static final int STATE_SEARCH_START = 0x1;
	// 搜索结束
	public static final int STATE_SEARCH_FINISH = 0x2;
	// 搜索到设备
	public static final int STATE_FOUND_DEVICE = 0x3;
	// 配对成功
	public static final int STATE_BOND_BONDED_SUCCESS = 0x4;
	// 配对失败
	public static final int STATE_BOND_BONDED_FAILD = 0x5;
	// 未配对
	public static final int STATE_BOND_UNBOND = 0x6;
	// 连接成功HID
	public static final int STATE_HID_CONNECTED = 0x7;
	// 断开连接HID
	public static final int STATE_HID_DISCONNECTED = 0x8;
	// 连接成功Spp
	public static final int STATE_SPP_CONNECTED = 0x9;
	// 断开连接Spp
	public static final int STATE_SPP_DISCONNECTED = 0x0a;
	// 连接成功GCM
	public static final int STATE_GCM_CONNECTED = 0x0b;
	// 断开连接GCM
	public static final int STATE_GCM_DISCONNECTED = 0x0c;

	// 1开始搜索 2搜索完毕 3搜索到设备
	private int state;
	/**
	 * Stays null unless set, so readers of non-device states cannot rely on it.
	 */
	private FoundDevice foundDevice;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public FoundDevice getFoundDevice() {
		return foundDevice;
	}

	public void setFoundDevice(FoundDevice foundDevice) {
		this.foundDevice = foundDevice;
	}
}
