/*
 * Carries a bonding step and the address of the device it concerns.
 */
package com.tormeren.data.event;

/**
 * Bonding progress of a scanned device: 0 bonding started, 1 createBond accepted, 2 failed.
 */
public class BluetoothBondConnectEvent extends BaseDeviceEvent {

    public int state;
    public String address;

    public BluetoothBondConnectEvent(int state, String address) {
        this.state = state;
        this.address = address;
    }
}
