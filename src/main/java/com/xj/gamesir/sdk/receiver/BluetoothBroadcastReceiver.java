/*
 * Turns system Bluetooth, custom SPP and USB broadcasts into calls on the OnBluetoothListener
 * given at construction, or into overlay updates through MyWindowManager. onReceive reads the
 * action and the optional EXTRA_DEVICE once, then picks one branch by action. Discovery start and
 * finish, found devices, bond changes, ACL links and SPP links go to the listener. USB attach and
 * detach refresh the input device list and then the connection log and icon. Any exception thrown
 * inside onReceive is caught and printed, so a failing callback does not propagate out of the
 * receiver.
 */
package com.xj.gamesir.sdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.xj.gamesir.sdk.bluetooth.Constants;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    /**
     * Only the discovery-started, found and discovery-finished branches test this for null before
     * calling it.
     */
    public OnBluetoothListener onBluetoothListener;

    public BluetoothBroadcastReceiver(OnBluetoothListener onBluetoothListener) {
        this.onBluetoothListener = onBluetoothListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Null for actions that carry no device, such as the adapter and discovery actions;
            // each device branch checks it before use.
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // adapter on/off changes are not handled here
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
                    .equals(action)) {
                if (onBluetoothListener != null) {
                    onBluetoothListener.onSearchStart();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (device != null && onBluetoothListener != null) {
                    onBluetoothListener.onDeviceFound(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                if (onBluetoothListener != null) {
                    onBluetoothListener.onSearchOver();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
                    .equals(action)) {
                // Both extras default to BOND_NONE when the intent lacks them.
                int bondState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int prebondState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);

                LogUtil.d(GamesirUtil.LOGTAG, "BluetoothReceiver Receiver ACTION_BOND " + prebondState +" --> " + bondState);
                // Bond changes for devices with no reported name are logged above but produce no
                // callback.
                if(device == null || device.getName() == null)
                    return;
                // Only three transitions reach the listener: BONDING to BONDED is success, BONDING
                // to NONE is failure, and BONDED to NONE is unbonding; others, such as NONE to
                // BONDING, are only logged.
                if (bondState == BluetoothDevice.BOND_BONDED && prebondState == BluetoothDevice.BOND_BONDING) {
                    onBluetoothListener.onBondedSuccess(device);
                } else if (bondState == BluetoothDevice.BOND_NONE && prebondState == BluetoothDevice.BOND_BONDING) {
                    onBluetoothListener.onBondedFaild(device);
                } else if (bondState == BluetoothDevice.BOND_NONE && prebondState == BluetoothDevice.BOND_BONDED) {
                    onBluetoothListener.onUnBonded(device);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // ACL link changes are reported to the listener as HID connections and
                // disconnections.
                if (device != null)
                    onBluetoothListener.onHidConnected(device);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (device != null)
                    onBluetoothListener.onHidDisConnected(device);
            } else if (Constants.ACTION_SPP_CONNECTED.equals(action)) {
                LogUtil.d(GamesirUtil.LOGTAG, "BluetoothReceiver Receiver ACTION_SPP_CONNECTED");
                if (device != null)
                    onBluetoothListener.onSPPConnected(device);
            } else if (Constants.ACTION_SPP_DISCONNECTED.equals(action)) {
                LogUtil.d(GamesirUtil.LOGTAG, "BluetoothReceiver Receiver ACTION_SPP_DISCONNECTED");
                if (device != null)
                    onBluetoothListener.onSPPDisConnected(device);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // USB attach and detach both refresh the input device list before the log line,
                // which is built from the last stored conn_dev_name plus a connected or
                // disconnected suffix.
                InputDeviceUtil.updateInputDeviceList(context);
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name+" 已连接");
                MyWindowManager.updateConnIcon();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                InputDeviceUtil.updateInputDeviceList(context);
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name+" 断开连接");
                MyWindowManager.updateConnIcon();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
