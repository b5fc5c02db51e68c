package com.elderex.beacon.monitor;

import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;

import java.util.List;

/**
 * Callbacks from UBeaconMonitor. Region and ranging callbacks run on the main thread. If one
 * listener throws, the rest are skipped for that event.
 */
public interface EventListener {
    
    /**
     * Called when the beacon consumer is connected to the internal service
     */
    public void onMonitorReady();
    
    /**
     * Called after entering a monitored region
     * @param region: Region identifying beacon
     */
    public void enteredRegion(Region region);

    /**
     * Called after exiting a monitored region
     * @param region: Region identifying beacon
     */
    public void exitedRegion(Region region);

    /**
     * Called in each range measurement interval with detected ibeacons
     * @param region: Region identifying beacon
     * @param beacons: all currently ranged ibeacons
     */
    public void rangedBeacons(Region region, List<UBeacon> beacons);

}
