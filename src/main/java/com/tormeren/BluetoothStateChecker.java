/*
 * Turns the Bluetooth service into a single status code and lets the caller pick the value that
 * means switched off.
 */
package com.tormeren;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothStateChecker {

    /**
     * @return -2 without Bluetooth, offState while it is off, else the adapter state
     */
    public static int checkState(Context context, int offState) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return -2;
        }
        // When isEnabled is false, the adapter's real state, even a transition, is replaced by
        // offState.
        return adapter.isEnabled() ? adapter.getState() : offState;
    }
}
