/*
 * Checks that region calls throw RemoteException until the bound consumer's connection has been
 * delivered, and throw again after unbinding.
 */
package com.elderex.beacon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UBeaconManagerTest {

    @Test
    public void regionsAreRefusedWhileNoConsumerIsConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBeacons.resetSingletons();
        UBeaconManager manager = UBeaconManager.getInstanceForApplication(app);
        Region region = new Region("r", TestBeacons.UUID_TEXT, null, null);
        // With no consumer bound at all, monitoring is refused.
        assertThrows(RemoteException.class, () -> manager.startMonitoringBeaconsInRegion(region));

        TestBeacons.Consumer consumer = new TestBeacons.Consumer(app);
        manager.bind(consumer);
        // Right after bind, the connection is still pending on the main looper, so ranging is
        // still refused.
        assertThrows(RemoteException.class, () -> manager.startRangingBeaconsInRegion(region));
        shadowOf(getMainLooper()).idle();
        // Idling delivered exactly one connection callback.
        assertEquals(1, consumer.connects);
        manager.startMonitoringBeaconsInRegion(region);
        assertTrue(manager.getMonitoredRegions().contains(region));

        // After unBind, the consumer is no longer bound and monitored-region changes throw once
        // more.
        manager.unBind(consumer);
        assertFalse(manager.isBound(consumer));
        assertThrows(RemoteException.class, () -> manager.stopMonitoringBeaconsInRegion(region));
    }
}
