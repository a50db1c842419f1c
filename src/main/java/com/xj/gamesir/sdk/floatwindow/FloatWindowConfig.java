/*
 * Holds process-wide static settings for the floating icon: position codes, a server base address
 * that callers may overwrite, key strings, a built-in default device list, and on/off switches
 * read at run time by the service and window classes. The mutable fields are plain statics, so a
 * value written here is seen by every later reader in the process.
 */
package com.xj.gamesir.sdk.floatwindow;

public class FloatWindowConfig {

	 /**位置放图标*/
	public static final int ICON_LOCATION_TOP_LEFT  = 1;
	public static final int ICON_LOCATION_TOP_CENTER  = 2;
	public static final int ICON_LOCATION_TOP_RIGHT  = 3;
	public static final int ICON_LOCATION_CENTER_LEFT  = 4;
	public static final int ICON_LOCATION_CENTER_RIGHT = 5;
	public static final int ICON_LOCATION_BOTTOM_LEFT  = 6;
	public static final int ICON_LOCATION_BOTTOM_CENTER  = 7;
	public static final int ICON_LOCATION_BOTTOM_RIGHT  = 8;

	/**
	 * 服务器地址，可由调用者设置
	 */
	public static String SERVER_URL = "https://client.vendor.example/clientapi/";
	public static final String SERVER_HELP_URL = "http://www.vendor.example/help/sdk/";
	
	public static final String SDK_VERSION = "4";
	
	/**
	 * Key names kept as constants so every reader and writer uses the same spelling.
	 */
	public static final String GAMESIR_CONFIG = "gamesir_config";
	public static final String GAMESIR_ISFIRST = "gamesir_isFirst";
	public static final String GAMESIR_LASTTIME = "gamesir_lastTime";
	public static final String GAMESIR_GAMESIRLIST = "gamesir_gamesirlist";
	public static final String GAMESIR_FORBIDDEN = "gamesir_forbidden";

	public static final String GAMESIR_SUPPORTHID = "gamesir_supportHID";
	
	
	
	/**
	 * JSON array literal whose objects each carry driveName, keyName, vid and pid; several entries
	 * share a driveName or a vid and pid pair, so consumers must not treat either as unique.
	 */
	public static final String GAMESIR_GAMESIRLIST_DEFAULT = "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"小鸡手柄-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"},"
			+"{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},"
			+"{\"driveName\":\"Gamesir-G2\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},"
			+"{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"05ac\",\"pid\":\"033c\"},"
			+"{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"05ac\",\"pid\":\"022c\"},"
			+"{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"小鸡手柄蓝牙\",\"vid\":\"ffff\",\"pid\":\"046e\"},"
			+"{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"小鸡手柄(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"},"
			+"{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"055a\"},"
			+"{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"055b\"},"
			+"{\"driveName\":\"GameSir-G3\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},"
			+"{\"driveName\":\"GameSir-G3s\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},"
			+"{\"driveName\":\"GameSir-G3s\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]";

	
	
	public static final String GAMESIR_CHECK_LIMIT = "GAMESIR_CHECK_LIMIT";
	
	/**
	 * 图标位置
	 */
	public static int ICON_LOCATION = FloatWindowConfig.ICON_LOCATION_CENTER_RIGHT;
	/**
	 * 手柄连接上不显示图标
	 * false 不显示
	 * true 显示
	 */
	public static boolean displayConnectIcon = true;
	
	public static void setDisplayConnectIcon(boolean displayConnectIcon) {
		FloatWindowConfig.displayConnectIcon = displayConnectIcon;
	}
	/**
	 *  是否开启 GamesirHID 功能
	 *  默认false 关闭此功能
	 */
	private static boolean recommendHID = false;

	public static boolean getRecommendHID() {
		return recommendHID;
	}

	public static void setRecommendHID(boolean recommendHID) {
		FloatWindowConfig.recommendHID = recommendHID;
	}
	/**
	 * 是否检查引入的包名为同一个应用
	 * 默认true
	 */
	private static boolean packageNameSupport = true;

	public static boolean getPackageNameSupport() {
		return packageNameSupport;
	}

	public static void setPackageNameSupport(boolean packageNameSupport) {
		FloatWindowConfig.packageNameSupport = packageNameSupport;
	}


}
