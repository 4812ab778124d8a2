// Stand-in for the Nordic scanner's ScanResult: one advertisement seen, from the platform's
// android.bluetooth.le.ScanResult.
package no.nordicsemi.android.support.v18.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * Offers only device, RSSI and record, not Nordic's timestamp.
 */
public final class ScanResult {

    private final android.bluetooth.le.ScanResult result;

    ScanResult(android.bluetooth.le.ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice getDevice() {
        return result.getDevice();
    }

    public int getRssi() {
        return result.getRssi();
    }

    public ScanRecord getScanRecord() {
        return result.getScanRecord();
    }

    @Override
    public String toString() {
        return result.toString();
    }
}
