/*
 * Checks how key events from several pads reach per-pad button state, composite detection and pad
 * numbering. Devices are registered by id and their keys go through an InputInterceptor. Results
 * are read back with InputStatusManager.GetButton, or from the listener's recorded events when a
 * test builds the interceptor with recorder. Each test uses its own device ids, so a pad's number
 * depends only on the order of its first key in that test.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.xj.gamesir.sdk.model.GameSirButtonCode;
import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;

import org.junit.Test;

public class ButtonJobTest extends SdkTestBase {

    @Test
    public void aGamepadKeyIsReadBackWithGetButton() {
        // Built through InputStatusManager so that GetButton reads the state this interceptor
        // updates.
        InputInterceptor interceptor = InputStatusManager.CreateInputInterceptor(context);
        addGamepad(7, "Usb Joystick Usb Joystick");

        // The SDK must consume a pad key and return true; the release must clear the state that
        // the press set.
        assertTrue(interceptor.dispatchKeyEvent(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
        assertTrue(interceptor.dispatchKeyEvent(key(7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertFalse(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
    }

    @Test
    public void fourGamepadsAreKeptApart() {
        InputInterceptor interceptor = InputStatusManager.CreateInputInterceptor(context);
        int[] codes = {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y};
        int[] buttons = {GameSirButtonCode.BUTTON_A, GameSirButtonCode.BUTTON_B, GameSirButtonCode.BUTTON_X, GameSirButtonCode.BUTTON_Y};
        // Pads 20..23 each press a different button, so a pad number assigned to the wrong device
        // shows up as a wrong button.
        for (int pad = 0; pad < 4; pad++) {
            addGamepad(20 + pad, "Gamesir-G3s");
            assertTrue(interceptor.dispatchKeyEvent(key(20 + pad, KeyEvent.ACTION_DOWN, codes[pad])));
        }

        for (int pad = 1; pad <= 4; pad++) {
            for (int b = 0; b < 4; b++) {
                // Pad p must show exactly button p-1 pressed: pad 1 A, pad 2 B, pad 3 X, pad 4 Y,
                // and false for the other three.
                assertEquals("pad " + pad + " button " + b, pad - 1 == b, InputStatusManager.GetButton(buttons[b], pad));
            }
        }
    }

    @Test
    public void aHeldButtonOnPadOneDoesNotCompletePadFoursComposite() {
        InputInterceptor interceptor = new InputInterceptor(context, recorder);
        interceptor.registerCompositeButtons("A+B", GamesirButton.BUTTON_A, GamesirButton.BUTTON_B);
        for (int pad = 0; pad < 4; pad++) {
            addGamepad(30 + pad, "Gamesir-G3s");
        }

        // Pad 1 holds A and pad 4 holds B, with X and Y pressed on the pads in between; no
        // composite fires because A and B are held on different pads.
        interceptor.dispatchKeyEvent(key(30, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        interceptor.dispatchKeyEvent(key(31, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        interceptor.dispatchKeyEvent(key(32, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y));
        interceptor.dispatchKeyEvent(key(33, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(recorder.composites.isEmpty());

        // Pad 4 now holds both A and B, so exactly one composite fires and it carries pad number
        // 4.
        interceptor.dispatchKeyEvent(key(33, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(1, recorder.composites.size());
        assertEquals(GamePadIndex.GAMEPAD_4.value(), recorder.composites.get(0).getGamepadIndex());
    }

    @Test
    public void gamepadIndexesStayWithinOneToFourAndAreFreedOnRemoval() {
        InputInterceptor interceptor = new InputInterceptor(context, recorder);
        // Five pads 40..44 each press A once, so recorder.buttons gets entries 0..4 in that order.
        for (int pad = 0; pad < 5; pad++) {
            addGamepad(40 + pad, "Gamesir-G3s");
            interceptor.dispatchKeyEvent(key(40 + pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        }
        // The fourth and fifth pads both report 4, because 4 is the top number and no lower one is
        // free.
        assertEquals(4, recorder.buttons.get(3).getGamepadIndex());
        assertEquals(4, recorder.buttons.get(4).getGamepadIndex());

        // Removing device 41 is expected to free its number 2, the second number handed out.
        com.xj.gamesir.sdk.bluetooth.BluetoothInstance.getInstance().removeDeviceFromConnectedDevice("00:11:22:33:44:55", 41);
        addGamepad(50, "Gamesir-G3s");
        interceptor.dispatchKeyEvent(key(50, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        interceptor.dispatchKeyEvent(key(40, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        // Device 50 takes the freed 2, the lowest free number, while device 40 keeps 1; entries 5
        // and 6 are those two presses.
        assertEquals(2, recorder.buttons.get(5).getGamepadIndex());
        assertEquals(1, recorder.buttons.get(6).getGamepadIndex());
    }
}
