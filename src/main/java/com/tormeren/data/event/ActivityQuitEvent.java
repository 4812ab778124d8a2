package com.tormeren.data.event;

/**
 * Asks the open device screens to finish.
 */
public class ActivityQuitEvent {
}
