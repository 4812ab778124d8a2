/*
 * Carries the device type byte.
 */
package com.tormeren.data.event;

/**
 * Absolute device type, byte 13 of a 20-byte device packet.
 */
public class DeviceTypeFrom20ByteEvent extends BaseDeviceEvent {

    /**
     * Boxed from the constructor's byte, so it is never null when built here.
     */
    public Byte mDeviceType;

    public DeviceTypeFrom20ByteEvent(byte deviceType) {
        this.mDeviceType = deviceType;
    }
}
