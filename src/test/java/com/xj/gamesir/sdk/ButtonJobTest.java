package com.xj.gamesir.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.xj.gamesir.sdk.model.GameSirButtonCode;

import org.junit.Test;

public class ButtonJobTest extends SdkTestBase {

    @Test
    public void aGamepadKeyIsReadBackWithGetButton() {
        InputInterceptor interceptor = InputStatusManager.CreateInputInterceptor(context);
        addGamepad(7, "Usb Joystick Usb Joystick");

        assertTrue(interceptor.dispatchKeyEvent(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
        assertTrue(interceptor.dispatchKeyEvent(key(7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertFalse(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
    }
}
