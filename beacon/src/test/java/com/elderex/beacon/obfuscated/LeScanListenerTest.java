/*
 * Checks that the legacy scan callback empties the tracker's distinct-address set once it grows
 * past its limit, then starts counting again.
 */
package com.elderex.beacon.obfuscated;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.elderex.beacon.TestBeacons;
import com.elderex.beacon.service.ScanListener;
import com.elderex.beacon.service.UBeaconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeScanListenerTest {

    @Test
    public void addressListIsClearedPastLimit() {
        TestBeacons.resetSingletons();
        // get() skips onCreate, so no scanner starts and only the one built here sees the
        // sightings.
        UBeaconService service = Robolectric.buildService(UBeaconService.class).get();
        ScanDeviceTracker tracker = new ScanDeviceTracker();
        LeScanListener callback = new LeScanListener(new JellyBeanMr2Scanner(service, new ScanListener(service), tracker));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int i = 0; i <= 1590; i++) {
            // i / 256 and i % 256 form the last two address bytes, giving 1591 distinct addresses;
            // the empty records never parse to a beacon.
            callback.onLeScan(adapter.getRemoteDevice(String.format("00:00:00:00:%02X:%02X", i / 256, i % 256)), -60, new byte[0]);
        }
        assertEquals(0, tracker.distinctAddresses.size());
        // This address was seen before the clear, yet it counts again.
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:01"), -60, new byte[0]);
        assertEquals(1, tracker.distinctAddresses.size());
    }
}
