/*
 * Feeds fabricated advertisement records straight into a ScanListener and checks which enter,
 * range and exit strings the manager's two recorders append to the shared events list. Looper time
 * is advanced with idleFor to simulate beacons going unseen.
 */
package com.elderex.beacon.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.elderex.beacon.Region;
import com.elderex.beacon.TestBeacons;
import com.elderex.beacon.UBeaconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanListenerTest {
    private final List<String> events = new ArrayList<String>();

    @Test
    public void regionsAreEnteredOnceRangedWhileAskedAndExitedAfterTenSecondsUnseen() throws Exception {
        TestBeacons.resetSingletons();
        UBeaconManager manager = TestBeacons.connectedManager(RuntimeEnvironment.getApplication());
        manager.setMonitorNotifier(new TestBeacons.Recorder(events));
        manager.setRangeNotifier(new TestBeacons.Recorder(events));
        Region wide = new Region("wide", null, null, null);
        Region narrow = new Region("narrow", TestBeacons.UUID_TEXT, 1, 2);
        Region other = new Region("other", TestBeacons.UUID_TEXT, 9, null);
        manager.startMonitoringBeaconsInRegion(wide);
        manager.startMonitoringBeaconsInRegion(narrow);
        manager.startMonitoringBeaconsInRegion(other);
        manager.startRangingBeaconsInRegion(narrow);
        ScanListener listener = new ScanListener(Robolectric.buildService(UBeaconService.class).get());

        // Record 1/2 matches wide and narrow. Record 1/3 matches only wide, which is already
        // entered, so no second enter appears. Neither record matches other, whose major is 9.
        listener.onDeviceFound(null, -60, TestBeacons.record(TestBeacons.UUID_TEXT, 1, 2));
        listener.onDeviceFound(null, -60, TestBeacons.record(TestBeacons.UUID_TEXT, 1, 3));
        assertEquals(List.of("enter " + wide, "enter " + narrow), events);

        events.clear();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        // This record matches wide only, so wide is seen again at six seconds. narrow is the only
        // ranged region, so the cycle end gives a single range event.
        listener.onDeviceFound(null, -60, TestBeacons.record(TestBeacons.UUID_TEXT, 2, 3));
        listener.onScanCycleEnd();
        assertEquals(List.of("range 1 " + narrow), events);

        events.clear();
        // With ranging stopped, the cycle end gives no range event. narrow has gone unmatched for
        // twelve seconds and exits, while wide, matched six seconds ago, does not.
        manager.stopRangingBeaconsInRegion(narrow);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        listener.onScanCycleEnd();
        assertEquals(List.of("exit " + narrow), events);
    }
}
