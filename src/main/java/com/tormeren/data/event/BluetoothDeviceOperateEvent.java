package com.tormeren.data.event;

import java.util.UUID;

/**
 * One notification received from the gamepad, as it arrived.
 */
public class BluetoothDeviceOperateEvent extends BaseDeviceEvent {

    /**
     * The notification bytes and the characteristic UUID they came from.
     */
    public byte[] value;
    public UUID uuid;

    public BluetoothDeviceOperateEvent(byte[] value, UUID uuid) {
        this.value = value;
        this.uuid = uuid;
    }
}
