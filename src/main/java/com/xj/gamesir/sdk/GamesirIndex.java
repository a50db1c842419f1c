/*
 * Keeps one process-wide map from device key to pad number, and every access goes through the
 * class lock.
 */
package com.xj.gamesir.sdk;

import android.util.SparseIntArray;

/**
 * 手柄序号分配：每个设备键值(输入设备id、SPP数据流hashCode、BLE为100)分到一个 1..maxSupportGamepadNumber
 * 的序号，移除前一直保持不变；移除后序号空出给下一个设备。序号都已占用时，新设备共用最后一个序号。
 */
public class GamesirIndex {

	// 设备键值 -> 手柄序号
	private static SparseIntArray gamepadIndexes = new SparseIntArray();

	/**
	 * A stored index is never 0, so the 0 that get returns for a missing key means unassigned. The
	 * scan stops at the first free index below maxSupportGamepadNumber; if every one of those is
	 * taken it ends at the maximum and stores it only if that slot is free. With a maximum of 4
	 * and 1..4 all taken, a fifth device gets 4 without an entry, so a later call can give it a
	 * freed number.
	 */
	public static synchronized int getGamapadIndex(int key) {
		int index = gamepadIndexes.get(key);
		if (index != 0) {
			return index;
		}
		for (index = 1; index < InputInterceptor.maxSupportGamepadNumber; index++) {
			if (gamepadIndexes.indexOfValue(index) < 0) {
				break;
			}
		}
		if (gamepadIndexes.indexOfValue(index) < 0) {
			gamepadIndexes.put(key, index);
		}
		return index;
	}

	public static synchronized void removeGamapadIndex(int key) {
		gamepadIndexes.delete(key);
	}
}
