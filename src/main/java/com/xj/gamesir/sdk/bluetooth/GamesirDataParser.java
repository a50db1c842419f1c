/*
 * Decodes controller reports from an RFCOMM input stream into 17 button states and 8 axis values,
 * and broadcasts both arrays to the app's own package after each read that does not throw.
 * GamesirBTConnector builds it with the socket's stream and runs it on a new thread.
 * runSPPDataParser marks the link connected, then loops until stopDriver clears driverRunning or
 * eleven exceptions clear isRunning. buttons, axes and hatchange persist between reads, so a
 * report that does not touch a value keeps its old state in the next broadcast. On the failure
 * path it broadcasts ACTION_SPP_DISCONNECTED, removes the device from BluetoothInstance and closes
 * the stream.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/* Reads SPP input reports from the controller and broadcasts the decoded buttons and axes. */
public class GamesirDataParser implements Runnable {

    public static final String DRIVER_NAME = "HID.";
    public static final String DISPLAY_NAME = "Wiimote (HID)";

    private BluetoothDevice device;

    /**
     * Set true when the parser is built, so a stopDriver from another thread, even one
     * before run starts, ends the loop once the current read returns.
     */
    private volatile boolean driverRunning = false;

    public void startDriver() {
        driverRunning = true;
    }

    public void stopDriver() {
        driverRunning = false;
    }

    /**
     * Each entry of buttons is 0 or 1. axes 0 to 3 range over -1..1, axes 4 and 5 are clamped to
     * 0..1, and axes 6 and 7 hold the hat as -1, 0 or 1.
     */
    float[] axes = new float[8];
    int[] buttons = new int[17];
    private String lastData = "";
    private StringBuilder dataBuilder = new StringBuilder();

    private Context context;
    private Intent intent;


    /**
     * The broadcast intent is built once here and reused for every report; only its extras are
     * replaced on each read.
     */
    public GamesirDataParser(BluetoothDevice device, InputStream inputStream, Context context) {
        this.device = device;
        this.inputStream = inputStream;
        this.context = context;
        intent = new Intent();
        intent.setAction(Constants.KEY_CODE_FROM_SERVICE);
        intent.setPackage(context.getPackageName());
        startDriver();
    }

    private InputStream inputStream;

    public String getDriverName() {
        return DRIVER_NAME;
    }


    boolean active = true;

    /**
     * Last hat code chosen in parseKeyData; its four low bits drive buttons 10 to 13.
     */
    public int hatchange;

    @Override
    public void run() {
        runSPPDataParser();
    }

    // Maps a 0..255 axis byte to -1..1 with dead zones at the ends and the centre
    private float normalizeAxis(int value) {
        // Trace: byte 0 gives -1.0. Byte 255 gives 127/128 ≈ 0.992 and snaps to 1.0. Byte 130
        // gives ≈ 0.016 and falls in the centre band to 0.0, while byte 131 gives ≈ 0.023 and is
        // kept.
        float tempf = (value - 128.00f) / 128.00f;
        if (tempf < -0.98)
            tempf = -1.00f;
        if (tempf > 0.98)
            tempf = 1.00f;
        if (tempf > -0.02 && tempf < 0.02) tempf = 0.0f;
        return tempf;
    }


    /**
     * Cleared only by the read loop after too many exceptions; stopDriver uses driverRunning
     * instead, and either flag ends the loop.
     */
    public boolean isRunning = true;

    /**
     * Dispatches on packetdata[1]; any value other than 18 or 196 leaves all state unchanged. Each
     * bit test sets its button to 1 when the bit is set and 0 otherwise, so a button reads 1 only
     * while the latest report keeps its bit on.
     */
    private void parseKeyData(int[] packetdata) {
        float tempf = 0.00f;
        switch (packetdata[1]) {
            case 18:
                // This report type updates only buttons[16], from bit 8 of byte 2. buttons[16] is
                // also driven by bit 16 of byte 9 in the 196 report, so whichever report arrives
                // last decides it.
                if ((packetdata[2] & 8) == 8) {
                    if (buttons[16] != 1) {
                        buttons[16] = 1;
                    }
                } else {
                    if (buttons[16] != 0) {
                        buttons[16] = 0;
                    }
                }
                break;
            case 196:
                // Layout read here: bytes 2 to 5 give axes 0 to 3, bytes 6 and 7 give axes 4 and
                // 5, bytes 8 and 9 hold button bits, and the low four bits of byte 10 hold the
                // hat, so the report spans bytes 0 to 10.
                int pos = 2;
                axes[0] = normalizeAxis(packetdata[pos]);
                pos++;
                axes[1] = normalizeAxis(packetdata[pos]);
                pos++;
                axes[2] = normalizeAxis(packetdata[pos]);
                pos++;
                axes[3] = normalizeAxis(packetdata[pos]);
                pos++;
                tempf = normalizeAxis(packetdata[pos]);
                // These two axes are limited to 0..1: any byte below about 128 normalises negative
                // and is forced to 0, e.g. byte 64 gives -0.5 then 0.0, while byte 200 gives
                // 0.5625 and is kept.
                if (tempf > 0.98) tempf = 1.00f;
                if (tempf < 0.002) tempf = 0.00f;
                axes[4] = tempf;
                pos++;
                tempf = normalizeAxis(packetdata[pos]);
                if (tempf > 0.98) tempf = 1.00f;
                if (tempf < 0.002) tempf = 0.00f;
                axes[5] = tempf;
                pos++;
                int val = 0;
                // Byte 8 maps bits 1, 2, 8, 16, 64 and 128 to buttons 0 to 5; bits 4 and 32 are
                // not read.
                if ((packetdata[pos] & 1) == 1) {
                    if (buttons[0] != 1) {
                        buttons[0] = 1;
                    }
                } else {
                    if (buttons[0] != 0) {
                        buttons[0] = 0;
                    }
                }
                if ((packetdata[pos] & 2) == 2) {
                    if (buttons[1] != 1) {
                        buttons[1] = 1;
                    }
                } else {
                    if (buttons[1] != 0) {
                        buttons[1] = 0;
                    }
                }
                if ((packetdata[pos] & 8) == 8) {
                    if (buttons[2] != 1) {
                        buttons[2] = 1;
                    }
                } else {
                    if (buttons[2] != 0) {
                        buttons[2] = 0;
                    }
                }
                if ((packetdata[pos] & 16) == 16) {
                    if (buttons[3] != 1) {
                        buttons[3] = 1;
                    }
                } else {
                    if (buttons[3] != 0) {
                        buttons[3] = 0;
                    }
                }
                if ((packetdata[pos] & 64) == 64) {
                    if (buttons[4] != 1) {
                        buttons[4] = 1;
                    }
                } else {
                    if (buttons[4] != 0) {
                        buttons[4] = 0;
                    }
                }
                if ((packetdata[pos] & 128) == 128) {
                    if (buttons[5] != 1) {
                        buttons[5] = 1;
                    }
                } else {
                    if (buttons[5] != 0) {
                        buttons[5] = 0;
                    }
                }
                pos++;
                // Byte 9 maps bits 1, 2, 4, 8, 32 and 64 to buttons 6, 7, 8, 9, 14 and 15, and bit
                // 16 to buttons[16]; bit 128 is not read.
                if ((packetdata[pos] & 1) == 1) {
                    if (buttons[6] != 1) {
                        buttons[6] = 1;
                    }
                } else {
                    if (buttons[6] != 0) {
                        buttons[6] = 0;
                    }
                }
                if ((packetdata[pos] & 2) == 2) {
                    if (buttons[7] != 1) {
                        buttons[7] = 1;
                    }
                } else {
                    if (buttons[7] != 0) {
                        buttons[7] = 0;
                    }
                }
                if ((packetdata[pos] & 16) == 16) {
                    if (buttons[16] != 1) {
                        buttons[16] = 1;
                    }
                } else {
                    if (buttons[16] != 0) {
                        buttons[16] = 0;
                    }
                }
                if ((packetdata[pos] & 4) == 4) {
                    if (buttons[8] != 1) {
                        buttons[8] = 1;
                    }
                } else {
                    if (buttons[8] != 0) {
                        buttons[8] = 0;
                    }
                }
                if ((packetdata[pos] & 8) == 8) {
                    if (buttons[9] != 1) {
                        buttons[9] = 1;
                    }
                } else {
                    if (buttons[9] != 0) {
                        buttons[9] = 0;
                    }
                }
                if ((packetdata[pos] & 32) == 32) {
                    if (buttons[14] != 1) {
                        buttons[14] = 1;
                    }
                } else {
                    if (buttons[14] != 0) {
                        buttons[14] = 0;
                    }
                }
                if ((packetdata[pos] & 64) == 64) {
                    if (buttons[15] != 1) {
                        buttons[15] = 1;
                    }
                } else {
                    if (buttons[15] != 0) {
                        buttons[15] = 0;
                    }
                }
                pos++;
                // Values 1 to 8 pick a hat code and its axes pair; 0 and 9 to 15 fall to default,
                // which zeroes both axes. Trace: val 2 gives hatchange 9, axes[6] = 1 and axes[7]
                // = -1.
                val = packetdata[pos] & 15;
                switch (val) {
                    case 1:
                        hatchange = 1;
                        axes[6] = 0.00f;
                        axes[7] = -1.00f;
                        break;
                    case 2:
                        hatchange = 9;
                        axes[6] = 1.00f;
                        axes[7] = -1.00f;
                        break;
                    case 3:
                        hatchange = 8;
                        axes[6] = 1.00f;
                        axes[7] = 0.00f;
                        break;
                    case 4:
                        hatchange = 10;
                        axes[6] = 1.00f;
                        axes[7] = 1.00f;
                        break;
                    case 5:
                        hatchange = 2;
                        axes[6] = 0.00f;
                        axes[7] = 1.00f;
                        break;
                    case 6:
                        hatchange = 6;
                        axes[6] = -1.00f;
                        axes[7] = 1.00f;
                        break;
                    case 7:
                        hatchange = 4;
                        axes[6] = -1.00f;
                        axes[7] = 0.00f;
                        break;
                    case 8:
                        hatchange = 5;
                        axes[6] = -1.00f;
                        axes[7] = -1.00f;
                        break;
                    default:
                        hatchange = 0;
                        axes[6] = 0.00f;
                        axes[7] = 0.00f;
                }
                // hatchange is a bit set: continuing the trace, 9 is bits 1 and 8, so buttons[10]
                // and buttons[13] become 1 while buttons[11] and buttons[12] become 0.
                if ((hatchange & 1) == 1) {
                    if (buttons[10] != 1) {
                        buttons[10] = 1;
                    }
                } else {
                    if (buttons[10] != 0) {
                        buttons[10] = 0;
                    }
                }
                if ((hatchange & 2) == 2) {
                    if (buttons[11] != 1) {
                        buttons[11] = 1;
                    }
                } else {
                    if (buttons[11] != 0) {
                        buttons[11] = 0;
                    }
                }
                if ((hatchange & 4) == 4) {
                    if (buttons[12] != 1) {
                        buttons[12] = 1;
                    }
                } else {
                    if (buttons[12] != 0) {
                        buttons[12] = 0;
                    }
                }
                if ((hatchange & 8) == 8) {
                    if (buttons[13] != 1) {
                        buttons[13] = 1;
                    }
                } else {
                    if (buttons[13] != 0) {
                        buttons[13] = 0;
                    }
                }
                break;
        }
    }

    public void runSPPDataParser() {
        // driverRunning was set by the constructor; a stop since then is kept.
        GamesirBTConnector.setConnected(true);

        // Each read asks for at most 12 bytes into the 128-byte buffer. packet keeps its values
        // between reads, so bytes past datacount still hold those of earlier reports.
        byte[] readBuffer = new byte[128];
        int[] packet = new int[32];
        int datacount = 0;

        int errorCount = 0;
        // Passed with the address when the device is removed from BluetoothInstance on the failure
        // path; the broadcasts send the same stream hash as KEY_INDEX.
        int hashCode = inputStream.hashCode();
        while (isRunning && driverRunning) {
            try {
                datacount = inputStream.read(readBuffer, 0, 12);
                for (int i = 0; i < datacount; i++) {
                    // Java bytes are signed, so negatives are shifted into 0..255: byte -60
                    // becomes 196.
                    packet[i] = readBuffer[i] >= 0 ? readBuffer[i] : 256 + readBuffer[i];
                }
                parseKeyData(packet);
                for (int i = 0; i < buttons.length; i++) {
                    dataBuilder.append(buttons[i]);
                    dataBuilder.append(",");
                }
                for (int i = 0; i < axes.length; i++) {
                    dataBuilder.append(axes[i]);
                    dataBuilder.append(",");
                }
                lastData = dataBuilder.toString();
                dataBuilder.delete(0, dataBuilder.length());
                intent.putExtra(Constants.KEY_INDEX, inputStream.hashCode());
                intent.putExtra(Constants.KEY_CODE, buttons);
                intent.putExtra(Constants.KEY_3D, axes);
                context.sendBroadcast(intent);
            } catch (Exception ex) {
                // errorCount is never reset, so the eleventh exception over the whole run ends the
                // loop even if reads succeeded in between. Earlier exceptions are dropped and the
                // loop simply reads again.
                if (++errorCount > 10) {
                    isRunning = false;
                    Intent intent = new Intent();
                    intent.setAction(Constants.ACTION_SPP_DISCONNECTED);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    context.sendBroadcast(intent);

                    BluetoothInstance.getInstance().removeDeviceFromConnectedDevice(device.getAddress(), hashCode);

                    try {
                        inputStream.close();
                    } catch (IOException ex1) {
                        ex1.printStackTrace();
                    }
                }
            }

        }
    }
}
