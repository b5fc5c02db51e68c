package com.elderex.beacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elderex.beacon.obfuscated.BaseLeScanner;
import com.elderex.beacon.obfuscated.JellyBeanMr2Scanner;
import com.elderex.beacon.obfuscated.ScanDeviceTracker;

/**
 * Scans for beacons in cycles while it runs. Consumers bind it through UBeaconManager.
 * (No anonymous classes here: their class files would clash with UBeaconService$3.)
 */
public class UBeaconService extends Service {

    private final IBinder binder = new Binder();
    private BaseLeScanner scanner;

    @Override
    public void onCreate() {
        super.onCreate();
        scanner = new JellyBeanMr2Scanner(this, new UBeaconService$3(this), new ScanDeviceTracker());
        scanner.scanLeDevice(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        scanner.scanLeDevice(false);
        super.onDestroy();
    }
}
