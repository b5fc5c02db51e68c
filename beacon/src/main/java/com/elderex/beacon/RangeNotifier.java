package com.elderex.beacon;

import java.util.Collection;

/**
 * Receives the beacons ranged in a region at the end of each scan cycle.
 */
public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<UBeacon> beacons, Region region);
}
