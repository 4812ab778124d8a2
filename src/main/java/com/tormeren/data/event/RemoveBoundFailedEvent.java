/*
 * Names the device whose bond removal failed.
 */
package com.tormeren.data.event;

import android.bluetooth.BluetoothDevice;

/**
 * The bond of a scanned device could not be removed, so it cannot be paired again.
 */
public class RemoveBoundFailedEvent extends BaseDeviceEvent {

    public BluetoothDevice device;

    public RemoveBoundFailedEvent(BluetoothDevice device) {
        this.device = device;
    }
}
