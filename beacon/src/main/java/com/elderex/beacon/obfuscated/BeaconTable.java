/*
 * Holds one RSSI tracker per beacon. On each collectActive pass it recomputes the dirty trackers,
 * returns the beacons that still have recent samples, and discards trackers left with none. The
 * map is rebuilt and swapped in while its lock is held.
 */
package com.elderex.beacon.obfuscated;

import com.elderex.beacon.UBeacon;
import com.elderex.beacon.service.Callback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class BeaconTable {
    public HashMap<UBeacon, BeaconRssiTracker> trackers = new HashMap<UBeacon, BeaconRssiTracker>();
    public Callback callback;
    public long lastPrune = 0L;
    public BeaconTable(Callback callback) {
        this.callback = callback;
    }
    /**
     * A beacon is returned only when its tracker received a sample since the last pass. A clean
     * tracker that still has samples is kept but not reported.
     */
    public final synchronized HashSet<UBeacon> collectActive() {
        HashMap<UBeacon, BeaconRssiTracker> remainingTrackers = new HashMap<UBeacon, BeaconRssiTracker>();
        HashSet<UBeacon> activeBeacons = new HashSet<UBeacon>();
        synchronized (this.trackers) {
            Iterator<UBeacon> iterator = this.trackers.keySet().iterator();
            while (iterator.hasNext()) {
                UBeacon beacon = iterator.next();
                BeaconRssiTracker tracker = this.trackers.get(beacon);
                boolean dirty = tracker.dirty;
                boolean empty = false;
                if (dirty) {
                    // Recomputing also prunes samples older than ten seconds, which is how a
                    // tracker can empty out and be dropped.
                    tracker.computeAverage();
                    if (tracker.samples.size() <= 0) {
                        empty = true;
                    }
                    if (!empty) activeBeacons.add(tracker.beacon);
                }
                // Trackers without any recent sample are dropped
                boolean hasSamples = false;
                if (tracker.samples.size() > 0) {
                    hasSamples = true;
                }
                if (hasSamples) {
                    tracker.dirty = false;
                    remainingTrackers.put(beacon, tracker);
                }
            }
            this.trackers = remainingTrackers;
        }
        return activeBeacons;
    }
}
