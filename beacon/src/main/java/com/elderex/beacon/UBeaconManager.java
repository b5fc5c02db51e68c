/*
 * Holds one process-wide manager that records the monitored and ranged regions and the range and
 * monitor notifiers. It tracks which consumers are bound to UBeaconService and which are
 * connected. bind installs a ServiceConnection whose callbacks add or remove the consumer from the
 * connected set. The region start and stop methods throw until at least one consumer is connected.
 * The scanning strategy is static and shared by all callers.
 */
package com.elderex.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.elderex.beacon.service.UBeaconService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the monitored and ranged regions and the notifiers of the application, and binds
 * consumers to UBeaconService.
 */
public class UBeaconManager {

    /**
     * Created lazily by getInstanceForApplication; the context argument is never used.
     */
    private static UBeaconManager instance;

    private static ScanningStrategy scanningStrategy = new ScanningStrategy();

    /**
     * Copy-on-write sets let getMonitoredUUIDs and other readers iterate a snapshot while regions
     * are added or removed from another thread.
     */
    private final Set<Region> monitoredRegions = new CopyOnWriteArraySet<Region>();
    private final Set<Region> rangedRegions = new CopyOnWriteArraySet<Region>();
    /**
     * consumers holds every bound consumer; connectedConsumers holds only those whose
     * onServiceConnected has run. Both are guarded by this manager's lock.
     */
    private final HashMap<UBeaconConsumer, ServiceConnection> consumers = new HashMap<UBeaconConsumer, ServiceConnection>();
    private final Set<UBeaconConsumer> connectedConsumers = new HashSet<UBeaconConsumer>();
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;

    public static synchronized UBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new UBeaconManager();
        }
        return instance;
    }

    private UBeaconManager() { }

    public static ScanningStrategy getScanningStrategy() {
        return scanningStrategy;
    }

    public void setScanningStrategy(ScanningStrategy strategy) {
        // A null strategy is ignored and the previous one is kept.
        if (strategy != null) {
            scanningStrategy = strategy;
        }
    }

    public void setBufferSizeForRssiAveraging(int size) {
        // This changes the current strategy object, so a later setScanningStrategy with a
        // different object drops this size.
        scanningStrategy.setRssiAveragingBufferSize(size);
    }

    public RangeNotifier getRangeNotifier() {
        return rangeNotifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        this.rangeNotifier = notifier;
    }

    public MonitorNotifier getMonitorNotifier() {
        return monitorNotifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        this.monitorNotifier = notifier;
    }

    public Set<Region> getMonitoredRegions() {
        // Returns the live set, not a copy.
        return monitoredRegions;
    }

    /**
     * @return the proximity UUIDs of the monitored regions that name one
     */
    public List<String> getMonitoredUUIDs() {
        // Regions without a UUID are skipped: regions ("a", 1, null) and (null, null, null) give
        // ["a"]. Two regions with the same UUID but different unique ids give that UUID twice.
        List<String> uuids = new ArrayList<String>();
        for (Region region : monitoredRegions) {
            if (region.getProximityUuid() != null) {
                uuids.add(region.getProximityUuid());
            }
        }
        return uuids;
    }

    public Set<Region> getRangedRegions() {
        return rangedRegions;
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        // If no consumer is connected, this throws RemoteException and the set is left unchanged.
        checkConnected();
        rangedRegions.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        checkConnected();
        rangedRegions.remove(region);
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkConnected();
        monitoredRegions.add(region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkConnected();
        monitoredRegions.remove(region);
    }

    private synchronized void checkConnected() throws RemoteException {
        if (connectedConsumers.isEmpty()) {
            throw new RemoteException("The beacon service is not connected");
        }
    }

    /**
     * Binds UBeaconService; the consumer's onIBeaconServiceConnect is called once it is connected.
     */
    public synchronized void bind(final UBeaconConsumer consumer) {
        // A second bind for the same consumer does nothing, so it does not trigger another connect
        // callback.
        if (consumers.containsKey(consumer)) {
            return;
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (UBeaconManager.this) {
                    connectedConsumers.add(consumer);
                }
                // The consumer is marked connected first, so region calls made from this callback
                // pass checkConnected.
                consumer.onIBeaconServiceConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (UBeaconManager.this) {
                    connectedConsumers.remove(consumer);
                }
            }
        };
        // The consumer is recorded before binding, so isBound reports true even before the
        // connection arrives.
        consumers.put(consumer, connection);
        Intent intent = new Intent(consumer.getApplicationContext(), UBeaconService.class);
        consumer.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public synchronized void unBind(UBeaconConsumer consumer) {
        ServiceConnection connection = consumers.remove(consumer);
        if (connection != null) {
            // The consumer is removed from the connected set here because Android does not call
            // onServiceDisconnected for an explicit unbind.
            connectedConsumers.remove(consumer);
            consumer.unbindService(connection);
        }
    }

    public synchronized boolean isBound(UBeaconConsumer consumer) {
        return consumers.containsKey(consumer);
    }
}
