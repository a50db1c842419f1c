package com.xj.gamesir.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.Constants;
import com.xj.gamesir.sdk.bluetooth.DeviceInfo;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConncetUtil;
import com.xj.gamesir.sdk.bluetooth.InputInfoUtils;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.floatwindow.HttpUtil;
import com.xj.gamesir.sdk.floatwindow.IconLocation;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;
import com.xj.gamesir.sdk.receiver.BluetoothBroadcastReceiver;
import com.xj.gamesir.sdk.receiver.CodeReceiverHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: InputInterceptor
 * @Description: 输入拦截器
 */
@SuppressLint("NewApi")
public class InputInterceptor implements OnBluetoothListener {

    /**
     * When true, a stick movement on a recognized pad still reaches the listener, but
     * handleAxisEvent returns false so the event is not intercepted. disableRockerWithDpad sets it
     * to false, after which such events are consumed. Hat events and the centred-stick case ignore
     * this flag.
     */
    public boolean axis_key_event = true;//摇杆与十字键互斥

    //十字键/摇杆模式标志位
    private int hatAxisFlag = 1;
    /**
     * Bit values for the two D-pad reporting styles: 1 for hat axes, 2 for D-pad key codes. The
     * has*Flag helpers mask currentModeFlags with their union, 3.
     */
    private int dpadKeyFlag = 2;
    private int bothModeFlags = hatAxisFlag | dpadKeyFlag;
    /**
     * Starts at 3 (both bits) and is not reassigned in this class. So hasBothFlags returns true,
     * and handleAxisEvent takes its first hat branch, forwarding HAT_X/HAT_Y and returning false.
     */
    private int currentModeFlags = bothModeFlags;

    private IGameSirEventListener eventListener;
    //四个按键状态保存 支持4个使用4个字长保存
    private static int[] buttonStates = {0,0,0,0};
    /**
     * Verdict cache for CheckIsGamesir, keyed by input device id: 1 means accepted and -1 means
     * rejected. 0, which SparseIntArray.get returns for absent keys, means not yet checked.
     * Entries are never removed, so a device id keeps its verdict for the life of this instance.
     */
    private SparseIntArray deviceCheckResults = new SparseIntArray();

    //组合键缓存
    private SparseArray<SparseArray<String>> compositeButtonMap = new SparseArray<SparseArray<String>>();

    /**
     * 最多支持的游戏手柄数量
     */
    public static int maxSupportGamepadNumber = 4;

    /**
     * app的Context 拿来拿去
     */
    protected Context mContext;
    /**
     * 系统广播接受者
     */
    private BluetoothBroadcastReceiver bluetoothReceiver;
    /**
     * Hid配对链接控制器
     */
    private HidConncetUtil hidConnectUtil;
    /**
     * 服务反馈广播接收器
     */
    private CodeReceiverHelper codeReceiverHelper;
    /**
     * 系统广播过滤器
     */
    private IntentFilter systemIntentFilter;
    /**
     * 服务广播过滤器
     */
    private IntentFilter serviceIntentFilter;
    /**
     * 连接浮窗对象调用
     */
    private FloatWindowService floatWindowService;
    /**
     * 服务是否已经绑定
     */
    private boolean serviceBound = false;

    /**
     * hid 是否连接
     */
    public static boolean gamesirHidConnected = false;
    /**
     * spp 是否连接
     */
    public static boolean gamesirSppConnected = false;
    /**
     * ble 是否连接
     */
    public static boolean gamesirBLEConnected = false;


    /**
     * 当前使用SDK上传服务器的包名
     */
    public static String packageName = "";
    /**
     * 当前应用的versionName
     */
    public static String versionName = "";
    /**
     * App名称
     */
    public static String appName = "";

    /**
     * 是否是调试模式
     */
    public static boolean isDebug = false;

    /**
     * 设置是否是调试模式，同时设置 LogUtil.isDebug
     * @param isDebugMode
     */
    public static void SetDebug(boolean isDebugMode) {
        // Keeps LogUtil's switch in step with isDebug. isDebug alone also gates the call-stack
        // dumps and per-button logs in this class.
        isDebug = isDebugMode;
        LogUtil.isDebug = isDebug;
    }

    /**
     * 输入拦截器构造方法
     *
     * @param c
     */
    public InputInterceptor(Context c, IGameSirEventListener eventListener) {
        mContext = c;
        // packageName, versionName and appName are static, so the most recently constructed
        // instance decides the serial that report_usage sends.
        packageName = mContext.getPackageName();
        PackageManager packageManager = c.getPackageManager();
        PackageInfo packageInfo = null;
        // If the package lookup fails, versionName keeps its earlier value, which is "" unless an
        // earlier instance set it.
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appName = getApplicationName();

        this.eventListener = eventListener;

        //初始化支持模式
        initSupportMode();

        //初始化蓝牙服务连接器
        BluetoothInstance.getInstance();
        //初始化蓝牙配对控制器
        hidConnectUtil = new HidConncetUtil(mContext.getApplicationContext());
        //构建系统广播接受者
        bluetoothReceiver = new BluetoothBroadcastReceiver(this);
        // The helper receives the mode as an int right after initSupportMode. A value the server
        // thread later writes into packageNameSupprotMode does not reach it through this argument.
        // The composite map is handed over later by the register methods.
        codeReceiverHelper = new CodeReceiverHelper(packageNameSupprotMode, eventListener);

        //配置蓝牙广播意图
        systemIntentFilter = new IntentFilter();
        // Platform USB and Bluetooth broadcasts, the SDK's own SPP actions and a vendor
        // permission-editor action all go to bluetoothReceiver, which was built with this instance
        // as its listener.
        systemIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        systemIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        systemIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        systemIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        systemIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        systemIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        systemIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        systemIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        systemIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        systemIntentFilter.addAction(Constants.ACTION_SPP_CONNECTED);
        systemIntentFilter.addAction(Constants.ACTION_SPP_DISCONNECTED);

        systemIntentFilter.addAction("miui.intent.action.APP_PERM_EDITOR");

        //配置服务广播意图
        serviceIntentFilter = new IntentFilter();
        // Actions from the SDK's service side, including forwarded key codes and BLE connection
        // and scan state, go to codeReceiverHelper instead.
        serviceIntentFilter.addAction(Constants.KEY_CODE_FROM_SERVICE);
        serviceIntentFilter.addAction(Constants.ACTION_BLE_CONNECTED);
        serviceIntentFilter.addAction(Constants.ACTION_BLE_DISCONNECTED);
        serviceIntentFilter.addAction(Constants.ACTION_BLE_SCAN_START);
        serviceIntentFilter.addAction(Constants.ACTION_BLE_SCAN_STOP);

        //接入检查
        GamesirUtil.checkIntegrationSDK(mContext);
        //log 打印
        keyLogPending = true;
        // Re-arms the one-shot debug call-stack dumps. When isDebug is set, the first key dispatch
        // and the first motion dispatch after construction each print once.
        motionLogPending = true;
        if (isDebug) {
            GamesirUtil.printCallStack();
        }
    }

    /**
     * 禁用摇杆与十字形按键处理
     */
    public void disableRockerWithDpad() {
        // Affects only the stick branch of handleAxisEvent. Nothing in this class sets the flag
        // back to true, though the field is public.
        axis_key_event = false;
    }

    /**
     * 当app  销毁 需要在Activity#onDestory中调用此方法 销毁SDK资源
     */
    public void OnDestory() {
        //销毁广播
        mContext.unregisterReceiver(bluetoothReceiver);
        // Both receivers are registered only in onResume, and Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered. This method therefore
        // needs a preceding onResume.
        mContext.unregisterReceiver(codeReceiverHelper);
        //停止浮窗
        stopFolatWindow(mContext);
        //断开 ble
        if(MyWindowManager.isBLEConnnected){
            // BLE is disconnected only when the float-window state says it is connected, whereas
            // the SPP disconnect below is requested every time.
            LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor OnDestory and disconnect ble");
            BluetoothInstance.getInstance().disConnectBLE(mContext);
        }
        //断开spp
        BluetoothInstance.getInstance().disConnectSPP(mContext);
    }

    /**
     * Activity onResume的时候调用
     */
    public void onResume() {
        // Registration and binding happen on every call. floatWindowService is filled in later by
        // onServiceConnected, so openConnectDialog and closeConnectDialog do nothing until the
        // bind completes.
        registerReceivers();
        startFloatWindow(mContext);
    }

    /**
     *   与浮窗服务关联
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until unbindService; Android reconnects the service when it restarts.
            LogUtil.e(GamesirUtil.LOGTAG, "FloatWindowService onServiceDisconnected");
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            FloatWindowService.MyBinder myBinder = (FloatWindowService.MyBinder) binder;
            // The cast holds because this connection is only used to bind FloatWindowService,
            // whose binder is its MyBinder.
            floatWindowService = myBinder.getService();
            serviceBound = true;
            LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService onServiceConnected");
        }
    };

    /**
     * These values are sent as connect_model by report_usage. The HID and SPP ones are used by the
     * connection callbacks at the end of this class.
     */
    public static final String SPP_CONNECT_MODEL = "spp_model1";
    public static final String HID_CONNECT_MODEL = "hid_model";
    public static final String BLE_CONNECT_MODEL = "ble_model";

    /**
     * 隐藏连接指示器
     */
    public void setHiddenConnectIcon() {
        // Writes static configuration in FloatWindowConfig rather than state held by this
        // instance, so every instance shares the setting.
        FloatWindowConfig.setDisplayConnectIcon(false);
    }

    /**
     * 显示连接指示器
     */
    public void setDisplayConnectIcon() {
        FloatWindowConfig.setDisplayConnectIcon(true);
    }

    /**
     * 设置图标位置
     * @param location 左右依靠
     */
    public void setIconLocation(IconLocation location) {
        // Stores the enum's int value. The int overload below writes the same field without any
        // range check.
        FloatWindowConfig.ICON_LOCATION = location.value();
    }

    /**
     * 设置 连接对话框 连接指示器的位置
     *
     * @param iconLocation 位置
     */
    public void setIconLocation(int iconLocation) {
        FloatWindowConfig.ICON_LOCATION = iconLocation;
    }

    /**
     * 打开连接对话框
     */
    public void openConnectDialog() {
        // Null until the service connection started in onResume has been established.
        if (floatWindowService != null) {
            floatWindowService.openDialog();
        }
    }

    /**
     * 关闭连接对话框
     */
    public void closeConnectDialog() {
        if (floatWindowService != null) {
            floatWindowService.closeDialog();
        }
    }

    /**
     * 启动浮窗服务
     *
     * @param context
     */
    private void startFloatWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService startFolatWindow");
        Intent intent = new Intent(context, FloatWindowService.class);
        // The binding stands from here until unbindService, whether or not the service has connected yet.
        serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 停止浮窗服务
     *
     * @param context
     */
    protected void stopFolatWindow(Context context) {
        // serviceBound limits unbindService to one call per successful bind, since unbinding a
        // connection that is not bound throws IllegalArgumentException.
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * 注册广播
     */
    private void registerReceivers() {
        // From API 33 registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out, while protected system broadcasts such as the Bluetooth
        // and USB ones still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(codeReceiverHelper, serviceIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(bluetoothReceiver, systemIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(codeReceiverHelper, serviceIntentFilter);
            mContext.registerReceiver(bluetoothReceiver, systemIntentFilter);
        }
    }


    /**
     * Static, so once any instance has loaded the mode, the dispatch methods of later instances
     * skip their lazy initSupportMode call. The constructor loads it regardless.
     */
    private static boolean modeInitialized = false;

    private void initSupportMode() {
        // Publishes the stored mode immediately. A server fetch started inside loadSupportMode may
        // overwrite packageNameSupprotMode later from its own thread.
        packageNameSupprotMode = loadSupportMode();
        modeInitialized = true;
    }

    /**
     * 用户出现标识，用于计算活跃用户数。
     *
     * @param joystickModel  手柄名称
     * @param deviceModel    Android.Build.MODEL
     * @param connect_model  spp_model1/hid_model
     */
    public static void report_usage(String joystickModel, String deviceModel, String connect_model) {
        try {
            // The serial field joins the static package name, version name and app label with a
            // bar, for example com.example.app|1.2|Demo.
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("model", "appstore"));
            params.add(new BasicNameValuePair("action", "collect_joystick_active_sdk"));
            params.add(new BasicNameValuePair("joystick_model", joystickModel));
            params.add(new BasicNameValuePair("device_model", deviceModel));
            params.add(new BasicNameValuePair("connect_model", connect_model));
            params.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
            params.add(new BasicNameValuePair("serial", packageName + "|" + versionName + "|" + appName));
            LogUtil.d(GamesirUtil.LOGTAG, "report usage， joystick_model: " + joystickModel + " phone_model:" + deviceModel + " connect_model:" + connect_model);
            // The POST runs on a new thread so a caller on the main thread does not wait on the
            // network. Its outcome is only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = HttpUtil.Post(FloatWindowConfig.SERVER_URL, params, 10, 10);
                    try {
                        // A reply that is not a JSON object with an integer status makes this
                        // block throw, and the catch only logs it.
                        JSONObject jObjResponse = new JSONObject(result);
                        int status = jObjResponse.getInt("status");
                        LogUtil.d(GamesirUtil.LOGTAG, "report usage = " + status);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d(GamesirUtil.LOGTAG, e.toString());
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }


    /**
     * 获取应用名称
     *
     * @return
     */
    public String getApplicationName() {
        String name = "";
        // A failed lookup leaves applicationInfo null for the label call. Any exception raised
        // there, or by the (String) cast when the label is another CharSequence type, is caught
        // and yields an empty name.
        try {
            PackageManager packageManager = null;
            ApplicationInfo applicationInfo = null;
            try {
                packageManager = mContext.getApplicationContext().getPackageManager();
                applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);

            } catch (PackageManager.NameNotFoundException e) {
                applicationInfo = null;
            }
            name = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            name = "";
        }
        return name;
    }

    /**
     * 名称清洗
     * @param deviceName
     * @return
     */
    private static String cutDeviceName(String deviceName) {
        // Only names containing the brand marker, matched ignoring case, are rewritten; others
        // come back unchanged. CheckIsGamesir only logs the result.
        if (deviceName.toLowerCase().contains("gamesir")) {
            deviceName = deviceName.trim();
            if (deviceName.toLowerCase().contains("xiaoji")) {
                // With the second marker also present, the pattern finds the first whitespace run
                // plus the token after it, so the second word is returned: for a trimmed name A B
                // C that is B. A single word falls through to the trimmed name.
                Pattern pattern = Pattern.compile("\\s+[^\\s]+");
                Matcher matcher = pattern.matcher(deviceName);
                if (matcher.find()) {
                    return matcher.group(0).trim();
                }
            } else {
                // Otherwise the pattern takes the first token followed by whitespace, so the first
                // word is returned: for A B C that is A. A name with no space falls through to the
                // trimmed name.
                Pattern pattern = Pattern.compile("[^\\s]+\\s+");
                Matcher matcher = pattern.matcher(deviceName);
                if (matcher.find()) {
                    return matcher.group(0).trim();
                }
            }
            return deviceName.trim();
        }
        return deviceName;
    }

    /**
     * 包名支持的SDK输入方式
     */
    protected static int packageNameSupprotMode = 2;

    /**
     * 检查包名是否支持SDK输入方式
     *
     * @return 支持模式
     */
    private int loadSupportMode() {
        // This method and CheckIsGamesir open the same preferences file, with MODE_MULTI_PROCESS
        // above API 8 (FROYO). The stored mode defaults to 2 when nothing has been saved.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG, Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        int supprotMode = sharedPreferences.getInt(FloatWindowConfig.GAMESIR_FORBIDDEN, 2);
        boolean isFirstRun = sharedPreferences.getBoolean(FloatWindowConfig.GAMESIR_ISFIRST, true);
        long lastTime = sharedPreferences.getLong(FloatWindowConfig.GAMESIR_LASTTIME, 0);
        // The stored value is returned in every branch; a fetch started here changes
        // packageNameSupprotMode only later, when its thread finishes. GAMESIR_ISFIRST is cleared
        // only on a status-1 reply, so every load keeps fetching until one succeeds.
        if (isFirstRun) { // 第一次运行从服务器获取
            LogUtil.d(GamesirUtil.LOGTAG, "checkSupport > isFirst");
            checkSupportFromServer(sharedPreferences);
        } else { // 根据上次获取时间判断，超过1小时重新获取
            // 1000 * 60 * 60 is 3,600,000 ms, one hour. With lastTime at its default 0 on a
            // non-first run, the difference is the whole current epoch time, so a fetch starts.
            if ((System.currentTimeMillis() - lastTime) > (1000 * 60 * 60 )) {
                LogUtil.d(GamesirUtil.LOGTAG, "checkSupport > (1000 * 60 * 60 )");
                checkSupportFromServer(sharedPreferences);
            } else { // 从本地保存获取
                LogUtil.d(GamesirUtil.LOGTAG, "checkSupport > from local");

                //附加读取是否请求HID;
                boolean supprotHID = sharedPreferences.getBoolean(FloatWindowConfig.GAMESIR_SUPPORTHID, false);
                // Only a stored true is applied. A stored false leaves FloatWindowConfig's HID
                // recommendation as it already is.
                if (supprotHID) {
                    FloatWindowConfig.setRecommendHID(true);
                }
            }
        }
        return supprotMode;
    }

    /**
     * 开启子线程 向服务端请求主机模式
     * @param sharedPreferences
     */
    private void checkSupportFromServer(final SharedPreferences sharedPreferences) {
        // Defaults to 0, which allows the request. Once a status-1 reply has stored a positive
        // limit_reconnect, every later call returns here and no further fetch is made.
        int limit_reconnect = sharedPreferences.getInt(FloatWindowConfig.GAMESIR_CHECK_LIMIT, 0); //默认检查无限制
        if (0 < limit_reconnect) {
            LogUtil.d(GamesirUtil.LOGTAG, "reconnect_limit is  " + limit_reconnect + " and not request");
            return;
        }
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("model", "appstore"));
        params.add(new BasicNameValuePair("action", "connectmodel"));
        params.add(new BasicNameValuePair("brand", android.os.Build.BRAND));
        params.add(new BasicNameValuePair("device", android.os.Build.MODEL));
        params.add(new BasicNameValuePair("package", mContext.getPackageName()));
        params.add(new BasicNameValuePair("sdkversion", FloatWindowConfig.SDK_VERSION));
        // Runs off the calling thread after the caller has already returned the cached mode. The
        // result only takes effect through the static field and the preferences.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = HttpUtil.Post(FloatWindowConfig.SERVER_URL, params, 10, 10);
                try {
                    JSONObject jObjResponse = new JSONObject(result);
                    int status = jObjResponse.getInt("status");
                    // Fields are read and committed in order, each with a separate edit, so a
                    // missing field throws partway. For example, a reply without limit_reconnect
                    // still commits the mode, the first-run flag, the time and the device list,
                    // but not the limit.
                    if (1 == status) {
                        int forbidden = jObjResponse.getInt("forbidden");
                        JSONArray connectArray = jObjResponse.getJSONArray("connect");
                        // Any "hid" entry turns the HID recommendation on and persists it. A reply
                        // without one does not clear a previously stored true.
                        for (int i = 0; i < connectArray.length(); i++) {
                            String value = connectArray.getString(i);
                            if ("hid".equals(value)) {
                                FloatWindowConfig.setRecommendHID(true);
                                sharedPreferences.edit().putBoolean(FloatWindowConfig.GAMESIR_SUPPORTHID, true).commit();
                                break;
                            }
                        }
                        sharedPreferences.edit().putInt(FloatWindowConfig.GAMESIR_FORBIDDEN, forbidden).commit();
                        // The dispatch methods read this static field on every event, so the new
                        // mode applies from their next call.
                        packageNameSupprotMode = forbidden;
                        sharedPreferences.edit().putBoolean(FloatWindowConfig.GAMESIR_ISFIRST, false).commit();
                        sharedPreferences.edit().putLong(FloatWindowConfig.GAMESIR_LASTTIME, System.currentTimeMillis()).commit();
                        // CheckIsGamesir matches names and PID/VID against the list stored here.
                        // Until a reply has stored one, it uses GAMESIR_GAMESIRLIST_DEFAULT.
                        sharedPreferences.edit().putString(FloatWindowConfig.GAMESIR_GAMESIRLIST, jObjResponse.getJSONArray("gamesirList").toString()).commit();
                        int reconnect_limit = jObjResponse.getInt("limit_reconnect");
                        sharedPreferences.edit().putInt(FloatWindowConfig.GAMESIR_CHECK_LIMIT, reconnect_limit).commit();
                    }
                    LogUtil.d(GamesirUtil.LOGTAG, "response = " + result);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.d(GamesirUtil.LOGTAG, e.toString());
                }
            }
        }).start();
    }



    /**
     * @param event 输入事件
     * @return 是否是GameSir摇杆
     * @Description: 通过名称和PID/VID来判断是否是 GameSir摇杆
     */
    @SuppressLint("NewApi")
    public boolean CheckIsGamesir(InputEvent event, InputDeviceInfo inputInfo) {
        // 摇杆设备判断 不在设备表中的摇杆会被排除掉
        //非手柄设备拦截所有输入事件 如键盘 鼠标 电视遥控器
        try {
            // Verdicts come from deviceCheckResults when present. Only the unchecked (0) path does
            // the name and list work, because that work is slow.
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent CheckIsGamesir");
            // 设备判断 不在设备表中的摇杆会被排除掉  判定过比较耗时需要缓存判定结果
            if (0 == deviceCheckResults.get(event.getDeviceId())) {
                LogUtil.d(GamesirUtil.LOGTAG, "deviceChecked  == 0");
                String name = "";

                // The name comes from the event's InputDevice when available and from the
                // caller-supplied inputInfo otherwise. With neither, it stays empty and only the
                // list comparisons below can match.
                if(event.getDevice() != null) {
                    //event.getDevice()可能为空
                    name = event.getDevice().getName();
                } else if( inputInfo != null) {
                    name = inputInfo.name;
                }

                // This rejection and the two name markers below return before anything is cached,
                // so such devices are re-examined on every event.
                if(!TextUtils.isEmpty(name) && name.toLowerCase().contains("virtual")) {
                    return false;
                }

                if(!TextUtils.isEmpty(name) && (name.toLowerCase().contains("feizhi") || name.toLowerCase().contains("newgame"))) {
                    return false;
                }

                // The brand marker in the name, ignoring case, is enough on its own, with no
                // PID/VID check, and the acceptance is cached.
                if (!TextUtils.isEmpty(name) && name.toLowerCase().contains("gamesir")) {
                    //名字过关则缓存
                    deviceCheckResults.put(event.getDeviceId(), 1);
                    return true;
                } else { //名字不包含校验不过 进行下一轮校验  非GameSir设备 PID VID 校验

                    LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  name = " + name);
                    //名称清洗
                    String cutName = cutDeviceName(name);
                    // cutName is only logged. The comparisons below use the full, uncut name.
                    LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  cutDeviceName = " + cutName);

                    //遍历后台返回的串 进行PID VID 对比 看是否有相同的
                    int pid = 0;
                    // pid and vid stay 0 when no source provides them, and are then compared as
                    // 0000.
                    int vid = 0;

                    // 低于4.4的手机走反射取得 PID VID  高于4.4的手机直接获取 PID VID
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // Below API 19, InputDevice has no product or vendor id getters. The ids
                        // are taken from the first InputInfoUtils entry whose trimmed name equals
                        // the trimmed event name.
                        InputInfoUtils iu = new InputInfoUtils();
                        Iterator<DeviceInfo> iterator = iu.getInputDeviceList().iterator();
                        while (iterator.hasNext()) {
                            DeviceInfo info = iterator.next();
                            String userName = info.getName().trim();
                            if (name.trim().equals(userName)) {
                                pid = info.getProduct();
                                vid = info.getVendor();
                                LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir get pid = " + pid);
                                break;
                            }
                        }

                    } else { //高于4.4的手机
                        if(event.getDevice() != null ) {
                            pid = event.getDevice().getProductId();
                            vid = event.getDevice().getVendorId();
                        } else if(inputInfo != null){
                            pid = inputInfo.productId;
                            vid = inputInfo.vendorId;
                        }
                        LogUtil.d(GamesirUtil.LOGTAG, "pid:" + pid + " vid:" + vid);
                    }
                    //与后台下发并缓存的设备表比较
                    String gamesirList = mContext.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG,
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
                                    : Context.MODE_PRIVATE).getString(FloatWindowConfig.GAMESIR_GAMESIRLIST,
                            FloatWindowConfig.GAMESIR_GAMESIRLIST_DEFAULT);
                    LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  gamesirList = " + gamesirList);
                    JSONArray gamesirArray = null;
                    try {
                        // A list that is not a JSON array of objects with driveName, pid and vid
                        // strings throws JSONException, which the catch below caches as a
                        // rejection.
                        gamesirArray = new JSONArray(gamesirList);
                        //先通过设备名判断
                        for (int i = 0; i < gamesirArray.length(); i++) {
                            JSONObject jsonObj = gamesirArray.getJSONObject(i);
                            String driveName = jsonObj.getString("driveName");
                            // The whole name must equal driveName, ignoring case. No substring
                            // match is done here, unlike the marker checks above.
                            if (name.equalsIgnoreCase(driveName)) { //不对比大小写
                                LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir same driveName = " + name);
                                deviceCheckResults.put(event.getDeviceId(), 1);
                                return true;
                            }
                        }

                        //然后通过pid vid来判断是否是小鸡
                        LogUtil.d(GamesirUtil.LOGTAG, "pid:" + pid  + " vid:" + vid);
                        for (int i = 0; i < gamesirArray.length(); i++) {
                            JSONObject jsonObj = gamesirArray.getJSONObject(i);
                            // %04x renders the id as at least four lowercase hex digits: 10
                            // becomes 000a and 0x1234 becomes 1234. equalsIgnoreCase lets the list
                            // use either case. Both pid and vid must match within the same entry.
                            if (jsonObj.getString("pid").equalsIgnoreCase(String.format("%04x", pid))
                                    && jsonObj.getString("vid").equalsIgnoreCase(String.format("%04x", vid))) {
                                LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir same pid = " + jsonObj.getString("pid"));
                                deviceCheckResults.put(event.getDeviceId(), 1);
                                return true;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  JSONException = " + e.toString());
                        // A malformed list is cached as a rejection for this device id, so a list
                        // stored later does not change the verdict for a device this instance has
                        // already seen.
                        deviceCheckResults.put(event.getDeviceId(), -1);
                        return false;
                    }
                    // Neither the name nor the ids matched any entry, so the rejection is cached.
                    deviceCheckResults.put(event.getDeviceId(), -1);
                    return false;
                }
            } else if (1 == deviceCheckResults.get(event.getDeviceId())) {
                // Cached acceptance, so no lookups are repeated.
                LogUtil.d(GamesirUtil.LOGTAG, "deviceChecked  == 1 ");
                return true;
            } else if ( -1 == deviceCheckResults.get(event.getDeviceId())) {
                LogUtil.d(GamesirUtil.LOGTAG, "deviceChecked  == -1 ");
                return false;
            }
            // Reached only for a cached value other than 0, 1 or -1, which this class never
            // stores.
            return false;
        } catch (Exception ex) {
            // Other exceptions return false without caching, so the device is checked again on its
            // next event.
            LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir:" + ex.toString());
            return false;
        }
    }



    /**
     * 打印调用栈
     */
    private boolean keyLogPending = true;


    /**
     * 按键事件分发，附带设备信息
     * @param event
     * @param inputInfo
     * @return
     */
    public boolean dispatchKeyEvent(KeyEvent event, InputDeviceInfo inputInfo) {
        // modeInitialized is static, so this lazy load only runs when no instance has loaded the
        // mode yet.
        if (!modeInitialized) {
            initSupportMode();
        }
        if (isDebug && keyLogPending) {
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode = " + packageNameSupprotMode);
            GamesirUtil.printCallStack();
            keyLogPending = false;
        }
        // Mode 0 handles every key from any device. Mode 1 passes back, menu and volume keys to
        // the system and swallows everything else without callbacks. Mode 2 passes those same keys
        // but routes keys from a recognized device through handleKeyEvent. Any other value
        // swallows all keys. In modes 0 and 2, handleKeyEvent returns false for key codes it does
        // not map, so those still pass through.
        if (0 == packageNameSupprotMode) {
            return handleKeyEvent(event);
        } else if (1 == packageNameSupprotMode){ // none ms key return true
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode() || KeyEvent.KEYCODE_MENU == event.getKeyCode()
                    || KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode() || KeyEvent.KEYCODE_VOLUME_UP == event
                    .getKeyCode()) {
                return false;
            }
            return true;
        } else if (2 == packageNameSupprotMode) {
            // System keys are passed through before the device check, so they never reach the
            // listener, even from a recognized pad.
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode() || KeyEvent.KEYCODE_MENU == event.getKeyCode()
                    || KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode() || KeyEvent.KEYCODE_VOLUME_UP == event
                    .getKeyCode()) {
                return false;
            }
            // 过滤非gamesir， 使用新的check方法
            if (CheckIsGamesir(event, inputInfo)) {
                return handleKeyEvent(event);
            }
            return true;
        } else { // error mode, do nothing
            return true;
        }
    }

    /**
     * 按键事件分发
     * @param event
     * @return
     */
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (!modeInitialized) {
            initSupportMode();
        }

        if (isDebug && keyLogPending) {
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode = " + packageNameSupprotMode);
            GamesirUtil.printCallStack();
            keyLogPending = false;
        }

        // Unlike the overload above, this one logs the mode on every call.
        LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode:" + packageNameSupprotMode);

        //判断包名是否屏蔽手柄输入
        if (0 == packageNameSupprotMode) {
            return handleKeyEvent(event);
        } else if (1 == packageNameSupprotMode) { // none ms key return true
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode() || KeyEvent.KEYCODE_MENU == event.getKeyCode()
                    || KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode() || KeyEvent.KEYCODE_VOLUME_UP == event
                    .getKeyCode()) {
                return false;
            }
            return true;
        } else if (2 == packageNameSupprotMode) { // non gamesir key return true
            // Only this overload lets keys from a device named virtual through to the system. In
            // the overload above, the same non-system keys are rejected by CheckIsGamesir and
            // swallowed. Here CheckIsGamesir also gets no inputInfo, so it relies on
            // event.getDevice() alone.
            if(event.getDevice() != null) {
                String name = event.getDevice().getName();
                if(!TextUtils.isEmpty(name) && name.toLowerCase().contains("virtual")) {
                    LogUtil.d(GamesirUtil.LOGTAG,"Virtual device event");
                    return false;
                }
            }

            if (KeyEvent.KEYCODE_BACK == event.getKeyCode() || KeyEvent.KEYCODE_MENU == event.getKeyCode()
                    || KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode() || KeyEvent.KEYCODE_VOLUME_UP == event
                    .getKeyCode()) {
                return false;
            }
            // 过滤非gamesir， 使用新的check方法
            if (CheckIsGamesir(event, null)) {
                LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is gamesir keycode");
                return handleKeyEvent(event);
            }
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is not gamesir keycode");
            return true;
        } else { // error mode, do nothing
            return true;
        }
    }

    /**
     * Fallback identity for events whose getDevice() is null. As a non-static inner class, it is
     * created through an interceptor instance, e.g. interceptor.new InputDeviceInfo().
     */
    public class InputDeviceInfo {
        public String name;
        public int productId;
        public int vendorId;
    }

    /**
     * 打印调用栈
     */
    private boolean motionLogPending = true;


    /**
     * Same routing as dispatchKeyEvent with inputInfo. Motion has no system-key exceptions, so
     * mode 1 swallows every motion event that is not hover or scroll.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event, InputDeviceInfo inputInfo) {

        if (!modeInitialized) {
            initSupportMode();
        }

        if (isDebug && motionLogPending) {
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchGenericMotionEvent packageNameSupprotMode = " + packageNameSupprotMode);
            GamesirUtil.printCallStack();
            motionLogPending = false;
        }
        //鼠标悬停及滚动事件不处理
        if (MotionEvent.ACTION_HOVER_ENTER == event.getAction() || MotionEvent.ACTION_HOVER_EXIT == event.getAction()
                || MotionEvent.ACTION_HOVER_MOVE == event.getAction() || MotionEvent.ACTION_SCROLL == event.getAction()) {
            //不处理
            return false;
        }

        // Hover and scroll actions were returned above before this mode check, so pointer input is
        // never swallowed in any mode.
        if (0 == packageNameSupprotMode) {
            return handleAxisEvent(event);
        } else if (1 == packageNameSupprotMode) { // none ms key return true
            return true;
        } else if (2 == packageNameSupprotMode) {

            // 过滤非gamesir， 使用新的check方法
            if (CheckIsGamesir(event, inputInfo)) {
                // A recognized device goes to handleAxisEvent, which may itself return false;
                // motion from anything else is swallowed.
                return handleAxisEvent(event);
            }
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is not gamesir keycode");
            return true;
        } else { // error mode, do nothing
            return true;
        }

    }

    /**
     * 摇杆事件分发
     * @param event
     * @return
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {

        if (!modeInitialized) {
            initSupportMode();
        }

        if (isDebug && motionLogPending) {
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchGenericMotionEvent packageNameSupprotMode = " + packageNameSupprotMode);
            GamesirUtil.printCallStack();
            motionLogPending = false;
        }

        //鼠标悬停及滚动事件不处理
        if (MotionEvent.ACTION_HOVER_ENTER == event.getAction() || MotionEvent.ACTION_HOVER_EXIT == event.getAction()
                || MotionEvent.ACTION_HOVER_MOVE == event.getAction() || MotionEvent.ACTION_SCROLL == event.getAction()) {
            //不处理
            return false;
        }

        // Identical to the overload above, except that CheckIsGamesir receives no inputInfo.
        if (0 == packageNameSupprotMode) {
            return handleAxisEvent(event);
        } else if (1 == packageNameSupprotMode) { // none ms key return true
            return true;
        } else if (2 == packageNameSupprotMode) { // non gamesir key return true
            // 过滤非gamesir， 使用新的check方法
            if (CheckIsGamesir(event, null)) {
                return handleAxisEvent(event);
            }
            return true;
        } else { // error mode, do nothing
            return true;
        }

    }

    /**
     * Masks currentModeFlags to its two low bits and returns true for both bits or the hat bit
     * alone: 3 or 1 give true, 2 gives false.
     */
    private boolean hasHatAxisFlag(){
        int temp = currentModeFlags & bothModeFlags;
        if(temp == bothModeFlags){
            return true;
        }else if(temp == hatAxisFlag){
            return true;
        }
        return false;
    }
    /**
     * Same masking as hasHatAxisFlag, for the key bit: 3 or 2 give true, 1 gives false.
     */
    private boolean hasDpadKeyFlag(){
        int temp = currentModeFlags & bothModeFlags;
        if(temp == bothModeFlags){
            return true;
        }else if(temp == dpadKeyFlag){
            return true;
        }
        return false;
    }

    /**
     * True only when both low bits are set. handleAxisEvent tests it before the single-flag cases.
     */
    private boolean hasBothFlags(){
        int temp = currentModeFlags & bothModeFlags;
        if(temp == bothModeFlags){
            return true;
        }
        return false;
    }

    /**
     * @param name             组合键名称 传人空或重复组合键名称 注册不生效
     * @param gamesirButtons ButtonCode可见 model.ButtonCode 注册2个按键以上有效
     * @return 是否注册成功
     * @Description: 注册组合按键
     */
    public boolean registerCompositeButtons(GamePadIndex padIndex, String name, GamesirButton... gamesirButtons) {

        // Pad maps are created lazily here, so even a call that registers nothing leaves an empty
        // map for the pad.
        if (compositeButtonMap.get(padIndex.value()) == null) {
            SparseArray<String> stringSparseArray = new SparseArray<>();
            compositeButtonMap.put(padIndex.value(), stringSparseArray);
        }
        // The name must not already be on the pad. SparseArray.indexOfValue compares values with
        // ==, so the check recognizes the same String instance.
        if (name != null && compositeButtonMap.get(padIndex.value()) != null && compositeButtonMap.get(padIndex.value()).
                indexOfValue(name) < 0) {
            // The key is the OR of the button bit values; e.g. buttons worth 0x1 and 0x10 give
            // 0x11, the mask onKeyDown must see held. Order and repeats do not matter, and any
            // number of buttons is accepted. An existing entry with the same key is replaced.
            int keyValue = 0;
            for (GamesirButton gb : gamesirButtons) {
                keyValue |= gb.value();
            }
            compositeButtonMap.get(padIndex.value()).put(keyValue, name);
            // Every change hands the whole two-level map to codeReceiverHelper.
            codeReceiverHelper.setAllCompositeButton(compositeButtonMap);
            return true;
        }
        return false;
    }

    /**
     * 注册全部手柄的组合键
     *
     * @param name
     * @param gamesirButtons
     * @return
     */
    public boolean registerCompositeButtons(String name, GamesirButton... gamesirButtons) {
        // Pads 1 through maxSupportGamepadNumber are tried in turn. True comes only from a
        // successful registration on the last pad, so a name already present there gives false
        // even though the other pads were registered.
        for (int i = 1; i <= maxSupportGamepadNumber; i++) {
            if (compositeButtonMap.get(i) == null) {
                SparseArray<String> tempArray = new SparseArray<>();
                compositeButtonMap.put(i, tempArray);
            }
            if (name != null && compositeButtonMap.get(i) != null
                    && compositeButtonMap.get(i).indexOfValue(name) < 0) {
                int keyValue = 0;
                for (GamesirButton gb : gamesirButtons) {
                    keyValue |= gb.value();
                }
                compositeButtonMap.get(i).put(keyValue, name);
                codeReceiverHelper.setAllCompositeButton(compositeButtonMap);
                if (i == maxSupportGamepadNumber) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * @param gamesirButtons 注册组合键已经存在 并相应改变组合键按键值
     * @return 是否修改成功
     * @Description: 修改已经注册存在的组合按键
     */
    public boolean modifyCompositeButtons(GamePadIndex padIndex, String name, GamesirButton... gamesirButtons) {
        // Removes the entry holding the name and re-adds it under the new key. If the new key
        // already belongs to another name, that name's entry is replaced.
        if (name != null && compositeButtonMap.get(padIndex.value()) != null && compositeButtonMap.get(padIndex.value())
                .indexOfValue(name) >= 0) {
            int keyValue = 0;
            for (GamesirButton gb : gamesirButtons) {
                keyValue |= gb.value();
            }
            compositeButtonMap.get(padIndex.value()).removeAt(compositeButtonMap.get(padIndex.value()).indexOfValue(name));
            compositeButtonMap.get(padIndex.value()).put(keyValue, name);
            codeReceiverHelper.setAllCompositeButton(compositeButtonMap);
            return true;
        }
        return false;
    }

    /**
     * @param name 组合键名称
     * @Description: 反注册组合键
     */
    public void unregisterCompositeButtons(GamePadIndex padIndex, String name) {
        // Unknown names and pads are ignored without notice. The map is pushed to
        // codeReceiverHelper only when something was removed.
        if (name != null && compositeButtonMap.get(padIndex.value()) != null) {
            int indexOfValue = compositeButtonMap.get(padIndex.value()).indexOfValue(name);
            if (indexOfValue >= 0) {
                compositeButtonMap.get(padIndex.value()).removeAt(indexOfValue);
                codeReceiverHelper.setAllCompositeButton(compositeButtonMap);
            }
        }
    }

    /**
     * Composite down or up events fire before the plain button event. The method always returns
     * true, so every mapped key is consumed.
     */
    private boolean handleButtonEvent(GamesirButton gamesirButton, KeyEvent event) {
        //手柄按键处理
        ButtonEvent e = new ButtonEvent();
        e.setAction(event.getAction());
        e.setKeyCode(gamesirButton.value());
        e.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
        if(isDebug) {
            LogUtil.d(GamesirUtil.LOGTAG, "handleKeyEventCallback  code:" + e.getKeyCode() + ", action:" + e
                    .getAction());
        }

        // Only ACTION_DOWN sets the bit; every other action, including ACTION_MULTIPLE, clears it
        // through onKeyUp. A repeated down for a held button sets the same bit again and, if the
        // held mask still matches, sends the composite down again.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            String compositeName = onKeyDown(GamesirIndex.getGamapadIndex(event.getDeviceId()), gamesirButton);
            if (compositeName != null) {
                CompositeButtonEvent ce = new CompositeButtonEvent();
                ce.setCompositeName(compositeName);
                ce.setEventTime(event.getEventTime());
                ce.setAction(KeyEvent.ACTION_DOWN);
                ce.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
                eventListener.onGamesirCompositeButtonEvent(ce);
            }
        } else {
            String compositeName = onKeyUp(GamesirIndex.getGamapadIndex(event.getDeviceId()), gamesirButton);
            if (compositeName != null) {
                CompositeButtonEvent ce = new CompositeButtonEvent();
                ce.setCompositeName(compositeName);
                ce.setEventTime(event.getEventTime());
                ce.setAction(KeyEvent.ACTION_UP);
                ce.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
                eventListener.onGamesirCompositeButtonEvent(ce);
            }
        }

        eventListener.onGamesirButtonEvent(e);
        return true;
    }

    /**
     * @param event
     * @return 是否拦 false不拦 true拦截
     * @Description: KeyEvent处理
     */
    private boolean handleKeyEvent(KeyEvent event) {
        // Only the D-pad and gamepad button codes below map to a GamesirButton. Any other key code
        // returns false and is left to the system.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                //上键事件
                return handleButtonEvent(GamesirButton.BUTTON_UP, event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                //下键事件
                return handleButtonEvent(GamesirButton.BUTTON_DOWN, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                //左键事件
                return handleButtonEvent(GamesirButton.BUTTON_LEFT, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                //右键事件
                return handleButtonEvent(GamesirButton.BUTTON_RIGHT, event);
            case KeyEvent.KEYCODE_BUTTON_A:
                return handleButtonEvent(GamesirButton.BUTTON_A, event);
            case KeyEvent.KEYCODE_BUTTON_B:
                return handleButtonEvent(GamesirButton.BUTTON_B, event);
            case KeyEvent.KEYCODE_BUTTON_C:
                return handleButtonEvent(GamesirButton.BUTTON_C, event);
            case KeyEvent.KEYCODE_BUTTON_X:
                return handleButtonEvent(GamesirButton.BUTTON_X, event);
            case KeyEvent.KEYCODE_BUTTON_Y:
                return handleButtonEvent(GamesirButton.BUTTON_Y, event);
            case KeyEvent.KEYCODE_BUTTON_Z:
                return handleButtonEvent(GamesirButton.BUTTON_Z, event);
            case KeyEvent.KEYCODE_BUTTON_L1:
                return handleButtonEvent(GamesirButton.BUTTON_L1, event);
            case KeyEvent.KEYCODE_BUTTON_R1:
                return handleButtonEvent(GamesirButton.BUTTON_R1, event);
            case KeyEvent.KEYCODE_BUTTON_L2:
                return handleButtonEvent(GamesirButton.BUTTON_L2, event);
            case KeyEvent.KEYCODE_BUTTON_R2:
                return handleButtonEvent(GamesirButton.BUTTON_R2, event);
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                //L摇杆按键
                return handleButtonEvent(GamesirButton.BUTTON_THUMBL, event);
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                //R摇杆按键
                return handleButtonEvent(GamesirButton.BUTTON_THUMBR, event);
            case KeyEvent.KEYCODE_BUTTON_START:
                //START
                return handleButtonEvent(GamesirButton.BUTTON_START, event);
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                //SELECT
                return handleButtonEvent(GamesirButton.BUTTON_SELECT, event);
            default:
                break;
        }
        return false;
    }

    /**
     * @param event
     * @return 是否拦
     * @Description: MotionEvent 摇杆事件处理
     */
    private boolean handleAxisEvent(MotionEvent event) {
        //摇杆事件
        AxisEvent e = new AxisEvent();
        e.setEventTime(event.getEventTime());
        e.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));

        // The four stick axes use a 0.004 dead zone: a reading of 0.003 is sent as 0, while 0.005
        // is sent as is. The trigger values below have no dead zone.
        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.004f) {
            e.setLeft3DX(event.getAxisValue(MotionEvent.AXIS_X));
        } else {
            e.setLeft3DX(0);
        }
        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.004f) {
            e.setLeft3DY(event.getAxisValue(MotionEvent.AXIS_Y));
        } else {
            e.setLeft3DY(0);
        }
        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_Z)) > 0.004f) {
            e.setRight3DZ(event.getAxisValue(MotionEvent.AXIS_Z));
        } else {
            e.setRight3DZ(0);
        }
        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_RZ)) > 0.004f) {
            e.setRight3DRZ(event.getAxisValue(MotionEvent.AXIS_RZ));
        } else {
            e.setRight3DRZ(0);
        }

        float l2Value = 0;
        float r2Value = 0;

        //L2 依次取 AXIS_BRAKE、AXIS_LTRIGGER 中第一个非零值
        l2Value = event.getAxisValue(MotionEvent.AXIS_BRAKE);
        // For example, a pad reporting only AXIS_LTRIGGER at 0.7 yields L2 of 0.7. Only an exact 0
        // falls through, so a nonzero BRAKE reading of any sign is kept.
        if(l2Value == 0.0f){
            l2Value = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        }

        //R2 依次取 AXIS_GAS、AXIS_THROTTLE、AXIS_RTRIGGER 中第一个非零值
        r2Value = event.getAxisValue(MotionEvent.AXIS_GAS);
        // With GAS at 0 and THROTTLE at 0.5, R2 becomes 0.5 and RTRIGGER is not used.
        if(r2Value == 0.0f){
            r2Value = event.getAxisValue(MotionEvent.AXIS_THROTTLE);
        }

        if(r2Value == 0.0f){
            r2Value = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        }

        e.setL2(l2Value);
        e.setR2(r2Value);
        e.setMontionEvent(event);
        // When both hat axes read 0, the event is treated as stick input. Only the left stick (X
        // and Y) decides between the moved and centred cases, so right-stick or trigger motion
        // alone takes the centred branch and returns false.
        if (event.getAxisValue(MotionEvent.AXIS_HAT_X) == 0 && event.getAxisValue(MotionEvent.AXIS_HAT_Y) == 0) {
            //摇杆 还是发十字键信号
            if(Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.004f
                    || Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.004f){
                //有摇杆信号
                eventListener.onGamesirAxisEvent(e);
                // The listener already has the values. axis_key_event only decides whether the
                // system also sees the event (false) or it is consumed (true).
                if (axis_key_event) {
                    return false;
                } else {
                    return true;
                }
            }else{
                //摇杆信号复位
                eventListener.onGamesirAxisEvent(e);
                // Returns to centre are always reported and never consumed.
                return false;
            }
        } else {

            // With the initial currentModeFlags of 3, every hat event takes this branch: hat
            // values reach the listener and the event is not consumed.
            if(hasBothFlags()) {
                e.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
                e.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
                eventListener.onGamesirAxisEvent(e);
                return false;
            }else if(hasHatAxisFlag() && !hasBothFlags()){
                // Hat-only mode reports the hat values and consumes the event.
                e.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
                e.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
                eventListener.onGamesirAxisEvent(e);
                return true;
            }else if(hasDpadKeyFlag() && !hasBothFlags()){
                // Key-only mode reports the hat as 0 and leaves the event to the system.
                e.setHatX(0);
                e.setHatY(0);
                eventListener.onGamesirAxisEvent(e);
                return false;
            }else{
                // Reached only when neither low bit is set. The hat is reported and the event is
                // left unconsumed.
                e.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
                e.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
                eventListener.onGamesirAxisEvent(e);
                return false;
            }
        }
    }

    /**
     * @param padIndex 手柄序号
     * @param gamesirButton 按下的按键
     * @return 组合键名称，未匹配时为null
     * @Description: 返回组合键成功的key值 CompositeButtons中注册 并且状态改变的
     */
    public String onKeyDown(int padIndex, GamesirButton gamesirButton) {
        // Pads 1 to 4 use slots 0 to 3, and pad 5 would reuse slot 0. padIndex must be at least 1,
        // since Java's remainder keeps the sign and 0 gives index -1. A name is returned only when
        // the held mask equals a registered key exactly. With A|B registered, holding A then B
        // matches on B's press, but holding A, B and C matches nothing.
        buttonStates[(padIndex -1)%4] |= gamesirButton.value();
        if (compositeButtonMap.get(padIndex) != null) {
            return compositeButtonMap.get(padIndex).get(buttonStates[(padIndex -1)%4]);
        }
        return null;
    }

    /**
     * @param padIndex 手柄序号
     * @param gamesirButton 抬起的按键
     * @return 组合键名称，未匹配时为null
     * @Description: 返回组合键成功的key值名称 CompositeButtons中注册 并且状态改变的
     */
    public String onKeyUp(int padIndex, GamesirButton gamesirButton) {

        // Because the lookup uses the mask before the release, releasing any button of an exactly
        // held combination reports that combination. With A|B held, releasing B looks up A|B;
        // releasing A next looks up A alone.
        if (compositeButtonMap.get(padIndex) != null) {
            //保留抬起前的按键状态用于匹配组合键
            int[] tempbuttonStates=buttonStates.clone();
            buttonStates[(padIndex -1)%4] &= ~gamesirButton.value();
            return compositeButtonMap.get(padIndex).get(tempbuttonStates[(padIndex -1)%4]);
        }
        // The bit is cleared even for pads with no composite map, so buttonStates stays accurate
        // for combinations registered later.
        buttonStates[(padIndex -1)%4] &= ~gamesirButton.value();
        return null;
    }

    /* *****************************************************************************
        以下为回调方法
     *******************************************************************************/

    @Override
    public void onSearchStart() {
        // The search callbacks only log and append a line to the float window's connection log.
        LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor-->onSearchStart");
        MyWindowManager.updateConnLog("搜索设备开始...");
    }

    @Override
    public void onSearchOver() {
        LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor-->onSearchOver ");
        MyWindowManager.updateConnLog("搜索设备结束...");
    }

    @Override
    public void onDeviceFound(BluetoothDevice bluetoothdevice) {
        LogUtil.d(GamesirUtil.LOGTAG, "InputInterceptor onDeviceFound "+bluetoothdevice.getName()+"  bondState = "+bluetoothdevice.getBondState());
        // Only devices whose name passes checkHidDeviceName are handled. An unbonded one is sent
        // to pairing and a bonded one is connected at once; one still bonding is ignored here.
        if (GamesirUtil.checkHidDeviceName(bluetoothdevice.getName())) {
            MyWindowManager.updateConnLog("发现设备 " + bluetoothdevice.getName());
            //没有绑定的话 请求绑定
            if (BluetoothDevice.BOND_NONE == bluetoothdevice.getBondState()) {
                LogUtil.d(GamesirUtil.LOGTAG, "InputInterceptor onDeviceFound --> hidConncetUtil.pair");
                MyWindowManager.updateConnLog(bluetoothdevice.getName() + " 正在绑定...");
                hidConnectUtil.pair(bluetoothdevice);

                //已经绑定的话 开始链接
            } else if (BluetoothDevice.BOND_BONDED == bluetoothdevice.getBondState()) {
                LogUtil.d(GamesirUtil.LOGTAG, "InputInterceptor onDeviceFound --> onBonded(bluetoothdevice)");
                MyWindowManager.updateConnLog(bluetoothdevice.getName() + " 绑定成功");
                onBondedSuccess(bluetoothdevice);
            }
        }
    }

    @Override
    public void onBondedSuccess(BluetoothDevice bluetoothdevice) {
        LogUtil.d(GamesirUtil.LOGTAG, "InputInterceptor-->onBondedSuccess  "+bluetoothdevice.getName());
        //绑定成功后 连接设备
        if (GamesirUtil.checkHidDeviceName(bluetoothdevice.getName())) {
            // The StateEvent only carries the FoundDevice wrapper to the connect call. The choice
            // between SPP and HID follows BluetoothInstance.isConnSPP.
            StateEvent e = new StateEvent();
            e.setState(StateEvent.STATE_BOND_BONDED_SUCCESS);
            e.setFoundDevice(new FoundDevice(bluetoothdevice.getName(), bluetoothdevice));
            if (BluetoothInstance.getInstance().isConnSPP()) {
                BluetoothInstance.getInstance().startServiceConnectToSPP(mContext, e.getFoundDevice());
            } else {
                BluetoothInstance.getInstance().connectToHid(mContext, e.getFoundDevice());
            }
        }
    }

    @Override
    public void onBondedFaild(BluetoothDevice bluetoothdevice) {
        LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor-->onBondedFaild  "+bluetoothdevice.getName());
        if (GamesirUtil.checkHidDeviceName(bluetoothdevice.getName())) {
            MyWindowManager.updateConnLog(bluetoothdevice.getName() + " 绑定失败");
        }
    }

    @Override
    public void onUnBonded(BluetoothDevice bluetoothdevice) {
        LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor-->onUnBonded   "+bluetoothdevice.getName());
        if (GamesirUtil.checkHidDeviceName(bluetoothdevice.getName())) {
            MyWindowManager.updateConnLog(bluetoothdevice.getName() + " 解绑成功");
        }
    }

    @Override
    public void onHidConnected(BluetoothDevice bluetoothdevice) {
        LogUtil.d(GamesirUtil.LOGTAG, "InputInterceptor-->onHidConnected STATE_HID_CONNECTED ");
        if (GamesirUtil.checkHidDeviceName(bluetoothdevice.getName())) {
            // Updates the float window's static connection state, button text and icon. It sets
            // the public gamesirHidConnected flag and sends a usage report on a background thread.
            MyWindowManager.isHIDConnnected = true;
            MyWindowManager.conn_dev_name = bluetoothdevice.getName();
            MyWindowManager.updateHidStatus("断开");
            MyWindowManager.updateConnLog(bluetoothdevice.getName() + " HID模式连接成功");
            MyWindowManager.updateConnIcon();
            gamesirHidConnected = true;
            report_usage(bluetoothdevice.getName(), Build.MODEL, HID_CONNECT_MODEL);
        }
    }

    @Override
    public void onHidDisConnected(BluetoothDevice bluetoothdevice) {
        LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor-->onHidDisConnected STATE_HID_DISCONNECTED ");
        if (GamesirUtil.checkHidDeviceName(bluetoothdevice.getName())) {
            MyWindowManager.updateConnLog(bluetoothdevice.getName() + " HID模式断开连接");
            // Clears the HID flags and sets the button text back to connect. No usage report is
            // sent on disconnect.
            MyWindowManager.isHIDConnnected = false;
            MyWindowManager.conn_dev_name = bluetoothdevice.getName();
            MyWindowManager.updateHidStatus("连接");
            MyWindowManager.updateConnIcon();
            gamesirHidConnected = false;
        }
    }

    @Override
    public void onSPPConnected(BluetoothDevice bluetoothDevice) {
        //获取gamesir并展示信息
        LogUtil.d(GamesirUtil.LOGTAG, "6--> InputInterceptor-->onSPPConnected");
        if (GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())) {
            MyWindowManager.updateConnLog(bluetoothDevice.getName() + " SPP模式连接成功");
            // Same steps as onHidConnected for SPP: window state, icon, gamesirSppConnected, and a
            // usage report tagged SPP_CONNECT_MODEL.
            MyWindowManager.isSPPConnnected = true;
            MyWindowManager.conn_dev_name = bluetoothDevice.getName();
            MyWindowManager.updateSppStatus("断开");
            MyWindowManager.updateConnIcon();
            gamesirSppConnected = true;
            report_usage(bluetoothDevice.getName(), Build.MODEL, SPP_CONNECT_MODEL);
        }
    }

    @Override
    public void onSPPDisConnected(BluetoothDevice bluetoothDevice) {
        LogUtil.e(GamesirUtil.LOGTAG, "dis--> 7--> InputInterceptor-->onSPPDisConnected");
        if (GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())) {
            //转变icon
            MyWindowManager.updateConnLog(bluetoothDevice.getName() + " SPP模式断开连接");
            // Same steps as onHidDisConnected for SPP: clears the flags and restores the connect
            // text and icon.
            MyWindowManager.isSPPConnnected = false;
            MyWindowManager.conn_dev_name = bluetoothDevice.getName();
            MyWindowManager.updateSppStatus("连接");
            MyWindowManager.updateConnIcon();
            gamesirSppConnected = false;
        }
    }

}
