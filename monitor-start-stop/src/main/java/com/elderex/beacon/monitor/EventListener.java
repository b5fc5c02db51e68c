/*
 * Callbacks that UBeaconMonitor posts on the main thread for each beacon ranging result and each
 * region entry or exit.
 */
package com.elderex.beacon.monitor;

import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;

import java.util.List;

public interface EventListener {
	void rangedBeacons(Region region, List<UBeacon> iBeacons);
	void enteredRegion(Region region);
	void exitedRegion(Region region);
}
