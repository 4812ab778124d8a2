/*
 * Puts one Parcelable extra under a caller-chosen key into a broadcast Intent for the given action
 * and sends it from the context.
 */
package com.tormeren;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

/**
 * Tells other apps about the gamepad through a broadcast.
 */
public class EventBroadcaster {

    public static void send(Context context, String action, String key, Parcelable value) {
        context.sendBroadcast(new Intent(action).putExtra(key, value));
    }
}
