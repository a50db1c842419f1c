/*
 * Builds a floating control panel entirely in code, with no layout XML. The top row holds four
 * equal-width tiles (GCM, HID, SPP and hide) separated by thin dividers, followed by a horizontal
 * rule and a bottom strip with a status line and a settings button. Icons are opened from asset
 * PNGs, decoded through inputStream2Drawable, and the streams are closed once building ends. Tile
 * clicks start or stop connections through BluetoothInstance, choosing the action from static
 * connection flags in MyWindowManager. When the HID connection list arrives,
 * refreshConnectionState rewrites the tile labels and the status text from those same flags.
 */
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

public class FloatWindowBigView extends LinearLayout {
	/**
	 * 记录大悬浮窗的宽度
	 */
	public static int viewWidth;

	/**
	 * 记录大悬浮窗的高度
	 */
	public static int viewHeight;
	/**
	 * Taken from the context in the constructor and used only there, to open the five icon images.
	 */
	private AssetManager assetManager;

	/**
	 * Scales dp by the display density and rounds by adding 0.5 before the int cast. For example,
	 * 150 dp at density 2.75 gives 412.5 + 0.5 = 413 px, and 360 dp at density 1.5 gives 540.5,
	 * stored as 540.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * All view building happens inside one try block. Any exception there, such as a missing
	 * asset, is logged and leaves the panel partly built, but the sizing, the stream closing and
	 * the initBluetooth call after the block still run.
	 */
	public FloatWindowBigView(final Context context) {
		super(context);
		assetManager = context.getAssets();
		this.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams windowParams = new LinearLayout.LayoutParams(dip2px(context, 360),
				dip2px(context, 150));
		// Declared outside the try so the close calls after it can reach them. Any stream that was
		// not opened stays null.
		InputStream hid = null, spp = null, help = null, hide = null, settings = null;

		try {
			// Opened in this order. If one open throws, the streams after it stay null and control
			// jumps straight to the catch.
			hid = assetManager.open("gamesir_conn_hid.png");
			spp = assetManager.open("gamesir_conn_spp.png");
			help = assetManager.open("gamesir_conn_help.png");
			hide = assetManager.open("gamesir_conn_hide.png");
			settings = assetManager.open("gamesir_bluetoothsetting.png");

			setLayoutParams(windowParams);
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.RECTANGLE);
			drawable.setColor(Color.parseColor("#C0211b1a"));
			drawable.setCornerRadius(20);
			drawable.setStroke(dip2px(context, 1), Color.parseColor("#FFEBEBEB"));
			setBackground(drawable);

			LinearLayout content = new LinearLayout(context);
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					dip2px(context, 100));

			content.setOrientation(LinearLayout.HORIZONTAL);
			content.setGravity(Gravity.CENTER);

			GradientDrawable bleDrawable = new GradientDrawable();
			bleDrawable.setShape(GradientDrawable.RECTANGLE);
			// Radii come in pairs per corner: top-left, top-right, bottom-right, bottom-left. Here
			// only the top-left corner is rounded, to fit the leftmost tile; the hide drawable
			// below rounds only the top-right.
			bleDrawable.setCornerRadii(new float[] { 20, 20, 0, 0, 0, 0, 0, 0 });
			bleDrawable.setColor(Color.parseColor("#FFFD8900"));

			GradientDrawable middleDrawable = new GradientDrawable();
			middleDrawable.setShape(GradientDrawable.RECTANGLE);
			middleDrawable.setColor(Color.parseColor("#FFFD8900"));

			GradientDrawable hideDrawable = new GradientDrawable();
			hideDrawable.setShape(GradientDrawable.RECTANGLE);
			hideDrawable.setCornerRadii(new float[] { 0, 0, 20, 20, 0, 0, 0, 0 });
			hideDrawable.setColor(Color.parseColor("#FFFD8900"));

			// Each state list has entries only for pressed, focused and selected, with no default
			// item. In the normal state nothing is drawn, so the panel background shows through.
			StateListDrawable bleDr = new StateListDrawable();
			bleDr.addState(View.PRESSED_STATE_SET, bleDrawable);
			bleDr.addState(View.FOCUSED_STATE_SET, bleDrawable);
			bleDr.addState(View.SELECTED_STATE_SET, bleDrawable);

			// The HID and SPP lists share the single middleDrawable instance.
			StateListDrawable hidDr = new StateListDrawable();
			hidDr.addState(View.PRESSED_STATE_SET, middleDrawable);
			hidDr.addState(View.FOCUSED_STATE_SET, middleDrawable);
			hidDr.addState(View.SELECTED_STATE_SET, middleDrawable);

			StateListDrawable sppDr = new StateListDrawable();
			sppDr.addState(View.PRESSED_STATE_SET, middleDrawable);
			sppDr.addState(View.FOCUSED_STATE_SET, middleDrawable);
			sppDr.addState(View.SELECTED_STATE_SET, middleDrawable);

			StateListDrawable hideDr = new StateListDrawable();
			hideDr.addState(View.PRESSED_STATE_SET, hideDrawable);
			hideDr.addState(View.FOCUSED_STATE_SET, hideDrawable);
			hideDr.addState(View.SELECTED_STATE_SET, hideDrawable);

			final LinearLayout ble = new LinearLayout(context);
			// Width 0 with weight 1 gives all four tiles equal shares of the row width left after
			// the fixed 1 dp dividers.
			LinearLayout.LayoutParams bleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			bleParams.weight = 1;
			ble.setGravity(Gravity.CENTER);
			ble.setClickable(true);
			ble.setOrientation(LinearLayout.VERTICAL);
			ble.setBackground(bleDr);

			// Final so the HID list callback below can hand it to refreshConnectionState.
			final TextView ble_state = new TextView(context);
			LinearLayout.LayoutParams bleStateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ble_state.setTextColor(Color.WHITE);

			// The label views whose text changes get fixed ids. This class itself reaches them
			// through these final locals, not by id.
			ble_state.setId(10004);
			ble_state.setText("连接");
			ble_state.setGravity(Gravity.CENTER);

			ImageView ble_icon = new ImageView(context);
			LinearLayout.LayoutParams bleIconParams = new LinearLayout.LayoutParams(dip2px(context, 60),
					dip2px(context, 40));

			// The GCM tile shows the image read from gamesir_conn_help.png.
			ble_icon.setBackground(inputStream2Drawable(help));

			// Without Bluetooth LE, the tile is disabled, so taps do not fire its click listener,
			// and its label reads 不支持GCM. With LE, a 推荐 badge is added first, and the gravity
			// changes to top-centred so the badge sits above the icon.
			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				ble.setEnabled(false);
				ble.setGravity(Gravity.CENTER);
				ble_state.setText("不支持GCM");
			} else {
				GradientDrawable bleBadgeDrawable = new GradientDrawable();

				bleBadgeDrawable.setShape(GradientDrawable.RECTANGLE);
				bleBadgeDrawable.setColor(Color.parseColor("#C0FF0000"));
				bleBadgeDrawable.setCornerRadius(20);
				TextView ble_badge = new TextView(context);
				LinearLayout.LayoutParams bleBadgeParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Right alignment puts the badge at the tile's right edge. The negative bottom
				// margin pulls the icon up beneath it. At density 2, dip2px(-5) is (int)(-9.5) =
				// -9, because the cast truncates toward zero.
				bleBadgeParams.gravity = Gravity.RIGHT | Gravity.TOP;
				bleBadgeParams.rightMargin = dip2px(context, 8);
				bleBadgeParams.topMargin = dip2px(context, 8);
				bleBadgeParams.bottomMargin = dip2px(context, -5);
				ble_badge.setTextColor(Color.WHITE);
				ble_badge.setText("推荐");
				ble_badge.setTextSize(10);
				// The padding is in raw pixels, unlike the margins, which go through dip2px; the
				// text size of 10 is in sp.
				ble_badge.setPadding(15, 3, 15, 3);
				ble_badge.setBackground(bleBadgeDrawable);
				ble.setGravity(Gravity.CENTER_HORIZONTAL);
				ble.addView(ble_badge, bleBadgeParams);
			}
			ble.addView(ble_icon, bleIconParams);
			ble.addView(ble_state, bleStateParams);

			final LinearLayout hidLayout = new LinearLayout(context);
			LinearLayout.LayoutParams hidParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			hidParams.weight = 1;
			// Content starts at the top only when this tile gets its badge, so this test must
			// match the badge test below. The three badge tests never overlap, so at most one tile
			// shows 推荐. For example, with no LE, HID support present and HID not recommended, no
			// tile gets a badge.
			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
					&& FloatWindowConfig.getRecommendHID() && MyWindowManager.isHIDSupport)
				hidLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			else
				hidLayout.setGravity(Gravity.CENTER);

			hidLayout.setClickable(true);
			hidLayout.setOrientation(LinearLayout.VERTICAL);
			hidLayout.setBackground(hidDr);

			final TextView hid_state = new TextView(context);
			LinearLayout.LayoutParams hidStateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			hid_state.setTextColor(Color.WHITE);

			hid_state.setId(10001);
			hid_state.setText("连接");
			hid_state.setGravity(Gravity.CENTER);

			ImageView hid_icon = new ImageView(context);
			LinearLayout.LayoutParams hidIconParams = new LinearLayout.LayoutParams(dip2px(context, 60),
					dip2px(context, 40));

			hid_icon.setBackground(inputStream2Drawable(hid));

			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
					&& FloatWindowConfig.getRecommendHID() && MyWindowManager.isHIDSupport) {
				GradientDrawable hidBadgeDrawable = new GradientDrawable();

				hidBadgeDrawable.setShape(GradientDrawable.RECTANGLE);
				hidBadgeDrawable.setColor(Color.parseColor("#C0FF0000"));
				hidBadgeDrawable.setCornerRadius(20);
				TextView hid_badge = new TextView(context);
				LinearLayout.LayoutParams hidBadgeParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				hidBadgeParams.gravity = Gravity.RIGHT | Gravity.TOP;
				hidBadgeParams.rightMargin = dip2px(context, 8);
				hidBadgeParams.topMargin = dip2px(context, 8);
				hidBadgeParams.bottomMargin = dip2px(context, -5);
				hid_badge.setTextColor(Color.WHITE);
				hid_badge.setText("推荐");
				hid_badge.setTextSize(10);
				hid_badge.setPadding(15, 3, 15, 3);
				hid_badge.setBackground(hidBadgeDrawable);

				hidLayout.addView(hid_badge, hidBadgeParams);

			} 
			hidLayout.addView(hid_icon, hidIconParams);
			hidLayout.addView(hid_state, hidStateParams);

			final LinearLayout sppLayout = new LinearLayout(context);
			LinearLayout.LayoutParams sppParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			sppParams.weight = 1;

			// Same pairing as for HID: this gravity condition matches the SPP badge test below. It
			// applies only when the device has neither LE nor HID support.
			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
					&& !MyWindowManager.isHIDSupport)
				sppLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			else
				sppLayout.setGravity(Gravity.CENTER);

			sppLayout.setClickable(true);
			sppLayout.setOrientation(LinearLayout.VERTICAL);
			sppLayout.setBackground(sppDr);

			final TextView spp_state = new TextView(context);
			LinearLayout.LayoutParams sppStateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			spp_state.setTextColor(Color.WHITE);

			spp_state.setId(10002);
			spp_state.setText("连接");
			spp_state.setGravity(Gravity.CENTER);

			ImageView spp_icon = new ImageView(context);
			LinearLayout.LayoutParams sppIconParams = new LinearLayout.LayoutParams(dip2px(context, 60),
					dip2px(context, 40));
			spp_icon.setBackground(inputStream2Drawable(spp));

			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
					&& !MyWindowManager.isHIDSupport) {

				GradientDrawable sppBadgeDrawable = new GradientDrawable();

				sppBadgeDrawable.setShape(GradientDrawable.RECTANGLE);
				sppBadgeDrawable.setColor(Color.parseColor("#C0FF0000"));
				sppBadgeDrawable.setCornerRadius(20);

				TextView spp_badge = new TextView(context);
				LinearLayout.LayoutParams sppBadgeParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				sppBadgeParams.gravity = Gravity.RIGHT | Gravity.TOP;
				sppBadgeParams.rightMargin = dip2px(context, 8);
				sppBadgeParams.topMargin = dip2px(context, 8);
				sppBadgeParams.bottomMargin = dip2px(context, -5);
				spp_badge.setTextColor(Color.WHITE);
				spp_badge.setText("推荐");
				spp_badge.setTextSize(10);
				spp_badge.setPadding(15, 3, 15, 3);
				spp_badge.setBackground(sppBadgeDrawable);
				sppLayout.addView(spp_badge, sppBadgeParams);
			}
			sppLayout.addView(spp_icon, sppIconParams);

			sppLayout.addView(spp_state, sppStateParams);

			final LinearLayout hideLayout = new LinearLayout(context);
			LinearLayout.LayoutParams hideParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			hideParams.weight = 1;
			hideLayout.setGravity(Gravity.CENTER);
			hideLayout.setClickable(true);
			hideLayout.setOrientation(LinearLayout.VERTICAL);
			hideLayout.setBackground(hideDr);

			// Not final, because its text never changes after construction.
			TextView hide_state = new TextView(context);
			LinearLayout.LayoutParams hideStateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			hide_state.setTextColor(Color.WHITE);

			hide_state.setText("隐藏");
			hide_state.setGravity(Gravity.CENTER);

			ImageView hide_icon = new ImageView(context);
			LinearLayout.LayoutParams hideIconParams = new LinearLayout.LayoutParams(dip2px(context, 60),
					dip2px(context, 40));
			hide_icon.setBackground(inputStream2Drawable(hide));

			hideLayout.addView(hide_icon, hideIconParams);
			hideLayout.addView(hide_state, hideStateParams);

			// Bottom strip, 50 dp tall. The 16 dp settings button is pinned to the right with a 10
			// dp margin, and the status text fills the strip and is centred.
			RelativeLayout settings_layout = new RelativeLayout(context);
			LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					dip2px(context, 50));

			ImageButton bt_setting = new ImageButton(context);
			RelativeLayout.LayoutParams settingButtonParams = new RelativeLayout.LayoutParams(dip2px(context, 16),
					dip2px(context, 16));

			settingButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			settingButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
			settingButtonParams.rightMargin = dip2px(context, 10);
			bt_setting.setBackground(inputStream2Drawable(settings));
			// Closes the big window before opening the system Bluetooth settings.
			// FLAG_ACTIVITY_NEW_TASK is needed for startActivity when the context is not an
			// Activity.
			bt_setting.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					MyWindowManager.removeBigWindow(context);
					Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});

			settings_layout.addView(bt_setting, settingButtonParams);

			final TextView statusText = new TextView(context);
			statusText.setId(10003);
			// Initial prompt asking the user to pick a controller connection mode above. It stays
			// until refreshConnectionState finds a connected flag.
			statusText.setText("请在上方选择手柄连接模式");

			statusText.setTextColor(Color.WHITE);
			statusText.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			statusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			settings_layout.addView(statusText, statusParams);
			// Each divider is 1 dp wide and fills the row height.
			View bleHidDivider = new View(context);
			View hidSppDivider = new View(context);
			View sppHideDivider = new View(context);

			LinearLayout.LayoutParams bleHidDividerParams = new LinearLayout.LayoutParams(dip2px(context, 1),
					LinearLayout.LayoutParams.MATCH_PARENT);
			bleHidDivider.setBackgroundColor(Color.parseColor("#38D9DED9"));
			bleHidDivider.setLayoutParams(bleHidDividerParams);
			LinearLayout.LayoutParams hidSppDividerParams = new LinearLayout.LayoutParams(dip2px(context, 1),
					LinearLayout.LayoutParams.MATCH_PARENT);
			hidSppDivider.setBackgroundColor(Color.parseColor("#38D9DED9"));
			hidSppDivider.setLayoutParams(hidSppDividerParams);

			LinearLayout.LayoutParams sppHideDividerParams = new LinearLayout.LayoutParams(dip2px(context, 1),
					LinearLayout.LayoutParams.MATCH_PARENT);
			sppHideDivider.setBackgroundColor(Color.parseColor("#38D9DED9"));
			sppHideDivider.setLayoutParams(sppHideDividerParams);

			View rule = new View(context);

			LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					dip2px(context, 1));
			rule.setBackgroundColor(Color.parseColor("#38D9DED9"));
			rule.setLayoutParams(ruleParams);

			// Children are added left to right: GCM, HID, SPP, hide. This puts the top-left and
			// top-right rounded drawables on the two outer tiles.
			content.addView(ble, bleParams);
			content.addView(bleHidDivider);
			content.addView(hidLayout, hidParams);
			content.addView(hidSppDivider);
			content.addView(sppLayout, sppParams);
			content.addView(sppHideDivider);
			content.addView(hideLayout, hideParams);

			addView(content, contentParams);

			addView(rule);
			addView(settings_layout, settingsParams);

			// With Bluetooth off, a tap only calls initBluetooth. With it on,
			// MyWindowManager.isHIDConnnected chooses between disconnecting and auto-connecting.
			// Labels in this view change only inside the HID list callback below, not here.
			hidLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (BluetoothInstance.getInstance().isOn()) {
						if (MyWindowManager.isHIDConnnected)
							BluetoothInstance.getInstance().disConnectHID(context);
						else
							BluetoothInstance.getInstance().autoConnectToHID(context);
					} else
						BluetoothInstance.getInstance().initBluetooth();

				}
			});

			// Same pattern as HID, keyed on MyWindowManager.isSPPConnnected.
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

			// Unlike HID and SPP, this does not check whether Bluetooth is on; it picks disconnect
			// or auto-connect from isBLEConnnected alone.
			ble.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (MyWindowManager.isBLEConnnected)
						BluetoothInstance.getInstance().disConnectBLE(context);
					else
						BluetoothInstance.getInstance().autoConnectToBLE(context);

				}
			});

			// Always closes the big window, but opens the small one only when displayConnectIcon
			// is set; otherwise no floating window remains.
			hideLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MyWindowManager.removeBigWindow(context);
					if (FloatWindowConfig.displayConnectIcon)
						MyWindowManager.createSmallWindow(context);
				}
			});

			// For each device whose name passes checkHidDeviceName, the listener sets the HID flag
			// and stores the device name. With two matching devices, the second one's name wins.
			// It only ever sets the flag and never clears it. Afterwards it updates the input
			// device list and refreshes the labels once more, which also happens when nothing
			// matched.
			new HidConncetUtil(context.getApplicationContext()).getHidConncetList(new HidConncetUtil.GetHidConncetListListener() {

				@Override
				public void getSuccess(ArrayList<BluetoothDevice> arrayList) {

					for (BluetoothDevice device : arrayList) {
						if (GamesirUtil.checkHidDeviceName(device.getName())) {
							MyWindowManager.isHIDConnnected = true;
							MyWindowManager.conn_dev_name = device.getName();
							refreshConnectionState(statusText, hid_state, spp_state, ble_state);
						}
					}

					InputDeviceUtil.updateInputDeviceList(context);
					refreshConnectionState(statusText, hid_state, spp_state, ble_state);
				}
			});

		} catch (Exception e) {
			// The stack trace is always printed, while the LogUtil line appears only when its
			// debug switch is on.
			e.printStackTrace();
			LogUtil.e(GamesirUtil.LOGTAG, e.toString());
		}
		// Static sizes in pixels taken from windowParams, set even when building failed above; at
		// density 2 they are 720 by 300.
		viewWidth = windowParams.width;
		viewHeight = windowParams.height;

		// Each stream is closed in its own try, so one failure does not skip the others. A stream
		// left null throws on close, and the empty catch absorbs it.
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

		// Called on every construction, whether or not the build above succeeded.
		BluetoothInstance.getInstance().initBluetooth();

	}

	/**
	 * Decodes the stream into a Bitmap and wraps it in a drawable. The stream is read here but
	 * closed later by the constructor.
	 */
	public Drawable inputStream2Drawable(InputStream is) {

		return bitmap2Drawable(InputStream2Bitmap(is));
	}

	public Drawable bitmap2Drawable(Bitmap bm) {

		// This constructor takes no Resources, so the bitmap is not scaled by screen density. The
		// drawn size comes from the 60 by 40 dp bounds of the view it backs.
		return new BitmapDrawable(bm);
	}

	public Bitmap InputStream2Bitmap(InputStream is) {

		return BitmapFactory.decodeStream(is);
	}

	/**
	 * Sets each tile label from the static flags: 断开 when connected and 连接 otherwise, with 不支持GCM
	 * for the GCM tile on devices without LE. The status line is then set by four separate ifs, so
	 * the last true flag wins, in the order USB over GCM over SPP over HID. For example, HID and
	 * USB both connected shows conn_dev_name followed by " 已连接". If no flag is set, the status
	 * text is left unchanged.
	 */
	private void refreshConnectionState(final TextView statusText, final TextView hid_state, final TextView spp_state,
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

		if (MyWindowManager.isHIDConnnected) {
			statusText.setText(MyWindowManager.conn_dev_name + " HID模式已连接");
		}
		if (MyWindowManager.isSPPConnnected) {
			statusText.setText(MyWindowManager.conn_dev_name + " SPP模式已连接");
		}
		if (MyWindowManager.isBLEConnnected) {
			statusText.setText(MyWindowManager.conn_dev_name + " GCM模式已连接");
		}
		if (MyWindowManager.isUSBConnnected) {
			statusText.setText(MyWindowManager.conn_dev_name + " 已连接");
		}

	}
}
