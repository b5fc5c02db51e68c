/*
 * Receives each advertisement seen, with its RSSI and raw record, and each scan-cycle end.
 */
package com.elderex.beacon.obfuscated;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.MainThread;

@MainThread
public interface BeaconScanListener {
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanCycleEnd();
}
