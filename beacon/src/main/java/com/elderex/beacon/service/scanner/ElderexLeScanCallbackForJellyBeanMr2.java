/*
 * Forwards each device found by the legacy BluetoothAdapter LE scan, with its RSSI and raw scan
 * record, unchanged to the owning scanner's scan listener.
 */
package com.elderex.beacon.service.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class ElderexLeScanCallbackForJellyBeanMr2 implements BluetoothAdapter.LeScanCallback {
    private ElderexLeScannerForJellyBeanMr2 scanner;

    ElderexLeScanCallbackForJellyBeanMr2(final ElderexLeScannerForJellyBeanMr2 scanner) {
        this.scanner = scanner;
    }

    public final void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
        // The listener is read on each call, so results go to the scanner's current scanListener.
        this.scanner.scanListener.onDeviceFound(bluetoothDevice, rssi, scanRecord);
    }
}
