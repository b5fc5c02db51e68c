package com.elderex.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * A component that binds UBeaconService through UBeaconManager.bind.
 */
public interface UBeaconConsumer {
    /**
     * Called once the service is connected.
     */
    void onIBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int flags);
}
