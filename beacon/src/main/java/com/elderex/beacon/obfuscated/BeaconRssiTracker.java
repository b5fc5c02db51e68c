/*
 * Keeps a short history of timestamped raw RSSI readings for one beacon and turns it into one
 * smoothed signal value. Each sighting goes through update, which records a sample and marks the
 * tracker dirty. computeAverage later drops stale readings, trims the extremes and writes the
 * result back onto the current beacon object, along with the latest battery, mesh, connectable,
 * format and scan data. BeaconTable reads the dirty flag and the sample count to decide which
 * trackers to recompute and which to keep.
 */
package com.elderex.beacon.obfuscated;

import android.os.SystemClock;

import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class BeaconRssiTracker {
    /**
     * Set by every new sample, and cleared by BeaconTable when the tracker still holds samples
     * after a table pass.
     */
    public boolean dirty = true;
    /**
     * Read once when the class is initialised, so a later change to the scanning strategy's buffer
     * size does not reach this cap.
     */
    private static int bufferSize = UBeaconManager.getScanningStrategy().getRssiAveragingBufferSize();
    public UBeacon beacon = null;
    private Double averageRssi = null;
    private byte[] scanData;
    private int batteryLevel;
    private boolean meshEnabled;
    private boolean connectable;
    private int messageFormat;
    public BeaconRssiTracker(UBeacon initialBeacon) {
        // A processed RSSI of zero is treated as having no average yet, so the raw reading seeds
        // it; otherwise the beacon's own averaged value is carried over.
        if (initialBeacon.getRssi() == 0.0D) {
            this.averageRssi = Double.valueOf(initialBeacon.getRawRssi());
        }
        else {
            this.averageRssi = initialBeacon.getAveragedRssi();
        }
        // Also records the first sample, so a new tracker starts dirty with one reading.
        update(initialBeacon);
    }
    public final void update(UBeacon newBeacon) {
        this.beacon = newBeacon;
        addSample(Integer.valueOf(this.beacon.getRawRssi()));
        // The first scan data seen is kept until an extended scan response replaces it.
        if (this.scanData == null) {
            this.scanData = newBeacon.getScanData();
        }
        // Only extended scan responses refresh these fields. Other sightings keep the last
        // extended values, which computeAverage copies onto each newer beacon object.
        if (newBeacon.isScanResponseExtended()) {
            this.batteryLevel = newBeacon.getBatteryLevel();
            this.meshEnabled = newBeacon.getMeshEnabled();
            this.connectable = newBeacon.getConnectable();
            this.messageFormat = newBeacon.getMessageFormat();
            this.scanData = newBeacon.getScanData();
        }
    }
    private void addSample(Integer rssi) {
        this.dirty = true;
        final  RssiSample sample = new RssiSample();
        sample.rssi = rssi;
        // elapsedRealtime counts monotonically from boot, so wall-clock changes do not affect the
        // ten-second age check in computeAverage.
        sample.timestamp = SystemClock.elapsedRealtime();
        this.samples.add(sample);
        // Keep only the most recent samples
        while (this.samples.size() > bufferSize) {
            this.samples.remove(0);
        }
    }
    /**
     * Sorting orders samples by RSSI alone; the timestamp serves only the age filter.
     */
    final class RssiSample implements Comparable<RssiSample> {
        Integer rssi;
        long timestamp;

        private RssiSample() {
        }

        @Override
        public final int compareTo(RssiSample other) {
            return this.rssi.compareTo(other.rssi);
        }
    }
    public ArrayList<RssiSample> samples = new ArrayList<RssiSample>();
    public final void computeAverage() {
        // With no samples at all nothing is written, so the beacon keeps the values it arrived
        // with.
        if (this.samples.size() > 0) {
            final ArrayList<RssiSample> filteredSamples = new ArrayList<RssiSample>();
            Iterator<RssiSample> iterator = this.samples.iterator();
            while (iterator.hasNext()) {
                final RssiSample sample = iterator.next();
                // Drop samples older than ten seconds
                if ((sample != null) && (SystemClock.elapsedRealtime() - sample.timestamp < 10000L)) {
                    filteredSamples.add(sample);
                }
            }
            // Ascending RSSI order lets the trimming below cut the weakest and strongest readings
            // by index.
            Collections.sort(filteredSamples);
            this.samples = filteredSamples;
            int sampleCount = this.samples.size();
            double computedAverage;
            if (sampleCount == 0) {
                // Every sample has aged out, so the latest raw reading is used as is.
                computedAverage = this.beacon.getRawRssi();
            }
            else {
                // Skip the extreme values at both ends of the sorted samples and smooth the rest
                int left = 0;
                int right = sampleCount - 1;
                if (sampleCount > 2) {
                    // Worked example: 5 samples give left 1 and right 3, and 20 give left 3 and
                    // right 16. With 3 samples left and right are both 1, so only the median is
                    // used. Two or fewer samples are all used.
                    left = sampleCount / 10 + 1;
                    right = sampleCount - sampleCount / 10 - 2;
                }
                double decayedRssi = this.samples.get(left).rssi.intValue();
                for (int i = left + 1; i <= right; i++) {
                    double currentRssi = this.samples.get(i).rssi.intValue();
                    // Each step moves the running value 2% toward the next higher reading, so the
                    // result stays close to the weakest kept sample. For example, sorted -70, -65,
                    // -60 give -69.9 and then about -69.70.
                    decayedRssi -= 0.02D * (decayedRssi - currentRssi);
                }
                computedAverage = decayedRssi;
            }
            this.averageRssi = Double.valueOf(computedAverage);
            // The beacon stored by the last update receives the result, together with the
            // extended-response fields kept across sightings.
            this.beacon.averagedRssi = this.averageRssi.doubleValue();
            this.beacon.batteryLevel = this.batteryLevel;
            this.beacon.meshEnabled = this.meshEnabled;
            this.beacon.connectable = this.connectable;
            this.beacon.messageFormat = this.messageFormat;
            this.beacon.scanData = this.scanData;
        }
    }
}
