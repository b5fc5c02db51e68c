package com.elderex.beacon.obfuscated;

/**
 * When a beacon was last detected, in System.currentTimeMillis() time.
 */
public final class ScanClock {

    private static final ScanClock instance = new ScanClock();

    public long lastDetectionTime = 0L;

    private ScanClock() { }

    public static ScanClock getInstance() {
        return instance;
    }
}
