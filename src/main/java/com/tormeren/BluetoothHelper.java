/*
 * Reports Bluetooth as on only when the system service and its adapter both exist and the adapter
 * is enabled.
 */
package com.tormeren;

import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothHelper {

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
    }
}
