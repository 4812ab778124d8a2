/*
 * Carries a batch of scan results and the slow-flash flag.
 */
package com.tormeren.data.event;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * One batch of supported devices found by a scan; mScanDeviceShineSlow marks a device that is
 * not in pairing mode (slow-flashing light).
 */
public class BluetoothScanResultEvent extends BaseDeviceEvent {

    /**
     * Transient, so the list is left out when the event is serialized.
     */
    public transient List<ScanResult> mScanResultList;
    public boolean mScanDeviceShineSlow;
}
