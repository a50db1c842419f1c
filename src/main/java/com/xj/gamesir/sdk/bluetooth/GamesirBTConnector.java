/*
 * Opens a Bluetooth RFCOMM connection to one controller on an AsyncTask background thread, then
 * hands the socket's input stream to a GamesirDataParser running on its own thread. A connect
 * first tries the service record for the given UUID, then channel 1 through a reflected method. On
 * failure the whole attempt repeats by recursion until MAX_RETRY_COUNT is exceeded. The socket,
 * parser and connected flag are static, so every instance shares them and the latest connect
 * replaces them. closeConnectionWithHost stops the parser, closes the socket and broadcasts
 * ACTION_SPP_DISCONNECTED.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelUuid;

import com.xj.gamesir.sdk.FoundDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class GamesirBTConnector extends AsyncTask<Void, Void, Void> {


    /**
     * HID control channel PSM.
     */
    public static final int HIDP_CONTROL_CHANNEL = 0x11;

    /**
     * HID interrupt channel PSM.
     */
    public static final int HIDP_INTERRUPT_CHANNEL = 0x13;


    private Context context;
    private FoundDevice foundDevice;
    private final BluetoothDevice bluetoothDevice;
    private UUID uuid;
    private static BluetoothSocket socket;
    public OutputStream outputStream;

    /**
     * Pushes retryCount past the limit so the next failed attempt does not recurse again. A
     * successful connect, or the end of a retry run, sets it back to 0, which turns retries on
     * again.
     */
    public void stopRetryConnect() {
        retryCount = MAX_RETRY_COUNT+1;
    }

    private boolean cancelled = false;
    static GamesirDataParser dataParser;

    private void stopDriver() {
        if (dataParser != null) {
            dataParser.stopDriver();
        }
    }

    private void startDriver() {
        if (dataParser != null) {
            dataParser.startDriver();
        }
    }

    /**
     * Only checked when doInBackground begins, so it prevents a connect that has not started but
     * does not interrupt one in progress or its retries.
     */
    public void terminateConnectionAttempts()
    {
        this.cancelled = true;
    }


    /**
     * Looked up once when the class loads; each is null if the lookup fails, and the create
     * methods below then throw NoSuchMethodException instead of calling it.
     */
    private static final Method insecureRfcommSocketMethod = findMethod(BluetoothDevice.class, "createInsecureRfcommSocket", new Class[]{int.class});
    private static final Method rfcommSocketMethod = findMethod(BluetoothDevice.class, "createRfcommSocket", new Class[]{int.class});
    private static final Constructor<?> lcapSocketConstructor = findConstructor(BluetoothSocket.class, new Class[]{int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class});

    // Returns null when the hidden method is not available
    private static Method findMethod(Class<?> clazz, String name, Class<?>[] paramTypes) {
        Method m = null;
        try {
            m = clazz.getMethod(name, paramTypes);
        } catch (Exception e) {
        }
        return m;
    }

    // Returns null when the hidden constructor is not available
    private static Constructor<?> findConstructor(Class<?> clazz, Class<?>[] paramTypes) {
        Constructor<?> c = null;
        try {
            c = clazz.getDeclaredConstructor(paramTypes);
            if (!c.isAccessible())
                c.setAccessible(true);
        } catch (Exception e) {
        }
        return c;
    }

    /**
     * With the counter starting at 0, a run makes the first attempt plus up to six retries: the
     * seventh failure raises retryCount to 7, which exceeds the limit.
     */
    static final int MAX_RETRY_COUNT = 6;
    int retryCount = 0;

    public GamesirBTConnector(FoundDevice foundDevice, String uuid, Context context) {
        this.foundDevice = foundDevice;
        this.bluetoothDevice = foundDevice.getBluetoothDevice();
        this.uuid = UUID.fromString(uuid);
        this.context = context;
    }

    /**
     * Set true by the parser when its read loop starts and false when closeConnectionWithHost
     * closes the socket; it is read after retries run out to decide whether to force discovery.
     */
    private static boolean connected = false;

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(Boolean connected) {
        GamesirBTConnector.connected = connected;
    }


    /**
     * Calls the reflected method on this connector's device. An InvocationTargetException is
     * unwrapped so callers see the exception the method itself threw; when that cause is an Error,
     * the wrapper is rethrown instead.
     */
    public BluetoothSocket createInsecureRfcommSocket(int port) throws Exception {
        if (insecureRfcommSocketMethod == null)
            throw new NoSuchMethodException("createInsecureRfcommSocket");
        try {
            return (BluetoothSocket) insecureRfcommSocketMethod.invoke(bluetoothDevice, port);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            else
                throw e;
        }
    }

    public BluetoothSocket createRfcommSocket(int port) throws Exception {
        if (rfcommSocketMethod == null)
            throw new NoSuchMethodException("createRfcommSocket");
        try {
            return (BluetoothSocket) rfcommSocketMethod.invoke(bluetoothDevice, port);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            else
                throw e;
        }
    }

    /**
     * Builds an L2CAP socket on the given PSM, such as HIDP_CONTROL_CHANNEL, through the reflected
     * BluetoothSocket constructor. It differs from createInsecureLCAPSocket only in passing true
     * rather than false for the two boolean arguments.
     */
    public BluetoothSocket createLCAPSocket(int psm) throws Exception {
        if (lcapSocketConstructor == null)
            throw new NoSuchMethodException("new BluetoothSocket");
        try {
            return (BluetoothSocket) lcapSocketConstructor.newInstance(BluetoothSocket.TYPE_L2CAP, -1, true, true, bluetoothDevice, psm, null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            else
                throw e;
        }
    }

    public BluetoothSocket createInsecureLCAPSocket(int psm) throws Exception {
        if (lcapSocketConstructor == null)
            throw new NoSuchMethodException("new BluetoothSocket");
        try {
            return (BluetoothSocket) lcapSocketConstructor.newInstance(BluetoothSocket.TYPE_L2CAP, -1, false, false, bluetoothDevice, psm, null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            else
                throw e;
        }
    }


    /**
     * Exceptions from either connect path land in the outer catch and drive the retry logic; on
     * releases below ECLAIR_MR1 nothing runs and the task ends with no socket.
     */
    protected void L2cap_spp_connect_process() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                socket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                // A socket whose connect failed is closed before it is replaced.
                try {
                    socket.connect();
                } catch (Exception e) {
                    socket.close();
                    // Channel 1 fallback through the reflected createRfcommSocket; if this connect
                    // fails too, its socket is closed and the error goes to the outer catch.
                    socket = createRfcommSocket(1);
                    try {
                        socket.connect();
                    } catch (Exception e1) {
                        socket.close();
                        throw e1;
                    }
                }

                // Only the first device to connect is recorded, so a later connect leaves an
                // earlier found device in place.
                if (BluetoothInstance.getInstance().getFoundDevice() == null) {
                    BluetoothInstance.getInstance().setFoundDevice(foundDevice);
                }

                // Failures while starting the parser or sending the broadcast are caught here, so
                // they neither count as connect failures nor start a retry.
                try {
                    dataParser = new GamesirDataParser(foundDevice.getBluetoothDevice(), socket.getInputStream(), context);
                    new Thread(dataParser).start();
                    LogUtil.d(GamesirUtil.LOGTAG, "GamesirBTConnector SEND BroadcastReceiver ACTION_SPP_CONNECTED");
                    Intent intent = new Intent();
                    intent.setAction(Constants.ACTION_SPP_CONNECTED);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, foundDevice.getBluetoothDevice());
                    context.sendBroadcast(intent);

                    BluetoothInstance.getInstance().putDeviceToConnectedDevice(foundDevice.getBluetoothDevice().getAddress());
                } catch (Exception e) {
                }
                retryCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
                // Recursing keeps each retry on the same background thread. After the limit, the
                // counter is reset and discovery is forced, unless a parser has already marked the
                // link connected.
                retryCount++;
                if (retryCount <= MAX_RETRY_COUNT) {
                    LogUtil.e(GamesirUtil.LOGTAG, "retry --> " + retryCount + "  connect error  \t" + e.toString());
                    L2cap_spp_connect_process();
                } else {
                    if (!connected) {
                        BluetoothInstance.getInstance().forceDiscovery();
                    }
                    retryCount = 0;
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (this.cancelled) {
            return null;
        }
        L2cap_spp_connect_process();
        return null;
    }

    /**
     * Stops the parser first so its loop ends once the closing socket makes the pending read
     * return. The finally block sends the disconnect broadcast and removes the device even when
     * there is no socket or close throws. Only a successful close clears the connected flag.
     */
    public void closeConnectionWithHost() {
        stopDriver();
        int hashCode = 0;
        try {
            if (socket != null) {
                // Captured before close so the removal below can pass the stream's hash with the
                // address, as the parser does on its own disconnect path.
                hashCode = socket.getInputStream().hashCode();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
                setConnected(false);
            }
        } catch (IOException e) {
            LogUtil.e(GamesirUtil.LOGTAG, "closeConnectionWithHost " + e.toString());
        } finally {
            LogUtil.e(GamesirUtil.LOGTAG, "GamesirBTConnector SEND BroadcastReceiver ACTION_SPP_DISCONNECTED");
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_SPP_DISCONNECTED);
            intent.setPackage(context.getPackageName());
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, foundDevice.getBluetoothDevice());
            context.sendBroadcast(intent);

            BluetoothInstance.getInstance().removeDeviceFromConnectedDevice(foundDevice.getBluetoothDevice().getAddress(), hashCode);
        }
    }

    /**
     * Spins on the calling thread until a connect has assigned the static socket. The returned
     * socket may not be connected, since it is assigned before connect is called.
     */
    public BluetoothSocket getSocket() {
        while (true) {
            if (socket != null) {
                break;
            }
        }
        return socket;
    }
}
