package com.tormeren.data.event;

/**
 * Asks every screen and service of the app to close.
 */
public class ExitAppEvent {
}
