package com.tormeren;

/**
 * Keeps the last connected gamepad (name, firmware, address) in the "sp_device" preferences.
 */
public class DeviceInfoStore {

    private static final DeviceInfoStore INSTANCE = new DeviceInfoStore();

    public static DeviceInfoStore getInstance() {
        return INSTANCE;
    }

    public void saveDeviceInfo(String name, String firmwareVersion, String address) {
    }
}
