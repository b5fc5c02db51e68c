package com.elderex.beacon.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.elderex.beacon.MonitorNotifier;
import com.elderex.beacon.RangeNotifier;
import com.elderex.beacon.Region;
import com.elderex.beacon.TestBeacons;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanListenerTest {
    private final List<String> events = new ArrayList<String>();

    private final class Recorder implements MonitorNotifier, RangeNotifier {
        @Override
        public void didEnterRegion(Region region) {
            events.add("enter " + region);
        }

        @Override
        public void didExitRegion(Region region) {
            events.add("exit " + region);
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
        }

        @Override
        public void didRangeBeaconsInRegion(Collection<UBeacon> beacons, Region region) {
            events.add("range " + beacons.size() + " " + region);
        }
    }

    @Test
    public void regionsAreEnteredOnceRangedWhileAskedAndExitedAfterTenSecondsUnseen() throws Exception {
        TestBeacons.resetSingletons();
        UBeaconManager manager = TestBeacons.connectedManager(RuntimeEnvironment.getApplication());
        manager.setMonitorNotifier(new Recorder());
        manager.setRangeNotifier(new Recorder());
        Region wide = new Region("wide", null, null, null);
        Region narrow = new Region("narrow", TestBeacons.UUID_TEXT, 1, 2);
        Region other = new Region("other", TestBeacons.UUID_TEXT, 9, null);
        manager.startMonitoringBeaconsInRegion(wide);
        manager.startMonitoringBeaconsInRegion(narrow);
        manager.startMonitoringBeaconsInRegion(other);
        manager.startRangingBeaconsInRegion(narrow);
        UBeaconService$3 listener = new UBeaconService$3(Robolectric.buildService(UBeaconService.class).get());

        listener.onDeviceFound(null, -60, TestBeacons.record(TestBeacons.UUID_TEXT, 1, 2));
        listener.onDeviceFound(null, -60, TestBeacons.record(TestBeacons.UUID_TEXT, 1, 3));
        assertEquals(List.of("enter " + wide, "enter " + narrow), events);

        events.clear();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        listener.onDeviceFound(null, -60, TestBeacons.record(TestBeacons.UUID_TEXT, 2, 3));
        listener.onScanCycleEnd();
        assertEquals(List.of("range 1 " + narrow), events);

        events.clear();
        manager.stopRangingBeaconsInRegion(narrow);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        listener.onScanCycleEnd();
        assertEquals(List.of("exit " + narrow), events);
    }
}
