// Stand-in for the Nordic scanner's ScanCallback: receives scan results, one by one or (with a
// report delay) in batches.
package no.nordicsemi.android.support.v18.scanner;

import java.util.List;

public abstract class ScanCallback {

    public void onScanResult(int callbackType, ScanResult result) {
    }

    public void onBatchScanResults(List<ScanResult> results) {
    }

    public void onScanFailed(int errorCode) {
    }
}
