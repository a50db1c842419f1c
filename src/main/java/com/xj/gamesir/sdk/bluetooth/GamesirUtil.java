/*
 * Static helpers for the Bluetooth SDK: matching controller names, logging which required
 * permission or manifest service entry is missing, and logging a short call stack under LOGTAG.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;

import java.util.List;

public class GamesirUtil {

    public static String LOGTAG = "gamesir";

    //判断蓝牙设备的名称
    public static boolean checkHidDeviceName(String name) {
        // The match ignores case: e.g. "MyGamesir Pad" passes, while "gamesir-ble" or any name
        // containing gcm fails, as does a null or empty name.
        boolean flag = false;
        if (!TextUtils.isEmpty(name)) {
            if (name.toLowerCase().contains("gamesir") && !name.toLowerCase().contains("ble") && !name.toLowerCase().contains("gcm"))
                flag = true;
        }
        return flag;
    }


    /**
     * 检查SDK是否集成了SDK必要的内容
     * 轻量级的可以检查权限
     */
    public static void checkIntegrationSDK(Context context) {
        // Checks run in a fixed order and stop at the first missing item, so only one problem is
        // logged per call. Nothing is returned or thrown, so callers learn of gaps only from the
        // error log.
        if (!hasPermission(context, "android.permission.BLUETOOTH")) {
            LogUtil.e(LOGTAG, "has not get android.permission.BLUETOOTH");
            return;
        }

        if (!hasPermission(context, "android.permission.BLUETOOTH_ADMIN")) {
            LogUtil.e(LOGTAG, "has not get android.permission.BLUETOOTH_ADMIN");
            return;
        }

        if (!hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            LogUtil.e(LOGTAG, "has not get android.permission.ACCESS_COARSE_LOCATION");
            return;
        }

        if (!hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            LogUtil.e(LOGTAG, "has not get android.permission.ACCESS_FINE_LOCATION");
            return;
        }

        if (!hasPermission(context, "android.permission.SYSTEM_ALERT_WINDOW")) {
            LogUtil.e(LOGTAG, "has not get android.permission.SYSTEM_ALERT_WINDOW");
            return;
        }

        if (!hasPermission(context, "android.permission.INTERNET")) {
            LogUtil.e(LOGTAG, "has not get android.permission.INTERNET");
            return;
        }

        if(!isServiceRegistered(context,GamesirService.class)) {
            LogUtil.e(LOGTAG, "has not get "+GamesirService.class.getName());
            return;
        }

        if(!isServiceRegistered(context,FloatWindowService.class)) {
            LogUtil.e(LOGTAG, "has not get "+FloatWindowService.class.getName());
            return;
        }

        if(!isServiceRegistered(context,BluetoothBLeService.class)) {
            LogUtil.e(LOGTAG, "has not get "+BluetoothBLeService.class.getName());
            return;
        }

    }


    private static boolean hasPermission(Context context, String permString) {
        // checkCallingOrSelfPermission also counts a permission held by a calling process during
        // an IPC, not only this app's own.
        return context.checkCallingOrSelfPermission(permString) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isServiceRegistered(Context context, Class serviceClass) {
        // An explicit intent for the class resolves only when the manifest declares that service,
        // so a non-empty result counts as registered.
        Intent intent = new Intent(context, serviceClass);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (services.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 打印调用堆栈
     */
    public static void printCallStack(){

        StackTraceElement[] stackElements = new Throwable().getStackTrace();
        if (stackElements != null) {
            // Frame 0 is printCallStack itself, so the loop starts at 1 and logs at most the four
            // frames above it; a shorter stack caps endIdx at its length.
            int endIdx = 5 > stackElements.length ? stackElements.length : 5;
            String str = "callstack:\n";
            for (int i = 1; i < endIdx; ++i) {

                str += stackElements[i].getClassName() + "/" + stackElements[i].getFileName() + "/" + stackElements[i].getMethodName()+ "\n";
            }
            LogUtil.d(LOGTAG,str);

        }

    }

}
