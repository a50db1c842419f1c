/*
 * Parses the kernel's input-device listing from /proc/bus/input/devices once, at construction,
 * into DeviceInfo records keyed by a number taken from each block's Sysfs path, and keeps the raw
 * text as well. Lookups and lists read only that snapshot, so devices attached later need a new
 * instance. getInputDeviceList keeps the entries that pass its ABS, MSC and hci test; the
 * Bluetooth and USB lists and all three counts filter or measure it, rebuilt on each call. On
 * KitKat and later, getDeviceInfo matches by product and vendor id instead of by key.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.os.Build;
import android.view.InputDevice;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InputInfoUtils {
	//deviceId和DeviceInfo
	private HashMap<Integer,DeviceInfo> deviceInfoMap = new HashMap<Integer, DeviceInfo>();
	//设备信息文本
	private String deviceInfoText  = "";
	//十六进制字符
	private static final char[] hexDigits = "0123456789abcdef"
			.toCharArray();
	public static String imsi = "204046330839890";
	public static String prefix = "0"; // 前缀，可更改
	public static String keyword = "电话"; // 关键字，可更改
	public static String tranlateKeyword = "%E7%94%B5%E8%AF%9D"; // 以上关键字的翻译字符串，可更改
	/**
	 * Type tags set from the Sysfs path and compared by the Bluetooth and USB list filters.
	 */
	public static final String USB = "USB";
	public static final String BT = "BlueTooth";

	/**
	 * 执行shell和读取信息
	 */
	private String readProcDevices() {
		InputStreamReader ir = null;
		Process process = null;
		try {
			// The output is a series of blocks separated by blank lines, one block per input
			// device.
			process = Runtime.getRuntime().exec("cat /proc/bus/input/devices");
			ir = new InputStreamReader(process.getInputStream(), "utf8");
		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		} catch (FileNotFoundException e1) {

			e1.printStackTrace();
		} catch (IOException e1) {

			e1.printStackTrace();
		}
		BufferedReader input = new BufferedReader(ir);
		String line;
		StringBuffer sb = new StringBuffer("");
		// info gathers the fields of one block and is replaced by a new record whenever a block
		// ends.
		DeviceInfo info = new DeviceInfo();
		try {
			while ((line = input.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
				// A line shorter than two characters ends the block: a "Usb Joystick Usb Joystick"
				// block with an LED value other than -1 is dropped, and any other block gets its
				// same-name count and is stored under its id.
				if (line.length() < 2) {
					if (info.getName().equals("Usb Joystick Usb Joystick")) {
						if (info.getLED() != -1) {
							info = new DeviceInfo();
							continue;
						}
					}
					String deviceName = info.getName();
					// num is 1 plus the number of stored entries already bearing this name, so the
					// second block named "Gamepad" gets 2.
					int num = 1;
					for (Object key : deviceInfoMap.keySet()) {
						if (deviceInfoMap.get(key).getName()
								.equals(deviceName)) {
							num++;
						}
					}
					info.setNum(num);// 重名设备计数器
					// A block whose id is still -1 is left out; a later block with the same id
					// replaces the earlier one.
					if (info.getDeviceId() != -1) {
						deviceInfoMap.put(info.getDeviceId(), info);
					}

					info = new DeviceInfo();
					continue;
				}
				if (line.indexOf("Bus=") != -1) {
					// For "I: Bus=0003 Vendor=2358 Product=00d3 Version=0110", the text after ": "
					// splits into four key=value tokens, each read as hex, giving vendor 0x2358
					// and product 0xd3.
					String busstr[] = line.split(": ")[1].split(" ");
					if (busstr.length > 0) {
						info.setBus(Integer.valueOf(busstr[0].split("=")[1],
								16));
					}
					if (busstr.length > 1) {
						info.setVendor(Integer.valueOf(busstr[1].split("=")[1],
								16));
					}
					if (busstr.length > 2) {
						info.setProduct(Integer.valueOf(busstr[2].split("=")[1],
								16));
					}
					if (busstr.length > 3) {
						info.setVersion(Integer.valueOf(
								busstr[3].split("=")[1], 16));
					}
					continue;
				}
				if (line.indexOf("Name=") != -1) {
					try {
						// name="Usb Joystick Usb Joystick"
						String Namestr[] = line.split("\"");
						info.setName(Namestr[1]);
					} catch (Exception e) {
					}
					continue;
				}
				if (line.indexOf("Phys=") != -1) {
					try {
						// PHYS=usb-c800040.ehci-1.1/input2
						String phystr = line.split("=")[1];
						info.setPhys(phystr);
					} catch (Exception e) {
					}
					continue;
				}
				if (line.indexOf("Sysfs=") != -1) {
					// For ".../input/input4", the text after the last "/input" is "4", so the id
					// becomes 5; a path not ending in digits throws here, and the block keeps
					// neither id nor type.
					try {
						// SYSFS=/devices/c800000.ahb/c800000.ehci/usb1/1-1/1-1.4/1-1.4:1.0/input/input4
						// eventserver-Joystick=/devices/virtual/input/eventserver-Joystick
						// Bluetooth :SYSFS=/devices/soc.0/f9923000.i2c/i2c-0/0-0076/input/input3
						int id = Integer.valueOf(line.substring(line
								.lastIndexOf("/input") + 6)) + 1;
						// DeviceID=id
						info.setDeviceId(id);
						// A path containing "usb" is tagged USB even if it also has "bluetooth"; a
						// path with neither leaves the type unset. "hci" in any case, as in an
						// "ehci" USB host path, sets the hci flag separately.
						if (line.indexOf("usb") != -1) {
							info.setDeviceType(USB);
						} else if (line.indexOf("bluetooth") != -1) {
							info.setDeviceType(BT);
						}
						if (line.toLowerCase().indexOf("hci") != -1) {
							info.setishcidev(true);
						}
					} catch (Exception e) {
					}
					continue;
				}
				if (line.indexOf("Uniq=") != -1) {
					try {
						info.setUniq(line.split("=")[1]);
					} catch (Exception e) {
					}
					continue;
				}
				if (line.indexOf("Handlers=") != -1) {
					try {
						// Handlers=kbd event4 js1
						info.setHandlers(line.split("=")[1].split(" "));
					} catch (Exception e) {
					}
					continue;
				}
				// Each field parse sits in its own try, so a malformed value leaves only that
				// field unset. Checks run in order, and the first marker found in a line handles
				// it.
				if (line.contains("PROP=")) { // PROP=5
					try {
						info.setPROP(Integer.valueOf(line.split("=")[1]));
					} catch (Exception e) {
					}
					continue;
				}
				if (line.indexOf("EV=") != -1) {
					try {
						info.setEV(line.split("=")[1]);
					} catch (Exception e) {
					}
					continue;
				}
				if (line.indexOf("KEY=") != -1) {
					try {
						// KEY=100000 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 1c0f40 0
						// 10000 0 1 0 0 0 0 0 0
						info.setKEY(line.split("=")[1].split(" "));
					} catch (Exception e) {
					}
					continue;
				}
				if (line.indexOf("REL=") != -1) {
					try {
						info.setREL(Integer.valueOf(line.split("=")[1]));
					} catch (Exception e) {
					}
					continue;
				}
				if (line.indexOf("ABS=") != -1) {
					try {
						info.setABS(line.split("=")[1].split(" "));
					} catch (Exception e) {
					}
					continue;
				}
				if (line.indexOf("MSC=") != -1) {
					try {
						info.setMSC(Integer.valueOf(line.split("=")[1]));
					} catch (Exception e) {
					}
					continue;
				}
				if (line.indexOf("LED=") != -1) {
					try {
						// LED bits are read as hex, unlike PROP, REL and MSC, which are read as
						// decimal.
						info.setLED(Integer.valueOf(line.split("=")[1], 16));
					} catch (Exception e) {
					}
					continue;
				}
				continue;
			}
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			// destroy also closes the process's streams.
			if (process != null) {
				process.destroy();
			}
		}
		// The raw text read so far is returned even when reading stops on an IOException; it
		// becomes the value of getallinfoText.
		return sb.toString();
	}

	/**
	 * The listing is parsed only here; the map and text keep that content for the life of the
	 * instance.
	 */
	public InputInfoUtils() {
		deviceInfoMap = new HashMap<Integer, DeviceInfo>();
		deviceInfoText = readProcDevices();
	}

	public String getallinfoText() {
		return deviceInfoText;
	}

	/**
	 * 返回设备信息
	 */
	public DeviceInfo getDeviceInfo(int deviceId) {
		// From KitKat the Android id is resolved through InputDevice and matched on product and
		// vendor; when several entries share both ids, the first hit in HashMap order wins. Below
		// KitKat the id is used directly as the map key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int product = 0;
			int vendor = 0;
			InputDevice device = InputDevice.getDevice(deviceId);
			// A device that is gone, or never was, has no entry.
			if (device == null) {
				return null;
			}
			product = device.getProductId();
			vendor = device.getVendorId();
			for (Object key : deviceInfoMap.keySet()) {
				if (product == deviceInfoMap.get(key).getProduct()
						&& vendor == deviceInfoMap.get(key).getVendor()) {
					return deviceInfoMap.get(key);
				}
			}
		} else {
			if (deviceInfoMap.containsKey(deviceId)) {
				return deviceInfoMap.get(deviceId);
			}
		}
		return null;
	}

	public boolean isNotFoundDevice(int deviceId) {
		if (deviceInfoMap.containsKey(deviceId)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * "unKnown" comes back for any id absent from the map.
	 */
	public String getDeviceName(int deviceId) {
		if (deviceInfoMap.containsKey(deviceId)) {
			return deviceInfoMap.get(deviceId).getName();
		} else {
			return "unKnown";
		}
	}

	/**
	 * 返回 DeviceInfo 实例列表
	 */
	public List<DeviceInfo> getInputDeviceList() {
		// Keeps entries that have an ABS line and either an MSC value other than -1 or an hci
		// Sysfs path; the order follows the HashMap, not the listing.
		Iterator it = deviceInfoMap.keySet().iterator();
		List<DeviceInfo> ls = new ArrayList<DeviceInfo>();

		while (it.hasNext()) {
			Object key = it.next();
			if (deviceInfoMap.get(key).getMSC() != -1 && deviceInfoMap.get(key).getABS()!= null) {
				ls.add(deviceInfoMap.get(key));
			}
			else if(deviceInfoMap.get(key).getishcidev() && deviceInfoMap.get(key).getABS()!= null){
				
				ls.add(deviceInfoMap.get(key));
			}

		}

		return ls;
	}
	
	/**
	 * 返回 蓝牙设备DeviceInfo 实例列表
	 */
	public List<DeviceInfo> getBTInputDeviceList() {
		// Filters the list from getInputDeviceList by type tag; each call re-filters the snapshot
		// taken by the constructor.
		List<DeviceInfo> ls = new ArrayList<DeviceInfo>();
		List<DeviceInfo> ls_input = getInputDeviceList();
		for(DeviceInfo info : ls_input){
			if(info.getDeviceType().equals(BT)){
				ls.add(info);
			}
		}

		return ls;
	}
	
	/**
	 * 返回 USB设备DeviceInfo 实例列表
	 */
	public List<DeviceInfo> getUSBInputDeviceList() {
		List<DeviceInfo> ls = new ArrayList<DeviceInfo>();
		List<DeviceInfo> ls_input = getInputDeviceList();
		for(DeviceInfo info : ls_input){
			if(info.getDeviceType().equals(USB)){
				ls.add(info);
			}
		}

		return ls;
	}

	/**
	 * Each count builds its list anew and returns its size.
	 */
	public int getInputDeviceCount() {
		return getInputDeviceList().size();
	}
	
	public int getBTInputDeviceCount() {
		return getBTInputDeviceList().size();
	}
	
	public int getUSBInputDeviceCount() {
		return getUSBInputDeviceList().size();
	}

}
