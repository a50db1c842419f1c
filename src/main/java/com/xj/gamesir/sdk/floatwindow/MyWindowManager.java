/*
 * Static registry for the two floating windows and the shared connection flags. The four flags for
 * BLE, SPP, HID and USB are set from outside this class, for example HID by FloatWindowSmallView,
 * and isHandleConnected combines them to choose the icon image. Each create method adds at most
 * one instance of its view and each remove method detaches and nulls it, so isWindowShowing is
 * true while either exists. The update methods reach into the big window by fixed view ids and do
 * nothing when it is absent. Callers such as FloatWindowService post to the main thread before
 * touching these windows.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

public class MyWindowManager {
	
	/**
	 * 已连接设备名称
	 */
	public static String conn_dev_name = "";
	
	/**
	 * BLE 已连接 
	 */
	public static boolean isBLEConnnected = false;
	
	/**
	 * SPP 已连接 
	 */
	public static boolean isSPPConnnected = false;
	
	/**
	 * HID 已连接 
	 */
	public static boolean isHIDConnnected = false;
	
	/**
	 * HID 是否支持
	 */
	public static boolean isHIDSupport = true;
	
	/**
	 * USB 已连接
	 */
	public static boolean isUSBConnnected = false;

    /**
     * 小悬浮窗View的实例
     */
    private static FloatWindowSmallView smallWindow;

    /**
     * 大悬浮窗View的实例
     */
    private static FloatWindowBigView bigWindow;

    /**
     * 小悬浮窗View的参数
     */
    private static LayoutParams smallWindowParams;

    /**
     * 大悬浮窗View的参数
     */
    private static LayoutParams bigWindowParams;

    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private static WindowManager windowManager;

    /**
     * 缓存的ActivityManager
     */
    private static ActivityManager activityManager;

    /**
     * 判断是否手柄已经连接
     */
    public static boolean isHandleConnected() {
    	// Logs all four flags on every call; setIconBitmap calls this on each icon refresh.
    	LogUtil.d(GamesirUtil.LOGTAG, "--isHandleConnected--"
				+"ble = "+ isBLEConnnected
    			+" hid = "+ isHIDConnnected
    			+" spp = "+ isSPPConnnected
    			+" usb = "+ isUSBConnnected);
        return isBLEConnnected || isHIDConnnected || isSPPConnnected || isUSBConnnected;
    }

    /**
     * 创建一个小悬浮窗。初始位置由FloatWindowConfig.ICON_LOCATION决定。
     *
     * @param context
     *            上下文
     */
    public static void createSmallWindow(Context context) {
    	// The view is constructed before the params because its constructor sets viewWidth and
    	// viewHeight. The params are created only once and kept after removal, and dragging
    	// mutates that same object, so a recreated icon reappears where it was last dropped and
    	// ICON_LOCATION applies only the first time.
    	LogUtil.d(GamesirUtil.LOGTAG, "createSmallWindow");
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (smallWindow == null) {
            smallWindow = new FloatWindowSmallView(context);
            if (smallWindowParams == null) {
                smallWindowParams = new LayoutParams();
                // API levels 19 to 23 use TYPE_TOAST; every other level uses TYPE_PHONE.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    smallWindowParams.type = LayoutParams.TYPE_TOAST;
                } else {
                    smallWindowParams.type = LayoutParams.TYPE_PHONE;
                }
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // NOT_TOUCH_MODAL lets touches outside the window reach the app below, and
                // NOT_FOCUSABLE keeps key input away from the window.
                smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE
                        ;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = FloatWindowSmallView.viewWidth;
                smallWindowParams.height = FloatWindowSmallView.viewHeight;
                setWindowParamsXY(FloatWindowConfig.ICON_LOCATION, screenWidth, screenHeight);
            }
            smallWindow.setParams(smallWindowParams);
            windowManager.addView(smallWindow, smallWindowParams);
        }
    }

    /**
     * Writes into smallWindowParams, so that field must already exist, as createSmallWindow
     * ensures. The values are the top-left corner: CENTER_RIGHT on a 1080 by 1920 screen gives
     * (1080, 960).
     */
    public static void setWindowParamsXY(int iconLocation, int screenWidth, int screenHeight) {
        // 设置悬浮窗的位置
        switch (iconLocation) {
            case FloatWindowConfig.ICON_LOCATION_TOP_LEFT:
                smallWindowParams.x = 0;
                smallWindowParams.y = 0;
                break;
            case FloatWindowConfig.ICON_LOCATION_TOP_CENTER:
                smallWindowParams.x = screenWidth / 2;
                smallWindowParams.y = 0;
                break;
            case FloatWindowConfig.ICON_LOCATION_TOP_RIGHT:
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = 0;
                break;
            case FloatWindowConfig.ICON_LOCATION_CENTER_LEFT:
                smallWindowParams.x = 0;
                smallWindowParams.y = screenHeight / 2;
                break;
            case FloatWindowConfig.ICON_LOCATION_CENTER_RIGHT:
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = screenHeight / 2;
                break;
            case FloatWindowConfig.ICON_LOCATION_BOTTOM_LEFT:
                smallWindowParams.x = 0;
                smallWindowParams.y = screenHeight;
                break;
            case FloatWindowConfig.ICON_LOCATION_BOTTOM_CENTER:
                smallWindowParams.x = screenWidth / 2;
                smallWindowParams.y = screenHeight;
                break;
            case FloatWindowConfig.ICON_LOCATION_BOTTOM_RIGHT:
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = screenHeight;
                break;
            // Unknown codes fall back to the center-right position.
            default:
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = screenHeight / 2;
                break;
        }
    }


    /**
     * 将小悬浮窗从屏幕上移除。
     *
     * @param context
     *            上下文
     */
    public static void removeSmallWindow(Context context) {
    	LogUtil.d(GamesirUtil.LOGTAG, "removeSmallWindow");
        // No-op when absent; nulling the field lets isWindowShowing and the next createSmallWindow
        // see the window as gone.
        if (smallWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    /**
     * 创建一个大悬浮窗。位置为屏幕正中间。
     *
     * @param context
     *            上下文
     */
    public static void createBigWindow(Context context) {
    	LogUtil.d(GamesirUtil.LOGTAG, "createBigWindow "+context);
      try {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // Unlike the small window's, the params are rebuilt on each creation and centred from the
        // view's static size, read after construction: a 1080 by 1920 screen with a 600 by 400
        // view gives (240, 760).
        if (bigWindow == null) {
            bigWindow = new FloatWindowBigView(context);
            bigWindowParams = new LayoutParams();
            bigWindowParams.x = screenWidth / 2 - FloatWindowBigView.viewWidth / 2;
            bigWindowParams.y = screenHeight / 2 - FloatWindowBigView.viewHeight / 2;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                bigWindowParams.type = LayoutParams.TYPE_TOAST;
            } else {
                bigWindowParams.type = LayoutParams.TYPE_PHONE;
            }
            bigWindowParams.format = PixelFormat.RGBA_8888;
            bigWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | LayoutParams.FLAG_NOT_FOCUSABLE
                    ;
            bigWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
            bigWindowParams.width = FloatWindowBigView.viewWidth;
            bigWindowParams.height = FloatWindowBigView.viewHeight;
            windowManager.addView(bigWindow, bigWindowParams);
        }
        
      } catch (Exception e) {
      	// Any failure, such as addView being refused, is logged and swallowed so callers on the
      	// main thread continue.
      	LogUtil.d(GamesirUtil.LOGTAG, "createBigWindow error  "+ e.toString());
      	e.printStackTrace();
      }
    }

    /**
     * 将大悬浮窗从屏幕上移除。
     *
     * @param context
     *            上下文
     */
    public static void removeBigWindow(Context context) {
    	LogUtil.d(GamesirUtil.LOGTAG, "removeBigWindow");
        if (bigWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(bigWindow);
            bigWindow = null;
        }
    }

    /**
     * 更新用户告警log 信息
     */
    public static void updateConnLog(String log) {
        if (bigWindow != null) {
            // The four updaters use fixed ids, 10001 HID, 10002 SPP, 10003 log and 10004 BLE,
            // which must match the ids inside FloatWindowBigView.
            TextView textView = bigWindow
                    .findViewById(10003);
            textView.setText(log);
        }
    }
    
    /**
     * 更新SPPtxt 信息
     */
    public static void updateSppStatus(String status) {
        if (bigWindow != null) {
            TextView textView = bigWindow
                    .findViewById(10002);
            textView.setText(status);
        }
    }
    
    /**
     * 更新HID 信息
     */
    public static void updateHidStatus(String status) {
        if (bigWindow != null) {
            TextView textView = bigWindow
                    .findViewById(10001);
            textView.setText(status);
        }
    }
    //--BLE status
    public static void updateBleStatus(String status) {
        if (bigWindow != null) {
            TextView textView = bigWindow
                    .findViewById(10004);
            textView.setText(status);
        }
    }
    
    /**
     * 更新连接icon
     */
    public static void updateConnIcon() {
        // Redraws after connection flags change; when no icon is shown this does nothing, and a
        // later icon picks up the current state in its constructor.
        if (smallWindow != null) {
        	smallWindow.setIconBitmap();
        }
    }

    /**
     * 是否有悬浮窗(包括小悬浮窗和大悬浮窗)显示在屏幕上。
     *
     * @return 有悬浮窗显示在桌面上返回true，没有的话返回false。
     */
    public static boolean isWindowShowing() {
        // Counting the big window means the service does not add the small icon while the big one
        // is open.
        return smallWindow != null || bigWindow != null;
    }

    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @param context
     *            上下文
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    public static WindowManager getWindowManager(Context context) {
        // Cached from the first context passed in; contexts given in later calls are ignored.
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * 如果ActivityManager还未创建，则创建一个新的ActivityManager返回。否则返回当前已创建的ActivityManager。
     *
     * @param context
     *            可传入应用程序上下文。
     * @return ActivityManager的实例
     */
    private static ActivityManager getActivityManager(Context context) {
        // Cached the same way as the WindowManager, from the first context passed in.
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }

}
