/*
 * One instance for the whole process. The volatile fields make a value written on one thread
 * visible to readers on others. The name and T mode are still two separate writes, so a reader can
 * see a new name with the old T mode. The device mode reads 0 until it is first set.
 */
package com.tormeren.keymap;

/**
 * State of the connected device, kept for the screens that ask for it: its name, whether it is in
 * T mode, and its device mode (0 gamepad, 1 keyboard and mouse, 2 the third key layout), which
 * also picks the config list of CFGEntityList. Whoever receives the device's reports sets it.
 */
public class DeviceSettings {

    private static final DeviceSettings INSTANCE = new DeviceSettings();

    private volatile String deviceName;
    private volatile boolean tMode;
    private volatile int deviceMode;

    public static DeviceSettings getInstance() {
        return INSTANCE;
    }

    public void setConnectedDevice(String deviceName, boolean tMode) {
        this.deviceName = deviceName;
        this.tMode = tMode;
    }

    public void setDeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isTMode() {
        return tMode;
    }

    public int getDeviceMode() {
        return deviceMode;
    }
}
