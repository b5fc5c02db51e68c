/*
 * Pairs one region with the manager so that beacons ranged for that region reach whichever range
 * notifier is set when the call is made.
 */
package com.elderex.beacon.service;

import com.elderex.beacon.RangeNotifier;
import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconManager;

import java.util.Collection;

/**
 * Delivers the beacons ranged in one region to the manager's RangeNotifier.
 */
public class Callback {

    private final UBeaconManager manager;
    private final Region region;

    public Callback(UBeaconManager manager, Region region) {
        this.manager = manager;
        this.region = region;
    }

    public void call(Collection<UBeacon> beacons) {
        // The notifier is read on every call; when none is set, the beacons are dropped without
        // notice.
        RangeNotifier notifier = manager.getRangeNotifier();
        if (notifier != null) {
            notifier.didRangeBeaconsInRegion(beacons, region);
        }
    }
}
