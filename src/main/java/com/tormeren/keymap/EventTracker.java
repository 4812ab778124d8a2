/*
 * Writes each event id as one info line under the tag EventTracker, and nothing else is stored or
 * sent.
 */
package com.tormeren.keymap;

import android.util.Log;

/**
 * Usage events. The analytics service is not rebuilt, so events go to the log.
 */
public class EventTracker {

    public static void track(String eventId) {
        Log.i("EventTracker", eventId);
    }
}
