/*
 * Runs one scanner for the service's lifetime, chosen by platform level and feeding a ScanListener
 * created here.
 */
package com.elderex.beacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.elderex.beacon.obfuscated.BaseLeScanner;
import com.elderex.beacon.obfuscated.JellyBeanMr2Scanner;
import com.elderex.beacon.obfuscated.ScanDeviceTracker;
import com.elderex.beacon.service.scanner.ElderexLeScannerForLollipop;

/**
 * Scans for beacons in cycles while it runs. Consumers bind it through UBeaconManager.
 */
public class UBeaconService extends Service {

    private final IBinder binder = new Binder();
    private BaseLeScanner scanner;

    @Override
    public void onCreate() {
        super.onCreate();
        ScanListener scanListener = new ScanListener(this);
        // Lollipop and newer use the ScanCallback scanner; older levels get the legacy scanner
        // with a fresh ScanDeviceTracker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner = new ElderexLeScannerForLollipop(this, scanListener);
        } else {
            scanner = new JellyBeanMr2Scanner(this, scanListener, new ScanDeviceTracker());
        }
        scanner.scanLeDevice(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder: binding only signals the connection and exposes no methods.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops the cycles for good, removing pending main-thread callbacks and quitting the scan
        // thread, before the service itself is torn down.
        scanner.scanLeDevice(false);
        super.onDestroy();
    }
}
