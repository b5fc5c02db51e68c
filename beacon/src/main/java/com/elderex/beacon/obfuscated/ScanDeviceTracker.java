package com.elderex.beacon.obfuscated;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Counts the distinct device addresses seen while scanning.
 */
public final class ScanDeviceTracker {
    /**
     * Synchronised on itself
     */
    public final Set<String> distinctAddresses = Collections.synchronizedSet(new HashSet<String>());
    public boolean clearing = false;

    public void clearAddresses() {
        this.clearing = true;
        this.distinctAddresses.clear();
    }

    public void resumeScanning() {
        this.clearing = false;
    }
}
