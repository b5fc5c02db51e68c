/*
 * Runs cycled Bluetooth LE scans through the LeScanCallback-based startLeScan and stopLeScan of
 * BluetoothAdapter. Start and stop requests are posted to scanHandler after its pending tasks are
 * cleared. Both use the single LeScanListener kept in scanCallback, which forwards results to the
 * scan listener. Between cycles, scheduleNextScan waits for nextScanStartTime by posting work on
 * the main handler. Log messages go through a class loaded by reflection, whose name is built at
 * run time from a byte table.
 */
package com.elderex.beacon.obfuscated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;

import com.elderex.beacon.service.ScanListener;
import com.elderex.beacon.service.UBeaconService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class JellyBeanMr2Scanner extends BaseLeScanner {
    public JellyBeanMr2Scanner(UBeaconService service, ScanListener serviceCallback, ScanDeviceTracker deviceTracker) {
        super(service, 1100L, 1100L, false, serviceCallback, deviceTracker);
    }
    /**
     * Restarting here only posts a stop of the running scan.
     */
    @Override
    protected final void restart() {
        stopScan();
    }
    @Override
    protected final boolean scheduleNextScan() {
        try {
            // A positive delay means the next cycle is not due yet. The wait is posted in slices
            // of at most 1000 ms: with 2500 ms left, scanLeDevice(true) runs after 1000 ms. At
            // zero or below, false is returned.
            long delay = this.nextScanStartTime - SystemClock.elapsedRealtime();
            if (delay > 0L) {
                // Logs the remaining wait through static method c(String, String) of a class
                // loaded by reflection. A failure inside the invoked method is rethrown as its
                // cause, which unwraps the reflection wrapper.
                try {
                    ((Integer) ReflectionHelper.loadClass(decryptString((byte) encryptedStrings[3], (byte) -encryptedStrings[18], (byte) encryptedStrings[3])).getMethod("c", new Class[]{String.class,
                            String.class}).invoke(null, new Object[]{"CycledLeScannerForJellyBeanMr2", new StringBuilder("Waiting to start next Bluetooth scan for another ").append(delay).append(" milliseconds").toString()})).intValue();
                } catch (Throwable e) {
                    throw e.getCause();
                }
                if (this.scheduleWakeUpWhileWaiting) {
                    scheduleWakeUp();
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    @MainThread
                    public final void run() {
                        scanLeDevice(true);
                    }
                }, delay > 1000L ? 1000L : delay);
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    @Override
    protected final void start() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null) {
            // Created once and reused, because stopLeScan can stop a scan only when given the same
            // callback instance that was passed to startLeScan.
            if (this.scanCallback == null) {
                this.scanCallback = new LeScanListener(this);
            }
            // Dropping queued start and stop tasks first means only this latest request runs on
            // the scan thread.
            scanHandler.removeCallbacksAndMessages(null);
            scanHandler.post(new StartScanTask(this, adapter, this.scanCallback));
        }
    }

    @Override
    protected final void stop() {
        stopScan();
        // Set right away, although the stop itself runs later on scanHandler.
        this.scanStopped = true;
    }

    private void stopScan() {
        final BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) return;
        // Uses the same lazy creation as start, so a stop sent before any start still has a
        // listener object.
        if (this.scanCallback == null) {
            this.scanCallback = new LeScanListener(this);
        }
        // Captured in a final local so the posted task can use it.
        final LeScanListener scanCallback = this.scanCallback;
        scanHandler.removeCallbacksAndMessages(null);
        scanHandler.post(new Runnable() {
            private static final byte[] encryptedStrings = {124, -38, -82, 27, -12, 2, 63, -71, 19, -19, 17, -17, 71, -52, -3, 4, -2, -12, 1, 64, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -57};
            private static int decryptKey = 240;

            @Override
            @WorkerThread
            public final void run() {
                try {
                    try {
                        // Runs on the scan handler thread and returns straight after a successful
                        // stop.
                        adapter.stopLeScan(scanCallback);
                        return;
                    } catch (Exception exception) {
                        // Exceptions from the Android stack are logged through static method
                        // b(String, String, Throwable) of a reflectively loaded class and are not
                        // propagated.
                        try {
                            ((Integer) ReflectionHelper.loadClass(decryptString((byte) (encryptedStrings[18] - 1), (byte) (encryptedStrings[18] - 1), (byte) (encryptedStrings[18] - 1))).getMethod("b", new Class[]{String.class,
                                    String.class, Throwable.class}).invoke(null, new Object[]{"CycledLeScannerForJellyBeanMr2", "Internal Android exception in stopLeScan()", exception})).intValue();
                            return;
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            // Decodes a string from this task's encrypted table
            private static String decryptString(int offsetSeed, int valueSeed, short lengthSeed) {
                // Builds 4 × lengthSeed + 29 bytes. The first byte is 4 × valueSeed + 99, and each
                // next byte is the previous one minus table[index]. The index starts at 4 − 4 ×
                // offsetSeed and steps by one.
                byte[] table = encryptedStrings;
                int position = 0;
                int last = 4 * lengthSeed;
                last += 29;
                int value = 4 * valueSeed;
                value += 99;
                int index = 3 - 4 * offsetSeed;
                byte[] result = new byte[last];
                last--;
                int previous = 0;
                int delta = 0;
                int state;
                if (table == null) {
                    previous = value;
                    delta = index;
                    state = 0;
                } else {
                    state = 1;
                }
                while (true) {
                    if (state != 0) {
                        result[position] = (byte) value;
                        index++;
                        if (position == last) {
                            // The String constructor that takes a high byte of 0 maps each byte to
                            // one char in the range 0 to 255.
                            return new String(result, 0);
                        }
                        position++;
                        previous = value;
                        delta = table[index];
                        state = 0;
                        continue;
                    }
                    value = previous + -delta;
                    state = 1;
                }
            }

            // The cast to T is erased, so the original throwable escapes without wrapping. The
            // RuntimeException return type only lets callers write throw.
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    LeScanListener scanCallback;
    private static final byte[] encryptedStrings = {56, 102, 123, 0, -12, 2, 63, -71, 19, -19, 17, -17, 71, -52, -3, 4, -2, -12, 1, 64, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -57};
    private static int decryptKey = 247;
    // Decodes a string from the encrypted table
    private static String decryptString(short lengthSeed, short offsetSeed, int valueSeed) {
        // Builds 2 × lengthSeed + 29 bytes. The first byte is 4 × valueSeed + 99, and each next
        // byte is the previous one minus table[index]. The index starts at offsetSeed + 5 and
        // steps by one.
        int index = offsetSeed;
        int value = 4 * valueSeed;
        value += 99;
        index += 4;
        int position = -1;
        byte[] table = encryptedStrings;
        int last = 2 * lengthSeed;
        last += 29;
        byte[] result = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int state;
        if (table == null) {
            previous = last;
            delta = value;
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state != 0) {
                position++;
                result[position] = (byte) value;
                if (position == last) {
                    return new String(result, 0);
                }
                previous = value;
                index++;
                delta = table[index];
                state = 0;
                continue;
            }
            value = previous + -delta;
            state = 1;
        }
    }
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
