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
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a facade for uses outside of Elderex SDK.  This will allow you to manage the Beacon manager and
 * configurations.  You can still use the UBeaconManager utility class to access the SDKs Beacon manager
 * directly as well. Call the methods of this class to start, stop and manipulate the beacon manager.
 * You can add listeners to listen to activity detected of beacons.
 */
public class UBeaconMonitor implements ElderexNotifierListener {
	public static final String TAG = UBeaconMonitor.class.getCanonicalName();

    private boolean started = false;
    
    private static volatile UBeaconMonitor instance;
	private List<EventListener> beaconListeners;
	private UBeaconManager ibeaconManager;
	private ConcurrentHashMap<Region, Boolean> monitoredRegions;
    private BeaconRangeNotifier beaconNotifier;
    private BeaconConsumer ibeaconConsumer;
    private ScanningStrategy scanningStrategy;

	/**
	 * The context from the first call builds the manager; contexts passed to later calls are
	 * ignored.
	 */
	public static UBeaconMonitor getInstance(Context context) {
		if(null == instance) {
			synchronized (UBeaconMonitor.class) {
				if(null == instance) {
					instance = new UBeaconMonitor(context);
				}
			}
		}
		return instance;
	}

	private UBeaconMonitor(Context context) {
		this.ibeaconManager = UBeaconManager.getInstanceForApplication(context);
        this.scanningStrategy = new ScanningStrategy();
		this.monitoredRegions = new ConcurrentHashMap<>();
	}

    @Override
	public void rangedBeacons(final Region region, final List<UBeacon> iBeacons) {
        // Events with a null region or beacon list are dropped.
        if (region != null && iBeacons != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // If one listener throws, the remaining listeners miss this event; the error
                    // is only logged.
                    try {
                        for(EventListener elderexBeaconListener : new ArrayList<>(getBeaconListeners()) ) {
                            elderexBeaconListener.rangedBeacons(region, iBeacons);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error when updating ranged beacons. ", e);
                    }
                }
            });
        }
	}

    @Override
	public void enteredRegion(final Region region) {
		if(null != region) {
			try {
                // Ranging starts before listeners are told. If it throws RemoteException, no
                // listener hears of the entry.
                ibeaconManager.startRangingBeaconsInRegion(region);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for(EventListener elderexBeaconListener : new ArrayList<>(getBeaconListeners()) ) {
                                elderexBeaconListener.enteredRegion(region);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error when updating ranged beacons. ", e);
                        }
                    }
                });
			} catch (RemoteException re) {
				Log.e(TAG, "Error when didEnterRegion", re);
			}
		}
	}

    @Override
	public void exitedRegion(final Region region) {
		if(null != region) {
			try {
                // Ranging stops before listeners are told. If it throws RemoteException, no
                // listener hears of the exit.
                ibeaconManager.stopRangingBeaconsInRegion(region);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for(EventListener elderexBeaconListener : new ArrayList<>(getBeaconListeners()) ) {
                                elderexBeaconListener.exitedRegion(region);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error when updating ranged beacons. ", e);
                        }
                    }
                });
			} catch (RemoteException re) {
				Log.e(TAG, "Error when didExitRegion", re);
			}
		}
	}

	private BeaconRangeNotifier getBeaconNotifier() {
		if (beaconNotifier == null) {
			beaconNotifier = BeaconRangeNotifier.getInstanceForApplication();
		}
		return beaconNotifier;
	}

    /**
     * Starts the beacon service and binds to the beacon manager. Properly behaving activities
     * will call stop to halt monitoring.
     * @param context
     */
    public void start(Context context) {
        if (!started) {
            // Set first so a repeated start() does nothing, even if a later step throws.
            started = true;
            registerBeaconReceiver();
            startIBeaconService(context);

            // Re-fetched with the application context, so the scanning strategy and buffer size
            // are applied again below.
            ibeaconManager = UBeaconManager.getInstanceForApplication(context.getApplicationContext());
            ibeaconManager.setBufferSizeForRssiAveraging(50);
            // Reapplies the stored strategy, including one set before start(), to this manager.
            setScanningStrategy(scanningStrategy);
            ibeaconConsumer = new BeaconConsumer(context);
            // Throws BleNotAvailableException when the device lacks BLE. Below API 18 nothing is
            // bound, but the monitor still counts as started.
            if(checkBLEAvailability(context)) {
                ibeaconManager.bind(ibeaconConsumer);
            }
        }
    }

    /**
     * Halts monitoring.  You can start again by calling start() method.
     */
    public void stop() {
        if (started) {
            if(ibeaconConsumer != null) {
                unregisterBeaconReceiver();
                stopMonitoringAllRegions();
                if(ibeaconManager.isBound(ibeaconConsumer)) {
                	ibeaconManager.unBind(ibeaconConsumer);
                }
            }
            started = false;
        }
    }

    private void unregisterBeaconReceiver() {
        getBeaconNotifier().removeListener(this);
    }

    // Starts the beacon service in the application context.
    private void startIBeaconService(Context context) {
        Intent i = new Intent(context.getApplicationContext(), UBeaconService.class);
        context.getApplicationContext().startService(i);
    }

    /**
     * Begin monitoring for IBeacons of the provided region.  Region events and ranging data
     * are passed on to the added event listeners.
     * @param region A region that defines the properties of the IBeacons you want to monitor.
     * @return true if monitoring of the region was started
     */
    public boolean startMonitoring(Region region) {
        if(!started) {
            return false;
        } else if(monitoredRegions.get(region) != null && monitoredRegions.get(region)) {
            return false;
        } else {
            // Setting monitoredRegions mapping to false until a successful beacon manager start.
            monitoredRegions.put(region, false);
            try {
                // On RemoteException the region stays mapped to false. Regions in the map are
                // started again when the service connects.
                ibeaconManager.startMonitoringBeaconsInRegion(region);
                Log.i(TAG, "Started monitoring beacons in region " + region.toString());
                monitoredRegions.remove(region);
                monitoredRegions.put(region, true);
                return true;
            } catch (RemoteException ex) {
                return false;
            }
        }
    }
    
    /**
     * Remove all registered Event Listeners.
     */
    public void removeAllEventListeners() {
    	// Only the listener list is cleared; the monitor stays registered with the notifier.
    	getBeaconListeners().clear();
    }
    
    /**
     * Removes a specific Event Listener.
     */
    public boolean removeEventListener(EventListener beaconListener) {
        // Removes one occurrence. A listener added twice stays registered once.
        return getBeaconListeners().remove(beaconListener);
    }
    
    /**
     * Adds an event listener.
     *
     * @param beaconsListener
     */
    public void addEventListener(EventListener beaconsListener) {
        // Duplicates are kept, so a listener added twice gets every event twice.
        getBeaconListeners().add(beaconsListener);
    }

    private List<EventListener> getBeaconListeners() {
        if (beaconListeners == null ) {
            beaconListeners = new ArrayList<>();
        }
        return beaconListeners;
    }

    //Beacon consumer will manage when the manager is ready to be use.
    private class BeaconConsumer implements UBeaconConsumer {
    	Context context;
    	
    	public BeaconConsumer(Context context) {
    		this.context = context;
    	}
    	
        @Override
        public void onIBeaconServiceConnect() {
            // The shared notifier must be installed before monitoring starts, or region events
            // would not reach this monitor.
            ibeaconManager.setRangeNotifier(getBeaconNotifier());
            ibeaconManager.setMonitorNotifier(getBeaconNotifier());
            startMonitoringAllRegions();
        }

        @Override
        public Context getApplicationContext() {
            return context.getApplicationContext();
        }

        @Override
        public void unbindService(ServiceConnection serviceConnection) {
        	context.getApplicationContext().unbindService(serviceConnection);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
            return context.getApplicationContext().bindService(intent, serviceConnection, i);
        }
    }

    public void stopMonitoringAllRegions(){
        // Iterating a ConcurrentHashMap key set tolerates the removals stopMonitoring makes during
        // the loop.
        for (Region region : monitoredRegions.keySet()) {
            stopMonitoring(region);
        }
    }

    /**
     * Stops monitoring for IBeacons of a particular region.
     * @param region
     */
    public boolean stopMonitoring(Region region) {
        if(!started) {
            return false;
        } else {
            try {
                // Ranging is stopped first, because enteredRegion may have started it for this
                // region.
                ibeaconManager.stopRangingBeaconsInRegion(region);
                ibeaconManager.stopMonitoringBeaconsInRegion(region);
                Log.i(TAG, "Stopped monitoring beacons in region " + region.toString());
                // The region leaves the map only when both stop calls succeed.
                monitoredRegions.remove(region);
                return true;
            } catch (RemoteException e) {
                return false;
            } catch (NullPointerException e) {
                return false;
            }
        }
    }

    private void startMonitoringAllRegions() {
        for (Region region : monitoredRegions.keySet()) {
            startMonitoring(region);
        }
    }

    // check if bluetooth le is basically available on the device.
    // below API 18 return false; if the device doesn't support ble, throw BleNotAvailableException
    private boolean checkBLEAvailability(Context context) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return true;
            } else {
                throw new BleNotAvailableException("Bluetooth LE not supported by this device");
            }
        } else {
            return false;
        }
    }

    private void registerBeaconReceiver() {
        // Balanced by unregisterBeaconReceiver in stop(); each start() adds this monitor as a
        // listener again.
        getBeaconNotifier().addListener(this);
    }

    public void setScanningStrategy(ScanningStrategy strategy) {
        // Stored so that start() can apply it to the manager it fetches.
        this.scanningStrategy = strategy;
        ibeaconManager.setScanningStrategy(scanningStrategy);
    }
}
