package com.tormeren.data.event;

/**
 * The PC-side driver is connecting over its socket.
 */
public class SocketConnectingEvent extends BaseDeviceEvent {
}
