/*
 * Each provider call ends in sendAction, which turns the action into an Intent action and the
 * trailing arguments, taken as alternating key and value, into Serializable extras. The only state
 * is the application context saved by init, and it is used only when a caller passes a null
 * context.
 */
package com.tormeren.float_window;

import android.content.Context;
import android.content.Intent;

import com.tormeren.baseProvider.DeviceBaseProvider;

import java.io.Serializable;

/**
 * "/float/provider": every call becomes a broadcast of the action with its extras, kept inside
 * this app. FloatWindowService receives the device and float-window actions, the PC-side driver
 * the ones meant for it.
 */
public class FloatWindowProvider implements DeviceBaseProvider {

    /**
     * Set by init, so init must run before any call that passes a null context.
     */
    private Context context;

    @Override
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void sendAction(Context context, String action, Object... extras) {
        Context sender = context == null ? this.context : context.getApplicationContext();
        // setPackage limits delivery to receivers in this app's own package.
        Intent intent = new Intent(action).setPackage(sender.getPackageName());
        // Extras are read as key/value pairs, and an odd last element is dropped: with three
        // extras, i=0 adds one pair and i=2 stops because 3 < 3 is false. Keys must be Strings and
        // values Serializable, or the casts throw ClassCastException. A boxed int and a byte[]
        // both pass.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        }
        sender.sendBroadcast(intent);
    }

    @Override
    public void sendActionWithExtra(Context context, String action, String key, Object value) {
        sendAction(context, action, key, value);
    }

    @Override
    public void sendBroadcast(Context context, String action, String key, int value) {
        sendAction(context, action, key, value);
    }

    @Override
    public void sendFloatAction(Context context, String action) {
        sendAction(context, action);
    }

    @Override
    public void sendRemoteBytes(Context context, String action, String key, byte[] value) {
        sendAction(context, action, key, value);
    }

    @Override
    public void sendRemoteInt(Context context, String action, String key, int value) {
        sendAction(context, action, key, value);
    }

    @Override
    public void doAction(Context context, String action, Object... extras) {
        // The extras array is passed on as the varargs array itself, not wrapped as a single
        // element, so the pairs keep their layout.
        sendAction(context, action, extras);
    }
}
