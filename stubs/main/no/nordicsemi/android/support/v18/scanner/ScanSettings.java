// Stand-in for the Nordic scanner's ScanSettings: scan mode and how long results are gathered
// before they are reported in one batch.
package no.nordicsemi.android.support.v18.scanner;

public final class ScanSettings {

    final int scanMode;
    final long reportDelayMillis;

    private ScanSettings(int scanMode, long reportDelayMillis) {
        this.scanMode = scanMode;
        this.reportDelayMillis = reportDelayMillis;
    }

    /**
     * This builder lacks the callback type, match mode and legacy options of Nordic's builder.
     */
    public static final class Builder {
        private int scanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;
        private long reportDelayMillis;

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setReportDelay(long reportDelayMillis) {
            this.reportDelayMillis = reportDelayMillis;
            return this;
        }

        /** Batching is always done here, not by the Bluetooth hardware. */
        public Builder setUseHardwareBatchingIfSupported(boolean use) {
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(scanMode, reportDelayMillis);
        }
    }
}
