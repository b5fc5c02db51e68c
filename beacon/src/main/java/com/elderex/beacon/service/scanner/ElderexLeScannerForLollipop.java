package com.elderex.beacon.service.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.elderex.beacon.UBeaconManager;
import com.elderex.beacon.obfuscated.BaseLeScanner;
import com.elderex.beacon.obfuscated.ScanClock;
import com.elderex.beacon.service.ScanListener;
import com.elderex.beacon.service.UBeaconService;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the management of BLE scanning functionality for devices with Android 5.0
 * (Lollipop) and later
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ElderexLeScannerForLollipop extends BaseLeScanner {

	long scanWindowStart = 0;
	private long cycleStartTime = 0;
	private boolean cycleScheduled = false;

	private ElderexLeScanCallbackForLollipop scanCallback;
	private BluetoothLeScanner scanner;

	/**
	 * Constructor
	 */
	public ElderexLeScannerForLollipop(UBeaconService context, ScanListener scanListener) {
		super(context, 1100L, 1100L, false, scanListener, null);
	}

	/**
	 * Builds one service-UUID filter per monitored UUID. A null or empty UUID list yields no
	 * filters, and a malformed UUID string makes ParcelUuid.fromString throw.
	 */
	private ArrayList<ScanFilter> buildScanFilters() {
		ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

		List<String> monitoredRegionsUUIDs=UBeaconManager.getInstanceForApplication(this.context).getMonitoredUUIDs();
		if(monitoredRegionsUUIDs!=null) {
			for (String uuid : monitoredRegionsUUIDs) {
				ScanFilter sf = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build();
				scanFilters.add(sf);
			}
		}
		return scanFilters;
	}

	/**
	 * Invokes Bluetooth callback functions to start scanning.
	 */
	@Override
	protected final void start() {


		ScanSettings settings = null;

		ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
		// Background scans use low power with the UUID filters. Foreground scans use low latency
		// and an empty filter list, so every advertisement is reported.
		if(backgroundMode) {
			settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setReportDelay(reportDelay).build();
			filters=buildScanFilters();
		} else {
			settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		}

		try {
			// getBluetoothLeScanner returns null while Bluetooth is off, and then no scan is
			// started.
			if (this.scanner == null && this.getBluetoothAdapter() != null)
				this.scanner = this.getBluetoothAdapter().getBluetoothLeScanner();

			if (this.scanner != null) {
				// The callback is kept so restart can pass the same instance that started the
				// scan.
				if(this.scanCallback==null) {
					this.scanCallback = new ElderexLeScanCallbackForLollipop(this);
				}

				try {
					this.scanner.startScan(filters,
							settings, this.scanCallback);
				} catch (NullPointerException ex) {
					// scanning could not be started, ignored

				}

			}
		} catch (IllegalStateException ex) {
			// scanning could not be started, ignored

		}

	}

	/**
	 * Like start, but the UUID filters are always applied, whatever backgroundMode is.
	 */
	private void startScanWithSettings(ScanSettings settings) {
		ArrayList<ScanFilter> filters = buildScanFilters();
		try {
			if (this.scanner == null && this.getBluetoothAdapter() != null)
				this.scanner = this.getBluetoothAdapter().getBluetoothLeScanner();

			if (this.scanner != null) {
				if(this.scanCallback==null) {
					this.scanCallback = new ElderexLeScanCallbackForLollipop(this);
				}

				try {
					this.scanner.startScan(filters,
							settings, this.scanCallback);
				} catch (NullPointerException ex) {
					// scanning could not be started, ignored

				}

			}
		} catch (IllegalStateException ex) {
			// scanning could not be started, ignored

		}

	}
	/**
	 * The scan period elapsed and so scanning is now stopped.
	 */
	@Override
	protected final void restart() {

		try {
			if (this.scanner == null && this.getBluetoothAdapter() != null)
				this.scanner = this.getBluetoothAdapter().getBluetoothLeScanner();

			if (this.scanner != null) {
				try {
					this.scanner.stopScan(this.scanCallback == null ? (this.scanCallback = new ElderexLeScanCallbackForLollipop(this)) : this.scanCallback);
				} catch (NullPointerException ex) {
					// scanning could not be stopped, ignored

				}
			}
		} catch (IllegalStateException ex) {
			// scanning could not be stopped, ignored

		}
	}

	@Override
	protected final void stop() {
		restart();
		// The flag is set after restart, which swallows only NullPointerException and
		// IllegalStateException.
		scanStopped = true;
	}

	@Override
	protected final boolean scheduleNextScan() {

		long pause = -1;

		if ((pause = nextScanStartTime - SystemClock.elapsedRealtime()) > 0L) {

			// On the first cycle, restart a low power scan with filters if nothing was detected for more than 10s
			long sceneScanDelay=System.currentTimeMillis()-ScanClock.getInstance().lastDetectionTime;
			// Runs only before the first rescan is posted, and only if the last detection is more
			// than 10 s old. It opens a new window at the current time.
			if (!cycleScheduled && sceneScanDelay>10000) {

				this.scanWindowStart = System.currentTimeMillis();

				// Reset so that the first detection after the new window start becomes the cycle
				// start.
				this.cycleStartTime = 0;

				ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

				if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
					startScanWithSettings(settings);
				}

			}

			if (this.scanWindowStart > 0) {

				// Only detections made after the window opened count toward the cycle.
				if (ScanClock.getInstance().lastDetectionTime > this.scanWindowStart) {


					if (cycleStartTime == 0)
						this.cycleStartTime = ScanClock.getInstance().lastDetectionTime;

					// With the first detection at t, each rescan up to t+9999 ms ends a listener
					// cycle, and at t+10000 ms the scan is stopped and the window closed.
					if (System.currentTimeMillis() - this.cycleStartTime >= 10000) {
						this.restart();
						this.scanWindowStart = 0;
					} else {
						this.scanListener.onScanCycleEnd();


					}
				}
			}

			// In background mode, setBatchMode is applied only on the first rescan.
			if (!this.cycleScheduled) {

				if(backgroundMode) {
					setBatchMode();
				}



			}


			long period = pause > 1000 ? 1000 : pause;
			// Marks that a rescan has been posted, so the first-rescan steps above are skipped
			// afterwards.
			cycleScheduled = true;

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


}
