/*
 * Resolves a display name for an attached game controller along one path, written twice. The raw
 * name is shortened by cutDeviceName. Product and vendor ids come from InputDevice on KitKat and
 * later, or else from the /proc listing that InputInfoUtils parses, matched by trimmed name. The
 * name is then tried against each entry's driveName and, failing that, the ids against pid and
 * vid. updateInputDeviceList writes its result into MyWindowManager's static connection fields and
 * stops at the first joystick that isStickJoy accepts, while getDisplayName returns the name for a
 * device it is given.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Finds a connected joystick and maps its raw input-device name to a display name. The mapping is
 * a JSON list read from the "gamesir_config" preferences under "gamesir_gamesirlist", with a built-in list
 * as the default.
 */
public class InputDeviceUtil {
	
	/**
	 * Scans every input device id; on the first one isStickJoy accepts, it marks a connection,
	 * sets MyWindowManager.conn_dev_name to the shortened then mapped name, and returns. With no
	 * joystick it clears isUSBConnnected and, if a HID link is flagged but the previously stored
	 * name matched no device seen, also clears isHIDSupport.
	 */
	public static void updateInputDeviceList(Context context) {
		
        final int[] devices = InputDevice.getDeviceIds();
        // Set when a device still carries the name stored by an earlier call; it is read only
        // after the loop ends without finding a joystick.
        boolean found = false;
        for (int i = 0; i < devices.length; ++i) {
            final InputDevice device = InputDevice.getDevice(devices[i]);
            // A device removed since the ids were listed is skipped, and the scan goes on.
            if (device == null) {//设备已不存在时跳过
            	continue;
            }
            if(device.getName().equals(MyWindowManager.conn_dev_name)){
            	found = true;
            }
            if (isStickJoy(device)) {
                InputInfoUtils inputInfoUtil = null;
                
            	MyWindowManager.isUSBConnnected = true;
            	// The shortened name is stored before the lookup, so it stays the result when
            	// neither pass over the list matches or the JSON fails to parse.
            	MyWindowManager.conn_dev_name = cutDeviceName(device.getName());

            	int pid_num = 0, vid_num = 0;
				// InputDevice.getProductId and getVendorId exist only from KitKat (API 19); older
				// systems take the ids parsed from /proc/bus/input/devices by matching trimmed
				// names, leaving both at 0 when no entry matches.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					inputInfoUtil = new InputInfoUtils();
					List<DeviceInfo> usbDevice = inputInfoUtil.getInputDeviceList();
					for (DeviceInfo info : usbDevice) {
						String name = info.getName().trim();
						if (device.getName().trim().equals(name)) {
							pid_num = info.getProduct();
							vid_num = info.getVendor();
							break;
						}
					}
				} else {
					pid_num = device.getProductId();
					vid_num = device.getVendorId();
				}
				LogUtil.d(GamesirUtil.LOGTAG, "get pid = " + Integer.toHexString(pid_num) + "  vid = " + Integer.toHexString(vid_num));
			
				// Above Froyo the preferences open in multi-process mode, so a list written by
				// another process is read afresh.
				SharedPreferences sp = context.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG, Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
				
				// The stored list wins; the literal is used only when the key is absent. Several
				// driveNames repeat with different ids, so the name pass always takes the earliest
				// such entry.
				String str = sp.getString(FloatWindowConfig.GAMESIR_GAMESIRLIST, "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"星河"+"手柄"+"-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"}," +
						"{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"星河"+"手柄"+"G2\",\"vid\":\"ffff\",\"pid\":\"046d\"}," +
						"{\"driveName\":\"Gamesir-G2\",\"keyName\":\"星河"+"手柄"+"G2\",\"vid\":\"ffff\",\"pid\":\"046d\"}," +
						"{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"星河"+"手柄"+"G2\",\"vid\":\"05ac\",\"pid\":\"033c\"}," +
						"{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"星河"+"手柄"+"G2\",\"vid\":\"05ac\",\"pid\":\"022c\"}," +
						"{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"星河"+"手柄"+"蓝牙\",\"vid\":\"ffff\",\"pid\":\"046e\"}," +
						"{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"星河"+"手柄"+"(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"}," +
						"{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"星河"+"手柄"+"G3\",\"vid\":\"05ac\",\"pid\":\"055a\"}," +
						"{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"星河"+"手柄"+"G3\",\"vid\":\"05ac\",\"pid\":\"055b\"}," +
						"{\"driveName\":\"GameSir-G3\",\"keyName\":\"星河"+"手柄"+"G3\",\"vid\":\"05ac\",\"pid\":\"046f\"}," +
						"{\"driveName\":\"GameSir-G3s\",\"keyName\":\"星河"+"手柄"+"G3\",\"vid\":\"05ac\",\"pid\":\"046f\"}," +
						"{\"driveName\":\"GameSir-G3s\",\"keyName\":\"星河"+"手柄"+"G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]");	
				try {
					JSONArray gamesirlist = new JSONArray(str);
			
					for(int x = 0;x<gamesirlist.length();x++){
						// The name match runs over the whole list first, ignoring case; the id
						// pass runs only when no driveName matches.
						if(MyWindowManager.conn_dev_name.equalsIgnoreCase(gamesirlist.getJSONObject(x).getString("driveName"))){
							MyWindowManager.conn_dev_name = gamesirlist.getJSONObject(x).getString("keyName");
							return;
						}
					}
					// Ids are compared whole as four hex digits, so 0x46d gives "046d".
					for(int x = 0;x<gamesirlist.length();x++){
						if(gamesirlist.getJSONObject(x).getString("pid").equalsIgnoreCase(String.format("%04x", pid_num)) && gamesirlist.getJSONObject(x).getString("vid").equalsIgnoreCase(String.format("%04x", vid_num))){
							MyWindowManager.conn_dev_name = gamesirlist.getJSONObject(x).getString("keyName");
							return;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
            	// Only the first accepted joystick is handled; devices after it are not examined.
            	return ;
            }
            
        }
		// Reaching here means no joystick was accepted, so found covers every device in the scan.
		if (MyWindowManager.isHIDConnnected && !found) {
			MyWindowManager.isHIDSupport = false;
		}
		MyWindowManager.isUSBConnnected = false;
	}

	/**
	 * True only when every bit of mask is set in flags; for example, SOURCE_JOYSTICK is
	 * 0x01000010, so flags of 0x00000010 alone fail.
	 */
	private static boolean hasFlags(int flags, int mask) {
		return (flags & mask) == mask;
	}
	
	/**
	 * Returns the display name for one device without touching MyWindowManager: the shortened
	 * name, replaced by the keyName of the first entry matching by driveName, or else of the first
	 * matching by pid and vid; on a JSON error the shortened name comes back.
	 */
	public static String getDisplayName(Context context, InputDevice device) {
    	String name = device.getName();
    	name = InputDeviceUtil.cutDeviceName(name);
    	
		int pid_num = 0, vid_num = 0;
				
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			InputInfoUtils inputInfoUtil = new InputInfoUtils();
			List<DeviceInfo> usbDevice = inputInfoUtil.getInputDeviceList();
			for (DeviceInfo info : usbDevice) {
				String infoName = info.getName().trim();
				if (device.getName().trim().equals(infoName)) {
					pid_num = info.getProduct();
					vid_num = info.getVendor();
					break;
				}
			}
		} else {
			pid_num = device.getProductId();
			vid_num = device.getVendorId();
		}
		SharedPreferences sp = context.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS: Context.MODE_PRIVATE);
		String defaultList= "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"星河"+"手柄"+"-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"}," +
		"{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"星河"+"手柄"+"G2\",\"vid\":\"ffff\",\"pid\":\"046d\"}," +
		"{\"driveName\":\"Gamesir-G2\",\"keyName\":\"星河"+"手柄"+"G2\",\"vid\":\"ffff\",\"pid\":\"046d\"}," +
		"{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"星河"+"手柄"+"G2\",\"vid\":\"05ac\",\"pid\":\"033c\"}," +
		"{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"星河"+"手柄"+"G2\",\"vid\":\"05ac\",\"pid\":\"022c\"}," +
		"{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"星河"+"手柄"+"蓝牙\",\"vid\":\"ffff\",\"pid\":\"046e\"}," +
		"{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"星河"+"手柄"+"(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"}," +
		"{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"星河"+"手柄"+"G3\",\"vid\":\"05ac\",\"pid\":\"055a\"}," +
		"{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"星河"+"手柄"+"G3\",\"vid\":\"05ac\",\"pid\":\"055b\"}," +
		"{\"driveName\":\"GameSir-G3\",\"keyName\":\"星河"+"手柄"+"G3\",\"vid\":\"05ac\",\"pid\":\"046f\"}," +
		"{\"driveName\":\"GameSir-G3s\",\"keyName\":\"星河"+"手柄"+"G3\",\"vid\":\"05ac\",\"pid\":\"046f\"}," +
		"{\"driveName\":\"GameSir-G3s\",\"keyName\":\"星河"+"手柄"+"G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]";	
		String str = sp.getString(FloatWindowConfig.GAMESIR_GAMESIRLIST, defaultList);	
		
		try {
			JSONArray gamesirlist = new JSONArray(str);
			
			for(int x = 0;x<gamesirlist.length();x++){
				if(name.equalsIgnoreCase(gamesirlist.getJSONObject(x).getString("driveName"))){
					name = gamesirlist.getJSONObject(x).getString("keyName");
					return name;
				}
			}
			// equalsIgnoreCase lets a stored "046D" match the formatted "046d". With both ids
			// still 0, the pair formats to "0000" and no default entry matches.
			for(int x = 0;x<gamesirlist.length();x++){
				if(gamesirlist.getJSONObject(x).getString("pid").equalsIgnoreCase(String.format("%04x", pid_num)) && gamesirlist.getJSONObject(x).getString("vid").equalsIgnoreCase(String.format("%04x", vid_num))){
					name = gamesirlist.getJSONObject(x).getString("keyName");
					return name;
				}
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return name;
    }
    
	/**
	 * 获取用于显示的手柄设备名称。
	 * 对手机端输入设备名称做处理。
	 */
    public static String cutDeviceName(String originName){	
   	
    	// Names without "gamesir" in any case come back unchanged. A name that also contains
    	// "xiaoji" keeps its second whitespace-separated token, so "xiaoji Gamesir-G2" gives
    	// "Gamesir-G2"; any other keeps its first token, so "Gamesir-G2s 1A2B" gives
    	// "Gamesir-G2s". A single-token name finds no match and is only trimmed.
    	if(originName.toLowerCase().contains("gamesir")){
    		originName = originName.trim();
	    	if(originName.toLowerCase().contains("xiaoji")){
	    		Pattern pattern = Pattern.compile("\\s+[^\\s]+");
				Matcher matcher = pattern.matcher(originName);
				if(matcher.find()){						
					originName = matcher.group(0);
					originName = originName.trim();
				}
	    	}else{
		    	Pattern pattern = Pattern.compile("[^\\s]+\\s+");
		    	Matcher matcher = pattern.matcher(originName);
		    	if(matcher.find()){						
		    		originName = matcher.group(0);
		    		originName = originName.trim();
		    	}    	
	    	}
	    	return originName = originName.trim();
    	} 
    	return originName;   	
    }
    
    /**
     * Returns false below API 12, where the source-specific getMotionRange used here is
     * unavailable; otherwise the device must carry every joystick source bit, report an X axis
     * range for the joystick source, and not be named "eventserver-Joystick".
     */
    public static boolean isStickJoy(InputDevice device){  	

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){  
            if(hasFlags(device.getSources(), InputDevice.SOURCE_JOYSTICK)             	
            		&& null != device.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK)
                    && !"eventserver-Joystick".equals(device.getName())         	
                    ) {                    	
                return true;
            }
            return false;
        }else{
            return false;
        }
    }
}
