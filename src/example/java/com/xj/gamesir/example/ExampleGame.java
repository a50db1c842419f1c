/*
 * Runs a short game session against the SDK inside Robolectric and prints what the SDK reports. It
 * grants the manifest's permissions, starts the local VendorServer and points
 * FloatWindowConfig.SERVER_URL at it, then creates an InputInterceptor with a printing listener
 * and arranges for Android to bind FloatWindowService. After that it resumes the SDK, waits for
 * the server's mode to reach shared preferences, feeds key and motion events from a synthetic pad
 * and keyboard, opens the connection dialog, reads its status line and tears everything down. The
 * binding and SERVER_URL are both in place before onResume, because the wait for the mode follows
 * that call.
 */
package com.xj.gamesir.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.floatwindow.FloatWindowBigView;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.model.GamesirButton;
import com.xj.gamesir.stubs.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A short game on the SDK. Robolectric is its Android host; this class plays the game and does
 * Android's part (input devices, binding the floating-window service), no more. The vendor's server
 * is the stand-in from stubs/. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * The Robolectric application that the SDK, the shadows and the preference reads below all
     * share.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void play() throws Exception {
        // Android grants what the manifest asks for.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A fresh local server for each run; it is stopped last, after the SDK and the service are
        // gone.
        VendorServer server = new VendorServer().start();
        // Sets what the server answers for this package; the print after the wait shows what the
        // SDK stored from that answer.
        server.setMode(app.getPackageName(), 2, "hid");
        FloatWindowConfig.SERVER_URL = server.url();

        // The game creates the SDK with its own listener.
        InputInterceptor sdk = new InputInterceptor(app, new IGameSirEventListener() {
            // Each listener method only prints, and any action other than ACTION_DOWN is shown as
            // up.
            public void onGamesirButtonEvent(ButtonEvent e) {
                System.out.println("  button    pad " + e.getGamepadIndex() + " code 0x" + Integer.toHexString(e.getKeyCode())
                        + (e.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
            }

            // The name reported here is the one passed to registerCompositeButtons, so A+B in this
            // game.
            public void onGamesirCompositeButtonEvent(CompositeButtonEvent e) {
                System.out.println("  composite pad " + e.getGamepadIndex() + " " + e.getCompositeName()
                        + (e.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
            }

            // Prints only the left stick and the two triggers; the right stick and hat values are
            // not shown.
            public void onGamesirAxisEvent(AxisEvent e) {
                System.out.println("  axis      pad " + e.getGamepadIndex() + " left " + e.getLeft3DX() + "," + e.getLeft3DY()
                        + " L2 " + e.getL2() + " R2 " + e.getR2());
            }
        });
        // Registers A+B so that holding both buttons on one pad reaches
        // onGamesirCompositeButtonEvent.
        sdk.registerCompositeButtons("A+B", GamesirButton.BUTTON_A, GamesirButton.BUTTON_B);

        // Android binds FloatWindowService when the SDK asks for it.
        ServiceController<FloatWindowService> floatWindows = Robolectric.buildService(FloatWindowService.class).create();
        // The intent names FloatWindowService, so its component is what the shadow matches when
        // the SDK binds.
        Intent bind = new Intent(app, FloatWindowService.class);
        // From here on, any bind to that component receives the binder returned by the created
        // service's onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), floatWindows.get().onBind(bind));
        sdk.onResume();
        // Runs the main-looper work that onResume posted before the wait begins.
        shadowOf(Looper.getMainLooper()).idle();

        // Polls every 20 ms for at most 10 s; on timeout the print below shows -1, the default
        // passed to getInt.
        long end = System.currentTimeMillis() + 10000;
        while (!prefs().contains(FloatWindowConfig.GAMESIR_FORBIDDEN) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        System.out.println("mode from the server: " + prefs().getInt(FloatWindowConfig.GAMESIR_FORBIDDEN, -1)
                + ", HID recommended: " + FloatWindowConfig.getRecommendHID());

        // Pad id 7 with gamepad and joystick sources and an AXIS_X range of -1..1, added to
        // InputManager so the device can be found by its id.
        InputDevice pad = addDevice(new InputDevice.Builder().setId(7).setName("Gamesir-G3s")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0));
        // A device with only the keyboard source, used to show what the SDK returns for a device
        // that is not a pad.
        InputDevice keyboard = addDevice(new InputDevice.Builder().setId(8).setName("USB Keyboard")
                .setVendorId(0x04d9).setProductId(0x1503).setSources(InputDevice.SOURCE_KEYBOARD));
        // A down, B down, B up, A up: both buttons are held together on one pad, which is the case
        // the A+B registration reports.
        int[][] keys = {{KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A}, {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B},
                {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B}, {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A}};
        for (int[] k : keys) {
            System.out.println("dispatchKeyEvent(" + pad.getName() + ", " + (k[1] == KeyEvent.KEYCODE_BUTTON_A ? "BUTTON_A" : "BUTTON_B")
                    + (k[0] == KeyEvent.ACTION_DOWN ? " down" : " up") + ")");
            // The boolean the SDK returns for each event is printed unchanged.
            System.out.println("  returned " + sdk.dispatchKeyEvent(key(pad, k[0], k[1])));
        }
        System.out.println("dispatchGenericMotionEvent(" + pad.getName() + ", stick right, R2 half)");
        // Full right on AXIS_X and 0.5 on AXIS_GAS, built by stick below.
        System.out.println("  returned " + sdk.dispatchGenericMotionEvent(stick(pad, 1f, 0.5f)));
        System.out.println("dispatchKeyEvent(" + keyboard.getName() + ", KEYCODE_SPACE down)");
        System.out.println("  returned " + sdk.dispatchKeyEvent(key(keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)));

        // Opening the dialog goes through the main looper, so the looper is idled before the
        // window list is read.
        sdk.openConnectDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Scans every view held by the shadow window manager and reads the TextView with id 10003,
        // the same id ConnectionsTest reads status messages from.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window instanceof FloatWindowBigView) {
                System.out.println("connection dialog status line: " + ((TextView) window.findViewById(10003)).getText());
            }
        }

        // Shutdown runs in the reverse order of setup: the SDK first, then the service binding,
        // then the server.
        sdk.OnDestory();
        floatWindows.unbind().destroy();
        server.stop();
    }

    /**
     * Fetches the GAMESIR_CONFIG preferences on every call, so the wait loop sees values the SDK
     * writes after the loop starts.
     */
    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG, Context.MODE_PRIVATE);
    }

    /**
     * Builds the device and adds it to the shadow InputManager so that InputManager lists it.
     */
    private InputDevice addDevice(InputDevice.Builder builder) {
        InputDevice device = builder.build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    /**
     * Times and repeat count are zero, and the device id and sources are copied from the device;
     * the shadow's setDevice makes getDevice return this same object.
     */
    private static KeyEvent key(InputDevice device, int action, int code) {
        KeyEvent event = new KeyEvent(0, 0, action, code, 0, 0, device.getId(), 0, 0, device.getSources());
        shadowOf(event).setDevice(device);
        return event;
    }

    /**
     * One pointer with default properties in ACTION_MOVE; only AXIS_X and AXIS_GAS are set, and
     * the source is SOURCE_JOYSTICK whatever sources the device has.
     */
    private static MotionEvent stick(InputDevice device, float x, float r2) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_GAS, r2);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, device.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(device);
        return event;
    }
}
