/*
 * Turns each parsed sighting into region state and reports it at each scan-cycle end. Monitored
 * regions map to the time they were last matched: an entry fires on the first match and an exit
 * fires once the region has gone unmatched too long. Each ranged region gets a table of per-beacon
 * RSSI trackers, and the table's active beacons are reported at cycle end.
 */
package com.elderex.beacon.service;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.elderex.beacon.MonitorNotifier;
import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconManager;
import com.elderex.beacon.obfuscated.BeaconRssiTracker;
import com.elderex.beacon.obfuscated.BeaconScanListener;
import com.elderex.beacon.obfuscated.BeaconTable;
import com.elderex.beacon.obfuscated.ScanClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The service's scan listener: turns sightings into region entries, ranged beacons and region
 * exits. Scanners call it from their own threads, so its methods are synchronized.
 */
public final class ScanListener implements BeaconScanListener {

    /**
     * A region whose beacons were not seen for this long is exited
     */
    private static final long REGION_EXIT_PERIOD = 10000L;

    private final UBeaconManager manager;
    /**
     * Regions that were entered, with the time their beacons were last seen
     */
    private final Map<Region, Long> lastSeen = new HashMap<Region, Long>();
    /**
     * Created lazily at a region's first matching sighting; each table reports through a Callback
     * bound to its region.
     */
    private final Map<Region, BeaconTable> tables = new HashMap<Region, BeaconTable>();

    public ScanListener(UBeaconService service) {
        this.manager = UBeaconManager.getInstanceForApplication(service);
    }

    @Override
    public synchronized void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        UBeacon beacon = UBeacon.fromScanData(scanRecord, rssi);
        // Records that parse to no beacon return here, before the detection time is stamped.
        if (beacon == null) {
            return;
        }
        ScanClock.getInstance().lastDetectionTime = System.currentTimeMillis();
        for (Region region : manager.getMonitoredRegions()) {
            // put returns null only when the region was not already entered, so the entry fires
            // once per entry while later sightings just refresh the time.
            if (region.matchesBeacon(beacon) && lastSeen.put(region, SystemClock.elapsedRealtime()) == null) {
                MonitorNotifier notifier = manager.getMonitorNotifier();
                if (notifier != null) {
                    notifier.didEnterRegion(region);
                }
            }
        }
        for (Region region : manager.getRangedRegions()) {
            if (region.matchesBeacon(beacon)) {
                BeaconTable table = tables.get(region);
                if (table == null) {
                    table = new BeaconTable(new Callback(manager, region));
                    tables.put(region, table);
                }
                // Trackers are keyed by the beacon, whose equality is UUID, major and minor, so
                // repeat sightings of one beacon update the same tracker.
                BeaconRssiTracker tracker = table.trackers.get(beacon);
                if (tracker == null) {
                    table.trackers.put(beacon, new BeaconRssiTracker(beacon));
                } else {
                    tracker.update(beacon);
                }
            }
        }
    }

    @Override
    public synchronized void onScanCycleEnd() {
        // Tables of regions no longer ranged are dropped first, so they neither report nor linger.
        tables.keySet().retainAll(manager.getRangedRegions());
        for (BeaconTable table : tables.values()) {
            table.callback.call(table.collectActive());
        }
        long now = SystemClock.elapsedRealtime();
        Iterator<Map.Entry<Region, Long>> iterator = lastSeen.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Region, Long> entry = iterator.next();
            // Example: last seen at 5000 ms and now 15001 ms gives 10001 > 10000, so the region
            // exits; at exactly 10000 it stays entered.
            if (now - entry.getValue() > REGION_EXIT_PERIOD) {
                iterator.remove();
                MonitorNotifier notifier = manager.getMonitorNotifier();
                if (notifier != null) {
                    notifier.didExitRegion(entry.getKey());
                }
            }
        }
    }
}
