/*
 * Draggable icon shown as the small floating window. The constructor sizes a 30 dp ImageView and
 * publishes its pixel size in static fields that MyWindowManager uses for the window params, then
 * asks HidConncetUtil for connected HID devices and redraws the icon when they arrive, or
 * immediately when Bluetooth is off. setIconBitmap picks the connected or disconnected asset image
 * from MyWindowManager.isHandleConnected. Touch handling moves the window through the params
 * handed in by setParams, which must be called before any drag, and treats a short tap as a switch
 * to the big window.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConncetUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FloatWindowSmallView extends LinearLayout{

    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;
    
	/**
	 * 小悬浮窗显示的图标
	 */
	private ImageView iconView;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

	private AssetManager asset;
    
	/**
	 * Rounds to the nearest pixel: at density 2.0, 30 dp gives (int)(60 + 0.5) = 60; at 2.75 it
	 * gives (int)(82.5 + 0.5) = 83.
	 */
	public int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float rawX;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float rawY;

    /**
     * 记录当前手指按下屏幕是在屏幕上的横坐标
     */
    private float downRawX;

    /**
     * 记录当前手指按下屏幕是在屏幕上的纵坐标
     */
    private float downRawY;

    /**
     * 记录手指按下时在小悬浮窗的X坐标
     */
    private float touchOffsetX;

    /**
     * 记录手指按下时在小悬浮窗的Y坐标
     */
    private float touchOffsetY;

    public FloatWindowSmallView(final Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        asset = context.getAssets();
        iconView = new ImageView(context);
        LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(dip2px(context, 30),dip2px(context, 30));
        iconView.setLayoutParams(params);
    	// Stored before the view is attached, because the window size must be known before
    	// MyWindowManager adds the window.
    	viewWidth = iconView.getLayoutParams().width;
        viewHeight = iconView.getLayoutParams().height;
        addView(iconView);
		HidConncetUtil hidConncetUtil = new HidConncetUtil(context.getApplicationContext());
        //获取已连接HID设备信息
        hidConncetUtil.getHidConncetList(new HidConncetUtil.GetHidConncetListListener() {
            @Override
            public void getSuccess(ArrayList<BluetoothDevice> list) {
                //list为已连接的HID设备列表
                for(BluetoothDevice dev : list) {
					//比较 dev.getName()
					if(GamesirUtil.checkHidDeviceName(dev.getName())) {
						//已连接HID手柄
						MyWindowManager.isHIDConnnected = true;
						MyWindowManager.conn_dev_name = dev.getName();
						setIconBitmap();
					}
                }
        		InputDeviceUtil.updateInputDeviceList(context);
        		setIconBitmap();
            }
        });
        
        //蓝牙未开启时直接刷新输入设备状态
        boolean isBluetoothOff = !BluetoothInstance.getInstance().isOn();
		if(isBluetoothOff) {
			InputDeviceUtil.updateInputDeviceList(context);
			setIconBitmap();
		}
    }

	/**
	 * Opens both assets on every call but decodes only the one matching isHandleConnected; if
	 * opening or decoding fails, bitmap stays null and the current image is kept.
	 */
	public void setIconBitmap() {
		InputStream connIconStream = null;
		InputStream disconnIconStream = null;
		Bitmap bitmap = null;	
		try {
			connIconStream = asset.open("gamesir_icon_conn.png");
			disconnIconStream = asset.open("gamesir_icon_disconn.png");
			if(MyWindowManager.isHandleConnected()) {
				bitmap = BitmapFactory.decodeStream(connIconStream);
			}else {
				bitmap = BitmapFactory.decodeStream(disconnIconStream);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		if(iconView != null && bitmap != null) {
			iconView.setImageBitmap(bitmap);
		}
		try {
			 connIconStream.close();
			 disconnIconStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

    /**
     * On DOWN the finger's offset inside the view is kept, and on MOVE the window is placed so
     * that offset holds: down at view x 10 and screen x 300, then a move to screen x 350 gives
     * layoutParams.x = 340.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下时记录必要数据
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                rawX = event.getRawX();
                rawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                rawX =  event.getRawX();
                rawY = event.getRawY();
                updatePosition();
                break;
            case MotionEvent.ACTION_UP:
                // 如果手指离开屏幕时，与按下时的横纵坐标相差都小于15，则认为是点击事件
                if (Math.abs(downRawX - rawX) < 15
                        && Math.abs(downRawY - rawY) < 15) {
                    switchToBigWindow();
                }else{
                	// A drag snaps sideways: on a 1080-wide screen a release at x 600 is at least
                	// 540, so rawX becomes 1080, while x 400 gives 0. Near the top or bottom edge
                	// the vertical snap wins: with viewHeight 60 and height 1920, a release at y
                	// 1850 leaves 70, which is at most 90, so rawY becomes 1920 and rawX goes back
                	// to the release x.
                	rawX = event.getRawX();
                    if(rawX >= MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getWidth()/2){
                    	rawX = MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getWidth();
                    }else{
                    	rawX = 0;
                    } 
                    if((MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getHeight() - rawY) <= viewHeight+30 ){
                        rawX = event.getRawX();
                        rawY = MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getHeight();	
                    }else if(rawY <= viewHeight+30 ){
                        rawX = event.getRawX();
                        rawY = 0;	
                    }
                    
                	updatePosition();
                }
                break;
            default:
                break;
        }
        // Always consumes the event so the MOVE and UP events of the same gesture keep arriving
        // here.
        return true;
    }

    /**
     * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
     *
     * @param params
     *            小悬浮窗的参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updatePosition() {
        // x and y are the window's left and top because MyWindowManager sets gravity LEFT | TOP;
        // layoutParams must have been supplied through setParams before this runs.
        layoutParams.x = (int) (rawX - touchOffsetX);
        layoutParams.y = (int) (rawY - touchOffsetY);
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * 打开大悬浮窗，同时关闭小悬浮窗。
     */
    private void switchToBigWindow() {
    	// The big window is added before the small one is removed, so isWindowShowing never
    	// becomes false in between and the service tick does not recreate the icon.
    	MyWindowManager.createBigWindow(getContext());
    	MyWindowManager.removeSmallWindow(getContext());
    }
}
