/*
 * Carries the wanted badge state.
 */
package com.tormeren.data.event;

/**
 * Shows or hides the badge on the main screen's indicator.
 */
public class BadgeEvent {

    public boolean show;

    public BadgeEvent(boolean show) {
        this.show = show;
    }
}
