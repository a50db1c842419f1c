/*
 * Receives gamepad broadcasts and turns them into axis, button and composite-button events for an
 * IGameSirEventListener. onReceive handles BLE connect, disconnect and scan broadcasts by updating
 * MyWindowManager and InputInterceptor state. Any other action is treated as an input report: its
 * eight axis floats become one AxisEvent, and parserGamesirKeyEvent compares its key array with
 * the last seen state. Each changed position goes through handlerGamesirButtonEvent, which updates
 * the static pressed mask via onKeyDown or onKeyUp, sends a composite event when the mask matches
 * a registered name, and then sends the plain button event.
 */
package com.xj.gamesir.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.Constants;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GameSirButtonCode;

public class CodeReceiverHelper extends BroadcastReceiver {

    /**
     * Mode 1 makes onReceive ignore every broadcast; any other value processes them.
     */
    private int mode = 2;
    private IGameSirEventListener listener;

    /**
     * Static, so it is shared by all instances. It is indexed by (gamepadIndex - 1) % 4, one slot
     * for each of gamepads 1 to 4. Gamepad indexes must be at least 1.
     */
    private static int[] keyStates = { 0, 0, 0, 0 };
    /**
     * Also static and slot-indexed like keyStates; a slot becomes 1 once its gamepad's first
     * report is dropped, and being private it is never reset here, so only the first report per
     * slot since class load is skipped.
     */
    private static int[] firstReport = { 0, 0, 0, 0 };

    /**
     * Per gamepad index, maps a pressed-button mask (an OR of GameSirButtonCode flags) to a
     * composite name; onKeyDown and onKeyUp look names up here. Example: an entry 0xC0 under
     * gamepad 1 names the A+B combination.
     */
    private SparseArray<SparseArray<String>> compositeButtons = new SparseArray<SparseArray<String>>();
    /**
     * Per gamepad index, the last seen 0 or 1 for each report position, used to detect changes
     * between reports.
     */
    private SparseArray<SparseIntArray> buttonStates = new SparseArray<SparseIntArray>();

    public SparseArray<SparseArray<String>> getAllCompositeButton() {
        return compositeButtons;
    }

    /**
     * Replaces the map reference, so the caller's map object is the one used afterwards.
     */
    public void setAllCompositeButton(SparseArray<SparseArray<String>> compositeButtons) {
        this.compositeButtons = compositeButtons;
    }

    private int[] pressedFlags = new int[17];

    public CodeReceiverHelper(int mode, IGameSirEventListener listener) {
        this.mode = mode;
        this.listener = listener;
        for (int i = 0; i < pressedFlags.length; i++) {
            pressedFlags[i] = 0;
        }
    }

    /**
     * Emits down (ACTION_DOWN) on a 0 to 1 change and up (ACTION_UP) on 1 to 0. Unseen positions read
     * as 0, so an initial 0 emits nothing.
     */
    public void parserGamesirKeyEvent(int[] codes, ButtonEvent buttonEvent) {
        // The gamepad's state map is created before the first-report check, so a dropped first
        // report still leaves an empty map and later lookups in the loop find it.
        if (buttonStates.get(buttonEvent.getGamepadIndex()) == null) {
            SparseIntArray states = new SparseIntArray();
            //第一次放进去的是一个空数据
            buttonStates.put(buttonEvent.getGamepadIndex(), states);
        }
        // the first report of each gamepad is skipped
        if (firstReport[(buttonEvent.getGamepadIndex() - 1) % 4] == 0) {
            firstReport[(buttonEvent.getGamepadIndex() - 1) % 4] = 1;
            return;
        }
        // Any value other than 1 counts as released. Example: previous state {0:1} and codes [0,1]
        // emit UP for A (position 0), then DOWN for B (position 1), storing {0:0, 1:1}.
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == 1) {
                if (buttonStates.get(buttonEvent.getGamepadIndex()).get(i) != 1) {
                    // The event is sent before the state is stored, and the same ButtonEvent
                    // object is reused for every change in this report, so its action and key code
                    // are overwritten each time.
                    handlerGamesirButtonEvent(KeyEvent.ACTION_DOWN, getCodeByIndex(i), buttonEvent);
                    buttonStates.get(buttonEvent.getGamepadIndex()).put(i, 1);
                }
            } else {
                if (buttonStates.get(buttonEvent.getGamepadIndex()).get(i) != 0) {
                    handlerGamesirButtonEvent(KeyEvent.ACTION_UP, getCodeByIndex(i), buttonEvent);
                    buttonStates.get(buttonEvent.getGamepadIndex()).put(i, 0);
                }
            }
        }
    }

    /**
     * Positions 0..3 map to A, B, X and Y, 4..7 to L1, R1, L2 and R2, 8 and 9 to SELECT and START,
     * 10..13 to UP, DOWN, LEFT and RIGHT, 14 and 15 to THUMBL and THUMBR, and 16 to HOME. Any
     * other index falls back to A.
     */
    public int getCodeByIndex(int index) {
        int ret = 0;
        switch (index) {
            case 0:
                ret = GameSirButtonCode.BUTTON_A;
                break;
            case 1:
                ret = GameSirButtonCode.BUTTON_B;
                break;
            case 2:
                ret = GameSirButtonCode.BUTTON_X;
                break;
            case 3:
                ret = GameSirButtonCode.BUTTON_Y;
                break;
            case 4:
                ret = GameSirButtonCode.BUTTON_L1;
                break;
            case 5:
                ret = GameSirButtonCode.BUTTON_R1;
                break;
            case 6:
                ret = GameSirButtonCode.BUTTON_L2;
                break;
            case 7:
                ret = GameSirButtonCode.BUTTON_R2;
                break;
            case 8:
                ret = GameSirButtonCode.BUTTON_SELECT;
                break;
            case 9:
                ret = GameSirButtonCode.BUTTON_START;
                break;
            case 10:
                ret = GameSirButtonCode.BUTTON_UP;
                break;
            case 11:
                ret = GameSirButtonCode.BUTTON_DOWN;
                break;
            case 12:
                ret = GameSirButtonCode.BUTTON_LEFT;
                break;
            case 13:
                ret = GameSirButtonCode.BUTTON_RIGHT;
                break;
            case 14:
                ret = GameSirButtonCode.BUTTON_THUMBL;
                break;
            case 15:
                ret = GameSirButtonCode.BUTTON_THUMBR;
                break;
            case 16:
                ret = GameSirButtonCode.BUTTON_HOME;
                break;
            // Out-of-range positions map to A, so a key array longer than 17 entries reports its
            // extra positions as A.
            default:
                ret = GameSirButtonCode.BUTTON_A;
                break;
        }
        return ret;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (1 == mode)
            return;
        // Connection broadcasts set the shared connected flags and device name, then update the
        // overlay; only the connect branch reports usage, with the device name and Build.MODEL.
        if (Constants.ACTION_BLE_CONNECTED.equals(intent.getAction())) {
            MyWindowManager.isBLEConnnected = true;
            MyWindowManager.conn_dev_name = intent.getStringExtra(Constants.BLE_DEVICE_NAME);
            MyWindowManager.updateBleStatus("断开");
            MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name+" GCM模式连接成功");
            MyWindowManager.updateConnIcon();
            InputInterceptor.gamesirBLEConnected = true;
            InputInterceptor.report_usage(MyWindowManager.conn_dev_name,Build.MODEL,InputInterceptor.BLE_CONNECT_MODEL);
        } else if (Constants.ACTION_BLE_DISCONNECTED.equals(intent.getAction())) {
            MyWindowManager.isBLEConnnected = false;
            MyWindowManager.conn_dev_name = intent.getStringExtra(Constants.BLE_DEVICE_NAME);
            MyWindowManager.updateBleStatus("连接");
            MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name+" GCM模式断开连接");
            MyWindowManager.updateConnIcon();

            InputInterceptor.gamesirBLEConnected = false;
        } else if (Constants.ACTION_BLE_SCAN_START.equals(intent.getAction())) {
            MyWindowManager.updateConnLog("正在搜索GCM设备...");
        } else if (Constants.ACTION_BLE_SCAN_STOP.equals(intent.getAction())) {
            // The scan-finished message is shown only when no BLE device is connected, so a
            // successful connection is not followed by it.
            if (!MyWindowManager.isBLEConnnected) {
                MyWindowManager.updateConnLog("搜索GCM设备结束");
            }
        } else {
            int[] key_code = intent.getIntArrayExtra(Constants.KEY_CODE);
            float[] key_3d = intent.getFloatArrayExtra(Constants.KEY_3D);
            // Reports without a key array, or with fewer than eight axis floats, are dropped; any
            // axis floats past the eighth are ignored.
            if (key_code == null || key_3d == null || key_3d.length < 8) {
                return;
            }
            if (InputInterceptor.isDebug) {
                // Values are joined without separators, so codes [1,0,1] log as 101.
                String arr = "";
                for (int i = 0; i < key_code.length; i++) {
                    arr = arr + key_code[i];
                }
                String arr3d = "";
                for (int i = 0; i < key_3d.length; i++) {
                    arr3d = arr3d + key_3d[i];
                }
                LogUtil.d(GamesirUtil.LOGTAG, "Key_code:" + arr + ", key_3d:" + arr3d);
            }
            // 10000 is used when the broadcast has no index; both events map the raw index through
            // GamesirIndex.getGamapadIndex.
            int deviceIndex = intent.getIntExtra(Constants.KEY_INDEX, 10000);
            AxisEvent axisEvent = new AxisEvent();
            axisEvent.setEventTime(System.currentTimeMillis());
            axisEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(deviceIndex));

            axisEvent.setLeft3DX(key_3d[0]);
            axisEvent.setLeft3DY(key_3d[1]);
            axisEvent.setRight3DZ(key_3d[2]);
            axisEvent.setRight3DRZ(key_3d[3]);
            axisEvent.setL2(key_3d[4]);
            axisEvent.setR2(key_3d[5]);
            axisEvent.setHatX(key_3d[6]);
            axisEvent.setHatY(key_3d[7]);
            // The axis event is delivered before any button event from the same report.
            listener.onGamesirAxisEvent(axisEvent);

            ButtonEvent buttonEvent = new ButtonEvent();
            buttonEvent.setEventTime(System.currentTimeMillis());
            buttonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(deviceIndex));
            parserGamesirKeyEvent(key_code, buttonEvent);
        }
    }

    /**
     * 组合按键事件
     *
     * @param index
     * @param keyCode
     * @return
     */
    public String onKeyDown(int index, int keyCode) {
        // Adds the pressed bit and looks up the whole mask. Example: with A (0x40) held, pressing
        // B (0x80) gives 0xC0, which returns the name registered under 0xC0, or null.
        keyStates[(index - 1) % 4] |= keyCode;
        if (compositeButtons.get(index) != null) {
            return compositeButtons.get(index).get(keyStates[(index - 1) % 4]);
        } else {
            return null;
        }
    }

    public String onKeyUp(int index, int keyCode) {
        if (compositeButtons.get(index) != null) {
            // The lookup uses the mask from before the release, so releasing B from 0xC0 returns
            // the 0xC0 name and the combination's UP pairs with its DOWN. XOR clears the bit when
            // it was set by a matching onKeyDown.
            int[] tempStates = keyStates.clone();
            keyStates[(index - 1) % 4] ^= keyCode;
            return compositeButtons.get(index).get(tempStates[(index - 1) % 4]);
        } else
            keyStates[(index - 1) % 4] ^= keyCode;
        return null;
    }

    /**
     * The composite event gets a fresh timestamp and the button event's gamepad index; the plain
     * button event keeps the time set when the report arrived.
     */
    public void handlerGamesirButtonEvent(int action, int keycode, ButtonEvent event) {
        event.setAction(action);
        event.setKeyCode(keycode);
        if (action == KeyEvent.ACTION_DOWN) {
            String name = onKeyDown(event.getGamepadIndex(), keycode);
            if (name != null) {
                CompositeButtonEvent compositeButtonEvent = new CompositeButtonEvent();
                compositeButtonEvent.setCompositeName(name);
                compositeButtonEvent.setEventTime(System.currentTimeMillis());
                compositeButtonEvent.setAction(KeyEvent.ACTION_DOWN);
                compositeButtonEvent.setGamepadIndex(event.getGamepadIndex());
                listener.onGamesirCompositeButtonEvent(compositeButtonEvent);
            }
        } else {
            String name = onKeyUp(event.getGamepadIndex(), keycode);
            if (name != null) {
                CompositeButtonEvent compositeButtonEvent = new CompositeButtonEvent();
                compositeButtonEvent.setCompositeName(name);
                compositeButtonEvent.setEventTime(System.currentTimeMillis());
                compositeButtonEvent.setAction(KeyEvent.ACTION_UP);
                compositeButtonEvent.setGamepadIndex(event.getGamepadIndex());
                listener.onGamesirCompositeButtonEvent(compositeButtonEvent);
            }
        }
        listener.onGamesirButtonEvent(event);
    }
}
