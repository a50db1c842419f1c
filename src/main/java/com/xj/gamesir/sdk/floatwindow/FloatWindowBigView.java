package com.xj.gamesir.sdk.floatwindow;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConncetUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Large floating panel: a row of four tiles (BLE, HID, SPP, hide) split by 1 dp dividers, a 1 dp
 * rule, then a strip with the status line and a settings button.
 */
public class FloatWindowBigView extends LinearLayout {
	/**
	 * 记录大悬浮窗的宽度
	 */
	public static int viewWidth;

	/**
	 * 记录大悬浮窗的高度
	 */
	public static int viewHeight;
	private AssetManager assetManager;

	/**
	 * Converts dp to pixels, rounding by adding 0.5 before the cast. Example: 1 dp at density
	 * 2.625 gives 3.125, so 3 px. For negative dp the cast truncates toward zero: -5 dp at 2.625
	 * gives -12.625, so -12 px.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public FloatWindowBigView(final Context context) {
		super(context);
		assetManager = context.getAssets();
		this.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams l0 = new LinearLayout.LayoutParams(dip2px(context, 360),
				dip2px(context, 150));
		// The streams are closed after the try block, so building failures still reach the close
		// calls below.
		InputStream hid = null, spp = null, help = null, hide = null, settings = null;

		try {
			hid = assetManager.open("gamesir_conn_hid.png");
			spp = assetManager.open("gamesir_conn_spp.png");
			help = assetManager.open("gamesir_conn_help.png");
			hide = assetManager.open("gamesir_conn_hide.png");
			settings = assetManager.open("gamesir_bluetoothsetting.png");

			setLayoutParams(l0);
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.RECTANGLE);
			drawable.setColor(Color.parseColor("#C0211b1a"));
			// Radius is raw pixels, unlike the dp-converted stroke width.
			drawable.setCornerRadius(20);
			drawable.setStroke(dip2px(context, 1), Color.parseColor("#FFEBEBEB"));
			setBackground(drawable);

			LinearLayout content = new LinearLayout(context);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					dip2px(context, 100));

			content.setOrientation(LinearLayout.HORIZONTAL);
			content.setGravity(Gravity.CENTER);

			GradientDrawable bleDrawable = new GradientDrawable();
			bleDrawable.setShape(GradientDrawable.RECTANGLE);
			// Eight radii as x,y pairs clockwise from top-left; only top-left is rounded, matching
			// the outer 20 px corner for the leftmost tile.
			bleDrawable.setCornerRadii(new float[] { 20, 20, 0, 0, 0, 0, 0, 0 });
			bleDrawable.setColor(Color.parseColor("#FFFD8900"));

			GradientDrawable hidDrawable = new GradientDrawable();
			hidDrawable.setShape(GradientDrawable.RECTANGLE);
			hidDrawable.setColor(Color.parseColor("#FFFD8900"));

			GradientDrawable sppDrawable = new GradientDrawable();
			sppDrawable.setShape(GradientDrawable.RECTANGLE);
			// Only top-right is rounded; the hide tile, rightmost in the row, uses this shape.
			sppDrawable.setCornerRadii(new float[] { 0, 0, 20, 20, 0, 0, 0, 0 });
			sppDrawable.setColor(Color.parseColor("#FFFD8900"));

			// No default state is added, so a tile draws nothing unless pressed, focused or
			// selected, and the outer background shows through.
			StateListDrawable bleDr = new StateListDrawable();
			bleDr.addState(View.PRESSED_STATE_SET, bleDrawable);
			bleDr.addState(View.FOCUSED_STATE_SET, bleDrawable);
			bleDr.addState(View.SELECTED_STATE_SET, bleDrawable);

			StateListDrawable hidDr = new StateListDrawable();
			hidDr.addState(View.PRESSED_STATE_SET, hidDrawable);
			hidDr.addState(View.FOCUSED_STATE_SET, hidDrawable);
			hidDr.addState(View.SELECTED_STATE_SET, hidDrawable);

			StateListDrawable sppDr = new StateListDrawable();
			sppDr.addState(View.PRESSED_STATE_SET, hidDrawable);
			sppDr.addState(View.FOCUSED_STATE_SET, hidDrawable);
			sppDr.addState(View.SELECTED_STATE_SET, hidDrawable);

			StateListDrawable hideDr = new StateListDrawable();
			hideDr.addState(View.PRESSED_STATE_SET, sppDrawable);
			hideDr.addState(View.FOCUSED_STATE_SET, sppDrawable);
			hideDr.addState(View.SELECTED_STATE_SET, sppDrawable);

			final LinearLayout ble = new LinearLayout(context);
			// Width 0 with weight 1 makes the four tiles split the row equally after the 1 dp
			// dividers.
			LinearLayout.LayoutParams lp3_1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			lp3_1.weight = 1;
			ble.setGravity(Gravity.CENTER);
			ble.setClickable(true);
			ble.setOrientation(LinearLayout.VERTICAL);
			ble.setBackground(bleDr);

			final TextView ble_state = new TextView(context);
			LinearLayout.LayoutParams lp4_1_1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ble_state.setTextColor(Color.WHITE);

			// Fixed ids: 10001 HID label, 10002 SPP label, 10003 status line, 10004 BLE label;
			// keep them distinct.
			ble_state.setId(10004);
			ble_state.setText("连接");
			ble_state.setGravity(Gravity.CENTER);

			ImageView ble_icon = new ImageView(context);
			LinearLayout.LayoutParams lp5_1_1_1 = new LinearLayout.LayoutParams(dip2px(context, 60),
					dip2px(context, 40));

			ble_icon.setBackground(inputStream2Drawable(help));

			// Without the BLE feature this tile is disabled, and a disabled view does not call its
			// click listener, so the listener set further down never fires on such devices.
			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				ble.setEnabled(false);
				ble.setGravity(Gravity.CENTER);
				ble_state.setText("不支持GCM");
			} else {
				// With BLE present this tile carries the badge and switches to CENTER_HORIZONTAL
				// so badge, icon and label stack from the top.
				GradientDrawable bec = new GradientDrawable();

				bec.setShape(GradientDrawable.RECTANGLE);
				bec.setColor(Color.parseColor("#C0FF0000"));
				bec.setCornerRadius(20);
				TextView enable_count = new TextView(context);
				LinearLayout.LayoutParams lp3_1_1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp3_1_1.gravity = Gravity.RIGHT | Gravity.TOP;
				lp3_1_1.rightMargin = dip2px(context, 8);
				lp3_1_1.topMargin = dip2px(context, 8);
				// The negative bottom margin pulls the icon up toward the badge; the same values
				// are used for the HID and SPP badges.
				lp3_1_1.bottomMargin = dip2px(context, -5);
				enable_count.setTextColor(Color.WHITE);
				enable_count.setText("推荐");
				enable_count.setTextSize(10);
				enable_count.setPadding(15, 3, 15, 3);
				enable_count.setBackground(bec);
				ble.setGravity(Gravity.CENTER_HORIZONTAL);
				ble.addView(enable_count, lp3_1_1);
			}
			ble.addView(ble_icon, lp5_1_1_1);
			ble.addView(ble_state, lp4_1_1);

			final LinearLayout hidLayout = new LinearLayout(context);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			lp3.weight = 1;
			// Must stay the same as the condition guarding the HID badge below: CENTER_HORIZONTAL
			// only when the badge is added. The badge goes to BLE if present, else to HID when
			// recommended and supported.
			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
					&& FloatWindowConfig.getRecommendHID() && MyWindowManager.isHIDSupport)
				hidLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			else
				hidLayout.setGravity(Gravity.CENTER);

			hidLayout.setClickable(true);
			hidLayout.setOrientation(LinearLayout.VERTICAL);
			hidLayout.setBackground(hidDr);

			final TextView hid_state = new TextView(context);
			LinearLayout.LayoutParams lp4_0_1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			hid_state.setTextColor(Color.WHITE);

			hid_state.setId(10001);
			hid_state.setText("连接");
			hid_state.setGravity(Gravity.CENTER);

			ImageView hid_icon = new ImageView(context);
			LinearLayout.LayoutParams lp5_0_1 = new LinearLayout.LayoutParams(dip2px(context, 60),
					dip2px(context, 40));

			hid_icon.setBackground(inputStream2Drawable(hid));

			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
					&& FloatWindowConfig.getRecommendHID() && MyWindowManager.isHIDSupport) {
				GradientDrawable hc = new GradientDrawable();

				hc.setShape(GradientDrawable.RECTANGLE);
				hc.setColor(Color.parseColor("#C0FF0000"));
				hc.setCornerRadius(20);
				TextView hid_count = new TextView(context);
				LinearLayout.LayoutParams lp3_0_1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp3_0_1.gravity = Gravity.RIGHT | Gravity.TOP;
				lp3_0_1.rightMargin = dip2px(context, 8);
				lp3_0_1.topMargin = dip2px(context, 8);
				lp3_0_1.bottomMargin = dip2px(context, -5);
				hid_count.setTextColor(Color.WHITE);
				hid_count.setText("推荐");
				hid_count.setTextSize(10);
				hid_count.setPadding(15, 3, 15, 3);
				hid_count.setBackground(hc);

				hidLayout.addView(hid_count, lp3_0_1);

			} 
			hidLayout.addView(hid_icon, lp5_0_1);
			hidLayout.addView(hid_state, lp4_0_1);

			final LinearLayout sppLayout = new LinearLayout(context);
			LinearLayout.LayoutParams lp3_0 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			lp3_0.weight = 1;

			// Must match the SPP badge condition below. SPP gets the badge only without BLE and
			// without HID support; without BLE, with HID supported but not recommended, no tile
			// gets it.
			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
					&& !MyWindowManager.isHIDSupport)
				sppLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			else
				sppLayout.setGravity(Gravity.CENTER);

			sppLayout.setClickable(true);
			sppLayout.setOrientation(LinearLayout.VERTICAL);
			sppLayout.setBackground(sppDr);

			final TextView spp_state = new TextView(context);
			LinearLayout.LayoutParams lp4_0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			spp_state.setTextColor(Color.WHITE);

			spp_state.setId(10002);
			spp_state.setText("连接");
			spp_state.setGravity(Gravity.CENTER);

			ImageView spp_icon = new ImageView(context);
			LinearLayout.LayoutParams lp5_0 = new LinearLayout.LayoutParams(dip2px(context, 60),
					dip2px(context, 40));
			spp_icon.setBackground(inputStream2Drawable(spp));

			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
					&& !MyWindowManager.isHIDSupport) {

				GradientDrawable sc = new GradientDrawable();

				sc.setShape(GradientDrawable.RECTANGLE);
				sc.setColor(Color.parseColor("#C0FF0000"));
				sc.setCornerRadius(20);

				TextView spp_count = new TextView(context);
				LinearLayout.LayoutParams lp3_0_1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp3_0_1.gravity = Gravity.RIGHT | Gravity.TOP;
				lp3_0_1.rightMargin = dip2px(context, 8);
				lp3_0_1.topMargin = dip2px(context, 8);
				lp3_0_1.bottomMargin = dip2px(context, -5);
				spp_count.setTextColor(Color.WHITE);
				spp_count.setText("推荐");
				spp_count.setTextSize(10);
				spp_count.setPadding(15, 3, 15, 3);
				spp_count.setBackground(sc);
				sppLayout.addView(spp_count, lp3_0_1);
			}
			sppLayout.addView(spp_icon, lp5_0);

			sppLayout.addView(spp_state, lp4_0);

			final LinearLayout hideLayout = new LinearLayout(context);
			LinearLayout.LayoutParams lp3_2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			lp3_2.weight = 1;
			hideLayout.setGravity(Gravity.CENTER);
			hideLayout.setClickable(true);
			hideLayout.setOrientation(LinearLayout.VERTICAL);
			hideLayout.setBackground(hideDr);

			TextView hide_state = new TextView(context);
			LinearLayout.LayoutParams lp4_2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			hide_state.setTextColor(Color.WHITE);

			hide_state.setText("隐藏");
			hide_state.setGravity(Gravity.CENTER);

			ImageView hide_icon = new ImageView(context);
			LinearLayout.LayoutParams lp5_2 = new LinearLayout.LayoutParams(dip2px(context, 60),
					dip2px(context, 40));
			hide_icon.setBackground(inputStream2Drawable(hide));

			hideLayout.addView(hide_icon, lp5_2);
			hideLayout.addView(hide_state, lp4_2);

			RelativeLayout settings_layout = new RelativeLayout(context);
			LinearLayout.LayoutParams lp2_0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					dip2px(context, 50));

			ImageButton bt_setting = new ImageButton(context);
			RelativeLayout.LayoutParams lp2_0_1 = new RelativeLayout.LayoutParams(dip2px(context, 16),
					dip2px(context, 16));

			lp2_0_1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp2_0_1.addRule(RelativeLayout.CENTER_VERTICAL);
			lp2_0_1.rightMargin = dip2px(context, 10);
			bt_setting.setBackground(inputStream2Drawable(settings));
			bt_setting.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The big window is removed before the system Bluetooth settings open.
					// FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, or
					// startActivity throws.
					MyWindowManager.removeBigWindow(context);
					Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});

			settings_layout.addView(bt_setting, lp2_0_1);

			final TextView callBack = new TextView(context);
			callBack.setId(10003);
			callBack.setText("请在上方选择手柄连接模式");

			callBack.setTextColor(Color.WHITE);
			callBack.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams lpCallBack = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			lpCallBack.addRule(RelativeLayout.CENTER_IN_PARENT);
			settings_layout.addView(callBack, lpCallBack);
			View v1 = new View(context);
			View v2 = new View(context);
			View v3 = new View(context);

			LinearLayout.LayoutParams lp2_1_1 = new LinearLayout.LayoutParams(dip2px(context, 1),
					LinearLayout.LayoutParams.MATCH_PARENT);
			v1.setBackgroundColor(Color.parseColor("#38D9DED9"));
			v1.setLayoutParams(lp2_1_1);
			LinearLayout.LayoutParams lp2_1_2 = new LinearLayout.LayoutParams(dip2px(context, 1),
					LinearLayout.LayoutParams.MATCH_PARENT);
			v2.setBackgroundColor(Color.parseColor("#38D9DED9"));
			v2.setLayoutParams(lp2_1_2);

			LinearLayout.LayoutParams lp2_1_3 = new LinearLayout.LayoutParams(dip2px(context, 1),
					LinearLayout.LayoutParams.MATCH_PARENT);
			v3.setBackgroundColor(Color.parseColor("#38D9DED9"));
			v3.setLayoutParams(lp2_1_3);

			View v4 = new View(context);

			LinearLayout.LayoutParams lp2_0_2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					dip2px(context, 1));
			v4.setBackgroundColor(Color.parseColor("#38D9DED9"));
			v4.setLayoutParams(lp2_0_2);

			content.addView(ble, lp3_1);
			content.addView(v1);
			content.addView(hidLayout, lp3);
			content.addView(v2);
			content.addView(sppLayout, lp3_0);
			content.addView(v3);
			content.addView(hideLayout, lp3_2);

			addView(content, lp2);

			addView(v4);
			addView(settings_layout, lp2_0);

			hidLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// With Bluetooth off, a tap only calls initBluetooth instead of connecting or
					// disconnecting.
					if (BluetoothInstance.getInstance().isOn()) {
						if (MyWindowManager.isHIDConnnected)
							BluetoothInstance.getInstance().disConnectHID(context);
						else
							BluetoothInstance.getInstance().autoConnectToHID(context);
					} else
						BluetoothInstance.getInstance().initBluetooth();

				}
			});

			sppLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (BluetoothInstance.getInstance().isOn()) {
						if (MyWindowManager.isSPPConnnected)
							BluetoothInstance.getInstance().disConnectSPP(context);
						else
							BluetoothInstance.getInstance().autoConnectToSPP(context);
					} else
						BluetoothInstance.getInstance().initBluetooth();

				}
			});

			ble.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Unlike the HID and SPP tiles, this does not check whether Bluetooth is on.
					if (MyWindowManager.isBLEConnnected)
						BluetoothInstance.getInstance().disConnectBLE(context);
					else
						BluetoothInstance.getInstance().autoConnectToBLE(context);

				}
			});

			hideLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The small window returns only when displayConnectIcon is set; otherwise no
					// window is left.
					MyWindowManager.removeBigWindow(context);
					if (FloatWindowConfig.displayConnectIcon)
						MyWindowManager.createSmallWindow(context);
				}
			});

			new HidConncetUtil(context.getApplicationContext()).getHidConncetList(new HidConncetUtil.GetHidConncetListListener() {

				@Override
				public void getSuccess(ArrayList<BluetoothDevice> arrayList) {

					// Every device whose name passes checkHidDeviceName marks HID connected; with
					// several matches the last name is kept. Nothing here clears the flag, so an
					// empty list leaves an earlier true value.
					for (BluetoothDevice device : arrayList) {
						if (GamesirUtil.checkHidDeviceName(device.getName())) {
							MyWindowManager.isHIDConnnected = true;
							MyWindowManager.conn_dev_name = device.getName();
							refreshConnectionState(callBack, hid_state, spp_state, ble_state);
						}
					}

					// Labels are refreshed again after updateInputDeviceList so they reflect the
					// flags once it returns; this also covers an empty list.
					InputDeviceUtil.updateInputDeviceList(context);
					refreshConnectionState(callBack, hid_state, spp_state, ble_state);
				}
			});

		} catch (Exception e) {
			// Any exception above abandons the rest of the layout, including the click listeners
			// and the HID query; it is only logged.
			e.printStackTrace();
			LogUtil.e(GamesirUtil.LOGTAG, e.toString());
		}
		// Static sizes in pixels taken from l0, set even when building failed above; at density 2
		// they are 720 by 300.
		viewWidth = l0.width;
		viewHeight = l0.height;

		// Each close has its own guard so that a null stream (an earlier open threw) or a failing
		// close does not skip the remaining ones.
		try {
			hid.close();
		} catch (Exception ex) {
		}
		try {
			spp.close();
		} catch (Exception ex) {
		}
		try {
			help.close();
		} catch (Exception ex) {
		}
		try {
			hide.close();
		} catch (Exception ex) {
		}
		try {
			settings.close();
		} catch (Exception ex) {
		}

		// Runs even when building the view failed above.
		BluetoothInstance.getInstance().initBluetooth();

	}

	/**
	 * decodeStream returns null for data it can't decode. The stream is not closed here; the
	 * constructor closes it.
	 */
	public Drawable inputStream2Drawable(InputStream is) {

		return bitmap2Drawable(InputStream2Bitmap(is));
	}

	public Drawable bitmap2Drawable(Bitmap bm) {

		return new BitmapDrawable(bm);
	}

	public Bitmap InputStream2Bitmap(InputStream is) {

		return BitmapFactory.decodeStream(is);
	}

	private void refreshConnectionState(final TextView callBack, final TextView hid_state, final TextView spp_state,
			final TextView ble_state) {
		if (MyWindowManager.isHIDConnnected) {
			hid_state.setText("断开");
		} else {
			hid_state.setText("连接");
		}

		if (MyWindowManager.isSPPConnnected) {
			spp_state.setText("断开");
		} else {
			spp_state.setText("连接");
		}

		if (MyWindowManager.isBLEConnnected) {
			ble_state.setText("断开");
		} else if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			ble_state.setText("不支持GCM");
		} else {
			ble_state.setText("连接");
		}

		// The status line is written in order HID, SPP, BLE, USB, so the last connected mode wins.
		// With none connected it keeps its previous text.
		if (MyWindowManager.isHIDConnnected) {
			callBack.setText(MyWindowManager.conn_dev_name + " HID模式已连接");
		}
		if (MyWindowManager.isSPPConnnected) {
			callBack.setText(MyWindowManager.conn_dev_name + " SPP模式已连接");
		}
		if (MyWindowManager.isBLEConnnected) {
			callBack.setText(MyWindowManager.conn_dev_name + " GCM模式已连接");
		}
		if (MyWindowManager.isUSBConnnected) {
			callBack.setText(MyWindowManager.conn_dev_name + " 已连接");
		}

	}
}
