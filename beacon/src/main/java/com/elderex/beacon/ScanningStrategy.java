package com.elderex.beacon;

/**
 * Scanning settings applied through UBeaconManager.setScanningStrategy.
 */
public class ScanningStrategy {

    /**
     * Number of RSSI samples kept for averaging
     */
    private int rssiAveragingBufferSize = 20;

    /**
     * Background mode: scanners switch to low-power scans, filtered by the monitored UUIDs, from
     * their next cycle
     */
    public boolean backgroundMode = false;

    public int getRssiAveragingBufferSize() {
        return rssiAveragingBufferSize;
    }

    public void setRssiAveragingBufferSize(int rssiAveragingBufferSize) {
        this.rssiAveragingBufferSize = rssiAveragingBufferSize;
    }
}
