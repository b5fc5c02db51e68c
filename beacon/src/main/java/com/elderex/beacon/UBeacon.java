package com.elderex.beacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One sighting of an iBeacon. Its identity is the proximity UUID, major and minor.
 */
public class UBeacon {

    /**
     * Averaged RSSI, written by BeaconRssiTracker; 0 until then
     */
    public double averagedRssi;
    public int batteryLevel;
    public boolean meshEnabled;
    public boolean connectable;
    public int messageFormat;
    /**
     * Advertisement bytes
     */
    public byte[] scanData;

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rawRssi;

    private UBeacon(byte[] scanData, int offset, int rssi) {
        ByteBuffer data = ByteBuffer.wrap(scanData, offset, 21);
        this.proximityUuid = new UUID(data.getLong(), data.getLong()).toString();
        this.major = data.getShort() & 0xffff;
        this.minor = data.getShort() & 0xffff;
        this.measuredPower = data.get();
        this.rawRssi = rssi;
        this.scanData = scanData;
    }

    /**
     * Parses an advertisement.
     * @param scanData - advertisement bytes, a sequence of length, type, data structures
     * @param rssi - RSSI of this sighting
     * @return the beacon, or null if the advertisement carries no iBeacon frame
     */
    public static UBeacon fromScanData(byte[] scanData, int rssi) {
        int index = 0;
        while (scanData != null && index + 1 < scanData.length && scanData[index] != 0) {
            int length = scanData[index] & 0xff;
            // Manufacturer specific data: 0xff, company id (2 bytes), 0x02 0x15, UUID (16), major (2),
            // minor (2), measured power (1)
            if ((scanData[index + 1] & 0xff) == 0xff && length >= 26 && index + length < scanData.length
                    && scanData[index + 4] == 0x02 && scanData[index + 5] == 0x15) {
                return new UBeacon(scanData, index + 6, rssi);
            }
            index += length + 1;
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    /**
     * @return RSSI of this sighting
     */
    public int getRawRssi() {
        return rawRssi;
    }

    public double getRssi() {
        return averagedRssi;
    }

    public double getAveragedRssi() {
        return averagedRssi;
    }

    public byte[] getScanData() {
        return scanData;
    }

    /**
     * iBeacon frames carry no extended scan response.
     */
    public boolean isScanResponseExtended() {
        return false;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean getMeshEnabled() {
        return meshEnabled;
    }

    public boolean getConnectable() {
        return connectable;
    }

    public int getMessageFormat() {
        return messageFormat;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UBeacon)) {
            return false;
        }
        UBeacon beacon = (UBeacon) other;
        return proximityUuid.equals(beacon.proximityUuid) && major == beacon.major && minor == beacon.minor;
    }

    @Override
    public int hashCode() {
        return (proximityUuid.hashCode() * 31 + major) * 31 + minor;
    }
}
