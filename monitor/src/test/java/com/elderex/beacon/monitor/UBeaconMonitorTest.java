/*
 * Robolectric tests that drive the monitor singleton end to end. A listener records each callback
 * into a shared event list. The monitor is initialised and asked to watch one region, a service is
 * built and fake scan results are advertised, and the main looper is advanced in simulated time to
 * produce enter, ranging and exit callbacks. A second test checks that init fails when the device
 * reports no Bluetooth LE feature.
 */
package com.elderex.beacon.monitor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.elderex.beacon.BleNotAvailableException;
import com.elderex.beacon.Region;
import com.elderex.beacon.TestBeacons;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconManager;
import com.elderex.beacon.service.UBeaconService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UBeaconMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Region region = new Region("office", TestBeacons.UUID_TEXT, 1, null);
    private final TestBeacons.Heard events = new TestBeacons.Heard();

    private final EventListener listener = new EventListener() {
        @Override
        public void onMonitorReady() {
            events.add("ready");
        }

        @Override
        public void enteredRegion(Region entered) {
            events.entered(entered);
        }

        @Override
        public void exitedRegion(Region exited) {
            events.exited(exited);
        }

        @Override
        public void rangedBeacons(Region ranged, List<UBeacon> beacons) {
            events.ranged(beacons);
        }
    };

    @Before
    public void setUp() {
        TestBeacons.resetSingletons();
        // Clearing the static field makes getInstance build a fresh monitor instead of returning
        // one left over from an earlier test.
        ReflectionHelpers.setStaticField(UBeaconMonitor.class, "instance", null);
        // Bluetooth LE is reported as present by default, so init can succeed unless a test turns
        // it off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void monitorIsReadyThenEntersRangesExitsAndStops() throws Exception {
        UBeaconMonitor monitor = UBeaconMonitor.getInstance(app);
        monitor.addEventListener(listener);
        monitor.init(app);
        // Draining the main looper delivers the ready callback queued during init before the list
        // is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("ready"), events);
        assertTrue(monitor.startMonitoring(region));
        // Monitoring the same region a second time is rejected with false.
        assertFalse(monitor.startMonitoring(region));

        ServiceController<UBeaconService> service = Robolectric.buildService(UBeaconService.class).create();
        TestBeacons.advertise(TestBeacons.lollipopScan());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("entered " + region, events.get(1));
        // The two ranging events may arrive in either order, so they are compared as a set.
        assertEquals(Set.of("ranged 7 -60.0", "ranged 8 -70.0"), new HashSet<String>(events.subList(2, 4)));
        // Twelve more simulated seconds with no new advertisements lead to the exit callback,
        // which must be the last event.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals("exited " + region, events.get(events.size() - 1));

        UBeaconManager manager = UBeaconManager.getInstanceForApplication(app);
        assertTrue(monitor.stopMonitoring(region));
        assertTrue(manager.getMonitoredRegions().isEmpty());
        assertFalse(monitor.stopMonitoring(region));
        monitor.deinit();
        // After deinit, exactly one service connection is expected to be unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.destroy();
    }

    @Test(expected = BleNotAvailableException.class)
    public void initWithoutBluetoothLeThrows() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        UBeaconMonitor.getInstance(app).init(app);
    }
}
