/*
 * Carries whether the driver request succeeded.
 */
package com.tormeren.data.event;

/**
 * Answer to a driver connect request: whether the driver took the device.
 */
public class DriverConnectRequestEvent {

    public boolean active;

    public DriverConnectRequestEvent(boolean active) {
        this.active = active;
    }
}
