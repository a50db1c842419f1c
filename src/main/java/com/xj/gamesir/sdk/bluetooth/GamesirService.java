/*
 * Android service that starts an SPP connection for the FoundDevice carried in each start intent
 * and closes the connection when destroyed; onBind returns null, so it cannot be bound.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.xj.gamesir.sdk.FoundDevice;

public class GamesirService extends Service {


    public static final String TAG = "GamesirListener";

    public GamesirService() {
    }

    private Context context;


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        Log.d(TAG, "GamesirService -->onCreate()");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "GamesirService -->onStartCommand() id = " + Thread.currentThread().getId());

        if (intent != null) {
            // Each start request with a non-null intent begins its own connect through
            // BluetoothInstance; a null intent is ignored.
            FoundDevice foundDevice = intent.getParcelableExtra(Constants.SPP_DEVICE);

            BluetoothInstance.getInstance().connectToSpp(context, foundDevice);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "dis--> 2 --> GamesirService -->onDestroy()");

        try {
            // Closes only when the parser has flagged a live connection; any exception during
            // close is discarded so teardown still completes.
            if (GamesirBTConnector.isConnected())
                BluetoothInstance.getInstance().getBTConnector().closeConnectionWithHost();
        } catch (Exception e) {
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
