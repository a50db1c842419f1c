/*
 * Tests the SDK's exchanges with VendorServer. Building an InputInterceptor makes the SDK post
 * connectmodel, then store the answer in its SharedPreferences and obey the mode. An SPP
 * connection posts a usage report. Later asks are limited by time and by a stored limit, a hid
 * entry recommends HID, an unreachable server leaves the default mode, and the server's device
 * list names devices. Answers arrive on other threads, so tests wait with await until the stored
 * data appears.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.model.GameSirButtonCode;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

public class VendorServerJobsTest extends SdkTestBase {

    private SharedPreferences prefs() {
        // The SDK's own preference file, read directly to check what the answers stored.
        return context.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG, Context.MODE_PRIVATE);
    }

    private void awaitAnswer() throws Exception {
        // The tests treat the check-limit key appearing as the sign that a connectmodel answer has
        // been stored.
        await(() -> prefs().contains(FloatWindowConfig.GAMESIR_CHECK_LIMIT));
    }

    @Test
    public void theServersModeIsStoredAndObeyed() throws Exception {
        // Mode 1 for this package, with a reconnect limit of 3.
        server.setMode(context.getPackageName(), 1);
        server.setLimitReconnect(3);
        InputInterceptor interceptor = InputStatusManager.CreateInputInterceptor(context);
        awaitAnswer();
        // The gamepad is added only after the answer is stored, so its key is handled under mode
        // 1.
        addGamepad(7, "Gamesir-G3s");

        // Under mode 1 the key is consumed, yet button A is not recorded as pressed.
        assertTrue(interceptor.dispatchKeyEvent(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertFalse(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
        assertEquals(1, InputStatusManager.getPackageNameSupportMode());
        assertEquals(1, prefs().getInt(FloatWindowConfig.GAMESIR_FORBIDDEN, 0));
        assertFalse(prefs().getBoolean(FloatWindowConfig.GAMESIR_ISFIRST, true));
        // The last-check time must have been written within the last minute.
        assertTrue(System.currentTimeMillis() - prefs().getLong(FloatWindowConfig.GAMESIR_LASTTIME, 0) < 60000);
        assertEquals(new JSONArray(FloatWindowConfig.GAMESIR_GAMESIRLIST_DEFAULT).toString(),
                prefs().getString(FloatWindowConfig.GAMESIR_GAMESIRLIST, ""));
        assertEquals(3, prefs().getInt(FloatWindowConfig.GAMESIR_CHECK_LIMIT, 0));
        // The connectmodel form carries this package's name and sdkversion "4".
        Map<String, String> form = server.posted("connectmodel").get(0);
        assertEquals(context.getPackageName(), form.get("package"));
        assertEquals("4", form.get("sdkversion"));
    }

    @Test
    public void aConnectionSendsTheUsageReport() throws Exception {
        InputInterceptor interceptor = new InputInterceptor(context, recorder);
        BluetoothDevice pad = pad("00:11:22:33:44:55", "Gamesir-G3s");

        // The report's connect_model must be SPP_CONNECT_MODEL, and device_model must be the
        // phone's Build.MODEL.
        interceptor.onSPPConnected(pad);
        await(() -> server.posted("collect_joystick_active_sdk").size() == 1);

        Map<String, String> report = server.posted("collect_joystick_active_sdk").get(0);
        assertEquals("Gamesir-G3s", report.get("joystick_model"));
        assertEquals(InputInterceptor.SPP_CONNECT_MODEL, report.get("connect_model"));
        assertEquals(android.os.Build.MODEL, report.get("device_model"));
    }

    @Test
    public void theModeIsAskedAgainOnlyAfterAnHourAndNeverOnceLimited() throws Exception {
        // First build: a stored limit of 1 blocks any request, even though no earlier check is
        // stored.
        prefs().edit().putInt(FloatWindowConfig.GAMESIR_CHECK_LIMIT, 1).commit();
        new InputInterceptor(context, recorder);
        // Second build: limit 0 and not first, but the last check was 50 minutes ago, so there is
        // still no request.
        prefs().edit().putInt(FloatWindowConfig.GAMESIR_CHECK_LIMIT, 0).putBoolean(FloatWindowConfig.GAMESIR_ISFIRST, false)
                .putLong(FloatWindowConfig.GAMESIR_LASTTIME, System.currentTimeMillis() - 50 * 60 * 1000).commit();
        new InputInterceptor(context, recorder);
        // Third build: the last check was 61 minutes ago, so this is the only build that asks.
        long hourAgo = System.currentTimeMillis() - 61 * 60 * 1000;
        prefs().edit().putLong(FloatWindowConfig.GAMESIR_LASTTIME, hourAgo).commit();
        new InputInterceptor(context, recorder);

        // Waits for the answer to replace hourAgo before counting, so the one post counted is the
        // third build's.
        await(() -> prefs().getLong(FloatWindowConfig.GAMESIR_LASTTIME, 0) != hourAgo);
        assertEquals(1, server.posted("connectmodel").size());
    }

    @Test
    public void hidInTheAnswerRecommendsHid() throws Exception {
        // A connect list containing "hid" must set both the HID recommendation and the stored
        // HID-support flag.
        server.setMode(context.getPackageName(), 2, "spp", "hid");
        new InputInterceptor(context, recorder);
        awaitAnswer();

        assertTrue(FloatWindowConfig.getRecommendHID());
        assertTrue(prefs().getBoolean(FloatWindowConfig.GAMESIR_SUPPORTHID, false));
    }

    @Test
    public void anUnreachableServerLeavesTheDefaultMode() throws Exception {
        // The server stops before the interceptor asks, and the 500 ms sleep gives the failing
        // request time to finish.
        server.stop();
        InputInterceptor interceptor = InputStatusManager.CreateInputInterceptor(context);
        Thread.sleep(500);
        addGamepad(7, "Gamesir-G3s");

        // With no answer the mode stays 2 and no forbidden value is stored; key A is then both
        // consumed and recorded.
        assertEquals(2, InputStatusManager.getPackageNameSupportMode());
        assertFalse(prefs().contains(FloatWindowConfig.GAMESIR_FORBIDDEN));
        assertTrue(interceptor.dispatchKeyEvent(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(InputStatusManager.GetButton(GameSirButtonCode.BUTTON_A));
    }

    @Test
    public void aDeviceTheServerListsIsNamedFromTheStoredList() throws Exception {
        // The ids given to addInputDevice below do not match the listed vid and pid, so the name
        // must be found through driveName.
        server.addDevice("Pad-X1", "Pad X one", "1234", "5678");
        new InputInterceptor(context, recorder);
        awaitAnswer();

        assertEquals("Pad X one", InputDeviceUtil.getDisplayName(context, addInputDevice(9, "Pad-X1", true, 0x1, 0x2)));
    }
}
