/*
 * Wraps android.util.Log behind one static switch. Each of the five levels has a plain and a
 * Throwable overload, and every one of them writes only while isDebug is true.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.util.Log;

/***
 * 
 * log工具类
 *
 */
public class LogUtil {
	/**
	 * Off by default, so nothing is logged until some caller sets it to true. It is a single
	 * static shared by all tags and threads.
	 */
	public static boolean isDebug = false;

	public static void v(String tag, String msg) {
		if (isDebug)
			Log.v(tag, msg);
	}

	public static void v(String tag, String message, Throwable exception) {
		if (isDebug)
			Log.v(tag, message, exception);
	}

	public static void d(String tag, String msg) {
		if (isDebug)
			Log.d(tag, msg);
	}

	public static void d(String tag, String message, Throwable exception) {
		if (isDebug)
			Log.d(tag, message, exception);
	}

	public static void i(String tag, String msg) {
		if (isDebug)
			Log.i(tag, msg);
	}

	public static void i(String tag, String message, Throwable exception) {
		if (isDebug)
			Log.i(tag, message, exception);
	}

	public static void w(String tag, String msg) {
		if (isDebug)
			Log.w(tag, msg);
	}

	public static void w(String tag, String message, Throwable exception) {
		if (isDebug)
			Log.w(tag, message, exception);
	}

	public static void e(String tag, String msg) {
		if (isDebug)
			Log.e(tag, msg);
	}

	public static void e(String tag, String message, Throwable exception) {
		if (isDebug)
			Log.e(tag, message, exception);
	}
}
