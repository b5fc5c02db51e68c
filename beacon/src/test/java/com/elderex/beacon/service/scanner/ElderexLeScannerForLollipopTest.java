/*
 * Runs the Lollipop scanner in a created UBeaconService against Robolectric's shadow LE scanner,
 * reading the single active scan's mode, filters and report delay as looper time advances. Setup
 * ranges a UUID-only office region and also monitors a wildcard one. One test follows background
 * mode from filtered low-power batching to unfiltered low latency. The other checks the
 * low-latency first scan after a long silence, and the scan window that the low-power rescans open
 * and later close.
 */
package com.elderex.beacon.service.scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.elderex.beacon.Region;
import com.elderex.beacon.ScanningStrategy;
import com.elderex.beacon.TestBeacons;
import com.elderex.beacon.UBeaconManager;
import com.elderex.beacon.obfuscated.ScanClock;
import com.elderex.beacon.service.UBeaconService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.elderex.beacon")
public class ElderexLeScannerForLollipopTest {
    private final List<String> events = new ArrayList<String>();
    private final Region region = new Region("office", TestBeacons.UUID_TEXT, null, null);
    private UBeaconManager manager;

    @Before
    public void setUp() throws Exception {
        TestBeacons.resetSingletons();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = TestBeacons.connectedManager(RuntimeEnvironment.getApplication());
        manager.setRangeNotifier(new TestBeacons.Recorder(events));
        manager.startMonitoringBeaconsInRegion(region);
        manager.startRangingBeaconsInRegion(region);
        manager.startMonitoringBeaconsInRegion(new Region("any", null, null, null));
    }

    /**
     * Asserts exactly one active scan on every call, so a restart that left two scans, or none,
     * fails the test here.
     */
    private static ShadowBluetoothLeScanner.ScanParams activeScan() {
        List<ShadowBluetoothLeScanner.ScanParams> scans =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
        assertEquals(1, scans.size());
        return scans.get(0);
    }

    @Test
    public void backgroundModeScansLowPowerPerMonitoredUuidInBatches() {
        ScanningStrategy strategy = new ScanningStrategy();
        strategy.backgroundMode = true;
        manager.setScanningStrategy(strategy);
        ServiceController<UBeaconService> service = Robolectric.buildService(UBeaconService.class).create();
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, activeScan().scanSettings().getScanMode());
        // Two regions are monitored but only one filter exists, on the office UUID. The wildcard
        // region, which has no UUID, adds no filter.
        assertEquals(List.of(ParcelUuid.fromString(TestBeacons.UUID_TEXT)),
                List.of(activeScan().scanFilters().get(0).getServiceUuid()));
        assertEquals(1, activeScan().scanFilters().size());

        // By 2.2 s of looper time the scan has been restarted with batching and a 1000 ms report
        // delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(1000L, activeScan().scanSettings().getReportDelayMillis());
        events.clear();
        // The first result has no record and cannot match. The two results with the office UUID,
        // minors 1 and 2, are the two beacons the range event below expects.
        activeScan().scanCallback().onBatchScanResults(List.of(
                new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), null, -50, 0L),
                TestBeacons.scanResult("00:11:22:33:44:55", -60, TestBeacons.record(TestBeacons.UUID_TEXT, 1, 1)),
                TestBeacons.scanResult("00:11:22:33:44:66", -61, TestBeacons.record(TestBeacons.UUID_TEXT, 1, 2))));
        // The detection time is stamped when the batch is delivered, before any cycle end.
        assertEquals(ShadowSystem.currentTimeMillis(), ScanClock.getInstance().lastDetectionTime);
        // The range event arrives only after more looper time, not during the batch callback.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("range 2 " + region, events.get(0));

        // The field is changed on the strategy object already passed to the manager, without
        // calling setScanningStrategy again. The next rescan, within 1.1 s, picks up the change.
        strategy.backgroundMode = false;
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, activeScan().scanSettings().getScanMode());
        assertTrue(activeScan().scanFilters().isEmpty());
        service.destroy();
    }

    @Test
    public void firstCycleRestartsLowPowerAndWindowClosesTenSecondsAfterDetection() {
        // nothing was detected for more than 10 s
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        ServiceController<UBeaconService> service = Robolectric.buildService(UBeaconService.class).create();
        ElderexLeScannerForLollipop scanner = ReflectionHelpers.getField(service.get(), "scanner");
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, activeScan().scanSettings().getScanMode());

        // About 1.1 s later the scan is restarted in low power with the office filter, and a
        // nonzero scanWindowStart shows the window is open.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, activeScan().scanSettings().getScanMode());
        assertEquals(1, activeScan().scanFilters().size());
        assertNotEquals(0L, scanner.scanWindowStart);

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        activeScan().scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                TestBeacons.scanResult("00:11:22:33:44:55", -60, TestBeacons.record(TestBeacons.UUID_TEXT, 1, 1)));
        // The detection came about 1.6 s after create. Nine seconds after it the window is still
        // open, and the next three seconds carry it past the ten-second mark.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNotEquals(0L, scanner.scanWindowStart);
        // closed at the first rescan 10 s after the detection
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0L, scanner.scanWindowStart);
        service.destroy();
    }
}
