/*
 * Keeps the floating icon in step with whether the host app is in front. onCreate starts a Timer
 * that every 200 ms compares the foreground state, MyWindowManager.isWindowShowing and
 * FloatWindowConfig.displayConnectIcon, then posts create or remove calls to a Handler, because
 * the timer runs on its own thread and window views must be touched on the main thread. Bound
 * clients reach the service through MyBinder and can open or close the big window; unbinding
 * removes both windows, and onDestroy stops the timer.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowService extends Service {

	/**
	 * Created while the service object is constructed, which Android does on the main thread, so
	 * every runnable posted here runs there.
	 */
	private Handler handler = new Handler();
	private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService onBind");
        if (binder != null) {
            return binder;
        } else {
            return null;
        }
    }
    
    /**
     * Posts instead of calling directly so it can be invoked from any thread; createBigWindow does
     * nothing if a big window already exists.
     */
    public void openDialog() {
        handler.post(new Runnable() {
            public void run() {
            	    MyWindowManager.createBigWindow(getApplicationContext());
            }
        });
    }
    
    public void closeDialog() {
        handler.post(new Runnable() {
            public void run() {
            	    MyWindowManager.removeBigWindow(getApplicationContext());
            }
        });
    }

    // 自定义IBinder
    public class MyBinder extends Binder {
        public FloatWindowService getService() {
            return FloatWindowService.this;
        }
    }

    private MyBinder binder = new MyBinder();

	@Override
	public void onCreate() {
		LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService onCreate");
    	super.onCreate();
        // The guard keeps a single timer per service; with zero initial delay the first check runs
        // at once, then every 200 ms.
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new ConnectionCheckTask(), 0, 200);
        }
	}
	
    @Override
    public boolean onUnbind(Intent intent) {
    	LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService onUnbind  ");
        // Each remove call is a no-op when its window is already null, so posting both is
        // harmless.
        handler.post(new Runnable() {
            public void run() {
                // 移除悬浮窗口
                MyWindowManager.removeSmallWindow(getApplicationContext());
                MyWindowManager.removeBigWindow(getApplicationContext());
            }
        });
        return super.onUnbind(intent);
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
    	LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService onDestroy  ");
        // Stops further connection checks; the timer was created in onCreate.
        timer.cancel();
        timer = null;
	}

    class ConnectionCheckTask extends TimerTask {
        @Override
        public void run() {
        	// Three cases act: in front with no window and the icon allowed creates the small
        	// window; in front with a window and the icon disallowed removes both; in the
        	// background with a window removes both. Any other combination posts nothing, for
        	// example while the big window is open isWindowShowing stays true, so the small icon
        	// is not recreated on top of it.
        	if(isAppForeground() && !MyWindowManager.isWindowShowing() &&  FloatWindowConfig.displayConnectIcon) {
                    handler.post(new Runnable() {
                        public void run() {
                            // 显示FloatWindow
                            MyWindowManager.createSmallWindow(getApplicationContext());
                        }
                    });
        	}else if(isAppForeground() && MyWindowManager.isWindowShowing() &&  !FloatWindowConfig.displayConnectIcon){
                    handler.post(new Runnable() {
                        public void run() {
                            // 移除悬浮窗口
                            MyWindowManager.removeSmallWindow(getApplicationContext() );
                            MyWindowManager.removeBigWindow(getApplicationContext());
                        }
                    });
            } else if(!isAppForeground() && MyWindowManager.isWindowShowing()) {
                handler.post(new Runnable() {
                    public void run() {
                        // 移除悬浮窗口
                        MyWindowManager.removeSmallWindow(getApplicationContext() );
                        MyWindowManager.removeBigWindow(getApplicationContext());
                    }
                });
            }
        }
    }
    
    /**
     * Before Lollipop it compares the package of the top activity in the most recent task; from
     * Lollipop on it scans running processes for one named like this package with importance
     * FOREGROUND or VISIBLE. It returns false when nothing matches, including when the process
     * list is null.
     */
    private boolean isAppForeground() {
        boolean isForeground = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP){
            List<ActivityManager.RunningTaskInfo> forgroundActivities = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo topActivity = forgroundActivities.get(0);
            ComponentName currentActivity = topActivity.topActivity;
            if (currentActivity != null && getPackageName().equals(currentActivity.getPackageName())) {
                isForeground = true;
            }
        }else{
            List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
            if (appList != null) {
                for (ActivityManager.RunningAppProcessInfo app : appList){
                    if (app.processName.equals(getPackageName())){
                        if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                || app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE){
                            isForeground = true;
                        }
                    }
                }
            }
        }
        return isForeground;
    }
    
}
