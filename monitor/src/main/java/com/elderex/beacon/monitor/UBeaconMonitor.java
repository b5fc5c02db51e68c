/*
 * Singleton that relays beacon notifier callbacks to registered EventListeners and drives the
 * beacon manager. init adds this monitor to the notifier, starts the beacon service, configures
 * the manager and binds a consumer. Once the service connects, the consumer installs the notifier
 * as both range and monitor notifier and tells listeners the monitor is ready. Entering a region
 * starts ranging in it and exiting stops it; region and ranging callbacks are reposted to the main
 * looper and delivered over a copy of the listener list. monitoredRegions records what
 * startMonitoring added, so stopMonitoring and deinit can undo it.
 */
package com.elderex.beacon.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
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
import java.util.Iterator;
import java.util.List;

/**
 * UBeaconMonitor is a singleton that handles monitoring and ranging of beacons.
 * Call init() to start the internal beacon service and bind to it; registered event
 * listeners are notified once the service is connected.
 * Regions are monitored with startMonitoring(region). Entering a region starts ranging
 * beacons in it and exiting it stops ranging; listeners are notified of entered and exited
 * regions and of ranged beacons on the main thread.
 */
public class UBeaconMonitor implements ElderexNotifierListener {
	
	public static final String TAG = UBeaconMonitor.class.getCanonicalName();
    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile UBeaconMonitor instance;
    private BeaconRangeNotifier beaconNotifier;
    private UBeaconManager ibeaconManager;
    /**
     * Holds only regions whose startMonitoringBeaconsInRegion call succeeded; duplicate checks
     * rely on Region equality.
     */
    private List<Region> monitoredRegions;
    private ScanningStrategy scanningStrategy;
    /**
     * Created lazily by getBeaconListeners; it is a plain ArrayList, so callbacks iterate over
     * copies of it.
     */
    private List<EventListener> beaconListeners;
    private BeaconConsumer ibeaconConsumer;
    
    /**
     * Only the first caller's context builds the instance; contexts passed to later calls are
     * ignored.
     */
    public static UBeaconMonitor getInstance(Context appContext) {
        if (instance == null) {
            synchronized (UBeaconMonitor.class) {
                if (instance == null) {
                    instance = new UBeaconMonitor(appContext);
                }
            }
        }  
        return instance;
    }

    private UBeaconMonitor(Context appContext) { 
    	// Gives startMonitoring and setScanningStrategy a manager before init; init later replaces
    	// it with one from the application context.
    	ibeaconManager = UBeaconManager.getInstanceForApplication(appContext);
    	scanningStrategy = new ScanningStrategy();
    	monitoredRegions = new ArrayList<Region>();
    }

    @Override
    public void rangedBeacons(final Region region, final List<UBeacon> beacons) { 
    	// A null region or beacon list is dropped without notifying anyone.
    	if(region != null && beacons != null) {
	    	new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						// Iterating a copy lets a listener add or remove listeners during its
						// callback; because the try wraps the whole loop, an exception from one
						// listener skips every listener after it.
						for (EventListener elderexBeaconListener : new ArrayList<EventListener>(getBeaconListeners())) {
							elderexBeaconListener.rangedBeacons(region, beacons);
						}
					} catch(Exception e) {
						Log.e(TAG, "Error when updating ranged beacons. ", e);
					}
				}
			});
    	}
    }

    @Override
    public void enteredRegion(final Region region) { 
    	if(region != null) {
	    	try {
	    		// Ranging starts before listeners hear of the entry; if this throws
	    		// RemoteException, the entry is logged and no listener is notified.
	    		ibeaconManager.startRangingBeaconsInRegion(region);
				
		    	new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							for (EventListener elderexBeaconListener : new ArrayList<EventListener>(getBeaconListeners())) {
								elderexBeaconListener.enteredRegion(region);
					        }
						} catch(Exception e) {
							Log.e(TAG, "Error when updating ranged beacons. ", e);
						}
					}
				});
			} catch (RemoteException e) {
				Log.e(TAG, "Error when didEnterRegion", e);
			}
    	}
    }
    
    @Override
    public void exitedRegion(final Region region) { 
    	if(region != null) {
	    	try {
	    		// Same order as entry: if stopping the ranging fails, listeners are not told of
	    		// the exit.
	    		ibeaconManager.stopRangingBeaconsInRegion(region);
		    	new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
					        for (EventListener elderexBeaconListener : new ArrayList<EventListener>(getBeaconListeners())) {
					            elderexBeaconListener.exitedRegion(region);
					        }
						} catch(Exception e) {
							Log.e(TAG, "Error when updating ranged beacons. ", e);
						}
					}
				});
			} catch (RemoteException e) {
				Log.e(TAG, "Error when didExitRegion", e);
			}
    	}
    }
    
    private BeaconRangeNotifier getBeaconNotifier() {
    	if(beaconNotifier == null) {
			beaconNotifier = BeaconRangeNotifier.getInstanceForApplication();
    	}
    	
    	return beaconNotifier;
    }
 
    /**
     * Initialize Elderex Monitor
     * @param appContext
     */
    public void init(Context appContext) {
        // Puts this monitor in the notifier's listener set, so the enter, exit and range callbacks
        // reach it once the notifier is installed.
        this.registerBeaconReceiver();
        this.startIBeaconService(appContext);

		/* Obtain the beacon manager for the application context.*/
        ibeaconManager = UBeaconManager.getInstanceForApplication(appContext.getApplicationContext());

        ibeaconManager.setBufferSizeForRssiAveraging(50);
        
        // Applies the stored strategy (the constructor's default or one set earlier) to the
        // manager just obtained.
        setScanningStrategy(this.scanningStrategy);
        
        ibeaconConsumer = new BeaconConsumer(appContext);
        
        // Throws BleNotAvailableException on API 18+ devices without Bluetooth LE; below API 18 it
        // returns false, binding is skipped and onMonitorReady never fires.
        if(checkBLEAvailability(appContext)) {
        	ibeaconManager.bind(ibeaconConsumer);
        }
    }

	/**
	 * Deinitialize Elderex monitor instance
	 */
	public void deinit() {
		// A null consumer means init never ran, so deinit does nothing.
		if(ibeaconConsumer != null) {
	        this.unregisterBeaconReceiver();
	        // Regions are stopped while still bound, before the unbind below.
	        this.stopMonitoringAllRegions();
	        if (ibeaconManager.isBound(ibeaconConsumer)) {
	        	ibeaconManager.unBind(ibeaconConsumer);
	        }
		}
	}

	/**
     * Removes this monitor from the beacon notifier listeners.
     */
    private void unregisterBeaconReceiver() {
    	getBeaconNotifier().removeListener(this);
    }

    /**
     * Start ibeacon service for ranging and monitoring beacons
     */
    private void startIBeaconService(Context appContext) {
        Intent i = new Intent(appContext.getApplicationContext(), UBeaconService.class);
        appContext.getApplicationContext().startService(i);
    }

    /**
     * Starts monitoring the given region
     * @param region region to monitor
     * @return true if monitoring was started
     */
	public boolean startMonitoring(final Region region) {
		// Already tracked regions return false without calling the manager again.
		if (monitoredRegions.contains(region)) {
			return false;
		}
		try {
			ibeaconManager.startMonitoringBeaconsInRegion(region);
			Log.i(TAG, "Started monitoring beacons in region " + region.toString());
			// Added only after the manager call succeeds, so a failed start leaves no entry
			// behind.
			monitoredRegions.add(region);
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return false;
	}

    /**
     * Stops ranging and monitoring the given region
     * @param region monitored region
     * @return true if monitoring was stopped
     */
	public boolean stopMonitoring(final Region region) {
		if (!monitoredRegions.contains(region)) {
			return false;
		}
		try {
			// Ranging is stopped as well, since entering the region may have started it.
			ibeaconManager.stopRangingBeaconsInRegion(region);
			ibeaconManager.stopMonitoringBeaconsInRegion(region);
			
			Log.i(TAG, "Stopped monitoring beacons in region " + region.toString());
			// On an exception the region stays tracked and false is returned, so a later call can
			// retry.
			monitoredRegions.remove(region);
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}
	
    public void removeAllEventListeners() {
        getBeaconListeners().clear();
    }

    public boolean removeEventListener(EventListener beaconsListener) {
        return getBeaconListeners().remove(beaconsListener);
    }

    public void addEventListener(EventListener beaconsListener) {
        getBeaconListeners().add(beaconsListener);
    }
    
    private List<EventListener> getBeaconListeners() {
        if (beaconListeners == null) {
        	beaconListeners = new ArrayList<EventListener>();
        }

        return beaconListeners;
    }

    /**
     * Hands the manager the application context for binding and unbinding the service.
     */
    private class BeaconConsumer implements UBeaconConsumer {
    	Context context;
    	
    	public BeaconConsumer(Context context) { 
    		this.context = context;
    	}

        @Override
        public void onIBeaconServiceConnect() {        
			// The notifier is installed only once the service is connected; onMonitorReady is then
			// called on this callback's thread, not reposted to the main looper.
			ibeaconManager.setRangeNotifier(getBeaconNotifier());
	        ibeaconManager.setMonitorNotifier(getBeaconNotifier());
	        
	        for (EventListener beaconListener : new ArrayList<EventListener>(getBeaconListeners())) {
	        	beaconListener.onMonitorReady();
	        }
        }

        @Override
        public Context getApplicationContext() {        	
            return this.context.getApplicationContext();
        }

        @Override
        public void unbindService(ServiceConnection serviceConnection) {
        	this.context.getApplicationContext().unbindService(serviceConnection);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
            return this.context.getApplicationContext().bindService(intent, serviceConnection, i);
        }
    }

	public void stopMonitoringAllRegions() {
		// Iterate over a copy, stopMonitoring removes regions from the list
		Iterator<Region> iter = new ArrayList<Region>(monitoredRegions).iterator();
		while (iter.hasNext()) {
			this.stopMonitoring(iter.next());
		}
	}

	private boolean checkBLEAvailability(Context context) {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// Below API 18 (JELLY_BEAN_MR2) the device is treated as lacking BLE rather than failing.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				throw new BleNotAvailableException("Bluetooth LE not supported by this device");
			}
			return true;
		}
		return false;
	}
     
    private void registerBeaconReceiver() {
    	getBeaconNotifier().addListener(this);
    }
    
    /**
     * Stores the strategy and applies it at once to whichever manager is current; init reapplies
     * it to the manager it obtains.
     */
    public void setScanningStrategy(ScanningStrategy scanningStrategy) {
    	this.scanningStrategy = scanningStrategy;
        ibeaconManager.setScanningStrategy(this.scanningStrategy);
    }
}
