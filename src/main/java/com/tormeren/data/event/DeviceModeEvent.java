/*
 * Carries the device mode read from the device packets.
 */
package com.tormeren.data.event;

/**
 * Device mode as resolved from the device packets (1 keyboard-mouse/socket, 2 gamepad).
 */
public class DeviceModeEvent extends BaseDeviceEvent {

    public int deviceMode;

    public DeviceModeEvent(int deviceMode) {
        this.deviceMode = deviceMode;
    }
}
