/*
 * Checks BeaconRssiTracker averaging and which beacons BeaconTable.collectActive reports over
 * time.
 */
package com.elderex.beacon.obfuscated;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elderex.beacon.TestBeacons;
import com.elderex.beacon.UBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BeaconTableTest {

    private static UBeacon sighting(int rssi) {
        // Every sighting has the same UUID, major and minor, so only the RSSI varies.
        return UBeacon.fromScanData(TestBeacons.record(TestBeacons.UUID_TEXT, 1, 2), rssi);
    }

    @Test
    public void averageSkipsExtremesAndMovesSlowlyTowardStrongerSamples() {
        BeaconRssiTracker tracker = new BeaconRssiTracker(sighting(-50));
        tracker.update(sighting(-80));
        tracker.update(sighting(-60));
        tracker.update(sighting(-70));
        tracker.computeAverage();
        // sorted -80 -70 -60 -50: the ends are skipped, -70 moves 2% toward -60
        assertEquals(-69.8, tracker.beacon.getAveragedRssi(), 1e-9);
    }

    @Test
    public void tableReportsUpdatedBeaconsAndForgetsSamplesOlderThanTenSeconds() {
        // A null callback suffices because collectActive is called directly.
        BeaconTable table = new BeaconTable(null);
        BeaconRssiTracker tracker = new BeaconRssiTracker(sighting(-90));
        table.trackers.put(tracker.beacon, tracker);
        assertEquals(1, table.collectActive().size());
        // A beacon is reported once after an update; a second collection with no new sighting
        // comes back empty.
        assertTrue(table.collectActive().isEmpty());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        tracker.update(sighting(-60));
        Set<?> active = table.collectActive();
        // After 11 s the -90 sample is older than ten seconds and is dropped, so the average is
        // the -60 sample alone.
        assertEquals(-60.0, ((UBeacon) active.iterator().next()).getAveragedRssi(), 0.0);
    }
}
