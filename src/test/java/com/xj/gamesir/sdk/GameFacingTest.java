/*
 * Robolectric tests of how InputInterceptor turns key events, motion events and report broadcasts
 * into callbacks on the test recorder, and of which events it consumes rather than passing on.
 * Devices are added by input device id; device ids 7 and 8 come out as gamepad indices 1 and 2.
 * The static InputStatusManager API is checked alongside: the shared interceptor, axis lookup by
 * name, the connection state derived from InputInterceptor's static flags, and device-name checks
 * against a stored list. The mode tests write the mode into SharedPreferences before building an
 * interceptor.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.bluetooth.Constants;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;

import java.lang.reflect.Field;

import org.junit.Test;

public class GameFacingTest extends SdkTestBase {

    /**
     * Stores the mode under GAMESIR_FORBIDDEN, marks the run as not the first and stamps the last
     * time, then builds the interceptor. commit() writes synchronously, so the values are already
     * stored when the constructor runs.
     */
    private InputInterceptor sdkInMode(int mode) {
        context.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG, Context.MODE_PRIVATE).edit()
                .putInt(FloatWindowConfig.GAMESIR_FORBIDDEN, mode).putBoolean(FloatWindowConfig.GAMESIR_ISFIRST, false)
                .putLong(FloatWindowConfig.GAMESIR_LASTTIME, System.currentTimeMillis()).commit();
        return new InputInterceptor(context, recorder);
    }

    @Test
    public void theSdkIsCreatedOnceAndAGamesListenerGetsItsEvents() {
        // CreateInputInterceptor returns the same instance on a second call, and SetDebug sets
        // LogUtil.isDebug. Debug is switched back off so it does not carry into later tests.
        InputInterceptor first = InputStatusManager.CreateInputInterceptor(context);
        assertSame(first, InputStatusManager.CreateInputInterceptor(context));
        InputStatusManager.SetDebug(true);
        assertTrue(LogUtil.isDebug);
        InputStatusManager.SetDebug(false);

        // A separately built interceptor reports to the recorder: a START press on device 7
        // arrives as one button event with the SDK's BUTTON_START code, the down action and
        // gamepad index 1.
        InputInterceptor own = new InputInterceptor(context, recorder);
        addGamepad(7, "Gamesir-G3s");
        own.dispatchKeyEvent(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        assertEquals(1, recorder.buttons.size());
        assertEquals(GamesirButton.BUTTON_START.value(), recorder.buttons.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, recorder.buttons.get(0).getAction());
        assertEquals(1, recorder.buttons.get(0).getGamepadIndex());
    }

    @Test
    public void sticksTriggersAndHatAreReadUnderBothNames() {
        InputInterceptor sdk = InputStatusManager.CreateInputInterceptor(context);
        addGamepad(7, "Gamesir-G3s");

        // The motion is not consumed, yet its values are kept for GetAxis. GetAxis answers under
        // both the Android name and the SDK's own name, for example AXIS_X and L3D_X, TRIGGERL for
        // LTRIGGER, and AXIS_R2 for THROTTLE.
        assertFalse(sdk.dispatchGenericMotionEvent(motion(7, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_X, 0.5f,
                MotionEvent.AXIS_Y, 0.003f, MotionEvent.AXIS_Z, -0.7f, MotionEvent.AXIS_RZ, 0.2f,
                MotionEvent.AXIS_LTRIGGER, 0.6f, MotionEvent.AXIS_THROTTLE, 0.8f)));
        assertEquals(0.5f, InputStatusManager.GetAxis("AXIS_X"), 0);
        assertEquals(0.5f, InputStatusManager.GetAxis("L3D_X"), 0);
        // AXIS_Y was sent as 0.003 but reads back as 0, so values that small are flattened to
        // zero.
        assertEquals(0f, InputStatusManager.GetAxis("L3D_Y"), 0);
        assertEquals(-0.7f, InputStatusManager.GetAxis("R3D_Z"), 0);
        assertEquals(0.2f, InputStatusManager.GetAxis("AXIS_RZ"), 0);
        assertEquals(0.6f, InputStatusManager.GetAxis("TRIGGERL"), 0);
        assertEquals(0.8f, InputStatusManager.GetAxis("AXIS_R2"), 0);

        // An event carrying only the hat sets HAT_X to -1 under both names and makes AXIS_X read
        // 0, so an axis missing from a later event no longer keeps its old value.
        assertFalse(sdk.dispatchGenericMotionEvent(motion(7, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_HAT_X, -1f)));
        assertEquals(-1f, InputStatusManager.GetAxis("HAT_X"), 0);
        assertEquals(-1f, InputStatusManager.GetAxis("HAT_AXIS_X"), 0);
        assertEquals(0f, InputStatusManager.GetAxis("AXIS_X"), 0);
    }

    @Test
    public void triggersFallBackInOrder() {
        InputInterceptor sdk = new InputInterceptor(context, recorder);
        addGamepad(7, "Gamesir-G3s");
        // L2 takes BRAKE (0.4) over LTRIGGER (0.9), and R2 takes GAS (0.3) over THROTTLE and
        // RTRIGGER. The second event carries only RTRIGGER 0.7 and gives R2 = 0.7 and L2 = 0, so a
        // later axis is used when the ones before it read 0.
        sdk.dispatchGenericMotionEvent(motion(7, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_BRAKE, 0.4f, MotionEvent.AXIS_LTRIGGER, 0.9f,
                MotionEvent.AXIS_GAS, 0.3f, MotionEvent.AXIS_THROTTLE, 0.9f, MotionEvent.AXIS_RTRIGGER, 0.9f));
        sdk.dispatchGenericMotionEvent(motion(7, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_RTRIGGER, 0.7f));

        assertEquals(0.4f, recorder.axes.get(0).getL2(), 0);
        assertEquals(0.3f, recorder.axes.get(0).getR2(), 0);
        assertEquals(0f, recorder.axes.get(1).getL2(), 0);
        assertEquals(0.7f, recorder.axes.get(1).getR2(), 0);
    }

    @Test
    public void theHatFollowsTheModeFlagsAndSticksCanBeConsumed() throws Exception {
        InputInterceptor sdk = new InputInterceptor(context, recorder);
        addGamepad(7, "Gamesir-G3s");
        // currentModeFlags is private, so it is set through reflection to run the same hat event
        // under each flag value.
        Field flags = InputInterceptor.class.getDeclaredField("currentModeFlags");
        flags.setAccessible(true);
        MotionEvent hat = motion(7, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_HAT_Y, 1f);

        // Under flag 1 the hat event is consumed and reported with hatY 1. Under flag 2 it passes
        // through with hatY 0. Under flag 3 it passes through with hatY 1, and the original
        // MotionEvent is attached to the report.
        flags.setInt(sdk, 1);
        assertTrue(sdk.dispatchGenericMotionEvent(hat));
        assertEquals(1f, recorder.axes.get(0).getHatY(), 0);
        flags.setInt(sdk, 2);
        assertFalse(sdk.dispatchGenericMotionEvent(hat));
        assertEquals(0f, recorder.axes.get(1).getHatY(), 0);
        flags.setInt(sdk, 3);
        assertFalse(sdk.dispatchGenericMotionEvent(hat));
        assertEquals(1f, recorder.axes.get(2).getHatY(), 0);
        assertSame(hat, recorder.axes.get(2).getMontionEvent());

        // A stick event passes through until disableRockerWithDpad is called; after that the
        // interceptor consumes it.
        MotionEvent stick = motion(7, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_X, 0.5f);
        assertFalse(sdk.dispatchGenericMotionEvent(stick));
        sdk.disableRockerWithDpad();
        assertTrue(sdk.dispatchGenericMotionEvent(stick));

        // Hover and scroll events are neither consumed nor reported, so the five recorded axis
        // events are the three hat events and the two stick events.
        assertFalse(sdk.dispatchGenericMotionEvent(motion(7, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.AXIS_X, 0.5f)));
        assertFalse(sdk.dispatchGenericMotionEvent(motion(7, MotionEvent.ACTION_SCROLL, MotionEvent.AXIS_X, 0.5f)));
        assertEquals(5, recorder.axes.size());
    }

    private void press(InputInterceptor sdk, int device, int action, int keyCode) {
        sdk.dispatchKeyEvent(key(device, action, keyCode));
    }

    @Test
    public void compositeButtonsFireOnTheCompletingDownAndTheFirstUp() {
        InputInterceptor sdk = new InputInterceptor(context, recorder);
        addGamepad(7, "Gamesir-G3s");
        addGamepad(8, "Gamesir-G3s");
        // X+Y is registered for GAMEPAD_1 only, while L1+R1 has no index and applies to any pad.
        assertTrue(sdk.registerCompositeButtons(GamePadIndex.GAMEPAD_1, "X+Y", GamesirButton.BUTTON_X, GamesirButton.BUTTON_Y));
        assertTrue(sdk.registerCompositeButtons("L1+R1", GamesirButton.BUTTON_L1, GamesirButton.BUTTON_R1));

        // The composite fires once on the down that completes it (Y) and once on the first up (Y),
        // but not again on X's up: two events in all.
        press(sdk, 7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        assertTrue(recorder.composites.isEmpty());
        press(sdk, 7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y);
        press(sdk, 7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y);
        press(sdk, 7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X);
        assertEquals(2, recorder.composites.size());
        assertEquals("X+Y", recorder.composites.get(0).getCompositeName());
        assertEquals(KeyEvent.ACTION_DOWN, recorder.composites.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, recorder.composites.get(1).getAction());

        // On device 8, gamepad 2, X and Y together fire nothing because X+Y belongs to pad 1. L1
        // stays held while X and Y are released, so R1's down completes L1+R1, which fires with
        // gamepad index 2.
        press(sdk, 8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        press(sdk, 8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y);
        press(sdk, 8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1);
        press(sdk, 8, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X);
        press(sdk, 8, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(2, recorder.composites.size());
        press(sdk, 8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals("L1+R1", recorder.composites.get(2).getCompositeName());
        assertEquals(2, recorder.composites.get(2).getGamepadIndex());
    }

    @Test
    public void compositeButtonsAreModifiedUnregisteredAndRefusedTwice() {
        InputInterceptor sdk = new InputInterceptor(context, recorder);
        addGamepad(7, "Gamesir-G3s");
        // A second registration under an existing name is refused, as is a null name with or
        // without an index. Modify succeeds only for a name already registered.
        assertTrue(sdk.registerCompositeButtons(GamePadIndex.GAMEPAD_1, "combo", GamesirButton.BUTTON_A, GamesirButton.BUTTON_B));
        assertFalse(sdk.registerCompositeButtons(GamePadIndex.GAMEPAD_1, "combo", GamesirButton.BUTTON_X, GamesirButton.BUTTON_Y));
        assertFalse(sdk.registerCompositeButtons(GamePadIndex.GAMEPAD_1, null, GamesirButton.BUTTON_X, GamesirButton.BUTTON_Y));
        assertFalse(sdk.registerCompositeButtons(null, GamesirButton.BUTTON_X, GamesirButton.BUTTON_Y));
        assertFalse(sdk.modifyCompositeButtons(GamePadIndex.GAMEPAD_1, "other", GamesirButton.BUTTON_X, GamesirButton.BUTTON_Y));
        assertTrue(sdk.modifyCompositeButtons(GamePadIndex.GAMEPAD_1, "combo", GamesirButton.BUTTON_X, GamesirButton.BUTTON_Y));

        // After the modify, A and B no longer fire combo but X and Y do; after unregister, X and Y
        // fire nothing.
        press(sdk, 7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        press(sdk, 7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
        press(sdk, 7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        press(sdk, 7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(recorder.composites.isEmpty());
        press(sdk, 7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        press(sdk, 7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals("combo", recorder.composites.get(0).getCompositeName());
        press(sdk, 7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X);
        press(sdk, 7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y);

        sdk.unregisterCompositeButtons(GamePadIndex.GAMEPAD_1, "combo");
        int fired = recorder.composites.size();
        press(sdk, 7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        press(sdk, 7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(fired, recorder.composites.size());
    }

    /** A report as GamesirService or BluetoothBLeService broadcasts it. */
    private void report(int keyIndex, int... pressed) {
        // Builds a 17-slot key array with 1 at each pressed index, plus an all-zero 8-slot 3D
        // array. It broadcasts them under keyIndex and runs the looper so the receiver has handled
        // the report before the test goes on.
        int[] codes = new int[17];
        for (int p : pressed) {
            codes[p] = 1;
        }
        context.sendBroadcast(new Intent(Constants.KEY_CODE_FROM_SERVICE).putExtra(Constants.KEY_INDEX, keyIndex)
                .putExtra(Constants.KEY_CODE, codes).putExtra(Constants.KEY_3D, new float[8]));
        idleMain();
    }

    @Test
    public void compositeButtonsFireFromPadReports() {
        InputInterceptor sdk = new InputInterceptor(context, recorder);
        provideFloatWindowService();
        sdk.onResume();
        sdk.registerCompositeButtons("A+B", GamesirButton.BUTTON_A, GamesirButton.BUTTON_B);

        // The first report, with A and B both down, yields no button event. Across the four
        // reports the recorder gets one axis event per report, four button events with A first,
        // and exactly one A+B pair, down (action 0) then up (action 1).
        report(100, 0, 1);
        assertTrue(recorder.buttons.isEmpty());
        report(100, 0);
        report(100, 0, 1);
        report(100);
        assertEquals(2, recorder.composites.size());
        assertEquals("A+B", recorder.composites.get(0).getCompositeName());
        assertEquals(0, recorder.composites.get(0).getAction());
        assertEquals(1, recorder.composites.get(1).getAction());
        assertEquals(GamesirButton.BUTTON_A.value(), recorder.buttons.get(0).getKeyCode());
        assertEquals(4, recorder.buttons.size());
        assertEquals(4, recorder.axes.size());

        // Pads 1 and 4 hold their buttons apart: A on pad 1 and B on pad 4 make no A+B.
        for (int keyIndex = 101; keyIndex <= 103; keyIndex++) {
            report(keyIndex);
        }
        report(100, 0);
        report(103, 1);
        assertEquals(2, recorder.composites.size());
        assertEquals(4, recorder.buttons.get(5).getGamepadIndex());
    }

    @Test
    public void theModesDecideWhichKeysAreTaken() {
        addGamepad(7, "Gamesir-G3s");
        addInputDevice(8, "USB Keyboard", false, 0x04d9, 0x1503);
        // Mode 0: a gamepad key from the keyboard (device 8) is consumed and reported, while BACK
        // passes through.
        InputInterceptor sdk = sdkInMode(0);
        assertTrue(sdk.dispatchKeyEvent(key(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertFalse(sdk.dispatchKeyEvent(key(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, recorder.buttons.size());

        // Mode 1: on the pad, A is taken, while BACK, MENU and both volume keys pass through
        // without being reported.
        sdk = sdkInMode(1);
        assertTrue(sdk.dispatchKeyEvent(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        for (int passes : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            assertFalse(sdk.dispatchKeyEvent(key(7, KeyEvent.ACTION_DOWN, passes)));
        }
        assertEquals(1, recorder.buttons.size());

        // Mode 2: the keyboard's A is consumed but not reported, the pad's BACK passes through and
        // its A is reported, and a keyboard with zero vendor and product ids is not consumed.
        sdk = sdkInMode(2);
        assertTrue(sdk.dispatchKeyEvent(key(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(1, recorder.buttons.size());
        assertFalse(sdk.dispatchKeyEvent(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(sdk.dispatchKeyEvent(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(2, recorder.buttons.size());
        addInputDevice(9, "Virtual Keyboard", false, 0, 0);
        assertFalse(sdk.dispatchKeyEvent(key(9, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));

        // The check is kept per device id: the keyboard stays refused under a pad's name.
        shadowOf(context.getSystemService(InputManager.class)).removeInputDevice(8);
        addGamepad(8, "Gamesir-G3s");
        assertTrue(sdk.dispatchKeyEvent(key(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(2, recorder.buttons.size());
    }

    @Test
    public void aDeviceIsKnownByNameListOrIdsAlsoFromTheGamesDeviceInfo() {
        // Device 7 is accepted by its name, and device 8 by the data addInputDevice gives it,
        // since its name is unlisted. Ids 60 and 61 have no device and are accepted only through
        // the InputDeviceInfo name passed with the event. The motion on 61 is reported but not
        // consumed, which gives three button events and one axis event.
        InputInterceptor sdk = new InputInterceptor(context, recorder);
        addGamepad(7, "Usb Joystick Usb Joystick");
        addInputDevice(8, "Pad-Z", true, 0x05ac, 0x055a);
        InputInterceptor.InputDeviceInfo info = sdk.new InputDeviceInfo();
        info.name = "Gamesir-G2u";

        assertTrue(sdk.dispatchKeyEvent(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(sdk.dispatchKeyEvent(key(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
        assertTrue(sdk.dispatchKeyEvent(key(60, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X), info));
        assertTrue(sdk.dispatchGenericMotionEvent(motion(61, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_X, 0.5f), info) == false);
        assertEquals(3, recorder.buttons.size());
        assertEquals(1, recorder.axes.size());
    }

    @Test
    public void theConnectionStatePrefersHidThenSppThenBle() {
        // With no flag set the state is 0. Setting BLE gives 3, adding SPP gives 2 and adding HID
        // gives 1, so HID wins over SPP and SPP over BLE.
        assertEquals(0, InputStatusManager.GameSirConnected());
        InputInterceptor.gamesirBLEConnected = true;
        assertEquals(3, InputStatusManager.GameSirConnected());
        InputInterceptor.gamesirSppConnected = true;
        assertEquals(2, InputStatusManager.GameSirConnected());
        InputInterceptor.gamesirHidConnected = true;
        assertEquals(1, InputStatusManager.GameSirConnected());
        assertEquals(0, InputStatusManager.getPackageNameSupportMode());
    }

    @Test
    public void checkIsGamesirByNameAndByTheStoredList() {
        // A name matches when it contains the Gamesir name regardless of case, or when it is on
        // the device list, as the joystick name is here.
        assertTrue(InputStatusManager.CheckIsGamesir(context, "My GameSir pad"));
        assertTrue(InputStatusManager.CheckIsGamesir(context, "usb joystick usb joystick"));
        // A device not in the kernel's table has no ids, which match no entry.
        assertFalse(InputStatusManager.CheckIsGamesir(context, "USB Keyboard"));
        // Once the stored list holds a value that does not parse as a complete JSON list, the
        // joystick name stops matching. The lookup therefore goes by the stored value whenever one
        // is present.
        context.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG, Context.MODE_PRIVATE).edit()
                .putString(FloatWindowConfig.GAMESIR_GAMESIRLIST, "[{\"driveName\":").commit();
        assertFalse(InputStatusManager.CheckIsGamesir(context, "usb joystick usb joystick"));
    }
}
