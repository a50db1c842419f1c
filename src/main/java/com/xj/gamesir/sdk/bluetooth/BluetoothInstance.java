/*
 * Manages the phone's Bluetooth adapter as a single shared instance and starts three kinds of
 * controller connection: classic SPP through a started service, HID through a helper, and BLE
 * through a timed LE scan. The BLE path needs autoConnectToBLE to store the context first, because
 * the scan callback binds BluetoothBLeService through that stored context. The callback writes the
 * matched address into deviceAddress, and the service connection later reads it. The SPP and HID
 * auto-connect paths walk the bonded devices and force a fresh discovery as a fallback. The static
 * adapter, the connected-MAC map and the last SPP connector are shared by every caller of
 * getInstance.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 蓝牙管理类
 *
 */
public class BluetoothInstance {

    /**
     * Result codes of discoverInternal, which reach callers through startDiscovery and
     * forceDiscovery.
     */
    public static final int DISCOVERY_ADAPTER_NULL = 0;
    public static final int DISCOVERY_ALREADY_ONGOING = 1;
    public static final int DISCOVERY_STARTED = 2;
    public static final int DISCOVERY_RESTARTED = 3;

    /**
     * Set of connected MAC addresses; the value "1" only marks presence, so isConnected tests for
     * a non-null lookup. putDeviceToConnectedDevice fills it and removeDeviceFromConnectedDevice
     * clears it.
     */
    private HashMap<String, String> connectedDevices = new HashMap<String, String>();

    private FoundDevice foundDevice;

    /**
     * Looked up once when the class loads and null on hardware without an adapter;
     * doesBluetoothExist repeats the lookup, and isOn and discoverInternal test it for null.
     */
    private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private boolean scanning;
    private static final long SCAN_TIMEOUT = 10000;
    /**
     * Address of the latest LE scan match, written by the scan callback before it binds and read
     * by onServiceConnected so that the newly bound service connects to it.
     */
    private String deviceAddress;
    private boolean serviceConnected = false;
    /**
     * Written by autoConnectToBLE and disConnectBLE; the scan callback binds through this field,
     * not through the scanLeDevice parameter.
     */
    private Context context;
    private BluetoothBLeService bleService;
    /**
     * The callback of the running LE scan, which a later scanLeDevice(false) stops.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;


    /**
     * Receives the bound BLE service, initializes it and connects to deviceAddress. If initialize
     * fails it returns before connect, so serviceConnected stays false, but bleService keeps the
     * reference and later scan matches call connect on it directly.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE  --- onServiceConnected");

            bleService = ((BluetoothBLeService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                LogUtil.e(GamesirUtil.LOGTAG, "autoConnectToBLE  --- initialize failed");
                return;
            }
            // Automatically connects to the device upon successful start-up
            // initialization.
            bleService.connect(deviceAddress);
            // Set only after both initialize and connect have been called.
            serviceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With bleService null again, the next scan match binds the service anew instead of
            // calling connect.
            bleService = null;
            serviceConnected = false;
        }
    };

    /**
     * Starts false and is read only on the graceful path of disableBluetoothInternal.
     */
    private boolean enableOnDisable = false;

    /**
     * Read only in the private constructor, so it must be set before the first getInstance call to
     * take effect.
     */
    public static boolean forceOpenBluetooth = false;

    /**
     * Set true by autoConnectToSPP and false by autoConnectToHID, so it reflects the auto-connect
     * path that ran last.
     */
    private boolean connSpp = false;

    public boolean isConnSPP() {
        return connSpp;
    }

    public void setConnSPP(boolean connSpp) {
        this.connSpp = connSpp;
    }

    private static BluetoothInstance instance;

    private GamesirBTConnector btConnector;

    /**
     * Creates the instance on the first call, which may turn Bluetooth on when forceOpenBluetooth
     * is set; every later call returns that same object.
     */
    public static BluetoothInstance getInstance() {
        if (instance == null) {
            instance = new BluetoothInstance();
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * True when the adapter is already on; otherwise it returns initBluetooth's result for the
     * enable request.
     */
    private boolean ensureBluetoothOn() {
        if (!isOn()) {
            return initBluetooth();
        }
        return true;
    }

    private BluetoothInstance() {
        if (forceOpenBluetooth)
            ensureBluetoothOn();
    }

    public String getDeviceName() {
        return adapter.getName();
    }

    public void setDeviceName(String name) {
        adapter.setName(name);
    }

    public String getDeviceAddress() {
        return adapter.getAddress();
    }

    public boolean isOn() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    /**
     * Retries getDefaultAdapter when the static field is null, and returns whether an adapter is
     * now present.
     */
    public boolean doesBluetoothExist() {
        if (adapter == null)
            adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            return true;
        else
            return false;
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }

    public BluetoothDevice getDeviceByMAC(String lastConnectMac) {
        return adapter.getRemoteDevice(lastConnectMac);
    }

    /**
     * False with no adapter, true if it is already enabled; otherwise it returns
     * BluetoothAdapter.enable(), whose true only means that turning on has begun.
     */
    public boolean initBluetooth() {
        if (!doesBluetoothExist())
            return false;
        if (!adapter.isEnabled()) {
            return adapter.enable();
        } else {
            return true;
        }
    }

    /**
     * 连SPP
     */
    public void connectToSpp(Context ctx, FoundDevice device) {
        LogUtil.d(GamesirUtil.LOGTAG, "BluetoothInstance -->connectToSpp() id = " + Thread.currentThread().getId());
        // The connector is stored on the singleton before execute, so that forceDiscovery can
        // later call stopRetryConnect on it.
        GamesirBTConnector btConnector = new GamesirBTConnector(device, Constants.SPP_UUID, ctx);
        getInstance().setBTConnector(btConnector);
        btConnector.execute();
    }


    /**
     * Fetches the connected HID list through a callback and disconnects only those devices whose
     * name passes checkHidDeviceName; others stay connected.
     */
    public void disConnectHID(final Context context) {
        final HidConncetUtil hidUtil = new HidConncetUtil(context.getApplicationContext());
        hidUtil.getHidConncetList(new HidConncetUtil.GetHidConncetListListener() {
            @Override
            public void getSuccess(ArrayList<BluetoothDevice> list) {
                for (BluetoothDevice bluetoothDevice : list) {
                    if (GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())) {
                        hidUtil.disconnect(bluetoothDevice);
                    }
                }
            }
        });
    }

    /**
     * 连HID
     */
    public void connectToHid(final Context context, FoundDevice device) {
        // The helper receives the application context rather than the caller's context.
        final HidConncetUtil hidUtil = new HidConncetUtil(context.getApplicationContext());
        hidUtil.connect(device.getBluetoothDevice());
    }

    /**
     * 连接SPP,从已配对的设备里搜
     */
    public void autoConnectToSPP(Context context) {
        // Set before any attempt, so isConnSPP reports SPP even when the search ends in discovery.
        setConnSPP(true);
        LogUtil.d(GamesirUtil.LOGTAG, "1--> connectToSPPFromPairedDevices");
        //找已配对的设备
        boolean connected = false;
        Set<BluetoothDevice> pairedDevices = getBondedDevices();

        if (pairedDevices.size() > 0) {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size() = " + pairedDevices.size());
            for (BluetoothDevice device : pairedDevices) {
                if (GamesirUtil.checkHidDeviceName(device.getName())) {
                    final FoundDevice foundDevice = new FoundDevice(device.getName(), device);
                    final String mac = device.getAddress();
                    // MACs already recorded as connected are skipped; each other matching bonded
                    // device gets its own service start.
                    if (!isConnected(mac)) {
                        LogUtil.d(GamesirUtil.LOGTAG, "2--> connectToSPPFromPairedDevices--> startServiceConnectToSPP");
                        startServiceConnectToSPP(context, foundDevice);
                        connected = true;
                    } else {
                        LogUtil.e(GamesirUtil.LOGTAG, device.getAddress() + "  has connected");
                    }
                }
            }
            if (!connected) {
                forceDiscovery();
            }
        } else {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size()< =0----forceDiscovery");
            forceDiscovery();
        }
    }

    @SuppressLint("NewApi")
    public void scanLeDevice(final Context context, final boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogUtil.e(GamesirUtil.LOGTAG, "对于少部分手机，为了能找到手柄，要打开位置信息服务");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Only a result with a non-empty address and name, whose lowercased name contains the
            // marker text, is acted on: the scan stops, the address is recorded, and the code
            // either binds the service or connects directly.
            final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @SuppressLint("NewApi")
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

                    LogUtil.d(GamesirUtil.LOGTAG, "find device " + device.getName() + " " + device.getAddress().toString());
                    if (!TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getName())) {
                        if (device.getName().toLowerCase().contains("gamesir")) {
                            // Stopping inside the callback lets only the first match trigger a
                            // connect; the timer later calls stopLeScan on the same callback
                            // anyway.
                            adapter.stopLeScan(this);
                            deviceAddress = device.getAddress();
                            // A null bleService means the service is not bound yet; binding leads
                            // to onServiceConnected, which connects to deviceAddress.
                            if (bleService == null) {
                                Intent gattServiceIntent = new Intent(BluetoothInstance.this.context,
                                        BluetoothBLeService.class);
                                BluetoothInstance.this.context.bindService(gattServiceIntent, serviceConnection,
                                        Context.BIND_AUTO_CREATE);
                            } else {
                                if (deviceAddress != null) {
                                    LogUtil.d(GamesirUtil.LOGTAG, "call connect " + device.getName() + " " + device.getAddress()
                                            .toString());
                                    bleService.connect(deviceAddress);
                                }
                            }
                        }
                    }
                }
            };
            if (enable) {
                // A new Timer per call stops this same callback after SCAN_TIMEOUT (10000 ms, i.e.
                // 10 s), even if a match already stopped the scan, then ends its thread. Exceptions
                // are caught so the stop never throws on the timer thread.
                final Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    public void run() {
                        try {
                            scanning = false;
                            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE --- stopLeScan");
                            adapter.stopLeScan(leScanCallback);
                            context.sendBroadcast(new Intent(Constants.ACTION_BLE_SCAN_STOP));
                        } catch (Exception e) {
                            LogUtil.e(GamesirUtil.LOGTAG, "autoConnectToBLE  --- stopLeScan, " + e.toString());
                        }
                        timer.cancel();
                    }
                };
                timer.schedule(timerTask, SCAN_TIMEOUT);

                scanning = true;
                LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE  --- startLeScan");
                // Stored before startLeScan so that scanLeDevice(false) can stop it; a second
                // enable call replaces it, while the first timer still holds its own reference.
                scanCallback = leScanCallback;
                adapter.startLeScan(leScanCallback);
                context.sendBroadcast(new Intent(Constants.ACTION_BLE_SCAN_START));
            } else {
                scanning = false;
                adapter.stopLeScan(scanCallback);
                context.sendBroadcast(new Intent(Constants.ACTION_BLE_SCAN_STOP));
            }
        }
    }

    /**
     * Reads two hex digits at each step and then moves three characters ahead past the separator;
     * for "XX:YY:..." it reads positions 0-1, 3-4, up to 15-16. The loop stops after six bytes,
     * and shorter input leaves the trailing bytes zero.
     */
    private byte[] macToBytes(String macAddress) {
        byte[] bytes = new byte[6];

        int size= macAddress.length();

        int i = 0;
        int idx=0;
        while(idx < size && i < 6) {
            // The two one-character substrings equal substring(idx, idx+2); the value is parsed in
            // base 16 and then narrowed to a byte, so values above 0x7F come out negative.
            bytes[i]= (byte)Integer.parseInt(macAddress.substring(idx,idx+1)+macAddress.substring(idx+1,idx+2), 16);
            idx += 3;
            ++i;
        }
        return bytes;
    }

    public void autoConnectToBLE(Context context) {
        // Must be set before scanLeDevice, because the scan callback binds through this field.
        this.context = context;
        try {
            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE  --- START");
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Posted with zero delay to the main looper so the toast appears on the main
                // thread whatever thread called this method.
                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(BluetoothInstance.this.context.getApplicationContext(), "该设备不支持GCM", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                }, 0);
            } else {
                scanLeDevice(context, true);
            }

        } catch (Exception e) {
            // Any exception from the feature check or the scan start is logged, not rethrown.
            LogUtil.e(GamesirUtil.LOGTAG, "autoConnectToBLE  --- START exception " + e.getMessage());
        }
    }

    public void disConnectBLE(Context context) {
        this.context = context;
        LogUtil.d(GamesirUtil.LOGTAG, "----disBleConnect  ");
        // Before the BLE service is bound there is nothing to disconnect or vibrate.
        if (bleService != null) {
            bleService.disconnect();
        }
    }

    /**
     * Forwards to the bound BLE service and does nothing before binding.
     */
    public void Alert() {
        if (bleService != null) {
            bleService.Alert();
        }
    }

    public void autoConnectToHID(Context context) {
        // Unlike the SPP path, it requests HID connection to every matching bonded device without
        // checking connectedDevices.
        setConnSPP(false);
        LogUtil.d(GamesirUtil.LOGTAG, "connectToHIDFromPairedDevices  --- START");
        boolean connected = false;
        Set<BluetoothDevice> pairedDevices = getBondedDevices();

        if (pairedDevices.size() > 0) {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size() = " + pairedDevices.size());

            for (BluetoothDevice device : pairedDevices) {
                if (GamesirUtil.checkHidDeviceName(device.getName())) {
                    final FoundDevice foundDevice = new FoundDevice(device.getName(), device);
                    LogUtil.d(GamesirUtil.LOGTAG, "connectToHIDFromPairedDevices-->connectToHID");
                    connectToHid(context, foundDevice);
                    connected = true;
                }
            }
            // Discovery is forced here even after HID connections have been requested.
            forceDiscovery();
        } else {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size()< =0----forceDiscovery");
            forceDiscovery();
        }
    }

    public void startServiceConnectToSPP(Context context, FoundDevice foundDevice) {
        Intent intent = new Intent(context, GamesirService.class);
        // This putExtra compiles only because FoundDevice is Parcelable or Serializable.
        intent.putExtra(Constants.SPP_DEVICE, foundDevice);
        context.startService(intent);
    }


    public void disConnectSPP(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "dis--> 1 --> disConnectSPP");
        Intent intent = new Intent(context, GamesirService.class);
        // Stops the whole service; connectedDevices is not touched here.
        context.stopService(intent);
    }

    /**
     * Starts the device discovery process
     */
    private int discoverInternal(boolean force) {
        if (adapter == null) {
            return DISCOVERY_ADAPTER_NULL;
        }

        int retValue = DISCOVERY_STARTED;

        if (adapter.isDiscovering()) {
            if (!force) {
                return DISCOVERY_ALREADY_ONGOING;
            } else {
                retValue = DISCOVERY_RESTARTED;
                adapter.cancelDiscovery();
            }
        }

        adapter.startDiscovery();

        return retValue;
    }

    public int startDiscovery() {
        return discoverInternal(false);
    }

    public boolean stopDiscovery() {

        // Called only to repeat the adapter lookup; its result is ignored.
        doesBluetoothExist();

        return adapter.cancelDiscovery();
    }

    /**
     * Cancels discovery if already running, and restarts it
     */
    public int forceDiscovery() {

        // Stops any retry loop of the last SPP connector before discovery restarts.
        if (getBTConnector() != null)
            getBTConnector().stopRetryConnect();

        return discoverInternal(true);
    }

    /**
     * Disables the bluetooth adapter; the non-graceful path cancels any
     * running discovery first
     */
    private boolean disableBluetoothInternal(boolean graceful) {

        if (adapter == null)
            return true;

        if (graceful) {
            if (enableOnDisable) {
                if (!adapter.isEnabled()) {
                    adapter.enable();
                    return false;
                }
            }
        } else {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }

        return adapter.disable();
    }

    public boolean turnOffBluetooth() {

        return disableBluetoothInternal(false);
    }

    public boolean turnOffBluetoothGracefully() {
        return disableBluetoothInternal(true);
    }

    public FoundDevice getFoundDevice() {
        return foundDevice;
    }

    public void setFoundDevice(FoundDevice device) {
        this.foundDevice = device;
    }

    /**
     * Adds a MAC only the first time; a duplicate put changes nothing.
     */
    public void putDeviceToConnectedDevice(String macAddress) {
        LogUtil.d(GamesirUtil.LOGTAG, "4--> putDeviceToConnectedDevice put macAddress " + macAddress);
        if (null == connectedDevices.get(macAddress)) {
            connectedDevices.put(macAddress, "1");
            LogUtil.d(GamesirUtil.LOGTAG, "4--> putDeviceToConnectedDevice put macAddress " + macAddress + " ok");
        }
    }


    /**
     * Removes the MAC if present, and in every case releases the gamepad index for hashCode, even
     * when the MAC was not recorded.
     */
    public void removeDeviceFromConnectedDevice(String macAddress, int hashCode) {
        LogUtil.d(GamesirUtil.LOGTAG, "dis--> 4 --> removeDeviceFromConnectedDevice  mac = " + macAddress + "  hashCode = " + hashCode);
        if (null != connectedDevices.get(macAddress)) {
            LogUtil.d(GamesirUtil.LOGTAG, "dis--> 4 --> removeDeviceFromConnectedDevice  mac = " + macAddress + "  hashCode = " + hashCode + " OK");
            connectedDevices.remove(macAddress);
        }
        GamesirIndex.removeGamapadIndex(hashCode);
    }

    public boolean isConnected(String macAddress) {
        return connectedDevices.get(macAddress) != null;
    }

    public void setBTConnector(GamesirBTConnector btConnector) {
        this.btConnector = btConnector;
    }

    public GamesirBTConnector getBTConnector() {
        return btConnector;
    }
}
