/*
 * Reports whether the driver holds the input.
 */
package com.tormeren.data.event;

/**
 * Whether the gamepad input is taken by the PC-side driver.
 */
public class DriverConnectEvent extends BaseDeviceEvent {

    public boolean connectByDriver;

    public DriverConnectEvent(boolean connectByDriver) {
        this.connectByDriver = connectByDriver;
    }
}
