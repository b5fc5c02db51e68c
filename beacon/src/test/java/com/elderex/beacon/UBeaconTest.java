/*
 * Unit tests for UBeacon parsing from advertisement bytes, beacon identity and Region matching,
 * using records built by TestBeacons.
 */
package com.elderex.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class UBeaconTest {

    @Test
    public void parsesTheIBeaconFrameAfterOtherStructures() {
        // 40000 and 65535 exceed Short.MAX_VALUE, so reading them back proves that major and minor
        // are parsed as unsigned values.
        byte[] record = TestBeacons.record(TestBeacons.UUID_TEXT, 40000, 65535);
        UBeacon beacon = UBeacon.fromScanData(record, -61);
        // The UUID comes back in lower case, though it was written from upper-case text.
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", beacon.getProximityUuid());
        assertEquals(40000, beacon.getMajor());
        assertEquals(65535, beacon.getMinor());
        assertEquals(-59, beacon.getMeasuredPower());
        assertEquals(-61, beacon.getRawRssi());
        // A freshly parsed beacon has no smoothed RSSI yet, only the raw -61.
        assertEquals(0.0, beacon.getRssi(), 0.0);
        assertArrayEquals(record, beacon.getScanData());
        assertFalse(beacon.isScanResponseExtended());
    }

    @Test
    public void anythingElseIsNoBeacon() {
        byte[] record = TestBeacons.record(TestBeacons.UUID_TEXT, 1, 2);
        assertNull(UBeacon.fromScanData(null, -60));
        // A record one byte short of the full 30 is rejected.
        assertNull(UBeacon.fromScanData(Arrays.copyOf(record, 29), -60));
        record[8] = 0x16;
        // Changing one header byte is enough to reject the record.
        assertNull(UBeacon.fromScanData(record, -60));
        assertNull(UBeacon.fromScanData(new byte[] {2, 1, 6, 0, 0, 0}, -60));
    }

    @Test
    public void identityIsUuidMajorAndMinor() {
        UBeacon beacon = UBeacon.fromScanData(TestBeacons.record(TestBeacons.UUID_TEXT, 1, 2), -60);
        // RSSI takes no part in equality or in the hash code.
        assertEquals(beacon, UBeacon.fromScanData(TestBeacons.record(TestBeacons.UUID_TEXT, 1, 2), -90));
        assertEquals(beacon.hashCode(), UBeacon.fromScanData(TestBeacons.record(TestBeacons.UUID_TEXT, 1, 2), -90).hashCode());
        assertNotEquals(beacon, UBeacon.fromScanData(TestBeacons.record(TestBeacons.UUID_TEXT, 1, 3), -60));
    }

    @Test
    public void regionsMatchWithNullAsAnyAndUuidsWithoutCase() {
        UBeacon beacon = UBeacon.fromScanData(TestBeacons.record(TestBeacons.UUID_TEXT, 1, 2), -60);
        // A null UUID, major and minor match any beacon.
        assertTrue(new Region("all", null, null, null).matchesBeacon(beacon));
        // An upper-case region UUID still matches the beacon's lower-case one.
        assertTrue(new Region("upper", TestBeacons.UUID_TEXT, 1, 2).matchesBeacon(beacon));
        // Major 2 against the beacon's major 1 fails the match.
        assertFalse(new Region("major", TestBeacons.UUID_TEXT, 2, null).matchesBeacon(beacon));
        assertFalse(new Region("uuid", "e2c56db5-dffb-48d2-b060-d0f5a71096e1", null, null).matchesBeacon(beacon));
        assertEquals(new Region("r", TestBeacons.UUID_TEXT, 1, null), new Region("r", TestBeacons.UUID_TEXT.toLowerCase(), 1, null));
        // Regions that differ only in name are unequal.
        assertNotEquals(new Region("r", null, 1, null), new Region("s", null, 1, null));
    }
}
