package com.elderex.beacon.service.scanner;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

final class ElderexLeScanCallbackForLollipop extends ScanCallback {
    private ElderexLeScannerForLollipop scanner;

    ElderexLeScanCallbackForLollipop(final ElderexLeScannerForLollipop scanner) {
        this.scanner = scanner;
    }

    /**
     * Passes the raw advertisement bytes, so the listener receives the same arguments as from the
     * legacy callback. A result without an advertisement record is skipped.
     */
    public final void onScanResult(final int callbackType, final ScanResult scanResult) {
        if (scanResult.getScanRecord() != null)
            this.scanner.scanListener.onDeviceFound(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
    }

    /**
     * Batched results are forwarded one by one in list order.
     */
    public final void onBatchScanResults(final List<ScanResult> list) {
        for (final ScanResult scanResult : list) {
            if (scanResult.getScanRecord() != null)
                this.scanner.scanListener.onDeviceFound(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
        }
    }

    /**
     * Failures are ignored, and no error reaches the listener.
     */
    public final void onScanFailed(final int errorCode) {
    }
}
