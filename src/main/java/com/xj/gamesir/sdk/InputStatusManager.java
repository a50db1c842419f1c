/*
 * Keeps a pollable snapshot of gamepad input by registering a listener with one shared interceptor
 * and storing the latest button actions and axis values per gamepad index in static maps.
 * CreateInputInterceptor must run first: it builds the per-pad maps and the interceptor, and the
 * getters, OnStart and OnDestory assume both exist. The listener writes into the maps as events
 * arrive, and the getters read them, giving false or 0 for anything not yet seen. It also reports
 * the connection mode from the interceptor's flags and decides whether a named device counts as a
 * Gamesir pad.
 */
package com.xj.gamesir.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.xj.gamesir.sdk.bluetooth.DeviceInfo;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.InputInfoUtils;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 返回游戏手柄连接、按键、方向信息的管理类
 * 
 */
public class InputStatusManager {

	/**
	 * Stays null until CreateInputInterceptor runs, and after that every later call hands back
	 * this same instance.
	 */
	static private InputInterceptor interceptor = null;

	public static InputInterceptor CreateInputInterceptor(Context context) {
		LogUtil.d(GamesirUtil.LOGTAG, "----CreateInputInterceptor");
		// Returning early on later calls also keeps each state list at exactly five maps instead
		// of appending more.
		if (interceptor != null) {
			return interceptor;
		}
		// Gamepad indexes run 1 to 4 and are read at those list positions; position 0 is unused.
		for (int i = 0; i <= 4; i++) {
			buttonStates.add(new HashMap<Integer, Integer>());
		}
		for (int i = 0; i <= 4; i++) {
			axisStates.add(new HashMap<String, Float>());
		}
		// The interceptor is given the StatusEventListener below, which is the only writer of the
		// two state lists.
		interceptor = new InputInterceptor(context, new StatusEventListener());
		return interceptor;
	}

	public static void SetDebug(boolean debug) {
		InputInterceptor.SetDebug(debug);

	}

	// 每个手柄的按键信息
	static private List<Map<Integer, Integer>> buttonStates = new ArrayList<Map<Integer, Integer>>();
	// 每个手柄的方向信息
	static private List<Map<String, Float>> axisStates = new ArrayList<Map<String, Float>>();

	/**
	 * 以KeyCode的方式返回按键状态，第一个手柄
	 * 
	 * @param keyCode
	 *            KeyCode
	 * @return true 为按下状态
	 */
	public static boolean GetButton(int keyCode) {
		return GetButton(keyCode, 1);
	}

	/**
	 * 以KeyCode的方式返回按键状态
	 * 
	 * @param keyCode
	 *            KeyCode
	 * @param gamepadIndex
	 *            对应的手柄index
	 * @return true 为按下状态
	 */
	public static boolean GetButton(int keyCode, int gamepadIndex) {
		// The list is indexed directly, so an index outside 0 to 4, or any call made before
		// CreateInputInterceptor has filled the lists, throws IndexOutOfBoundsException.
		Integer st = buttonStates.get(gamepadIndex).get(keyCode);
		if (st == null)
			return false;
		// Only a stored ACTION_DOWN counts as pressed, so a key whose last event was ACTION_UP
		// reads as false.
		if (st == KeyEvent.ACTION_DOWN)
			return true;
		return false;
	}

	/**
	 * 以名称方式返回方向状态，第一个手柄
	 * 
	 * @param axisName
	 *            方向名称，请参照AxisEvent声明
	 * @return 方向对应的数值
	 */
	public static float GetAxis(String axisName) {
		return GetAxis(axisName, 1);
	}

	/**
	 * 以名称方式返回方向状态
	 * 
	 * @param axisName
	 *            方向名称，请参照AxisEvent声明
	 * @param gamepadIndex
	 *            对应的手柄index
	 * @return 方向对应的数值
	 */
	public static float GetAxis(String axisName, int gamepadIndex) {
		// An axis name that has never been stored for this pad, including any misspelt name, reads
		// as 0.
		Float f = axisStates.get(gamepadIndex).get(axisName);
		if (f == null)
			return 0;
		return f;
	}

	static class StatusEventListener implements IGameSirEventListener {

		/**
		 * Composite events are dropped here, so they cannot be polled through GetButton or
		 * GetAxis.
		 */
		@Override
		public void onGamesirCompositeButtonEvent(CompositeButtonEvent compositeButtonEvent) {
		}

		@Override
		public void onGamesirButtonEvent(ButtonEvent buttonEvent) {
			// Each new event overwrites the key's entry, so a DOWN followed by an UP leaves the
			// button reading false.
			buttonStates.get(buttonEvent.getGamepadIndex()).put(buttonEvent.getKeyCode(), buttonEvent.getAction());
		}

		@Override
		public void onGamesirAxisEvent(AxisEvent axisEvent) {
			// Every axis value is stored under two names, for example the hat X value under both
			// "HAT_AXIS_X" and "HAT_X", so either naming returns the same number. All eight values
			// are rewritten on every event.
			axisStates.get(axisEvent.getGamepadIndex()).put("HAT_AXIS_X", axisEvent.getHatX());
			axisStates.get(axisEvent.getGamepadIndex()).put("HAT_AXIS_Y", axisEvent.getHatY());
			axisStates.get(axisEvent.getGamepadIndex()).put("AXIS_X", axisEvent.getLeft3DX());
			axisStates.get(axisEvent.getGamepadIndex()).put("AXIS_Y", axisEvent.getLeft3DY());
			axisStates.get(axisEvent.getGamepadIndex()).put("AXIS_Z", axisEvent.getRight3DZ());
			axisStates.get(axisEvent.getGamepadIndex()).put("AXIS_RZ", axisEvent.getRight3DRZ());
			axisStates.get(axisEvent.getGamepadIndex()).put("AXIS_L2", axisEvent.getL2());
			axisStates.get(axisEvent.getGamepadIndex()).put("AXIS_R2", axisEvent.getR2());
			axisStates.get(axisEvent.getGamepadIndex()).put("HAT_X", axisEvent.getHatX());
			axisStates.get(axisEvent.getGamepadIndex()).put("HAT_Y", axisEvent.getHatY());
			axisStates.get(axisEvent.getGamepadIndex()).put("L3D_X", axisEvent.getLeft3DX());
			axisStates.get(axisEvent.getGamepadIndex()).put("L3D_Y", axisEvent.getLeft3DY());
			axisStates.get(axisEvent.getGamepadIndex()).put("R3D_Z", axisEvent.getRight3DZ());
			axisStates.get(axisEvent.getGamepadIndex()).put("R3D_RZ", axisEvent.getRight3DRZ());
			axisStates.get(axisEvent.getGamepadIndex()).put("TRIGGERL", axisEvent.getL2());
			axisStates.get(axisEvent.getGamepadIndex()).put("TRIGGERR", axisEvent.getR2());
		}
	}

	/**
	 * 真正开始接收蓝牙按键信息
	 */
	public static void OnStart() {
		LogUtil.d(GamesirUtil.LOGTAG, "----OnStart");
		// Requires CreateInputInterceptor to have run, because interceptor is otherwise null.
		interceptor.onResume();
	}

	/**
	 * 程序退出时调用
	 */
	public static void OnDestory() {
		interceptor.OnDestory();
	}

	/**
	 * 获取小鸡手柄当前的连接状态
	 * 
	 * @return 0：无小鸡手柄 1：HID模式小鸡手柄已连接 2：蓝牙经典模式小鸡手柄已连接 3:BLE模式小鸡手柄已连接
	 */
	public static int GameSirConnected() {
		// The check order sets priority: if the HID and SPP flags are both set, the result is 1.
		if (InputInterceptor.gamesirHidConnected) {
			return 1;
		} else if (InputInterceptor.gamesirSppConnected) {
			return 2;
		} else if (InputInterceptor.gamesirBLEConnected) {
			return 3;
		} else {
			return 0;
		}
	}

	/**
	 * 获取认证包名的模式，尚未创建拦截器时返回0
	 * 
	 * @return 包名认证的模式
	 */
	public static int getPackageNameSupportMode() {
		if (interceptor != null) {
			// Reads the interceptor's field under its existing name.
			return interceptor.packageNameSupprotMode;
		} else {
			return 0;
		}
	}
	/**
	 *  判断是否需要拦截手柄
	 * @return 连接的设备名称是否为Gamesir 或者Gamesir的pid变化
	 */
 	static public boolean CheckIsGamesir(Context con,String name) {
 		//如果name名称里面本来有gamesir，直接返回true
 		if (!TextUtils.isEmpty(name) && name.toLowerCase().contains("gamesir")) {
 			LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir name  contains  gamesir return true");;
			return true;
		} 
 		
 		try {
 			//如果name名称没有gamesir ,查询 Gamesir工具sharedPreference 
			String cutDeviceName=InputDeviceUtil.cutDeviceName(name);
			LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir name!=gamesir cutDeviceName = " + cutDeviceName);
			InputInfoUtils util= new InputInfoUtils();
			List<DeviceInfo> deviceInfos=util.getInputDeviceList();
			int product=0;
			int vendor=0;
			for(DeviceInfo info:deviceInfos){
				String infoName=info.getName().trim();
				if(cutDeviceName.trim().equals(infoName)){
					product=info.getProduct();
					vendor=info.getVendor();
					LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir name!=gamesir get pid = "+Integer.toHexString(product));
					break;
				}
			}
				
 			// On API levels above Froyo, MODE_MULTI_PROCESS makes the preferences reload, so
 			// values written by another process are seen.
 			SharedPreferences sharedPreferences = con.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG,
							(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
 			// When nothing has been stored yet, the default list constant is parsed instead.
 			String gamesirlist = sharedPreferences.getString(FloatWindowConfig.GAMESIR_GAMESIRLIST, 
 					FloatWindowConfig.GAMESIR_GAMESIRLIST_DEFAULT);
 			LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir  get gamesirList from sharedPreferences = "+gamesirlist);
 			
 			// Expects a JSON array of objects with string keys "driveName", "pid" and "vid";
 			// malformed text or a missing key raises JSONException and ends in false.
 			JSONArray arr=new JSONArray(gamesirlist);
 			// The full original name is checked first, ignoring case, against every entry before
 			// any id comparison.
 			for(int i=0;i<arr.length();i++){
 				if(name.equalsIgnoreCase(arr.getJSONObject(i).getString("driveName"))){
 					LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir found the same driveName = "+name);
 					return true;
 				}
 			}
 			// An entry matches only when both its pid and vid equal the ids found above.
 			for(int i=0;i<arr.length();i++){
 				// The ids are compared whole as four hex digits: product 0x46d gives "046d".
 				if(arr.getJSONObject(i).getString("pid").equalsIgnoreCase(String.format("%04x", product))
 						&&arr.getJSONObject(i).getString("vid").equalsIgnoreCase(String.format("%04x", vendor))){
 					LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir found the same pid = "+arr.getJSONObject(i).getString("pid"));
 					return true;
 				}
 			}
 			
			
		} catch (JSONException e) {
			// Parse errors are logged and turned into a plain false rather than passed to the
			// caller.
			e.printStackTrace();
			LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  JSONException = "+e.toString());
			return false;
		}
		
		LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir not found the driveName or pid "+name);
		return false;
 	}
}
