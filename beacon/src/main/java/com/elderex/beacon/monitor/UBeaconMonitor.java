package com.elderex.beacon.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.elderex.beacon.BleNotAvailableException;
import com.elderex.beacon.Region;
import com.elderex.beacon.ScanningStrategy;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconConsumer;
import com.elderex.beacon.UBeaconManager;
import com.elderex.beacon.notifier.BeaconRangeNotifier;
import com.elderex.beacon.notifier.ElderexNotifierListener;
import com.elderex.beacon.service.UBeaconService;

import java.util.ArrayList;
import java.util.List;

/**
 * Elderex monitor singleton helper.
 * UBeaconMonitor class helps with starting/stopping monitoring the iBeacons in specified regions.
 * This class is a singleton and can be fetched by calling UBeaconMonitor.getInstance(Context)
 *
 */
public class UBeaconMonitor implements ElderexNotifierListener {

    /**
     * Log tag
     */
    public static final String TAG = UBeaconMonitor.class.getCanonicalName();

    /**
     * Elderex monitor singleton instance
     */
    private static volatile UBeaconMonitor instance;

    /**
     * Internal object needed to properly close and bind UbeaconServices
     */
    final class ServiceConsumer implements UBeaconConsumer {

        /**
         * Bounded context of a service
         */
        private Context context;

        /**
         * Monitor used in this service
         */
        private UBeaconMonitor monitor;

        /**
         * Public constructor
         * @param context - bounded context
         */
        public ServiceConsumer(Context context) {
            // The consumer writes the connection state straight into the enclosing monitor's
            // fields, so it must be created by the monitor that owns the listeners.
            monitor = UBeaconMonitor.this;
            this.context = context;
        }

        /**
         * Attaches the notifiers to the beacon manager once the service is connected and
         * notifies the event listeners that the monitor is ready
         */
        @Override
        public final void onIBeaconServiceConnect() {
            // One notifier object serves as both range notifier and monitor notifier, so it has to
            // exist before it is attached here.
            if (monitor.rangeNotifier == null)
                monitor.rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();

            monitor.beaconManager.setRangeNotifier(monitor.rangeNotifier);
            monitor.beaconManager.setMonitorNotifier(monitor.rangeNotifier);
            // This flag is static, so init() on any later call skips binding and only announces
            // readiness again, until deinit() clears it.
            serviceConnected = true;
            if (monitor.eventListeners == null)
                monitor.eventListeners = new ArrayList<EventListener>();

            // Listeners are told the monitor is ready only after both notifiers are attached, so
            // region callbacks can already arrive once they react.
            for (EventListener listener : new ArrayList<EventListener>(monitor.eventListeners))
                listener.onMonitorReady();
        }

        @Override
        public final Context getApplicationContext() {
            // The application context is used so the binding is not tied to the lifetime of the
            // context passed in.
            return context.getApplicationContext();
        }

        @Override
        public final void unbindService(ServiceConnection connection) {
            context.getApplicationContext().unbindService(connection);
        }

        @Override
        public final boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return context.getApplicationContext().bindService(intent, connection, flags);
        }
    }

    /**
     * General iBeacon range and  monitor notifier object.
     */
    private BeaconRangeNotifier rangeNotifier;

    /**
     * Context-bounded iBeacon manager
     */
    private UBeaconManager beaconManager;

    /**
     * UbeaconMonitor event listeners - notified about new iBeacons
     */
    private ArrayList<EventListener> eventListeners;

    /**
     * Internal service consumer local object used to properly bind and stop services
     */
    private ServiceConsumer serviceConsumer;

    /**
     * List of regions currently being monitored.
     */
    private ArrayList<Region> monitoredRegions;

    /**
     * Monitor service connection indicator
     */
    private static boolean serviceConnected = false;

    /**
     * Scanning strategy currently used by the monitor
     */
    private ScanningStrategy scanningStrategy;

    /**
     * Returns iBeacon monitor singleton object.
     * @param context - any legal android context (i.e your launcher activity)
     * @return singleton instance
     */
    public static UBeaconMonitor getInstance(Context context) {
        // The context is used only when the first instance is created; on later calls the argument
        // is ignored.
        if (instance == null) {
            synchronized(UBeaconMonitor.class) {
                if (instance == null)
                    instance = new UBeaconMonitor(context);
            }
        }
        return instance;
    }

    /**
     * Private constructor, sets context-bounded object properly
     * @param context - any legal android context (i.e your launcher activity)
     */
    private UBeaconMonitor(Context context) {
        // init() replaces this manager with one obtained from the application context.
        this.beaconManager = UBeaconManager.getInstanceForApplication(context);
        this.scanningStrategy = new ScanningStrategy();
        this.monitoredRegions = new ArrayList<Region>();
    }

    /**
     * Scanning strategy currently set for this monitor.
     * @return current scanning strategy
     */
    public ScanningStrategy getScanningStrategy() {
        return scanningStrategy;
    }

    /**
     * Notifies the monitor whenever one or more beacons are updated. These beacons must be within
     * a region for which ranging has started.
     * @param region - the region that was updated
     * @param beacons - list of updated beacons
     */
    @Override
    public void rangedBeacons(final Region region, final List<UBeacon> beacons) {
        // A null region or beacon list is dropped and no listener is called.
        if (region == null || beacons == null)
            return;

        // Listeners always run on the main thread. They run after this method has returned, and
        // each receives the list the notifier built for this event.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (eventListeners == null)
                        eventListeners = new ArrayList<EventListener>();

                    for (EventListener rangeListener : new ArrayList<EventListener>(eventListeners))
                        rangeListener.rangedBeacons(region, beacons);
                }
                catch (Exception e) {
                    // An exception from one listener skips the remaining listeners for this event.
                    // It is logged and not rethrown to the posting thread.
                    Log.e(UBeaconMonitor.TAG, "Error when updating ranged beacons. ", e);
                }
            }
        });
    }

    /**
     * Notifies the monitor when the scanner has seen the first beacon from a particular Region.
     * Within this notification, it will have automatically started ranging for beacons in the
     * notified region.
     * @param region - the region that was updated.
     */
    @Override
    public void enteredRegion(final Region region) {
        if (region == null)
            return;
        // Ranging starts before listeners hear of the entry. If the manager throws
        // RemoteException, no listener is told of the entry.
        try {
            // If didEnterRegion is called, that means that at least one beacon in the region
            // was recently seen - start ranging these beacons.
            beaconManager.startRangingBeaconsInRegion(region);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (eventListeners == null)
                            eventListeners = new ArrayList<EventListener>();

                        for (EventListener rangeListener : new ArrayList<EventListener>(eventListeners))
                            rangeListener.enteredRegion(region);
                    }
                    catch (Exception e) {
                        Log.e(UBeaconMonitor.TAG, "Error when updating ranged beacons. ", e);
                    }
                }
            });
        } catch (RemoteException e) {
            Log.e(TAG, "Error when didEnterRegion", e);
        }
    }

    /**
     * Notifies the monitor when the scanner no longer sees beacons for the current registered
     * region. The monitor will then stop the ranging for that region.
     * @param region - the region that was updated.
     */
    @Override
    public void exitedRegion(final Region region) {
        if (region == null)
            return;
        // Ranging stops before listeners hear of the exit. If the manager throws RemoteException,
        // no listener is told of the exit.
        try {
            // The region was left - stop ranging its beacons.
            beaconManager.stopRangingBeaconsInRegion(region);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (eventListeners == null)
                            eventListeners = new ArrayList<EventListener>();

                        for (EventListener rangeListener : new ArrayList<EventListener>(eventListeners))
                            rangeListener.exitedRegion(region);
                    }
                    catch (Exception e) {
                        Log.e(UBeaconMonitor.TAG, "Error when updating ranged beacons. ", e);
                    }
                }
            });
        } catch (RemoteException e) {
            Log.e(TAG, "Error when didExitRegion", e);
        }
    }

    /**
     * Context-bounded initialisation method, that binds the notifiers to this monitor and starts
     * the elderex services
     * @param context - any legal android context (i.e your launcher activity)
     */
    public void init(Context context) {
        // If service is already connected
        if (serviceConnected) {
            // Iterate through listeners, do our thing
            if (eventListeners == null)
                eventListeners = new ArrayList<EventListener>();

            for (EventListener listener : new ArrayList<EventListener>(eventListeners))
                listener.onMonitorReady();
        }
        // Service is not connected
        else {
            // If application notifier is null, fetch it, assign listener
            if (rangeNotifier == null)
                rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
            // addListener keeps one entry per listener, so repeated init() calls do not duplicate
            // region callbacks.
            rangeNotifier.addListener(UBeaconMonitor.this);

            // Start elderex beacon scanning service
            Intent scanningServiceIntent = new Intent(context.getApplicationContext(), UBeaconService.class);
            // The scanning service is started before the manager is bound to it.
            context.getApplicationContext().startService(scanningServiceIntent);

            // Attach scanningStrategy to beaconmanager
            this.beaconManager = UBeaconManager.getInstanceForApplication(context.getApplicationContext());
            // The strategy is applied again because the manager was just replaced, and the new
            // instance must carry the current strategy.
            setScanningStrategy(scanningStrategy);

            // Service consumer used to bind the beacon manager
            this.serviceConsumer = new ServiceConsumer(context);
            // Below API 18 this stays false. No bind happens, so onMonitorReady is never delivered
            // on those versions.
            boolean scanningEnabled = false;
            // Scanning is only enabled on API 18 or more
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Fails on devices without Bluetooth LE
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    // By this point the service has already been started and the listener
                    // registered. The exception leaves both in place.
                    throw new BleNotAvailableException("Bluetooth LE not supported by this device");
                } else {
                    scanningEnabled = true;
                }
            }

            // Bind beacon manager to this context
            if (scanningEnabled) {
                beaconManager.bind(serviceConsumer);
            }
        }
    }

    /**
     * Initiates de-initialisation procedure - shuts the services and unbinds itself.
     */
    public void deinit() {
        // If we previously bound beaconmanager to service
        if (serviceConsumer != null) {
            // Unbind notifiers
            if (rangeNotifier == null)
                rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
            // After this the monitor no longer receives enter, exit or range events from the
            // shared notifier.
            rangeNotifier.removeListener(UBeaconMonitor.this);

            // Stop monitoring all regions and unbind beacon services
            stopMonitoringAllRegions();
            // Regions are released before unbinding, while the manager can still reach the
            // service.
            if (beaconManager.isBound(serviceConsumer))
                beaconManager.unBind(serviceConsumer);
        }

        // The flag is cleared even when nothing was bound, so the next init() takes the full start
        // path.
        serviceConnected = false;
    }

    /**
     * Starts monitoring for a region. If any beacon matching the region is detected, all
     * UBeaconMonitor clients will be notified and ranging for that region will start.
     * @param region - region to start monitoring
     * @return true if monitoring started successfully
     */
    public boolean startMonitoring(Region region) {
        // Matching uses Region.equals. A region already monitored returns false without calling
        // the manager.
        if (this.monitoredRegions.contains(region)) {
            return false;
        }
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
            // The region is recorded only after the manager accepted it, so a failed start leaves
            // the list unchanged.
            this.monitoredRegions.add(region);
            return true;
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops monitoring for a region. Once stopped, beacons matching the region won't be detected
     * anymore by UBeaconMonitor and an exit event will be obtained if beacons were previously detected
     * in this given region. Note: beacons maybe detected in overlapping regions.
     * @param region - region to stop monitoring
     * @return true if monitoring stopped successfully
     */
    public boolean stopMonitoring(Region region) {
        if (!this.monitoredRegions.contains(region)) {
            return false;
        }
        try {
            // Ranging is stopped first because entering the region may have started it, and
            // stopping monitoring alone would leave ranging running.
            beaconManager.stopRangingBeaconsInRegion(region);
            beaconManager.stopMonitoringBeaconsInRegion(region);

            // On an exception the region stays in the list and false is returned.
            this.monitoredRegions.remove(region);
            return true;
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes all monitor event listeners attached to this monitor
     */
    public void removeAllEventListeners() {
        if (this.eventListeners == null) {
            this.eventListeners = new ArrayList<EventListener>();
        }
        // A null list is replaced by an empty one, so this never throws.
        this.eventListeners.clear();
    }

    /**
     * Removes the given event listener from this monitor
     */
    public boolean removeEventListener(EventListener listener) {
        if (this.eventListeners == null) {
            this.eventListeners = new ArrayList<EventListener>();
        }
        return this.eventListeners.remove(listener);
    }

    /**
     * Adds event listener to this monitor - this listener is notified when new beacons are detected
     * @param listener - listener to add to this monitor
     */
    public void addEventListener(EventListener listener) {
        if (this.eventListeners == null) {
            this.eventListeners = new ArrayList<EventListener>();
        }
        // A listener already present is not added twice, so it receives each event once.
        if (!this.eventListeners.contains(listener)) {
            this.eventListeners.add(listener);
        }
    }

    /**
     * Stops monitoring all the regions and clears the list of monitored regions;
     */
    public void stopMonitoringAllRegions() {
        // Iterate over a copy since stopMonitoring removes regions from the list
        for (Region region : new ArrayList<Region>(this.monitoredRegions)) {
            this.stopMonitoring(region);
        }
    }

    /**
     * Sets the scanning strategy for this monitor.
     * @param scanningStrategy - the scanning strategy
     */
    public void setScanningStrategy(ScanningStrategy scanningStrategy) {
        this.scanningStrategy = scanningStrategy;
        // The strategy is pushed to the manager at once. The manager must be non-null; the
        // constructor guarantees this.
        this.beaconManager.setScanningStrategy(this.scanningStrategy);
    }

}
