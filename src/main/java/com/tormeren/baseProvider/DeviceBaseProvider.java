/*
 * Declares the calls screens use to send actions with extras to the device side; sendAction and
 * doAction take their extras as alternating key and value arguments, e.g. LedSettingHelper passes
 * "byte_array" followed by its command bytes.
 */
package com.tormeren.baseProvider;

import android.content.Context;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * The one way screens reach the device side (ARouter path "/float/provider"). Every call hands an
 * action string with its key/value extras to the float-window service, which does what the
 * action names.
 */
public interface DeviceBaseProvider extends IProvider {

    /**
     * @param extras key, value pairs
     */
    void sendAction(Context context, String action, Object... extras);

    void sendActionWithExtra(Context context, String action, String key, Object value);

    void sendBroadcast(Context context, String action, String key, int value);

    void sendFloatAction(Context context, String action);

    void sendRemoteBytes(Context context, String action, String key, byte[] value);

    void sendRemoteInt(Context context, String action, String key, int value);

    /**
     * @param extras key, value pairs
     */
    void doAction(Context context, String action, Object... extras);
}
