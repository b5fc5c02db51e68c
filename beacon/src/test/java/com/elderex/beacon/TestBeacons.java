/*
 * Shared fixtures for the Robolectric tests: built advertisement bytes, a reset of static
 * singletons, ways to deliver a sighting through either scanner's live callback, a counting
 * consumer and notifier recorders. Tests reset the singletons first, bind a manager, then deliver
 * advertisements and idle the main looper so that posted callbacks run.
 */
package com.elderex.beacon;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.elderex.beacon.notifier.BeaconRangeNotifier;
import com.elderex.beacon.obfuscated.ScanClock;

import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Advertisements and fresh singletons for the tests.
 */
public final class TestBeacons {
    public static final String UUID_TEXT = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    private TestBeacons() { }

    /**
     * A flags structure followed by an iBeacon frame
     */
    public static byte[] record(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        // 30 bytes: the 9 header bytes, 16 UUID bytes in big-endian order, a two-byte major and
        // minor, then one measured-power byte of -59. Majors and minors above 32767 wrap as shorts
        // but keep their bit pattern.
        return ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    public static void resetSingletons() {
        // Static fields are written by reflection, so each test gets a new manager, a default
        // ScanningStrategy, no notifier singleton and a zero detection time, whatever an earlier
        // test left behind.
        ReflectionHelpers.setStaticField(UBeaconManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UBeaconManager.class, "scanningStrategy", new ScanningStrategy());
        ReflectionHelpers.setStaticField(BeaconRangeNotifier.class, "instance", null);
        ScanClock.getInstance().lastDetectionTime = 0L;
    }

    /**
     * Delivers one advertisement the way a scanner's callback does
     */
    public interface Scan {
        void deliver(String address, int rssi, byte[] record) throws Exception;
    }

    /**
     * The active Lollipop scan's callback
     */
    public static Scan lollipopScan() {
        // Takes the first active LE scan, so it must be called after the service has started
        // scanning.
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanCallback();
        // Each delivery is wrapped as a single all-matches result and passed to onScanResult.
        return (address, rssi, record) -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                scanResult(address, rssi, record));
    }

    /**
     * Two beacons of major 1 (minor 7 at -60, minor 8 at -70) and a record that is no beacon
     */
    public static void advertise(Scan scan) throws Exception {
        // Both beacons share the UUID and major 1, so a region of major 1 with any minor matches
        // both.
        scan.deliver("00:11:22:33:44:55", -60, record(UUID_TEXT, 1, 7));
        scan.deliver("00:11:22:33:44:66", -70, record(UUID_TEXT, 1, 8));
        scan.deliver("00:11:22:33:44:77", -50, new byte[] {2, 1, 6, 3, 3, 0x6f, (byte) 0xfd});
    }

    public static ScanResult scanResult(String address, int rssi, byte[] record) {
        // ScanRecord.parseFromBytes keeps the raw bytes, so the callback's getBytes hands the
        // listener the same record; the timestamp is 0.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0L);
    }

    /**
     * Waits for the scan thread to start the legacy LE scan
     */
    public static BluetoothAdapter.LeScanCallback awaitLeScanCallback() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds; if no callback has appeared by then,
        // next() throws NoSuchElementException.
        for (int i = 0; i < 500 && shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
    }

    /**
     * A consumer that counts its connections
     */
    public static class Consumer implements UBeaconConsumer {
        public int connects;
        private final Context context;

        public Consumer(Context context) {
            this.context = context;
        }

        @Override
        public void onIBeaconServiceConnect() {
            // Counts how many times the service connection was reported.
            connects++;
        }

        @Override
        public Context getApplicationContext() {
            return context;
        }

        @Override
        public void unbindService(ServiceConnection connection) {
            context.unbindService(connection);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return context.bindService(intent, connection, flags);
        }
    }

    public static UBeaconManager connectedManager(Context context) {
        UBeaconManager manager = UBeaconManager.getInstanceForApplication(context);
        manager.bind(new Consumer(context));
        // Idling runs the posted connection callback, so the returned manager is already
        // connected.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /**
     * Writes the notifications it gets into a list
     */
    public static class Recorder implements MonitorNotifier, RangeNotifier {
        private final List<String> events;

        public Recorder(List<String> events) {
            this.events = events;
        }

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
            // Records only the beacon count and the region, so tests can compare plain strings.
            events.add("range " + beacons.size() + " " + region);
        }
    }

    /**
     * What a monitor's listener heard; each call must come on the main thread
     */
    public static class Heard extends ArrayList<String> {
        public void entered(Region region) {
            onMainThread("entered " + region);
        }

        public void exited(Region region) {
            onMainThread("exited " + region);
        }

        public void ranged(List<UBeacon> beacons) {
            for (UBeacon beacon : beacons) {
                // An empty ranged list adds nothing, so only beacons actually reported show up.
                onMainThread("ranged " + beacon.getMinor() + " " + beacon.getAveragedRssi());
            }
        }

        private void onMainThread(String event) {
            // Fails the test if a listener callback runs off the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            add(event);
        }
    }
}
