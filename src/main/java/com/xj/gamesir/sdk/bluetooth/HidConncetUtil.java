/*
 * Drives HID connect, disconnect and connected-device queries through the system's HID host
 * profile proxy. Each of these calls wraps its work in a Runnable and hands it to withProxy.
 * withProxy runs the Runnable at once when the proxy is held; otherwise it queues it and asks the
 * adapter for the proxy once. The service listener then stores the proxy and drains the queue.
 * Pairing goes straight to the device and does not wait for the proxy.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * HID 配对连接控制器：通过系统的 HID Host 协议代理(BluetoothProfile.HID_HOST)连接、断开手柄，并获取已连接的 HID 设备。
 * 代理是异步拿到的，拿到之前提出的请求在拿到之后执行。
 */
public class HidConncetUtil {

    public interface GetHidConncetListListener {
        void getSuccess(ArrayList<BluetoothDevice> list);
    }

    private Context context;
    private BluetoothProfile proxy;
    /**
     * True once a getProfileProxy request has been accepted, so later queued calls do not ask
     * again; it is reset when the service disconnects.
     */
    private boolean proxyRequested = false;
    // 代理到达前的请求
    private List<Runnable> pendingRequests = new ArrayList<Runnable>();

    public HidConncetUtil(Context context) {
        this.context = context;
    }

    /**
     * 配对
     */
    public void pair(BluetoothDevice device) {
        LogUtil.d(GamesirUtil.LOGTAG, "HidConncetUtil pair " + device.getAddress());
        // Only starts bonding; the result arrives later through the system's bond-state
        // broadcasts.
        device.createBond();
    }

    /**
     * 连接HID设备
     */
    public void connect(final BluetoothDevice device) {
        withProxy(new Runnable() {
            @Override
            public void run() {
                invokeHidden("connect", device);
            }
        });
    }

    /**
     * 断开HID设备
     */
    public void disconnect(final BluetoothDevice device) {
        withProxy(new Runnable() {
            @Override
            public void run() {
                invokeHidden("disconnect", device);
            }
        });
    }

    /**
     * 获取已连接的HID设备
     */
    public void getHidConncetList(final GetHidConncetListListener listener) {
        withProxy(new Runnable() {
            @Override
            public void run() {
                // Copies the proxy's connected list into a new ArrayList before handing it to the
                // listener.
                listener.getSuccess(new ArrayList<BluetoothDevice>(proxy.getConnectedDevices()));
            }
        });
    }

    private void invokeHidden(String name, BluetoothDevice device) {
        try {
            // Looks up a public method by name that takes one BluetoothDevice on the proxy's
            // runtime class. Any lookup or invoke failure is logged and swallowed, so the caller
            // never learns that it failed.
            Method method = proxy.getClass().getMethod(name, BluetoothDevice.class);
            method.setAccessible(true);
            LogUtil.d(GamesirUtil.LOGTAG, "HidConncetUtil " + name + " " + device.getAddress() + " = " + method.invoke(proxy, device));
        } catch (Exception e) {
            LogUtil.e(GamesirUtil.LOGTAG, "HidConncetUtil " + name + " error " + e.toString());
        }
    }

    /**
     * Runs under the instance lock, so when the proxy is already present the request also runs
     * while that lock is held.
     */
    private synchronized void withProxy(Runnable request) {
        if (proxy != null) {
            request.run();
            return;
        }
        pendingRequests.add(request);
        if (proxyRequested) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the request stays queued and proxyRequested stays false, so the next
        // call tries again.
        if (adapter == null) {
            LogUtil.e(GamesirUtil.LOGTAG, "HidConncetUtil no BluetoothAdapter");
            return;
        }
        // getProfileProxy returns false when it cannot start, which likewise leaves proxyRequested
        // false so a later call retries.
        proxyRequested = adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                // The queue is swapped out under the lock but run outside it; requests arriving
                // after the swap see the proxy and run directly.
                List<Runnable> requests;
                synchronized (HidConncetUtil.this) {
                    proxy = bluetoothProfile;
                    requests = pendingRequests;
                    pendingRequests = new ArrayList<Runnable>();
                }
                for (Runnable r : requests) {
                    r.run();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                synchronized (HidConncetUtil.this) {
                    // Clearing both fields lets the next request ask for a new proxy; nothing is
                    // run again for requests that already ran.
                    proxy = null;
                    proxyRequested = false;
                }
            }
        }, BluetoothProfile.HID_HOST);
    }
}
