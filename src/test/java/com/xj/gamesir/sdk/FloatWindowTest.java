/*
 * Robolectric tests of the floating connection icon and dialog, driven through InputStatusManager,
 * InputInterceptor and the static MyWindowManager. Most tests start the SDK with startSdk, then
 * find the current icon (FloatWindowSmallView) or dialog (FloatWindowBigView) with window(...) and
 * check its layout params, child views or texts. MyWindowManager keeps static state such as
 * smallWindowParams and isHIDSupport, so some tests reset or set it directly before creating a
 * window. The dialog's layout is addressed by position: the tiles sit in its first child, and the
 * settings button is the first child of its third child.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.xj.gamesir.sdk.bluetooth.Constants;
import com.xj.gamesir.sdk.bluetooth.GamesirService;
import com.xj.gamesir.sdk.floatwindow.FloatWindowBigView;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowSmallView;
import com.xj.gamesir.sdk.floatwindow.IconLocation;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

import java.util.Collections;

import org.junit.Test;

public class FloatWindowTest extends SdkTestBase {

    /**
     * Brings the SDK up in the order the other tests rely on: create the shared interceptor, make
     * the float window service available, call OnStart, then run the main looper so that work
     * posted to it has run before any assertion.
     */
    private InputInterceptor startSdk() throws Exception {
        InputInterceptor sdk = InputStatusManager.CreateInputInterceptor(context);
        provideFloatWindowService();
        InputStatusManager.OnStart();
        idleMain();
        return sdk;
    }

    /**
     * Both screen helpers read the default display through the window service, so expected
     * positions are computed from the same display the windows are placed on.
     */
    private int screenWidth() {
        return ((WindowManager) context.getSystemService(WINDOW)).getDefaultDisplay().getWidth();
    }

    private int screenHeight() {
        return ((WindowManager) context.getSystemService(WINDOW)).getDefaultDisplay().getHeight();
    }

    private static final String WINDOW = android.content.Context.WINDOW_SERVICE;

    /**
     * The icon appears only after posted work has run, so this polls until window() finds it and
     * then returns it.
     */
    private FloatWindowSmallView awaitIcon() throws Exception {
        await(() -> window(FloatWindowSmallView.class) != null);
        return window(FloatWindowSmallView.class);
    }

    /**
     * Reads the colour at the centre pixel of the bitmap in the icon's first child ImageView, so
     * the test checks what the icon actually draws.
     */
    private static int iconColour(FloatWindowSmallView icon) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) icon.getChildAt(0)).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startRegistersAndBindsAndStopUndoesIt() throws Exception {
        // OnStart must register exactly one receiver for the scan-start action and one for ACL
        // connections, and opening the dialog must add a FloatWindowBigView.
        InputInterceptor sdk = startSdk();
        Application app = (Application) context;
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Constants.ACTION_BLE_SCAN_START)).size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)).size());
        sdk.openConnectDialog();
        idleMain();
        assertNotNull(window(FloatWindowBigView.class));

        // OnDestory must remove both receivers, unbind one service connection and stop
        // GamesirService.
        InputStatusManager.OnDestory();
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Constants.ACTION_BLE_SCAN_START)).size());
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)).size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(GamesirService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The windows are checked as gone only after the float window service is released and the
        // looper has run.
        releaseFloatWindowService();
        idleMain();
        assertNull(window(FloatWindowBigView.class));
        assertNull(window(FloatWindowSmallView.class));
    }

    @Test
    public void theIconShowsTheConnectionAndATapOpensTheDialog() throws Exception {
        startSdk();
        FloatWindowSmallView icon = awaitIcon();
        // With no location chosen, the icon starts at the right edge half way down: x equals the
        // screen width and y half the height.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        assertEquals(screenWidth(), params.x);
        assertEquals(screenHeight() / 2, params.y);
        int disconnected = iconColour(icon);

        // An ACL-connected broadcast for a device named as a Gamesir pad must change the icon's
        // centre colour from the disconnected value to the connected one.
        BluetoothDevice pad = pad("00:11:22:33:44:55", "Gamesir-G3s");
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
        idleMain();
        int connected = iconColour(icon);
        assertEquals(0xFF999999, disconnected);
        assertEquals(0xFF2ECC40, connected);

        // A down at (100, 100) and an up at (105, 100), only 5 px apart, count as a tap: the
        // dialog opens and the icon is removed.
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 105, 100, 0));
        assertNotNull(window(FloatWindowBigView.class));
        assertNull(window(FloatWindowSmallView.class));
    }

    @Test
    public void theDialogShowsTheTilesAndTheirStates() throws Exception {
        // BLE is reported as supported so that the BLE status view shows the connect label rather
        // than the unsupported text checked in theBadgeGoesToTheRecommendedTile.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        InputInterceptor sdk = startSdk();
        sdk.openConnectDialog();
        idleMain();
        FloatWindowBigView dialog = window(FloatWindowBigView.class);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) dialog.getLayoutParams();
        // The dialog is centred: with a 1080 px wide screen and a viewWidth of 600, x would be 540
        // - 300 = 240.
        assertEquals(screenWidth() / 2 - FloatWindowBigView.viewWidth / 2, params.x);
        assertEquals(screenHeight() / 2 - FloatWindowBigView.viewHeight / 2, params.y);
        // Views 10004, 10001, 10002 and 10003 hold the BLE, HID and SPP status and the connection
        // log, as the update calls below confirm. With BLE supported, the first tile carries the
        // recommended badge.
        assertEquals("连接", text(dialog, 10004));
        assertEquals("连接", text(dialog, 10001));
        assertEquals("连接", text(dialog, 10002));
        assertEquals("请在上方选择手柄连接模式", text(dialog, 10003));
        assertEquals("推荐", ((TextView) tile(dialog, 0).getChildAt(0)).getText().toString());

        // Each static update call rewrites the matching text on the open dialog at once, without
        // the looper being run.
        MyWindowManager.updateConnLog("log");
        MyWindowManager.updateHidStatus("hid");
        MyWindowManager.updateSppStatus("spp");
        MyWindowManager.updateBleStatus("ble");
        assertEquals("log", text(dialog, 10003));
        assertEquals("hid", text(dialog, 10001));
        assertEquals("spp", text(dialog, 10002));
        assertEquals("ble", text(dialog, 10004));

        // The settings button closes the dialog and starts the system Bluetooth settings screen.
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        settingsButton(dialog).performClick();
        assertNull(window(FloatWindowBigView.class));
        Intent settings = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        sdk.openConnectDialog();
        idleMain();
        // The tile at child index 6 closes the dialog and brings the icon back.
        tile(window(FloatWindowBigView.class), 6).performClick();
        assertNull(window(FloatWindowBigView.class));
        assertNotNull(window(FloatWindowSmallView.class));

        sdk.openConnectDialog();
        idleMain();
        assertNotNull(window(FloatWindowBigView.class));
        sdk.closeConnectDialog();
        idleMain();
        assertNull(window(FloatWindowBigView.class));

        // Without its pictures the dialog still opens, and Bluetooth is still switched on.
        AssetManager noPictures = new AssetManager();
        // Bluetooth is switched off first, so the assertion below shows that createBigWindow
        // switched it on even though no pictures could be loaded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MyWindowManager.createBigWindow(new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return noPictures;
            }
        });
        assertNotNull(window(FloatWindowBigView.class));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    private static ViewGroup tile(FloatWindowBigView dialog, int index) {
        return (ViewGroup) ((ViewGroup) dialog.getChildAt(0)).getChildAt(index);
    }

    private static View settingsButton(FloatWindowBigView dialog) {
        return ((ViewGroup) dialog.getChildAt(2)).getChildAt(0);
    }

    @Test
    public void theIconHidesAndComesBackAndLeavesWithTheApp() throws Exception {
        InputInterceptor sdk = startSdk();
        awaitIcon();

        sdk.setHiddenConnectIcon();
        await(() -> window(FloatWindowSmallView.class) == null);
        sdk.setDisplayConnectIcon();
        awaitIcon();

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 0, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        await(() -> window(FloatWindowSmallView.class) == null);
    }

    @Test
    public void theIconStandsWhereItsLocationSays() throws Exception {
        // The interceptor is built directly with the test recorder rather than through
        // InputStatusManager, so OnStart is never called here.
        InputInterceptor sdk = new InputInterceptor(context, recorder);
        int w = screenWidth();
        int h = screenHeight();
        IconLocation[] locations = IconLocation.values();
        // Expected top-left points, paired by index with IconLocation.values(): the corners, the
        // middles of the top and bottom edges, and the middles of the left and right edges.
        int[][] places = {{0, 0}, {w / 2, 0}, {w, 0}, {0, h / 2}, {w, h / 2}, {0, h}, {w / 2, h}, {w, h}};
        // The loop runs one pass past the enum values. That last pass sets the location by the int
        // 0 and expects places[4], the right edge at mid height, which is also where a freshly
        // started SDK puts the icon.
        for (int i = 0; i <= locations.length; i++) {
            // smallWindowParams is cleared on each pass so that createSmallWindow works out the
            // position again from the new location.
            setStatic(MyWindowManager.class, "smallWindowParams", null);
            if (i < locations.length) {
                sdk.setIconLocation(locations[i]);
            } else {
                sdk.setIconLocation(0);
            }
            MyWindowManager.createSmallWindow(context);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window(FloatWindowSmallView.class).getLayoutParams();
            int[] place = i < locations.length ? places[i] : places[4];
            assertEquals("location " + i, place[0], params.x);
            assertEquals("location " + i, place[1], params.y);
            MyWindowManager.removeSmallWindow(context);
        }
    }

    /**
     * Creates the icon and sends it one down, move and up sequence. The params are read after the
     * up, when the icon has snapped to an edge.
     */
    private WindowManager.LayoutParams drag(float fromX, float fromY, float toX, float toY) {
        MyWindowManager.createSmallWindow(context);
        FloatWindowSmallView icon = window(FloatWindowSmallView.class);
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
        return (WindowManager.LayoutParams) icon.getLayoutParams();
    }

    @Test
    public void aDraggedIconSnapsToAnEdge() throws Exception {
        new InputInterceptor(context, recorder);
        int w = screenWidth();
        int h = screenHeight();
        // The grab point (10, 10) stays under the finger, so the window's corner is 10 px up and left.
        WindowManager.LayoutParams params = drag(10, 10, w / 2 + 20, h / 2);
        // Released right of centre at mid height, the icon snaps to the right edge. x = w - 10
        // because the grab point stays 10 px inside the window, and y keeps h/2 - 10.
        assertEquals(w - 10, params.x);
        assertEquals(h / 2 - 10, params.y);

        // Released just left of centre, it snaps to the left edge instead: x = 0 - 10 = -10.
        params = drag(10, 10, w / 2 - 20, h / 2);
        assertEquals(-10, params.x);
        assertEquals(h / 2 - 10, params.y);

        // Released near the bottom, it snaps to the bottom edge: y = h - 10, while x keeps the
        // finger's place, w/2 - 20 - 10 = w/2 - 30.
        params = drag(10, 10, w / 2 - 20, h - FloatWindowSmallView.viewHeight - 20);
        assertEquals(w / 2 - 30, params.x);
        assertEquals(h - 10, params.y);

        // Near the top, it snaps to the top edge: y = -10, and x = w/2 + 20 - 10 = w/2 + 10.
        params = drag(10, 10, w / 2 + 20, FloatWindowSmallView.viewHeight + 20);
        assertEquals(w / 2 + 10, params.x);
        assertEquals(-10, params.y);
    }

    /**
     * A tile counts as badged when its first child is a TextView showing the same label as the
     * recommended badge.
     */
    private boolean badged(FloatWindowBigView dialog, int tile) {
        View first = tile(dialog, tile).getChildAt(0);
        return first instanceof TextView && "推荐".equals(((TextView) first).getText().toString());
    }

    @Test
    public void theBadgeGoesToTheRecommendedTile() throws Exception {
        new InputInterceptor(context, recorder);
        // {BLE supported, HID recommended, HID supported} -> badged tile (0 BLE, 2 HID, 4 SPP, -1 none)
        Object[][] cases = {{true, true, true, 0}, {false, true, true, 2}, {false, true, false, 4}, {false, false, true, -1}};
        for (Object[] c : cases) {
            // Each case sets the BLE feature, the HID recommendation in FloatWindowConfig and the
            // static isHIDSupport before createBigWindow builds the dialog. For example, BLE off
            // with HID recommended but unsupported puts the badge on tile 4, SPP.
            shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, (Boolean) c[0]);
            FloatWindowConfig.setRecommendHID((Boolean) c[1]);
            MyWindowManager.isHIDSupport = (Boolean) c[2];
            MyWindowManager.createBigWindow(context);
            FloatWindowBigView dialog = window(FloatWindowBigView.class);
            // Only tiles 0, 2 and 4 are checked. Exactly the expected tile must be badged, or none
            // for -1.
            for (int tile = 0; tile <= 4; tile += 2) {
                assertEquals("case " + c[3] + " tile " + tile, tile == (Integer) c[3], badged(dialog, tile));
            }
            // Without BLE, the BLE status view shows the unsupported text instead of the connect
            // label.
            if (!(Boolean) c[0]) {
                assertEquals("不支持GCM", text(dialog, 10004));
            }
            // The dialog is removed so that the next case builds a new one from its own settings.
            MyWindowManager.removeBigWindow(context);
        }
    }
}
