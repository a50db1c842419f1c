/*
 * Base class for the SDK's Robolectric tests. Before each test it uses reflection to put the SDK's
 * static fields back to fixed starting values. It then starts a new VendorServer, points
 * FloatWindowConfig.SERVER_URL at it, and installs HidHost as the adapter's HID host profile.
 * After each test it stops that server and destroys the float window service unless a test has
 * already released it. Subclasses build input devices, key and motion events, bound services and
 * remote Bluetooth devices through the helpers below, and run queued main-thread work with
 * idleMain or await.
 */
package com.xj.gamesir.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirBTConnector;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.floatwindow.IconLocation;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.receiver.CodeReceiverHelper;
import com.xj.gamesir.stubs.VendorServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays Android and the game for the tests: a fresh SDK state per test (the SDK keeps its state in
 * statics), the vendor-server stand-in on loopback, input devices and events, and a listener that
 * records what the SDK hands the game.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Set anew in resetSdk to the application Robolectric creates for this test; the instance
     * helpers reach system services through it.
     */
    protected Context context;
    /**
     * Each test gets its own server, so the forms it has recorded and the port the system picked
     * are never shared between tests.
     */
    protected VendorServer server;
    protected final Recorder recorder = new Recorder();
    protected final HidHost hidHost = new HidHost();
    /**
     * Stays null until a test calls provideFloatWindowService; stopServices checks it before
     * destroying anything.
     */
    protected ServiceController<FloatWindowService> floatWindowService;

    @Before
    public void resetSdk() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Android grants what the manifest asks for.
        shadowOf((Application) context).grantPermissions(context.getPackageManager().getPackageInfo(context.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Dropping the interceptor and emptying both state lists means no button or axis state
        // from an earlier test can be read back.
        setStatic(InputStatusManager.class, "interceptor", null);
        ((List<?>) getStatic(InputStatusManager.class, "buttonStates")).clear();
        ((List<?>) getStatic(InputStatusManager.class, "axisStates")).clear();
        // Mode 2 is the value anUnreachableServerLeavesTheDefaultMode expects to remain when no
        // server answer arrives.
        setStatic(InputInterceptor.class, "packageNameSupprotMode", 2);
        setStatic(InputInterceptor.class, "modeInitialized", false);
        // New four-element arrays, instead of zero-filling the old ones, so no test shares an
        // array with another.
        setStatic(InputInterceptor.class, "buttonStates", new int[4]);
        InputInterceptor.gamesirHidConnected = false;
        InputInterceptor.gamesirSppConnected = false;
        InputInterceptor.gamesirBLEConnected = false;
        setStatic(CodeReceiverHelper.class, "keyStates", new int[4]);
        setStatic(CodeReceiverHelper.class, "firstReport", new int[4]);
        setStatic(GamesirIndex.class, "gamepadIndexes", new android.util.SparseIntArray());
        // The window views, their params and both managers are set to null, so nothing built
        // against an earlier test's application survives into this one.
        for (String name : new String[] {"smallWindow", "bigWindow", "smallWindowParams", "bigWindowParams",
                "windowManager", "activityManager"}) {
            setStatic(MyWindowManager.class, name, null);
        }
        MyWindowManager.conn_dev_name = "";
        MyWindowManager.isBLEConnnected = false;
        MyWindowManager.isSPPConnnected = false;
        MyWindowManager.isHIDConnnected = false;
        MyWindowManager.isUSBConnnected = false;
        MyWindowManager.isHIDSupport = true;
        FloatWindowConfig.ICON_LOCATION = IconLocation.CENTER_RIGHT.value();
        FloatWindowConfig.setDisplayConnectIcon(true);
        FloatWindowConfig.setRecommendHID(false);
        setStatic(BluetoothInstance.class, "instance", null);
        // The SDK's adapter becomes Robolectric's default adapter for this test, the same one that
        // pad and HidHost use.
        setStatic(BluetoothInstance.class, "adapter", BluetoothAdapter.getDefaultAdapter());
        setStatic(GamesirBTConnector.class, "socket", null);
        GamesirBTConnector.setConnected(false);
        server = new VendorServer().start();
        // The URL comes from url(), so it carries the port picked for this test's server.
        FloatWindowConfig.SERVER_URL = server.url();
        // Registers hidHost as the HID_HOST proxy, so a profile request for HID_HOST on the
        // default adapter receives this object, and its connect and disconnect calls land in its
        // lists.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HID_HOST, hidHost);
    }

    @After
    public void stopServices() {
        server.stop();
        if (floatWindowService != null && !destroyed) {
            floatWindowService.destroy();
        }
    }

    /**
     * False in each new test instance and set only by releaseFloatWindowService.
     */
    private boolean destroyed;

    /** Android's part of bindService: the service is created and bound when the SDK asks for it. */
    protected void provideFloatWindowService() {
        // create() runs the service's onCreate; the binder from onBind(null) is what a later
        // bindService for this class receives.
        floatWindowService = Robolectric.buildService(FloatWindowService.class).create();
        provideBinding(FloatWindowService.class, floatWindowService.get().onBind(null));
    }

    protected void provideBinding(Class<?> service, android.os.IBinder binder) {
        // Robolectric hands the given binder to a bindService call whose intent matches this one;
        // the intent here names only the service's component.
        Intent intent = new Intent(context, service);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** A remote Bluetooth device with that address and name. */
    protected static BluetoothDevice pad(String address, String name) {
        // getRemoteDevice rejects a string that is not a valid colon-separated MAC address by
        // throwing IllegalArgumentException, so callers pass the form 00:11:22:33:44:0A.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Android's part of unbindService: the last client gone, the service is unbound and destroyed. */
    protected void releaseFloatWindowService() {
        // Unbinds, then destroys, then records the fact so that stopServices skips a second
        // destroy.
        floatWindowService.unbind().destroy();
        destroyed = true;
    }

    /** The floating window of that type on the screen, or null. */
    protected <T extends View> T window(Class<T> type) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns the first view, in the window manager shadow's order, that is an instance of the
        // type, so a subclass also matches.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Only for static fields: with a null receiver, Field.set throws for an instance field.
        // setAccessible makes private fields reachable.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        // Same rule as setStatic: the field must be static, and the value comes back as Object for
        // the caller to cast.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** An input device as Android lists it: a gamepad with sticks, or a keyboard. */
    protected InputDevice addInputDevice(int id, String name, boolean gamepad, int vendorId, int productId) {
        // A gamepad gets both gamepad and joystick sources and one AXIS_X range from -1 to 1. A
        // keyboard gets neither, which is how isStickJoy tells them apart in UtilitiesTest.
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name)
                .setVendorId(vendorId).setProductId(productId)
                .setSources(gamepad ? InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK : InputDevice.SOURCE_KEYBOARD);
        if (gamepad) {
            builder.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        InputDevice device = builder.build();
        // After this, InputDevice.getDevice(id) finds the device. key and motion depend on that
        // lookup, so the device must be added before its events are built.
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    protected InputDevice addGamepad(int id, String name) {
        return addInputDevice(id, name, true, 0, 0);
    }

    /** A key from the device, carrying the device as Android's input events do. */
    protected static KeyEvent key(int deviceId, int action, int keyCode) {
        // Down and event times are 0, and so are repeat, meta state, scan code and flags; the
        // source is the gamepad.
        KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
        // If the device was not added first, getDevice returns null and the event carries no
        // device.
        shadowOf(event).setDevice(InputDevice.getDevice(deviceId));
        return event;
    }

    /** A joystick motion from the device, axes given as AXIS_*, value pairs. */
    protected static MotionEvent motion(int deviceId, int action, float... axisValues) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Reads arguments in pairs, id then value: motion(7, ACTION_MOVE, MotionEvent.AXIS_X,
        // 0.5f) sets AXIS_X to 0.5. An odd count makes the last pair read past the array end and
        // throw.
        for (int i = 0; i < axisValues.length; i += 2) {
            coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        // Builds a single pointer with id 0, precision 1 on x and y, and the joystick source.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(InputDevice.getDevice(deviceId));
        return event;
    }

    protected static void idleMain() {
        // Runs only the tasks already due on the main looper and does not wait for other threads;
        // await is for that.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work other threads hand back to it. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition before idling, so a condition that already holds returns at once.
        // Each later round idles the main looper and sleeps 20 ms so the server and SDK threads
        // can progress, and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Android's HID host profile: hidden connect and disconnect, and the devices it has connected. */
    public static class HidHost implements BluetoothProfile {
        /**
         * Tests fill this list themselves. connect does not add to it, so a call made by the SDK
         * shows up only in connectCalls.
         */
        public final List<BluetoothDevice> connected = new ArrayList<BluetoothDevice>();
        public final List<BluetoothDevice> connectCalls = new ArrayList<BluetoothDevice>();
        public final List<BluetoothDevice> disconnectCalls = new ArrayList<BluetoothDevice>();

        /**
         * Always succeeds and only records the device; the connected list is left unchanged.
         */
        public boolean connect(BluetoothDevice device) {
            connectCalls.add(device);
            return true;
        }

        public boolean disconnect(BluetoothDevice device) {
            disconnectCalls.add(device);
            return true;
        }

        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return connected;
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return connected;
        }

        @Override
        public void onServiceConnected(android.os.IBinder service) {
        }

        @Override
        public void onServiceDisconnected() {
        }

        @Override
        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            // Membership uses BluetoothDevice.equals, so a different object with the same address
            // also counts as connected.
            return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
        }
    }

    /** The game's own listener, keeping every event it is handed. */
    protected static class Recorder implements IGameSirEventListener {
        /**
         * The events are kept in the order the SDK hands them over, one list per callback kind.
         */
        public final List<ButtonEvent> buttons = new ArrayList<ButtonEvent>();
        public final List<CompositeButtonEvent> composites = new ArrayList<CompositeButtonEvent>();
        public final List<AxisEvent> axes = new ArrayList<AxisEvent>();

        @Override
        public void onGamesirButtonEvent(ButtonEvent event) {
            buttons.add(event);
        }

        @Override
        public void onGamesirCompositeButtonEvent(CompositeButtonEvent event) {
            composites.add(event);
        }

        @Override
        public void onGamesirAxisEvent(AxisEvent event) {
            axes.add(event);
        }
    }
}
