package com.elderex.beacon.obfuscated;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.MainThread;

import com.elderex.beacon.UBeaconManager;
import com.elderex.beacon.service.ScanListener;
import com.elderex.beacon.service.UBeaconService;

/**
 * Scan-cycle engine: scans for scanPeriod, ends the cycle, waits betweenScanPeriod and scans
 * again until stopped.
 */
public abstract class BaseLeScanner {
    protected final UBeaconService context;
    private final long scanPeriod;
    private final long betweenScanPeriod;
    protected long nextScanStartTime = 0L;
    protected boolean scanStopped = false;
    protected boolean scheduleWakeUpWhileWaiting;
    /**
     * The strategy's background mode, read at the start of each cycle
     */
    protected boolean backgroundMode = false;
    /**
     * Report delay of batched scan results; 0 reports each result at once
     */
    protected long reportDelay = 0L;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread scanThread = new HandlerThread("BaseLeScanner");
    protected final Handler scanHandler;
    public final ScanListener scanListener;
    protected final ScanDeviceTracker deviceTracker;

    private final Runnable endScanCycle = new Runnable() {
        @Override
        @MainThread
        public void run() {
            scanListener.onScanCycleEnd();
            restart();
            nextScanStartTime = SystemClock.elapsedRealtime() + betweenScanPeriod;
            scanLeDevice(true);
        }
    };

    protected BaseLeScanner(UBeaconService service, long scanPeriod, long betweenScanPeriod, boolean backgroundFlag,
                            ScanListener scanListener, ScanDeviceTracker deviceTracker) {
        this.context = service;
        this.scanPeriod = scanPeriod;
        this.betweenScanPeriod = betweenScanPeriod;
        this.scheduleWakeUpWhileWaiting = backgroundFlag;
        this.scanListener = scanListener;
        this.deviceTracker = deviceTracker;
        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper());
    }

    /**
     * Starts a scan
     */
    protected abstract void start();

    /**
     * Stops scanning for good
     */
    protected abstract void stop();

    /**
     * Ends the scan at the end of a scan period
     */
    protected abstract void restart();

    /**
     * @return true if the next scan has been scheduled for later, false if it may start now
     */
    protected abstract boolean scheduleNextScan();

    /**
     * true starts scan cycles, false stops them for good.
     */
    @MainThread
    public void scanLeDevice(boolean enable) {
        if (!enable) {
            mainHandler.removeCallbacksAndMessages(null);
            stop();
            scanThread.quitSafely();
            return;
        }
        backgroundMode = UBeaconManager.getScanningStrategy().backgroundMode;
        if (scanStopped || scheduleNextScan()) {
            return;
        }
        start();
        mainHandler.postDelayed(endScanCycle, scanPeriod);
    }

    /**
     * Batches scan results: they are reported together, within a scan period
     */
    protected void setBatchMode() {
        reportDelay = 1000L;
    }

    protected BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Wakes the device at nextScanStartTime by starting the service again
     */
    protected void scheduleWakeUp() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent wakeUp = PendingIntent.getService(context, 0, new Intent(context, UBeaconService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextScanStartTime, wakeUp);
    }
}
