package com.elderex.beacon.service.scanner;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.elderex.beacon.obfuscated.BaseLeScanner;
import com.elderex.beacon.service.ScanListener;
import com.elderex.beacon.service.UBeaconService;

/**
 * Encapsulates the management of BLE scanning functionality for devices prior to Android version 21 (Lollipop)
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ElderexLeScannerForJellyBeanMr2 extends BaseLeScanner {

    private ElderexLeScanCallbackForJellyBeanMr2 leScanCallback;

    /**
     * Constructor
     */
    public ElderexLeScannerForJellyBeanMr2(UBeaconService context, ScanListener scanListener) {
        super(context, 1100L, 1100L, false, scanListener, null);
    }

    /**
     * The scan period elapsed and so scanning is now stopped.
     */
    @Override
    protected final void restart() {
        try {
            // The callback is created once and reused, because stopLeScan only stops a scan when
            // it gets the same instance that startLeScan was given.
            getBluetoothAdapter().stopLeScan(this.leScanCallback == null ? (this.leScanCallback = new ElderexLeScanCallbackForJellyBeanMr2(this)) : this.leScanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void stop() {
    	getBluetoothAdapter().stopLeScan(this.leScanCallback == null ? (this.leScanCallback = new ElderexLeScanCallbackForJellyBeanMr2(this)) : this.leScanCallback);
    // The flag is set only after stopLeScan returns. Unlike restart, an exception here propagates
    // and leaves the flag unset.
    scanStopped=true;
    }

    @Override
    protected final boolean scheduleNextScan() {
		long pause;

		// A rescan is posted only while time remains before nextScanStartTime. Once that time has
		// passed, nothing is posted and false is returned.
		if ((pause = nextScanStartTime - SystemClock.elapsedRealtime()) > 0L) {

			// The delay is capped at 1000 ms: 2500 ms left gives 1000, and 400 ms left gives 400.
			long period = pause <= 1000 ? pause : 1000;

			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one.
			Handler rescan = new Handler();
	        rescan.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                scanLeDevice(true);
	            }
	        }, period);

			return true;

		} else {
			return false;
		}        		
	}
    
    /**
     * Invokes Bluetooth callback functions to start scanning.
     */
    @Override
    protected final void start() {
        getBluetoothAdapter().startLeScan(
                this.leScanCallback == null ? (this.leScanCallback = new ElderexLeScanCallbackForJellyBeanMr2(this)) : this.leScanCallback);
    }

}
