package com.tormeren.data.event;

/**
 * The PC-side driver is too old for this app.
 */
public class DriverNeedUpdate extends BaseDeviceEvent {
}
