/*
 * A posted task that starts an LE scan on the scanner's handler thread with the given adapter and
 * listener. An exception thrown by startLeScan is logged through a reflectively loaded class and
 * does not reach the handler. Other throwables are rethrown unchanged.
 */
package com.elderex.beacon.obfuscated;

import android.bluetooth.BluetoothAdapter;
import android.support.annotation.WorkerThread;

final class StartScanTask implements Runnable {
    private JellyBeanMr2Scanner scanner;
    private BluetoothAdapter adapter;
    private LeScanListener callback;
    /**
     * The adapter and listener are fixed at construction. start passes the scanner's shared
     * listener, so a later stopLeScan uses the same instance.
     */
    StartScanTask(JellyBeanMr2Scanner scanner, BluetoothAdapter adapter, LeScanListener callback) {
        this.scanner = scanner;
        this.adapter = adapter;
        this.callback = callback;
    }
    @Override
    @WorkerThread
    public final void run() {
        try {
            try {
                this.adapter.startLeScan(this.callback);
                return;
            }
            catch (Exception exception) {
                // Logs the exception through static method b(String, String, Throwable) of a class
                // whose name comes from decryptString. Errors inside that method are rethrown as
                // their cause.
                try {
                    ((Integer) ReflectionHelper.loadClass(decryptString((byte) (encryptedStrings[18] - 1), (byte) (encryptedStrings[18] - 1), (byte) (encryptedStrings[18] - 1))).getMethod("b", new Class[]{String.class,
                            String.class, Throwable.class}).invoke(null, new Object[]{"CycledLeScannerForJellyBeanMr2", "Internal Android exception in startLeScan()", exception})).intValue();
                    return;
                } catch (Throwable e) {
                    throw e.getCause();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decodes a string from the encrypted table
    private static String decryptString(byte valueSeed, int offsetSeed, byte lengthSeed) {
        // Builds 29 − 3 × lengthSeed bytes. The first byte is 99 − 2 × valueSeed, and each next
        // byte is the previous one minus table[index]. The index starts at 4 − 2 × offsetSeed and
        // advances after each read.
        int index = 4 - 2 * offsetSeed;
        int last = 29 - 3 * lengthSeed;
        int value = 99 - 2 * valueSeed;
        int position = 0;
        byte[] table = encryptedStrings;
        byte[] result = new byte[last];
        // last becomes the final index, so the loop returns right after writing that byte.
        last--;
        int previous = 0;
        int delta = 0;
        int state;
        if (table == null) {
            previous = last;
            delta = index;
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state != 0) {
                result[position] = (byte) value;
                if (position == last) {
                    return new String(result, 0);
                }
                position++;
                previous = value;
                delta = table[index];
                state = 0;
                continue;
            }
            value = previous + -delta;
            index++;
            state = 1;
        }
    }
    /**
     * The cast is erased, so the throwable passes through unwrapped. The return type only lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    private static final byte[] encryptedStrings = {12, 33, -1, -59, -12, 2, 63, -71, 19, -19, 17, -17, 71, -52, -3, 4, -2, -12, 1, 64, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -57};
    private static int decryptKey = 223;
}
