/*
 * Loads the native library Gamesir once, when the class initialises, and exposes three static
 * native methods backed by it.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

import android.content.Context;

public class Gamesir {
	static {
		System.loadLibrary("Gamesir");
	}

	public static native void setBTMac(byte[] mac);
	public static native int getSignature(Context context);
	public static native int[] decryJoyData(int[] datas);
}
