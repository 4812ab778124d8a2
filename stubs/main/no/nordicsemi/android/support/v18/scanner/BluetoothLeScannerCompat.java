// Stand-in for the Nordic scanner's BluetoothLeScannerCompat: scans through the platform's
// BluetoothLeScanner; with a report delay it gathers the results (latest per device) and reports
// them every delay as one batch on the main thread.
package no.nordicsemi.android.support.v18.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BluetoothLeScannerCompat {

    private static final BluetoothLeScannerCompat INSTANCE = new BluetoothLeScannerCompat();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<ScanCallback, Scan> scans = new HashMap<>();

    private BluetoothLeScannerCompat() {
    }

    public static BluetoothLeScannerCompat getScanner() {
        return INSTANCE;
    }

    public synchronized void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        BluetoothLeScanner scanner = platformScanner();
        if (scanner == null || scans.containsKey(callback)) {
            return;
        }
        Scan scan = new Scan(callback, settings.reportDelayMillis);
        scans.put(callback, scan);
        // The filters are ignored here, so every advertisement is reported. The Nordic scanner
        // applies the filters it is given.
        scanner.startScan(null, new android.bluetooth.le.ScanSettings.Builder().setScanMode(settings.scanMode).build(), scan);
        if (scan.reportDelay > 0) {
            handler.postDelayed(scan, scan.reportDelay);
        }
    }

    public synchronized void stopScan(ScanCallback callback) {
        Scan scan = scans.remove(callback);
        if (scan == null) {
            return;
        }
        handler.removeCallbacks(scan);
        BluetoothLeScanner scanner = platformScanner();
        if (scanner != null) {
            scanner.stopScan(scan);
        }
    }

    private static BluetoothLeScanner platformScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    private final class Scan extends android.bluetooth.le.ScanCallback implements Runnable {
        private final ScanCallback callback;
        private final long reportDelay;
        private final Map<String, ScanResult> pending = new LinkedHashMap<>();

        Scan(ScanCallback callback, long reportDelay) {
            this.callback = callback;
            this.reportDelay = reportDelay;
        }

        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            ScanResult compat = new ScanResult(result);
            if (reportDelay > 0) {
                synchronized (pending) {
                    pending.put(result.getDevice().getAddress(), compat);
                }
            } else {
                callback.onScanResult(callbackType, compat);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.onScanFailed(errorCode);
        }

        /** Reports what was gathered since the last batch. */
        @Override
        public void run() {
            List<ScanResult> results;
            synchronized (pending) {
                results = new ArrayList<>(pending.values());
                pending.clear();
            }
            if (!results.isEmpty()) {
                callback.onBatchScanResults(results);
            }
            synchronized (BluetoothLeScannerCompat.this) {
                if (scans.get(callback) == this) {
                    handler.postDelayed(this, reportDelay);
                }
            }
        }
    }
}
