package com.elderex.beacon.notifier;

import android.util.Log;

import com.elderex.beacon.MonitorNotifier;
import com.elderex.beacon.RangeNotifier;
import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.obfuscated.ReflectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Singleton class, which implements RangeNotifier and MonitorNotifier. This helper class is used
 * to provide general notifications.
 *
 * It's designed to be a singleton to prevent multiple event delegates and manage the library in a
 * more controlled way.
 *
 */
public class BeaconRangeNotifier implements RangeNotifier, MonitorNotifier {

    /**
     * Local Range notifier instance
     */
    private static BeaconRangeNotifier instance;

    /**
     * Local listener list
     */
    private ArrayList<ElderexNotifierListener> listeners = new ArrayList<ElderexNotifierListener>();

    /**
     * Returns application-bound notifier object
     * @return notifier instance
     */
    public static synchronized BeaconRangeNotifier getInstanceForApplication() {
        // The method lock already serialises callers. The inner check ensures only one instance is
        // ever created.
        if (instance == null) {
            synchronized(BeaconRangeNotifier.class) {
                if (instance == null) {
                    instance = new BeaconRangeNotifier();
                }
            }
        }
        return instance;
    }

    /**
     * Protected constructor
     */
    protected BeaconRangeNotifier() { }

    /**
     * Adds ElderexNotifierListener for BeaconRangeNotifier
     * @param listener - new listener
     */
    public void addListener(ElderexNotifierListener listener) {
        // Adding a listener already present moves it to the end. Each listener still appears once.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            else {
                listeners.remove(listener);
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes listener from notifier
     * @param listener - listener to remove
     */
    public void removeListener(ElderexNotifierListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {

    }

    @Override
    public void didEnterRegion(Region region) {
        try {
            // Iteration holds the list lock, so adds and removes from other threads wait until
            // delivery ends. A listener exception is logged and the rest still get the event.
            synchronized (listeners) {
                for (ElderexNotifierListener listener : listeners)
                    try {
                        listener.enteredRegion(region);
                    } catch (Exception e) {
                        Log.e("beaconsdk.BeaconRangeNotifier", "didEnterRegion caught exception", e);
                    }
            }

        } catch (Exception e) {
            // Only a failure of the iteration itself reaches here; it is ignored
        }
    }

    @Override
    public void didExitRegion(Region region) {
        try {
            synchronized (listeners) {
                for (ElderexNotifierListener listener : listeners)
                    try {
                        listener.exitedRegion(region);
                    } catch (Exception e) {
                        Log.e("beaconsdk.BeaconRangeNotifier", "didExitRegion caught exception", e);
                    }
            }
        } catch (Exception e) {
            // Only a failure of the iteration itself reaches here; it is ignored
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<UBeacon> beacons, Region region) {
        try {
            try {
                synchronized (listeners) {
                    // The collection is copied into a new list per event. All listeners share that
                    // one copy.
                    List<UBeacon> beaconList = new ArrayList<UBeacon>();
                    beaconList.addAll(beacons);

                    for (ElderexNotifierListener listener : listeners)
                        listener.rangedBeacons(region, beaconList);
                }

            } catch (Exception e) {
                // On failure, tag, message and exception are passed to static method "b" of a
                // class loaded through ReflectionHelper. Its name is built by decodeString.
                try {
                    // Passes tag, message and exception to a reflectively loaded class
                    Object[] reportArgs = new Object[3];
                    reportArgs[2] = e;
                    reportArgs[1] = "didRangeBeaconsInRegion caught exception";
                    reportArgs[0] = "beaconsdk.BeaconRangeNotifier";
                    byte decodeSeed = (byte) (encodedStrings[18] - 1);
                    ((Integer) ReflectionHelper.loadClass(decodeString(decodeSeed, decodeSeed, decodeSeed))
                            .getMethod("b", String.class, String.class, Throwable.class)
                            .invoke(null, reportArgs)).intValue();
                } catch (Throwable reflectionError) {
                    // A failure of the reflective report rethrows its cause in place of the
                    // reporting error.
                    throw reflectionError.getCause();
                }
            }
        } catch (Throwable undeclared) {
            // sneakyThrow lets a checked Throwable escape without a throws clause.
            throw sneakyThrow(undeclared);
        }
    }

    private static byte[] encodedStrings;
    private static int stringKey;

    /**
     * Builds a string of 29 - 3 * lengthSeed bytes. The first byte is 99 - 4 * valueSeed, and each
     * later byte is the previous one minus the next entry of encodedStrings.
     */
    private static String decodeString(short lengthSeed, int offsetSeed, byte valueSeed) {
        int value = 99 - 4 * valueSeed;
        int length = 29 - 3 * lengthSeed;
        int sourceIndex = 3 - 3 * offsetSeed;
        byte[] source = encodedStrings;
        int outIndex = -1;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = length;
            delta = sourceIndex;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                outIndex++;
                sourceIndex++;
                out[outIndex] = (byte) value;
                if (outIndex == length) {
                    // This constructor makes each byte a char with a zero high byte, so the output
                    // is one char per byte.
                    return new String(out, 0);
                }
                previous = value;
                delta = source[sourceIndex];
                emit = false;
                continue;
            }
            value = previous + -delta;
            emit = true;
        }
    }

    /**
     * The unchecked cast to T is erased, so any Throwable is thrown as is. The return type only
     * lets callers write "throw sneakyThrow(...)"; it never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static
    {
        // The table is set in the static initialiser, so it is ready before any decodeString call.
        encodedStrings = new byte[] { 19, 84, -37, -26, -12, 2, 63, -71, 19, -19, 17, -17, 71, -52, -3, 4, -2, -12, 1, 64, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -57 };
        stringKey = 213;
        instance = null;
    }
}
