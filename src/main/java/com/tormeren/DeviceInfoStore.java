/*
 * One eagerly created instance writes three strings per call. Each save overwrites the previous
 * gamepad's values under device_name, firmware_version and device_address, and nothing here reads
 * them back.
 */
package com.tormeren;

import com.blankj.utilcode.util.SPUtils;

/**
 * Keeps the last connected gamepad (name, firmware, address) in the "sp_device" preferences.
 */
public class DeviceInfoStore {

    private static final DeviceInfoStore INSTANCE = new DeviceInfoStore();

    public static DeviceInfoStore getInstance() {
        return INSTANCE;
    }

    public void saveDeviceInfo(String name, String firmwareVersion, String address) {
        SPUtils sp = SPUtils.getInstance("sp_device");
        sp.put("device_name", name);
        sp.put("firmware_version", firmwareVersion);
        sp.put("device_address", address);
    }
}
