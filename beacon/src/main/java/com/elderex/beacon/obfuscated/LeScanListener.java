/*
 * Receives raw LE scan results for a JellyBeanMr2Scanner, logs each one and hands it to the
 * scanner's scan listener. When a device tracker is attached, it also records each distinct device
 * address. Past a fixed count it stops the scan, clears the address set and asks the tracker to
 * resume scanning.
 */
package com.elderex.beacon.obfuscated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LeScanListener implements BluetoothAdapter.LeScanCallback {
    private JellyBeanMr2Scanner scanner;
    LeScanListener(JellyBeanMr2Scanner scanner) {
        this.scanner = scanner;
    }
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            // Logs each result through static method c(String, String) of a reflectively loaded
            // class. A failure inside that method is rethrown as its cause.
            try {
                ((Integer) ReflectionHelper.loadClass(decryptString((byte) (encryptedStrings[18] + 1), (byte) (encryptedStrings[18] + 1), (byte) (encryptedStrings[18] + 1))).getMethod("c", new Class[]{String.class,
                        String.class}).invoke(null, new Object[]{"CycledLeScannerForJellyBeanMr2", "got record"})).intValue();
            } catch (Throwable e) {
                throw e.getCause();
            }
            // Forwarding happens before any address bookkeeping, so a result is delivered even if
            // the cleanup below then stops the scan.
            this.scanner.scanListener.onDeviceFound(device, rssi, scanRecord);
            if (this.scanner.deviceTracker != null) {
                ScanDeviceTracker tracker = this.scanner.deviceTracker;
                // Ensures the stopLeScan call below receives a listener object.
                if (this.scanner.scanCallback == null) {
                    this.scanner.scanCallback = new LeScanListener(this.scanner);
                }
                // Comparing sizes before and after the add detects a newly seen address, since a
                // repeated address leaves the size unchanged.
                int sizeBefore = tracker.distinctAddresses.size();
                synchronized (tracker.distinctAddresses) {
                    tracker.distinctAddresses.add(device.getAddress());
                }
                int sizeAfter = tracker.distinctAddresses.size();
                // True only when this address was new and brought the count to an exact multiple
                // of 100, such as 100 or 200.
                if ((sizeBefore != sizeAfter) && (sizeAfter % 100 == 0)) {
                    StringBuilder message = new StringBuilder("Distinct Bluetooth devices seen: ");
                    int count = tracker.distinctAddresses.size();
                    message.append(count);
                }
                // Too many addresses may crash the Bluetooth stack, so the list is cleared
                if ((tracker.distinctAddresses.size() > 1590) && (!tracker.clearing)) {
                    new StringBuilder("Large number of Bluetooth devices detected: ").append(tracker.distinctAddresses.size()).append(" Proactively attempting to clear out address list to prevent a crash");
                    // Fires on the 1591st distinct address unless the tracker's clearing flag is
                    // set. The scanner's shared callback is passed, which is the instance given to
                    // startLeScan.
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(this.scanner.scanCallback);
                    tracker.clearAddresses();
                    tracker.resumeScanning();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decodes a string from the encrypted table
    private static String decryptString(int lengthSeed, byte offsetSeed, int valueSeed) {
        // Builds 29 − 3 × lengthSeed bytes. The first byte is 2 × valueSeed + 99, and each next
        // byte adds table[index] to the previous one. The index starts at 4 − 2 × offsetSeed.
        int index = 3 - 2 * offsetSeed;
        int value = 2 * valueSeed;
        value += 99;
        int length = 29 - 3 * lengthSeed;
        byte[] table = encryptedStrings;
        int position = 0;
        byte[] result = new byte[length];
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
                index++;
                result[position] = (byte) value;
                // Position is incremented before the check, so exactly length bytes are written.
                if (++position == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = table[index];
                state = 0;
                continue;
            }
            value = previous + delta;
            state = 1;
        }
    }
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    private static final byte[] encryptedStrings = {73, 80, -94, -80, 12, -2, -63, 71, -19, 19, -17, 17, -71, 52, 3, -4, 2, 12, -1, -64, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 57};
    private static int decryptKey = 134;
}
